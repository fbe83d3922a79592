/*
 * Holds one projectile's transient data in two independent parts: a map of typed values keyed by
 * ProjectileTransientKey, and a mutable NBT tag. Values are checked against the key's class on put
 * and cast back on get and remove. inheritFrom merges another store in without overwriting
 * entries, and clear empties both parts.
 */
package com.brabefen.shaolib.api.projectile.transientdata;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class ProjectileTransientStore {

    private final Map<ProjectileTransientKey<?>, Object> values = new ConcurrentHashMap<>();
    private final CompoundTag tag = new CompoundTag();

    public <T> void put(ProjectileTransientKey<T> key, T value) {
        Objects.requireNonNull(key, "key");
        // The cast throws ClassCastException when the value doesn't match the key's class. Null
        // values are rejected because ConcurrentHashMap cannot hold them.
        values.put(key, key.type().cast(Objects.requireNonNull(value, "value")));
    }

    public <T> Optional<T> get(ProjectileTransientKey<T> key) {
        Objects.requireNonNull(key, "key");
        return Optional.ofNullable(values.get(key))
                .map(key.type()::cast);
    }

    public <T> Optional<T> remove(ProjectileTransientKey<T> key) {
        Objects.requireNonNull(key, "key");
        return Optional.ofNullable(values.remove(key))
                .map(key.type()::cast);
    }

    /**
     * Returns the live tag, so whatever callers write to it lands directly in this store.
     */
    public CompoundTag tag() {
        return tag;
    }

    public CompoundTag tagCopy() {
        return tag.copy();
    }

    public void inheritFrom(ProjectileTransientStore source) {
        Objects.requireNonNull(source, "source");
        if (source == this) {
            return;
        }

        // Typed values are shared by reference, while tag entries below are copied. Keys already
        // present here keep their own values in both parts.
        source.values.forEach(values::putIfAbsent);
        List.copyOf(source.tag.getAllKeys()).forEach(key -> {
            if (tag.contains(key)) {
                return;
            }
            Tag value = source.tag.get(key);
            if (value != null) {
                tag.put(key, value.copy());
            }
        });
    }

    public void clear() {
        values.clear();
        // Removing through a copied key list avoids changing the tag's key set while iterating
        // over it.
        List.copyOf(tag.getAllKeys()).forEach(tag::remove);
    }

}
