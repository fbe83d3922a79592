// Stand-in for the physics-body mod's dev.ryanhcode.sable.sublevel.plot.LevelPlot: the block box
// of the level (plot coordinates) that holds a body's blocks. Local chunk positions count from the
// plot's first chunk.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Objects;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelPlot {
    private final SubLevel subLevel;
    private final Level level;
    private final BoundingBox3i bounds;

    public LevelPlot(SubLevel subLevel, Level level, BoundingBox3ic bounds) {
        this.subLevel = Objects.requireNonNull(subLevel, "subLevel");
        this.level = Objects.requireNonNull(level, "level");
        this.bounds = new BoundingBox3i(bounds);
    }

    public BoundingBox3ic getBoundingBox() {
        return bounds;
    }

    public SubLevel getSubLevel() {
        return subLevel;
    }

    public ChunkPos toLocal(ChunkPos pos) {
        return new ChunkPos(pos.x - (bounds.minX() >> 4), pos.z - (bounds.minZ() >> 4));
    }

    /**
     * The holder of a local chunk, or null outside the plot.
     */
    public PlotChunkHolder getChunkHolder(ChunkPos local) {
        int chunkX = local.x + (bounds.minX() >> 4);
        int chunkZ = local.z + (bounds.minZ() >> 4);
        return containsChunk(chunkX, chunkZ) ? new PlotChunkHolder(level.getChunk(chunkX, chunkZ)) : null;
    }

    /**
     * True when the level chunk at these chunk coordinates belongs to this plot.
     */
    public boolean containsChunk(int chunkX, int chunkZ) {
        return chunkX >= bounds.minX() >> 4 && chunkX <= bounds.maxX() >> 4
                && chunkZ >= bounds.minZ() >> 4 && chunkZ <= bounds.maxZ() >> 4;
    }
}
