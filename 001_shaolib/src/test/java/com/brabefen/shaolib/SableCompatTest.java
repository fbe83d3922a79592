/*
 * Checks integration with Sable physics bodies on one server host per class: raycasts against body
 * blocks, capsule proximity, queued impulses, finding the body of a block and its mass, and
 * projectiles embedded in and released from bodies. It also checks the resolver fallback when
 * synaxis is reported loaded. Each test assembles its own 3x3x3 stone body at separate
 * coordinates, so bodies in the shared world do not overlap. Tests that move a body zero its
 * velocity afterwards, so later ticks leave it in place.
 */
package com.brabefen.shaolib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.shaolib.api.block.BlockBodyResolver;
import com.brabefen.shaolib.api.block.BlockBodyResolverServices;
import com.brabefen.shaolib.api.block.BlockMassQueryServices;
import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.api.projectile.body.ProjectileBodyIds;
import com.brabefen.shaolib.api.projectile.body.ProjectileBodyQueryServices;
import com.brabefen.shaolib.api.projectile.body.impulse.ProjectileBodyImpulse;
import com.brabefen.shaolib.api.projectile.body.impulse.ProjectileBodyImpulseQueues;
import com.brabefen.shaolib.api.projectile.body.proximity.ProjectileBodyProximityQueryServices;
import com.brabefen.shaolib.api.projectile.render.ProjectileBodyRenderQueryServices;
import com.brabefen.shaolib.api.raycast.RaycastOptions;
import com.brabefen.shaolib.api.raycast.RaycastTargetMode;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.api.raycast.ShaolibRaycasts;
import com.brabefen.shaolib.compat.sable.SableBlockBodyResolver;
import com.brabefen.shaolib.compat.sable.SableBodyResolver;
import com.brabefen.shaolib.compat.synaxis.SynaxisCompat;
import com.brabefen.shaolib.debug.projectile.test.TestProjectiles;
import com.brabefen.shaolib.projectile.client.ClientProjectileRuntime;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** Physics-body jobs, each on its own 3x3x3 stone body made with /sable assemble. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SableCompatTest {
    private Host host;
    private ServerLevel level;

    @BeforeAll
    void start(@TempDir Path world) throws IOException {
        host = Host.start(world);
        level = host.server().overworld();
    }

    @AfterAll
    void stop() {
        host.stop();
    }

    /** Fills and assembles stone from (x, 64, z) to (x + 2, 66, z + 2). */
    private ServerSubLevel body(int x, int z) {
        // Both corners are inclusive, so the box covers 3 blocks on each axis.
        String box = x + " 64 " + z + " " + (x + 2) + " 66 " + (z + 2);
        host.command("/fill " + box + " minecraft:stone");
        host.command("/sable assemble " + box);
        List<ServerSubLevel> bodies = List.copyOf(ServerSubLevelContainer.getContainer(level).getAllSubLevels());
        // Takes the last sub-level, on the assumption that the body just assembled is appended to
        // the container's list.
        return bodies.get(bodies.size() - 1);
    }

    /** The plot position of the body block at (dx, dy, dz) from its low corner. */
    private static BlockPos plot(ServerSubLevel body, int dx, int dy, int dz) {
        // Body blocks live at plot coordinates, not world coordinates, so positions are offsets
        // from the plot's bounding-box minimum.
        BoundingBox3ic box = body.getPlot().getBoundingBox();
        return new BlockPos(box.minX() + dx, box.minY() + dy, box.minZ() + dz);
    }

    /** Fires the test gun in embed mode along +z from (x, 65, z) and runs 4 ticks. */
    private ProjectileInstance fireEmbed(double x, double z) {
        host.command("/give shaolib:test_gun");
        host.command("/shaolib projectile testgun mode embed");
        // Yaw 0 faces +z in Minecraft, so the shot travels along +z into the body's front face.
        host.command("/tp " + x + " 65 " + z + " 0 0");
        host.command("use");
        host.tick(4);
        // The highest id picks the newest embed projectile, since earlier tests leave their own
        // projectiles alive.
        return ShaolibProjectiles.activeProjectiles().stream().filter(p -> p.type() == TestProjectiles.TEST_EMBED)
                .max(Comparator.comparingLong(ProjectileInstance::id)).orElseThrow();
    }

    @Test
    void raycastHitsBodyBlocksAndFramesFollowPose() {
        ServerSubLevel body = body(10, 0);
        RaycastOptions options = RaycastOptions.builder().targetMode(RaycastTargetMode.WORLD_AND_BODY)
                .bodyResolver(SableBodyResolver.INSTANCE).build();
        ShaolibBlockHitResult hit = ShaolibRaycasts.raycast(level, new Vec3(11.5, 65.5, -5), new Vec3(11.5, 65.5, 10), options);
        assertEquals(Optional.of(body.getUniqueId()), hit.bodyId());
        assertEquals(new Vec3(11.5, 65.5, 0), hit.worldLocation());
        assertEquals(plot(body, 1, 1, 0), hit.localBlockPos());

        body.velocity().set(0, 0, 0.5);
        host.tick(2);
        body.velocity().zero();
        Vec3 local = hit.localLocation();
        Vector3d world = ProjectileBodyQueryServices.get()
                .modelToWorld(level, body.getUniqueId(), new Vector3d(local.x, local.y, local.z), new Vector3d()).orElseThrow();
        assertEquals(1.0, world.z, 1e-9);
    }

    @Test
    void proximityFindsBodyWithinRadiusOnly() {
        ServerSubLevel body = body(-20, 0);
        // The segment passes 0.5 blocks beside the body's +x face.
        Vec3 start = new Vec3(-16.5, 65.5, -5);
        Vec3 end = new Vec3(-16.5, 65.5, 10);
        var queries = ProjectileBodyProximityQueryServices.get();
        assertEquals(body.getUniqueId(), queries.firstBodyCapsule(level, start, end, 1.0).orElseThrow().bodyId());
        assertTrue(queries.firstBodyCapsule(level, start, end, 0.4).isEmpty());
    }

    @Test
    void impulsesReachBodyOnServerTick() {
        ServerSubLevel body = body(30, 20);
        assertTrue(ProjectileBodyImpulseQueues.enqueue(
                new ProjectileBodyImpulse(Level.OVERWORLD, body.getUniqueId(), new Vec3(31.5, 65.5, 20), new Vec3(0, 0, 2.7), 0)));
        // The ground id is not a body, so the queue refuses this impulse.
        assertFalse(ProjectileBodyImpulseQueues.enqueue(
                new ProjectileBodyImpulse(Level.OVERWORLD, ProjectileBodyIds.GROUND_UUID, Vec3.ZERO, new Vec3(0, 0, 2.7), 0)));
        // Enqueuing alone does not change velocity; the impulse is applied on the next server
        // tick.
        assertEquals(0.0, body.velocity().z);
        host.tick(1);
        // 2.7 over a mass of 27 blocks.
        assertEquals(0.1, body.velocity().z, 1e-9);
        body.velocity().zero();
    }

    @Test
    void blockBodyAndMassOfBodyBlocksOnly() {
        ServerSubLevel body = body(30, -20);
        BlockPos pos = plot(body, 0, 0, 0);
        assertEquals(Optional.of(body.getUniqueId()), BlockBodyResolverServices.bodyId(level, pos));
        // Each stone body block weighs 1, which is why 27 blocks give the impulse test its mass.
        assertEquals(1.0, BlockMassQueryServices.mass(level, pos, level.getBlockState(pos)).orElseThrow());
        assertEquals(Optional.empty(), BlockBodyResolverServices.bodyId(level, new BlockPos(0, 63, 0)));
    }

    @Test
    void renderTransformPlacesEmbeddedProjectileOnBody() {
        ServerSubLevel body = body(-30, 20);
        ProjectileInstance mirror = ClientProjectileRuntime.get(fireEmbed(-28.5, 14.5).id()).orElseThrow();
        var queries = ProjectileBodyRenderQueryServices.get();
        assertEquals(20.0, mirror.embeddedRenderPosition(Minecraft.getInstance().level, queries, 1.0F).orElseThrow().z, 1e-9);
        body.velocity().set(0, 0, 0.25);
        host.tick(4);
        body.velocity().zero();
        assertEquals(21.0, mirror.embeddedRenderPosition(Minecraft.getInstance().level, queries, 1.0F).orElseThrow().z, 1e-9);
    }

    @Test
    void embeddedProjectileFollowsBodyAndIsReleased() {
        ServerSubLevel body = body(-10, 20);
        ProjectileInstance projectile = fireEmbed(-8.5, 14.5);
        assertEquals(Optional.of(body.getUniqueId()), projectile.embeddedBodyId());
        // The shot leaves from eye height above y 65, so it lands in the top row of the middle
        // column at offset (1, 2, 0).
        assertEquals(plot(body, 1, 2, 0), projectile.embeddedModelBlockPos());
        body.velocity().set(0, 0, 0.25);
        host.tick(4);
        body.velocity().zero();
        // The extra tick lets the server projectile copy the body's final pose: 0.25 × 4 puts it
        // at z = 21.
        host.tick(1);
        assertEquals(21.0, projectile.position().z, 1e-9);

        BlockPos anchor = projectile.embeddedModelBlockPos();
        // Removing the block the projectile is anchored to must release it on the next tick and
        // set its state to STATE_RELEASED.
        host.command("/setblock " + anchor.getX() + " " + anchor.getY() + " " + anchor.getZ() + " minecraft:air");
        host.tick(1);
        assertFalse(projectile.isEmbedded());
        assertEquals(TestProjectiles.STATE_RELEASED, projectile.get(TestProjectiles.STATE));
    }

    @Test
    void synaxisLoadedAsksSableThenGroundAnswersEmpty() {
        ServerSubLevel body = body(-30, -20);
        // Makes ModList report synaxis as loaded; it is cleared in finally so other tests see it
        // unloaded.
        System.setProperty("host.synaxis", "true");
        try {
            // As the Shaolib constructor wires it, with the host reporting synaxis loaded.
            BlockBodyResolver resolver = SynaxisCompat.withFallback(SableBlockBodyResolver.INSTANCE, ModList.get().isLoaded("synaxis"));
            // The Sable resolver still answers for body blocks, and the ground block below gives
            // empty.
            assertEquals(Optional.of(body.getUniqueId()), resolver.bodyId(level, plot(body, 0, 0, 0)));
            assertEquals(Optional.empty(), resolver.bodyId(level, new BlockPos(0, 63, 0)));
        } finally {
            System.clearProperty("host.synaxis");
        }
    }
}
