// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: one block with one
// set of property values; answers shapes, fluid, hardness and tags through its block.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    /**
     * Use Block.defaultBlockState and setValue; this is called by Block when interning.
     */
    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(TagKey<Block> tag) {
        return BuiltInRegistries.BLOCK.isInTag(tag, block);
    }

    public boolean isAir() {
        return block.isAir();
    }

    public FluidState getFluidState() {
        return block.getFluidState(this);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return block.getShape(this, level, pos);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.getCollisionShape(this, level, pos);
    }

    /**
     * True when a box of the collision shape covers the whole face on that side, as a full block does.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        int[] step = {face.getStepX(), face.getStepY(), face.getStepZ()};
        // Each box is tested alone, so a face covered only by several boxes together is not sturdy
        // here, while Minecraft tests the whole support shape.
        return getCollisionShape(level, pos).toAabbs().stream().anyMatch(box -> {
            double[] min = {box.minX, box.minY, box.minZ};
            double[] max = {box.maxX, box.maxY, box.maxZ};
            for (int axis = 0; axis < 3; axis++) {
                if (step[axis] >= 0 && max[axis] < 1.0 || step[axis] <= 0 && min[axis] > 0.0) {
                    return false;
                }
            }
            return true;
        });
    }

    public RenderShape getRenderShape() {
        return block.getRenderShape(this);
    }

    /**
     * Time to break the block; -1 for unbreakable blocks.
     */
    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return block.defaultDestroyTime();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        // The value is not checked against the property's possible values; Minecraft throws
        // IllegalArgumentException for a value the property does not allow.
        changed.put(property, value);
        return block.stateWith(changed);
    }

    @Override
    public String toString() {
        return BuiltInRegistries.BLOCK.getKey(block) + (values.isEmpty() ? "" : values.toString());
    }
}
