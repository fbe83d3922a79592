// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess: a chunk column of
// sections, one per 16 blocks of build height.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;
    protected final int minBuildHeight;
    protected final LevelChunkSection[] sections;

    protected ChunkAccess(ChunkPos chunkPos, int minBuildHeight, int height) {
        this.chunkPos = chunkPos;
        this.minBuildHeight = minBuildHeight;
        this.sections = new LevelChunkSection[height >> 4];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection();
        }
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public int getMinSection() {
        return minBuildHeight >> 4;
    }

    /**
     * Section Y (block Y >> 4) of the section at this array index.
     */
    public int getSectionYFromSectionIndex(int index) {
        return getMinSection() + index;
    }

    public int getSectionIndex(int blockY) {
        return (blockY >> 4) - getMinSection();
    }

    public BlockState getBlockState(BlockPos pos) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) {
            return Blocks.AIR.defaultBlockState();
        }
        return sections[index].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /**
     * Sets a block and returns the previous state, or null when y is outside the chunk or nothing
     * changed.
     */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) {
            return null;
        }
        BlockState previous = sections[index].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        return previous == state ? null : previous;
    }
}
