/*
 * Runs one server on a temporary world for the whole class, sends standard output and error into
 * one buffer, and records every ModifiedExplosionEvent and ExplosionEvent posted on the NeoForge
 * bus. Each test stands the player at its own x position looking along +z, builds targets or
 * assembles physics bodies with commands, and fires an HE shell from the munitions test gun. It
 * then checks block states, the last recorded events and the captured log. Data-pack tags, config
 * keys and registered modifiers that a test changes are undone in finally blocks, so later tests
 * start from the defaults.
 */
package com.brabefen.shaolib.munitions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.shaolib.api.explosion.BodyExplosionResistanceModifierServices;
import com.brabefen.shaolib.api.explosion.ExplosionBodyDamage;
import com.brabefen.shaolib.api.explosion.ExplosionEvent;
import com.brabefen.shaolib.api.explosion.ModifiedExplosionEvent;
import com.brabefen.shaolib.munitions.debug.MunitionsTestGunItem;
import com.brabefen.shaolib.munitions.debug.MunitionsTestGunItem.Mode;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;
import standin.host.Loader;

/** The shaolib explosion hooks on HE shells fired from the munitions test gun. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ExplosionHooksTest {
    /**
     * Holds everything printed from start onward; fire() clears it just before each shot, so a log
     * check sees only that shot and the ticks after it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Both lists grow in posting order and are never cleared, so tests read getLast() to reach the
     * explosion they just caused.
     */
    private final List<ModifiedExplosionEvent> modified = new ArrayList<>();
    private final List<ExplosionEvent> exploded = new ArrayList<>();
    private PrintStream stdout;
    private PrintStream stderr;
    /**
     * Kept so tests can write data packs and server config files into the running world.
     */
    private Path world;
    private Host host;

    @BeforeAll
    void start(@TempDir Path world) throws IOException {
        this.world = world;
        stdout = System.out;
        stderr = System.err;
        PrintStream captured = new PrintStream(out, true);
        // The streams are swapped before the host starts, so startup output is captured too.
        System.setOut(captured);
        System.setErr(captured);
        host = Host.start(world);
        // Registered once for the class; both listeners only append, leaving the events unchanged.
        NeoForge.EVENT_BUS.addListener(ModifiedExplosionEvent.class, modified::add);
        NeoForge.EVENT_BUS.addListener(ExplosionEvent.class, exploded::add);
    }

    @AfterAll
    void stop() {
        // The host is stopped before the streams are restored, so shutdown output still goes to
        // the buffer.
        host.stop();
        System.setOut(stdout);
        System.setErr(stderr);
    }

    @Test
    void forbiddenBlocksStayAndModifiedExplosionEventIsPosted() throws IOException {
        // Lists oak planks in the shaolib tag for blocks that world explosion damage must leave;
        // /reload makes the server read it.
        Path tag = world.resolve("datapacks/test/data/shaolib/tags/block/world_block_damage_ignored.json");
        Files.createDirectories(tag.getParent());
        Files.writeString(tag, "{\"values\": [\"minecraft:oak_planks\"]}");
        host.command("/reload");
        try {
            fireHeAtWall(8);
            // fireHeAtWall(8) put dirt at x=7 and planks at x=9 beside the path: the dirt must be
            // blown away and the planks kept.
            assertTrue(air(7, 65, 19) && !air(9, 65, 19));
            ModifiedExplosionEvent event = modified.getLast();
            assertEquals("shaolib_munitions:he_shell", event.projectileTrace().orElseThrow().projectileType().toString());
            // The tag must act on the event's toBlow set itself, not only on the placed blocks.
            assertTrue(event.toBlow().contains(new BlockPos(7, 65, 19)) && !event.toBlow().contains(new BlockPos(9, 65, 19)));
        } finally {
            // Deleted and reloaded even after a failed assertion, so no other test meets the tag.
            Files.delete(tag);
            host.command("/reload");
        }
        // With this key on, the test expects explosions to leave world blocks and break blocks of
        // physics bodies only.
        setConfig("restrictToPhysicsBodies", true);
        try {
            host.command("/tp 24 64 8 0 0");
            host.tick(1);
            // The planks column at x=23 is assembled into a body before fireHeAtWall(24) refills
            // the world blocks beside the path.
            ServerSubLevel body = assemble("/fill 23 64 18 23 66 19 minecraft:oak_planks", "/sable assemble 23 64 18 23 66 19");
            fireHeAtWall(24);
            assertTrue(!air(23, 65, 19) && !air(25, 65, 19));
            // Every queued position must have x above 1,000,000, far from this lane near x=24, so
            // no world block near the shot is queued.
            assertTrue(modified.getLast().toBlow().stream().allMatch(pos -> pos.getX() > 1_000_000));
            assertTrue(exploded.getLast().bodyDamage(body.getUniqueId()).orElseThrow().destroyedBlockCount() > 0);
        } finally {
            setConfig("restrictToPhysicsBodies", false);
        }
    }

    @Test
    void tracedExplosionReportsDestroyedBlocksInTotalAndPerBodyAndLogsThem() throws IOException {
        // Turns on the explosion log line that the assertion below searches for.
        setConfig("explosionVerbose", true);
        try {
            host.command("/tp 40 64 8 0 0");
            host.tick(1);
            // A 3x3x3 planks cube at z=20..22 becomes a body straight in the shell's path from
            // (40, 64, 8).
            ServerSubLevel body = assemble("/fill 39 64 20 41 66 22 minecraft:oak_planks", "/sable assemble 39 64 20 41 66 22");
            fire(Mode.HE, 6);
            ExplosionEvent event = exploded.getLast();
            ExplosionBodyDamage damage = event.bodyDamage(body.getUniqueId()).orElseThrow();
            assertTrue(damage.destroyedBlockCount() > 0 && damage.destroyedBlockMass() > 0.0);
            // Totals cover the whole explosion, so they can never be below one body's share.
            assertTrue(event.destroyedBlockCount() >= damage.destroyedBlockCount() && event.destroyedBlockMass() >= damage.destroyedBlockMass());
            assertTrue(out.toString().contains("[Shaolib][explosion] finalize-complete dim=minecraft:overworld"));
        } finally {
            setConfig("explosionVerbose", false);
        }
    }

    @Test
    void bodyResistanceMultiplierChangesBodyBlocksOncePerBodyPerExplosion() {
        host.command("/tp 56 64 8 0 0");
        host.tick(1);
        ServerSubLevel body = assemble("/fill 55 64 20 57 66 22 minecraft:obsidian", "/sable assemble 55 64 20 57 66 22");
        AtomicInteger asked = new AtomicInteger();
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("shaolib_munitions", "test_soft_bodies");
        // The modifier counts its calls and returns 0.0 as the multiplier for every body it is
        // asked about.
        BodyExplosionResistanceModifierServices.register(id, context -> {
            asked.incrementAndGet();
            return 0.0;
        });
        try {
            fire(Mode.HE, 6);
        } finally {
            // Unregistered in finally, so a failed shot cannot leave the modifier active for other
            // tests.
            BodyExplosionResistanceModifierServices.unregister(id);
        }
        // The explosion hits many blocks of one body, yet the modifier must be asked exactly once.
        assertEquals(1, asked.get());
        assertTrue(exploded.getLast().bodyDamage(body.getUniqueId()).orElseThrow().destroyedBlockCount() > 0);
    }

    /** Fires an HE shell with an impact fuze at an obsidian wall at z=20, with dirt and oak planks beside the path at z=19. */
    private void fireHeAtWall(int x) {
        // Yaw 0 and pitch 0 aim the player level along +z; the tick lets the teleport apply before
        // blocks are placed.
        host.command("/tp " + x + " 64 8 0 0");
        host.tick(1);
        // A 3-wide, 3-high obsidian wall at z=20 stops the shell 12 blocks ahead of the player.
        host.command("/fill " + (x - 1) + " 64 20 " + (x + 1) + " 66 20 minecraft:obsidian");
        host.command("/setblock " + (x - 1) + " 65 19 minecraft:dirt");
        host.command("/setblock " + (x + 1) + " 65 19 minecraft:oak_planks");
        fire(Mode.HE, 6);
    }

    private void fire(Mode mode, int ticks) {
        // A fresh gun each shot; the test takes it from the main hand, where it expects /give to
        // put it.
        host.command("/give shaolib_munitions:munitions_test_gun");
        ItemStack gun = host.player().getMainHandItem();
        MunitionsTestGunItem.setMode(gun, mode);
        // A fuze delay of 0 gives the impact fuze named in fireHeAtWall's comment.
        MunitionsTestGunItem.setFuzeDelay(gun, 0);
        out.reset();
        host.command("use");
        host.tick(ticks);
    }

    private ServerSubLevel assemble(String fill, String assemble) {
        host.command(fill);
        host.command(assemble);
        // Copies the body list and takes its last entry, as the test expects the body just
        // assembled to be listed last.
        return List.copyOf(ServerSubLevelContainer.getContainer(host.server().overworld()).getAllSubLevels()).getLast();
    }

    /** Rewrites one key of shaolib-server.toml and has the server read its configs again. */
    private void setConfig(String key, boolean value) throws IOException {
        Path file = world.resolve("serverconfig/shaolib-server.toml");
        // The regex matches "key = " plus one word, such as true or false, and replaces the value;
        // if the key is absent, the file is written back unchanged.
        Files.writeString(file, Files.readString(file).replaceAll(key + " = \\w+", key + " = " + value));
        // Without this reload, the server would keep the values it read before the file changed.
        Loader.loadServerConfigs(world);
    }

    private boolean air(int x, int y, int z) {
        return host.server().overworld().getBlockState(new BlockPos(x, y, z)).isAir();
    }
}
