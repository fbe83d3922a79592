// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: the fluids, with the
// built-in water and lava tags.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;

/**
 * Unlike Minecraft, there are no flowing water or lava fluids here.
 */
public final class Fluids {
    public static final Fluid EMPTY = Registry.register(BuiltInRegistries.FLUID, "empty",
            new Fluid(() -> Blocks.AIR.defaultBlockState(), 0.0F));
    public static final Fluid WATER = Registry.register(BuiltInRegistries.FLUID, "water",
            new Fluid(() -> Blocks.WATER.defaultBlockState(), 100.0F));
    public static final Fluid LAVA = Registry.register(BuiltInRegistries.FLUID, "lava",
            new Fluid(() -> Blocks.LAVA.defaultBlockState(), 100.0F));

    static {
        // Minecraft loads these tags from data packs, where each also holds the flowing fluid;
        // here each holds only one fluid.
        BuiltInRegistries.FLUID.defineTag(FluidTags.WATER, WATER);
        BuiltInRegistries.FLUID.defineTag(FluidTags.LAVA, LAVA);
    }

    private Fluids() {
    }
}
