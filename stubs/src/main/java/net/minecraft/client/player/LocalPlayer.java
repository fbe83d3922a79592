// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the client's player, which the
// host keeps in step with its server player through syncFrom.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
    }

    /**
     * Copies position, look, motion, sneaking and both hands from the player the server keeps.
     */
    public void syncFrom(Player player) {
        moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        setDeltaMovement(player.getDeltaMovement());
        setShiftKeyDown(player.isShiftKeyDown());
        setItemInHand(InteractionHand.MAIN_HAND, player.getMainHandItem());
        setItemInHand(InteractionHand.OFF_HAND, player.getOffhandItem());
    }
}
