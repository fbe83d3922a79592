/*
 * Client-side rendering behavior for the APHE rocket, built on the shell block-model client
 * behavior. The default spec names a model under the cbcmoreshells namespace, uses a dispenser
 * block state supplier, and appends rocket exhaust to the flight particles. Flight is decided from
 * the synced fuzed-shell state value rather than the client state argument. Exhaust is emitted
 * only while the projectile's age is below the configured thrust duration.
 */
package com.brabefen.shaolib.munitions.projectile.rocket.client;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.munitions.config.properties.APHERocketProperties;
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

public final class APHERocketClientBehavior extends CbcShellBlockModelProjectileClientBehavior<APHERocketProperties> {

    private static final ResourceLocation CBCMS_APHE_ROCKET = ResourceLocation.fromNamespaceAndPath("cbcmoreshells", "aphe_rocket");

    public static final CbcShellClientSpec<APHERocketProperties> DEFAULT_CLIENT_SPEC = CbcShellClientSpec.<APHERocketProperties>cbc(
                    CBCMS_APHE_ROCKET,
                    Blocks.DISPENSER::defaultBlockState
            )
            .appendFlightParticles(APHERocketClientBehavior::emitRocketExhaust);

    public APHERocketClientBehavior() {
        this(APHERocketProperties.TYPE, DEFAULT_CLIENT_SPEC);
    }

    public APHERocketClientBehavior(
            MunitionPropertyType<APHERocketProperties> propertyType,
            CbcShellClientSpec<APHERocketProperties> clientSpec
    ) {
        super(propertyType, clientSpec);
    }

    @Override
    protected boolean isFlying(
            ClientProjectileContext context,
            ProjectileInstance projectile,
            MunitionClientState state
    ) {
        // Reads FuzedShellData.STATE from the projectile instance; the MunitionClientState
        // argument is not consulted here.
        return FuzedShellData.isFlyingState(projectile.get(FuzedShellData.STATE));
    }

    public static void emitRocketExhaust(
            ClientProjectileContext context,
            ProjectileInstance projectile,
            MunitionClientState state,
            APHERocketProperties properties
    ) {
        // Emission stops once age reaches thrustTicks: with thrustTicks of 40, ticks 0 through 39
        // emit exhaust and tick 40 onward emits nothing.
        if (projectile.ageTicks() >= properties.rocket().thrustTicks()) {
            return;
        }

        // Uses the synced orientation when present, otherwise derives one from velocity the same
        // way the server does in onSpawn.
        Quaterniond orientation = projectile.orientation()
                .orElseGet(() -> MunitionProjectileUtil.orientationFromVelocity(projectile.velocity()));
        // Rotating the +Z unit vector by the orientation yields the rocket's forward axis.
        Vec3 forward = MunitionProjectileUtil.toVec3(orientation.transform(new Vector3d(0.0, 0.0, 1.0)));
        // Nozzle sits slightly behind the projectile's center
        Vec3 nozzle = projectile.position()
                .subtract(forward.scale(0.55));
        // Exhaust velocity points backward as a small fraction of the flight velocity plus 0.08
        // along the reverse of forward; velocity (0,0,2) with forward (0,0,1) gives (0,0,-0.11).
        Vec3 exhaust = projectile.velocity().scale(-0.015)
                .subtract(forward.scale(0.08));

        context.level().addParticle(ParticleTypes.FLAME, nozzle.x, nozzle.y, nozzle.z, exhaust.x, exhaust.y, exhaust.z);
        // Smoke starts at the same nozzle point but drifts at half the flame's velocity.
        context.level().addParticle(ParticleTypes.SMOKE, nozzle.x, nozzle.y, nozzle.z, exhaust.x * 0.5, exhaust.y * 0.5, exhaust.z * 0.5);
    }
}
