// Stand-in for Minecraft's net.minecraft.core.Holder: a value, optionally bound to a registry key.
package net.minecraft.core;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) {
        Objects.requireNonNull(value, "value");
        return () -> value;
    }

    /**
     * A holder owned by a registry; its value is bound when the entry is registered.
     */
    final class Reference<T> implements Holder<T> {
        private final Registry<T> owner;
        private final ResourceKey<T> key;
        private T value;

        Reference(Registry<T> owner, ResourceKey<T> key) {
            this.owner = owner;
            this.key = key;
        }

        void bindValue(T value) {
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        public boolean isBound() {
            return value != null;
        }

        @Override
        public T value() {
            if (value == null) {
                throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry " + owner);
            }
            return value;
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
