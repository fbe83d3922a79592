// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: the registries a level and its
// network buffers resolve ids through. All registries live in one process-wide table here.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    /** Every registry made through Registry.create. */
    RegistryAccess ALL = new RegistryAccess() {
    };

    default <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        // Loading the built-in registries also makes the game's content and damage types.
        java.util.Objects.requireNonNull(BuiltInRegistries.BLOCK);
        return Registry.byKey(key);
    }

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
}
