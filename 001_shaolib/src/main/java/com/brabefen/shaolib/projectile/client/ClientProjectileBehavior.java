/*
 * Defines the client callbacks for one projectile type. createState builds a state object once per
 * projectile, and the runtime then passes that same state to onSpawn, tick, onMotionSync,
 * onDataSync, render and onRemove. Every method has a default, so an implementation overrides only
 * the callbacks it needs.
 */
package com.brabefen.shaolib.projectile.client;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataValue;

import java.util.List;

/**
 * Client-side projectile profile.
 *
 * <p>Lifecycle callbacks other than {@link #createState} are dispatched only for projectiles in the
 * player's current client dimension.</p>
 */
public interface ClientProjectileBehavior<S extends ClientProjectileState> {
    /**
     * Fallback for types with no registered behaviour. It keeps every default, so such projectiles
     * still move each tick but render nothing.
     */
    ClientProjectileBehavior<ClientProjectileState.None> DEFAULT = new ClientProjectileBehavior<>() {};

    @SuppressWarnings("unchecked")
    private static <S extends ClientProjectileState> S defaultState() {
        // The cast is only sound when S is None, as it is for DEFAULT; any other state type needs
        // its own createState.
        return (S) ClientProjectileState.None.INSTANCE;
    }

    default S createState(final ClientProjectileContext context, final ProjectileInstance projectile) {
        return defaultState();
    }

    default void onSpawn(final ClientProjectileContext context, final ProjectileInstance projectile, final S state) {
    }

    default void tick(final ClientProjectileContext context, final ProjectileInstance projectile, final S state) {
        // Advances the projectile by one step of 1.0 per client tick. An override that skips this
        // call leaves the position fixed between motion syncs.
        projectile.type().motionModel().integrate(projectile, 1.0D);
    }

    default void onMotionSync(
            final ClientProjectileContext context,
            final ProjectileInstance projectile,
            final S state,
            final boolean snap
    ) {
    }

    default void onDataSync(
            final ClientProjectileContext context,
            final ProjectileInstance projectile,
            final S state,
            final List<ProjectileDataValue> entries
    ) {
    }

    default void render(
            final ClientProjectileRenderContext context,
            final ProjectileInstance projectile,
            final S state
    ) {
    }

    default void onRemove(
            final ClientProjectileContext context,
            final ProjectileInstance projectile,
            final S state,
            final String reason
    ) {
    }
}
