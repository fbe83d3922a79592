/*
 * Advances a guided rocket through one motion update, split into substeps, adding up thrust,
 * forward and roll damping, gravity, and the force and torque of four control flaps. On each
 * substep, one of three guidance controllers turns the target data stored on the projectile into a
 * wanted world direction and angular velocity. The autopilot compares these with the current
 * attitude and spin, in the body frame, and sets two clamped flap angles. The factory methods wrap
 * this in a motion model that resolves properties per projectile on each call. Position, velocity,
 * angular velocity and orientation are read from the projectile once, advanced with semi-implicit
 * Euler steps, and written back once at the end.
 */
package com.brabefen.shaolib.munitions.projectile.motion;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.motion.ProjectileMotionModel;
import com.brabefen.shaolib.munitions.config.properties.BallisticMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.GuidedRocketMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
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

public final class GuidedAerodynamicMotionModels {
    /**
     * Serves as the threshold for squared lengths and as the floor for mass and inertia, so the
     * later divisions by them stay finite when they are zero or negative.
     */
    private static final double EPSILON = 1.0e-8D;
    /**
     * Multiplies both the configured flapLift and flapDrag coefficients before the
     * velocity-squared terms are applied.
     */
    private static final double FLAP_FORCE_SCALE = 0.001D;
    /**
     * The body frame's nose axis: thrust and forward damping act along it, and attitude error is
     * measured against it. It is a shared mutable vector, so every use wraps it in a new Vector3d
     * before transforming or crossing it.
     */
    private static final Vector3d LOCAL_FORWARD = new Vector3d(0.0D, 0.0D, 1.0D);

    private GuidedAerodynamicMotionModels() {
    }

    /**
     * Each of these three shortcuts binds the configured resolver for the property type to one
     * fixed Controller.
     */
    public static <P extends MunitionProperties & BallisticMunitionProperties & GuidedRocketMunitionProperties> ProjectileMotionModel proportionalNavigation(
        MunitionPropertyType<P> propertyType
    ) {
        return configured(propertyType, Controller.PROPORTIONAL_NAVIGATION);
    }

    public static <P extends MunitionProperties & BallisticMunitionProperties & GuidedRocketMunitionProperties> ProjectileMotionModel directionControl(
        MunitionPropertyType<P> propertyType
    ) {
        return configured(propertyType, Controller.DIRECTION_CONTROL);
    }

    public static <P extends MunitionProperties & BallisticMunitionProperties & GuidedRocketMunitionProperties> ProjectileMotionModel rayLineControl(
        MunitionPropertyType<P> propertyType
    ) {
        return configured(propertyType, Controller.RAY_LINE_CONTROL);
    }

    public static <P extends MunitionProperties & BallisticMunitionProperties & GuidedRocketMunitionProperties> ProjectileMotionModel configured(
        MunitionPropertyType<P> propertyType,
        Controller controller
    ) {
        return configured(MunitionPropertyResolver.configured(propertyType), controller);
    }

    /**
     * The resolver and controller are null-checked once, when the model is built, not on every
     * update. The returned model returns on a non-positive scale before resolving properties, so
     * zero-length steps never touch the projectile.
     */
    public static <P extends MunitionProperties & BallisticMunitionProperties & GuidedRocketMunitionProperties> ProjectileMotionModel configured(
        MunitionPropertyResolver<P> resolver,
        Controller controller
    ) {
        MunitionPropertyResolver<P> checkedResolver = Objects.requireNonNull(resolver, "resolver");
        Controller checkedController = Objects.requireNonNull(controller, "controller");
        return (projectile, scale) -> {
            if (scale <= 0.0D) {
                return;
            }

            P properties = checkedResolver.resolve(projectile);
            integrate(
                projectile,
                scale,
                properties.ballistics(),
                properties.guidedRocket(),
                checkedController
            );
        };
    }

