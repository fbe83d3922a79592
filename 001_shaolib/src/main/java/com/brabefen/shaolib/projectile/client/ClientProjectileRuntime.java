/*
 * Keeps the client's copy of every projectile the server announces, keyed by id, and drives each
 * one through its registered behaviour. Packet handlers installed by register add entries on
 * spawn, correct position and data on motion and data packets, and drop entries on removal. The
 * client tick event advances and expires entries, and the render event draws them after entities.
 * Entries are kept for all dimensions, but ticking, rendering and every callback except
 * createState run only for projectiles in the player's current dimension. Without a client level,
 * spawn packets are ignored and the next tick clears all entries.
 */
package com.brabefen.shaolib.projectile.client;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileOrientationSync;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ProjectileTypes;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataValue;
import com.brabefen.shaolib.projectile.network.ClientboundProjectileDataPayload;
import com.brabefen.shaolib.projectile.network.ClientboundProjectileMotionPayload;
import com.brabefen.shaolib.projectile.network.ClientboundProjectileRemovePayload;
import com.brabefen.shaolib.projectile.network.ClientboundProjectileSpawnPayload;
import com.brabefen.shaolib.projectile.network.ProjectileClientPacketHandler;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientProjectileRuntime {
    /**
     * Squared threshold of 4 blocks (16.0), so the test can use lengthSqr without a square root.
     * Larger errors jump straight to the server position.
     */
    private static final double SNAP_DISTANCE_SQ = 4.0D * 4.0D;
    /**
     * Fraction of the position error closed per non-snapping motion packet. For example, an error
     * of 2.0 moves the projectile 0.7, leaving 1.3.
     */
    private static final double SOFT_CORRECTION = 0.35D;
    /**
     * Concurrent map, so tick can remove expired entries and packets can add or remove entries
     * without ConcurrentModificationException.
     */
    private static final ConcurrentMap<Long, Entry> PROJECTILES = new ConcurrentHashMap<>();

    private ClientProjectileRuntime() {}

    /**
     * Each call installs the packet handlers and adds another tick and render listener, so a
     * second call would tick and render every projectile twice.
     */
    public static void register() {
        ProjectileClientPacketHandler.install(
                ClientProjectileRuntime::acceptSpawn,
                ClientProjectileRuntime::acceptMotion,
                ClientProjectileRuntime::acceptData,
                ClientProjectileRuntime::acceptRemove
        );
        NeoForge.EVENT_BUS.addListener(ClientProjectileRuntime::tick);
        NeoForge.EVENT_BUS.addListener(ClientProjectileRuntime::render);
    }

    public static Optional<ProjectileInstance> get(final long projectileId) {
        // Empty for unknown ids, including projectiles that were already removed or expired.
        return Optional.ofNullable(PROJECTILES.get(projectileId)).map(Entry::projectile);
    }

    public static List<ProjectileInstance> activeProjectiles() {
        // Snapshot across all dimensions; later spawns or removals do not change the returned
        // list.
        return List.copyOf(PROJECTILES.values().stream().map(Entry::projectile).toList());
    }

    private static void acceptSpawn(final ClientboundProjectileSpawnPayload payload) {
        final Optional<ClientProjectileContext> context = context();
        if (context.isEmpty()) {
            return;
        }
        // An id with no registered ProjectileType throws, so the client must know every type the
        // server sends.
        final ProjectileType type = ProjectileTypes.get(payload.typeId())
                .orElseThrow(() -> new IllegalStateException("Unknown projectile type: " + payload.typeId()));
        final ProjectileInstance projectile = new ProjectileInstance(
                payload.projectileId(),
                type,
                payload.dimensionId(),
                payload.position(),
                payload.velocity()
        );
        // Takes the server's age so that the expiry test in tick matches the server's lifetime.
        projectile.setAgeTicks(payload.ageTicks());
        // For NONE types the instance keeps its initial orientation.
        if (type.orientationSync() != ProjectileOrientationSync.NONE) {
            projectile.applyOrientation(payload.orientation());
            projectile.setAngularVelocity(payload.angularVelocity());
        }
        projectile.applyEmbeddedState(payload.embeddedState());
        projectile.applyData(payload.data());
        // The behaviour and its state are fixed for the entry's lifetime; registering a new
        // behaviour later does not affect existing projectiles.
        final ClientProjectileBehavior<?> behavior = clientBehavior(projectile);
        final ClientProjectileState state = ClientProjectileBehaviors.createState(behavior, context.orElseThrow(), projectile);
        final Entry entry = new Entry(projectile, behavior, state);
        // A repeated spawn for the same id replaces the old entry without calling onRemove for it.
        PROJECTILES.put(projectile.id(), entry);
        // The entry is stored for any dimension, but onSpawn runs only for the current one. A
        // projectile that comes into view after a dimension change never receives onSpawn.
        if (isInCurrentDimension(context.orElseThrow(), projectile)) {
            ClientProjectileBehaviors.onSpawn(behavior, context.orElseThrow(), projectile, state);
        }
    }

    private static void acceptMotion(final ClientboundProjectileMotionPayload payload) {
        final Entry entry = PROJECTILES.get(payload.projectileId());
        if (entry == null) {
            return;
        }
        final ProjectileInstance projectile = entry.projectile();
        final Vec3 correction = payload.position().subtract(projectile.position());
        // Example: an error of (3,0,0) has lengthSqr 9, which is under 16, so the projectile moves
        // 1.05 toward the target; an error of (5,0,0) has lengthSqr 25 and snaps.
        if (payload.snap() || correction.lengthSqr() > SNAP_DISTANCE_SQ) {
            projectile.setPosition(payload.position());
        } else {
            projectile.setPosition(projectile.position().add(correction.scale(SOFT_CORRECTION)));
        }
        // Velocity is always replaced outright, unlike position.
        projectile.setVelocity(payload.velocity());
        // Only MOVEMENT types take orientation from motion packets; other modes are not updated
        // here.
        if (projectile.type().orientationSync() == ProjectileOrientationSync.MOVEMENT) {
            projectile.applyOrientation(payload.orientation());
            projectile.setAngularVelocity(payload.angularVelocity());
        }
        projectile.applyEmbeddedState(payload.embeddedState());
        // Age only moves forward, so a late packet carrying an older age cannot rewind the
        // client's count.
        if (payload.ageTicks() > projectile.ageTicks()) {
            projectile.setAgeTicks(payload.ageTicks());
        }
        final List<ProjectileDataValue> entries = payload.data();
        // When the packet carries data, onDataSync fires before onMotionSync.
        if (!entries.isEmpty()) {
            projectile.applyData(entries);
            context().filter(clientContext -> isInCurrentDimension(clientContext, projectile))
                    .ifPresent(clientContext -> ClientProjectileBehaviors.onDataSync(entry.behavior(), clientContext, projectile, entry.state(), entries));
        }
        context().filter(clientContext -> isInCurrentDimension(clientContext, projectile)).ifPresent(clientContext -> ClientProjectileBehaviors.onMotionSync(
                entry.behavior(), clientContext, projectile, entry.state(), payload.snap()
        ));
    }

    private static void acceptData(final ClientboundProjectileDataPayload payload) {
        final Entry entry = PROJECTILES.get(payload.projectileId());
        // A packet whose type id differs from the stored projectile's is dropped, so its data
        // never reaches this behaviour.
        if (entry == null || !entry.projectile().type().id().equals(payload.typeId())) {
            return;
        }
        final ProjectileInstance projectile = entry.projectile();
        final List<ProjectileDataValue> entries = payload.data();
        projectile.applyData(entries);
        context().filter(clientContext -> isInCurrentDimension(clientContext, projectile))
                .ifPresent(clientContext -> ClientProjectileBehaviors.onDataSync(entry.behavior(), clientContext, projectile, entry.state(), entries));
    }

    private static void acceptRemove(final ClientboundProjectileRemovePayload payload) {
        // The entry is removed first, so later packets for this id find nothing; onRemove runs
        // only for the current dimension.
        final Entry entry = PROJECTILES.remove(payload.projectileId());
        if (entry != null) {
            final ProjectileInstance projectile = entry.projectile();
            context().filter(clientContext -> isInCurrentDimension(clientContext, projectile))
                    .ifPresent(clientContext -> ClientProjectileBehaviors.onRemove(entry.behavior(), clientContext, projectile, entry.state(), payload.reason()));
        }
    }

    private static void tick(final ClientTickEvent.Post event) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            // With no client level, every entry is dropped without onRemove callbacks.
            PROJECTILES.clear();
            return;
        }
        final String currentDimension = minecraft.level.dimension().location().toString();
        // Iterates over a copy because removeClientOnly may remove entries during the loop.
        for (final Entry entry : List.copyOf(PROJECTILES.values())) {
            final ProjectileInstance projectile = entry.projectile();
            // Only projectiles in the current client dimension are ticked.
            if (!projectile.dimensionId().equals(currentDimension)) {
                continue;
            }
            // beginTick runs before the behaviour tick and advanceAge after it, so each processed
            // tick is counted once.
            projectile.beginTick();
            ClientProjectileBehaviors.tick(entry.behavior(), new ClientProjectileContext(minecraft, minecraft.level), projectile, entry.state());
            projectile.advanceAge();
            // Allows 200 ticks beyond the type's lifetime. With maxLifetimeTicks of 100, the entry
            // is dropped on the tick its age reaches 301.
            if (projectile.ageTicks() > projectile.type().maxLifetimeTicks() + 200) {
                removeClientOnly(entry, "client_expired");
            }
        }
    }

    private static void render(final RenderLevelStageEvent event) {
        // Draws once per frame at the AFTER_ENTITIES stage; every other stage returns immediately.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        final String currentDimension = minecraft.level.dimension().location().toString();
        final MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        final Vec3 camera = event.getCamera().getPosition();
        final ClientProjectileRenderContext renderContext = new ClientProjectileRenderContext(
                minecraft,
                minecraft.level,
                event.getPoseStack(),
                buffers,
                camera,
                event.getPartialTick().getGameTimeDeltaPartialTick(false)
        );
        for (final Entry entry : PROJECTILES.values()) {
            final ProjectileInstance projectile = entry.projectile();
            // Only projectiles in the current client dimension are rendered.
            if (!projectile.dimensionId().equals(currentDimension)) {
                continue;
            }
            ClientProjectileBehaviors.render(entry.behavior(), renderContext, projectile, entry.state());
        }
        // Flushes the shared buffer source once, after all projectiles have drawn, so their
        // geometry is submitted at this stage.
        buffers.endBatch();
    }

    private static void removeClientOnly(final Entry entry, final String reason) {
        final ProjectileInstance projectile = entry.projectile();
        // The two-argument remove deletes only if the map still holds this exact entry. A
        // projectile that a packet removed or respawned in the meantime is left alone and gets no
        // second onRemove.
        if (PROJECTILES.remove(projectile.id(), entry)) {
            context().filter(clientContext -> isInCurrentDimension(clientContext, projectile))
                    .ifPresent(clientContext -> ClientProjectileBehaviors.onRemove(entry.behavior(), clientContext, projectile, entry.state(), reason));
        }
    }

    /**
     * Builds a fresh context on each call; empty when the client has no level.
     */
    private static Optional<ClientProjectileContext> context() {
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = minecraft.level;
        if (level == null) {
            return Optional.empty();
        }
        return Optional.of(new ClientProjectileContext(minecraft, level));
    }

    private static ClientProjectileBehavior<?> clientBehavior(final ProjectileInstance projectile) {
        // Resolved once at spawn; unregistered types get DEFAULT.
        return ClientProjectileBehaviors.get(projectile.type().id());
    }

    /**
     * Compares the projectile's dimension string with the level's dimension location in string
     * form, so both sides must use the same id format.
     */
    private static boolean isInCurrentDimension(
            final ClientProjectileContext context,
            final ProjectileInstance projectile
    ) {
        // Checked before dispatching spawn, motion, data and removal callbacks to profiles.
        return projectile.dimensionId().equals(context.level().dimension().location().toString());
    }

    private record Entry(
            ProjectileInstance projectile,
            ClientProjectileBehavior<?> behavior,
            ClientProjectileState state
    ) {
        /**
         * Rejects nulls so that dispatch never needs to check the behaviour or state.
         */
        private Entry {
            projectile = Objects.requireNonNull(projectile, "projectile");
            behavior = Objects.requireNonNull(behavior, "behavior");
            state = Objects.requireNonNull(state, "state");
        }
    }
}
