/*
 * Registers three fuze items and a test gun under the shaolib_munitions namespace through a
 * deferred item register; each supplier builds its item only when the registry event fires, which
 * needs register to have been called with the mod event bus first.
 */
package com.brabefen.shaolib.munitions.registry;

import com.brabefen.shaolib.munitions.debug.MunitionsTestGunItem;
import com.brabefen.shaolib.munitions.fuze.BodyOnlyProximityFuzeItem;
import com.brabefen.shaolib.munitions.fuze.ImpactDelayFuzeItem;
import com.brabefen.shaolib.munitions.fuze.TimedFuzeItem;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MunitionsItems {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("shaolib_munitions");

    /**
     * Each fuze stacks to at most 16; the handle is typed as plain Item, so code needing
     * ImpactDelayFuzeItem itself must cast the result of get().
     */
    public static final DeferredItem<Item> IMPACT_DELAY_FUZE = ITEMS.register(
            "impact_delay_fuze",
            () -> new ImpactDelayFuzeItem(new Item.Properties().stacksTo(16))
    );

    public static final DeferredItem<Item> BODY_ONLY_PROXIMITY_FUZE = ITEMS.register(
            "body_only_proximity_fuze",
            () -> new BodyOnlyProximityFuzeItem(new Item.Properties().stacksTo(16))
    );

    public static final DeferredItem<Item> TIMED_FUZE = ITEMS.register(
            "timed_fuze",
            () -> new TimedFuzeItem(new Item.Properties().stacksTo(16))
    );

    /**
     * Limited to one per stack, unlike the fuzes.
     */
    public static final DeferredItem<Item> MUNITIONS_TEST_GUN = ITEMS.register(
            "munitions_test_gun",
            () -> new MunitionsTestGunItem(new Item.Properties().stacksTo(1))
    );

    private MunitionsItems() {
    }

    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