    /**
     * Public entry for callers that already hold resolved properties. After the null checks, a
     * non-positive scale returns without changing the projectile.
     */
    public static void integrate(
        ProjectileInstance projectile,
        double scale,
        MunitionPropertyComponents.BallisticsProperties ballistics,
        MunitionPropertyComponents.GuidedRocketMotionProperties properties,
        Controller controller
    ) {
        Objects.requireNonNull(projectile, "projectile");
        Objects.requireNonNull(ballistics, "ballistics");
        Objects.requireNonNull(properties, "properties");
        Objects.requireNonNull(controller, "controller");
        if (scale <= 0.0D) {
            return;
        }

        // A projectile with no orientation gets one derived from its current velocity, and it is
        // stored before the loop starts.
        Quaterniond orientation = projectile.orientation()
            .orElseGet(() -> MunitionProjectileUtil.orientationFromVelocity(projectile.velocity()));
        projectile.setOrientation(orientation);
        Vector3d position = MunitionProjectileUtil.toJoml(projectile.position());
        Vector3d velocity = MunitionProjectileUtil.toJoml(projectile.velocity());
        Vector3d angularVelocity = MunitionProjectileUtil.toJoml(projectile.angularVelocity());
        // Uses at least one substep, so a zero or negative configured count still integrates once.
        // For example, scale 1.0 with 4 substeps gives steps of 0.25.
        int substeps = Math.max(1, properties.substeps());
        double step = scale / substeps;

        for (int i = 0; i < substeps; i++) {
            // Forces are evaluated from the working vectors as the previous substep left them. The
            // projectile itself is only written after the loop, so its age and guidance data read
            // the same on every substep.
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
            // Velocity is updated before it moves the position, and angular velocity before it
            // rotates the orientation (semi-implicit Euler). Swapping either pair would make each
            // step use the previous substep's rates.
            velocity.fma(step, dynamics.linearAcceleration());
            position.fma(step, velocity);
            angularVelocity.fma(step, dynamics.angularAcceleration());
            orientation = integrateOrientation(orientation, angularVelocity, step);
        }

        // Writes back all four state values together, after the final substep.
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
        MunitionPropertyComponents.GuidedRocketMotionProperties properties,
        Controller controller
    ) {
        // The conjugate equals the inverse only for a unit quaternion. integrateOrientation
        // normalizes after every substep, which keeps that true.
        Quaterniondc inverse = new Quaterniond(orientation).conjugate();
        // Flooring mass and inertia at EPSILON keeps 1/mass and 1/inertia in applyFlap finite.
        double mass = Math.max(EPSILON, ballistics.durabilityMass());
        double inertia = Math.max(EPSILON, properties.sphereInertia(mass));
        // In body coordinates, z is the forward speed along the nose and the angular z is the roll
        // rate.
        Vector3d localVelocity = inverse.transform(new Vector3d(velocity));
        Vector3d localAngularVelocity = inverse.transform(new Vector3d(angularVelocity));
        // Thrust applies only while the projectile's tick age is below thrustTicks. Age does not
        // advance between substeps, so a single update is either fully powered or fully unpowered.
        double thrust = projectile.ageTicks() < properties.thrustTicks()
            ? properties.thrustAccelerationPerTick()
            : 0.0D;

        // Acts only along the nose: thrust minus forwardDamping times forward speed. For example,
        // thrust 0.1, damping 0.05 and forward speed 2 give zero net axial acceleration. Sideways
        // motion is resisted only through the flaps.
        Vector3d linearAcceleration = orientation.transform(new Vector3d(
            0.0D,
            0.0D,
            thrust - properties.forwardDampingPerTick() * localVelocity.z
        ));
        // Gravity is added straight to world y, so its direction comes from the sign of the
        // configured value.
        linearAcceleration.y += ballistics.gravity();

        // Damps only roll about the nose. Pitch and yaw rates are shaped only by the autopilot's
        // rate term acting through the flap torque.
        Vector3d angularAcceleration = orientation.transform(new Vector3d(
            0.0D,
            0.0D,
            -properties.rollDampingPerTick() * localAngularVelocity.z
        ));

        // A switch expression over the enum, so adding a Controller constant fails to compile
        // until it has a case here.
        GuidanceCommand guidance = switch (controller) {
            case PROPORTIONAL_NAVIGATION -> proportionalNavigationGuidance(
                projectile,
                position,
                orientation,
                velocity,
                properties
            );
            case DIRECTION_CONTROL -> directionControlGuidance(projectile, orientation, properties);
            case RAY_LINE_CONTROL -> rayLineControlGuidance(projectile, position, orientation, velocity, properties);
        };

        // The autopilot works on body-frame quantities, which is why the inverse rotation and
        // local angular velocity are passed in.
        FlapCommand flapCommand = autopilotCommand(inverse, localAngularVelocity, guidance, properties);
        Accumulator flaps = flapDynamics(
            orientation,
            velocity,
            angularVelocity,
            mass,
            inertia,
            properties,
            flapCommand
        );
        linearAcceleration.add(flaps.linearAcceleration());
        angularAcceleration.add(flaps.angularAcceleration());
        return new Dynamics(linearAcceleration, angularAcceleration);
    }

