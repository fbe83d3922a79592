// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: only the
// camera rotation that billboards face.
package net.minecraft.client.renderer.entity;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Quaternionf cameraOrientation = new Quaternionf();

    /**
     * The camera's rotation. The stand-in frame never turns the camera, so it stays the identity.
     */
    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }
}
