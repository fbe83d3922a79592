/*
 * Registers the munitions network payloads and keeps clients' munition properties in step with the
 * server. Each player is sent the current MunitionConfigManager snapshot on login, and it can also
 * be pushed to every online player on demand. Clients replace their properties with the received
 * list. The serverbound test gun selection payload is handled here too.
 */
package com.brabefen.shaolib.munitions.network;

import com.brabefen.shaolib.munitions.config.MunitionConfigManager;
import com.brabefen.shaolib.munitions.debug.MunitionsTestGunItem;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class MunitionPropertiesSync
{
    /**
     * Both sides' payload registrations carry this version string, so it must change together with
     * the payload formats.
     */
    private static final String VERSION = "1";

    private MunitionPropertiesSync()
    {
    }

    public static void register(IEventBus modEventBus)
    {
        // Payload registration listens on the mod event bus, and the login listener on the game
        // event bus.
        modEventBus.addListener(MunitionPropertiesSync::registerPayloads);
        NeoForge.EVENT_BUS.addListener(MunitionPropertiesSync::onPlayerLoggedIn);
    }

    public static void broadcastToCurrentServer()
    {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // When no server is running, nothing is sent.
        if (server != null)
        {
            sendToAll(server);
        }
    }

    public static void sendToAll(MinecraftServer server)
    {
        for (ServerPlayer player : server.getPlayerList().getPlayers())
        {
            sendTo(player);
        }
    }

    public static void sendTo(ServerPlayer player)
    {
        PacketDistributor.sendToPlayer(
            player,
            new ClientboundMunitionPropertiesPayload(List.copyOf(MunitionConfigManager.snapshot()))
        );
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event)
    {
        PayloadRegistrar registrar = event.registrar(VERSION);
        registrar.playToClient(
            ClientboundMunitionPropertiesPayload.TYPE,
            ClientboundMunitionPropertiesPayload.STREAM_CODEC,
            (payload, context) -> MunitionConfigManager.applySyncedProperties(payload.properties())
        );
        registrar.playToServer(
            ServerboundMunitionsTestGunSelectPayload.TYPE,
            ServerboundMunitionsTestGunSelectPayload.STREAM_CODEC,
            (payload, context) -> {
                Player sender = context.player();
                // Only a ServerPlayer sender is acted on; the mode string is passed to
                // selectHeldMode as received.
                if (sender instanceof ServerPlayer player)
                {
                    MunitionsTestGunItem.selectHeldMode(player, payload.mode());
                }
            }
        );
    }

    private static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event)
    {
        if (event.getEntity() instanceof ServerPlayer player)
        {
            // Sending on login gives each joining player the server's properties before it uses
            // any munition.
            sendTo(player);
        }
    }
}