    /**
     * Steers by proportional navigation toward the target position and velocity stored on the
     * projectile. When the target is within 1e-4 of the rocket, the line of sight is undefined, so
     * it falls back to direction control.
     */
    private static GuidanceCommand proportionalNavigationGuidance(
        ProjectileInstance projectile,
        Vector3d position,
        Quaterniondc orientation,
        Vector3d velocity,
        MunitionPropertyComponents.GuidedRocketMotionProperties properties
    ) {
        Vector3d target = MunitionProjectileUtil.toJoml(projectile.get(FuzedShellData.GUIDANCE_TARGET_POSITION));
        Vector3d targetVelocity = MunitionProjectileUtil.toJoml(projectile.get(FuzedShellData.GUIDANCE_TARGET_VELOCITY));
        Vector3d range = new Vector3d(target).sub(position);
        double rangeSquared = range.lengthSquared();
        if (rangeSquared < EPSILON) {
            return directionControlGuidance(projectile, orientation, properties);
        }

        Vector3d forwardWorld = orientation.transform(new Vector3d(LOCAL_FORWARD));
        Vector3d rangeDirection = MunitionProjectileUtil.safeDirection(range, forwardWorld);
        Vector3d relativeVelocity = new Vector3d(targetVelocity).sub(velocity);
        // Strength is floored at zero, so a negative value switches guidance off instead of
        // reversing it.
        double strength = Math.max(0.0D, projectile.get(FuzedShellData.GUIDANCE_STRENGTH));
        // The line-of-sight rotation rate is range × relativeVelocity / |range|². For example,
        // range (10,0,0) and relative velocity (0,0,1) give (0,-10,0)/100 = (0,-0.1,0), which is
        // then scaled by the navigation gain and strength.
        Vector3d losRate = new Vector3d(range).cross(relativeVelocity).mul(1.0D / rangeSquared);
        Vector3d desiredAngularVelocity = new Vector3d(losRate)
            .mul(properties.proportionalNavigationGain() * strength);
        return new GuidanceCommand(rangeDirection, desiredAngularVelocity, strength);
    }

    /**
     * Turns the nose toward a stored world direction, with the current nose direction passed to
     * safeDirection as the fallback.
     */
    private static GuidanceCommand directionControlGuidance(
        ProjectileInstance projectile,
        Quaterniondc orientation,
        MunitionPropertyComponents.GuidedRocketMotionProperties properties
    ) {
        Vec3 targetDirection = projectile.get(FuzedShellData.GUIDANCE_TARGET_DIRECTION);
        Vector3dc fallback = orientation.transform(new Vector3d(LOCAL_FORWARD));
        Vector3dc worldDirection = MunitionProjectileUtil.safeDirection(
            MunitionProjectileUtil.toJoml(targetDirection),
            fallback
        );
        double strength = Math.max(0.0D, projectile.get(FuzedShellData.GUIDANCE_STRENGTH));
        // The cross product nose × direction points along the axis that swings the nose toward the
        // target. It shrinks to zero when the two are aligned or exactly opposite.
        Vector3d desiredAngularVelocity = new Vector3d(fallback)
            .cross(worldDirection)
            .mul(properties.guidanceGain() * strength);
        return new GuidanceCommand(new Vector3d(worldDirection), desiredAngularVelocity, strength);
    }

