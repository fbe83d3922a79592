// Stand-in for the physics-body mod's dev.ryanhcode.sable.sublevel.ClientSubLevel: a client-side
// body with an interpolated render pose. The stand-in client reads the server's bodies, so none is
// made.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class ClientSubLevel extends SubLevel {
    protected ClientSubLevel(UUID uniqueId, Level level, BoundingBox3ic plotBounds, Pose3dc pose) {
        super(uniqueId, level, plotBounds, pose);
    }

    public abstract Pose3dc renderPose(float partialTicks);
}
