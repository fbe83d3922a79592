/*
 * Defines the block tag shaolib:world_block_damage_ignored. BlockDamagePermissions refuses damage
 * to world blocks in this tag, but blocks on physics bodies are never checked against it.
 */
package com.brabefen.shaolib.api.block;

import com.brabefen.shaolib.Shaolib;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockDamageTags {
    public static final TagKey<Block> WORLD_BLOCK_DAMAGE_IGNORED = TagKey.create(
            Registries.BLOCK,
            Shaolib.id("world_block_damage_ignored"));

    private BlockDamageTags() {
    }

    public static boolean isWorldBlockDamageIgnored(BlockState state) {
        return state.is(WORLD_BLOCK_DAMAGE_IGNORED);
    }
}