    /**
     * Steers toward a point a little ahead on a guidance ray, so the rocket closes on the line
     * while moving along it. When that point coincides with the rocket, it falls back to direction
     * control.
     */
    private static GuidanceCommand rayLineControlGuidance(
        ProjectileInstance projectile,
        Vector3dc position,
        Quaterniondc orientation,
        Vector3dc velocity,
        MunitionPropertyComponents.GuidedRocketMotionProperties properties
    ) {
        Vector3d fallback = orientation.transform(new Vector3d(LOCAL_FORWARD));
        Vector3d aimRange = rayLineAimRange(projectile, position, orientation, velocity, properties);
        if (aimRange.lengthSquared() < EPSILON) {
            return directionControlGuidance(projectile, orientation, properties);
        }

        Vector3d worldDirection = MunitionProjectileUtil.safeDirection(aimRange, fallback);
        double strength = Math.max(0.0D, projectile.get(FuzedShellData.GUIDANCE_STRENGTH));
        Vector3d desiredAngularVelocity = new Vector3d(fallback)
            .cross(worldDirection)
            .mul(properties.guidanceGain() * strength);
        return new GuidanceCommand(worldDirection, desiredAngularVelocity, strength);
    }

    /**
     * Projects the rocket onto the ray, adds a speed-based lookahead, and returns the vector from
     * the rocket to that point. For example, origin (0,0,0), direction (1,0,0), position (5,2,0),
     * speed 1, lookahead ticks 3 and limits [2,10] give an aim point of (8,0,0) and a result of
     * (3,-2,0).
     */
    private static Vector3d rayLineAimRange(
        ProjectileInstance projectile,
        Vector3dc position,
        Quaterniondc orientation,
        Vector3dc velocity,
        MunitionPropertyComponents.GuidedRocketMotionProperties properties
    ) {
        Vector3d fallback = orientation.transform(new Vector3d(LOCAL_FORWARD));
        Vector3d rayOrigin = MunitionProjectileUtil.toJoml(projectile.get(FuzedShellData.GUIDANCE_RAY_ORIGIN));
        Vector3d rayDirection = MunitionProjectileUtil.safeDirection(
            MunitionProjectileUtil.toJoml(projectile.get(FuzedShellData.GUIDANCE_RAY_DIRECTION)),
            fallback
        );
        Vector3d fromOrigin = new Vector3d(position).sub(rayOrigin);
        // Negative projections are clamped to zero, so a rocket behind the ray origin aims forward
        // from the origin itself.
        double alongRay = Math.max(0.0D, fromOrigin.dot(rayDirection));
        double speed = Math.max(velocity.length(), Math.abs(velocity.dot(rayDirection)));
        // If minLineLookahead exceeds maxLineLookahead, the minimum wins, because Math.max is
        // applied last.
        double lookahead = clamp(
            speed * properties.lineLookaheadTicks(),
            properties.minLineLookahead(),
            properties.maxLineLookahead()
        );
        return rayOrigin.fma(alongRay + lookahead, rayDirection).sub(position);
    }

    /**
     * Blends the attitude error (nose × target direction, in the body frame) with the error
     * between the wanted and the current body rates. The y components drive yaw and the negated x
     * components drive pitch. All three controllers scale both attitude gain and wanted rate by
     * strength, so at zero strength only the damping of the current pitch and yaw spin remains.
     */
    private static FlapCommand autopilotCommand(
        Quaterniondc inverse,
        Vector3d localAngularVelocity,
        GuidanceCommand guidance,
        MunitionPropertyComponents.GuidedRocketMotionProperties properties
    ) {
        Vector3d targetDirectionLocal = inverse.transform(guidance.targetDirectionWorld(), new Vector3d());
        Vector3d attitudeErrorLocal = new Vector3d(LOCAL_FORWARD).cross(targetDirectionLocal);
        Vector3d desiredAngularVelocityLocal = inverse.transform(guidance.desiredAngularVelocityWorld(), new Vector3d());
        Vector3d rateErrorLocal = desiredAngularVelocityLocal.sub(localAngularVelocity, new Vector3d());
        double attitudeGain = properties.attitudeGain() * guidance.strength();
        double yaw = attitudeGain * attitudeErrorLocal.y + properties.rateGain() * rateErrorLocal.y;
        double pitch = -(attitudeGain * attitudeErrorLocal.x) - properties.rateGain() * rateErrorLocal.x;
        // The resulting FlapCommand carries yaw in x and pitch in y, both in radians.
        return clampCommand(yaw, pitch, properties);
    }

