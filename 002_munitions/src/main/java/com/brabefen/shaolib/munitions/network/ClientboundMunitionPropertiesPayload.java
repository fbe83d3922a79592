/*
 * Sends the server's list of munition property entries to a client. Each entry is encoded as its
 * type id followed by that type's own data. The type is looked up in MunitionPropertyTypes while
 * writing and again while reading, so both sides need the same types registered. The entry count
 * is capped at MAX_PROPERTIES, both when the record is built and when a count is decoded.
 */
package com.brabefen.shaolib.munitions.network;

import com.brabefen.shaolib.munitions.ShaolibMunitions;
import com.brabefen.shaolib.munitions.config.MunitionPropertyEntry;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClientboundMunitionPropertiesPayload(List<MunitionPropertyEntry> properties) implements CustomPacketPayload
{
    public static final Type<ClientboundMunitionPropertiesPayload> TYPE = new Type<>(ShaolibMunitions.id("munition_properties"));
    /**
     * ofMember pairs the instance write method with the static read factory.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundMunitionPropertiesPayload> STREAM_CODEC = StreamCodec.ofMember(
        ClientboundMunitionPropertiesPayload::write,
        ClientboundMunitionPropertiesPayload::read
    );

    private static final int MAX_PROPERTIES = 1024;

    public ClientboundMunitionPropertiesPayload
    {
        // List.copyOf makes the list immutable and throws on null elements. The size check runs on
        // this copy.
        properties = List.copyOf(Objects.requireNonNull(properties, "properties"));
        if (properties.size() > MAX_PROPERTIES)
        {
            throw new IllegalArgumentException("Too many munition property sets: " + properties.size());
        }
    }

    private void write(RegistryFriendlyByteBuf buffer)
    {
        buffer.writeVarInt(properties.size());
        for (MunitionPropertyEntry entry : properties)
        {
            // Writing throws for an entry whose id has no registered type, so such a payload fails
            // to encode.
            MunitionPropertyType<?> type = MunitionPropertyTypes.get(entry.id())
                .orElseThrow(() -> new IllegalArgumentException("Unknown munition property type: " + entry.id()));
            buffer.writeResourceLocation(type.id());
            // writeUnchecked takes the entry's properties with no static type match; they are
            // assumed to belong to the type looked up by the same id.
            type.writeUnchecked(buffer, entry.properties());
        }
    }

    private static ClientboundMunitionPropertiesPayload read(RegistryFriendlyByteBuf buffer)
    {
        int count = buffer.readVarInt();
        // The count is checked before the list is sized, so a corrupt or negative varint is
        // rejected with an exception instead of allocating a huge list.
        if (count < 0 || count > MAX_PROPERTIES)
        {
            throw new IllegalArgumentException("Invalid munition property count: " + count);
        }
        List<MunitionPropertyEntry> properties = new ArrayList<>(count);
        for (int i = 0; i < count; i++)
        {
            properties.add(readProperties(buffer));
        }
        return new ClientboundMunitionPropertiesPayload(properties);
    }

    private static MunitionPropertyEntry readProperties(RegistryFriendlyByteBuf buffer)
    {
        ResourceLocation id = buffer.readResourceLocation();
        MunitionPropertyType<?> type = MunitionPropertyTypes.get(id)
            .orElseThrow(() -> new IllegalArgumentException("Unknown munition property type: " + id));
        // The id is read before the data, mirroring the order in write; type.read must consume
        // exactly what writeUnchecked produced, or the next entry is misread.
        return new MunitionPropertyEntry(id, type.read(buffer));
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
