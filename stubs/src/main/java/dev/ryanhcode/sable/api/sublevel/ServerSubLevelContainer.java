// Stand-in for the physics-body mod's dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer:
// the bodies of a server level, made from placed blocks by assemble and moved by tick.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyHelper;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class ServerSubLevelContainer extends SubLevelContainer {
    /**
     * Plots lie in chunks from this chunk coordinate on, far from play, one every PLOT_STRIDE
     * chunks along x.
     */
    private static final int PLOT_FIRST_CHUNK = 100_000;
    private static final int PLOT_STRIDE = 64;

    private final Map<UUID, ServerSubLevel> subLevels = new LinkedHashMap<>();

    private ServerSubLevelContainer() {
    }

    /**
     * Moves the blocks of the box (corners inclusive, any order) into a new plot and makes a body
     * of them, posed where they stood. Throws if the box holds no mass.
     */
    public static ServerSubLevel assemble(ServerLevel level, BlockPos from, BlockPos to) {
        Objects.requireNonNull(level, "level");
        ServerSubLevelContainer container = CONTAINERS.computeIfAbsent(level, ignored -> new ServerSubLevelContainer());
        BlockPos min = new BlockPos(Math.min(from.getX(), to.getX()), Math.min(from.getY(), to.getY()), Math.min(from.getZ(), to.getZ()));
        BlockPos max = new BlockPos(Math.max(from.getX(), to.getX()), Math.max(from.getY(), to.getY()), Math.max(from.getZ(), to.getZ()));
        int offsetX = ((PLOT_FIRST_CHUNK + container.subLevels.size() * PLOT_STRIDE) << 4) - min.getX();
        int offsetZ = (PLOT_FIRST_CHUNK << 4) - min.getZ();

        double mass = 0.0D;
        for (BlockPos pos : boxPositions(min, max)) {
            mass += PhysicsBlockPropertyHelper.getMass(level, pos, level.getBlockState(pos));
        }
        if (mass <= 0.0D) {
            throw new IllegalArgumentException("No blocks to assemble");
        }
        BlockState air = Blocks.AIR.defaultBlockState();
        for (BlockPos pos : boxPositions(min, max)) {
            BlockPos plotPos = new BlockPos(pos.getX() + offsetX, pos.getY(), pos.getZ() + offsetZ);
            // Loads (and generates) the plot chunk, whose generated blocks the copy overwrites.
            level.getChunkAt(plotPos);
            level.setBlock(plotPos, level.getBlockState(pos), Level.UPDATE_ALL);
            level.setBlock(pos, air, Level.UPDATE_ALL);
        }

        BoundingBox3i plotBounds = new BoundingBox3i(min.getX() + offsetX, min.getY(), min.getZ() + offsetZ,
                max.getX() + offsetX, max.getY(), max.getZ() + offsetZ);
        Vector3d worldCenter = new Vector3d(min.getX() + max.getX() + 1, min.getY() + max.getY() + 1, min.getZ() + max.getZ() + 1).mul(0.5D);
        Vector3d plotCenter = new Vector3d(worldCenter).add(offsetX, 0, offsetZ);
        ServerSubLevel subLevel = new ServerSubLevel(UUID.randomUUID(), level, plotBounds,
                new Pose3d(worldCenter, new Quaterniond(), plotCenter), mass);
        container.subLevels.put(subLevel.getUniqueId(), subLevel);
        return subLevel;
    }

    private static List<BlockPos> boxPositions(BlockPos min, BlockPos max) {
        List<BlockPos> positions = new ArrayList<>();
        for (int x = min.getX(); x <= max.getX(); x++) {
            for (int y = min.getY(); y <= max.getY(); y++) {
                for (int z = min.getZ(); z <= max.getZ(); z++) {
                    positions.add(new BlockPos(x, y, z));
                }
            }
        }
        return positions;
    }

    /**
     * The bodies in the order they were made.
     */
    public Collection<ServerSubLevel> getAllSubLevels() {
        return List.copyOf(subLevels.values());
    }

    /**
     * Moves every body by its velocity; the host calls this once per server tick.
     */
    public void tick() {
        subLevels.values().forEach(ServerSubLevel::tick);
    }

    @Override
    public ServerSubLevel getSubLevel(UUID uniqueId) {
        return subLevels.get(uniqueId);
    }

    @Override
    public LevelPlot getPlot(int chunkX, int chunkZ) {
        for (ServerSubLevel subLevel : subLevels.values()) {
            if (subLevel.getPlot().containsChunk(chunkX, chunkZ)) {
                return subLevel.getPlot();
            }
        }
        return null;
    }
}