    /**
     * Places one flap pair for each control axis: one flap at half the length forward and one at
     * 1.1 times that behind the centre. The rear flap takes the negated angle. The x pair has
     * normals along body x, rotated about body y; the y pair has normals along body y, rotated
     * about negative x. All their forces and torques add into one accumulator.
     */
    private static Accumulator flapDynamics(
        Quaterniond orientation,
        Vector3d velocity,
        Vector3d angularVelocity,
        double mass,
        double inertia,
        MunitionPropertyComponents.GuidedRocketMotionProperties properties,
        FlapCommand command
    ) {
        Accumulator accumulator = new Accumulator();
        double halfLength = properties.length() * 0.5D;
        applyFlap(
            accumulator,
            orientation,
            velocity,
            angularVelocity,
            mass,
            inertia,
            properties,
            new Vector3d(0.0D, 0.0D, halfLength),
            new Vector3d(1.0D, 0.0D, 0.0D),
            new Vector3d(0.0D, 1.0D, 0.0D),
            command.x()
        );
        applyFlap(
            accumulator,
            orientation,
            velocity,
            angularVelocity,
            mass,
            inertia,
            properties,
            new Vector3d(0.0D, 0.0D, -halfLength * 1.1D),
            new Vector3d(1.0D, 0.0D, 0.0D),
            new Vector3d(0.0D, 1.0D, 0.0D),
            -command.x()
        );
        applyFlap(
            accumulator,
            orientation,
            velocity,
            angularVelocity,
            mass,
            inertia,
            properties,
            new Vector3d(0.0D, 0.0D, halfLength),
            new Vector3d(0.0D, 1.0D, 0.0D),
            new Vector3d(-1.0D, 0.0D, 0.0D),
            command.y()
        );
        applyFlap(
            accumulator,
            orientation,
            velocity,
            angularVelocity,
            mass,
            inertia,
            properties,
            new Vector3d(0.0D, 0.0D, -halfLength * 1.1D),
            new Vector3d(0.0D, 1.0D, 0.0D),
            new Vector3d(-1.0D, 0.0D, 0.0D),
            -command.y()
        );
        return accumulator;
    }

    /**
     * Models one flat flap in world space. The local airflow is velocity plus ω × r. It returns
     * early, adding nothing, when the normal, the airflow, or the airflow's in-plane part is near
     * zero.
     */
    private static void applyFlap(
        Accumulator accumulator,
        Quaterniond orientation,
        Vector3d velocity,
        Vector3d angularVelocity,
        double mass,
        double inertia,
        MunitionPropertyComponents.GuidedRocketMotionProperties properties,
        Vector3d centerLocal,
        Vector3d baseNormalLocal,
        Vector3d angleAxisLocal,
        double angle
    ) {
        Vector3d radiusWorld = orientation.transform(new Vector3d(centerLocal));
        Vector3d normalLocal = new Vector3d(baseNormalLocal)
            .rotateAxis(angle, angleAxisLocal.x, angleAxisLocal.y, angleAxisLocal.z);
        Vector3d normalWorld = orientation.transform(normalLocal);
        if (normalWorld.lengthSquared() < EPSILON) {
            return;
        }
        normalWorld.normalize();

        Vector3d velocityAtFlap = new Vector3d(velocity).add(new Vector3d(angularVelocity).cross(radiusWorld));
        if (velocityAtFlap.lengthSquared() < EPSILON) {
            return;
        }
        Vector3d projectedVelocity = new Vector3d(velocityAtFlap).sub(
            new Vector3d(normalWorld).mul(normalWorld.dot(velocityAtFlap))
        );
        if (projectedVelocity.lengthSquared() < EPSILON) {
            return;
        }

        Vector3d projectedDirection = projectedVelocity.normalize(new Vector3d());
        // The angle between the airflow and its in-plane part is at most π/2. It is negated when
        // the airflow has a positive component along the normal, so the sign tells which face the
        // air strikes.
        double attackAngle = projectedDirection.angle(velocityAtFlap)
            * -Math.signum(normalWorld.dot(velocityAtFlap));
        Vector3d liftDirection = tangent(normalWorld, velocityAtFlap);
        if (liftDirection.lengthSquared() < EPSILON) {
            return;
        }
        liftDirection.normalize();
        Vector3d dragDirection = new Vector3d(velocityAtFlap).negate().normalize();

        // Lift follows sin(2α) and drag follows 1 − cos(2α): at α = 0 both are zero, and at 45°
        // both factors are 1. Lift uses the squared in-plane speed, while drag uses the full
        // squared speed.
        double liftScale = properties.flapLift()
            * FLAP_FORCE_SCALE
            * Math.sin(2.0D * attackAngle)
            * projectedVelocity.lengthSquared();
        double dragScale = properties.flapDrag()
            * FLAP_FORCE_SCALE
            * (1.0D - Math.cos(2.0D * attackAngle))
            * velocityAtFlap.lengthSquared();
        // The lift direction is the part of the normal perpendicular to the airflow, and drag
        // opposes the airflow.
        Vector3d force = liftDirection.mul(liftScale, new Vector3d())
            .add(dragDirection.mul(dragScale, new Vector3d()));
        // Adds into the accumulator's own vectors in place. Torque is r × F divided by a single
        // scalar inertia, treating the body as a sphere.
        accumulator.linearAcceleration().fma(1.0D / mass, force);
        Vector3d torque = new Vector3d(radiusWorld).cross(force);
        accumulator.angularAcceleration().fma(1.0D / inertia, torque);
    }

