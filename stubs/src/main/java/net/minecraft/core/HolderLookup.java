// Stand-in for Minecraft's net.minecraft.core.HolderLookup: the registries handed to serialization
// (nothing looks them up here).
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
