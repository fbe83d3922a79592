/*
 * Checks projectile rules on one server host started per class in a temporary world: the runtime
 * and its client mirror, the wire format, saving and restoring, chunk-load policies, explosion
 * hooks on bodies, config-driven debug logging and test-gun commands. All runtime tests use the
 * statically registered PROBE type. Its spawn hook forwards to the swappable onSpawn field, and
 * the client behaviour registered in start feeds clientEvents through record. The explosion
 * listeners added in start fill modified, scopes and exploded. Tests that change onSpawn,
 * System.err or the server config put them back in finally blocks, so later tests see defaults.
 */
package com.brabefen.shaolib;

import static org.junit.jupiter.api.Assertions.*;

import com.brabefen.shaolib.api.explosion.*;
import com.brabefen.shaolib.api.projectile.*;
import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkLoadPolicy;
import com.brabefen.shaolib.api.projectile.data.*;
import com.brabefen.shaolib.api.projectile.trace.ProjectileTraceSnapshot;
import com.brabefen.shaolib.debug.ShaolibDebugTraceScope;
import com.brabefen.shaolib.debug.item.TestGunItem;
import com.brabefen.shaolib.debug.projectile.test.TestProjectiles;
import com.brabefen.shaolib.projectile.client.*;
import com.brabefen.shaolib.projectile.network.*;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.*;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Quaterniond;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;
import standin.host.Loader;

