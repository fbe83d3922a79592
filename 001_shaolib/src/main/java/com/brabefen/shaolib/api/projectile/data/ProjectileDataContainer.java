/*
 * Holds one value per schema accessor in an array indexed by accessor id and seeded with the
 * defaults. Calls to set record changes in a dirty bitset, but only for delta policies.
 * dirtyEntriesAndClear drains those bits, optionally filtered by policy, into immutable
 * ProjectileDataValue lists, while allSyncedEntries gives a full spawn snapshot. The static
 * writeEntries and readEntries encode such lists, and apply stores a received list without marking
 * anything dirty. Because ids are list positions, sender, receiver and saved NBT must all use
 * schemas with the same accessor order and types.
 */
package com.brabefen.shaolib.api.projectile.data;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;

/**
 * Fixed-schema typed projectile data container.
 *
 * <p>Synchronization is performed explicitly through spawn snapshots and dirty delta flushes.</p>
 */
public final class ProjectileDataContainer {
    private final ProjectileDataSchema schema;
    /**
     * Length equals schema.size(). The constructor, set and apply never store null here, since
     * defaults and ProjectileDataValue values are both required non-null.
     */
    private final Object[] values;
    /**
     * Bit i set means accessor i changed since it was last drained. Only RELIABLE_DELTA and
     * MOVEMENT accessors ever get a bit, through set or markDirty.
     */
    private final BitSet dirty = new BitSet();

    public ProjectileDataContainer(ProjectileDataSchema schema) {
        this.schema = Objects.requireNonNull(schema, "schema");
        this.values = new Object[schema.size()];
        for (ProjectileDataAccessor<?> accessor : schema.accessors()) {
            values[accessor.id()] = accessor.defaultValue();
        }
    }

    public ProjectileDataSchema schema() {
        return schema;
    }

    public <T> T get(ProjectileDataAccessor<T> accessor) {
        // Ownership is by identity, so an accessor from an unrelated schema is rejected even when
        // its id is in range. Accessors inherited through extend are the same objects, so they
        // pass on both schemas.
        requireOwned(accessor);
        return accessor.serializer().type().cast(values[accessor.id()]);
    }

    /**
     * Sets a value and returns whether the stored value changed by equality.
     */
    public <T> boolean set(ProjectileDataAccessor<T> accessor, T value) {
        requireOwned(accessor);
        T checked = accessor.serializer().type().cast(Objects.requireNonNull(value, "value"));
        // Equal values are not stored again and are not marked dirty. For example, setting an INT
        // slot that holds 5 to 5 returns false.
        if (Objects.equals(values[accessor.id()], checked)) return false;
        values[accessor.id()] = checked;
        // SPAWN_ONLY and LOCAL_ONLY values still change locally but are never queued as a delta.
        if (accessor.syncPolicy().sentAsDelta()) dirty.set(accessor.id());
        return true;
    }

    /**
     * Unlike set, this skips the ownership check and the equality test, and it leaves dirty bits
     * alone so received values are not sent back out. An unknown id throws
     * IndexOutOfBoundsException, and any entries before it have already been stored.
     */
    public void apply(List<ProjectileDataValue> entries) {
        Objects.requireNonNull(entries, "entries");
        for (ProjectileDataValue entry : entries) {
            ProjectileDataAccessor<?> accessor = schema.accessor(entry.accessorId());
            values[accessor.id()] = accessor.serializer().type().cast(entry.value());
        }
    }

    public List<ProjectileDataValue> allSyncedEntries() {
        List<ProjectileDataValue> entries = new ArrayList<>();
        for (ProjectileDataAccessor<?> accessor : schema.accessors()) {
            // Covers SPAWN_ONLY, RELIABLE_DELTA and MOVEMENT in id order, sending current values
            // whether dirty or not, and leaves the dirty bits untouched.
            if (accessor.syncPolicy().sentOnSpawn()) entries.add(new ProjectileDataValue(accessor.id(), values[accessor.id()]));
        }
        return List.copyOf(entries);
    }

    public List<ProjectileDataValue> dirtyEntriesAndClear() {
        return dirtyEntriesAndClear(accessor -> true);
    }

    public List<ProjectileDataValue> dirtyEntriesAndClear(ProjectileSyncPolicy syncPolicy) {
        Objects.requireNonNull(syncPolicy, "syncPolicy");
        // Enum identity filter. Draining MOVEMENT leaves RELIABLE_DELTA bits set for a separate
        // flush.
        return dirtyEntriesAndClear(accessor -> accessor.syncPolicy() == syncPolicy);
    }

    public void markDirty(ProjectileSyncPolicy syncPolicy) {
        Objects.requireNonNull(syncPolicy, "syncPolicy");
        for (ProjectileDataAccessor<?> accessor : schema.accessors()) {
            // Forces every accessor of a delta policy to be resent even if unchanged. Passing
            // SPAWN_ONLY or LOCAL_ONLY marks nothing.
            if (accessor.syncPolicy() == syncPolicy && accessor.syncPolicy().sentAsDelta()) dirty.set(accessor.id());
        }
    }

