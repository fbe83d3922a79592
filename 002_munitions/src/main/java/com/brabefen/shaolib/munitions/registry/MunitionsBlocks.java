/*
 * Registers two model blocks under the shaolib_munitions namespace through a deferred register;
 * both share modelBlockProperties and exist only after register attaches BLOCKS to the mod event
 * bus.
 */
package com.brabefen.shaolib.munitions.registry;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MunitionsBlocks {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("shaolib_munitions");

    public static final DeferredBlock<Block> HELLFIRE_MISSILE_MODEL = BLOCKS.registerBlock(
            "hellfire_missile_model",
            Block::new,
            modelBlockProperties()
    );

    public static final DeferredBlock<Block> TAU_MISSILE_MODEL = BLOCKS.registerBlock(
            "tau_missile_model",
            Block::new,
            modelBlockProperties()
    );

    private MunitionsBlocks() {
    }

    /**
     * Has to be called while the mod is being constructed, before the registry events fire, or
     * neither block gets registered.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
    }

    private static BlockBehaviour.Properties modelBlockProperties() {
        // Hardness -1 makes the block unbreakable, the huge resistance lets it survive explosions,
        // noOcclusion keeps neighbouring faces rendered, and noLootTable means it drops nothing.
        return BlockBehaviour.Properties.of()
                .strength(-1.0F, 3_600_000.0F)
                .noOcclusion()
                .noLootTable();
    }
}
