/*
 * Calls the munition rules directly against a running Host world. Penetration outcomes come from
 * CbcLikePenetrationModel.resolve on blocks placed with /setblock, and flight models are
 * integrated on bare ProjectileInstances. Fuzes run through MunitionFuzes on a shell context, and
 * property types parse inline JSON over their fallbacks. Every impact and fuze case uses the AP
 * shell's default properties. Each context's services are a proxy that throws, so a rule touching
 * them fails the test. An APShellState passed to several hits carries durability mass, penetration
 * count and ricochet count from one hit to the next.
 */
package com.brabefen.shaolib.munitions;

import static com.brabefen.shaolib.munitions.projectile.impact.MunitionImpactKinematics.BOUNCE;
import static com.brabefen.shaolib.munitions.projectile.impact.MunitionImpactKinematics.PENETRATE;
import static com.brabefen.shaolib.munitions.projectile.impact.MunitionImpactKinematics.STOP;
import static com.brabefen.shaolib.munitions.projectile.impact.MunitionImpactKinematics.UNCERTAIN;
import static net.minecraft.core.Direction.NORTH;
import static net.minecraft.core.Direction.UP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkServices;
import com.brabefen.shaolib.api.projectile.service.ProjectileRuntimeServices;
import com.brabefen.shaolib.api.projectile.service.ProjectileStepServices;
import com.brabefen.shaolib.api.projectile.service.ProjectileWorldServices;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.munitions.config.properties.APHERocketProperties;
import com.brabefen.shaolib.munitions.config.properties.APShellProperties;
import com.brabefen.shaolib.munitions.config.properties.CommandGuidedMissileProperties;
import com.brabefen.shaolib.munitions.config.properties.FinStabilizedBombProperties;
import com.brabefen.shaolib.munitions.config.properties.FlakAutocannonProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.BallisticsProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.ExplosionKind;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.config.properties.SmokeShellProperties;
import com.brabefen.shaolib.munitions.fuze.BodyOnlyProximityFuzeItem;
import com.brabefen.shaolib.munitions.fuze.FuzeResult;
import com.brabefen.shaolib.munitions.fuze.ImpactDelayFuzeItem;
import com.brabefen.shaolib.munitions.fuze.MunitionFuzes;
import com.brabefen.shaolib.munitions.projectile.MunitionsProjectiles;
import com.brabefen.shaolib.munitions.projectile.ap.APShellState;
import com.brabefen.shaolib.munitions.projectile.impact.CbcLikePenetrationModel;
import com.brabefen.shaolib.munitions.projectile.impact.MunitionImpactOutcome;
import com.brabefen.shaolib.munitions.projectile.motion.AerodynamicMotionModels;
import com.brabefen.shaolib.munitions.projectile.motion.CommandGuidedMotionModels;
import com.brabefen.shaolib.munitions.projectile.motion.MunitionMotionModels;
import com.brabefen.shaolib.munitions.projectile.motion.RocketMotionModels;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.registry.MunitionsItems;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** Rules under the munition jobs: penetration outcomes, flight models, fuzes and property files. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MunitionRulesTest {
    /**
     * Default AP shell properties used by every hit; the expected speeds and masses in the
     * comments below follow from these.
     */
    private static final APShellProperties AP = APShellProperties.TYPE.fallback();
    /**
     * In the quadratic case below, the first slot shows up as the y acceleration (-0.05) and the
     * second as drag (0.01 times speed 2 squared gives 0.04), so zeros here leave the integrators
     * with no gravity or drag.
     */
    private static final BallisticsProperties WEIGHTLESS = new BallisticsProperties(0, 0, false, 14, 2.5, 1, 0.5);
    private Host host;
    /**
     * Counter giving each hit a fresh block position, so a block broken or left by an earlier hit
     * never lies in the way.
     */
    private int spot;

    @BeforeAll
    void start(@TempDir Path world) throws IOException {
        host = Host.start(world);
    }

    @AfterAll
    void stop() {
        host.stop();
    }

    @Test
    void blocksBreakByMomentumOrSmashUntilPenetrationsRunOut() {
        // One state is reused for the first two hits so the mass spent in the first is seen by the
        // second.
        APShellState state = new APShellState();
        // Stone (hardness 1.5, toughness 6) head-on at 3: mass 4 - 6 / 3 = 2 keeps half the speed.
        MunitionImpactOutcome through = hit("stone", new Vec3(0, 0, 3), NORTH, state);
        // A penetration must also leave air where the stone was.
        assertTrue(through.kinematics() == PENETRATE && host.server().overworld().getBlockState(through.hit().getBlockPos()).isAir());
        assertTrue(state.durabilityMass() == 2.0 && Math.abs(through.nextVelocity().z - 1.5) < 1e-9);
        // Momentum 2 * 1.5 no longer beats toughness 6: the shell stops and its mass is spent.
        assertEquals(STOP, hit("stone", new Vec3(0, 0, 1.5), NORTH, state).kinematics());
        assertEquals(0.0, state.durabilityMass());
        // Glass is below the smash toughness, so even a grazing hit breaks it.
        assertEquals(PENETRATE, hit("glass", new Vec3(0, 0, 2), UP, new APShellState()).kinematics());
        // A fresh state whose penetration count is already at the maximum: the same head-on stone
        // hit at speed 3 that went through above must now stop.
        state = new APShellState();
        state.setPenetrations(AP.impact().maxPenetrations());
        assertEquals(STOP, hit("stone", new Vec3(0, 0, 3), NORTH, state).kinematics());
    }

    @Test
    void heldBlocksRicochetOnlyWhenShallowSoftAndFastEnough() {
        // Mostly along z with a small downward component, striking the top face at a shallow
        // angle.
        Vec3 grazing = new Vec3(0, -0.1, 2);
        MunitionImpactOutcome bounce = hit("stone", grazing, UP, new APShellState());
        assertEquals(BOUNCE, bounce.kinematics());
        // The bounce flips y from -0.1 to 0.1, keeps z, and scales the whole vector by
        // bounceVelocityRetained.
        assertTrue(bounce.nextVelocity().distanceTo(new Vec3(0, 0.1, 2).scale(AP.impact().bounceVelocityRetained())) < 1e-9);
        // Obsidian's hardness beats penetration by more than the shell's toughness: no ricochet, a shatter.
        MunitionImpactOutcome shatter = hit("obsidian", grazing, UP, new APShellState());
        assertTrue(shatter.kinematics() == STOP && shatter.shatter());
        APShellState state = new APShellState();
        // With ricochets used up, the same grazing hit that bounced above now stops.
        state.setRicochets(AP.impact().maxRicochets());
        assertEquals(STOP, hit("stone", grazing, UP, state).kinematics());
        assertEquals(STOP, hit("stone", new Vec3(0, -0.01, 0.3), UP, new APShellState()).kinematics(), "too slow after the bounce");
        state = new APShellState();
        // Head-on at 0.2 is below the stop speed, so the shell stops without spending mass.
        assertEquals(STOP, hit("stone", new Vec3(0, 0, 0.2), NORTH, state).kinematics());
        assertEquals(AP.ballistics().durabilityMass(), state.durabilityMass(), "below stop speed the mass is kept");
        // Against air there is no solid surface, so the outcome is UNCERTAIN.
        assertEquals(UNCERTAIN, hit("air", new Vec3(0, 0, 3), NORTH, new APShellState()).kinematics());
    }

    @Test
    void flightModelsApplyDragThrustPhasesTailDampingAndControlAuthority() {
        Vec3 velocity = new Vec3(2, 0, 0);
        // Speed 2 along x with AP ballistics gives -0.02 on x and gravity -0.05 on y; the
        // tolerance is 1e-12.
        assertTrue(MunitionMotionModels.acceleration(velocity, AP.ballistics()).distanceTo(new Vec3(-0.02, -0.05, 0)) < 1e-12);
        BallisticsProperties quadratic = new BallisticsProperties(-0.05, 0.01, true, 1, 1, 1, 0.7);
        assertTrue(MunitionMotionModels.acceleration(velocity, quadratic).distanceTo(new Vec3(-0.04, -0.05, 0)) < 1e-12);

        // Thrust 0.5 against damping derived from the steady speed 8 holds 8 until burnout at tick 50.
        ProjectileInstance rocket = projectile(new Vec3(0, 0, 8));
        // One tick at dt 1.0 leaves z at 8, because thrust and the derived damping cancel at the
        // steady speed.
        RocketMotionModels.integrate(rocket, 1.0, WEIGHTLESS, APHERocketProperties.fallback().rocket());
        assertEquals(8.0, rocket.velocity().z, 1e-9);
        // Age 50 is burnout, so only damping acts: 8 minus 8 times (0.5 / 8) gives 7.5.
        rocket.setAgeTicks(50);
        RocketMotionModels.integrate(rocket, 1.0, WEIGHTLESS, APHERocketProperties.fallback().rocket());
        assertEquals(7.5, rocket.velocity().z, 1e-9);

        // Tail damping turns a level bomb falling at 45 degrees into its flow.
        ProjectileInstance bomb = projectile(new Vec3(0, -1, 1));
        // Identity orientation puts the nose along +z, level, while the velocity points 45 degrees
        // down.
        bomb.setOrientation(new Quaterniond());
        var spec = AerodynamicMotionModels.Spec.from(FinStabilizedBombProperties.APHE_TYPE.fallback().aerodynamics());
        // Forty one-tick steps give the tail damping time to turn the nose.
        for (int i = 0; i < 40; i++) {
            AerodynamicMotionModels.integrate(bomb, 1.0, WEIGHTLESS, spec);
        }
        Vec3 flow = bomb.velocity().normalize();
        // A dot product above 0.999 means the nose (+z rotated) lies within about 2.6 degrees of
        // the flow direction.
        assertTrue(bomb.orientation().orElseThrow().transform(new Vector3d(0, 0, 1)).dot(flow.x, flow.y, flow.z) > 0.999);

        // A command-guided missile flying tail first has no steering authority, whatever its target.
        ProjectileInstance missile = projectile(new Vec3(0, 0, -1));
        missile.setOrientation(new Quaterniond());
        // Age 1000 and full guidance strength rule out a lack of authority coming from launch
        // delay or a weak command.
        missile.setAgeTicks(1000);
        missile.set(FuzedShellData.GUIDANCE_TARGET_POSITION, new Vec3(50, 0, 50));
        missile.set(FuzedShellData.GUIDANCE_STRENGTH, 1.0F);
        CommandGuidedMotionModels.integrate(missile, 1.0, WEIGHTLESS, CommandGuidedMissileProperties.hellfireFallback().commandGuided(),
                CommandGuidedMotionModels.Controller.PREDICTIVE_PURSUIT);
        // Zero angular velocity after a step means the controller applied no turn at all toward
        // the off-axis target.
        assertEquals(0.0, missile.angularVelocity().length());
    }

    @Test
    void impactDelayCountdownOnlyShortensAndProximityArmsByDistance() {
        ItemStack delayed = new ItemStack(MunitionsItems.IMPACT_DELAY_FUZE.get());
        // A five-tick impact delay.
        ImpactDelayFuzeItem.setDelayTicks(delayed, 5);
        ProjectileServerContext<APShellState> shell = context(new APShellState(), Vec3.ZERO);
        shell.state().installFuze(delayed);
        MunitionImpactOutcome stop = MunitionImpactOutcome.stop(surface(BlockPos.ZERO, NORTH));
        // The first impact must not detonate at once; it starts the countdown and lets the shell
        // stay in the ground.
        assertEquals(FuzeResult.pass(), MunitionFuzes.onImpact(shell, stop.hit(), stop));
        assertTrue(MunitionFuzes.canLingerInGround(shell));
        MunitionFuzes.serverTick(shell);
        MunitionFuzes.serverTick(shell);
        // A second impact three ticks before detonation must not restart the five-tick delay.
        MunitionFuzes.onImpact(shell, stop.hit(), stop);
        // Two ticks before plus these three make five, so detonation comes on the third tick; a
        // restarted delay would need five more.
        MunitionFuzes.serverTick(shell);
        MunitionFuzes.serverTick(shell);
        assertEquals(FuzeResult.detonate(), MunitionFuzes.serverTick(shell));

        // A 2x2x2 iron block, assembled by the sable command into a body that lies across the clip
        // path below.
        host.command("/fill 30 70 30 31 71 31 minecraft:iron_block");
        host.command("/sable assemble 30 70 30 31 71 31");
        shell.state().installFuze(new ItemStack(MunitionsItems.BODY_ONLY_PROXIMITY_FUZE.get()));
        shell.state().setFuzeAgeTicks(BodyOnlyProximityFuzeItem.DEFAULT_ARMING_TICKS);
        // Fuze age is at its arming ticks, but the travelled distance is half a block short, so
        // the clip through the body passes.
        shell.state().setTravelled(BodyOnlyProximityFuzeItem.DEFAULT_ARMING_DISTANCE - 0.5);
        // This segment runs along z at x 31 and y 71, crossing the body's column at z 30 to 31.
        Vec3 from = new Vec3(31, 71, 20);
        Vec3 to = new Vec3(31, 71, 40);
        assertEquals(FuzeResult.pass(), MunitionFuzes.onClip(shell, from, to));
        // Exactly the arming distance arms the fuze, so the same clip now detonates.
        shell.state().setTravelled(BodyOnlyProximityFuzeItem.DEFAULT_ARMING_DISTANCE);
        assertEquals(FuzeResult.Action.DETONATE, MunitionFuzes.onClip(shell, from, to).action());
    }

    @Test
    void propertyFilesFollowTheirLayoutsAndRejectBadValues() {
        // A smoke scale of 0 is rejected with IllegalArgumentException rather than parsed.
        assertThrows(IllegalArgumentException.class, () -> parse(SmokeShellProperties.TYPE, "{\"smoke_scale\": 0}"));
        // ballistics must be an object; a bare number is a syntax error.
        assertThrows(JsonSyntaxException.class, () -> parse(APShellProperties.TYPE, "{\"ballistics\": 5}"));
        // A top-level explosive_power forces flak; a top-level shrapnel_count overrides the fragment count.
        FlakAutocannonProperties flak = parse(FlakAutocannonProperties.TYPE,
                "{\"effects\": {\"kind\": \"cbc_shell\"}, \"explosive_power\": 5, \"shrapnel_count\": 30}");
        assertEquals(ExplosionKind.CBC_FLAK, flak.effects().explosion().kind());
        assertTrue(flak.effects().explosion().power() == 5.0F && flak.fragmentation().projectileCount() == 30);
        // Rocket keys may sit flat at the top, but a non-empty "rocket" object wins.
        assertEquals(30, parse(APHERocketProperties.TYPE, "{\"thrust_time\": 30}").rocket().thrustTicks());
        assertEquals(10, parse(APHERocketProperties.TYPE, "{\"rocket\": {\"thrust_time\": 10}, \"thrust_time\": 30}").rocket().thrustTicks());
    }

    /**
     * Layers the JSON object over the type's fallback, so keys absent from the string keep their
     * defaults.
     */
    private static <P extends MunitionProperties> P parse(MunitionPropertyType<P> type, String json) {
        return type.parse(JsonParser.parseString(json).getAsJsonObject(), type.fallback());
    }

    /** Sets the block on a fresh spot and resolves a hit on its face with the AP shell's defaults. */
    private MunitionImpactOutcome hit(String block, Vec3 velocity, Direction face, APShellState state) {
        // x goes 0, 2, 4 and so on, one step per call; y 70 and z -8 are fixed and match the
        // setblock command.
        BlockPos pos = new BlockPos(2 * spot++, 70, -8);
        host.command("/setblock " + pos.getX() + " 70 -8 minecraft:" + block);
        // The model reads the real block from the overworld through the context, which is why the
        // block is placed first.
        return CbcLikePenetrationModel.resolve(context(state, velocity), surface(pos, face), AP);
    }

    private static ShaolibBlockHitResult surface(BlockPos pos, Direction face) {
        // The hit point is the block's center, with the face given.
        return ShaolibBlockHitResult.builder(Vec3.atCenterOf(pos), face, pos).build();
    }

    private static ProjectileInstance projectile(Vec3 velocity) {
        // Id 1, AP shell type, overworld, at the origin; only the velocity varies between callers.
        return new ProjectileInstance(1L, MunitionsProjectiles.AP_SHELL, "minecraft:overworld", Vec3.ZERO, velocity);
    }

    /** A context whose services the rules under test never call. */
    private ProjectileServerContext<APShellState> context(APShellState state, Vec3 velocity) {
        // One proxy implements all four service interfaces; any method call throws
        // UnsupportedOperationException carrying the method's name.
        Object neverCalled = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ProjectileRuntimeServices.class,
                ProjectileWorldServices.class, ProjectileChunkServices.class, ProjectileStepServices.class}, (proxy, method, args) -> {
                    throw new UnsupportedOperationException(method.getName());
                });
        ProjectileInstance projectile = projectile(velocity);
        // The level is the host's real overworld, and the motion model is taken from the
        // projectile's type.
        return new ProjectileServerContext<>(host.server().overworld(), projectile, state, projectile.type().motionModel(),
                (ProjectileRuntimeServices) neverCalled, (ProjectileWorldServices) neverCalled, (ProjectileChunkServices) neverCalled,
                (ProjectileStepServices) neverCalled);
    }
}
