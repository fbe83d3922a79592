// Stand-in for NeoForge's net.neoforged.fml.ModContainer: one loaded mod, its mod bus and its configs.
package net.neoforged.fml;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final Map<ModConfig.Type, ModConfigSpec> configs = new EnumMap<>(ModConfig.Type.class);

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = Objects.requireNonNull(modId, "modId");
        this.eventBus = Objects.requireNonNull(eventBus, "eventBus");
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.put(Objects.requireNonNull(type, "type"), Objects.requireNonNull(spec, "spec"));
    }

    /**
     * The spec registered for this type, or null when the mod registered none.
     */
    public ModConfigSpec getConfig(ModConfig.Type type) {
        return configs.get(type);
    }
}
