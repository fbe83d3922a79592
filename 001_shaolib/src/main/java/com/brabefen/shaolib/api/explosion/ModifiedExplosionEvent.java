/*
 * Describes an explosion before its blocks are removed, giving listeners the level, center,
 * radius, block interaction, projectile trace and the positions to be destroyed. Positions are
 * copied into an unmodifiable list at construction. Block snapshots are built only when first
 * requested. Each position's live block state is read from the level, and the body resolver and
 * mass query services supply body and mass. The result is then cached, so it reflects the world as
 * it stood at that first call.
 */
package com.brabefen.shaolib.api.explosion;

import com.brabefen.shaolib.api.block.BlockBodyResolverServices;
import com.brabefen.shaolib.api.block.BlockMassQueryServices;
import com.brabefen.shaolib.api.projectile.trace.ProjectileTraceSnapshot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;

public final class ModifiedExplosionEvent extends Event {

    private final ServerLevel level;
    private final Vec3 center;
    private final float radius;
    private final Explosion.BlockInteraction blockInteraction;
    private final Optional<ProjectileTraceSnapshot> projectileTrace;
    private final List<BlockPos> affectedPositions;
    /**
     * Null until blockSnapshots first runs; not final because it is filled lazily.
     */
    private List<ModifiedExplosionBlockSnapshot> blockSnapshots;

    public ModifiedExplosionEvent(
            final ServerLevel level,
            final Vec3 center,
            final float radius,
            final Explosion.BlockInteraction blockInteraction,
            final Optional<ProjectileTraceSnapshot> projectileTrace,
            final Collection<BlockPos> affectedPositions
    ) {
        this.level = Objects.requireNonNull(level, "level");
        this.center = Objects.requireNonNull(center, "center");
        this.radius = radius;
        this.blockInteraction = Objects.requireNonNull(blockInteraction, "blockInteraction");
        this.projectileTrace = Objects.requireNonNull(projectileTrace, "projectileTrace");
        this.affectedPositions = copyPositions(affectedPositions);
    }

    public ServerLevel level() {
        return this.level;
    }

    public Vec3 center() {
        return this.center;
    }

    public float radius() {
        return this.radius;
    }

    public Explosion.BlockInteraction blockInteraction() {
        return this.blockInteraction;
    }

    public Optional<ProjectileTraceSnapshot> projectileTrace() {
        return this.projectileTrace;
    }

    public List<BlockPos> affectedPositions() {
        return this.affectedPositions;
    }

    /**
     * Alias of affectedPositions that returns the same list instance.
     */
    public List<BlockPos> toBlow() {
        return affectedPositions();
    }

    // Captured lazily on first access and cached afterwards.
    public List<ModifiedExplosionBlockSnapshot> blockSnapshots() {
        List<ModifiedExplosionBlockSnapshot> snapshots = this.blockSnapshots;
        // A null field means nothing has been captured yet. An empty list is a valid cached result
        // and is not recomputed.
        if (snapshots == null) {
            snapshots = captureBlockSnapshots();
            this.blockSnapshots = snapshots;
        }
        return snapshots;
    }

    private List<ModifiedExplosionBlockSnapshot> captureBlockSnapshots() {
        final List<ModifiedExplosionBlockSnapshot> snapshots = new ArrayList<>(this.affectedPositions.size());
        for (final BlockPos pos : this.affectedPositions) {
            // Positions outside the level's world bounds are skipped rather than queried.
            if (!this.level.isInWorldBounds(pos)) {
                continue;
            }

            final BlockState state = this.level.getBlockState(pos);
            // Air is skipped, so there can be fewer snapshots than affectedPositions; for example,
            // five positions that include two air blocks give three snapshots.
            if (state.isAir()) {
                continue;
            }

            snapshots.add(new ModifiedExplosionBlockSnapshot(
                    pos,
                    state,
                    BlockBodyResolverServices.bodyId(this.level, pos),
                    BlockMassQueryServices.mass(this.level, pos, state)
            ));
        }
        // The returned list is unmodifiable, so listeners cannot alter the cached value.
        return List.copyOf(snapshots);
    }

    private static List<BlockPos> copyPositions(final Collection<BlockPos> positions) {
        Objects.requireNonNull(positions, "positions");
        // Each position is null-checked and converted to an immutable BlockPos; Stream.toList
        // yields an unmodifiable list.
        return positions.stream()
                .map(pos -> Objects.requireNonNull(pos, "pos").immutable())
                .toList();
    }
}
