// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: the data files of
// the loaded packs, by id (namespace:path under data/).
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /**
     * Every file under data/<namespace>/<path>/ (any depth) whose id passes the filter; the id
     * keeps the full path, e.g. shaolib:tags/block/x.json.
     */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);
}
