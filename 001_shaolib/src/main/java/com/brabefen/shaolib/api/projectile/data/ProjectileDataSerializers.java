/*
 * Provides stock serializers for Boolean, Byte, Integer, Long, Float, Double, String and Vec3.
 * Each is built by simple from four method references covering the network buffer and NBT. Every
 * one reports NBT support, so the container's saveNbt includes accessors using any of them, and
 * every write casts the value through the declared class before delegating.
 */
package com.brabefen.shaolib.api.projectile.data;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.extensions.IFriendlyByteBufExtension;

public final class ProjectileDataSerializers {
    public static final ProjectileDataSerializer<Boolean> BOOLEAN = simple(
            Boolean.class,
            FriendlyByteBuf::writeBoolean,
            FriendlyByteBuf::readBoolean,
            CompoundTag::putBoolean,
            CompoundTag::getBoolean
    );
    public static final ProjectileDataSerializer<Byte> BYTE = simple(
            Byte.class,
            IFriendlyByteBufExtension::writeByte,
            FriendlyByteBuf::readByte,
            CompoundTag::putByte,
            CompoundTag::getByte
    );
    /**
     * On the wire this is a varint, taking 1 to 5 bytes with small non-negative values shortest,
     * while NBT stores a plain int.
     */
    public static final ProjectileDataSerializer<Integer> INT = simple(
            Integer.class,
            FriendlyByteBuf::writeVarInt,
            FriendlyByteBuf::readVarInt,
            CompoundTag::putInt,
            CompoundTag::getInt
    );
    public static final ProjectileDataSerializer<Long> LONG = simple(
            Long.class,
            FriendlyByteBuf::writeLong,
            FriendlyByteBuf::readLong,
            CompoundTag::putLong,
            CompoundTag::getLong
    );
    public static final ProjectileDataSerializer<Float> FLOAT = simple(
            Float.class,
            FriendlyByteBuf::writeFloat,
            FriendlyByteBuf::readFloat,
            CompoundTag::putFloat,
            CompoundTag::getFloat
    );
    public static final ProjectileDataSerializer<Double> DOUBLE = simple(
            Double.class,
            FriendlyByteBuf::writeDouble,
            FriendlyByteBuf::readDouble,
            CompoundTag::putDouble,
            CompoundTag::getDouble
    );
    /**
     * The same Short.MAX_VALUE length cap is passed on both write and read, so sender and receiver
     * agree on the limit. The NBT side passes no cap.
     */
    public static final ProjectileDataSerializer<String> STRING = simple(
            String.class,
            (buffer, value) -> buffer.writeUtf(value, Short.MAX_VALUE),
            buffer -> buffer.readUtf(Short.MAX_VALUE),
            CompoundTag::putString,
            CompoundTag::getString
    );
    /**
     * Takes 24 bytes on the wire as three doubles. In NBT it is a nested compound with X, Y and Z
     * under the caller's key.
     */
    public static final ProjectileDataSerializer<Vec3> VEC3 = simple(
            Vec3.class,
            ProjectileDataSerializers::writeVec3,
            ProjectileDataSerializers::readVec3,
            ProjectileDataSerializers::writeVec3Nbt,
            ProjectileDataSerializers::readVec3Nbt
    );

    private ProjectileDataSerializers() {
    }

    /**
     * The x, y, z order must match readVec3.
     */
    private static void writeVec3(RegistryFriendlyByteBuf buffer, Vec3 value) {
        buffer.writeDouble(value.x);
        buffer.writeDouble(value.y);
        buffer.writeDouble(value.z);
    }

    private static Vec3 readVec3(RegistryFriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the three reads consume x, y and z in the
        // order they were written.
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    private static void writeVec3Nbt(CompoundTag tag, String key, Vec3 value) {
        CompoundTag vector = new CompoundTag();
        vector.putDouble("X", value.x);
        vector.putDouble("Y", value.y);
        vector.putDouble("Z", value.z);
        // The container passes "Value" as the key, so the vector sits at Value.X, Value.Y and
        // Value.Z inside each entry.
        tag.put(key, vector);
    }

    private static Vec3 readVec3Nbt(CompoundTag tag, String key) {
        CompoundTag vector = tag.getCompound(key);
        return new Vec3(vector.getDouble("X"), vector.getDouble("Y"), vector.getDouble("Z"));
    }

    private static <T> ProjectileDataSerializer<T> simple(
            Class<T> type,
            Writer<T> writer,
            Reader<T> reader,
            NbtWriter<T> nbtWriter,
            NbtReader<T> nbtReader
    ) {
        // All arguments are checked when the static fields are initialised, so a bad stock
        // definition fails at class load.
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(writer, "writer");
        Objects.requireNonNull(reader, "reader");
        Objects.requireNonNull(nbtWriter, "nbtWriter");
        Objects.requireNonNull(nbtReader, "nbtReader");
        return new ProjectileDataSerializer<>() {
            @Override
            public Class<T> type() {
                return type;
            }

            @Override
            public void write(RegistryFriendlyByteBuf buffer, T value) {
                // The cast re-checks the runtime class, since generics do not, so a caller going
                // through an unchecked path gets a ClassCastException here.
                writer.write(buffer, type.cast(value));
            }

            @Override
            public T read(RegistryFriendlyByteBuf buffer) {
                // The reader's result is returned without a cast, so the reader itself must
                // produce the declared type.
                return reader.read(buffer);
            }

            @Override
            public boolean supportsNbt() {
                // Always true for these serializers, which enables both NBT methods below.
                return true;
            }

            @Override
            public void writeNbt(CompoundTag tag, String key, T value) {
                nbtWriter.write(tag, key, type.cast(value));
            }

            @Override
            public T readNbt(CompoundTag tag, String key) {
                return nbtReader.read(tag, key);
            }
        };
    }

    /**
     * These four private interfaces mirror the serializer's method shapes so that buffer and
     * CompoundTag method references can be passed to simple.
     */
    @FunctionalInterface
    private interface Writer<T> {
        void write(RegistryFriendlyByteBuf buffer, T value);
    }

    @FunctionalInterface
    private interface Reader<T> {
        T read(RegistryFriendlyByteBuf buffer);
    }

    @FunctionalInterface
    private interface NbtWriter<T> {
        void write(CompoundTag tag, String key, T value);
    }

    @FunctionalInterface
    private interface NbtReader<T> {
        T read(CompoundTag tag, String key);
    }
}
