/*
 * Keeps the process-wide registry of munition property types, keyed by id and kept in registration
 * order. Types register themselves from their static fields. registerDefaults forces the listed
 * property classes to initialize so their types are present before any lookup, and get and all
 * call it first. Every method is synchronized on the class.
 */
package com.brabefen.shaolib.munitions.config.properties;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class MunitionPropertyTypes {
    /**
     * Insertion order is kept, so all() lists types in the order their classes initialized.
     */
    private static final Map<ResourceLocation, MunitionPropertyType<?>> TYPES = new LinkedHashMap<>();
    private static boolean defaultsRegistered;

    private MunitionPropertyTypes() {
    }

    /**
     * Rejects a duplicate id instead of replacing the entry, so the first registration for an id
     * stays.
     */
    public static synchronized <P extends MunitionProperties> MunitionPropertyType<P> register(MunitionPropertyType<P> type) {
        Objects.requireNonNull(type, "type");
        MunitionPropertyType<?> previous = TYPES.putIfAbsent(type.id(), type);
        if (previous != null) {
            throw new IllegalStateException("Duplicate munition property type: " + type.id());
        }
        return type;
    }

    /**
     * The flag is set first, so repeat and nested calls return at once. Each touch reads a static
     * field, which initializes its class and runs its createType registration; touching
     * HELLFIRE_TYPE already registers TAU_TYPE as well.
     */
    public static synchronized void registerDefaults() {
        if (defaultsRegistered) {
            return;
        }
        defaultsRegistered = true;
        touch(APShellProperties.TYPE);
        touch(HEShellProperties.TYPE);
        touch(SmokeShellProperties.TYPE);
        touch(ShrapnelShellProperties.TYPE);
        touch(ShrapnelPelletProperties.TYPE);
        touch(GrapeshotBagProperties.TYPE);
        touch(GrapeshotPelletProperties.TYPE);
        touch(APHERocketProperties.TYPE);
        touch(AutocannonProjectileProperties.MACHINE_GUN_TYPE);
        touch(AutocannonProjectileProperties.AP_TYPE);
        touch(FlakAutocannonProperties.TYPE);
        touch(FinStabilizedBombProperties.APHE_TYPE);
        touch(FinStabilizedBombProperties.HE_TYPE);
        touch(GuidedMissileProperties.HELLFIRE_TYPE);
        touch(GuidedMissileProperties.TAU_TYPE);
        touch(CommandGuidedMissileProperties.SIMPLE_HELLFIRE_TYPE);
        touch(CommandGuidedMissileProperties.SIMPLE_TAU_TYPE);
    }

    public static synchronized Optional<MunitionPropertyType<?>> get(ResourceLocation id) {
        registerDefaults();
        return Optional.ofNullable(TYPES.get(Objects.requireNonNull(id, "id")));
    }

    public static synchronized Collection<MunitionPropertyType<?>> all() {
        registerDefaults();
        // Returns an unmodifiable snapshot, so later registrations do not change it.
        return List.copyOf(TYPES.values());
    }

    /**
     * Has no body; evaluating its argument is what initializes the owning class.
     */
    private static void touch(MunitionPropertyType<?> ignored) {
    }
}
