/*
 * Steps command-guided projectiles through time by explicit substeps that update velocity,
 * position, angular velocity and orientation, and writes the result back to the projectile. A
 * motion model built here resolves the munition's properties on each call and hands them to
 * integrate. For every substep, dynamics builds the world-frame linear acceleration from thrust,
 * local-frame damping, a turning term and gravity. It builds the angular acceleration from the
 * chosen Controller, capped by forward-speed authority, and it only ever damps roll. The
 * controllers read guidance values stored on the projectile (target position and velocity,
 * direction, ray, strength) and produce a local pitch/yaw command.
 */
package com.brabefen.shaolib.munitions.projectile.motion;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.motion.ProjectileMotionModel;
import com.brabefen.shaolib.munitions.config.properties.CommandGuidedMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Shared projectile motion models for command-guided munition families.
 */
public final class CommandGuidedMotionModels {
    /**
     * Threshold for squared lengths and near-zero quadratic coefficients; below it, vectors are
     * treated as zero and equations as degenerate.
     */
    private static final double EPSILON = 1.0E-8;
    /**
     * The body-frame nose is +Z: rotating this by the orientation gives the world heading, and the
     * inverse rotation brings world directions into the frame the controllers work in.
     */
    private static final Vector3d LOCAL_FORWARD = new Vector3d(0.0, 0.0, 1.0);

    private CommandGuidedMotionModels() {
    }

    public static <P extends CommandGuidedMunitionProperties> ProjectileMotionModel predictivePursuit(
            MunitionPropertyType<P> propertyType
    ) {
        return configured(propertyType, Controller.PREDICTIVE_PURSUIT);
    }

    /**
     * Returns the same model as predictivePursuit, so the resulting model runs the
     * PREDICTIVE_PURSUIT controller.
     */
    public static <P extends CommandGuidedMunitionProperties> ProjectileMotionModel proportionalNavigation(
            MunitionPropertyType<P> propertyType
    ) {
        return predictivePursuit(propertyType);
    }

    public static <P extends CommandGuidedMunitionProperties> ProjectileMotionModel directionControl(
            MunitionPropertyType<P> propertyType
    ) {
        return configured(propertyType, Controller.DIRECTION_CONTROL);
    }

    public static <P extends CommandGuidedMunitionProperties> ProjectileMotionModel rayLineControl(
            MunitionPropertyType<P> propertyType
    ) {
        return configured(propertyType, Controller.RAY_LINE_CONTROL);
    }

    public static <P extends CommandGuidedMunitionProperties> ProjectileMotionModel configured(
            MunitionPropertyType<P> propertyType,
            Controller controller
    ) {
        return configured(MunitionPropertyResolver.configured(propertyType), controller);
    }

    /**
     * The returned model re-resolves properties from the projectile on every call, so
     * per-projectile property changes take effect on the next tick; a non-positive scale returns
     * before resolving anything.
     */
    public static <P extends CommandGuidedMunitionProperties> ProjectileMotionModel configured(
            MunitionPropertyResolver<P> resolver,
            Controller controller
    ) {
        MunitionPropertyResolver<P> checkedResolver = Objects.requireNonNull(resolver, "resolver");
        Controller checkedController = Objects.requireNonNull(controller, "controller");
        return (projectile, scale) -> {
            if (scale <= 0.0) {
                return;
            }
            P properties = checkedResolver.resolve(projectile);
            integrate(projectile, scale, properties.ballistics(), properties.commandGuided(), checkedController);
        };
    }

