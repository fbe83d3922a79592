/*
 * Renders guided missiles on the client as block-model shells and adds rocket exhaust while thrust
 * lasts. There are two model ids, hellfire and tau, and each has a spec for both
 * GuidedMissileProperties and CommandGuidedMissileProperties, giving four public specs. Every spec
 * appends the same exhaust emitter to its flight particles. Whether a missile counts as flying is
 * read from the synced fuzed-shell STATE value.
 */
package com.brabefen.shaolib.munitions.projectile.guided.client;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.munitions.ShaolibMunitions;
import com.brabefen.shaolib.munitions.config.properties.CommandGuidedMissileProperties;
import com.brabefen.shaolib.munitions.config.properties.GuidedMissileMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.GuidedMissileProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellBlockModelProjectileClientBehavior;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellClientSpec;
import com.brabefen.shaolib.munitions.projectile.client.MunitionClientState;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.projectile.client.ClientProjectileContext;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class GuidedMissileClientBehavior<P extends GuidedMissileMunitionProperties>
    extends CbcShellBlockModelProjectileClientBehavior<P> {

    private static final ResourceLocation HELLFIRE_MODEL_BLOCK = ShaolibMunitions.id("hellfire_missile_model");
    private static final ResourceLocation TAU_MODEL_BLOCK = ShaolibMunitions.id("tau_missile_model");

    /**
     * The same generic factory is called once per field, with the property type inferred from the
     * field. Each field therefore holds its own spec instance even where the model is the same.
     */
    public static final CbcShellClientSpec<GuidedMissileProperties> HELLFIRE_CLIENT_SPEC = hellfireClientSpec();
    public static final CbcShellClientSpec<GuidedMissileProperties> TAU_CLIENT_SPEC = tauClientSpec();
    public static final CbcShellClientSpec<CommandGuidedMissileProperties> SIMPLE_HELLFIRE_CLIENT_SPEC = hellfireClientSpec();
    public static final CbcShellClientSpec<CommandGuidedMissileProperties> SIMPLE_TAU_CLIENT_SPEC = tauClientSpec();

    public GuidedMissileClientBehavior(
        MunitionPropertyType<P> propertyType,
        CbcShellClientSpec<P> clientSpec
    ) {
        super(propertyType, clientSpec);
    }

    @Override
    protected boolean isFlying(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state) {
        // The context and client state are ignored, so flying status depends only on the
        // server-synced fuzed-shell state.
        return FuzedShellData.isFlyingState(projectile.get(FuzedShellData.STATE));
    }

    private static void emitRocketExhaust(
        ClientProjectileContext context,
        ProjectileInstance projectile,
        MunitionClientState state,
        GuidedMissileMunitionProperties properties
    ) {
        // Exhaust appears only while ageTicks is below guidedThrustTicks. For example, a value of
        // 40 emits on ticks 0 through 39 and stops at tick 40. A value of zero or less never
        // emits.
        if (projectile.ageTicks() >= properties.guidedThrustTicks()) {
            return;
        }

        // When no orientation has been synced, a rotation derived from the current velocity is
        // used instead.
        Quaterniond orientation = projectile.orientation()
            .orElseGet(() -> MunitionProjectileUtil.orientationFromVelocity(projectile.velocity()));
        // Rotating local +Z by the orientation gives the missile's nose direction in world space.
        Vector3d forwardVector = orientation.transform(new Vector3d(0.0, 0.0, 1.0));
        Vec3 forward = MunitionProjectileUtil.toVec3(forwardVector);
        // The nozzle sits behind the position by 55% of the guided length. For example, a length
        // of 2.0 places it 1.1 blocks back along the nose axis.
        double nozzleOffset = properties.guidedLength() * 0.55;
        Vec3 nozzle = projectile.position().subtract(forward.scale(nozzleOffset));
        // Particle velocity is 1.5% of the missile velocity reversed, plus 0.08 further backward
        // along the nose. For example, a velocity of (0,0,2) with forward (0,0,1) gives -0.03 -
        // 0.08, which is (0,0,-0.11).
        Vec3 exhaust = projectile.velocity().scale(-0.015).subtract(forward.scale(0.08));
        context.level().addParticle(ParticleTypes.FLAME, nozzle.x, nozzle.y, nozzle.z, exhaust.x, exhaust.y, exhaust.z);
        // Smoke uses half the flame velocity, so it trails more slowly behind the flame.
        context.level().addParticle(ParticleTypes.SMOKE, nozzle.x, nozzle.y, nozzle.z, exhaust.x * 0.5, exhaust.y * 0.5, exhaust.z * 0.5);
    }

    private static <P extends GuidedMissileMunitionProperties> CbcShellClientSpec<P> hellfireClientSpec() {
        // Hellfire and tau specs differ only in the model id. Both pair it with a supplier of the
        // dispenser's default block state.
        return CbcShellClientSpec.<P>cbc(HELLFIRE_MODEL_BLOCK, Blocks.DISPENSER::defaultBlockState)
            .appendFlightParticles(GuidedMissileClientBehavior::emitRocketExhaust);
    }

    private static <P extends GuidedMissileMunitionProperties> CbcShellClientSpec<P> tauClientSpec() {
        return CbcShellClientSpec.<P>cbc(TAU_MODEL_BLOCK, Blocks.DISPENSER::defaultBlockState)
            .appendFlightParticles(GuidedMissileClientBehavior::emitRocketExhaust);
    }
}
