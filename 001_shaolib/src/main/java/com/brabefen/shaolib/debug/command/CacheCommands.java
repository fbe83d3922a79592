/*
 * Registers the operator-only /shaolib cache command tree and implements each handler. Stress
 * subcommands turn their arguments into a CacheStressProfile and hand it to CacheStressService,
 * whose tick listener is added alongside the command listener. Debug subcommands read the level's
 * ShaolibCacheView, compare cache-only samples with live ones or with chunk states, and turn the
 * results into coloured box markers. Those markers are sent to the calling player in a
 * CacheDebugPayload, with a chat summary. register() must run before commands are registered, or
 * neither the commands nor the stress ticking exist.
 */
package com.brabefen.shaolib.debug.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.brabefen.shaolib.api.cache.CacheAvailability;
import com.brabefen.shaolib.api.cache.CacheBlockSample;
import com.brabefen.shaolib.api.cache.CacheChunkSample;
import com.brabefen.shaolib.api.cache.CacheChunkState;
import com.brabefen.shaolib.api.cache.CacheFreshness;
import com.brabefen.shaolib.api.cache.CacheHeightSample;
import com.brabefen.shaolib.api.cache.CacheQueryOptions;
import com.brabefen.shaolib.api.cache.CacheStatsSnapshot;
import com.brabefen.shaolib.api.cache.HeightKind;
import com.brabefen.shaolib.api.cache.QuerySourcePolicy;
import com.brabefen.shaolib.api.cache.ShaolibCache;
import com.brabefen.shaolib.api.cache.ShaolibCacheView;
import com.brabefen.shaolib.api.cache.StaleCachePolicy;
import com.brabefen.shaolib.debug.network.CacheDebugPayload;
import com.brabefen.shaolib.debug.outliner.CacheDebugMarker;
import com.brabefen.shaolib.debug.stress.CacheStressProfile;
import com.brabefen.shaolib.debug.stress.CacheStressReport;
import com.brabefen.shaolib.debug.stress.CacheStressService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.OptionalInt;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CacheCommands {
    /**
     * Reads only what is already cached and accepts stale entries, so probes and validation show
     * the cache's own view, dirty data included, rather than a live fallback.
     */
    private static final CacheQueryOptions CACHE_ONLY_DEBUG = CacheQueryOptions.builder()
            .sourcePolicy(QuerySourcePolicy.CACHE_ONLY)
            .stalePolicy(StaleCachePolicy.ALLOW_STALE)
            .build();
    /**
     * Used by validateGrid as the reference value that cached heights are checked against.
     */
    private static final CacheQueryOptions LIVE_ONLY = CacheQueryOptions.LIVE_ONLY;
    /**
     * Passed as the time-to-live of every marker built in this class; its unit is whatever
     * CacheDebugMarker defines.
     */
    private static final int DEFAULT_TTL = 40;

    /**
     * All members are static, so the class is never instantiated.
     */
    private CacheCommands() {
    }

    /**
     * Adds both listeners to the NeoForge event bus; stress jobs started by the commands only
     * advance because CacheStressService::tick is attached here.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(CacheCommands::registerCommands);
        NeoForge.EVENT_BUS.addListener(CacheStressService::tick);
    }

    private static void registerCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * The permission check on the root literal gates every subcommand at level 2. Argument bounds
     * carry the preconditions the handlers rely on: radii are at least 0, and step, ticks and
     * per-tick counts are at least 1, so dividing or looping by step is always defined. Debug
     * radii are capped at 16, so compact sends at most 33 × 33 = 1089 markers.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("shaolib")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("cache")
                        .then(Commands.literal("stress")
                                .then(Commands.literal("height_grid")
                                        .then(Commands.argument("radiusChunks", IntegerArgumentType.integer(0))
                                                .then(Commands.argument("step", IntegerArgumentType.integer(1))
                                                        .then(Commands.argument("ticks", IntegerArgumentType.integer(1))
                                                                .executes(CacheCommands::startHeightGrid)))))
                                .then(Commands.literal("block_random")
                                        .then(Commands.argument("radiusChunks", IntegerArgumentType.integer(0))
                                                .then(Commands.argument("queriesPerTick", IntegerArgumentType.integer(1))
                                                        .then(Commands.argument("ticks", IntegerArgumentType.integer(1))
                                                                .executes(CacheCommands::startBlockRandom)))))
                                .then(Commands.literal("capture_dirty")
                                        .then(Commands.argument("radiusChunks", IntegerArgumentType.integer(0))
                                                .then(Commands.argument("mutationsPerTick", IntegerArgumentType.integer(1))
                                                        .then(Commands.argument("ticks", IntegerArgumentType.integer(1))
                                                                .executes(CacheCommands::startCaptureDirty)))))
                                .then(Commands.literal("stop")
                                        .executes(CacheCommands::stopStress))
                                .then(Commands.literal("report")
                                        .executes(CacheCommands::reportStress)))
                        .then(Commands.literal("debug")
                                .then(Commands.literal("compact")
                                        .then(Commands.literal("on")
                                                .then(Commands.argument("radiusChunks", IntegerArgumentType.integer(0, 16))
                                                        .executes(CacheCommands::compact)))
                                        .then(Commands.literal("off")
                                                .executes(CacheCommands::clearDebug)))
                                .then(Commands.literal("probe")
                                        .then(Commands.literal("block")
                                                .then(Commands.argument("x", IntegerArgumentType.integer())
                                                        .then(Commands.argument("y", IntegerArgumentType.integer())
                                                                .then(Commands.argument("z", IntegerArgumentType.integer())
                                                                        .executes(CacheCommands::probeBlock)))))
                                        .then(Commands.literal("height")
                                                .then(Commands.argument("x", IntegerArgumentType.integer())
                                                        .then(Commands.argument("z", IntegerArgumentType.integer())
                                                                .then(Commands.argument("kind", StringArgumentType.word())
                                                                        .executes(CacheCommands::probeHeight))))))
                                .then(Commands.literal("validate")
                                        .then(Commands.literal("grid")
                                                .then(Commands.argument("radiusChunks", IntegerArgumentType.integer(0, 16))
                                                        .then(Commands.argument("step", IntegerArgumentType.integer(1))
                                                                .executes(CacheCommands::validateGrid)))))
                                .then(Commands.literal("report")
                                        .executes(CacheCommands::debugReport)))));
    }

    /**
     * Turns a chunk radius into the number of grid points per pass. Radius r chunks spans r × 32
     * blocks across, and sampling every step blocks gives side points per axis. Example: radius 2
     * and step 8 give a 64-block diameter, side 9 and 81 points. Radius 0 gives side 1.
     */
    private static int startHeightGrid(CommandContext<CommandSourceStack> context) {
        int radius = IntegerArgumentType.getInteger(context, "radiusChunks");
        int step = IntegerArgumentType.getInteger(context, "step");
        int ticks = IntegerArgumentType.getInteger(context, "ticks");
        int diameter = radius * 32;
        int side = (diameter / step) + 1;
        return startStress(context, new CacheStressProfile(CacheStressProfile.Type.HEIGHT_GRID, radius, Math.max(1, side * side), step, ticks));
    }

    /**
     * The per-tick query count goes straight into the profile, with a fixed step of 1, since
     * random block queries have no grid spacing.
     */
    private static int startBlockRandom(CommandContext<CommandSourceStack> context) {
        int radius = IntegerArgumentType.getInteger(context, "radiusChunks");
        int queries = IntegerArgumentType.getInteger(context, "queriesPerTick");
        int ticks = IntegerArgumentType.getInteger(context, "ticks");
        return startStress(context, new CacheStressProfile(CacheStressProfile.Type.BLOCK_RANDOM, radius, queries, 1, ticks));
    }

    /**
     * Mutation jobs reuse the profile's per-tick count field for mutations, again with step 1.
     */
    private static int startCaptureDirty(CommandContext<CommandSourceStack> context) {
        int radius = IntegerArgumentType.getInteger(context, "radiusChunks");
        int mutations = IntegerArgumentType.getInteger(context, "mutationsPerTick");
        int ticks = IntegerArgumentType.getInteger(context, "ticks");
        return startStress(context, new CacheStressProfile(CacheStressProfile.Type.CAPTURE_DIRTY, radius, mutations, 1, ticks));
    }

    /**
     * Centres the job on the floored command position, so it also works from non-player sources
     * that have a position. It returns 0 and reports failure when the service refuses to start
     * because a job is already running, and 1 otherwise.
     */
    private static int startStress(CommandContext<CommandSourceStack> context, CacheStressProfile profile) {
        CommandSourceStack source = context.getSource();
        BlockPos center = BlockPos.containing(source.getPosition());
        boolean started = CacheStressService.start(source.getLevel(), center, profile);
        if (!started) {
            source.sendFailure(Component.literal("A Shaolib cache stress job is already running."));
            return 0;
        }
        // Passing true lets the success message also be broadcast to other operators, unlike the
        // debug commands, which pass false.
        source.sendSuccess(() -> Component.literal("Started Shaolib cache stress job. For CPU flamegraphs, run /spark profiler start before long jobs.")
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int stopStress(CommandContext<CommandSourceStack> context) {
        // A report is printed only if stop yields one; otherwise nothing is said, and the command
        // still returns 1.
        CacheStressService.stop().ifPresent(report -> sendReport(context.getSource(), report));
        return 1;
    }

    private static int reportStress(CommandContext<CommandSourceStack> context) {
        // Shows the most recent report kept by the service, or a failure message when there is
        // none.
        CacheStressService.lastReport().ifPresentOrElse(
                report -> sendReport(context.getSource(), report),
                () -> context.getSource().sendFailure(Component.literal("No Shaolib cache stress report is available.")));
        return 1;
    }

    /**
     * Draws one flat, one-block-high box per chunk in a (2r+1) × (2r+1) square centred on the
     * player's chunk, at the player's feet height. Each box is coloured and labelled by that
     * chunk's cache state. The shift by 4 floors toward negative infinity, so block x = −1 falls
     * in chunk −1, not chunk 0. The command result is the marker count, for example 25 for radius
     * 2.
     */
    private static int compact(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = requirePlayer(context);
        ServerLevel level = player.serverLevel();
        ShaolibCacheView view = ShaolibCache.viewOrThrow(level);
        int radius = IntegerArgumentType.getInteger(context, "radiusChunks");
        int centerChunkX = player.blockPosition().getX() >> 4;
        int centerChunkZ = player.blockPosition().getZ() >> 4;
        int y = player.blockPosition().getY();
        List<CacheDebugMarker> markers = new ArrayList<>();
        for (int chunkX = centerChunkX - radius; chunkX <= centerChunkX + radius; chunkX++) {
            for (int chunkZ = centerChunkZ - radius; chunkZ <= centerChunkZ + radius; chunkZ++) {
                CacheChunkSample sample = view.chunkState(chunkX, chunkZ);
                AABB bounds = new AABB(
                        chunkX << 4,
                        y,
                        chunkZ << 4,
                        (chunkX << 4) + 16,
                        y + 1,
                        (chunkZ << 4) + 16);
                // The slot is keyed by chunk coordinates, so each chunk gets one distinct slot
                // string.
                markers.add(CacheDebugMarker.box(compactSlot(chunkX, chunkZ), bounds, color(sample.state()), DEFAULT_TTL, sample.state().name()));
            }
        }
        sendMarkers(player, markers);
        context.getSource().sendSuccess(() -> Component.literal("Sent " + markers.size() + " compact cache markers."), false);
        return markers.size();
    }

    /**
     * Sends a payload with no markers; the chat text reports this as clearing the player's cache
     * debug markers.
     */
    private static int clearDebug(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = requirePlayer(context);
        sendMarkers(player, List.of());
        context.getSource().sendSuccess(() -> Component.literal("Cleared cache debug markers."), false);
        return 1;
    }

    /**
     * Queries the cache alone for one block. It sends a single-block box coloured by sampleColor
     * and uses the same label for the marker and the chat line. A sample with no summary is shown
     * as "none".
     */
    private static int probeBlock(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = requirePlayer(context);
        BlockPos pos = new BlockPos(
                IntegerArgumentType.getInteger(context, "x"),
                IntegerArgumentType.getInteger(context, "y"),
                IntegerArgumentType.getInteger(context, "z"));
        CacheBlockSample sample = ShaolibCache.viewOrThrow(player.serverLevel()).block(pos, CACHE_ONLY_DEBUG);
        String label = "source=" + sample.source() + " freshness=" + sample.freshness()
                + " summary=" + sample.summary().map(Enum::name).orElse("none");
        sendMarkers(player, List.of(CacheDebugMarker.box(blockSlot(pos), new AABB(pos), sampleColor(sample), DEFAULT_TTL, label)));
        context.getSource().sendSuccess(() -> Component.literal(label), false);
        return 1;
    }

    /**
     * The kind is parsed before any cache access, so an unknown kind fails with
     * IllegalArgumentException and sends nothing.
     */
    private static int probeHeight(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = requirePlayer(context);
        int x = IntegerArgumentType.getInteger(context, "x");
        int z = IntegerArgumentType.getInteger(context, "z");
        HeightKind kind = parseKind(StringArgumentType.getString(context, "kind"));
        ShaolibCacheView view = ShaolibCache.viewOrThrow(player.serverLevel());
        CacheHeightSample cache = view.height(x, z, kind, CACHE_ONLY_DEBUG);
        OptionalInt y = cache.y();
        // When the cache holds no height, the marker falls back to the player's Y so it still
        // appears near the player.
        int markerY = y.orElse(player.blockPosition().getY());
        String label = "source=" + cache.source() + " freshness=" + cache.freshness() + " y=" + (y.isPresent() ? y.getAsInt() : "none");
        // The box is a half-block-wide, three-block-tall column centred in block column (x, z).
        AABB bounds = new AABB(x + 0.25, markerY, z + 0.25, x + 0.75, markerY + 3.0, z + 0.75);
        sendMarkers(player, List.of(CacheDebugMarker.box(heightSlot("probe_height", x, z), bounds, sampleColor(cache), DEFAULT_TTL, label)));
        context.getSource().sendSuccess(() -> Component.literal(label), false);
        return 1;
    }

    /**
     * Walks a square grid around the player in block units: radius 1 with step 4 covers −16 to +16
     * on each axis, which is 9 × 9 = 81 points. Each point costs one live and one cache-only SOLID
     * height query. Points whose cached height is fresh and matches the live height get no marker,
     * so only problems are drawn.
     */
    private static int validateGrid(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = requirePlayer(context);
        ShaolibCacheView view = ShaolibCache.viewOrThrow(player.serverLevel());
        int radius = IntegerArgumentType.getInteger(context, "radiusChunks") * 16;
        int step = IntegerArgumentType.getInteger(context, "step");
        BlockPos center = player.blockPosition();
        List<CacheDebugMarker> markers = new ArrayList<>();
        int mismatches = 0;
        int missing = 0;
        int stale = 0;
        // Compare the live solid height with the cached one at each grid point
        for (int z = center.getZ() - radius; z <= center.getZ() + radius; z += step) {
            for (int x = center.getX() - radius; x <= center.getX() + radius; x += step) {
                CacheHeightSample live = view.height(x, z, HeightKind.SOLID, LIVE_ONLY);
                CacheHeightSample cache = view.height(x, z, HeightKind.SOLID, CACHE_ONLY_DEBUG);
                String slot = heightSlot("validate_height", x, z);
                // Unavailable cache entries count as missing and are not compared, since there is
                // no cached value to check.
                if (cache.availability() != CacheAvailability.AVAILABLE) {
                    missing++;
                    markers.add(heightMarker(slot, x, center.getY(), z, 0xAA888888, "missing"));
                } else if (cache.freshness() == CacheFreshness.DIRTY) {
                    // A dirty entry is always counted as stale and can also count as a mismatch.
                    // One point can therefore add 2 to the returned total.
                    stale++;
                    // OptionalInt equality compares both presence and value, so two empty heights
                    // count as equal, while an empty value and a present one do not.
                    if (!live.y().equals(cache.y())) {
                        mismatches++;
                        markers.add(heightMarker(slot, x, cache.y().orElse(center.getY()), z, 0xAAFF3333, "mismatch"));
                    } else {
                        markers.add(heightMarker(slot, x, cache.y().orElse(center.getY()), z, 0xAAFFB02E, "stale"));
                    }
                } else if (!live.y().equals(cache.y())) {
                    mismatches++;
                    markers.add(heightMarker(slot, x, cache.y().orElse(center.getY()), z, 0xAAFF3333, "mismatch"));
                }
            }
        }
        sendMarkers(player, markers);
        // Effectively final copies are needed because the lambda below cannot capture the mutated
        // counters.
        int finalMismatches = mismatches;
        int finalMissing = missing;
        int finalStale = stale;
        context.getSource().sendSuccess(() -> Component.literal(
                "Cache validate grid: mismatch=" + finalMismatches
                        + " missing=" + finalMissing
                        + " stale=" + finalStale), false);
        // Returns the sum of the three counts, so 0 means every sampled point was present, fresh
        // and matching.
        return mismatches + missing + stale;
    }

    /**
     * Uses the source's level rather than a player, so this report works from any command source
     * that has a level.
     */
    private static int debugReport(CommandContext<CommandSourceStack> context) {
        ShaolibCacheView view = ShaolibCache.viewOrThrow(context.getSource().getLevel());
        CacheStatsSnapshot stats = view.stats();
        context.getSource().sendSuccess(() -> Component.literal(
                "Shaolib cache stats: snapshots=" + stats.memorySnapshotCount()
                        + " dirty=" + stats.dirtyKeyCount()
                        + " pendingRestore=" + stats.pendingRestoreCount()
                        + " readErrors=" + stats.storeReadFailureCount()
                        + " writeErrors=" + stats.storeWriteFailureCount()
                        + " buildErrors=" + stats.snapshotBuildFailureCount()), false);
        return 1;
    }

    /**
     * Builds a 0.4-block-wide, two-block-tall column with its base at y, centred in block column
     * (x, z). It is slightly narrower than the probe-height box.
     */
    private static CacheDebugMarker heightMarker(String slot, int x, int y, int z, int color, String label) {
        return CacheDebugMarker.box(slot, new AABB(x + 0.3, y, z + 0.3, x + 0.7, y + 2.0, z + 0.7), color, DEFAULT_TTL, label);
    }

    /**
     * Sends four chat lines: timing figures first, with the average rounded to whole nanoseconds,
     * then the source, availability and freshness counts as they print.
     */
    private static void sendReport(CommandSourceStack source, CacheStressReport report) {
        source.sendSuccess(() -> Component.literal(
                "Shaolib stress " + report.profile().type()
                        + ": ticks=" + report.elapsedTicks()
                        + " queries=" + report.totalQueries()
                        + " avgNs=" + Math.round(report.averageNanosPerQuery())
                        + " p95=" + report.p95Nanos()
                        + " p99=" + report.p99Nanos()
                        + " maxTickNs=" + report.maxTickNanos()).withStyle(ChatFormatting.AQUA), false);
        source.sendSuccess(() -> Component.literal("source=" + report.sourceCounts()).withStyle(ChatFormatting.GRAY), false);
        source.sendSuccess(() -> Component.literal("availability=" + report.availabilityCounts()).withStyle(ChatFormatting.GRAY), false);
        source.sendSuccess(() -> Component.literal("freshness=" + report.freshnessCounts()).withStyle(ChatFormatting.GRAY), false);
    }

    /**
     * Converts the checked exception for non-player sources into an unchecked
     * IllegalStateException. Player-only subcommands therefore fail this way when run from the
     * console.
     */
    private static ServerPlayer requirePlayer(CommandContext<CommandSourceStack> context) {
        try {
            return context.getSource().getPlayerOrException();
        } catch (CommandSyntaxException exception) {
            throw new IllegalStateException("This command requires a player", exception);
        }
    }

    /**
     * Matching is case-insensitive and accepts both "non_air" and "nonair". Locale.ROOT keeps
     * lowercasing independent of the server's default locale.
     */
    private static HeightKind parseKind(String value) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "solid" -> HeightKind.SOLID;
            case "non_air", "nonair" -> HeightKind.NON_AIR;
            default -> throw new IllegalArgumentException("Expected solid or non_air");
        };
    }

    /**
     * Each call sends one payload to this player only, carrying the full marker list built by the
     * caller.
     */
    private static void sendMarkers(ServerPlayer player, List<CacheDebugMarker> markers) {
        PacketDistributor.sendToPlayer(player, new CacheDebugPayload(markers));
    }

    /**
     * Every slot string starts with "shaolib:" and a per-command prefix, so compact, block-probe,
     * height-probe and validate slots never share a string.
     */
    private static String compactSlot(int chunkX, int chunkZ) {
        return "shaolib:compact:" + chunkX + "," + chunkZ;
    }

    private static String blockSlot(BlockPos pos) {
        // The packed long from BlockPos.asLong gives one slot string per block position.
        return "shaolib:probe_block:" + pos.asLong();
    }

    private static String heightSlot(String prefix, int x, int z) {
        return "shaolib:" + prefix + ":" + x + "," + z;
    }

    /**
     * Exact samples take precedence over freshness. 0xAAFFB02E here matches the STALE chunk colour
     * and the stale grid marker; an unavailable sample is grey, as a MISSING chunk is.
     */
    private static int sampleColor(CacheBlockSample sample) {
        if (sample.exact()) {
            return 0xAAFFFFFF;
        }
        if (sample.availability() != CacheAvailability.AVAILABLE) {
            return color(CacheChunkState.MISSING);
        }
        // A fresh, available, non-exact sample is green, the same colour as a READY chunk.
        return sample.freshness() == CacheFreshness.DIRTY ? 0xAAFFB02E : 0xAA33CC55;
    }

    /**
     * Applies the same precedence and colours as the block-sample overload, in the same order of
     * checks.
     */
    private static int sampleColor(CacheHeightSample sample) {
        if (sample.exact()) {
            return 0xAAFFFFFF;
        }
        if (sample.availability() != CacheAvailability.AVAILABLE) {
            return color(CacheChunkState.MISSING);
        }
        return sample.freshness() == CacheFreshness.DIRTY ? 0xAAFFB02E : 0xAA33CC55;
    }

    /**
     * This switch expression lists every CacheChunkState constant with no default. A constant
     * added to the enum must get a case here for the code to compile.
     */
    private static int color(CacheChunkState state) {
        return switch (state) {
            case READY -> 0xAA33CC55;
            case STALE -> 0xAAFFB02E;
            case DIRTY -> 0xAAFF3333;
            case MISSING -> 0xAA888888;
            case RESTORE_PENDING -> 0xAA3BA7FF;
        };
    }
}
