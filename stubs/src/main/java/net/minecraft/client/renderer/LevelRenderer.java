// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer: a line box is printed, not
// drawn; there is no light engine.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;

public final class LevelRenderer {
    private LevelRenderer() {
    }

    /**
     * Prints the box (camera-relative, as given) and its colour.
     */
    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, AABB box, float red, float green, float blue, float alpha) {
        System.out.println(String.format(Locale.ROOT, "[client] line box %.3f %.3f %.3f .. %.3f %.3f %.3f rgba %.3f %.3f %.3f %.3f",
                box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ, red, green, blue, alpha));
    }

    /**
     * Packed block and sky light at the position: always full light (0xF000F0).
     */
    public static int getLightColor(BlockGetter level, BlockPos pos) {
        return 0xF000F0;
    }
}
