// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection: one 16-block-tall
// slice of a chunk, counting its non-air blocks.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private int nonEmptyBlockCount;

    public LevelChunkSection() {
        this.states = new PalettedContainer<>(Blocks.AIR.defaultBlockState());
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    /**
     * Sets the block at local coordinates and returns the previous state.
     */
    public synchronized BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState previous = states.getAndSet(x, y, z, state);
        nonEmptyBlockCount += (state.isAir() ? 0 : 1) - (previous.isAir() ? 0 : 1);
        return previous;
    }

    public synchronized boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }
}