    private List<ProjectileDataValue> dirtyEntriesAndClear(Predicate<ProjectileDataAccessor<?>> predicate) {
        Objects.requireNonNull(predicate, "predicate");
        List<ProjectileDataValue> entries = new ArrayList<>();
        // Clearing the current bit inside the loop is fine because the next search starts at id +
        // 1. Bits rejected by the predicate stay set.
        for (int id = dirty.nextSetBit(0); id >= 0; id = dirty.nextSetBit(id + 1)) {
            ProjectileDataAccessor<?> accessor = schema.accessor(id);
            if (!predicate.test(accessor)) continue;
            entries.add(new ProjectileDataValue(id, values[id]));
            dirty.clear(id);
        }
        return List.copyOf(entries);
    }

    public boolean hasDirtyEntries() {
        return !dirty.isEmpty();
    }

    public boolean hasDirtyEntries(ProjectileSyncPolicy syncPolicy) {
        Objects.requireNonNull(syncPolicy, "syncPolicy");
        // Only reports the result and clears nothing.
        for (int id = dirty.nextSetBit(0); id >= 0; id = dirty.nextSetBit(id + 1)) {
            if (schema.accessor(id).syncPolicy() == syncPolicy) return true;
        }
        return false;
    }

    public ListTag saveNbt() {
        ListTag entries = new ListTag();
        for (ProjectileDataAccessor<?> accessor : schema.accessors()) {
            // Accessors whose serializer lacks NBT support are skipped. On load they keep their
            // current value, which is the default in a fresh container.
            if (!accessor.serializer().supportsNbt()) continue;

            CompoundTag entry = new CompoundTag();
            // The stored id is a schema position, so reordering accessors maps saved values onto
            // the wrong slots.
            entry.putInt("Id", accessor.id());
            writeNbtUnchecked(accessor, entry, "Value", values[accessor.id()]);
            entries.add(entry);
        }
        return entries;
    }

    public void loadNbt(ListTag entries) {
        Objects.requireNonNull(entries, "entries");
        for (int listIndex = 0; listIndex < entries.size(); listIndex++) {
            CompoundTag entry = entries.getCompound(listIndex);
            int id = entry.getInt("Id");
            // A saved id outside the current schema throws IndexOutOfBoundsException here.
            ProjectileDataAccessor<?> accessor = schema.accessor(id);
            if (!accessor.serializer().supportsNbt()) continue;
            values[id] = accessor.serializer().readNbt(entry, "Value");
        }
        // Loaded state is treated as the new baseline rather than as pending changes, though later
        // spawn snapshots still include it.
        dirty.clear();
    }

    public static void writeEntries(ProjectileDataSchema schema, List<ProjectileDataValue> entries, RegistryFriendlyByteBuf buffer) {
        Objects.requireNonNull(schema, "schema");
        Objects.requireNonNull(entries, "entries");
        Objects.requireNonNull(buffer, "buffer");
        // The layout is a varint count, then for each entry a varint id followed by its serializer
        // payload. For example, [(0, true), (2, 7)] with BOOLEAN and INT accessors is written as
        // 2, 0, true, 2, 7.
        buffer.writeVarInt(entries.size());
        for (ProjectileDataValue entry : entries) {
            ProjectileDataAccessor<?> accessor = schema.accessor(entry.accessorId());
            // Ids are positions, so this equals entry.accessorId(). An id outside the schema
            // throws before its payload is written.
            buffer.writeVarInt(accessor.id());
            writeUnchecked(accessor, buffer, entry.value());
        }
    }

    public static List<ProjectileDataValue> readEntries(ProjectileDataSchema schema, RegistryFriendlyByteBuf buffer) {
        Objects.requireNonNull(schema, "schema");
        Objects.requireNonNull(buffer, "buffer");
        int count = buffer.readVarInt();
        // The count is bounded by the schema size, so a corrupt count cannot force a huge list
        // allocation. Ids are not checked for repeats.
        if (count < 0 || count > schema.size()) {
            throw new IllegalArgumentException("Invalid projectile data entry count: " + count);
        }
        List<ProjectileDataValue> entries = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            // The payload is decoded with the serializer of whichever accessor the id names here,
            // so a mismatched schema on the sender misreads every following byte.
            ProjectileDataAccessor<?> accessor = schema.accessor(buffer.readVarInt());
            entries.add(new ProjectileDataValue(accessor.id(), accessor.serializer().read(buffer)));
        }
        return List.copyOf(entries);
    }

    private void requireOwned(ProjectileDataAccessor<?> accessor) {
        if (!schema.owns(accessor)) {
            throw new IllegalArgumentException("Accessor does not belong to this projectile schema: " + accessor);
        }
    }

    /**
     * These helpers capture the wildcard as T so the stored Object can be cast and passed to the
     * typed serializer. A value of the wrong class fails here with ClassCastException.
     */
    private static <T> void writeUnchecked(ProjectileDataAccessor<T> accessor, RegistryFriendlyByteBuf buffer, Object value) {
        accessor.serializer().write(buffer, accessor.serializer().type().cast(value));
    }

    private static <T> void writeNbtUnchecked(ProjectileDataAccessor<T> accessor, CompoundTag tag, String key, Object value) {
        accessor.serializer().writeNbt(tag, key, accessor.serializer().type().cast(value));
    }
}
