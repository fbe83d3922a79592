/*
 * Maps projectile type ids to client behaviours and forwards lifecycle calls to the behaviour
 * stored for a projectile. register keys on type.id(), and a later registration for the same id
 * replaces the earlier one; lookups for unknown ids return ClientProjectileBehavior.DEFAULT.
 * Callers hold behaviours as ClientProjectileBehavior<?> and states as the base
 * ClientProjectileState. Each package-private dispatcher therefore hands off to a private generic
 * helper that casts both to one S, which pairs a behaviour with the state its own createState
 * returned. The ConcurrentHashMap lets registration and lookup happen from different threads
 * without external locking.
 */
package com.brabefen.shaolib.projectile.client;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataValue;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public final class ClientProjectileBehaviors {
    /**
     * Values are stored without their state type; the helpers below recover that type by casting.
     */
    private static final Map<ResourceLocation, ClientProjectileBehavior<?>> BEHAVIORS = new ConcurrentHashMap<>();

    private ClientProjectileBehaviors() {}

    public static <S extends ClientProjectileState> void register(
            final ProjectileType type,
            final ClientProjectileBehavior<S> behavior
    ) {
        // Both arguments are null-checked before the put. A duplicate id silently overwrites the
        // earlier behaviour.
        BEHAVIORS.put(
                Objects.requireNonNull(type, "type").id(),
                Objects.requireNonNull(behavior, "behavior")
        );
    }

    static ClientProjectileBehavior<?> get(final ResourceLocation typeId) {
        // Never returns null: an unregistered id yields DEFAULT, so callers can dispatch without a
        // presence check.
        return BEHAVIORS.getOrDefault(Objects.requireNonNull(typeId, "typeId"), ClientProjectileBehavior.DEFAULT);
    }

    /**
     * The object returned here is what the runtime later passes as state to every other dispatcher
     * for this projectile.
     */
    static ClientProjectileState createState(
            final ClientProjectileBehavior<?> behavior,
            final ClientProjectileContext context,
            final ProjectileInstance projectile
    ) {
        return createStateUnchecked(behavior, context, projectile);
    }

    /**
     * The state must be the one createState produced for this same behaviour, because the helper
     * casts it to that behaviour's S.
     */
    static void onSpawn(
            final ClientProjectileBehavior<?> behavior,
            final ClientProjectileContext context,
            final ProjectileInstance projectile,
            final ClientProjectileState state
    ) {
        onSpawnUnchecked(behavior, context, projectile, state);
    }

    static void tick(
            final ClientProjectileBehavior<?> behavior,
            final ClientProjectileContext context,
            final ProjectileInstance projectile,
            final ClientProjectileState state
    ) {
        tickUnchecked(behavior, context, projectile, state);
    }

    static void onMotionSync(
            final ClientProjectileBehavior<?> behavior,
            final ClientProjectileContext context,
            final ProjectileInstance projectile,
            final ClientProjectileState state,
            final boolean snap
    ) {
        onMotionSyncUnchecked(behavior, context, projectile, state, snap);
    }

    static void onDataSync(
            final ClientProjectileBehavior<?> behavior,
            final ClientProjectileContext context,
            final ProjectileInstance projectile,
            final ClientProjectileState state,
            final List<ProjectileDataValue> entries
    ) {
        onDataSyncUnchecked(behavior, context, projectile, state, entries);
    }

    static void render(
            final ClientProjectileBehavior<?> behavior,
            final ClientProjectileRenderContext context,
            final ProjectileInstance projectile,
            final ClientProjectileState state
    ) {
        renderUnchecked(behavior, context, projectile, state);
    }

    static void onRemove(
            final ClientProjectileBehavior<?> behavior,
            final ClientProjectileContext context,
            final ProjectileInstance projectile,
            final ClientProjectileState state,
            final String reason
    ) {
        onRemoveUnchecked(behavior, context, projectile, state, reason);
    }

    /**
     * Binding S to a method type parameter is what allows the wildcard behaviour to be called at
     * all.
     */
    @SuppressWarnings("unchecked")
    private static <S extends ClientProjectileState> ClientProjectileState createStateUnchecked(
            final ClientProjectileBehavior<?> behavior,
            final ClientProjectileContext context,
            final ProjectileInstance projectile
    ) {
        return ((ClientProjectileBehavior<S>) behavior).createState(context, projectile);
    }

    /**
     * Both casts are erased, so nothing is checked here. A wrong pairing would only fail where the
     * behaviour first uses S-specific members.
     */
    @SuppressWarnings("unchecked")
    private static <S extends ClientProjectileState> void onSpawnUnchecked(
            final ClientProjectileBehavior<?> behavior,
            final ClientProjectileContext context,
            final ProjectileInstance projectile,
            final ClientProjectileState state
    ) {
        ((ClientProjectileBehavior<S>) behavior).onSpawn(context, projectile, (S) state);
    }

    @SuppressWarnings("unchecked")
    private static <S extends ClientProjectileState> void tickUnchecked(
            final ClientProjectileBehavior<?> behavior,
            final ClientProjectileContext context,
            final ProjectileInstance projectile,
            final ClientProjectileState state
    ) {
        ((ClientProjectileBehavior<S>) behavior).tick(context, projectile, (S) state);
    }

    /**
     * The runtime calls this after it has already applied the new position, velocity and data, so
     * snap only reports what happened.
     */
    @SuppressWarnings("unchecked")
    private static <S extends ClientProjectileState> void onMotionSyncUnchecked(
            final ClientProjectileBehavior<?> behavior,
            final ClientProjectileContext context,
            final ProjectileInstance projectile,
            final ClientProjectileState state,
            final boolean snap
    ) {
        ((ClientProjectileBehavior<S>) behavior).onMotionSync(context, projectile, (S) state, snap);
    }

    /**
     * entries is the same list the runtime has already applied to the projectile, so the behaviour
     * sees the updated data.
     */
    @SuppressWarnings("unchecked")
    private static <S extends ClientProjectileState> void onDataSyncUnchecked(
            final ClientProjectileBehavior<?> behavior,
            final ClientProjectileContext context,
            final ProjectileInstance projectile,
            final ClientProjectileState state,
            final List<ProjectileDataValue> entries
    ) {
        ((ClientProjectileBehavior<S>) behavior).onDataSync(context, projectile, (S) state, entries);
    }

    /**
     * The runtime calls this once per current-dimension projectile per frame, sharing one render
     * context among them.
     */
    @SuppressWarnings("unchecked")
    private static <S extends ClientProjectileState> void renderUnchecked(
            final ClientProjectileBehavior<?> behavior,
            final ClientProjectileRenderContext context,
            final ProjectileInstance projectile,
            final ClientProjectileState state
    ) {
        ((ClientProjectileBehavior<S>) behavior).render(context, projectile, (S) state);
    }

    /**
     * reason is either the server's removal reason or the client-only string client_expired.
     */
    @SuppressWarnings("unchecked")
    private static <S extends ClientProjectileState> void onRemoveUnchecked(
            final ClientProjectileBehavior<?> behavior,
            final ClientProjectileContext context,
            final ProjectileInstance projectile,
            final ClientProjectileState state,
            final String reason
    ) {
        ((ClientProjectileBehavior<S>) behavior).onRemove(context, projectile, (S) state, reason);
    }
}
