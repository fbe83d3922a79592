// Stand-in for Minecraft's net.minecraft.world.item.Item: an item type; use() does nothing unless
// overridden.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Item {
    public Item(Properties properties) {
    }

    /**
     * Right click with this item in hand; passes by default.
     */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }

    public static class Properties {
        /**
         * Nothing here reads the stack size back, so it is not kept.
         */
        public Properties stacksTo(int maxStackSize) {
            return this;
        }
    }
}