    /**
     * Rotates by |ω|·dt about the ω axis, multiplied on the left so ω is read in world space. For
     * example, ω (0,0.2,0) with dt 0.5 turns 0.1 rad about world y. The result is normalized to
     * stop numerical drift, and near-zero spin returns a normalized copy.
     */
    private static Quaterniond integrateOrientation(
        Quaterniond orientation,
        Vector3d angularVelocity,
        double scale
    ) {
        double angularSpeed = angularVelocity.length();
        if (angularSpeed < EPSILON) {
            return new Quaterniond(orientation).normalize();
        }

        double angle = angularSpeed * scale;
        Vector3d axis = new Vector3d(angularVelocity).mul(1.0D / angularSpeed);
        return new Quaterniond()
            .rotationAxis(angle, axis.x, axis.y, axis.z)
            .mul(orientation)
            .normalize();
    }

    /**
     * Returns the part of vector perpendicular to projectedOnto, or a zero vector when
     * projectedOnto is near zero.
     */
    private static Vector3d tangent(Vector3dc vector, Vector3dc projectedOnto) {
        double lengthSquared = projectedOnto.lengthSquared();
        if (lengthSquared < EPSILON) {
            return new Vector3d();
        }
        Vector3d projection = new Vector3d(projectedOnto).mul(vector.dot(projectedOnto) / lengthSquared);
        return new Vector3d(vector).sub(projection);
    }

    private static FlapCommand clampCommand(
        double x,
        double y,
        MunitionPropertyComponents.GuidedRocketMotionProperties properties
    ) {
        double limit = Math.toRadians(properties.maxFlapAngleDegrees());
        return new FlapCommand(clamp(x, limit), clamp(y, limit));
    }

    /**
     * Clamps symmetrically to ±|maxMagnitude|, so a negative limit acts like its positive value.
     */
    private static double clamp(double value, double maxMagnitude) {
        double limit = Math.abs(maxMagnitude);
        return Math.max(-limit, Math.min(limit, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Selects which guidance routine dynamics uses on every substep.
     */
    public enum Controller {
        PROPORTIONAL_NAVIGATION,
        DIRECTION_CONTROL,
        RAY_LINE_CONTROL
    }

    private record Dynamics(
        Vector3d linearAcceleration,
        Vector3d angularAcceleration
    ) {
        private Dynamics {
            linearAcceleration = Objects.requireNonNull(linearAcceleration, "linearAcceleration");
            angularAcceleration = Objects.requireNonNull(angularAcceleration, "angularAcceleration");
        }
    }

    /**
     * Starts as two zero vectors, which each applyFlap call adds into in place.
     */
    private record Accumulator(
        Vector3d linearAcceleration,
        Vector3d angularAcceleration
    ) {
        private Accumulator() {
            this(new Vector3d(), new Vector3d());
        }
    }

    private record FlapCommand(
        double x,
        double y
    ) {
    }

    private record GuidanceCommand(
        Vector3dc targetDirectionWorld,
        Vector3dc desiredAngularVelocityWorld,
        double strength
    ) {
        private GuidanceCommand {
            targetDirectionWorld = Objects.requireNonNull(targetDirectionWorld, "targetDirectionWorld");
            desiredAngularVelocityWorld = Objects.requireNonNull(desiredAngularVelocityWorld, "desiredAngularVelocityWorld");
        }
    }
}
