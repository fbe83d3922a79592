// Stand-in for Minecraft's net.minecraft.core.HolderLookup: access to registries for
// serialization.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup {
    interface Provider {
        default <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
            return Registry.byKey(key);
        }
    }
}
