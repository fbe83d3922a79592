// Stand-in for Minecraft's net.minecraft.world.level.Explosion: explode() picks the blocks to blow
// (a sphere of the radius; a block goes when the power left at its distance beats its blast
// resistance) and damages and pushes the entities within twice the radius; finalizeExplosion()
// removes the picked blocks. Blocks of physics bodies in reach are picked too, at their plot
// positions, as the physics-body mod has explosions do. A fire explosion then sets fire on a
// third of the blown positions, where air stands on a sturdy block. No drops or ray occlusion.
package net.minecraft.world.level;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator damageCalculator;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    /**
     * source, damageSource and damageCalculator may be null; defaults then come from the level
     * and the source entity.
     */
    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator damageCalculator,
            double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
        this.damageSource = damageSource != null ? damageSource : level.damageSources().explosion(this);
        this.damageCalculator = damageCalculator != null ? damageCalculator
                : source == null ? new ExplosionDamageCalculator() : new EntityBasedExplosionDamageCalculator(source);
    }

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this(level, source, null, null, x, y, z, radius, fire, blockInteraction);
    }

    /**
     * Fills getToBlow() and hurts entities.
     */
    public void explode() {
        Vec3 center = center();
        int reach = (int) Math.ceil(radius);
        BlockPos origin = BlockPos.containing(center);
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-reach, -reach, -reach), origin.offset(reach, reach, reach))) {
            pick(pos.immutable(), Vec3.atCenterOf(pos).distanceTo(center));
        }
        Vec3 corner = new Vec3(radius, radius, radius);
        for (SubLevel body : Sable.HELPER.getAllIntersecting(level, new BoundingBox3d(center.subtract(corner), center.add(corner)))) {
            BoundingBox3ic box = body.getPlot().getBoundingBox();
            for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(box.minX(), box.minY(), box.minZ()), new BlockPos(box.maxX(), box.maxY(), box.maxZ()))) {
                pick(pos.immutable(), body.logicalPose().transformPosition(Vec3.atCenterOf(pos)).distanceTo(center));
            }
        }
        double reachEntities = radius * 2.0;
        AABB area = new AABB(x - reachEntities, y - reachEntities, z - reachEntities, x + reachEntities, y + reachEntities, z + reachEntities);
        for (Entity entity : level.getEntities(source, area, entity -> true)) {
            double distance = Math.sqrt(entity.distanceToSqr(center));
            if (distance > reachEntities || !damageCalculator.shouldDamageEntity(this, entity)) {
                continue;
            }
            entity.hurt(damageSource, damageCalculator.getEntityDamageAmount(this, entity));
            Vec3 away = entity.position().subtract(center).normalize();
            entity.setDeltaMovement(entity.getDeltaMovement().add(away.scale(1.0 - distance / reachEntities)));
        }
    }

    /** Adds pos to getToBlow() when the power left at distance beats its blast resistance. */
    private void pick(BlockPos pos, double distance) {
        if (distance > radius || !level.isInWorldBounds(pos)) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        FluidState fluid = level.getFluidState(pos);
        Optional<Float> resistance = damageCalculator.getBlockExplosionResistance(this, level, pos, state, fluid);
        float power = (float) (radius - distance);
        boolean breaks = resistance.map(r -> (r + 0.3F) * 0.3F < power).orElse(false);
        if (breaks && damageCalculator.shouldBlockExplode(this, level, pos, state, power)) {
            toBlow.add(pos);
        }
    }

    /**
     * Removes the blocks in getToBlow() (leaving their fluid or air) unless the interaction
     * keeps or only triggers blocks; a fire explosion then lights some of those positions.
     */
    public void finalizeExplosion(boolean spawnParticles) {
        // One exit only: a mixin injecting at the method's tail runs for every interaction.
        boolean destroys = blockInteraction == BlockInteraction.DESTROY || blockInteraction == BlockInteraction.DESTROY_WITH_DECAY;
        for (BlockPos pos : destroys ? toBlow : List.<BlockPos>of()) {
            if (!level.getBlockState(pos).isAir()) {
                FluidState fluid = level.getFluidState(pos);
                level.setBlock(pos, fluid.isEmpty() ? Blocks.AIR.defaultBlockState() : fluid.createLegacyBlock(), Level.UPDATE_ALL);
            }
        }
        for (BlockPos pos : destroys && fire ? toBlow : List.<BlockPos>of()) {
            if (level.random.nextFloat() < 1.0F / 3.0F && level.getBlockState(pos).isAir()
                    && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) {
                level.setBlockAndUpdate(pos, BaseFireBlock.getState(level, pos));
            }
        }
    }

    public boolean interactsWithBlocks() {
        return blockInteraction != BlockInteraction.KEEP;
    }

    public List<BlockPos> getToBlow() {
        return toBlow;
    }

    public BlockInteraction getBlockInteraction() {
        return blockInteraction;
    }

    public Vec3 center() {
        return new Vec3(x, y, z);
    }

    public float radius() {
        return radius;
    }

    public Entity getDirectSourceEntity() {
        return source;
    }

    public Entity getIndirectSourceEntity() {
        return source;
    }

    public Level level() {
        return level;
    }

    public enum BlockInteraction {
        KEEP,
        DESTROY,
        DESTROY_WITH_DECAY,
        TRIGGER_BLOCK
    }
}
