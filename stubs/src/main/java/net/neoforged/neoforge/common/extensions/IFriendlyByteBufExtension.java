// Stand-in for NeoForge's net.neoforged.neoforge.common.extensions.IFriendlyByteBufExtension: the
// byte writer the project calls as a method reference.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.network.FriendlyByteBuf;

public interface IFriendlyByteBufExtension {
    FriendlyByteBuf writeByte(byte value);
}