    /**
     * Scale is the time span in the same units as the per-tick properties. Non-positive spans
     * leave the projectile untouched, but null arguments are rejected first.
     */
    public static void integrate(
            ProjectileInstance projectile,
            double scale,
            MunitionPropertyComponents.BallisticsProperties ballistics,
            MunitionPropertyComponents.CommandGuidedMotionProperties properties,
            Controller controller
    ) {
        Objects.requireNonNull(projectile, "projectile");
        Objects.requireNonNull(ballistics, "ballistics");
        Objects.requireNonNull(properties, "properties");
        Objects.requireNonNull(controller, "controller");
        if (scale <= 0.0) {
            return;
        }

        // Without a stored orientation, one is derived from the current velocity and stored at
        // once, so the first integration starts with the nose along the flight path.
        Quaterniond orientation = projectile.orientation()
                .orElseGet(() -> MunitionProjectileUtil.orientationFromVelocity(projectile.velocity()));
        projectile.setOrientation(orientation);

        Vector3d position = MunitionProjectileUtil.toJoml(projectile.position());
        Vector3d velocity = MunitionProjectileUtil.toJoml(projectile.velocity());
        Vector3d angularVelocity = MunitionProjectileUtil.toJoml(projectile.angularVelocity());

        // A substep count of zero or less still yields one step; for example, scale 1.0 with 4
        // substeps gives four steps of 0.25.
        int substeps = Math.max(1, properties.substeps());
        double step = scale / substeps;
        for (int i = 0; i < substeps; i++) {
            // Accelerations are re-evaluated from the state as it stands at each substep, so
            // guidance and damping react within a single tick.
            Dynamics dynamics = dynamics(
                    projectile,
                    position,
                    orientation,
                    velocity,
                    angularVelocity,
                    ballistics,
                    properties,
                    controller
            );

            // Velocity is updated before position, and angular velocity before orientation, so
            // each position and attitude update uses the freshly integrated rate.
            velocity.fma(step, dynamics.linearAcceleration());
            position.fma(step, velocity);
            angularVelocity.fma(step, dynamics.angularAcceleration());
            orientation = integrateOrientation(orientation, angularVelocity, step);
        }

        // The projectile is written only once, after all substeps; the intermediate states exist
        // only in these local vectors.
        projectile.setPosition(MunitionProjectileUtil.toVec3(position));
        projectile.setVelocity(MunitionProjectileUtil.toVec3(velocity));
        projectile.setAngularVelocity(MunitionProjectileUtil.toVec3(angularVelocity));
        projectile.setOrientation(orientation);
    }

    private static Dynamics dynamics(
            ProjectileInstance projectile,
            Vector3d position,
            Quaterniond orientation,
            Vector3d velocity,
            Vector3d angularVelocity,
            MunitionPropertyComponents.BallisticsProperties ballistics,
            MunitionPropertyComponents.CommandGuidedMotionProperties properties,
            Controller controller
    ) {
        // The conjugate stands in for the inverse rotation, which relies on the orientation being
        // a unit quaternion; integrateOrientation normalizes every result it returns.
        Quaterniondc inverse = new Quaterniond(orientation).conjugate();
        Vector3d localVelocity = inverse.transform(new Vector3d(velocity));
        Vector3d localAngularVelocity = inverse.transform(new Vector3d(angularVelocity));

        // Thrust pushes along local +Z only while the projectile's age is below the thrust
        // duration.
        double thrust = projectile.ageTicks() < properties.thrustTicks() ? properties.thrustAccelerationPerTick() : 0.0;
        // Damping acts per body axis: sideways drift uses one coefficient and forward speed
        // another, and the sum is then rotated back into world space.
        Vector3d linearAcceleration = orientation.transform(new Vector3d(
                -properties.driftDampingPerTick() * localVelocity.x,
                -properties.driftDampingPerTick() * localVelocity.y,
                thrust - properties.forwardDampingPerTick() * localVelocity.z
        ));

        // Only the forward part of the velocity is turned. Crossing it with the angular velocity
        // bends the flight path toward where the nose is rotating, scaled by the centripetal gain.
        Vector3d forwardVelocity = orientation.transform(new Vector3d(0.0, 0.0, localVelocity.z));
        linearAcceleration.add(new Vector3d(angularVelocity)
                .cross(forwardVelocity)
                .mul(properties.centripetalGain()));
        // Gravity is added on world Y after the rotation, so it is unaffected by attitude.
        linearAcceleration.y += ballistics.gravity();

        Vector3d rawAngularAcceleration = switch (controller) {
            case PREDICTIVE_PURSUIT, PROPORTIONAL_NAVIGATION -> predictivePursuitCommand(
                    projectile,
                    position,
                    orientation,
                    inverse,
                    velocity,
                    localAngularVelocity,
                    properties
            );
            case DIRECTION_CONTROL -> directionControlCommand(
                    projectile,
                    orientation,
                    inverse,
                    localAngularVelocity,
                    properties
            );
            case RAY_LINE_CONTROL -> rayLineControlCommand(
                    projectile,
                    position,
                    orientation,
                    inverse,
                    velocity,
                    localAngularVelocity,
                    properties
            );
        };

        // Only the pitch/yaw command is limited. Roll is then replaced with pure damping of the
        // local roll rate, so no controller can command roll.
        Vector3d limitedAngularAcceleration = clampControlAcceleration(
                rawAngularAcceleration,
                maxControlAcceleration(localVelocity.z, properties)
        );
        limitedAngularAcceleration.z = -properties.rollDampingPerTick() * localAngularVelocity.z;

        Vector3d angularAcceleration = orientation.transform(limitedAngularAcceleration);
        return new Dynamics(linearAcceleration, angularAcceleration);
    }

