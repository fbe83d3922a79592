/*
 * Plain item type that adds no behaviour beyond what Item provides.
 */
package com.brabefen.shaolib.debug.item;

import net.minecraft.world.item.Item;

public final class CacheProbeItem extends Item {

    public CacheProbeItem(Properties properties) {
        super(properties);
    }
}
