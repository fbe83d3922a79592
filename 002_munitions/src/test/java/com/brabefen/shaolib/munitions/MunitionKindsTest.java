/*
 * Runs one server for the class with standard output captured, and adds a bus listener that
 * cancels ProjectilePenetrationBlockDestroyEvent while cancelDestroy is set. Each test uses its
 * own x lane, most 16 blocks apart, so its blocks, zombies and projectiles stay apart from other
 * tests. Tests build targets with commands, summon zombies, fire a test-gun mode with a fuze
 * delay, tick the server, and return the printed text. They then check that text, block states,
 * zombie health and the projectiles still active near the lane. Data packs, the cancel flag and
 * resistance overrides are restored in finally blocks.
 */
package com.brabefen.shaolib.munitions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.munitions.api.penetration.BodyPenetrationResistanceModifierServices;
import com.brabefen.shaolib.munitions.api.penetration.ProjectilePenetrationBlockDestroyEvent;
import com.brabefen.shaolib.munitions.debug.MunitionsTestGunItem;
import com.brabefen.shaolib.munitions.debug.MunitionsTestGunItem.Mode;
import com.brabefen.shaolib.munitions.projectile.MunitionsProjectiles;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import rbasamoyai.createbigcannons.munitions.big_cannon.smoke_shell.SmokeEmitterEntity;
import standin.host.Host;

