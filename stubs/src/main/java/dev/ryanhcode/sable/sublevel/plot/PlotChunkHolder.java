// Stand-in for the physics-body mod's dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder: one level
// chunk of a plot.
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.world.level.chunk.LevelChunk;

public class PlotChunkHolder {
    private final LevelChunk chunk;

    PlotChunkHolder(LevelChunk chunk) {
        this.chunk = chunk;
    }

    public LevelChunk getChunk() {
        return chunk;
    }
}
