/*
 * Buffers impulses from projectiles hitting Sable bodies and applies them once per server tick.
 * enqueue filters out ground targets, non-finite values and negligible impulses, then adds the
 * rest to a concurrent queue. After each server tick the queue is drained: the level and sub-level
 * are looked up, and world point and impulse are moved into the body's frame and applied to its
 * rigid body. Impulses whose level, body or handle is gone by then are dropped silently.
 */
package com.brabefen.shaolib.compat.sable;

import com.brabefen.shaolib.api.projectile.body.ProjectileBodyIds;
import com.brabefen.shaolib.api.projectile.body.impulse.ProjectileBodyImpulse;
import com.brabefen.shaolib.api.projectile.body.impulse.ProjectileBodyImpulseQueue;
import com.brabefen.shaolib.api.projectile.body.impulse.ProjectileBodyImpulseQueues;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.JOMLConversion;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.LevelPoseProviderExtension;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Objects;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;

public final class SableProjectileBodyImpulseQueue implements ProjectileBodyImpulseQueue {
    public static final SableProjectileBodyImpulseQueue INSTANCE = new SableProjectileBodyImpulseQueue();
    /**
     * Compared with squared length, so it rejects impulses of magnitude 1e-6 or less.
     */
    private static final double MIN_IMPULSE_SQR = 1.0e-12D;

    /**
     * A lock-free queue lets enqueue run without the lock that guards registration while the tick
     * handler polls.
     */
    private final Queue<ProjectileBodyImpulse> pending = new ConcurrentLinkedQueue<>();
    /**
     * Read and written only inside the synchronized registerInternal.
     */
    private boolean registered;

    private SableProjectileBodyImpulseQueue() {
    }

    /**
     * Hooks the tick listener first, then publishes this instance as the active queue; repeat
     * calls add no second listener.
     */
    public static void register() {
        INSTANCE.registerInternal();
        ProjectileBodyImpulseQueues.set(INSTANCE);
    }

    @Override
    public boolean enqueue(final ProjectileBodyImpulse impulse) {
        // Returns false for rejected impulses; otherwise it returns the result of offer, which on
        // this unbounded queue is true.
        ProjectileBodyImpulseQueue.validate(impulse);
        final double lengthSqr = impulse.worldImpulse().lengthSqr();
        if (ProjectileBodyIds.isGround(impulse.bodyId())
                || !Double.isFinite(lengthSqr)
                || lengthSqr <= MIN_IMPULSE_SQR
                || !isFinite(impulse.worldPoint())
                || !isFinite(impulse.worldImpulse())) {
            return false;
        }
        return pending.offer(impulse);
    }

    private synchronized void registerInternal() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(this::serverTick);
    }

    /**
     * Runs on the post-tick event and polls until the queue is empty, so impulses added during the
     * drain are applied in the same pass.
     */
    private void serverTick(final ServerTickEvent.Post event) {
        final MinecraftServer server = event.getServer();
        ProjectileBodyImpulse impulse;
        while ((impulse = this.pending.poll()) != null) {
            apply(server, impulse);
        }
    }

    private static void apply(final MinecraftServer server, final ProjectileBodyImpulse impulse) {
        final ServerLevel level = server.getLevel(impulse.dimension());
        if (level == null) {
            return;
        }

        final ServerSubLevel subLevel = subLevel(level, impulse.bodyId());
        if (subLevel == null) {
            return;
        }

        final RigidBodyHandle handle = RigidBodyHandle.of(subLevel);
        if (handle == null || !handle.isValid()) {
            return;
        }

        final Pose3dc pose = pose(level, subLevel);
        final Vector3d localPoint = pose.transformPositionInverse(JOMLConversion.toJOML(impulse.worldPoint()), new Vector3d());
        // The point uses the full inverse transform, while the impulse is a direction and goes
        // through the normal inverse transform.
        final Vector3d localImpulse = pose.transformNormalInverse(JOMLConversion.toJOML(impulse.worldImpulse()), new Vector3d());
        handle.applyImpulseAtPoint(localPoint, localImpulse);
    }

    private static Pose3dc pose(final ServerLevel level, final ServerSubLevel subLevel) {
        // Same pose choice as the raycast resolver, so impulses land in the frame used for hits.
        if (level instanceof final LevelPoseProviderExtension extension) {
            return extension.sable$getPose(subLevel);
        }
        return subLevel.logicalPose();
    }

    private static boolean isFinite(final Vec3 vector) {
        return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    /**
     * Returns null when the level has no sub-level container or the UUID maps to a removed or
     * non-server sub-level.
     */
    private static ServerSubLevel subLevel(final ServerLevel level, final UUID bodyId) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(bodyId, "bodyId");

        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }

        final SubLevel subLevel = container.getSubLevel(bodyId);
        if (!(subLevel instanceof final ServerSubLevel serverSubLevel) || serverSubLevel.isRemoved()) {
            return null;
        }
        return serverSubLevel;
    }
}
