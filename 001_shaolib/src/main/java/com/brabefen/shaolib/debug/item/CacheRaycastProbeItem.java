/*
 * Plain item type that only forwards its properties to Item.
 */
package com.brabefen.shaolib.debug.item;

import net.minecraft.world.item.Item;

public final class CacheRaycastProbeItem extends Item {

    public CacheRaycastProbeItem(Properties properties) {
        super(properties);
    }
}
