// Stand-in for Minecraft's net.minecraft.client.renderer.texture.OverlayTexture: the packed overlay
// value the project hands to vertex writers.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /**
     * Packed overlay coordinates that leave a model's colours unchanged (no hurt flash).
     */
    public static final int NO_OVERLAY = 0;

    private OverlayTexture() {
    }
}
