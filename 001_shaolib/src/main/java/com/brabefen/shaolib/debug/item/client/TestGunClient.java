/*
 * Intercepts the attack key on the client while the player holds the test gun and turns swings at
 * empty air into a cycle request for the server. register adds the listener to the game event bus,
 * and each matching press is sent as a payload whose reverse flag is whether sneak is held.
 */
package com.brabefen.shaolib.debug.item.client;

import com.brabefen.shaolib.debug.item.TestGunItem;
import com.brabefen.shaolib.debug.network.ServerboundTestGunCyclePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

public final class TestGunClient {
    private TestGunClient() {
    }

    public static void register(){
        NeoForge.EVENT_BUS.addListener(TestGunClient::interactionKey);
    }

    private static void interactionKey(InputEvent.InteractionKeyMappingTriggered event) {
        var minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.screen != null) return;
        if (!event.isAttack() || !TestGunItem.isTestGun(minecraft.player.getItemInHand(event.getHand()))) return;
        // Attacking a block or entity keeps the normal behaviour; only swings at air cycle the gun
        if (minecraft.hitResult != null && minecraft.hitResult.getType() != HitResult.Type.MISS) return;
        // Cancelling the event and turning off the swing keep this press from starting the normal
        // attack or the arm animation on the client.
        event.setCanceled(true);
        event.setSwingHand(false);
        PacketDistributor.sendToServer(new ServerboundTestGunCyclePayload(minecraft.player.isShiftKeyDown()));
    }


}
