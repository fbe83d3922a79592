/*
 * Starts a Host on a temporary world and checks three things: the mod is loaded, Explosion
 * implements TraceableExplosion (so its mixin was applied), and /give of the test gun puts one in
 * the main hand after one tick. The finally stops the host even when an assert fails.
 */
package com.brabefen.shaolib;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.shaolib.api.explosion.TraceableExplosion;
import com.brabefen.shaolib.debug.item.TestGunItem;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.world.level.Explosion;
import net.neoforged.fml.ModList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** The stand-in host loads the mod, applies its mixins and runs its commands and items. */
class HostStartTest {

    @Test
    void hostLoadsModAndAppliesMixins(@TempDir Path world) throws IOException {
        Host host = Host.start(world);
        try {
            assertTrue(ModList.get().isLoaded(Shaolib.MOD_ID));
            assertTrue(TraceableExplosion.class.isAssignableFrom(Explosion.class));
            host.command("/give shaolib:test_gun");
            host.tick(1);
            assertTrue(TestGunItem.isTestGun(host.player().getMainHandItem()));
        } finally {
            host.stop();
        }
    }
}
