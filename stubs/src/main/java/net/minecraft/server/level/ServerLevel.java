// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a level run by the server.
// New chunks are flat: stone from the bottom up to y=63, air above.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerLevel extends Level {
    /** Top of the generated stone. */
    public static final int SURFACE_Y = 63;

    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    protected ChunkSource createChunkSource() {
        return new ServerChunkCache(this);
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return (ServerChunkCache) super.getChunkSource();
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public void generateChunk(LevelChunk chunk) {
        BlockState stone = Blocks.STONE.defaultBlockState();
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        for (int y = getMinBuildHeight(); y <= SURFACE_Y; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    chunk.setBlockState(new BlockPos(baseX + x, y, baseZ + z), stone);
                }
            }
        }
    }

    public List<ServerPlayer> players() {
        return getAllEntities().stream().filter(ServerPlayer.class::isInstance).map(ServerPlayer.class::cast).toList();
    }

    /**
     * One game tick: advances the game time and ticks the entities.
     */
    public void tick() {
        setGameTime(getGameTime() + 1);
        tickEntities();
    }
}
