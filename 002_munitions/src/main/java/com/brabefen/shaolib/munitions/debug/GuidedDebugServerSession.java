/*
 * Runs server-side debug guidance for two kinds of guided missile, keeping at most one tracked
 * missile per player per kind in static maps keyed by player UUID. After register(), a listener
 * runs after every server tick. Each tracked Tau missile gets the player's eye position and view
 * direction as its guidance ray. A HellFire missile first tries to lock a body by raycasting along
 * the player's view; once locked, it is fed that body point's world position, velocity and
 * direction every tick. Entries are dropped when the player is offline or in another level, or the
 * missile is gone.
 */
package com.brabefen.shaolib.munitions.debug;

import com.brabefen.shaolib.api.projectile.ProjectileHandle;
import com.brabefen.shaolib.api.projectile.body.ProjectileBodyQueries;
import com.brabefen.shaolib.api.projectile.body.ProjectileBodyQueryServices;
import com.brabefen.shaolib.api.raycast.RaycastBlockSources;
import com.brabefen.shaolib.api.raycast.RaycastOptions;
import com.brabefen.shaolib.api.raycast.RaycastTargetMode;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.api.raycast.ShaolibHitResultType;
import com.brabefen.shaolib.api.raycast.ShaolibRaycasts;
import com.brabefen.shaolib.compat.sable.SableBodyResolver;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.guided.GuidedMissileState;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;

public final class GuidedDebugServerSession {
    /**
     * Length in blocks of the lock raycast from the player's eyes.
     */
    private static final double HELLFIRE_LOCK_DISTANCE = 500.0;
    /**
     * Hits only bodies that SableBodyResolver resolves, against live blocks, ignoring fluids.
     */
    private static final RaycastOptions BODY_LOCK_RAYCAST = RaycastOptions.builder()
            .blockSource(RaycastBlockSources.liveOnly())
            .targetMode(RaycastTargetMode.BODY_ONLY)
            .bodyResolver(SableBodyResolver.INSTANCE)
            .includeFluids(false)
            .build();

    /**
     * Player UUID to Tau missile; tracking a new missile replaces the old one.
     */
    private static final Map<UUID, ProjectileHandle<GuidedMissileState>> TAU_HANDLES = new HashMap<>();
    private static final Map<UUID, HellFireEntry> HELLFIRE_HANDLES = new HashMap<>();
    /**
     * Guards register so the tick listener is added to the event bus only once.
     */
    private static boolean registered;

