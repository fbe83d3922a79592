// Stand-in for Minecraft's net.minecraft.core.Registry: an id -> value table with holders and
// tags. Every registry made by create() is listed, so RegistryAccess can find it by key.
package net.minecraft.core;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class Registry<T> implements Iterable<T> {
    private static final Map<ResourceKey<?>, Registry<?>> REGISTRIES = new ConcurrentHashMap<>();

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new ConcurrentHashMap<>();
    /** Tags the game itself defines; they survive a reload. */
    private final Map<TagKey<T>, Set<T>> builtInTags = new ConcurrentHashMap<>();
    /** Tags from data packs, replaced whole on each reload. */
    private volatile Map<TagKey<T>, Set<T>> dataTags = Map.of();

    private Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * The registry for this key, made empty on first use.
     */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) REGISTRIES.computeIfAbsent(key, k -> new Registry<>(key));
    }

    @SuppressWarnings("unchecked")
    static <T> Optional<Registry<T>> byKey(ResourceKey<? extends Registry<? extends T>> key) {
        return Optional.ofNullable((Registry<T>) REGISTRIES.get(key));
    }

    public static Collection<Registry<?>> all() {
        return REGISTRIES.values();
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.registerValue(id, value);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, String path, T value) {
        return register(registry, ResourceLocation.withDefaultNamespace(path), value);
    }

    /**
     * Binds value under id; the id must be new.
     */
    public synchronized Holder.Reference<T> registerValue(ResourceLocation id, T value) {
        // Registration is allowed at any time here, unlike Minecraft's registries, which refuse
        // new entries once frozen.
        if (byId.containsKey(id) && byId.get(id).isBound()) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        }
        Holder.Reference<T> holder = byId.computeIfAbsent(id, i -> new Holder.Reference<>(this, ResourceKey.create(key, i)));
        holder.bindValue(value);
        byValue.put(value, holder);
        return holder;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public synchronized T get(ResourceLocation id) {
        Holder.Reference<T> holder = byId.get(id);
        return holder == null || !holder.isBound() ? null : holder.value();
    }

    public Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(get(id));
    }

    public ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().location();
    }

    public synchronized Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) {
        return Optional.ofNullable(byId.get(key.location())).filter(Holder.Reference::isBound);
    }

    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + this.key + ": " + key));
    }

    public synchronized Stream<T> stream() {
        return byId.values().stream().filter(Holder.Reference::isBound).map(Holder.Reference::value).toList().stream();
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }

    /**
     * Adds values to a tag the game itself defines.
     */
    @SafeVarargs
    public final void defineTag(TagKey<T> tag, T... values) {
        builtInTags.computeIfAbsent(tag, t -> ConcurrentHashMap.newKeySet()).addAll(java.util.List.of(values));
    }

    /**
     * Replaces all data-pack tags with these.
     */
    public void bindTags(Map<TagKey<T>, ? extends Collection<T>> tags) {
        Map<TagKey<T>, Set<T>> copy = new ConcurrentHashMap<>();
        tags.forEach((tag, values) -> copy.put(tag, Set.copyOf(new HashSet<>(values))));
        dataTags = copy;
    }

    public boolean isInTag(TagKey<T> tag, T value) {
        Set<T> builtIn = builtInTags.get(tag);
        Set<T> data = dataTags.get(tag);
        return builtIn != null && builtIn.contains(value) || data != null && data.contains(value);
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
