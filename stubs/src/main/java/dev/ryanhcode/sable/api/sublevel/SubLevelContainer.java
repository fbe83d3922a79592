// Stand-in for the physics-body mod's dev.ryanhcode.sable.api.sublevel.SubLevelContainer: the
// bodies of one level. A level without bodies has no container.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class SubLevelContainer {
    static final Map<ServerLevel, ServerSubLevelContainer> CONTAINERS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The container of the level, or null. A client level reads the bodies of its server level.
     */
    public static SubLevelContainer getContainer(Level level) {
        return CONTAINERS.get(level instanceof ClientLevel client ? client.serverLevel() : level);
    }

    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        return CONTAINERS.get(level);
    }

    /**
     * The body with this id, or null.
     */
    public abstract SubLevel getSubLevel(UUID uniqueId);

    /**
     * The plot owning this level chunk, or null.
     */
    public abstract LevelPlot getPlot(int chunkX, int chunkZ);
}
