/*
 * Routes each decoded clientbound projectile payload to a consumer held in a static field, with
 * one accept overload per payload kind. Until install runs, every field holds a no-op consumer, so
 * payloads that arrive earlier are silently dropped.
 */
package com.brabefen.shaolib.projectile.network;

import java.util.function.Consumer;

public final class ProjectileClientPacketHandler {

    private static Consumer<ClientboundProjectileSpawnPayload> spawnHandler = ignored -> {};
    private static Consumer<ClientboundProjectileMotionPayload> motionHandler = ignored -> {};
    private static Consumer<ClientboundProjectileDataPayload> dataHandler = ignored -> {};
    private static Consumer<ClientboundProjectileRemovePayload> removeHandler = ignored -> {};

    private ProjectileClientPacketHandler() {
    }

    /**
     * Replaces all four consumers at once; a later call overwrites an earlier one. A null argument
     * makes the matching accept throw NullPointerException when its payload arrives.
     */
    public static void install(
            Consumer<ClientboundProjectileSpawnPayload> spawnHandler,
            Consumer<ClientboundProjectileMotionPayload> motionHandler,
            Consumer<ClientboundProjectileDataPayload> dataHandler,
            Consumer<ClientboundProjectileRemovePayload> removeHandler
    ) {
        ProjectileClientPacketHandler.spawnHandler = spawnHandler;
        ProjectileClientPacketHandler.motionHandler = motionHandler;
        ProjectileClientPacketHandler.dataHandler = dataHandler;
        ProjectileClientPacketHandler.removeHandler = removeHandler;
    }

    public static void accept(ClientboundProjectileSpawnPayload payload) {
        spawnHandler.accept(payload);
    }

    public static void accept(ClientboundProjectileMotionPayload payload) {
        motionHandler.accept(payload);
    }

    public static void accept(ClientboundProjectileDataPayload payload) {
        dataHandler.accept(payload);
    }

    public static void accept(ClientboundProjectileRemovePayload payload) {
        removeHandler.accept(payload);
    }
}
