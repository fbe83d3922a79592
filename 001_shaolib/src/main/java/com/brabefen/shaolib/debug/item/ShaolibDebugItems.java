/*
 * Declares three debug items in a deferred register under the "shaolib" namespace, each with a
 * maximum stack size of one. The suppliers build the item objects only after register() attaches
 * ITEMS to the mod event bus and registration runs. The DeferredItem handles cannot be resolved
 * before that point.
 */
package com.brabefen.shaolib.debug.item;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ShaolibDebugItems {

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("shaolib");

    public static final DeferredItem<Item> CACHE_PROBE = ITEMS.register(
            "cache_probe",
            () -> new CacheProbeItem(new Item.Properties().stacksTo(1))
    );

    public static final DeferredItem<Item> CACHE_RAYCAST_PROBE = ITEMS.register(
            "cache_raycast_probe",
            () -> new CacheRaycastProbeItem(new Item.Properties().stacksTo(1))
    );

    public static final DeferredItem<Item> TEST_GUN = ITEMS.register(
            "test_gun",
            () -> new TestGunItem(new Item.Properties().stacksTo(1))
    );

    private ShaolibDebugItems() {
    }

    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
