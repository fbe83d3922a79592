// Stand-in for Minecraft's net.minecraft.tags.TagLoader: reads data/<ns>/tags/<registry>/**.json
// ({"values": ["ns:id", "#ns:other_tag", {"id": ..., "required": false}]}) for the block, item,
// fluid and entity type registries and binds them. Unknown ids are skipped; for one tag id the
// last pack's file wins.
package net.minecraft.tags;

import java.io.Reader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public final class TagLoader {
    private TagLoader() {
    }

    public static void loadTags(ResourceManager manager) {
        load(manager, BuiltInRegistries.BLOCK, "tags/block");
        load(manager, BuiltInRegistries.ITEM, "tags/item");
        load(manager, BuiltInRegistries.FLUID, "tags/fluid");
        load(manager, BuiltInRegistries.ENTITY_TYPE, "tags/entity_type");
    }

    private static <T> void load(ResourceManager manager, Registry<T> registry, String directory) {
        Map<ResourceLocation, List<String>> entries = new HashMap<>();
        manager.listResources(directory, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            ResourceLocation tagId = file.withPath(path.substring(directory.length() + 1, path.length() - ".json".length()));
            try (Reader reader = resource.openAsReader()) {
                List<String> values = new java.util.ArrayList<>();
                for (JsonElement value : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("values")) {
                    values.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
                }
                entries.put(tagId, values);
            } catch (Exception e) {
                LogUtils.getLogger().error("Couldn't read tag {} from {}", tagId, file, e);
            }
        });
        Map<TagKey<T>, Set<T>> tags = new HashMap<>();
        for (ResourceLocation tagId : entries.keySet()) {
            tags.put(TagKey.create(registry.key(), tagId), resolve(registry, entries, tagId, new HashSet<>()));
        }
        registry.bindTags(tags);
    }

    private static <T> Set<T> resolve(Registry<T> registry, Map<ResourceLocation, List<String>> entries, ResourceLocation tagId, Set<ResourceLocation> visiting) {
        Set<T> out = new HashSet<>();
        if (!visiting.add(tagId)) {
            return out;
        }
        for (String entry : entries.getOrDefault(tagId, List.of())) {
            if (entry.startsWith("#")) {
                ResourceLocation nested = ResourceLocation.tryParse(entry.substring(1));
                if (nested != null) {
                    out.addAll(resolve(registry, entries, nested, visiting));
                }
            } else {
                ResourceLocation id = ResourceLocation.tryParse(entry);
                T value = id == null ? null : registry.get(id);
                if (value != null) {
                    out.add(value);
                }
            }
        }
        return out;
    }
}
