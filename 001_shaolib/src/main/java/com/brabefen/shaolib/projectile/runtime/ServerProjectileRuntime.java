/*
 * Keeps every live server-side projectile in a static map keyed by id and drives them from the
 * server tick event. spawn and restore each build an Entry that pairs the projectile instance with
 * its type, its level and the state that type creates, store it, and broadcast a spawn payload to
 * all players in that dimension. Each post-tick pass advances every entry, removes dead, fallen or
 * expired projectiles, and sends motion and reliable-delta data payloads. Removal runs the type's
 * onRemove hook, clears transients and broadcasts a remove payload. Ticking and clearing happen
 * only once register has added the two listeners.
 */
package com.brabefen.shaolib.projectile.runtime;

import com.brabefen.shaolib.api.projectile.ProjectileHandle;
import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileOrientationSync;
import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.shaolib.api.projectile.ProjectileSpawnInitializer;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataValue;
import com.brabefen.shaolib.api.projectile.data.ProjectileSerializationContext;
import com.brabefen.shaolib.api.projectile.data.ProjectileSyncPolicy;
import com.brabefen.shaolib.api.projectile.transientdata.ProjectileTransients;
import com.brabefen.shaolib.projectile.network.ClientboundProjectileDataPayload;
import com.brabefen.shaolib.projectile.network.ClientboundProjectileMotionPayload;
import com.brabefen.shaolib.projectile.network.ClientboundProjectileRemovePayload;
import com.brabefen.shaolib.projectile.network.ClientboundProjectileSpawnPayload;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;

public final class ServerProjectileRuntime {
    /**
     * A projectile counts as active only while its id maps here. The tick pass iterates a copy, so
     * removals during a pass don't disturb iteration.
     */
    private static final ConcurrentMap<Long, Entry<?>> PROJECTILES = new ConcurrentHashMap<>();
    /**
     * Next id to hand out: spawn wraps it to 0 after Long.MAX_VALUE, and restore raises it above
     * any loaded id.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong();

    private ServerProjectileRuntime() {
    }

    /**
     * The listeners are bound to ServerTickEvent.Post and ServerStoppedEvent through the parameter
     * types of the referenced methods.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(ServerProjectileRuntime::tick);
        NeoForge.EVENT_BUS.addListener(ServerProjectileRuntime::clear);
    }

    public static <S extends ProjectileServerState> ProjectileHandle<S> spawn(
            ServerLevel level,
            ProjectileType<S> type,
            Vec3 position,
            Vec3 velocity
    ) {
        // Delegates with ProjectileSpawnInitializer.none() as the initializer.
        return spawn(level, type, position, velocity, ProjectileSpawnInitializer.none());
    }

    /**
     * Order matters here. The initializer sees the bare instance before the type creates its
     * state, then the finished handle before onSpawn. The entry enters the map only after onSpawn.
     * The spawn payload is sent before dirty data is cleared.
     */
    public static <S extends ProjectileServerState> ProjectileHandle<S> spawn(
            ServerLevel level,
            ProjectileType<S> type,
            Vec3 position,
            Vec3 velocity,
            ProjectileSpawnInitializer<S> initializer
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(velocity, "velocity");
        Objects.requireNonNull(initializer, "initializer");
        // getAndUpdate returns the previous value, so the first spawn gets id 0 and leaves 1;
        // after Long.MAX_VALUE is handed out, the next id is 0.
        long id = NEXT_ID.getAndUpdate(current -> current == Long.MAX_VALUE ? 0L : current + 1L);
        ProjectileInstance projectile = new ProjectileInstance(id, type, dimensionId(level), position, velocity);
        initializer.initializeInstance(projectile);
        S state = type.createServerState(projectile, level);
        Entry<S> entry = new Entry<>(type, projectile, level, state);
        initializer.initializeHandle(entry);
        type.onSpawn(level, projectile, state);
        PROJECTILES.put(id, entry);
        sendSpawn(level, entry);
        // The spawn payload already carried allSyncedEntries, so whatever was marked dirty during
        // initialization is cleared here and not sent again as a delta on the first tick.
        projectile.data().dirtyEntriesAndClear();
        return entry;
    }

