// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: a full chunk of a level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level.getMinBuildHeight(), level.getHeight());
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }
}