    /**
     * Aims at a predicted intercept point. If the target sits on the projectile, a direction of
     * travel cannot be formed, so it switches to the direction-control law.
     */
    private static Vector3d predictivePursuitCommand(
            ProjectileInstance projectile,
            Vector3d position,
            Quaterniondc orientation,
            Quaterniondc inverse,
            Vector3d velocity,
            Vector3d localAngularVelocity,
            MunitionPropertyComponents.CommandGuidedMotionProperties properties
    ) {
        Vector3d target = MunitionProjectileUtil.toJoml(projectile.get(FuzedShellData.GUIDANCE_TARGET_POSITION));
        Vector3d targetVelocity = MunitionProjectileUtil.toJoml(projectile.get(FuzedShellData.GUIDANCE_TARGET_VELOCITY));
        Vector3d range = target.sub(position, new Vector3d());
        if (range.lengthSquared() < EPSILON) {
            return directionControlCommand(projectile, orientation, inverse, localAngularVelocity, properties);
        }

        double leadTicks = leadTimeTicks(range, targetVelocity, velocity, properties);
        // Aim point = target + leadTicks × targetVelocity − position. If that lands on the
        // projectile, it falls back to the raw range so the steering direction stays defined.
        Vector3d aimRange = new Vector3d(target).fma(leadTicks, targetVelocity).sub(position);
        if (aimRange.lengthSquared() < EPSILON) {
            aimRange.set(range);
        }
        return directToRangeCommand(projectile, aimRange, orientation, inverse, localAngularVelocity, properties);
    }

    /**
     * Prefers the exact intercept time. When that fails, it divides the range by the closing speed
     * along the line of sight, floored by minClosingSpeed; for example, range 100 with closing
     * speed 0 and floor 2 gives 50. The result is scaled by leadTimeScale and clamped to [0,
     * maxLeadTimeTicks].
     */
    private static double leadTimeTicks(
            Vector3dc range,
            Vector3dc targetVelocity,
            Vector3dc projectileVelocity,
            MunitionPropertyComponents.CommandGuidedMotionProperties properties
    ) {
        // Flooring the projectile speed keeps the intercept equation solvable at launch, when the
        // speed may still be near zero.
        double effectiveSpeed = Math.max(projectileVelocity.length(), properties.minEffectiveSpeed());
        double leadTicks = interceptLeadTimeTicks(range, targetVelocity, effectiveSpeed);
        if (!Double.isFinite(leadTicks) || leadTicks < 0.0) {
            Vector3d fallback = MunitionProjectileUtil.safeDirection(projectileVelocity, LOCAL_FORWARD);
            Vector3d lineOfSight = MunitionProjectileUtil.safeDirection(range, fallback);
            double closingSpeed = projectileVelocity.dot(lineOfSight) - targetVelocity.dot(lineOfSight);
            leadTicks = range.length() / Math.max(closingSpeed, properties.minClosingSpeed());
        }
        return clamp(leadTicks * properties.leadTimeScale(), 0.0, properties.maxLeadTimeTicks());
    }

