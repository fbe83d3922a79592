/*
 * Drives the munitions test gun through a Host world and player with text commands such as "use",
 * "sneak on", "click 2" and "tick 4", and checks what those commands print. start tees System.out
 * into a buffer, and run returns only the output of one command. shot parses a projectile id from
 * a "Fired ... #id " line and fetches its handle from ShaolibProjectiles. gun hands out a fresh
 * gun in a chosen mode and waits out the cooldown. All tests share one host and player, so
 * positions, blocks and held items can carry over; most tests teleport first and discard the
 * projectiles they fire.
 */
package com.brabefen.shaolib.munitions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.shaolib.api.projectile.ProjectileHandle;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.munitions.debug.MunitionsTestGunItem;
import com.brabefen.shaolib.munitions.debug.MunitionsTestGunItem.Mode;
import com.brabefen.shaolib.munitions.debug.client.MunitionsTestGunScreen;
import com.brabefen.shaolib.munitions.fuze.BodyOnlyProximityFuzeItem;
import com.brabefen.shaolib.munitions.fuze.FuzedMunitionState;
import com.brabefen.shaolib.munitions.fuze.ImpactDelayFuzeItem;
import com.brabefen.shaolib.munitions.fuze.TimedFuzeItem;
import com.brabefen.shaolib.munitions.mixinduck.VelocityTrackedEntity;
import com.brabefen.shaolib.munitions.registry.MunitionsBlocks;
import com.brabefen.shaolib.munitions.registry.MunitionsItems;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredItem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** The munitions test gun, its mode screen, the fuzes and the velocity mixin, from the start. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TestGunJobsTest {
    /**
     * Captures the digits after '#' up to the next space, which shot uses as the projectile id.
     */
    private static final Pattern FIRED = Pattern.compile("Fired .*? #(\\d+) ");
    /**
     * Captures the third whitespace-separated token after "at"; the proximity test reads it as a
     * number.
     */
    private static final Pattern EXPLOSION = Pattern.compile("explosion ShellExplosion at \\S+ \\S+ (\\S+)");
    /**
     * Every byte printed since start, so run can slice out one command's output by offset.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream console;
    private Host host;

    @BeforeAll
    void start(@TempDir Path world) throws IOException {
        console = System.out;
        // Each byte goes both to the real console and to the buffer; autoflush is on.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                out.write(b);
            }
        }, true));
        host = Host.start(world);
    }

    @AfterAll
    void stop() {
        host.stop();
        // Restored only after the host stops, so shutdown output is still captured.
        System.setOut(console);
    }

    @Test
    void itemsAndModelBlocksAreRegisteredAndGiven() {
        Map<String, DeferredItem<Item>> items = Map.of("munitions_test_gun", MunitionsItems.MUNITIONS_TEST_GUN, "timed_fuze", MunitionsItems.TIMED_FUZE,
                "impact_delay_fuze", MunitionsItems.IMPACT_DELAY_FUZE, "body_only_proximity_fuze", MunitionsItems.BODY_ONLY_PROXIMITY_FUZE);
        items.forEach((id, item) -> {
            // The item is read back from the main hand after /give; the id is the failure message.
            host.command("/give shaolib_munitions:" + id);
            assertSame(item.get(), host.player().getMainHandItem().getItem(), id);
        });
        assertSame(MunitionsBlocks.HELLFIRE_MISSILE_MODEL.get(), BuiltInRegistries.BLOCK.get(ShaolibMunitions.id("hellfire_missile_model")));
        assertSame(MunitionsBlocks.TAU_MISSILE_MODEL.get(), BuiltInRegistries.BLOCK.get(ShaolibMunitions.id("tau_missile_model")));
    }

    @Test
    void sneakUseOpensModeScreenAndClickSelectsMode() {
        gun(Mode.AP, ItemStack.EMPTY);
        // Sneaking while using opens the mode screen instead of firing.
        host.command("sneak on");
        host.command("use");
        host.command("sneak off");
        assertInstanceOf(MunitionsTestGunScreen.class, Minecraft.getInstance().screen);
        String screen = run("screen");
        // The screen shows the current mode and a numbered list, in which entry 22 is the Simple
        // Tau missile.
        assertTrue(screen.contains("Current: AP shell") && screen.contains("[22] Simple Tau missile"), screen);
        // Clicking entry 2 selects HE, reports it on the action bar and closes the screen.
        assertTrue(run("click 2").contains("[actionbar] Munitions mode: HE shell"));
        assertNull(Minecraft.getInstance().screen);
        assertEquals(Mode.HE, MunitionsTestGunItem.mode(host.player().getMainHandItem()));
    }

    @Test
    void useFiresStoredModeWithInheritedVelocityAndCooldown() {
        gun(Mode.HE, ItemStack.EMPTY);
        // Teleports to x 8, y 64, z 8 facing yaw 0, pitch 0, so the shot runs along +z.
        host.command("/tp 8 64 8 0 0");
        // One tick after the move lets the mixin record the player's last move before firing.
        host.command("move 0 0 0.5");
        host.tick(1);
        String fired = run("use");
        assertTrue(fired.contains("[actionbar] Fired HE shell #") && fired.contains("speed=8.00 inherited=0.50/mixin"), fired);
        // 8 muzzle speed plus 0.5 inherited from the move gives 8.5 on z.
        assertEquals(new Vec3(0.0, 0.0, 8.5), shot(fired).projectile().velocity());
        assertTrue(host.player().getCooldowns().isOnCooldown(MunitionsItems.MUNITIONS_TEST_GUN.get()));
        // A second use right away is refused because the gun is on cooldown.
        assertTrue(run("use").contains("use: nothing to use"));

        gun(Mode.HELLFIRE_MISSILE, ItemStack.EMPTY);
        host.command("look 0 -30");
        ProjectileHandle<?> missile = shot(run("use"));
        // Six ticks wait out the cooldown; with a missile still alive, the next use asks it to
        // detonate instead of firing again.
        host.tick(6);
        String second = run("use");
        assertTrue(second.contains("Detonate requested for HellFire missile #" + missile.id()) && !second.contains("Fired"), second);
        missile.discard("test");
    }

    @Test
    void offhandFuzeIsInstalledOrCycledBySneakUse() {
        // Pitch -90 points straight up; the timed fuze test reads x 8.50 from the explosion.
        host.command("/tp 8 64 8 0 -90");
        ItemStack timed = new ItemStack(MunitionsItems.TIMED_FUZE.get());
        ItemStack gun = gun(Mode.MACHINE_GUN, timed);
        ProjectileHandle<?> bullet = shot(run("use"));
        // The off-hand timed fuze is installed in the fired bullet's state.
        assertSame(MunitionsItems.TIMED_FUZE.get(), ((FuzedMunitionState) bullet.state()).fuzeStack().getItem());
        bullet.discard("test");

        host.tick(6);
        host.command("sneak on");
        // Sneak-use with a timed fuze in the off hand cycles its time instead of firing, here to
        // 60 ticks.
        assertTrue(run("use").contains("Munitions timed fuze: 60 ticks"));
        assertEquals(60, TimedFuzeItem.timeTicks(host.player().getOffhandItem()));
        host.player().setItemInHand(InteractionHand.OFF_HAND, new ItemStack(MunitionsItems.BODY_ONLY_PROXIMITY_FUZE.get()));
        host.command("use");
        // The same sneak-use cycles a proximity fuze's radius, here to 4.0.
        assertEquals(4.0, BodyOnlyProximityFuzeItem.radius(host.player().getOffhandItem()));
        host.player().setItemInHand(InteractionHand.OFF_HAND, new ItemStack(MunitionsItems.IMPACT_DELAY_FUZE.get()));
        host.command("use");
        // Two sneak-uses with an impact delay fuze change the delay stored on the gun, not on the
        // fuze item.
        host.command("use");
        host.command("sneak off");
        assertEquals(20, MunitionsTestGunItem.fuzeDelay(gun));
        ProjectileHandle<?> shell = shot(run("use"));
        ItemStack installed = ((FuzedMunitionState) shell.state()).fuzeStack();
        // The fired shell's installed fuze carries the gun's 20-tick delay.
        assertEquals(20, ImpactDelayFuzeItem.delayTicks(installed));
        shell.discard("test");
    }

    @Test
    void timedFuzeDetonatesAtItsTime() {
        host.command("/tp 8 64 8 0 -90");
        gun(Mode.HE, new ItemStack(MunitionsItems.TIMED_FUZE.get()));
        ProjectileHandle<?> shell = shot(run("use"));
        // Still alive after 19 ticks; the explosion must come on the 20th.
        host.tick(19);
        assertTrue(shell.alive());
        assertTrue(run("tick 1").contains("explosion ShellExplosion at 8.50"));
        assertFalse(shell.alive());
    }

    @Test
    void impactDelayFuzeDetonatesAfterItsDelay() {
        host.command("/tp 8 64 8 0 0");
        // A stone wall across z 30 to 34 lies in the shot's path.
        host.command("/fill 4 62 30 12 70 34 minecraft:stone");
        ItemStack gun = gun(Mode.HE, ItemStack.EMPTY);
        // The delay is set on the gun directly, with no fuze item in the off hand.
        MunitionsTestGunItem.setFuzeDelay(gun, 20);
        ProjectileHandle<?> shell = shot(run("use"));
        host.tick(3);
        // Within three ticks the shell has reached the wall and the fuze has triggered.
        assertTrue(((FuzedMunitionState) shell.state()).fuzeTriggered());
        // Alive 19 ticks after triggering; the explosion comes on the 20th.
        host.tick(19);
        assertTrue(shell.alive());
        assertTrue(run("tick 1").contains("explosion ShellExplosion"));
        assertFalse(shell.alive());
    }

    @Test
    void proximityFuzeDetonatesNearBodyOnceArmed() {
        host.command("/tp -40 64 8 0 0");
        gun(Mode.HE, new ItemStack(MunitionsItems.BODY_ONLY_PROXIMITY_FUZE.get()));
        // A near body at z 14 to 15 and a far one at z 50 to 51, both on the firing line.
        for (String box : new String[] {"-38 66 14 -37 67 15", "-38 66 50 -37 67 51"}) {
            host.command("/fill " + box + " minecraft:iron_block");
            host.command("/sable assemble " + box);
        }
        ProjectileHandle<?> shell = shot(run("use"));
        host.tick(1);
        assertTrue(shell.alive(), "passes the near body before arming");
        Matcher blast = EXPLOSION.matcher(run("tick 4"));
        assertTrue(blast.find());
        // The blast coordinate beyond 46 places the detonation at the far body, not the near one.
        assertTrue(Double.parseDouble(blast.group(1)) > 46.0, blast.group());
        assertFalse(shell.alive());
    }

    @Test
    void velocityMixinKeepsLastMoveForOneTick() {
        // Entity implementing the interface shows the mixin is applied.
        assertTrue(VelocityTrackedEntity.class.isAssignableFrom(Entity.class));
        VelocityTrackedEntity player = (VelocityTrackedEntity) host.player();
        host.command("move 0 0 0.5");
        host.tick(1);
        // The last move is kept for one tick and reads as zero on the next.
        assertEquals(new Vec3(0.0, 0.0, 0.5), player.shaolib_munitions$lastMoveVelocity());
        host.tick(1);
        assertEquals(Vec3.ZERO, player.shaolib_munitions$lastMoveVelocity());
    }

    /** Gives a test gun in that mode, puts offhand in the off hand and waits out any cooldown. */
    private ItemStack gun(Mode mode, ItemStack offhand) {
        host.command("/give shaolib_munitions:munitions_test_gun");
        ItemStack gun = host.player().getMainHandItem();
        MunitionsTestGunItem.setMode(gun, mode);
        host.player().setItemInHand(InteractionHand.OFF_HAND, offhand);
        // Six ticks are enough for the cooldown to end; the detonate test relies on the same wait.
        host.tick(6);
        return gun;
    }

    private String run(String line) {
        // Buffer length before the command; the substring from here holds only that command's
        // output.
        int from = out.size();
        host.command(line);
        return out.toString().substring(from);
    }

    private static ProjectileHandle<?> shot(String fired) {
        Matcher matcher = FIRED.matcher(fired);
        // Fails with the full output if no "Fired" line was printed.
        assertTrue(matcher.find(), fired);
        return ShaolibProjectiles.getHandle(Long.parseLong(matcher.group(1))).orElseThrow();
    }
}
