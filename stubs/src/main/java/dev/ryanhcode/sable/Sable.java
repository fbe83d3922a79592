// Stand-in for the physics-body mod's dev.ryanhcode.sable.Sable: the helper that finds bodies by
// world box.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

import net.minecraft.world.level.Level;

public final class Sable {
    public static final Helper HELPER = new Helper();

    private Sable() {
    }

    public static final class Helper {
        private Helper() {
        }

        /**
         * The bodies whose world box at the current pose meets the box.
         */
        public Iterable<SubLevel> getAllIntersecting(Level level, BoundingBox3d box) {
            if (!(SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer container)) {
                return List.of();
            }
            return container.getAllSubLevels().stream()
                    .filter(subLevel -> subLevel.worldBounds().intersects(box))
                    .map(SubLevel.class::cast)
                    .toList();
        }
    }
}