    // Earliest non-negative t with |range + targetVelocity * t| = projectileSpeed * t, or NaN if none.
    private static double interceptLeadTimeTicks(Vector3dc range, Vector3dc targetVelocity, double projectileSpeed) {
        // Squaring both sides gives (|v|² − s²)t² + 2(r·v)t + |r|² = 0. For example, r =
        // (100,0,0), v = 0 and s = 10 give A = −100, B = 0 and C = 10000, which yields roots 10
        // and −10, so the result is 10.
        double quadraticA = targetVelocity.lengthSquared() - projectileSpeed * projectileSpeed;
        double quadraticB = 2.0 * range.dot(targetVelocity);
        double quadraticC = range.lengthSquared();
        if (quadraticC < EPSILON) {
            return 0.0;
        }
        // With equal speeds the equation becomes linear, Bt + C = 0. If B is also near zero, range
        // over speed is used; any non-finite result is rejected later by leadTimeTicks.
        if (Math.abs(quadraticA) < EPSILON) {
            if (Math.abs(quadraticB) < EPSILON) {
                return Math.sqrt(quadraticC) / projectileSpeed;
            }
            double linearRoot = -quadraticC / quadraticB;
            return linearRoot >= 0.0 ? linearRoot : Double.NaN;
        }

        double discriminant = quadraticB * quadraticB - 4.0 * quadraticA * quadraticC;
        // A negative discriminant means the target cannot be caught at this speed; NaN makes the
        // caller take the closing-speed fallback.
        if (discriminant < 0.0) {
            return Double.NaN;
        }

        double sqrt = Math.sqrt(discriminant);
        double denominator = 2.0 * quadraticA;
        double first = (-quadraticB - sqrt) / denominator;
        double second = (-quadraticB + sqrt) / denominator;
        return smallestNonNegative(first, second);
    }

    /**
     * Picks the earlier of two roots while ignoring negative or non-finite ones. For example, (10,
     * −10) gives 10, and (−1, −2) gives NaN.
     */
    private static double smallestNonNegative(double first, double second) {
        boolean firstValid = Double.isFinite(first) && first >= 0.0;
        boolean secondValid = Double.isFinite(second) && second >= 0.0;
        if (firstValid && secondValid) {
            return Math.min(first, second);
        }
        if (firstValid) {
            return first;
        }
        return secondValid ? second : Double.NaN;
    }

    /**
     * A two-stage loop: the attitude error sets a desired body rate, and the command is rateGain ×
     * (desired − current rate) on pitch and yaw, with zero roll.
     */
    private static Vector3d directToRangeCommand(
            ProjectileInstance projectile,
            Vector3dc range,
            Quaterniondc orientation,
            Quaterniondc inverse,
            Vector3d localAngularVelocity,
            MunitionPropertyComponents.CommandGuidedMotionProperties properties
    ) {
        Vector3d desiredLocalAngularVelocity = directGuidanceDesiredLocalAngularVelocity(
                projectile,
                range,
                orientation,
                inverse,
                properties,
                properties.guidanceGain()
        );
        // The subtraction writes into a new vector, leaving the desired rate unchanged.
        Vector3dc rateError = desiredLocalAngularVelocity.sub(localAngularVelocity, new Vector3d());
        return new Vector3d(
                properties.rateGain() * rateError.x(),
                properties.rateGain() * rateError.y(),
                0.0
        );
    }

    /**
     * The cross product of the nose with the local target direction gives a rotation axis whose
     * length is the sine of the angle between them. For example, a target along local +X gives
     * (0,1,0), a full-strength turn about Y; an aligned target gives zero.
     */
    private static Vector3d directGuidanceDesiredLocalAngularVelocity(
            ProjectileInstance projectile,
            Vector3dc range,
            Quaterniondc orientation,
            Quaterniondc inverse,
            MunitionPropertyComponents.CommandGuidedMotionProperties properties,
            double guidanceGain
    ) {
        Vector3dc fallback = orientation.transform(new Vector3d(LOCAL_FORWARD));
        // A zero range falls back to the current heading, which produces zero attitude error
        // instead of an undefined direction.
        Vector3dc worldDirection = MunitionProjectileUtil.safeDirection(new Vector3d(range), fallback);
        Vector3d targetDirectionLocal = inverse.transform(worldDirection, new Vector3d());
        Vector3d attitudeError = new Vector3d(LOCAL_FORWARD).cross(targetDirectionLocal);
        // A negative stored strength is treated as zero, which turns off the attitude term but
        // leaves rate damping in place.
        double strength = Math.max(0.0, projectile.get(FuzedShellData.GUIDANCE_STRENGTH));
        return attitudeError.mul(guidanceGain * strength);
    }

