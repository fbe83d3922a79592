/*
 * Client-to-server request to cycle the held test gun, carrying one flag for the direction. Its
 * codec writes and reads that flag as a single boolean.
 */
package com.brabefen.shaolib.debug.network;

import com.brabefen.shaolib.Shaolib;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ServerboundTestGunCyclePayload(boolean reverse) implements CustomPacketPayload {
    public static final Type<ServerboundTestGunCyclePayload> TYPE = new Type<>(Shaolib.id("test_gun_cycle"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundTestGunCyclePayload> STREAM_CODEC = StreamCodec.ofMember(ServerboundTestGunCyclePayload::write, ServerboundTestGunCyclePayload::read);

    private void write(RegistryFriendlyByteBuf buffer) {
        // reverse is true when the sending client held sneak at the moment of the press.
        buffer.writeBoolean(reverse);
    }

    private static ServerboundTestGunCyclePayload read(RegistryFriendlyByteBuf buffer) {
        return new ServerboundTestGunCyclePayload(buffer.readBoolean());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