    public static Optional<ProjectileInstance> get(long projectileId) {
        // Empty when no entry is registered under the id.
        return Optional.ofNullable(PROJECTILES.get(projectileId)).map(Entry::projectile);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Optional<ProjectileHandle<?>> getHandle(long projectileId) {
        // The raw cast widens the Entry<?> to ProjectileHandle<?>, which Optional's generics would
        // not accept directly.
        return Optional.ofNullable((Entry) PROJECTILES.get(projectileId));
    }

    public static <S extends ProjectileServerState> Optional<ProjectileHandle<S>> getHandle(long projectileId, ProjectileType<S> type) {
        Objects.requireNonNull(type, "type");
        Entry<?> entry = PROJECTILES.get(projectileId);
        // The registered type must be the very same instance (reference equality), which is what
        // justifies the unchecked cast to S.
        return entry != null && entry.type() == type ? Optional.of(castEntry(entry)) : Optional.empty();
    }

    public static Collection<ProjectileInstance> activeProjectiles() {
        // A snapshot: later spawns or removals do not show up in the returned collection.
        return List.copyOf(PROJECTILES.values().stream().map(Entry::projectile).toList());
    }

    /**
     * Marks the instance discarded with the given reason before the removal hooks run. An unknown
     * id does nothing, and because the map removal is atomic, only one caller runs the hooks for a
     * given entry.
     */
    public static void remove(long projectileId, String reason) {
        var entry = PROJECTILES.remove(projectileId);
        if (entry != null) {
            entry.projectile().discard(reason);
            remove(entry, reason);
        }
    }

    /**
     * A tag that ProjectileInstance.load cannot read yields empty without touching the map; a
     * restored projectile keeps its saved id.
     */
    public static Optional<ProjectileHandle<?>> restore(ServerLevel level, CompoundTag tag) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(tag, "tag");
        var loaded = ProjectileInstance.load(tag);
        if (loaded.isEmpty()) {
            return Optional.empty();
        }
        return restoreUnchecked(level, tag, loaded.orElseThrow());
    }

    public static Optional<CompoundTag> save(ProjectileInstance projectile) {
        Objects.requireNonNull(projectile, "projectile");
        var entry = PROJECTILES.get(projectile.id());
        // Only the exact instance (==) still registered under its id is saved, so a removed or
        // stale instance returns empty.
        if (entry == null || entry.projectile() != projectile) {
            return Optional.empty();
        }
        CompoundTag tag = projectile.save();
        saveState(entry, tag);
        return Optional.of(tag);
    }

    private static void tick(ServerTickEvent.Post event) {
        // A copy is iterated so that tickEntry can remove entries mid-pass; projectiles spawned
        // during the pass wait for the next tick.
        for (var entry : List.copyOf(PROJECTILES.values())) {
            tickEntry(entry);
        }
    }

    /**
     * Drops all entries and transients at once; no onRemove hooks or remove payloads run for them.
     */
    private static void clear(ServerStoppedEvent event) {
        PROJECTILES.clear();
        ProjectileTransients.clear();
    }

    /**
     * Used on the tick path, where the instance is already discarded, so only the removal hooks
     * remain to run.
     */
    private static void removeIfPresent(long projectileId, String reason) {
        var entry = PROJECTILES.remove(projectileId);
        if (entry != null) {
            remove(entry, reason);
        }
    }

    /**
     * Runs the type hook first, then drops transients keyed by the id, then tells clients in the
     * dimension with the same reason.
     */
    private static <S extends ProjectileServerState> void remove(Entry<S> entry, String reason) {
        entry.type().onRemove(entry.level(), entry.projectile(), entry.state(), reason);
        ProjectileTransients.remove(entry.projectile().id());
        PacketDistributor.sendToPlayersInDimension(
                entry.level(),
                new ClientboundProjectileRemovePayload(entry.projectile().id(), reason)
        );
    }

    private static void sendSpawn(ServerLevel level, Entry<?> entry) {
        PacketDistributor.sendToPlayersInDimension(level, spawnPayload(level, entry.projectile()));
    }