    private GuidedDebugServerSession() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(GuidedDebugServerSession::tick);
    }

    public static void trackTau(ServerPlayer player, ProjectileHandle<GuidedMissileState> handle) {
        TAU_HANDLES.put(player.getUUID(), handle);
    }

    /**
     * Starts a fresh entry with no lock, so any lock from the player's previous HellFire is
     * discarded.
     */
    public static void trackHellFire(ServerPlayer player, ProjectileHandle<GuidedMissileState> handle) {
        HELLFIRE_HANDLES.put(player.getUUID(), new HellFireEntry(handle));
    }

    /**
     * Returns the missile id when the request was passed on, even if the missile is not yet armed;
     * a stale or missing handle is removed and gives an empty result.
     */
    public static OptionalLong requestTauDetonation(ServerPlayer player) {
        ProjectileHandle<GuidedMissileState> handle = TAU_HANDLES.get(player.getUUID());
        if (!isLiveForPlayer(player, handle)) {
            TAU_HANDLES.remove(player.getUUID());
            return OptionalLong.empty();
        }
        handle.state().requestDetonateIfArmed();
        return OptionalLong.of(handle.id());
    }

    public static OptionalLong requestHellFireDetonation(ServerPlayer player) {
        HellFireEntry entry = HELLFIRE_HANDLES.get(player.getUUID());
        // Removing when entry is null does nothing, so one branch covers both the untracked and
        // the dead case.
        if (entry == null || !isLiveForPlayer(player, entry.handle())) {
            HELLFIRE_HANDLES.remove(player.getUUID());
            return OptionalLong.empty();
        }
        entry.handle().state().requestDetonateIfArmed();
        return OptionalLong.of(entry.handle().id());
    }

    /**
     * Runs after each server tick, Tau first, then HellFire.
     */
    private static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        tickTau(server);
        tickHellFire(server);
    }

    private static void tickTau(MinecraftServer server) {
        Iterator<Map.Entry<UUID, ProjectileHandle<GuidedMissileState>>> iterator = TAU_HANDLES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ProjectileHandle<GuidedMissileState>> entry = iterator.next();
            // getPlayer gives null for a player who has left, which isLiveForPlayer treats as not
            // live.
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            ProjectileHandle<GuidedMissileState> handle = entry.getValue();
            if (!isLiveForPlayer(player, handle)) {
                // Removes through the iterator, so entries can be dropped while the map is being
                // walked.
                iterator.remove();
                continue;
            }
            handle.state().setGuidanceRay(player.getEyePosition(), viewDirection(player));
        }
    }

    private static void tickHellFire(MinecraftServer server) {
        Iterator<Map.Entry<UUID, HellFireEntry>> iterator = HELLFIRE_HANDLES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, HellFireEntry> mapEntry = iterator.next();
            ServerPlayer player = server.getPlayerList().getPlayer(mapEntry.getKey());
            HellFireEntry entry = mapEntry.getValue();
            if (!isLiveForPlayer(player, entry.handle())) {
                iterator.remove();
                continue;
            }
            // A lock is tried only while there is none; once set, this loop never replaces it,
            // even when the body can no longer be found.
            if (!entry.hasTarget()) {
                acquireHellFireTarget(player).ifPresent(target -> {
                    entry.setTarget(target);
                    // Shows the first 8 characters of the body UUID on the action bar.
                    player.displayClientMessage(Component.literal("HellFire lock: " + shortId(target.bodyId()))
                            .withStyle(ChatFormatting.YELLOW), true);
                });
            }
            entry.target().ifPresent(target -> updateHellFireGuidance(player, entry.handle(), target));
        }
    }

    /**
     * Casts from the eyes 500 blocks along the view; empty on a miss, a non-body hit or a hit
     * without a body id.
     */
    private static Optional<LockedBodyTarget> acquireHellFireTarget(ServerPlayer player) {
        Vec3 from = player.getEyePosition(1.0f);
        Vec3 to = from.add(viewDirection(player).scale(HELLFIRE_LOCK_DISTANCE));
        ShaolibBlockHitResult hit = ShaolibRaycasts.raycast(player.serverLevel(), from, to, BODY_LOCK_RAYCAST);
        if (hit.shaolibType() != ShaolibHitResultType.HIT || !hit.isBodyHit()) {
            return Optional.empty();
        }
        // Stores the hit point in the body's local space, so the lock follows the body as it moves
        // or turns.
        return hit.bodyId().map(bodyId -> new LockedBodyTarget(bodyId, hit.localLocation()));
    }

    private static void updateHellFireGuidance(ServerPlayer player,
                                               ProjectileHandle<GuidedMissileState> handle,
                                               LockedBodyTarget target) {
        ProjectileBodyQueries bodies = ProjectileBodyQueryServices.get();
        Vector3d local = MunitionProjectileUtil.toJoml(target.localPosition());
        Optional<Vector3d> worldPosition = bodies.modelToWorld(player.serverLevel(), target.bodyId(), local, new Vector3d());
        // If the body cannot be mapped to world space, the missile keeps whatever target values it
        // was last given.
        if (worldPosition.isEmpty()) {
            return;
        }
        Vec3 position = MunitionProjectileUtil.toVec3(worldPosition.orElseThrow());
        // A missing body velocity becomes zero, so the target is treated as still.
        Vec3 velocity = bodies.velocityAtModel(player.serverLevel(), target.bodyId(), local, new Vector3d())
                .map(MunitionProjectileUtil::toVec3)
                .orElse(Vec3.ZERO);
        GuidedMissileState state = handle.state();
        state.setTargetPosition(position);
        state.setTargetVelocity(velocity);
        // Aims from the missile's current position to the target point, falling back to the view
        // direction for a degenerate vector.
        state.setTargetDirection(MunitionProjectileUtil.safeDirection(position.subtract(handle.projectile().position()), viewDirection(player)));
    }

    /**
     * Same-level check drops a missile once it and its player are in different levels.
     */
    private static boolean isLiveForPlayer(ServerPlayer player, ProjectileHandle<?> handle) {
        return player != null && handle != null && handle.alive() && handle.level() == player.serverLevel();
    }

    private static Vec3 viewDirection(ServerPlayer player) {
        // Falls back to FORWARD if the view vector cannot be normalised.
        return MunitionProjectileUtil.safeDirection(player.getViewVector(1.0f), MunitionProjectileUtil.FORWARD);
    }

    private static String shortId(UUID id) {
        String value = id.toString();
        // Math.min guards against strings shorter than 8 characters.
        return value.substring(0, Math.min(8, value.length()));
    }

    /**
     * Body id and the hit point in that body's local coordinates.
     */
    private record LockedBodyTarget(UUID bodyId, Vec3 localPosition) {
    }

    /**
     * Mutable per-player HellFire record; target stays null until a lock succeeds.
     */
    private static final class HellFireEntry {
        private final ProjectileHandle<GuidedMissileState> handle;
        private LockedBodyTarget target;

        private HellFireEntry(ProjectileHandle<GuidedMissileState> handle) {
            this.handle = handle;
        }

        private ProjectileHandle<GuidedMissileState> handle() {
            return handle;
        }

        private boolean hasTarget() {
            return target != null;
        }

        private Optional<LockedBodyTarget> target() {
            return Optional.ofNullable(target);
        }

        private void setTarget(LockedBodyTarget target) {
            this.target = target;
        }
    }
}
