// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: the per-block
// settings (hardness, blast resistance, collision) and the shape/fluid hooks blocks override.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /**
     * Outline shape, used for picking and ClipContext.Block.OUTLINE.
     */
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.block();
    }

    /**
     * Collision shape; empty for blocks without collision.
     */
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return properties.hasCollision ? getShape(state, level, pos) : Shapes.empty();
    }

    protected FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    public float getExplosionResistance() {
        return properties.explosionResistance;
    }

    public boolean isAir() {
        return properties.air;
    }

    /**
     * Time to break the block; -1 for unbreakable blocks.
     */
    public float defaultDestroyTime() {
        return properties.destroyTime;
    }

    /**
     * True for blocks whose shape changes without a state change; none here.
     */
    public boolean hasDynamicShape() {
        return false;
    }

    /**
     * Block settings, built fluently: strength(destroyTime, resistance), noCollission, ...
     */
    public static class Properties {
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        boolean air;

        public static Properties of() {
            return new Properties();
        }

        /** Destroy time -1 means unbreakable. */
        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties instabreak() {
            return strength(0.0F);
        }

        public Properties noCollission() {
            this.hasCollision = false;
            return this;
        }

        /** Only changes drawing; nothing to keep here. */
        public Properties noOcclusion() {
            return this;
        }

        /** Blocks drop nothing here anyway. */
        public Properties noLootTable() {
            return this;
        }

        public Properties air() {
            this.air = true;
            return this;
        }
    }
}