    /**
     * Carries the full picture (age, motion, orientation per the type's sync mode, embedded state
     * and every synced data entry), so a client can build the projectile from nothing.
     */
    private static ClientboundProjectileSpawnPayload spawnPayload(ServerLevel level, ProjectileInstance projectile) {
        return new ClientboundProjectileSpawnPayload(
                projectile.type().id(),
                projectile.id(),
                projectile.dimensionId(),
                projectile.ageTicks(),
                projectile.position(),
                projectile.velocity(),
                projectile.angularVelocity(),
                orientationForSpawn(projectile),
                projectile.embeddedState(),
                projectile.data().allSyncedEntries()
        );
    }

    private static ProjectileSerializationContext serializationContext(ServerLevel level) {
        return new ProjectileSerializationContext(level.registryAccess());
    }

    /**
     * snap is true only when the motion sync was forced. MOVEMENT-policy data rides along, and its
     * dirty flags are cleared in the same step.
     */
    private static void sendMotion(ServerLevel level, ProjectileInstance projectile, boolean snap) {
        PacketDistributor.sendToPlayersInDimension(
                level,
                new ClientboundProjectileMotionPayload(
                        projectile.type().id(),
                        projectile.id(),
                        projectile.ageTicks(),
                        projectile.position(),
                        projectile.velocity(),
                        projectile.angularVelocity(),
                        orientationForMotion(projectile),
                        snap,
                        projectile.embeddedState(),
                        projectile.data().dirtyEntriesAndClear(ProjectileSyncPolicy.MOVEMENT)
                )
        );
    }

    /**
     * Orientation is included at spawn unless the type's sync mode is NONE.
     */
    private static java.util.Optional<Quaterniond> orientationForSpawn(ProjectileInstance projectile) {
        return projectile.type().orientationSync() == ProjectileOrientationSync.NONE
                ? java.util.Optional.empty()
                : projectile.orientation();
    }

    /**
     * Only the MOVEMENT sync mode resends orientation with each motion payload.
     */
    private static java.util.Optional<Quaterniond> orientationForMotion(ProjectileInstance projectile) {
        return projectile.type().orientationSync() == ProjectileOrientationSync.MOVEMENT
                ? projectile.orientation()
                : java.util.Optional.empty();
    }

    private static void sendData(ServerLevel level, ProjectileInstance projectile) {
        // Collects and clears RELIABLE_DELTA entries; when none are dirty, no packet is sent.
        List<ProjectileDataValue> entries = projectile.data().dirtyEntriesAndClear(ProjectileSyncPolicy.RELIABLE_DELTA);
        if (entries.isEmpty()) {
            return;
        }
        PacketDistributor.sendToPlayersInDimension(
                level,
                new ClientboundProjectileDataPayload(projectile.type().id(), projectile.id(), entries)
        );
    }

    private static String dimensionId(ServerLevel level) {
        // The dimension's resource location in text form, for example minecraft:overworld.
        return level.dimension().location().toString();
    }

    /**
     * Life and height are checked both before and after tickServer, since a discard from outside
     * or this tick's movement can end the projectile. Each exit goes through removeIfPresent with
     * the instance's own discard reason.
     */
    private static <S extends ProjectileServerState> void tickEntry(Entry<S> entry) {
        ProjectileInstance projectile = entry.projectile();
        ServerLevel level = entry.level();
        if (!projectile.isAlive()) {
            removeIfPresent(projectile.id(), projectile.discardReason());
            return;
        }
        if (discardBelowMinBuildHeight(level, projectile)) {
            removeIfPresent(projectile.id(), projectile.discardReason());
            return;
        }
        projectile.beginTick();
        entry.type().tickServer(level, projectile, entry.state());
        projectile.advanceAge();
        if (!projectile.isAlive()) {
            removeIfPresent(projectile.id(), projectile.discardReason());
            return;
        }
        if (discardBelowMinBuildHeight(level, projectile)) {
            removeIfPresent(projectile.id(), projectile.discardReason());
            return;
        }
        // Age must exceed maxLifetimeTicks, so a projectile whose age equals the limit still lives
        // this tick.
        if (projectile.ageTicks() > entry.type().maxLifetimeTicks()) {
            projectile.discard("expired");
            removeIfPresent(projectile.id(), projectile.discardReason());
            return;
        }
        // Motion goes out on a forced request, or whenever age is a multiple of syncIntervalTicks;
        // for example, an interval of 5 sends at ages 5, 10 and 15. The interval must be positive
        // for the modulo.
        boolean forcedMotion = projectile.consumeForceMotionSync();
        if (forcedMotion || projectile.ageTicks() % entry.type().syncIntervalTicks() == 0) {
            sendMotion(level, projectile, forcedMotion);
        }
        if (projectile.data().hasDirtyEntries(ProjectileSyncPolicy.RELIABLE_DELTA)) {
            sendData(level, projectile);
        }
    }

