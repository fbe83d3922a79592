/*
 * Keeps the current munition properties as an immutable map from id to properties, replaced
 * wholesale from three sources: built-in fallbacks at class load, JSON data on each resource
 * reload, and entries received from the server. register must run first so the reload listener is
 * added when resources load. Lookups read whichever map is current and fall back to a type's
 * defaults when an id is missing or mismatched. After each reload the new map is broadcast through
 * MunitionPropertiesSync, and snapshot and applySyncedProperties are the two ends of that
 * exchange.
 */
package com.brabefen.shaolib.munitions.config;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brabefen.shaolib.munitions.ShaolibMunitions;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyTypes;
import com.brabefen.shaolib.munitions.network.MunitionPropertiesSync;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

public final class MunitionConfigManager {
    private static final Gson GSON = new Gson();
    /**
     * Never mutated in place: writers build a new map and swap the volatile reference, so a reader
     * sees either the old set or the new one, not a half-built map.
     */
    private static volatile Map<ResourceLocation, MunitionProperties> properties = defaultProperties();

    private MunitionConfigManager() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(MunitionConfigManager::addReloadListeners);
    }

    public static <P extends MunitionProperties> P properties(MunitionPropertyType<P> type) {
        MunitionProperties stored = properties.get(type.id());
        if (stored == null) {
            return type.fallback();
        }
        return type.cast(stored);
    }

    /**
     * For ids that may not match the expected type: both an absent id and a stored value that cast
     * rejects with ClassCastException return expectedType.fallback() instead of failing.
     */
    public static <P extends MunitionProperties> P properties(ResourceLocation id, MunitionPropertyType<P> expectedType) {
        MunitionProperties stored = properties.get(id);
        if (stored == null) {
            return expectedType.fallback();
        }
        try {
            return expectedType.cast(stored);
        } catch (ClassCastException exception) {
            return expectedType.fallback();
        }
    }

    public static Collection<MunitionPropertyEntry> snapshot() {
        return properties.entrySet().stream()
                .map(entry -> new MunitionPropertyEntry(entry.getKey(), entry.getValue()))
                .toList();
    }

    public static void applySyncedProperties(Collection<MunitionPropertyEntry> syncedProperties) {
        // Starting from the defaults means any type the server did not send keeps its fallback; a
        // synced entry with the same id replaces that default.
        Map<ResourceLocation, MunitionProperties> synced = new HashMap<>(defaultProperties());
        for (MunitionPropertyEntry entry : syncedProperties) {
            synced.put(entry.id(), entry.properties());
        }
        properties = Map.copyOf(synced);
        ShaolibMunitions.LOGGER.info("Synced {} munition property set(s) from server", properties.size());
    }

    private static void addReloadListeners(AddReloadListenerEvent event) {
        event.addListener(new ReloadListener());
    }

    private static Map<ResourceLocation, MunitionProperties> defaultProperties() {
        Map<ResourceLocation, MunitionProperties> defaults = new HashMap<>();
        for (MunitionPropertyType<?> type : MunitionPropertyTypes.all()) {
            defaults.put(type.id(), type.fallback());
        }
        return Map.copyOf(defaults);
    }

    private static final class ReloadListener extends SimpleJsonResourceReloadListener {
        private ReloadListener() {
            // Reads the JSON files under the shaolib_munitions/munitions data path; each resulting
            // resource id must equal a registered property type id.
            super(GSON, "shaolib_munitions/munitions");
        }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> objects, ResourceManager resourceManager, ProfilerFiller profiler) {
            Map<ResourceLocation, MunitionProperties> loaded = new HashMap<>(defaultProperties());
            for (Map.Entry<ResourceLocation, JsonElement> entry : objects.entrySet()) {
                ResourceLocation id = entry.getKey();
                JsonElement element = entry.getValue();
                if (!element.isJsonObject()) {
                    ShaolibMunitions.LOGGER.warn("Ignoring munition properties {} because it is not an object", id);
                    continue;
                }
                // The resource id selects the parser, so a file whose id names no registered type
                // is logged and skipped.
                MunitionPropertyType<?> type = MunitionPropertyTypes.get(id).orElse(null);
                if (type == null) {
                    ShaolibMunitions.LOGGER.warn("Ignoring munition properties {} because no property type is registered", id);
                    continue;
                }
                try {
                    JsonObject json = element.getAsJsonObject();
                    // The current entry for this id is passed to type.parse as its base; if
                    // parsing throws, the entry keeps its default and the error is only logged.
                    loaded.put(id, parse(type, json, loaded.get(id)));
                } catch (RuntimeException ex) {
                    ShaolibMunitions.LOGGER.warn("Failed to load munition properties {}", id, ex);
                }
            }
            properties = Map.copyOf(loaded);
            // The count includes defaults that no file replaced, not only the files that were
            // read.
            ShaolibMunitions.LOGGER.info("Loaded {} munition property set(s)", properties.size());
            MunitionPropertiesSync.broadcastToCurrentServer();
        }

        private static <P extends MunitionProperties> P parse(MunitionPropertyType<P> type, JsonObject json, MunitionProperties fallback) {
            // A missing base for this id falls back to the type's own fallback.
            P typedFallback = fallback == null ? type.fallback() : type.cast(fallback);
            return type.parse(json, typedFallback);
        }
    }
}
