// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer: a line box is printed, not
// drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Locale;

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
}