    /**
     * Steers toward a stored world direction, not a point. The proportional and damping terms are
     * combined in one expression, with rateGain acting on the current body rate alone instead of
     * on a rate error.
     */
    private static Vector3d directionControlCommand(
            ProjectileInstance projectile,
            Quaterniondc orientation,
            Quaterniondc inverse,
            Vector3d localAngularVelocity,
            MunitionPropertyComponents.CommandGuidedMotionProperties properties
    ) {
        Vec3 targetDirection = projectile.get(FuzedShellData.GUIDANCE_TARGET_DIRECTION);
        Vector3dc fallback = orientation.transform(new Vector3d(LOCAL_FORWARD));
        Vector3dc worldDirection = MunitionProjectileUtil.safeDirection(MunitionProjectileUtil.toJoml(targetDirection), fallback);
        Vector3d targetDirectionLocal = inverse.transform(worldDirection, new Vector3d());
        Vector3d attitudeError = new Vector3d(LOCAL_FORWARD).cross(targetDirectionLocal);
        double strength = Math.max(0.0, projectile.get(FuzedShellData.GUIDANCE_STRENGTH));
        return new Vector3d(
                properties.guidanceGain() * strength * attitudeError.x - properties.rateGain() * localAngularVelocity.x,
                properties.guidanceGain() * strength * attitudeError.y - properties.rateGain() * localAngularVelocity.y,
                0.0
        );
    }

    /**
     * Follows a guidance ray by steering at a point a short distance ahead along it. If that point
     * coincides with the projectile, it falls back to holding the ray's stored direction.
     */
    private static Vector3d rayLineControlCommand(
            ProjectileInstance projectile,
            Vector3dc position,
            Quaterniondc orientation,
            Quaterniondc inverse,
            Vector3dc velocity,
            Vector3d localAngularVelocity,
            MunitionPropertyComponents.CommandGuidedMotionProperties properties
    ) {
        Vector3d aimRange = rayLineAimRange(projectile, position, orientation, velocity, properties);
        if (aimRange.lengthSquared() < EPSILON) {
            return directionControlCommand(projectile, orientation, inverse, localAngularVelocity, properties);
        }
        return directToRangeCommand(projectile, aimRange, orientation, inverse, localAngularVelocity, properties);
    }

    /**
     * The projectile is projected onto the ray, floored at zero so a projectile behind the origin
     * aims from the origin, and then the lookahead is added. For example, origin (0,0,0),
     * direction (1,0,0), position (50,3,0) and lookahead 20 give aim point (70,0,0), so the range
     * is (20,−3,0).
     */
    private static Vector3d rayLineAimRange(
            ProjectileInstance projectile,
            Vector3dc position,
            Quaterniondc orientation,
            Vector3dc velocity,
            MunitionPropertyComponents.CommandGuidedMotionProperties properties
    ) {
        Vector3d fallback = orientation.transform(new Vector3d(LOCAL_FORWARD));
        Vector3d rayOrigin = MunitionProjectileUtil.toJoml(projectile.get(FuzedShellData.GUIDANCE_RAY_ORIGIN));
        Vector3d rayDirection = MunitionProjectileUtil.safeDirection(
                MunitionProjectileUtil.toJoml(projectile.get(FuzedShellData.GUIDANCE_RAY_DIRECTION)),
                fallback
        );

        Vector3d fromOrigin = new Vector3d(position).sub(rayOrigin);
        double alongRay = Math.max(0.0, fromOrigin.dot(rayDirection));
        double lookahead = lineLookahead(velocity, rayDirection, properties);
        return rayOrigin.fma(alongRay + lookahead, rayDirection).sub(position);
    }

