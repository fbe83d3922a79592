/*
 * Carries a test gun mode name from client to server as a single UTF string of at most 64
 * characters. MunitionPropertiesSync registers it and passes the mode to the held test gun.
 */
package com.brabefen.shaolib.munitions.network;

import com.brabefen.shaolib.munitions.ShaolibMunitions;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ServerboundMunitionsTestGunSelectPayload(String mode) implements CustomPacketPayload
{
    public static final Type<ServerboundMunitionsTestGunSelectPayload> TYPE = new Type<>(ShaolibMunitions.id("test_gun_select"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundMunitionsTestGunSelectPayload> STREAM_CODEC = StreamCodec.ofMember(
        ServerboundMunitionsTestGunSelectPayload::write,
        ServerboundMunitionsTestGunSelectPayload::read
    );

    private void write(RegistryFriendlyByteBuf buffer)
    {
        // writeUtf throws for a string longer than 64 characters; readUtf uses the same limit, so
        // the two values must stay equal.
        buffer.writeUtf(mode, 64);
    }

    private static ServerboundMunitionsTestGunSelectPayload read(RegistryFriendlyByteBuf buffer)
    {
        return new ServerboundMunitionsTestGunSelectPayload(buffer.readUtf(64));
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
