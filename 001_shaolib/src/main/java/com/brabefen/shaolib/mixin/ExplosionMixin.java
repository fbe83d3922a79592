/*
 * Extends each Explosion with per-instance state for projectile tracing, per-body resistance
 * multipliers and destroyed-block accounting. The accessors let other code attach a projectile
 * trace and read or set multipliers, and ExplosionDamageCalculatorMixin fills the multipliers
 * lazily through the get-or-compute method. At the head of finalizeExplosion the state is reset,
 * the blocks to blow are filtered by permissions and passed through a modified-explosion event,
 * and for traced explosions the destroyed mass is summed overall and per body. At the tail the
 * results are posted as an ExplosionEvent, and any debug scope opened at the head is closed.
 */
package com.brabefen.shaolib.mixin;

import com.brabefen.shaolib.Shaolib;
import com.brabefen.shaolib.api.block.BlockDamagePermissions;
import com.brabefen.shaolib.api.explosion.BodyExplosionResistanceModifierContext;
import com.brabefen.shaolib.api.explosion.BodyExplosionResistanceModifierServices;
import com.brabefen.shaolib.api.explosion.BodyExplosionResistanceModifiers;
import com.brabefen.shaolib.api.explosion.ExplosionBodyDamage;
import com.brabefen.shaolib.api.explosion.ExplosionEvent;
import com.brabefen.shaolib.api.explosion.ExplosionEvents;
import com.brabefen.shaolib.api.explosion.ModifiedExplosionBlockSnapshot;
import com.brabefen.shaolib.api.explosion.ModifiedExplosionEvent;
import com.brabefen.shaolib.api.explosion.TraceableExplosion;
import com.brabefen.shaolib.api.projectile.trace.ProjectileTraceSnapshot;
import com.brabefen.shaolib.config.ShaolibConfigs;
import com.brabefen.shaolib.debug.ShaolibDebugTraceScope;
import com.brabefen.shaolib.util.BodyDamageAccumulator;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Explosion.class)
public abstract class ExplosionMixin implements
        TraceableExplosion,
        BodyExplosionResistanceModifiers {
    @Shadow @Final private Level level;
    /**
     * Stays null until a trace is set. Whether it is present decides if body accounting and the
     * final event happen.
     */
    @Unique private ProjectileTraceSnapshot shaolib$projectileTrace;
    @Unique private int shaolib$destroyedBlockCount;
    @Unique private double shaolib$destroyedBlockMass;
    /**
     * Starts as an empty list and is reset to one, so it is never null and the tail event always
     * has a list even when no accounting ran.
     */
    @Unique private List<ExplosionBodyDamage> shaolib$bodyDamages = List.of();
    @Unique private ModifiedExplosionEvent shaolib$modifiedExplosionEvent;
    @Unique private ShaolibDebugTraceScope shaolib$debugTraceScope;
    /**
     * Keyed by body ID, in the order bodies were first computed or set.
     */
    @Unique private final Map<UUID, Double> shaolib$bodyExplosionResistanceMultipliers = new LinkedHashMap<>();

    @Override
    public void shaolib$setProjectileTrace(final ProjectileTraceSnapshot trace) {
        this.shaolib$projectileTrace = trace;
    }

    @Override
    public Optional<ProjectileTraceSnapshot> shaolib$projectileTrace() {
        return Optional.ofNullable(this.shaolib$projectileTrace);
    }

    @Override
    public void shaolib$setBodyExplosionResistanceMultiplier(final UUID bodyId, final double multiplier) {
        this.shaolib$bodyExplosionResistanceMultipliers.put(
                Objects.requireNonNull(bodyId, "bodyId"),
                BodyExplosionResistanceModifierServices.sanitize(multiplier)
        );
    }

    @Override
    public void shaolib$setBodyExplosionResistanceMultipliers(final Map<UUID, Double> multipliers) {
        Objects.requireNonNull(multipliers, "multipliers");
        // Clearing first makes this a full replacement. A null key makes the per-entry setter
        // throw, and any entries handled before it stay stored.
        this.shaolib$bodyExplosionResistanceMultipliers.clear();
        multipliers.forEach(this::shaolib$setBodyExplosionResistanceMultiplier);
    }

    @Override
    public OptionalDouble shaolib$bodyExplosionResistanceMultiplier(final UUID bodyId) {
        Objects.requireNonNull(bodyId, "bodyId");
        final Double multiplier = this.shaolib$bodyExplosionResistanceMultipliers.get(bodyId);
        return multiplier == null ? OptionalDouble.empty() : OptionalDouble.of(multiplier);
    }

    @Override
    public Map<UUID, Double> shaolib$bodyExplosionResistanceMultipliers() {
        // Returns an unmodifiable copy, so callers get a snapshot and cannot change the cache.
        return Map.copyOf(this.shaolib$bodyExplosionResistanceMultipliers);
    }

    @Override
    public double shaolib$getOrComputeBodyExplosionResistanceMultiplier(
            final BodyExplosionResistanceModifierContext context
    ) {
        Objects.requireNonNull(context, "context");
        final UUID bodyId = context.bodyId();
        // The first block of a body decides that body's multiplier for the rest of this explosion.
        // Later blocks of the same body get the cached value even though their position, state and
        // base resistance differ.
        final Double cached = this.shaolib$bodyExplosionResistanceMultipliers.get(bodyId);
        if (cached != null) {
            return cached;
        }
        final double multiplier = BodyExplosionResistanceModifierServices.multiplier(context);
        this.shaolib$bodyExplosionResistanceMultipliers.put(bodyId, multiplier);
        return multiplier;
    }

    @Inject(method = "finalizeExplosion(Z)V", at = @At("HEAD"))
    private void shaolib$captureDestroyedBlockMass(final boolean spawnParticles, final CallbackInfo ci) {
        // Resetting the per-run results here stops values from an earlier finalize call on the
        // same instance from carrying over.
        this.shaolib$destroyedBlockCount = 0;
        this.shaolib$destroyedBlockMass = 0.0D;
        this.shaolib$bodyDamages = List.of();
        this.shaolib$modifiedExplosionEvent = null;
        this.shaolib$debugTraceScope = null;
        final Explosion explosion = (Explosion) (Object) this;
        // Permission filtering and the modified event apply only to server-level explosions that
        // interact with blocks; other explosions keep their list as is.
        if (this.level instanceof ServerLevel serverLevel && explosion.interactsWithBlocks()) {
            shaolib$openExplosionDebugScope(explosion);
            final int initialCount = explosion.getToBlow().size();
            // Drop positions the block damage permissions forbid destroying.
            explosion.getToBlow().removeIf(pos -> !BlockDamagePermissions.canDestroy(this.level, pos));
            final int permissionFilteredCount = explosion.getToBlow().size();
            // The event returned by postModified is kept; its toBlow and blockSnapshots drive the
            // logging and the accounting below.
            this.shaolib$modifiedExplosionEvent = ExplosionEvents.postModified(new ModifiedExplosionEvent(
                    serverLevel,
                    explosion.center(),
                    explosion.radius(),
                    explosion.getBlockInteraction(),
                    shaolib$projectileTrace(),
                    explosion.getToBlow()
            ));
            if (ShaolibConfigs.SERVER.debug.explosionVerbose()) {
                Shaolib.LOGGER.info(
                        "[Shaolib][explosion] finalize-start dim={} center={} radius={} trace={} initialToBlow={} afterPermissions={} modifiedToBlow={} affectedChunks={}",
                        serverLevel.dimension().location(),
                        explosion.center(),
                        explosion.radius(),
                        shaolib$traceLabel(),
                        initialCount,
                        permissionFilteredCount,
                        this.shaolib$modifiedExplosionEvent.toBlow().size(),
                        shaolib$affectedChunks(this.shaolib$modifiedExplosionEvent.toBlow())
                );
            }
        }
        // Accounting runs only for projectile-traced explosions on a server level.
        if (shaolib$projectileTrace().isEmpty() || !(this.level instanceof ServerLevel)) {
            return;
        }
        // This check also ensures the block above ran, so the modified event read next is not
        // null.
        if (!explosion.interactsWithBlocks()) {
            return;
        }
        final Map<UUID, BodyDamageAccumulator> bodyDamage = new LinkedHashMap<>();
        for (final ModifiedExplosionBlockSnapshot snapshot : this.shaolib$modifiedExplosionEvent.blockSnapshots()) {
            // A block without a mass still counts as destroyed but adds 0.0. For example,
            // snapshots of mass 2.0 in body A, no mass in body A, and 3.0 with no body give count
            // 3 and total mass 5.0, and A's accumulator receives 2.0 and 0.0.
            final double mass = snapshot.mass().orElse(0.0D);
            this.shaolib$destroyedBlockCount++;
            this.shaolib$destroyedBlockMass += mass;
            snapshot.bodyId().ifPresent(bodyId ->
                    bodyDamage.computeIfAbsent(bodyId, ignored -> new BodyDamageAccumulator()).add(mass));
        }
        // Produces one damage entry per body, in the order the bodies were first met.
        this.shaolib$bodyDamages = bodyDamage.entrySet().stream()
                .map(entry -> entry.getValue().toDamage(entry.getKey()))
                .toList();
    }

    @Inject(method = "finalizeExplosion(Z)V", at = @At("TAIL"))
    private void shaolib$postExplosionEvent(final boolean spawnParticles, final CallbackInfo ci) {
        try {
            final Explosion explosion = (Explosion) (Object) this;
            if (ShaolibConfigs.SERVER.debug.explosionVerbose() && this.level instanceof ServerLevel serverLevel && explosion.interactsWithBlocks()) {
                // Falls back to the explosion's own list when the head created no modified event.
                final List<BlockPos> positions = this.shaolib$modifiedExplosionEvent == null
                        ? explosion.getToBlow()
                        : this.shaolib$modifiedExplosionEvent.toBlow();
                Shaolib.LOGGER.info(
                        "[Shaolib][explosion] finalize-complete dim={} center={} trace={} finalToBlow={} affectedChunks={}",
                        serverLevel.dimension().location(),
                        explosion.center(),
                        shaolib$traceLabel(),
                        positions.size(),
                        shaolib$affectedChunks(positions)
                );
            }
            // The event is posted only for traced explosions on a server level. If the explosion
            // did not touch blocks, the counts stay 0 and the body list stays empty from the head
            // reset.
            if (shaolib$projectileTrace().isEmpty() || !(this.level instanceof ServerLevel serverLevel)) {
                return;
            }
            ExplosionEvents.post(new ExplosionEvent(
                    serverLevel,
                    explosion.center(),
                    explosion.radius(),
                    explosion.getBlockInteraction(),
                    shaolib$projectileTrace(),
                    this.shaolib$destroyedBlockCount,
                    this.shaolib$destroyedBlockMass,
                    this.shaolib$bodyDamages
            ));
        } finally {
            // Runs even if logging or posting throws, so a scope opened at the head never outlives
            // this call.
            shaolib$closeExplosionDebugScope();
        }
    }

    @Unique
    private void shaolib$openExplosionDebugScope(final Explosion explosion) {
        // With both debug flags off, no scope is opened and the field stays null, which makes the
        // close at the tail a no-op.
        if (!ShaolibConfigs.SERVER.debug.cacheDirtyVerbose() && !ShaolibConfigs.SERVER.debug.explosionVerbose()) {
            return;
        }
        this.shaolib$debugTraceScope = ShaolibDebugTraceScope.open(
                "explosion",
                "trace=" + shaolib$traceLabel() + ",center=" + explosion.center()
        );
    }

    @Unique
    private void shaolib$closeExplosionDebugScope() {
        if (this.shaolib$debugTraceScope == null) {
            return;
        }
        this.shaolib$debugTraceScope.close();
        this.shaolib$debugTraceScope = null;
    }

    @Unique
    private String shaolib$traceLabel() {
        // Gives none for untraced explosions.
        return shaolib$projectileTrace()
                .map(trace -> "projectile=" + trace.projectileId() + ",type=" + trace.projectileType())
                .orElse("none");
    }

    @Unique
    private static List<String> shaolib$affectedChunks(final List<BlockPos> positions) {
        final Set<String> chunks = new LinkedHashSet<>();
        for (final BlockPos pos : positions) {
            // Shifting by 4 floor-divides by 16, so negative coordinates map correctly: (-1, y,
            // 17) becomes chunk -1,1. The linked set drops duplicates and keeps first-seen order.
            chunks.add((pos.getX() >> 4) + "," + (pos.getZ() >> 4));
        }
        return List.copyOf(chunks);
    }
}
