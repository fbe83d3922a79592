/*
 * Registers the four projectile payload types with NeoForge so the client can decode them and pass
 * them to ProjectileClientPacketHandler. register only attaches a listener to the mod event bus;
 * the payloads are registered later, when RegisterPayloadHandlersEvent fires on that bus.
 */
package com.brabefen.shaolib.projectile.network;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ShaolibProjectileNetwork {

    /**
     * Version string handed to the registrar for all four payloads.
     */
    private static final String VERSION = "1";

    private ShaolibProjectileNetwork() {
    }

    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(ShaolibProjectileNetwork::registerPayloads);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(VERSION);

        // Each payload is registered for the play phase, server to client, with its stream codec;
        // the handler ignores the context and forwards the payload to the matching accept
        // overload, so what happens next depends on the consumers installed there.
        registrar.playToClient(
                ClientboundProjectileSpawnPayload.TYPE,
                ClientboundProjectileSpawnPayload.STREAM_CODEC,
                (payload, context) -> ProjectileClientPacketHandler.accept(payload)
        );
        registrar.playToClient(
                ClientboundProjectileMotionPayload.TYPE,
                ClientboundProjectileMotionPayload.STREAM_CODEC,
                (payload, context) -> ProjectileClientPacketHandler.accept(payload)
        );
        registrar.playToClient(
                ClientboundProjectileDataPayload.TYPE,
                ClientboundProjectileDataPayload.STREAM_CODEC,
                (payload, context) -> ProjectileClientPacketHandler.accept(payload)
        );
        registrar.playToClient(
                ClientboundProjectileRemovePayload.TYPE,
                ClientboundProjectileRemovePayload.STREAM_CODEC,
                (payload, context) -> ProjectileClientPacketHandler.accept(payload)
        );
    }
}
