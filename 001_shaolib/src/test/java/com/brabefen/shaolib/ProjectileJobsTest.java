/*
 * Fires the debug bolt, the test gun's modes and API-spawned projectiles at lanes of blocks ahead
 * of the player along +z, then checks state, position, client mirror and save/restore. Boot builds
 * the lanes after a first capture and leaves, so the chunks unload and are captured with the
 * lanes, then returns. Each test finds its projectile through the last "#id speed=" in its output,
 * so commands that spawn must print that line. run captures only System.out for its commands and
 * echoes it afterwards. Tests that break blocks do so in their own lanes.
 */
package com.brabefen.shaolib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.shaolib.api.cache.CacheChunkState;
import com.brabefen.shaolib.api.cache.ShaolibCache;
import com.brabefen.shaolib.api.projectile.ProjectileHandle;
import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkLoadPolicy;
import com.brabefen.shaolib.api.projectile.event.ProjectileEvents;
import com.brabefen.shaolib.api.projectile.event.ProjectileHitEvent;
import com.brabefen.shaolib.api.projectile.trace.ProjectileTraceSnapshot;
import com.brabefen.shaolib.api.projectile.transientdata.ProjectileTransientKey;
import com.brabefen.shaolib.api.projectile.transientdata.ProjectileTransients;
import com.brabefen.shaolib.debug.item.TestGunItem;
import com.brabefen.shaolib.debug.projectile.DebugProjectiles;
import com.brabefen.shaolib.debug.projectile.test.TestProjectiles;
import com.brabefen.shaolib.projectile.client.ClientProjectileRuntime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/**
 * Debug bolt, test gun, test projectile kinds, client mirror and projectile API on blocks placed
 * in lanes ahead of the player (+z), captured into the cache by unloading and reloading them.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ProjectileJobsTest {
    /**
     * Matches "#<id> speed=" in spawn messages; group 1 is the id.
     */
    private static final Pattern ID = Pattern.compile("#(\\d+) speed=");
    private Host host;

    @BeforeAll
    void boot(@TempDir Path world) throws IOException, InterruptedException {
        host = Host.start(world);
        // awaitCaptured covers chunks x -1..1, z 0..3, which hold the lanes.
        awaitCaptured();
        // Lanes: x=13 stone wall, x=3 stone wall (embed), x=8 stone, dirt, bedrock (ap), x=-6 water.
        // Blocks placed after a capture stay unseen by the cache-only broad phase until the chunk
        // is captured again on unload, hence the trip away.
        run("/fill 12 64 20 14 67 20 minecraft:stone", "/fill 2 64 20 4 67 20 minecraft:stone",
                "/fill 7 64 20 9 67 20 minecraft:stone", "/fill 7 64 21 9 67 21 minecraft:dirt",
                "/fill 7 64 24 9 67 24 minecraft:bedrock", "/fill -12 63 12 -2 63 60 minecraft:water", "/tp 8 64 300", "tick 2");
        // After the jump to z 300 the lane chunks unload and are captured with the new blocks;
        // this waits for that.
        awaitCaptured();
        run("/tp 8 64 8", "tick 1");
    }

    @AfterAll
    void stop() {
        host.stop();
    }

    @Test
    void debugBoltStopsOnABlockOrTurnsUncertainOverUnloadedChunks() {
        // Yaw 0 and pitch 0 face +z, so the bolt meets the x=13 wall at z 20 within 7 ticks.
        String out = run("/tp 13 64 8 0 0", "/shaolib projectile debug fire", "tick 7");
        assertTrue(out.contains("[chat] Spawned debug projectile #"));
        ProjectileInstance bolt = projectile(out);
        assertEquals(DebugProjectiles.STATE_HIT, bolt.get(DebugProjectiles.STATE));
        // z 20.0 is the wall's south face.
        assertEquals(20.0, bolt.position().z, 1e-9);
        run("tick 11");
        // The hit bolt is gone 11 ticks later.
        assertTrue(ShaolibProjectiles.get(bolt.id()).isEmpty());
        // Lane x=18 has no wall. Fired slightly upward at speed 8, the bolt passes z 64, past the
        // chunks boot waited for, and ends UNCERTAIN.
        ProjectileInstance far = projectile(run("/tp 18 64 8 0 -3", "/shaolib projectile debug fire 8.0", "tick 9"));
        assertEquals(DebugProjectiles.STATE_UNCERTAIN, far.get(DebugProjectiles.STATE));
        assertTrue(far.position().z > 64.0);
        // The speed argument is capped at 8.0.
        assertTrue(run("/shaolib projectile debug fire 9").contains("Double must not be more than 8.0"));
    }

    @Test
    void testGunSettingsAreStoredAndReadByTheNextShot() {
        // After swap the gun is out of the main hand, so the setting is refused; the second swap
        // brings it back.
        assertTrue(run("/give shaolib:test_gun", "swap", "/shaolib projectile testgun speed 3", "swap")
                .contains("[chat] Hold a Shaolib Test Gun in your main hand"));
        // 17 breaks the 16.0 cap and fuzeDelay 0 the minimum of 1, so 3.5 and 5 are the values
        // that stick.
        String out = run("/shaolib projectile testgun speed 3.5", "/shaolib projectile testgun speed 17", "/shaolib projectile testgun mode FUZE",
                "/shaolib projectile testgun loadPolicy sync", "/shaolib projectile testgun fuzeDelay 0", "/shaolib projectile testgun fuzeDelay 5",
                "/shaolib projectile testgun guidedTurn 12.5", "tick 7", "/tp 18 64 8 0 -30", "use");
        assertTrue(out.contains("Double must not be more than 16.0") && out.contains("Integer must not be less than 1"));
        ProjectileInstance shot = projectile(out);
        assertEquals(TestProjectiles.TEST_FUZE, shot.type());
        assertEquals(3.5, shot.velocity().length(), 1e-9);
        // The load policy is stored as its ordinal, and "sync" maps to SYNC_LOAD.
        assertEquals(ProjectileChunkLoadPolicy.SYNC_LOAD.ordinal(), shot.get(TestProjectiles.LOAD_POLICY));
        assertEquals(5, shot.get(TestProjectiles.FUZE_DELAY));
        assertEquals(12.5F, shot.get(TestProjectiles.GUIDED_TURN_DEGREES));
    }

    @Test
    void testGunFiresWithCooldownAndAttackAtAirCyclesTheMode() {
        // Two uses back to back: the first fires at speed 2.20, and the second does nothing.
        String out = run("/give shaolib:test_gun", "tick 7", "/tp 18 64 8 0 0", "use", "use");
        assertTrue(out.contains("[actionbar] Fired kinetic #") && out.contains("speed=2.20") && out.contains("use: nothing to use"));
        // Pitch -89 aims at open sky, so attack hits air and changes the mode. Attacks while
        // sneaking step it on to shrapnel.
        out = run("look 0 -89", "attack", "tick 1", "sneak on", "attack", "attack", "tick 1", "sneak off");
        assertTrue(out.contains("[actionbar] Test gun mode: fuze") && out.contains("[actionbar] Test gun mode: shrapnel"));
        assertEquals(TestProjectiles.Mode.SHRAPNEL, TestGunItem.mode(host.player().getMainHandItem()));
    }

    @Test
    void kineticRicochetsOffTheGroundThenGroundsOnTheWall() {
        // Pitch 12 aims down, so the shot bounces off the ground and then stops on the wall at z
        // 20.
        ProjectileInstance shot = fire("kinetic", "13 64 8 0 12");
        assertTrue(states(shot, 20).contains(TestProjectiles.STATE_BOUNCED));
        assertEquals(TestProjectiles.STATE_GROUNDED, shot.get(TestProjectiles.STATE));
        assertEquals(20.0, shot.position().z, 1e-9);
    }

    @Test
    void fuzeDetonatesOnHitOrAfterItsDelay() {
        ProjectileInstance hit = fire("fuze", "13 64 8 0 0");
        // Within 8 ticks the fuze shot hits the wall and detonates, and the client plays the
        // explosion sound.
        assertTrue(run("tick 8").contains("[client] sound minecraft:entity.generic.explode"));
        assertEquals(TestProjectiles.STATE_DETONATED, hit.get(TestProjectiles.STATE));
        assertEquals(20.0, hit.position().z, 1e-9);
        // Fired upward in lane 18, which has no wall, the fuze goes off after its 5-tick delay in
        // the air, with velocity zero and above y 68.
        ProjectileInstance air = projectile(run("/shaolib projectile testgun fuzeDelay 5", "/tp 18 64 8 0 -30", "use", "tick 6"));
        assertEquals(TestProjectiles.STATE_DETONATED, air.get(TestProjectiles.STATE));
        assertEquals(Vec3.ZERO, air.velocity());
        assertTrue(air.position().y > 68.0);
    }

    @Test
    void guidedTurnsTowardItsTargetAndHitsWhatIsInTheWay() {
        // Starts moving along +z with its target 12 blocks to +x and a turn limit of 10 degrees.
        ProjectileInstance guided = ShaolibProjectiles.spawnInstance(host.server().overworld(), TestProjectiles.TEST_GUIDED,
                new Vec3(18.5, 75, 8.5), new Vec3(0, 0, 1), p -> TestProjectiles.initializeProjectile(p, TestProjectiles.Mode.GUIDED,
                        ProjectileChunkLoadPolicy.IF_ALREADY_LOADED, 40, 10.0F, new Vec3(30.5, 75, 8.5)));
        run("tick 1");
        // The initial velocity has unit length, so acos of its z part is the angle turned away
        // from +z.
        double turned = Math.toDegrees(Math.acos(guided.velocity().z));
        // It has turned toward +x, by more than 5 degrees but no more than the 10-degree limit.
        assertTrue(guided.velocity().x > 0 && turned > 5.0 && turned <= 10.0);
        run("tick 60");
        assertEquals("guided_done", guided.discardReason());
        // Fired from the gun in lane 13, the guided shot hits the wall in its way.
        ProjectileInstance hit = fire("guided", "13 64 8 0 0");
        run("tick 8");
        assertEquals(TestProjectiles.STATE_HIT, hit.get(TestProjectiles.STATE));
    }

    @Test
    void embedSticksInTheWallAndIsReleasedWhenItsAnchorIsRemoved() {
        // Lane x=3 holds the embed wall.
        ProjectileInstance shot = fire("embed", "3 64 8 0 0");
        run("tick 8");
        assertEquals(TestProjectiles.STATE_EMBEDDED, shot.get(TestProjectiles.STATE));
        assertEquals(new BlockPos(3, 65, 20), shot.embeddedModelBlockPos());
        // Removing the anchor block releases the shot.
        run("/setblock 3 65 20 minecraft:air", "tick 1");
        assertEquals(TestProjectiles.STATE_RELEASED, shot.get(TestProjectiles.STATE));
        assertFalse(shot.isEmbedded());
        run("tick 8");
        assertTrue(shot.isEmbedded());
        // It falls and embeds again in the block below.
        assertEquals(new BlockPos(3, 64, 20), shot.embeddedModelBlockPos());
    }

    @Test
    void apPenetratesBreakableBlocksAndStopsOnBedrock() {
        // Lane x=8 has stone at z 20, dirt at 21 and bedrock at 24.
        ProjectileInstance shot = fire("ap", "8 64 8 0 0");
        assertTrue(states(shot, 12).contains(TestProjectiles.STATE_PENETRATED));
        // Both breakable blocks on its path at y 65 are destroyed.
        assertTrue(host.server().overworld().getBlockState(new BlockPos(8, 65, 20)).isAir());
        assertTrue(host.server().overworld().getBlockState(new BlockPos(8, 65, 21)).isAir());
        assertEquals(TestProjectiles.STATE_EMBEDDED, shot.get(TestProjectiles.STATE));
        // It stops embedded at the bedrock's face, z 24.0.
        assertEquals(24.0, shot.position().z, 1e-9);
    }

    @Test
    void waterBouncerSkipsOnWater() {
        // Lane x=-6 has water at y 63 from z 12 to 60; pitch 8 aims the shot down into it.
        ProjectileInstance shot = fire("water_bouncer", "-6 64 8 0 8");
        assertTrue(states(shot, 8).contains(TestProjectiles.STATE_BOUNCED));
        // After the skip it is rising and above the surface.
        assertTrue(shot.velocity().y > 0 && shot.position().y > 64.0);
    }

    @Test
    void shrapnelBurstsIntoEighteenPelletsOnHit() {
        ProjectileInstance burst = fire("shrapnel", "13 64 8 0 0");
        // The burst fires within 6 ticks, and the client plays the blast sound.
        assertTrue(run("tick 6").contains("[client] sound minecraft:entity.firework_rocket.blast"));
        assertEquals("shrapnel_burst", burst.discardReason());
        List<ProjectileInstance> pellets = ShaolibProjectiles.activeProjectiles().stream()
                .filter(p -> p.type() == TestProjectiles.TEST_SHRAPNEL_PELLET && p.id() > burst.id()).toList();
        assertEquals(18, pellets.size());
        run("tick 4");
        // At least one pellet hits something within 4 more ticks.
        assertTrue(pellets.stream().anyMatch(p -> p.get(TestProjectiles.STATE) == TestProjectiles.STATE_HIT));
    }

    @Test
    void clientMirrorsAndPredictsThroughTheFourPayloads() {
        String out = run("/tp 13 64 8 0 0", "/shaolib projectile debug fire", "tick 1");
        ProjectileInstance server = projectile(out);
        // The client copy exists from the first tick, under the same id.
        ProjectileInstance client = ClientProjectileRuntime.get(server.id()).orElseThrow();
        assertTrue(out.contains("[client] sound minecraft:entity.arrow.shoot") && out.contains("[client] line box"));
        assertEquals(server.position(), client.position());
        out = run("tick 1");
        // Client prediction keeps the position equal to the server's after a tick.
        assertEquals(server.position(), client.position());
        assertTrue(out.contains("[client] particle minecraft:end_rod"));
        out = run("tick 5");
        assertEquals(DebugProjectiles.STATE_HIT, client.get(DebugProjectiles.STATE));
        assertEquals(server.position(), client.position());
        assertTrue(out.contains("[client] sound minecraft:entity.arrow.hit_player") && out.contains("[client] particle minecraft:crit"));
        run("tick 11");
        // The client copy goes once the server bolt is removed.
        assertTrue(ClientProjectileRuntime.get(server.id()).isEmpty());
    }

    @Test
    void apiSpawnsLooksUpSyncsSavesAndRestores() {
        // A kinetic shot at y 90, rising slowly in lane 18.
        ProjectileHandle<?> handle = ShaolibProjectiles.spawn(host.server().overworld(), TestProjectiles.TEST_KINETIC, new Vec3(18.5, 90, 8.5), new Vec3(0, 0.5, 0));
        assertTrue(ShaolibProjectiles.getHandle(handle.id(), TestProjectiles.TEST_KINETIC).isPresent());
        // Lookup checks the type: the same id under the AP type is empty.
        assertTrue(ShaolibProjectiles.getHandle(handle.id(), TestProjectiles.TEST_AP).isEmpty());
        var key = ProjectileTransientKey.create(Shaolib.id("note"), String.class);
        handle.transientStore().put(key, "kept");
        handle.transientStore().tag().putInt("n", 3);
        // The trace snapshot sees the transient tag written just before.
        assertEquals(3, ProjectileTraceSnapshot.from(handle.projectile()).transientData().getInt("n"));
        handle.projectile().set(TestProjectiles.COLOR, 0x11223344);
        handle.projectile().set(TestProjectiles.RADIUS, 0.9F);
        run("tick 1");
        ProjectileInstance client = ClientProjectileRuntime.get(handle.id()).orElseThrow();
        assertEquals(0x11223344, client.get(TestProjectiles.COLOR));
        // RADIUS is not mirrored as set: the client reads 0.14 while the server holds 0.9.
        assertEquals(0.14F, client.get(TestProjectiles.RADIUS));
        // The tag is saved before removal, so it can rebuild the projectile afterwards.
        CompoundTag tag = ShaolibProjectiles.save(handle.projectile()).orElseThrow();
        ShaolibProjectiles.remove(handle.id(), "saved");
        assertFalse(handle.alive());
        // Removal also drops the projectile's transient values.
        assertTrue(ProjectileTransients.get(handle.id(), key).isEmpty());
        run("tick 1");
        assertTrue(ClientProjectileRuntime.get(handle.id()).isEmpty());
        ProjectileInstance restored = ShaolibProjectiles.restore(host.server().overworld(), tag).orElseThrow();
        // Restore keeps the saved id and position.
        assertEquals(handle.id(), restored.id());
        assertEquals(handle.projectile().position(), restored.position());
        run("tick 1");
        // After a tick the client mirrors the restored projectile again, COLOR included.
        assertEquals(0x11223344, ClientProjectileRuntime.get(handle.id()).orElseThrow().get(TestProjectiles.COLOR));
        List<ProjectileHitEvent> hits = new ArrayList<>();
        NeoForge.EVENT_BUS.addListener(ProjectileHitEvent.class, hits::add);
        ProjectileEvents.postHit(new ProjectileHitEvent(host.server().overworld(), restored.id(), Vec3.ZERO, Vec3.ZERO, restored.position(),
                new Vec3(0, 1, 0), Optional.empty(), 1.0, ProjectileHitEvent.Kind.WORLD_BLOCK, ProjectileHitEvent.ImpactResult.STOP));
        // postHit delivers the event to bus listeners unchanged.
        assertEquals(restored.id(), hits.get(0).projectileId());
    }

    /** A fresh test gun in the given mode fired from "/tp x 64 z yaw pitch". */
    private ProjectileInstance fire(String mode, String at) {
        // A fresh gun per shot, set to the mode, with 7 ticks before the teleport and use.
        return projectile(run("/give shaolib:test_gun", "/shaolib projectile testgun mode " + mode, "tick 7", "/tp " + at, "use"));
    }

    /** The projectile whose id the output names last. */
    private static ProjectileInstance projectile(String out) {
        Matcher matcher = ID.matcher(out);
        // Stays -1 when nothing matches, so the lookup below throws.
        long id = -1;
        while (matcher.find()) {
            id = Long.parseLong(matcher.group(1));
        }
        return ShaolibProjectiles.get(id).orElseThrow();
    }

    /** The distinct states the projectile passes through over the next ticks, in order. */
    private List<Integer> states(ProjectileInstance projectile, int ticks) {
        // Starts with the current state and adds a state only when it changes.
        List<Integer> states = new ArrayList<>(List.of(projectile.get(TestProjectiles.STATE)));
        for (int i = 0; i < ticks; i++) {
            host.tick(1);
            if (!states.getLast().equals(projectile.get(TestProjectiles.STATE))) {
                states.add(projectile.get(TestProjectiles.STATE));
            }
        }
        return states;
    }

    /** Ticks until every lane chunk has a fresh cache snapshot (capture runs on a pool thread). */
    private void awaitCaptured() throws InterruptedException {
        var view = ShaolibCache.view(host.server().overworld()).orElseThrow();
        for (int x = -1; x <= 1; x++) {
            for (int z = 0; z <= 3; z++) {
                // Each chunk gets up to 400 tries of 10 ms while the capture runs off the tick
                // thread.
                for (int i = 0; i < 400 && view.chunkState(x, z).state() != CacheChunkState.READY; i++) {
                    host.tick(1);
                    Thread.sleep(10);
                }
            }
        }
    }

    /** Runs console lines and returns what they printed (also echoed). */
    private String run(String... lines) {
        // Only System.out is swapped; the finally restores it even if a command throws.
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            for (String line : lines) {
                host.command(line);
            }
        } finally {
            System.setOut(console);
        }
        // Echoes the captured text after the commands, so it still reaches the console.
        console.print(out);
        return out.toString();
    }
}