    /**
     * Lookahead distance grows with speed, floored by minEffectiveSpeed. For example, speed 4 with
     * 5 lookahead ticks gives 20, which is then clamped to [minLineLookahead, maxLineLookahead].
     */
    private static double lineLookahead(
            Vector3dc velocity,
            Vector3dc rayDirection,
            MunitionPropertyComponents.CommandGuidedMotionProperties properties
    ) {
        double speed = Math.max(velocity.length(), Math.abs(velocity.dot(rayDirection)));
        speed = Math.max(speed, properties.minEffectiveSpeed());
        return clamp(speed * properties.lineLookaheadTicks(), properties.minLineLookahead(), properties.maxLineLookahead());
    }

    /**
     * Control authority scales as (forwardSpeed / referenceSpeed)^power, capped at 1. For example,
     * forward speed 2, reference 4 and power 2 give 0.25 of the maximum. Zero or backward forward
     * speed gives no authority.
     */
    private static double maxControlAcceleration(
            double localForwardSpeed,
            MunitionPropertyComponents.CommandGuidedMotionProperties properties
    ) {
        if (localForwardSpeed <= 0.0) {
            return 0.0;
        }
        double speedRatio = Math.min(1.0, localForwardSpeed / properties.controlReferenceSpeed());
        double authority = Math.pow(speedRatio, properties.controlSpeedPower());
        return properties.maxAngularAccelerationPerTick() * authority;
    }

    /**
     * Limits only the length of the pitch/yaw pair and keeps the direction and z unchanged. A
     * non-positive limit removes pitch and yaw entirely.
     */
    private static Vector3d clampControlAcceleration(Vector3d localAngularAcceleration, double maxMagnitude) {
        if (maxMagnitude <= 0.0) {
            return new Vector3d(0.0, 0.0, localAngularAcceleration.z);
        }
        double lengthSquared = localAngularAcceleration.x * localAngularAcceleration.x
                + localAngularAcceleration.y * localAngularAcceleration.y;
        double maxSquared = maxMagnitude * maxMagnitude;
        // Commands within the limit, or nearly zero, are copied unchanged; this also avoids
        // dividing by a near-zero length below.
        if (lengthSquared <= maxSquared || lengthSquared < EPSILON) {
            return new Vector3d(localAngularAcceleration);
        }
        double scale = maxMagnitude / Math.sqrt(lengthSquared);
        return new Vector3d(
                localAngularAcceleration.x * scale,
                localAngularAcceleration.y * scale,
                localAngularAcceleration.z
        );
    }

    /**
     * If min exceeds max, the result is min.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Rotates by |ω| × dt about the ω axis. The increment is pre-multiplied because ω is expressed
     * in world space. Renormalizing keeps the quaternion a unit rotation, which the
     * conjugate-as-inverse step in dynamics depends on. A fresh quaternion is returned.
     */
    private static Quaterniond integrateOrientation(Quaterniond orientation, Vector3d angularVelocity, double scale) {
        double angularSpeed = angularVelocity.length();
        if (angularSpeed < EPSILON) {
            return new Quaterniond(orientation).normalize();
        }
        double angle = angularSpeed * scale;
        Vector3d axis = new Vector3d(angularVelocity).mul(1.0 / angularSpeed);
        return new Quaterniond()
                .rotationAxis(angle, axis.x, axis.y, axis.z)
                .mul(orientation)
                .normalize();
    }

    /**
     * Chooses the guidance law used in dynamics; PROPORTIONAL_NAVIGATION runs the same command as
     * PREDICTIVE_PURSUIT.
     */
    public enum Controller {
        PREDICTIVE_PURSUIT,
        PROPORTIONAL_NAVIGATION,
        DIRECTION_CONTROL,
        RAY_LINE_CONTROL
    }

    /**
     * World-frame linear and angular accelerations for one substep, per tick squared; null
     * components are rejected.
     */
    private record Dynamics(Vector3d linearAcceleration, Vector3d angularAcceleration) {
        private Dynamics {
            linearAcceleration = Objects.requireNonNull(linearAcceleration, "linearAcceleration");
            angularAcceleration = Objects.requireNonNull(angularAcceleration, "angularAcceleration");
        }
    }
}
