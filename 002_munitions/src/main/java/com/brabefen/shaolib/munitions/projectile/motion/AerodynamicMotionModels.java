/*
 * Advances an aerodynamic projectile by one step of length scale. It computes linear and angular
 * acceleration from thrust, body-frame damping, gravity and tail drag, then writes the new
 * position, velocity, angular velocity and orientation back to the ProjectileInstance. configured
 * builds a motion model that resolves properties for the projectile on each step, builds a Spec
 * from them, and delegates to integrate. Spec validates the coefficients and supplies the moment
 * of inertia used to turn tail torque into angular acceleration.
 */
package com.brabefen.shaolib.munitions.projectile.motion;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.motion.ProjectileMotionModel;
import com.brabefen.shaolib.munitions.config.properties.AerodynamicMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.BallisticMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class AerodynamicMotionModels {
    /**
     * Floor for mass and inertia in divisions, and the angular speed below which rotation is
     * skipped.
     */
    private static final double EPSILON = 1.0E-8;

    private AerodynamicMotionModels() {
    }

    public static <P extends MunitionProperties & BallisticMunitionProperties & AerodynamicMunitionProperties>
            ProjectileMotionModel configured(final MunitionPropertyType<P> propertyType) {
        return configured(MunitionPropertyResolver.configured(propertyType));
    }

    public static <P extends MunitionProperties & BallisticMunitionProperties & AerodynamicMunitionProperties>
            ProjectileMotionModel configured(final MunitionPropertyResolver<P> resolver) {
        final MunitionPropertyResolver<P> checkedResolver = Objects.requireNonNull(resolver, "resolver");
        // A non-positive step returns before properties are resolved, so nothing is read or
        // changed.
        return (projectile, scale) -> {
            if (scale <= 0.0D) {
                return;
            }

            final P properties = checkedResolver.resolve(projectile);
            integrate(projectile, scale, properties.ballistics(), Spec.from(properties.aerodynamics()));
        };
    }

    public static void integrate(
            final ProjectileInstance projectile,
            final double scale,
            final MunitionPropertyComponents.BallisticsProperties ballistics,
            final Spec spec
    ) {
        Objects.requireNonNull(projectile, "projectile");
        Objects.requireNonNull(ballistics, "ballistics");
        Objects.requireNonNull(spec, "spec");
        if (scale <= 0.0D) {
            return;
        }

        // A missing orientation is derived from velocity and stored at once, so it persists even
        // though it is overwritten again at the end.
        final Quaterniond orientation = projectile.orientation()
                .orElseGet(() -> MunitionProjectileUtil.orientationFromVelocity(projectile.velocity()));
        projectile.setOrientation(orientation);

        final Vector3d velocity = MunitionProjectileUtil.toJoml(projectile.velocity());
        final Vector3d angularVelocity = MunitionProjectileUtil.toJoml(projectile.angularVelocity());
        final Dynamics dynamics = dynamics(projectile, orientation, velocity, angularVelocity, ballistics, spec);

        // Position is p + v*s + 0.5*a*s^2 using the acceleration at the start of the step.
        // Example: s=1, v=(0,0,1), a=(0,-0.05,0) moves the projectile by (0,-0.025,1).
        final Vec3 nextPosition = projectile.position()
                .add(MunitionProjectileUtil.toVec3(new Vector3d(velocity).mul(scale)))
                .add(MunitionProjectileUtil.toVec3(new Vector3d(dynamics.linearAcceleration()).mul(0.5D * scale * scale)));
        final Vector3d nextVelocity = new Vector3d(velocity).fma(scale, dynamics.linearAcceleration());
        // Angular velocity is (w + s*alpha)*exp(-k*s). Example: k=0.1 and s=1 scale it by about
        // 0.905, and the factor stays positive for any step size.
        final Vector3d nextAngularVelocity = new Vector3d(angularVelocity)
                .fma(scale, dynamics.angularAcceleration())
                .mul(Math.exp(-spec.angularDampingPerTick() * scale));
        // Orientation is advanced with the updated angular velocity, not the one at the start of
        // the step.
        final Quaterniond nextOrientation = integrateOrientation(orientation, nextAngularVelocity, scale);

        projectile.setPosition(nextPosition);
        projectile.setVelocity(MunitionProjectileUtil.toVec3(nextVelocity));
        projectile.setOrientation(nextOrientation);
        projectile.setAngularVelocity(MunitionProjectileUtil.toVec3(nextAngularVelocity));
    }

    private static Dynamics dynamics(
            final ProjectileInstance projectile,
            final Quaterniond orientation,
            final Vector3d velocity,
            final Vector3d angularVelocity,
            final MunitionPropertyComponents.BallisticsProperties ballistics,
            final Spec spec
    ) {
        // For a unit quaternion the conjugate is the inverse, mapping world vectors into the body
        // frame, where +z is the forward axis.
        final Quaterniond inverse = new Quaterniond(orientation).conjugate();
        final Vector3d bodyVelocity = inverse.transform(new Vector3d(velocity));
        // Thrust applies while ageTicks is below thrustTicks, so thrustTicks 0 gives no thrust at
        // all.
        final double thrust = projectile.ageTicks() < spec.thrustTicks() ? spec.thrustAccelerationPerTick() : 0.0D;

        // Damping opposes each body-frame velocity component: the lateral coefficient acts on x
        // and y, and the forward coefficient on z against the thrust.
        final Vector3d linearAccelerationLocal = new Vector3d(
                -spec.lateralDampingPerTick() * bodyVelocity.x,
                -spec.lateralDampingPerTick() * bodyVelocity.y,
                thrust - spec.forwardDampingPerTick() * bodyVelocity.z
        );
        final Vector3d linearAcceleration = orientation.transform(linearAccelerationLocal);
        // Gravity is added in world y after rotation, so orientation never affects it.
        linearAcceleration.y += ballistics.gravity();

        // The tail sits half a length behind the centre along body -z; its velocity is v plus w
        // cross r.
        final Vector3d tailWorld = orientation.transform(new Vector3d(0.0D, 0.0D, -spec.length() * 0.5D));
        final Vector3d tailVelocity = new Vector3d(velocity).add(new Vector3d(angularVelocity).cross(tailWorld));
        final Vector3d tailVelocityLocal = inverse.transform(new Vector3d(tailVelocity));
        // Tail drag acts only sideways in the body frame, so flying straight along the nose axis
        // produces no tail force.
        final Vector3d tailAccelerationLocal = new Vector3d(
                -spec.tailDampingPerTick() * tailVelocityLocal.x,
                -spec.tailDampingPerTick() * tailVelocityLocal.y,
                0.0D
        );
        final Vector3d tailAcceleration = orientation.transform(tailAccelerationLocal);
        linearAcceleration.add(tailAcceleration);

        // Torque is r cross (m*a_tail), and angular acceleration is that torque divided by the
        // inertia; the sideways drag on the tail turns the nose toward the direction of travel.
        final double mass = Math.max(EPSILON, ballistics.durabilityMass());
        final Vector3d tailForce = new Vector3d(tailAcceleration).mul(mass);
        final Vector3d torque = new Vector3d(tailWorld).cross(tailForce);
        final Vector3d angularAcceleration = torque.mul(1.0D / Math.max(EPSILON, spec.sphereInertia(mass)));
        return new Dynamics(linearAcceleration, angularAcceleration);
    }

    private static Quaterniond integrateOrientation(final Quaterniond orientation, final Vector3d angularVelocity, final double scale) {
        final double angularSpeed = angularVelocity.length();
        // Below EPSILON the orientation is only renormalized, which also avoids dividing by a
        // near-zero speed.
        if (angularSpeed < EPSILON) {
            return new Quaterniond(orientation).normalize();
        }

        // Rotates by speed*scale radians about the unit axis, premultiplied so the axis is read in
        // world space. Example: speed 0.2 with scale 0.5 turns 0.1 rad.
        final double angle = angularSpeed * scale;
        final Vector3d axis = new Vector3d(angularVelocity).mul(1.0D / angularSpeed);
        return new Quaterniond()
                .rotationAxis(angle, axis.x, axis.y, axis.z)
                .mul(orientation)
                .normalize();
    }

    public record Spec(
            double thrustAccelerationPerTick,
            int thrustTicks,
            double forwardDampingPerTick,
            double lateralDampingPerTick,
            double tailDampingPerTick,
            double angularDampingPerTick,
            double length
    ) {
        /**
         * Every coefficient must be non-negative, and length must be strictly positive because it
         * sets the inertia radius.
         */
        public Spec {
            if (thrustAccelerationPerTick < 0.0D || thrustTicks < 0 || forwardDampingPerTick < 0.0D
                    || lateralDampingPerTick < 0.0D || tailDampingPerTick < 0.0D || angularDampingPerTick < 0.0D
                    || length <= 0.0D) {
                throw new IllegalArgumentException("aerodynamic spec values must be non-negative and length > 0");
            }
        }

        public static Spec from(final MunitionPropertyComponents.AerodynamicMotionProperties properties) {
            Objects.requireNonNull(properties, "properties");
            return new Spec(
                    properties.thrustAccelerationPerTick(),
                    properties.thrustTicks(),
                    properties.forwardDampingPerTick(),
                    properties.lateralDampingPerTick(),
                    properties.tailDamping(),
                    properties.angularDamping(),
                    properties.length()
            );
        }

        /**
         * Uses the same field mapping as from, taken from rocket motion properties.
         */
        public static Spec fromRocket(final MunitionPropertyComponents.RocketMotionProperties properties) {
            Objects.requireNonNull(properties, "properties");
            return new Spec(
                    properties.thrustAccelerationPerTick(),
                    properties.thrustTicks(),
                    properties.forwardDampingPerTick(),
                    properties.lateralDampingPerTick(),
                    properties.tailDamping(),
                    properties.angularDamping(),
                    properties.length()
            );
        }

        /**
         * Inertia of a solid sphere, 0.4*m*r^2, with radius half the length. Example: length 2 and
         * mass 5 give 0.4*5*1 = 2.
         */
        public double sphereInertia(final double mass) {
            final double safeMass = Math.max(EPSILON, mass);
            final double radius = length * 0.5D;
            return 0.4D * safeMass * radius * radius;
        }
    }

    private record Dynamics(Vector3d linearAcceleration, Vector3d angularAcceleration) {
        private Dynamics {
            linearAcceleration = Objects.requireNonNull(linearAcceleration, "linearAcceleration");
            angularAcceleration = Objects.requireNonNull(angularAcceleration, "angularAcceleration");
        }
    }
}