/** Rules under the projectile jobs: runtime, wire, client mirror, explosion hooks, configs, debug commands. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ProjectileRulesTest {
    /**
     * Server-side state for PROBE. Its only field n round-trips through the serializer as the "N"
     * tag.
     */
    static final class Probe implements ProjectileServerState {
        int n;
    }

    /**
     * Static initializers run in textual order, so the four accessors below are defined on this
     * builder before PROBE calls SCHEMA.build().
     */
    private static final ProjectileDataSchema.Builder SCHEMA = ProjectileDataSchema.builder();
    /**
     * With no policy given, DELTA still reaches the client one tick after spawn: the runtime test
     * sets 5 and reads 5 on the mirror.
     */
    private static final ProjectileDataAccessor<Integer> DELTA = SCHEMA.define("delta", ProjectileDataSerializers.INT, 0);
    /**
     * MOVEMENT data travels only with motion syncs. The mirror reads ZERO at age 1 and sees (1, 1,
     * 1) only after the age-4 interval sync.
     */
    private static final ProjectileDataAccessor<Vec3> MOVE = SCHEMA.define("move", ProjectileDataSerializers.VEC3, Vec3.ZERO, ProjectileSyncPolicy.MOVEMENT);
    /**
     * SPAWN_ONLY keeps the initializer's "a" on the client, even after the server sets "b".
     */
    private static final ProjectileDataAccessor<String> SPAWN = SCHEMA.define("spawn", ProjectileDataSerializers.STRING, "", ProjectileSyncPolicy.SPAWN_ONLY);
    /**
     * LOCAL_ONLY never leaves the server, so the mirror keeps the default 0 while the server holds
     * 3.
     */
    private static final ProjectileDataAccessor<Long> LOCAL = SCHEMA.define("local", ProjectileDataSerializers.LONG, 0L, ProjectileSyncPolicy.LOCAL_ONLY);
    /**
     * The registered behaviour reads this field on every spawn, so a test can install a hook
     * without registering another type.
     */
    private static Consumer<ProjectileServerContext<Probe>> onSpawn = context -> { };
    /** Lifetime 6, motion every 4 ticks, state n saved as "N". */
    private static final ProjectileType<Probe> PROBE = ProjectileTypes.register(ProjectileType.builder(Shaolib.id("rules_probe"), (p, l) -> new Probe())
            .schema(SCHEMA.build()).orientationSync(ProjectileOrientationSync.MOVEMENT).syncIntervalTicks(4).maxLifetimeTicks(6)
            .behavior(new ProjectileBehavior<>() {
                @Override
                public void onSpawn(ProjectileServerContext<Probe> context) {
                    // Looks the field up at call time, so whichever hook a test installed last is
                    // the one that runs.
                    ProjectileRulesTest.onSpawn.accept(context);
                }
            }).serializer(new ProjectileSerializer<>() {
                @Override
                public void save(ProjectileSerializationContext c, ProjectileInstance p, Probe s, CompoundTag tag) {
                    tag.putInt("N", s.n);
                }

                @Override
                public void load(ProjectileSerializationContext c, ProjectileInstance p, Probe s, CompoundTag tag) {
                    // The restore test renames "State" to "Behavior" before restoring, and n still
                    // comes back as 7 through this key.
                    s.n = tag.getInt("N");
                }
            }).build());

    /** Client profile calls (motion age and snap, removal reason) for the projectile with id tracked. */
    private final List<String> clientEvents = new ArrayList<>();
    /**
     * -1 matches no projectile, so record ignores client events until the runtime test stores its
     * handle id here.
     */
    private long tracked = -1;
    private final List<ModifiedExplosionEvent> modified = new ArrayList<>();
    /**
     * Holds the debug trace scope that was current while each ModifiedExplosionEvent was posted,
     * one entry per entry in modified.
     */
    private final List<Optional<ShaolibDebugTraceScope.Entry>> scopes = new ArrayList<>();
    private final List<ExplosionEvent> exploded = new ArrayList<>();
    private Path world;
    private Host host;
    private ServerLevel level;

    @BeforeAll
    void start(@TempDir Path world) throws IOException {
        this.world = world;
        host = Host.start(world);
        level = host.server().overworld();
        ClientProjectileBehaviors.register(PROBE, new ClientProjectileBehavior<ClientProjectileState.None>() {
            @Override
            public void onMotionSync(ClientProjectileContext c, ProjectileInstance p, ClientProjectileState.None s, boolean snap) {
                // Records the projectile's age at the time of the sync, with " snap" appended when
                // the client jumped rather than eased.
                record(p, p.ageTicks() + (snap ? " snap" : ""));
            }

            @Override
            public void onRemove(ClientProjectileContext c, ProjectileInstance p, ClientProjectileState.None s, String reason) {
                record(p, reason);
            }
        });
        // Listeners stay registered for the whole class, so the lists grow across tests;
        // assertions read getLast().
        NeoForge.EVENT_BUS.addListener(ModifiedExplosionEvent.class, event -> {
            modified.add(event);
            scopes.add(ShaolibDebugTraceScope.current());
        });
        NeoForge.EVENT_BUS.addListener(ExplosionEvent.class, exploded::add);
    }

    @AfterAll
    void stop() {
        host.stop();
    }

    @Test
    void dataRejectsForeignAccessorsAndOversizedEntryCounts() {
        // TestProjectiles.STATE belongs to a different schema, so reading it from a PROBE
        // container throws.
        assertThrows(IllegalArgumentException.class, () -> new ProjectileDataContainer(PROBE.schema()).get(TestProjectiles.STATE));
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
        // Declares 5 entries, but PROBE's schema defines only four accessors, so readEntries must
        // reject the buffer before it reads any entry.
        buffer.writeVarInt(5);
        assertThrows(IllegalArgumentException.class, () -> ProjectileDataContainer.readEntries(PROBE.schema(), buffer));
    }

    @Test
    void runtimeSyncsDataByPolicyMotionOnIntervalOrRequestAndExpiresAfterLifetime() {
        ProjectileHandle<Probe> handle = ShaolibProjectiles.spawn(level, PROBE, new Vec3(8.5, 100, 8.5), new Vec3(0, 0, 0.1),
                ProjectileSpawnInitializer.instance(p -> {
                    p.set(SPAWN, "a");
                    p.set(LOCAL, 3L);
                }));
        tracked = handle.id();
        ProjectileInstance server = handle.projectile();
        server.set(DELTA, 5);
        server.set(MOVE, new Vec3(1, 1, 1));
        server.set(SPAWN, "b");
        host.tick(1);
        ProjectileInstance client = ClientProjectileRuntime.get(handle.id()).orElseThrow();
        assertEquals(List.of(5, Vec3.ZERO, "a", 0L), List.of(client.get(DELTA), client.get(MOVE), client.get(SPAWN), client.get(LOCAL)));
        // Set between interval syncs, so the orientation only reaches the client with the age-4
        // motion sync.
        server.setOrientation(new Quaterniond().rotateY(1.0));
        host.tick(3);
        assertEquals(new Vec3(1, 1, 1), client.get(MOVE));
        assertTrue(client.orientation().isPresent());
        handle.requestMotionSync();
        host.tick(2);
        assertTrue(handle.alive());
        host.tick(1);
        assertEquals(List.of("4", "5 snap", "expired"), clientEvents);
        // Starts half a block above the overworld floor and moves 1 block down per tick, so the
        // first tick takes it below the minimum build height.
        ProjectileInstance low = ShaolibProjectiles.spawnInstance(level, PROBE, new Vec3(8.5, -63.5, 8.5), new Vec3(0, -1, 0));
        host.tick(1);
        assertEquals("below_min_build_height", low.discardReason());
    }

    @Test
    void restoreReadsLegacyStateBumpsIdsAndRejectsBadTags() {
        ProjectileHandle<Probe> handle = ShaolibProjectiles.spawn(level, PROBE, new Vec3(8.5, 120, 8.5), Vec3.ZERO);
        handle.state().n = 7;
        CompoundTag tag = ShaolibProjectiles.save(handle.projectile()).orElseThrow();
        // Saving an instance created by ProjectileInstance.load gives nothing, unlike saving the
        // live spawned projectile above.
        assertTrue(ShaolibProjectiles.save(ProjectileInstance.load(tag).orElseThrow()).isEmpty());
        ShaolibProjectiles.remove(handle.id(), "saved");
        // Restoring an id of 1,000,000 moves the id counter past it, so the next spawn gets
        // 1,000,001.
        tag.putLong("Id", 1_000_000);
        tag.put("Behavior", tag.get("State"));
        tag.remove("State");
        assertEquals(7, ((Probe) ShaolibProjectiles.restoreHandle(level, tag).orElseThrow().state()).n);
        assertEquals(1_000_001, ShaolibProjectiles.spawn(level, PROBE, Vec3.ZERO, Vec3.ZERO).id());
        tag.putLong("Id", 2_000_000);
        // A tag saved as not alive still restores, but the next tick removes it with the reason
        // "loaded_discarded".
        tag.putBoolean("Alive", false);
        ProjectileInstance dead = ShaolibProjectiles.restore(level, tag).orElseThrow();
        host.tick(1);
        assertTrue(ShaolibProjectiles.get(dead.id()).isEmpty());
        assertEquals("loaded_discarded", dead.discardReason());
        tag.putInt("Age", -1);
        assertThrows(IllegalArgumentException.class, () -> ShaolibProjectiles.restore(level, tag));
        // Age is still -1 here, yet the unknown type gives an empty result rather than an
        // exception. So the type lookup happens before age validation.
        tag.putString("Type", "shaolib:missing");
        assertTrue(ShaolibProjectiles.restore(level, tag).isEmpty());
    }

    @Test
    void clientEasesSmallErrorsSnapsLargeOrFlaggedOnesAndNeverRewindsAge() {
        long id = ShaolibProjectiles.spawn(level, PROBE, new Vec3(8.5, 110, 8.5), Vec3.ZERO).id();
        host.tick(1);
        ProjectileInstance client = ClientProjectileRuntime.get(id).orElseThrow();
        Vec3 at = client.position();
        double[] sent = {1.0, 3.0, 10.0};
        double[] expected = {1.0, 1.7, 10.0};
        for (int i = 0; i < 3; i++) {
            ProjectileClientPacketHandler.accept(new ClientboundProjectileMotionPayload(PROBE.id(), id, i * 4, at.add(sent[i], 0, 0),
                    Vec3.ZERO, Vec3.ZERO, Optional.empty(), i == 0, Optional.empty(), List.of()));
            assertEquals(at.x + expected[i], client.position().x, 1e-9);
            assertEquals(Math.max(1, i * 4), client.ageTicks());
        }
    }

    @Test
    void chunkLoadPoliciesAndTheirVerboseConfigLog() throws IOException {
        List<Object> results = new ArrayList<>();
        onSpawn = context -> {
            for (ProjectileChunkLoadPolicy policy : ProjectileChunkLoadPolicy.values()) {
                results.add(context.chunks().ensureLiveLoaded(0, 0, policy).status());
                results.add(context.chunks().isLiveLoaded(40, 40));
                results.add(context.chunks().ensureLiveLoaded(40, 40, policy).status());
            }
        };
        config("[debug]\nprojectileChunkLoadVerbose = true\n");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The verbose chunk-load log goes to standard error, so it is captured here and the
        // original stream is restored in finally.
        System.setErr(new PrintStream(log, true));
        try {
            ShaolibProjectiles.spawn(level, PROBE, new Vec3(8.5, 120, 8.5), Vec3.ZERO);
        } finally {
            System.setErr(err);
            onSpawn = context -> { };
            config("");
        }
        assertEquals("[DENIED_BY_POLICY, false, DENIED_BY_POLICY, ALREADY_LOADED, false, DENIED_BY_POLICY, ALREADY_LOADED, false, LOADED]",
                results.toString());
        assertTrue(log.toString().contains("[Shaolib][projectile-chunk-load] ") && log.toString().contains("chunk=(40, 40) policy=SYNC_LOAD status=LOADED"));
    }

    @Test
    void bodyResistanceIsScaledOnceByTheSanitizedMultiplierOfEachBody() {
        ServerSubLevel body = body(30);
        var box = body.getPlot().getBoundingBox();
        BlockPos plot = new BlockPos(box.minX(), box.minY(), box.minZ());
        List<Object> asked = new ArrayList<>();
        // add always returns true, so this service always answers 0.5 and records each query.
        BodyExplosionResistanceModifierServices.register(Shaolib.id("half"), context -> asked.add(context) ? 0.5 : 0.0);
        BodyExplosionResistanceModifierServices.register(Shaolib.id("nan"), context -> Double.NaN);
        try {
            Explosion explosion = new Explosion(level, host.player(), 31.5, 65.5, 31.5, 3.0F, false, Explosion.BlockInteraction.DESTROY);
            assertEquals(Optional.of(3.0F), new EntityBasedExplosionDamageCalculator(host.player())
                    .getBlockExplosionResistance(explosion, level, plot, level.getBlockState(plot), level.getFluidState(plot)));
            Explosion preset = new Explosion(level, null, 31.5, 65.5, 31.5, 3.0F, false, Explosion.BlockInteraction.DESTROY);
            ((BodyExplosionResistanceModifiers) preset).shaolib$setBodyExplosionResistanceMultiplier(body.getUniqueId(), Double.NaN);
            assertEquals(Optional.of(6.0F), new ExplosionDamageCalculator()
                    .getBlockExplosionResistance(preset, level, plot, level.getBlockState(plot), level.getFluidState(plot)));
            assertEquals(1, asked.size());
        } finally {
            BodyExplosionResistanceModifierServices.unregister(Shaolib.id("half"));
            BodyExplosionResistanceModifierServices.unregister(Shaolib.id("nan"));
        }
    }

    @Test
    void onlyTracedExplosionsReportCountsPerBodyAndTheTraceScopeClosesAfterFinalize() throws IOException {
        ServerSubLevel body = body(50);
        config("[debug]\nexplosionVerbose = true\n");
        try {
            // This explosion carries no projectile trace and is far from the bodies, so no
            // ExplosionEvent is posted.
            explode(new Explosion(level, null, 8.5, 80.5, 30.5, 2.0F, false, Explosion.BlockInteraction.DESTROY));
            assertTrue(exploded.isEmpty());
            // Centred next to the body at x 50 to 52, so the destroyed blocks include both body
            // blocks and world blocks.
            Explosion traced = new Explosion(level, null, 51.5, 64.5, 31.5, 3.0F, false, Explosion.BlockInteraction.DESTROY);
            ((TraceableExplosion) traced).shaolib$setProjectileTrace(new ProjectileTraceSnapshot(9, PROBE.id(), new CompoundTag()));
            explode(traced);
        } finally {
            config("");
        }
        // The scope was open while the event fired, with an id built from the trace's projectile
        // id 9, and it is closed once finalize has run.
        assertTrue(scopes.getLast().orElseThrow().id().startsWith("trace=projectile=9,"));
        assertTrue(ShaolibDebugTraceScope.current().isEmpty());
        var snapshots = modified.getLast().blockSnapshots();
        long onBody = snapshots.stream().filter(s -> s.bodyId().equals(Optional.of(body.getUniqueId()))).count();
        assertTrue(onBody > 0 && onBody < snapshots.size());
        assertEquals(snapshots.size(), exploded.getLast().destroyedBlockCount());
        assertEquals(onBody, exploded.getLast().bodyDamage(body.getUniqueId()).orElseThrow().destroyedBlockCount());
    }

    @Test
    void testGunWordsFallBackToDefaults() {
        List.of("/give shaolib:test_gun", "/shaolib projectile testgun mode fuze", "/shaolib projectile testgun mode nonsense",
                "/shaolib projectile testgun loadPolicy NEVER").forEach(host::command);
        var gun = host.player().getMainHandItem();
        assertEquals(TestProjectiles.Mode.KINETIC, TestGunItem.mode(gun));
        assertEquals(ProjectileChunkLoadPolicy.NEVER, TestGunItem.loadPolicy(gun));
        host.command("/shaolib projectile testgun loadPolicy whatever");
        assertEquals(ProjectileChunkLoadPolicy.IF_ALREADY_LOADED, TestGunItem.loadPolicy(gun));
    }

    private void record(ProjectileInstance projectile, String event) {
        if (projectile.id() == tracked) {
            clientEvents.add(event);
        }
    }

    /** Fills and assembles a 3x3x3 stone body at (x, 64, 30). */
    private ServerSubLevel body(int x) {
        String box = x + " 64 30 " + (x + 2) + " 66 32";
        host.command("/fill " + box + " minecraft:stone");
        host.command("/sable assemble " + box);
        return List.copyOf(ServerSubLevelContainer.getContainer(level).getAllSubLevels()).getLast();
    }

    private static void explode(Explosion explosion) {
        // Both phases are needed: the trace-scope and event assertions check state after
        // finalizeExplosion.
        explosion.explode();
        explosion.finalizeExplosion(false);
    }

    /** Replaces shaolib-server.toml (missing keys take their defaults) and reloads the server configs. */
    private void config(String toml) throws IOException {
        // Passing "" leaves every key at its default, which is how tests undo their debug
        // settings.
        Files.writeString(world.resolve("serverconfig/shaolib-server.toml"), toml);
        Loader.loadServerConfigs(world);
    }
}
