/*
 * Writes a fuzed shell's own fields into an NBT compound and reads them back, as overrides of the
 * parent serializer's save and load hooks. Counters and distance go in as plain numbers, vectors
 * as nested compounds holding X, Y and Z doubles, and source bodies as a list of compounds that
 * each hold one UUID. On load, a missing key brings back the field's unset form: terminal age -1,
 * impact offset cleared, source bodies emptied. For a missing durability mass or detonation
 * velocity, the state keeps the value it already had.
 */
package com.brabefen.shaolib.munitions.projectile.shell;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.data.ProjectileSerializationContext;
import com.brabefen.shaolib.munitions.fuze.FuzedMunitionSerializer;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

public class FuzedShellSerializer<S extends FuzedShellState> extends FuzedMunitionSerializer<S> {
    /**
     * Key for the UUID inside each source-body list entry, not an id for the shell itself.
     */
    private static final String UUID_KEY = "Id";
    private static final String TRAVELLED_KEY = "Travelled";
    private static final String DURABILITY_MASS_KEY = "DurabilityMass";
    private static final String PENETRATIONS_KEY = "Penetrations";
    private static final String RICOCHETS_KEY = "Ricochets";
    private static final String TERMINAL_AGE_KEY = "TerminalAge";
    private static final String DETONATION_VELOCITY_KEY = "DetonationVelocity";
    private static final String IMPACT_DETONATION_OFFSET_KEY = "ImpactDetonationOffset";
    private static final String SOURCE_BODIES_KEY = "SourceBodies";

    @Override
    protected void saveAdditional(
        ProjectileSerializationContext context,
        ProjectileInstance projectile,
        S state,
        CompoundTag tag
    ) {
        tag.putDouble(TRAVELLED_KEY, state.travelled());
        // Only a set (non-negative) durability mass is written, so an unset one round-trips as an
        // absent key.
        if (state.hasDurabilityMass()) {
            tag.putDouble(DURABILITY_MASS_KEY, state.durabilityMass());
        }
        tag.putInt(PENETRATIONS_KEY, state.penetrations());
        tag.putInt(RICOCHETS_KEY, state.ricochets());
        // Written even when it is -1, so a saved shell restores the same sentinel.
        tag.putInt(TERMINAL_AGE_KEY, state.terminalAge());
        writeVec3(tag, DETONATION_VELOCITY_KEY, state.detonationVelocity());
        // Written only when an offset is present; loadAdditional turns an absent key into a
        // cleared offset.
        state.impactDetonationOffset().ifPresent(offset -> writeVec3(tag, IMPACT_DETONATION_OFFSET_KEY, offset));
        writeSourceBodies(tag, state);
    }

    @Override
    protected void loadAdditional(
        ProjectileSerializationContext context,
        ProjectileInstance projectile,
        S state,
        CompoundTag tag
    ) {
        state.setTravelled(tag.getDouble(TRAVELLED_KEY));
        if (tag.contains(DURABILITY_MASS_KEY)) {
            state.setDurabilityMass(tag.getDouble(DURABILITY_MASS_KEY));
        }
        state.setPenetrations(tag.getInt(PENETRATIONS_KEY));
        state.setRicochets(tag.getInt(RICOCHETS_KEY));
        // A tag without the key gives -1, not the 0 that getInt would return for a missing key.
        state.setTerminalAge(tag.contains(TERMINAL_AGE_KEY) ? tag.getInt(TERMINAL_AGE_KEY) : -1);
        if (tag.contains(DETONATION_VELOCITY_KEY)) {
            state.setDetonationVelocity(readVec3(tag, DETONATION_VELOCITY_KEY));
        }
        if (tag.contains(IMPACT_DETONATION_OFFSET_KEY)) {
            state.setImpactDetonationOffset(readVec3(tag, IMPACT_DETONATION_OFFSET_KEY));
        } else {
            state.clearImpactDetonationOffset();
        }
        readSourceBodies(tag, state);
    }

    private static void writeVec3(CompoundTag tag, String key, Vec3 value) {
        CompoundTag vector = new CompoundTag();
        vector.putDouble("X", value.x);
        vector.putDouble("Y", value.y);
        vector.putDouble("Z", value.z);
        tag.put(key, vector);
    }

    private static Vec3 readVec3(CompoundTag tag, String key) {
        // A missing or non-compound entry comes back as an empty compound, so every axis reads as
        // 0.0.
        CompoundTag vector = tag.getCompound(key);
        return new Vec3(vector.getDouble("X"), vector.getDouble("Y"), vector.getDouble("Z"));
    }

    private static void writeSourceBodies(CompoundTag tag, FuzedShellState state) {
        ListTag bodies = new ListTag();
        for (UUID bodyId : state.sourceBodies()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID(UUID_KEY, bodyId);
            bodies.add(entry);
        }
        // The list is written even when empty, so a shell with no source bodies still stores the
        // key.
        tag.put(SOURCE_BODIES_KEY, bodies);
    }

    private static void readSourceBodies(CompoundTag tag, FuzedShellState state) {
        // Clearing first makes the load replace the set rather than merge into it, and leaves it
        // empty when the list is missing.
        state.clearSourceBodies();
        if (!tag.contains(SOURCE_BODIES_KEY, Tag.TAG_LIST)) {
            return;
        }
        // Asking for compound elements gives an empty list if the stored list holds another tag
        // type, so nothing is added.
        ListTag bodies = tag.getList(SOURCE_BODIES_KEY, Tag.TAG_COMPOUND);
        for (int i = 0; i < bodies.size(); i++) {
            CompoundTag entry = bodies.getCompound(i);
            // Entries without a UUID are skipped; repeated ids collapse because the state keeps a
            // set.
            if (entry.hasUUID(UUID_KEY)) {
                state.addSourceBody(entry.getUUID(UUID_KEY));
            }
        }
    }
}
