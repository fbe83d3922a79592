// Stand-in for Minecraft's net.minecraft.world.level.block.DispenserBlock: a full block that faces
// one way (state property facing).
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public class DispenserBlock extends Block {
    public DispenserBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected List<Property<?>> createStateProperties() {
        return List.of(BlockStateProperties.FACING);
    }
}
