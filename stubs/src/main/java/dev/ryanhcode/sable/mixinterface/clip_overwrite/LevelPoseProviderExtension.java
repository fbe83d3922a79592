// Stand-in for the physics-body mod's
// dev.ryanhcode.sable.mixinterface.clip_overwrite.LevelPoseProviderExtension: a level that answers
// a body's pose itself. No stand-in level implements it, so callers use the body's logical pose.
package dev.ryanhcode.sable.mixinterface.clip_overwrite;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

public interface LevelPoseProviderExtension {
    Pose3dc sable$getPose(SubLevel subLevel);
}
