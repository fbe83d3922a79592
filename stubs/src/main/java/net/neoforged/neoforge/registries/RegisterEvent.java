// Stand-in for NeoForge's net.neoforged.neoforge.registries.RegisterEvent: posted on each mod bus
// once per registry, so DeferredRegisters put their entries in.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

public class RegisterEvent extends Event {
    private final Registry<?> registry;

    public RegisterEvent(Registry<?> registry) {
        this.registry = registry;
    }

    /**
     * Posts one event per registry on each bus in turn: blocks, fluids, then items, then the rest.
     */
    public static void postAll(IEventBus... buses) {
        List<Registry<?>> order = new ArrayList<>(List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.FLUID, BuiltInRegistries.ITEM));
        Registry.all().stream().filter(registry -> !order.contains(registry)).forEach(order::add);
        for (Registry<?> registry : order) {
            for (IEventBus bus : buses) {
                bus.post(new RegisterEvent(registry));
            }
        }
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registry.key();
    }

    /**
     * Registers value under id when this event is for registryKey.
     */
    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation id, Supplier<T> value) {
        if (registry.key().equals(registryKey)) {
            ((Registry<T>) registry).registerValue(id, value.get());
        }
    }
}
