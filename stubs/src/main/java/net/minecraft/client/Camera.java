// Stand-in for Minecraft's net.minecraft.client.Camera: only the eye position of the frame.
package net.minecraft.client;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 getPosition() {
        return position;
    }

    public void setPosition(Vec3 position) {
        this.position = Objects.requireNonNull(position, "position");
    }
}
