/*
 * Carries a list of debug box markers from server to client and defines their wire format. The
 * compact constructor and read both enforce the same cap of 4096 markers, so neither direction
 * builds a larger payload. Each marker is written as slot, six bounding doubles, colour, ttl and
 * label, and read back in exactly that order.
 */
package com.brabefen.shaolib.debug.network;

import com.brabefen.shaolib.Shaolib;
import com.brabefen.shaolib.debug.outliner.CacheDebugMarker;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CacheDebugPayload(List<CacheDebugMarker> markers) implements CustomPacketPayload {
    public static final Type<CacheDebugPayload> TYPE = new Type<>(Shaolib.id("cache_debug"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CacheDebugPayload> STREAM_CODEC = StreamCodec.ofMember(CacheDebugPayload::write, CacheDebugPayload::read);

    private static final int MAX_MARKERS = 4096;

    public CacheDebugPayload {
        // The copy detaches the record from the caller's list, so later edits to that list do not
        // change what is sent; List.copyOf also rejects null elements.
        markers = List.copyOf(Objects.requireNonNull(markers, "markers"));
        if (markers.size() > MAX_MARKERS) {
            throw new IllegalArgumentException("Too many cache debug markers: " + markers.size());
        }
    }


    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.markers.size());
        for (CacheDebugMarker marker : markers) {
            // Strings are capped at 128 characters here and in read. The marker's own check
            // already keeps slot within that, but a longer label makes writeUtf throw.
            buffer.writeUtf(marker.slot(), 128);
            buffer.writeDouble(marker.minX());
            buffer.writeDouble(marker.minY());
            buffer.writeDouble(marker.minZ());
            buffer.writeDouble(marker.maxX());
            buffer.writeDouble(marker.maxY());
            buffer.writeDouble(marker.maxZ());
            buffer.writeInt(marker.color());
            buffer.writeVarInt(marker.ttlTicks());
            buffer.writeUtf(marker.label(), 128);
        }
    }

    private static CacheDebugPayload read(RegistryFriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        // A negative count from a malformed buffer, or one above the cap, is refused before the
        // ArrayList is sized from it.
        if (size < 0 || size > MAX_MARKERS) {
            throw new IllegalArgumentException("Invalid cache debug marker count: " + size);
        }
        List<CacheDebugMarker> markers = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            markers.add(new CacheDebugMarker(
                    buffer.readUtf(128),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readInt(),
                    buffer.readVarInt(),
                    buffer.readUtf(128)));
        }
        // Building the payload goes through the constructor again, and each CacheDebugMarker above
        // has already re-checked its bounds, ttl and slot as it was read.
        return new CacheDebugPayload(markers);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
