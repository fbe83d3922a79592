/*
 * Registers the debug payloads with the networking layer when the mod event bus fires payload
 * registration, all under protocol version "1". Markers sent by the server go to the client-side
 * marker state. Cycle requests sent by clients are applied to the sending player's held test gun.
 */
package com.brabefen.shaolib.debug.network;

import com.brabefen.shaolib.debug.item.TestGunItem;
import com.brabefen.shaolib.debug.outliner.CacheDebugClientState;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ShaolibDebugNetwork {
    private static final String VERSION = "1";

    private ShaolibDebugNetwork() {
    }

    public static void register(IEventBus modEventBus){
        modEventBus.addListener(ShaolibDebugNetwork::registerPayloads);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(VERSION);
        registrar.playToClient(
                CacheDebugPayload.TYPE,
                CacheDebugPayload.STREAM_CODEC,
                (payload, context) -> CacheDebugClientState.accept(payload.markers()));
        registrar.playToServer(
                ServerboundTestGunCyclePayload.TYPE,
                ServerboundTestGunCyclePayload.STREAM_CODEC,
                (payload, context) -> {
                    var player = context.player();
                    // The handler acts only when the sender is a ServerPlayer, the type cycleHeld
                    // takes; any other player object is ignored.
                    if (player instanceof ServerPlayer serverPlayer) {
                        TestGunItem.cycleHeld(serverPlayer, payload.reverse());
                    }
                });
    }

}
