// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderLevelStageEvent: posted once
// per stage of a frame.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Objects;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final PoseStack poseStack;
    private final DeltaTracker partialTick;
    private final Camera camera;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, DeltaTracker partialTick, Camera camera) {
        this.stage = Objects.requireNonNull(stage, "stage");
        this.poseStack = Objects.requireNonNull(poseStack, "poseStack");
        this.partialTick = Objects.requireNonNull(partialTick, "partialTick");
        this.camera = Objects.requireNonNull(camera, "camera");
    }

    public Stage getStage() {
        return stage;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public DeltaTracker getPartialTick() {
        return partialTick;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * The stages in the order a frame posts them.
     */
    public enum Stage {
        /**
         * NeoForge's Stage holds many more stages than these two, such as AFTER_SKY and
         * AFTER_PARTICLES.
         */
        AFTER_ENTITIES,
        AFTER_TRANSLUCENT_BLOCKS
    }
}
