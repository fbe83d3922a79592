// Stand-in for the physics-body mod's dev.ryanhcode.sable.sublevel.SubLevel: a body whose blocks
// sit in a plot of the level and show in the world through its pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class SubLevel {
    private final UUID uniqueId;
    private final LevelPlot plot;
    private final Pose3d logicalPose;
    private final Pose3d lastPose;

    protected SubLevel(UUID uniqueId, Level level, BoundingBox3ic plotBounds, Pose3dc pose) {
        this.uniqueId = Objects.requireNonNull(uniqueId, "uniqueId");
        this.plot = new LevelPlot(this, level, plotBounds);
        this.logicalPose = new Pose3d(pose);
        this.lastPose = new Pose3d(pose);
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    /**
     * Always false: stand-in bodies are never removed.
     */
    public boolean isRemoved() {
        return false;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    /**
     * The pose of this tick.
     */
    public Pose3d logicalPose() {
        return logicalPose;
    }

    /**
     * The pose of the previous tick.
     */
    public Pose3d lastPose() {
        return lastPose;
    }

    /**
     * The world box around the plot blocks at the current pose.
     */
    public BoundingBox3d worldBounds() {
        BoundingBox3ic box = plot.getBoundingBox();
        BoundingBox3d bounds = null;
        for (int corner = 0; corner < 8; corner++) {
            Vec3 world = logicalPose.transformPosition(new Vec3(
                    (corner & 1) == 0 ? box.minX() : box.maxX() + 1,
                    (corner & 2) == 0 ? box.minY() : box.maxY() + 1,
                    (corner & 4) == 0 ? box.minZ() : box.maxZ() + 1));
            bounds = bounds == null ? new BoundingBox3d(world, world) : bounds.include(world);
        }
        return bounds;
    }
}