/** Each munition kind fired from the test gun at blocks and entities, each test in its own lane along +z. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MunitionKindsTest {
    private Path world;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;
    private Host host;
    /**
     * Read by the listener at each event; set only around the one shot that should be refused.
     */
    private volatile boolean cancelDestroy;

    @BeforeAll
    void start(@TempDir Path world) throws IOException {
        this.world = world;
        stdout = System.out;
        System.setOut(new PrintStream(out, true));
        host = Host.start(world);
        // Writes the flag into every event, so the event is cancelled only while the flag is true.
        NeoForge.EVENT_BUS.addListener(ProjectilePenetrationBlockDestroyEvent.class, event -> event.setCanceled(cancelDestroy));
    }

    @AfterAll
    void stop() {
        host.stop();
        System.setOut(stdout);
    }

    @Test
    void apShellPenetratesRicochetsAndStopsOnShatter() {
        lane(8, 0);
        // Stone at z=20 and iron at z=30, with zombies in front of the stone and behind the iron.
        run("/fill 7 64 20 9 66 20 minecraft:stone", "/fill 7 64 30 9 66 30 minecraft:iron_block");
        LivingEntity front = zombie(8, 16);
        LivingEntity behind = zombie(8, 33);
        String printed = fire(Mode.AP, -1, 10);
        assertTrue(printed.contains("damage (createbigcannons.big_cannon_projectile)") && front.getHealth() < front.getMaxHealth());
        // Both walls get a hole in the shell's row, yet the zombie at z=33 stays unhurt, so the
        // shell stopped at the iron.
        assertTrue(air(8, 65, 20) && air(8, 65, 30));
        assertEquals(behind.getMaxHealth(), behind.getHealth());
        // A 4-degree downward pitch makes the next shot strike the ground at a glancing angle.
        lane(16, 4);
        assertTrue(fire(Mode.AP, -1, 6).contains("deflect"));
        // A deflected shell leaves the ground block in its path in place.
        assertFalse(air(16, 63, 30));
    }

    @Test
    void heAndSmokeShellsDetonateThroughTheirFuze() {
        lane(40, 0);
        run("/fill 39 64 20 41 66 20 minecraft:obsidian", "/setblock 41 65 19 minecraft:oak_planks");
        zombie(40, 18);
        // Splitting on the marker gives one more part than there are matches, so 1 means exactly
        // one explosion; e.g. "a explosion ShellExplosion b" splits into 2 parts.
        assertEquals(1, fire(Mode.HE, 0, 8).split("explosion ShellExplosion").length - 1);
        // The planks beside the path at z=19 prove the blast reached past the wall face.
        assertTrue(air(41, 65, 19));
        lane(56, 0);
        run("/fill 55 64 20 57 66 20 minecraft:obsidian");
        assertTrue(fire(Mode.SMOKE, 0, 8).contains("explosion SmokeExplosion"));
        // 56.5 is the centre of the lane, where the smoke shell burst.
        assertTrue(level().getAllEntities().stream().anyMatch(e -> e instanceof SmokeEmitterEntity && e.getX() == 56.5));
    }

    @Test
    void shrapnelAndGrapeshotPelletsDamageWhatTheyHit() {
        lane(72, 0);
        zombie(72, 17);
        LivingEntity behind = zombie(72, 20);
        assertTrue(fire(Mode.SHRAPNEL, 0, 8).contains("explosion ShrapnelExplosion"));
        // Checked on the zombie at z=20, so the pellets hurt a target behind the first.
        assertTrue(out.toString().contains("damage (createbigcannons.shrapnel)") && behind.getHealth() < behind.getMaxHealth());
        lane(88, 0);
        LivingEntity target = zombie(88, 12);
        // One tick is enough for the bag to open: no bag is left, and its 80 pellets are in the
        // lane.
        fire(Mode.GRAPE, -1, 1);
        assertTrue(inLane(MunitionsProjectiles.GRAPESHOT_BAG, 88).isEmpty());
        assertEquals(80, inLane(MunitionsProjectiles.GRAPESHOT_PELLET, 88).size());
        // Six more ticks let the pellets fly the four blocks to the zombie.
        host.tick(6);
        assertTrue(out.toString().contains("damage (createbigcannons.grapeshot)") && target.getHealth() < target.getMaxHealth());
    }

    @Test
    void autocannonRoundsPenetrateBurstAndPassThroughEntities() {
        lane(104, 0);
        run("/fill 103 64 16 105 66 16 minecraft:stone");
        LivingEntity target = zombie(104, 20);
        fire(Mode.AP_AUTOCANNON, -1, 8);
        // The round breaks the stone at z=16 and still reaches the zombie at z=20.
        assertTrue(air(104, 65, 16) && target.getHealth() < target.getMaxHealth());
        lane(120, 0);
        zombie(120, 20);
        assertTrue(fire(Mode.FLAK_AUTOCANNON, 0, 3).contains("explosion FlakExplosion"));
        // After three ticks the flak burst has left 15 shrapnel pellets within this lane.
        assertEquals(15, inLane(MunitionsProjectiles.SHRAPNEL_PELLET, 120).size());
        // Lets those pellets fade before the next lane, 16 blocks away.
        host.tick(3);
        lane(136, 0);
        run("/fill 135 64 25 137 66 25 minecraft:stone");
        zombie(136, 20);
        assertTrue(fire(Mode.MACHINE_GUN, -1, 8).contains("damage (createbigcannons.machine_gun_fire)"));
        // A bullet past z=24 flew through the zombie at z=20 and reached the stone at z=25; get(0)
        // needs one left in the lane.
        assertTrue(inLane(MunitionsProjectiles.MACHINE_GUN_BULLET, 136).get(0).position().z > 24.0);
    }

    @Test
    void rocketAndBombsArmAfterTheirCooldownThenPenetrateOrExplode() {
        lane(152, 0);
        run("/fill 151 64 20 153 66 20 minecraft:obsidian");
        // Six ticks after launch the bomb has reached the wall yet printed no explosion.
        assertFalse(fire(Mode.HE_BOMB, 0, 6).contains("explosion"));
        int x = 152;
        for (Mode mode : List.of(Mode.HE_BOMB, Mode.APHE_BOMB, Mode.APHE_ROCKET)) {
            x += 16;
            // A shot straight down starts inside the shooter and knocks it back; the next shot would inherit that.
            host.player().setDeltaMovement(Vec3.ZERO);
            // Yaw 0 and pitch 90 look straight down from y=200; lanes are x=168, 184 and 200.
            host.command("/tp " + x + " 200 8 0 90");
            host.tick(1);
            assertTrue(fire(mode, 0, 25).contains("explosion ShellExplosion"), mode.name());
            // The block under the drop point is gone, so the blast broke the ground.
            assertTrue(air(x, 63, 8), mode.name());
        }
    }

    @Test
    void dualCannonShellsActByKind() throws IOException {
        List<Mode> modes = List.of(Mode.NORMAL_AP_SHOT, Mode.NORMAL_HE_SHELL, Mode.NORMAL_ANTIAIR_HE_SHELL, Mode.NORMAL_AP_SHELL,
                Mode.NORMAL_APBC_SHELL, Mode.NORMAL_SAP_SHELL, Mode.NORMAL_INCENDIARY_HE_SHELL);
        for (Mode mode : modes) {
            // Lanes 8 blocks apart by enum ordinal, all at x=440 or beyond, clear of the other
            // lanes.
            int x = 440 + 8 * mode.ordinal();
            lane(x, 0);
            run("/fill " + (x - 1) + " 64 20 " + (x + 1) + " 66 20 minecraft:iron_block");
            fire(mode, -1, 8);
            // Picked by type path and an x within 0.1 of the lane centre, so a shell from another
            // lane is never chosen; orElseThrow needs the shell still active after 8 ticks.
            ProjectileInstance shell = ShaolibProjectiles.activeProjectiles().stream()
                    .filter(p -> p.type().id().getPath().equals(mode.serializedName()) && Math.abs(p.position().x - x - 0.5) < 0.1).findFirst().orElseThrow();
            // Armour-piercing kinds stop where they shatter on the iron; HE kinds fly on through it.
            assertEquals(!mode.serializedName().contains("he_shell"), shell.position().z < 21.0, mode.name());
        }
        // A data pack makes the incendiary fires certain and its blast too weak to break blocks: every
        // air position within 3 blocks that stands on a sturdy block burns, none above the slabs.
        Path pack = world.resolve("datapacks/test/data/shaolib_munitions/shaolib_munitions/munitions/normal_incendiary_he_shell.json");
        // The path puts the file into the namespace and folder from which the shell reads its
        // properties.
        Files.createDirectories(pack.getParent());
        Files.writeString(pack, "{\"fire_chance\": 1.0, \"fire_range\": 3, \"effects\": {\"explosion\": {\"explosive_power\": 1.0}}}");
        run("/reload");
        try {
            for (Mode mode : List.of(Mode.NORMAL_INCENDIARY_HE_SHELL, Mode.NORMAL_HE_SHELL)) {
                // Both lanes, at 408 and 424, lie below the dual-cannon lanes and 16 blocks apart.
                int x = mode == Mode.NORMAL_HE_SHELL ? 408 : 424;
                lane(x, 0);
                // An obsidian floor at y=63, a two-deep wall at z=20..21, and a row of stone slabs
                // at z=18 in front of it.
                run("/fill " + (x - 4) + " 63 14 " + (x + 4) + " 63 24 minecraft:obsidian", "/fill " + (x - 4) + " 64 20 " + (x + 4) + " 68 21 minecraft:obsidian",
                        "/fill " + (x - 2) + " 64 18 " + (x + 2) + " 64 18 minecraft:stone_slab");
                assertTrue(fire(mode, 0, 8).contains("explosion ShellExplosion"), mode.name());
                List<BlockPos> fires = new ArrayList<>();
                BlockPos.betweenClosed(new BlockPos(x - 5, 60, 12), new BlockPos(x + 5, 70, 24)).forEach(pos -> {
                    if (level().getBlockState(pos).getBlock() == Blocks.FIRE) {
                        fires.add(pos);
                    }
                });
                if (mode == Mode.NORMAL_HE_SHELL) {
                    // The plain HE shell gets no pack, so with the same terrain it must start no
                    // fire.
                    assertEquals(List.of(), fires);
                } else {
                    // Positions beside the slab row, at z=19 and z=17, must burn, including one
                    // two blocks off the shell's line.
                    assertTrue(fires.containsAll(List.of(new BlockPos(x, 64, 19), new BlockPos(x - 2, 64, 19), new BlockPos(x, 64, 17))), fires.toString());
                    assertFalse(fires.contains(new BlockPos(x, 65, 18)) || fires.contains(new BlockPos(x, 64, 16)), fires.toString());
                    // Every fire found stands on a block with a sturdy top face, as the service
                    // requires.
                    assertTrue(fires.stream().allMatch(pos -> level().getBlockState(pos.below()).isFaceSturdy(level(), pos.below(), Direction.UP)), fires.toString());
                }
            }
        } finally {
            // Removed and reloaded even on failure, so the later lanes use the default properties.
            Files.delete(pack);
            run("/reload");
        }
    }

    @Test
    void penetrationStopsWhereDamageIsForbiddenOrTheEventIsCancelled() throws IOException {
        Path tag = world.resolve("datapacks/test/data/shaolib/tags/block/world_block_damage_ignored.json");
        Files.createDirectories(tag.getParent());
        // Oak planks become blocks that world damage must leave.
        Files.writeString(tag, "{\"values\": [\"minecraft:oak_planks\"]}");
        run("/reload");
        try {
            lane(600, 0);
            run("/fill 599 64 20 601 66 20 minecraft:oak_planks");
            LivingEntity behind = zombie(600, 23);
            fire(Mode.AP, -1, 6);
            assertFalse(air(600, 65, 20));
            // The unhurt zombie behind the wall shows the shell stopped at the planks instead of
            // passing through.
            assertEquals(behind.getMaxHealth(), behind.getHealth());
        } finally {
            Files.delete(tag);
            run("/reload");
        }
        // A stone wall would be broken without this flag; with it the destroy event is cancelled.
        cancelDestroy = true;
        try {
            lane(616, 0);
            run("/fill 615 64 20 617 66 20 minecraft:stone");
            LivingEntity behind = zombie(616, 23);
            fire(Mode.AP, -1, 6);
            assertFalse(air(616, 65, 20));
            assertEquals(behind.getMaxHealth(), behind.getHealth());
        } finally {
            cancelDestroy = false;
        }
    }

    @Test
    void bodyBlocksScaleTheirResistanceAndTakeImpulses() {
        lane(632, 0);
        run("/fill 631 64 20 633 66 22 minecraft:stone", "/sable assemble 631 64 20 633 66 22");
        ServerSubLevel body = List.copyOf(ServerSubLevelContainer.getContainer(level()).getAllSubLevels()).getLast();
        // Every body gets a resistance multiplier of 100.0 until reset() in finally.
        BodyPenetrationResistanceModifierServices.set(context -> 100.0);
        try {
            fire(Mode.AP, -1, 6);
        } finally {
            BodyPenetrationResistanceModifierServices.reset();
        }
        // Iterates every position of the body's plot bounding box; all of them must stay solid.
        var box = body.getPlot().getBoundingBox();
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(box.minX(), box.minY(), box.minZ()), new BlockPos(box.maxX(), box.maxY(), box.maxZ()))) {
            assertFalse(level().getBlockState(pos).isAir(), pos.toShortString());
        }
        // The shot fired along +z pushed the body along +z.
        assertTrue(body.velocity().z() > 0.0);
    }

    @Test
    void clientDrawsModelsTrailsTracersAndPelletsAndPlaysFlybySounds() {
        lane(680, 0);
        // Checks the client part of the printed output: model, flight sound and trail particles.
        String shell = fire(Mode.AP, -1, 6);
        assertTrue(shell.contains("[client] block model") && shell.contains("play sound createbigcannons:shell_flying")
                && shell.contains("particle createbigcannons:trail_smoke"));
        lane(696, 0);
        String bullet = fire(Mode.MACHINE_GUN, -1, 6);
        assertTrue(bullet.contains("createbigcannons:textures/entity/color.png") && bullet.contains("machine_gun_round_flyby"));
        lane(712, 0);
        assertTrue(fire(Mode.GRAPE, -1, 6).contains("createbigcannons:textures/entity/shrapnel.png"));
    }

    /** Stands the player at (x, 64, 8) looking along +z, pitched down by pitch, and loads the chunks around. */
    private void lane(int x, float pitch) {
        host.command("/tp " + x + " 64 8 0 " + pitch);
        // One tick lets the teleport apply and nearby chunks load before targets are built.
        host.tick(1);
    }

    private String fire(Mode mode, int fuzeDelay, int ticks) {
        // A fresh gun each shot, taken from the main hand, where the test expects /give to put it.
        host.command("/give shaolib_munitions:munitions_test_gun");
        ItemStack gun = host.player().getMainHandItem();
        MunitionsTestGunItem.setMode(gun, mode);
        MunitionsTestGunItem.setFuzeDelay(gun, fuzeDelay);
        // Cleared just before use, so the returned text covers only this shot and its ticks.
        out.reset();
        host.command("use");
        host.tick(ticks);
        return out.toString();
    }

    private void run(String... commands) {
        for (String command : commands) {
            host.command(command);
        }
    }

    private LivingEntity zombie(int x, int z) {
        host.command("/summon minecraft:zombie " + x + " 64 " + z);
        List<Entity> entities = level().getAllEntities();
        // Returns the last entity of the list, on the test's expectation that the zombie just
        // summoned comes last.
        return (LivingEntity) entities.get(entities.size() - 1);
    }

    private List<ProjectileInstance> inLane(ProjectileType<?> type, int x) {
        return ShaolibProjectiles.activeProjectiles().stream()
                .filter(p -> p.type() == type && Math.abs(p.position().x - x - 0.5) < 8.0).toList();
    }

    private boolean air(int x, int y, int z) {
        return level().getBlockState(new BlockPos(x, y, z)).isAir();
    }

    private ServerLevel level() {
        return host.server().overworld();
    }
}
