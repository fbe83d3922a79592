/*
 * Client-only helper that opens the test gun's mode selection screen, seeding it with the mode
 * currently stored on the given item stack so that the screen can highlight that mode.
 */
package com.brabefen.shaolib.munitions.debug.client;

import com.brabefen.shaolib.munitions.debug.MunitionsTestGunItem;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class MunitionsTestGunClient {
    private MunitionsTestGunClient() {
    }

    public static void openSelectionScreen(ItemStack stack) {
        Minecraft.getInstance().setScreen(new MunitionsTestGunScreen(MunitionsTestGunItem.mode(stack)));
    }
}
