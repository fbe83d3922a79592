// Stand-in for Minecraft's net.minecraft.server.packs.resources.PreparableReloadListener: code
// that reloads its data from the packs. Reloads run at once on the calling thread here.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    void reload(ResourceManager resourceManager);
}
