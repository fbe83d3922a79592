/*
 * Carries the details of a block that a projectile destroys while penetrating: level, numeric
 * projectile id, ray hit, block position and state, optional body id, impact velocity and mass.
 * Every reference argument is checked for null at construction and the fields are final. Listeners
 * can read the values or cancel the event through ICancellableEvent.
 */
package com.brabefen.shaolib.munitions.api.penetration;

import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Cancellable event posted when a projectile destroys a block during penetration.
 */
public final class ProjectilePenetrationBlockDestroyEvent extends Event implements ICancellableEvent {
    private final ServerLevel level;
    /**
     * Primitive, so it is stored without any check.
     */
    private final long projectileId;
    private final ShaolibBlockHitResult hit;
    private final BlockPos blockPos;
    private final BlockState blockState;
    /**
     * Absent rather than null when there is no body id; the constructor rejects a null Optional
     * itself.
     */
    private final Optional<UUID> bodyId;
    private final Vec3 impactVelocity;
    /**
     * Stored unchecked, so it may hold any double, including zero or a negative value.
     */
    private final double impactMass;

    public ProjectilePenetrationBlockDestroyEvent(
            ServerLevel level,
            long projectileId,
            ShaolibBlockHitResult hit,
            BlockPos blockPos,
            BlockState blockState,
            Optional<UUID> bodyId,
            Vec3 impactVelocity,
            double impactMass
    ) {
        this.level = Objects.requireNonNull(level, "level");
        this.projectileId = projectileId;
        this.hit = Objects.requireNonNull(hit, "hit");
        this.blockPos = Objects.requireNonNull(blockPos, "blockPos");
        this.blockState = Objects.requireNonNull(blockState, "blockState");
        this.bodyId = Objects.requireNonNull(bodyId, "bodyId");
        this.impactVelocity = Objects.requireNonNull(impactVelocity, "impactVelocity");
        this.impactMass = impactMass;
    }

    public ServerLevel level() {
        return level;
    }

    public long projectileId() {
        return projectileId;
    }

    public ShaolibBlockHitResult hit() {
        return hit;
    }

    public BlockPos blockPos() {
        return blockPos;
    }

    public BlockState blockState() {
        return blockState;
    }

    public Optional<UUID> bodyId() {
        return bodyId;
    }

    public Vec3 impactVelocity() {
        return impactVelocity;
    }

    public double impactMass() {
        return impactMass;
    }
}
