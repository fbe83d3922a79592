// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: a fluid type. Only still
// (source) fluids exist here; nothing flows.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public class Fluid {
    private final Supplier<BlockState> legacyBlock;
    private final float explosionResistance;
    private final FluidState defaultState;

    public Fluid(Supplier<BlockState> legacyBlock, float explosionResistance) {
        this.legacyBlock = legacyBlock;
        this.explosionResistance = explosionResistance;
        this.defaultState = new FluidState(this);
    }

    public final FluidState defaultFluidState() {
        return defaultState;
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }

    public boolean is(TagKey<Fluid> tag) {
        return BuiltInRegistries.FLUID.isInTag(tag, this);
    }

    /**
     * The block this fluid stands as when placed alone (water block for water).
     */
    public BlockState createLegacyBlock() {
        return legacyBlock.get();
    }

    public float getExplosionResistance() {
        return explosionResistance;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.FLUID.getKey(this));
    }
}
