/*
 * Draws the client's current debug markers once per frame during world rendering. It takes a
 * snapshot from the shared marker state, which also counts down each marker's lifetime. If the
 * reflective Catnip bridge is available, each marker goes to that outliner; otherwise the markers
 * are drawn here as plain line boxes relative to the camera.
 */
package com.brabefen.shaolib.debug.outliner.client;

import com.brabefen.shaolib.debug.outliner.CacheDebugClientState;
import com.brabefen.shaolib.debug.outliner.CacheDebugMarker;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class CacheDebugClient {
    private CacheDebugClient() {
    }

    public static void register(){
        NeoForge.EVENT_BUS.addListener(CacheDebugClient::render);
    }

    private static void render(RenderLevelStageEvent event) {
        // Only this stage continues. That keeps drawing, and the state's snapshot, to once per
        // frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        var minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        var markers = CacheDebugClientState.snapshotAndTick(minecraft.level.getGameTime());
        if (markers.isEmpty()) {
            return;
        }
        // Prefer Catnip's outliner when present; fall back to plain line boxes otherwise
        if (CatnipOutlinerBridge.available()) {
            for (CacheDebugMarker marker : markers) {
                CatnipOutlinerBridge.show(marker);
            }
            return;
        }
        var buffers = minecraft.renderBuffers().bufferSource();
        var consumer = buffers.getBuffer(RenderType.lines());
        var cameraPos = event.getCamera().getPosition();
        for (CacheDebugMarker marker : markers) {
            // The line box is drawn in camera-relative coordinates, so the world bounds are
            // shifted by minus the camera position.
            AABB box = marker.bounds().move(-cameraPos.x, -cameraPos.y, -cameraPos.z);
            // color is ARGB. For 0x80FF0000, alpha is 0x80/255, about 0.5, red is 1.0, and green
            // and blue are 0. An alpha byte of 0 gives invisible lines.
            float alpha = ((marker.color() >>> 24) & 0xFF) / 255.0f;
            float red = ((marker.color() >>> 16) & 0xFF) / 255.0f;
            float green = ((marker.color() >>> 8) & 0xFF) / 255.0f;
            float blue = (marker.color() & 0xFF) / 255.0f;
            LevelRenderer.renderLineBox(event.getPoseStack(), consumer, box, red, green, blue, alpha);
        }
        // Flushing the lines batch here draws the boxes within this stage instead of at some later
        // flush.
        buffers.endBatch(RenderType.lines());
    }

}
