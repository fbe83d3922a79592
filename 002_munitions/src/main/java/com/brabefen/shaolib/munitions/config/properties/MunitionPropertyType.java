/*
 * Bundles everything needed to handle one kind of munition properties under an id: a supplier of
 * defaults, a JSON parser that lays a file over a base value, and a network writer and reader. The
 * class token lets callers that hold only the MunitionProperties supertype cast or write a value.
 * A value of another class fails with ClassCastException.
 */
package com.brabefen.shaolib.munitions.config.properties;

import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public final class MunitionPropertyType<P extends MunitionProperties> {
    private final ResourceLocation id;
    private final Class<P> valueClass;
    private final Supplier<P> fallback;
    private final Parser<P> parser;
    private final Writer<P> writer;
    private final Reader<P> reader;

    /**
     * All six arguments are required. The constructor does not register the type;
     * MunitionPropertyTypes.register does that.
     */
    public MunitionPropertyType(
            ResourceLocation id,
            Class<P> valueClass,
            Supplier<P> fallback,
            Parser<P> parser,
            Writer<P> writer,
            Reader<P> reader
    ) {
        this.id = Objects.requireNonNull(id, "id");
        this.valueClass = Objects.requireNonNull(valueClass, "valueClass");
        this.fallback = Objects.requireNonNull(fallback, "fallback");
        this.parser = Objects.requireNonNull(parser, "parser");
        this.writer = Objects.requireNonNull(writer, "writer");
        this.reader = Objects.requireNonNull(reader, "reader");
    }

    public ResourceLocation id() {
        return this.id;
    }

    /**
     * Calls the supplier each time, so the supplier decides whether a shared or a fresh instance
     * comes back.
     */
    public P fallback() {
        return this.fallback.get();
    }

    /**
     * Both arguments must be non-null; the parser decides how keys missing from json fall back to
     * the base.
     */
    public P parse(JsonObject json, P fallback) {
        return this.parser.parse(
                Objects.requireNonNull(json, "json"),
                Objects.requireNonNull(fallback, "fallback")
        );
    }

    /**
     * The cast rechecks the runtime class, which matters when generics were bypassed through raw
     * or wildcard types.
     */
    public void write(RegistryFriendlyByteBuf buffer, P properties) {
        this.writer.write(Objects.requireNonNull(buffer, "buffer"), this.valueClass.cast(properties));
    }

    public P read(RegistryFriendlyByteBuf buffer) {
        return this.reader.read(Objects.requireNonNull(buffer, "buffer"));
    }

    public P cast(MunitionProperties properties) {
        return this.valueClass.cast(Objects.requireNonNull(properties, "properties"));
    }

    /**
     * For callers holding a wildcard type, such as entries from MunitionPropertyTypes.all(). A
     * value of the wrong class throws ClassCastException before anything is written.
     */
    public void writeUnchecked(RegistryFriendlyByteBuf buffer, MunitionProperties properties) {
        this.write(buffer, this.cast(properties));
    }

    @FunctionalInterface
    public interface Parser<P extends MunitionProperties> {
        P parse(JsonObject json, P fallback);
    }

    @FunctionalInterface
    public interface Writer<P extends MunitionProperties> {
        void write(RegistryFriendlyByteBuf buffer, P properties);
    }

    @FunctionalInterface
    public interface Reader<P extends MunitionProperties> {
        P read(RegistryFriendlyByteBuf buffer);
    }
}
