// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: the game's static
// registries. Loading this class also loads the built-in fluids, blocks and items.
package net.minecraft.core.registries;

import java.util.Objects;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class BuiltInRegistries {
    public static final Registry<Fluid> FLUID = Registry.create(Registries.FLUID);
    public static final Registry<Block> BLOCK = Registry.create(Registries.BLOCK);
    public static final Registry<Item> ITEM = Registry.create(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = Registry.create(Registries.ENTITY_TYPE);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = Registry.create(Registries.PARTICLE_TYPE);

    static {
        // Touch the content classes so their entries exist once any registry is read.
        Objects.hash(Fluids.EMPTY, Blocks.AIR, Items.AIR, ParticleTypes.SMOKE, DamageTypes.GENERIC);
    }

    private BuiltInRegistries() {
    }
}
