// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BlockStateProperties:
// the shared state properties.
package net.minecraft.world.level.block.state.properties;

/**
 * Minecraft's class holds many more properties.
 */
public final class BlockStateProperties {
    public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged");
    public static final DirectionProperty FACING = DirectionProperty.create("facing");

    private BlockStateProperties() {
    }
}