    private static boolean discardBelowMinBuildHeight(ServerLevel level, ProjectileInstance projectile) {
        // A y exactly at the minimum build height is kept; only positions strictly below it are
        // discarded.
        if (projectile.position().y >= level.getMinBuildHeight()) {
            return false;
        }
        projectile.discard("below_min_build_height");
        return true;
    }

    /**
     * The type writes its state into a fresh compound, which is nested under State in the instance
     * tag.
     */
    private static <S extends ProjectileServerState> void saveState(Entry<S> entry, CompoundTag tag) {
        CompoundTag stateTag = new CompoundTag();
        entry.type().save(serializationContext(entry.level()), entry.projectile(), entry.state(), stateTag);
        tag.put("State", stateTag);
    }

    private static java.util.Optional<ProjectileHandle<?>> restoreUnchecked(
            ServerLevel level,
            CompoundTag tag,
            ProjectileInstance projectile
    ) {
        // The loaded instance only knows its type as a wildcard. Casting once lets the type and
        // its state share one S, because both come from that same type object.
        return java.util.Optional.of(restoreTyped(level, tag, projectile, castType(projectile.type())));
    }

    /**
     * createServerState builds fresh state, which load then fills from the saved compound.
     */
    private static <S extends ProjectileServerState> ProjectileHandle<S> restoreTyped(
            ServerLevel level,
            CompoundTag tag,
            ProjectileInstance projectile,
            ProjectileType<S> type
    ) {
        S state = type.createServerState(projectile, level);
        // Older saves stored the state under "Behavior"
        CompoundTag stateTag = tag.contains("State", Tag.TAG_COMPOUND) ? tag.getCompound("State") : tag.getCompound("Behavior");
        type.load(serializationContext(level), projectile, state, stateTag);
        // Keeps later spawns from reusing a restored id: restoring id 41 while the counter is 10
        // sets it to 42, while a counter of 50 stays 50.
        NEXT_ID.getAndUpdate(current -> Math.max(current, projectile.id() + 1L));
        Entry<S> entry = new Entry<>(type, projectile, level, state);
        PROJECTILES.put(projectile.id(), entry);
        sendSpawn(level, entry);
        projectile.data().dirtyEntriesAndClear();
        return entry;
    }

    @SuppressWarnings("unchecked")
    private static <S extends ProjectileServerState> ProjectileType<S> castType(ProjectileType<?> type) {
        return (ProjectileType<S>) type;
    }

    @SuppressWarnings("unchecked")
    private static <S extends ProjectileServerState> Entry<S> castEntry(Entry<?> entry) {
        return (Entry<S>) entry;
    }

    /**
     * Serves both as the map value and as the public handle returned to callers; the compact
     * constructor rejects null components.
     */
    private record Entry<S extends ProjectileServerState>(
            ProjectileType<S> type,
            ProjectileInstance projectile,
            ServerLevel level,
            S state
    ) implements ProjectileHandle<S> {
        private Entry {
            type = Objects.requireNonNull(type, "type");
            projectile = Objects.requireNonNull(projectile, "projectile");
            level = Objects.requireNonNull(level, "level");
            state = Objects.requireNonNull(state, "state");
        }

        @Override
        public long id() {
            return projectile.id();
        }

        @Override
        public boolean alive() {
            return projectile.isAlive();
        }

        /**
         * Only marks the instance; the entry leaves the map and clients are told on the next tick
         * pass.
         */
        @Override
        public void discard(String reason) {
            projectile.discard(reason);
        }

        @Override
        public void requestMotionSync() {
            projectile.requestMotionSync();
        }

        @Override
        public void requestDataSync() {
            projectile.requestDataSync();
        }
    }
}
