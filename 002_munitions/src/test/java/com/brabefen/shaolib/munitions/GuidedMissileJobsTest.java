/*
 * Runs one server for the class, with standard output copied into a buffer while still reaching
 * the console. Before any test it builds two 3x3x3 iron blocks 90 blocks ahead, assembles each
 * into a physics body, and gives the player the munitions test gun. Before each test, reset()
 * removes every active projectile, empties the off hand and puts the player back at (8.5, 64, 8.5)
 * facing +z. Tests fire a guided missile by switching the gun's mode and running the host's use
 * command. They steer it with look commands and tick the server, then check the missile's handle,
 * its FuzedShellData values and the log.
 */
package com.brabefen.shaolib.munitions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.shaolib.api.projectile.ProjectileHandle;
import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.munitions.debug.MunitionsTestGunItem;
import com.brabefen.shaolib.munitions.debug.MunitionsTestGunItem.Mode;
import com.brabefen.shaolib.munitions.projectile.MunitionsProjectiles;
import com.brabefen.shaolib.munitions.projectile.guided.GuidedMissileState;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.registry.MunitionsItems;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** Guided missiles fired from the test gun and steered by the guided debug session. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GuidedMissileJobsTest {
    /** Two iron bodies 90 blocks ahead of the player, one to each side of the launch line. */
    private static final Vec3 RIGHT_BODY = new Vec3(25.5, 71.5, 101.5);
    /**
     * The centre of the iron fill at x=-9..-7, y=70..72, z=100..102; RIGHT_BODY is likewise the
     * centre of the fill at x=24..26.
     */
    private static final Vec3 LEFT_BODY = new Vec3(-7.5, 71.5, 101.5);

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private PrintStream console;
    private Host host;

    @BeforeAll
    void boot(@TempDir Path world) throws IOException {
        console = System.out;
        // Each byte goes both to the real console and to the buffer, so the log stays visible
        // while tests search it.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                output.write(b);
            }
        }, true));
        host = Host.start(world);
        // The player is moved near z=100 first so the chunks there are loaded before the fills and
        // assemblies.
        host.command("/tp 24 64 90");
        host.tick(1);
        host.command("/fill 24 70 100 26 72 102 minecraft:iron_block");
        host.command("/sable assemble 24 70 100 26 72 102");
        host.command("/fill -9 70 100 -7 72 102 minecraft:iron_block");
        host.command("/sable assemble -9 70 100 -7 72 102");
        // Given once; each test only changes the mode of the item in the main hand.
        host.command("/give shaolib_munitions:munitions_test_gun");
    }

    @AfterAll
    void stop() {
        host.stop();
        System.setOut(console);
    }

    @BeforeEach
    void reset() {
        // Leftovers from an earlier test would break fire()'s newest-id lookup and the emptiness
        // check in the detonation test.
        ShaolibProjectiles.activeProjectiles().forEach(projectile -> ShaolibProjectiles.remove(projectile.id(), "test"));
        // The HellFire test puts a fuze in the off hand; clearing it keeps other tests from
        // carrying it.
        host.player().setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        host.command("/tp 8.5 64 8.5 0 -4");
        host.tick(10);
    }

    @Test
    void hellFireMissilesLockOntoTheBodyLookedAtAndDetonateAtIt() {
        // The off-hand fuze stays in place for both modes of the loop below.
        host.player().setItemInHand(InteractionHand.OFF_HAND, new ItemStack(MunitionsItems.BODY_ONLY_PROXIMITY_FUZE.get()));
        for (Mode mode : new Mode[] {Mode.HELLFIRE_MISSILE, Mode.SIMPLE_HELLFIRE_MISSILE}) {
            // Each mode aims at a different body, so the second missile does not meet the first
            // one's wreck.
            Vec3 body = mode == Mode.HELLFIRE_MISSILE ? RIGHT_BODY : LEFT_BODY;
            host.command("look 0 -4");
            // The missile leaves while the player looks ahead; the look turns to the body only
            // after a tick.
            ProjectileHandle<GuidedMissileState> missile = fire(mode, mode == Mode.HELLFIRE_MISSILE
                    ? MunitionsProjectiles.HELLFIRE_MISSILE : MunitionsProjectiles.SIMPLE_HELLFIRE_MISSILE);
            host.tick(1);
            // Cleared after that tick, so the lock message must come from the look at the body,
            // not from launch.
            output.reset();
            lookAt(body);
            flyOut(missile, 40);

            assertTrue(output.toString().contains("HellFire lock: "), mode + " locked");
            // A body spans 1.5 blocks either side of its centre, so a 1.6 half-width box holds any
            // point on it with a small margin.
            assertTrue(new AABB(body.subtract(1.6, 1.6, 1.6), body.add(1.6, 1.6, 1.6)).contains(missile.state().targetPosition()));
            assertEquals(FuzedShellData.STATE_DETONATED, missile.projectile().get(FuzedShellData.STATE), mode + " detonated");
            assertTrue(missile.projectile().position().distanceTo(body) < 6.0, mode + " detonated at " + missile.projectile().position());
            // Lets the blast finish before the next mode fires.
            host.tick(6);
        }
    }

    @Test
    void tauMissilesFollowThePlayersGuidanceRay() {
        for (Mode mode : new Mode[] {Mode.TAU_MISSILE, Mode.SIMPLE_TAU_MISSILE}) {
            ProjectileHandle<GuidedMissileState> missile = fire(mode, mode == Mode.TAU_MISSILE
                    ? MunitionsProjectiles.TAU_MISSILE : MunitionsProjectiles.SIMPLE_TAU_MISSILE);
            host.tick(2);
            // Turns the view 20 degrees away from launch after two ticks, so the missile must
            // change course to reach the new ray.
            host.command("look -20 -4");
            Vec3 eye = host.player().getEyePosition();
            Vec3 view = host.player().getViewVector(1.0F);
            double closest = Double.MAX_VALUE;
            for (int i = 0; i < 40; i++) {
                host.tick(1);
                Vec3 offset = missile.projectile().position().subtract(eye);
                // Offset minus its projection on the unit view vector is the perpendicular
                // distance from the missile to the line through the eye; e.g. offset (3, 0, 10)
                // with view (0, 0, 1) gives 3.
                closest = Math.min(closest, offset.subtract(view.scale(offset.dot(view))).length());
            }

            // The missile stores the player's current view direction, not a copy from launch.
            assertTrue(missile.projectile().get(FuzedShellData.GUIDANCE_RAY_DIRECTION).subtract(view).length() < 1.0e-6);
            assertTrue(closest < 3.0, mode + " came within " + closest + " of the ray");
            // Discarded and the look reset, so the second mode starts from the same setup.
            missile.discard("test");
            host.command("look 0 -4");
            host.tick(6);
        }
    }

    @Test
    void secondShotOfTheFamilyDetonatesTheFlyingMissileOnlyOnceArmed() {
        ProjectileHandle<GuidedMissileState> tau = fire(Mode.TAU_MISSILE, MunitionsProjectiles.TAU_MISSILE);
        // Six ticks after launch the missile is still flying and, by this test's name, not armed
        // yet.
        host.tick(6);
        output.reset();
        host.command("use");
        host.tick(1);
        // The second use of the same gun family is read as a detonation request for the flying
        // missile, named by id.
        assertTrue(output.toString().contains("Detonate requested for Tau missile #" + tau.id()));
        assertTrue(tau.alive(), "not armed yet: the request is dropped");

        // Seven more ticks, 14 in all since launch, and the missile is expected to be armed.
        host.tick(7);
        // Switching to the simple Tau mode still counts as the same family, so this use detonates
        // the missile.
        MunitionsTestGunItem.setMode(host.player().getMainHandItem(), Mode.SIMPLE_TAU_MISSILE);
        host.command("use");
        host.tick(1);
        assertFalse(tau.alive());
        assertEquals(FuzedShellData.STATE_DETONATED, tau.projectile().get(FuzedShellData.STATE));
        // The detonated missile is gone, so an empty list also proves the use spawned no new
        // projectile.
        assertTrue(ShaolibProjectiles.activeProjectiles().isEmpty(), "the shot fired nothing");
    }

    @Test
    void serializerRestoresGuidanceState() {
        lookAt(RIGHT_BODY);
        ProjectileHandle<GuidedMissileState> missile = fire(Mode.HELLFIRE_MISSILE, MunitionsProjectiles.HELLFIRE_MISSILE);
        host.tick(3);
        // Sets the pending flag before saving, so the round trip must carry it.
        missile.state().requestDetonateOnceArmed();
        CompoundTag saved = ShaolibProjectiles.save(missile.projectile()).orElseThrow();
        // Removes the original, so only the restored copy exists when it is looked up by id.
        ShaolibProjectiles.remove(missile.id(), "test");

        ProjectileHandle<GuidedMissileState> restored = ShaolibProjectiles.restoreHandle(host.player().serverLevel(), saved)
                .flatMap(handle -> ShaolibProjectiles.getHandle(handle.id(), MunitionsProjectiles.HELLFIRE_MISSILE)).orElseThrow();
        assertEquals(missile.state().targetPosition(), restored.state().targetPosition());
        assertEquals(missile.state().targetDirection(), restored.state().targetDirection());
        assertTrue(restored.state().detonateOnceArmed());
        // Saving the restored missile must give the same State compound again.
        assertEquals(saved.getCompound("State"), ShaolibProjectiles.save(restored.projectile()).orElseThrow().getCompound("State"));

        flyOut(restored, 20);
        assertEquals(FuzedShellData.STATE_DETONATED, restored.projectile().get(FuzedShellData.STATE));
        // The body's front face is at z=100, so a detonation before z=99 came from the pending
        // request, not from hitting the body.
        assertTrue(restored.projectile().position().z < 99.0, "detonated in flight, before the body");
    }

    private ProjectileHandle<GuidedMissileState> fire(Mode mode, ProjectileType<GuidedMissileState> type) {
        MunitionsTestGunItem.setMode(host.player().getMainHandItem(), mode);
        host.command("use");
        // Takes the largest active id as the shot just fired, which relies on new projectiles
        // getting higher ids.
        long id = ShaolibProjectiles.activeProjectiles().stream().mapToLong(ProjectileInstance::id).max().orElseThrow();
        return ShaolibProjectiles.getHandle(id, type).orElseThrow();
    }

    private void lookAt(Vec3 target) {
        Vec3 d = target.subtract(host.player().getEyePosition());
        // Yaw is -atan2(dx, dz) and pitch is -atan2(dy, horizontal distance), in degrees; e.g.
        // d=(1, 0, 1) gives yaw -45 and pitch 0. Locale.ROOT keeps the decimal point a dot.
        host.command(String.format(Locale.ROOT, "look %.3f %.3f", -Math.toDegrees(Math.atan2(d.x, d.z)),
                -Math.toDegrees(Math.atan2(d.y, Math.hypot(d.x, d.z)))));
    }

    private void flyOut(ProjectileHandle<?> missile, int maxTicks) {
        // Stops as soon as the missile is gone, and after maxTicks at most.
        for (int i = 0; i < maxTicks && missile.alive(); i++) {
            host.tick(1);
        }
    }
}
