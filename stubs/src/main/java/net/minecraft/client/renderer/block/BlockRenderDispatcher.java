// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockRenderDispatcher: a block model
// is printed with where it would be drawn, not drawn.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

public class BlockRenderDispatcher {
    /**
     * Prints the block and the camera-relative position of its model's centre under the pose.
     */
    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Vector3f centre = poseStack.last().pose().transformPosition(new Vector3f(0.5F, 0.5F, 0.5F));
        System.out.println(String.format(Locale.ROOT, "[client] block model %s at %.2f %.2f %.2f", state, centre.x, centre.y, centre.z));
    }
}
