/*
 * Holds one projectile's mutable simulation state: identity, dimension, position, velocity and
 * orientation with previous-tick copies, age, liveness, an optional embedding in a body, and a
 * typed data container built from the type's schema. beginTick snapshots current values as
 * previous ones, and the interpolation methods blend the two for rendering, so each tick must call
 * beginTick before it changes motion. Embedded state is kept in the body's model space and turned
 * into world coordinates through the query objects passed in. save and load map the same state to
 * and from NBT under matching keys.
 */
package com.brabefen.shaolib.api.projectile;

import com.brabefen.shaolib.api.projectile.body.ProjectileBodyIds;
import com.brabefen.shaolib.api.projectile.body.ProjectileBodyQueries;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataAccessor;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataContainer;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataValue;
import com.brabefen.shaolib.api.projectile.data.ProjectileSyncPolicy;
import com.brabefen.shaolib.api.projectile.render.ProjectileBodyRenderQueries;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

public class ProjectileInstance {

    private final long id;
    private final ProjectileType<?> type;
    private final String dimensionId;
    /**
     * Typed values, created from type.schema() in the constructor and written under the "Data"
     * key.
     */
    private final ProjectileDataContainer data;

    private Vec3 position;
    private Vec3 previousPosition;
    private Vec3 velocity;
    private Vec3 previousVelocity;
    /**
     * Starts at zero and is always written on save, even when zero.
     */
    private Vec3 angularVelocity = Vec3.ZERO;
    /**
     * Null means the projectile has no orientation. previousOrientation is then null too, and the
     * orientation getters return empty.
     */
    private Quaterniond orientation;
    private Quaterniond previousOrientation;
    private int ageTicks;
    private boolean alive = true;
    /**
     * The reason is not written by save, so load gives a dead projectile "loaded_discarded"
     * instead.
     */
    private String discardReason = "discarded";
    /**
     * Set by requestMotionSync and its aliases; consumeForceMotionSync reads it and clears it.
     */
    private boolean forceMotionSync;
    /**
     * Null while the projectile flies freely; non-null while it is stuck to a body or the ground.
     */
    private ProjectileEmbeddedState embeddedState;

    public ProjectileInstance(long id, ProjectileType<?> type, String dimensionId, Vec3 position, Vec3 velocity) {
        this.id = id;
        this.type = Objects.requireNonNull(type, "type");
        this.dimensionId = Objects.requireNonNull(dimensionId, "dimensionId");
        this.position = Objects.requireNonNull(position, "position");
        // Previous values equal the current ones, so interpolating before the first tick does not
        // jump from the origin.
        this.previousPosition = position;
        this.velocity = Objects.requireNonNull(velocity, "velocity");
        this.previousVelocity = velocity;
        this.data = new ProjectileDataContainer(type.schema());
    }

    /**
     * Returns empty when ProjectileTypes has no type for the stored id, so the caller can drop the
     * entry instead of failing.
     */
    public static Optional<ProjectileInstance> load(CompoundTag tag) {
        Objects.requireNonNull(tag, "tag");
        ResourceLocation typeId = ResourceLocation.parse(tag.getString("Type"));
        var type = ProjectileTypes.get(typeId);
        if (type.isEmpty()) {
            return Optional.empty();
        }
        ProjectileInstance projectile = new ProjectileInstance(
                tag.getLong("Id"),
                type.orElseThrow(),
                tag.getString("Dimension"),
                readVec3(tag, "Position"),
                readVec3(tag, "Velocity")
        );
        // setAgeTicks throws IllegalArgumentException on a negative stored age, which aborts the
        // whole load.
        projectile.setAgeTicks(tag.getInt("Age"));
        // A tag without an "Alive" key leaves the projectile alive.
        if (tag.contains("Alive")) {
            projectile.alive = tag.getBoolean("Alive");
        }
        if (!projectile.alive) {
            projectile.discardReason = "loaded_discarded";
        }
        if (tag.contains("Orientation", Tag.TAG_COMPOUND)) {
            projectile.setOrientation(readQuaternion(tag, "Orientation"));
            // Previous orientation is set to the loaded one, so the first rendered frame does not
            // rotate.
            projectile.previousOrientation = projectile.orientation == null ? null : new Quaterniond(projectile.orientation);
        }
        if (tag.contains("AngularVelocity", Tag.TAG_COMPOUND)) {
            projectile.setAngularVelocity(readVec3(tag, "AngularVelocity"));
        }
        // The embedding is restored only when the flag is true and a body UUID is present. A
        // missing block pos falls back to the block containing the model position, e.g. (1.5, 2.2,
        // -0.3) gives (1, 2, -1), and a missing local orientation falls back to identity.
        if (tag.getBoolean("Embedded") && tag.hasUUID("EmbeddedBodyId")) {
            Vec3 modelPosition = readVec3(tag, "EmbeddedModelPosition");
            BlockPos modelBlockPos = tag.contains("EmbeddedModelBlockPos", Tag.TAG_COMPOUND)
                    ? readBlockPos(tag, "EmbeddedModelBlockPos")
                    : BlockPos.containing(modelPosition);
            Quaterniond orientation = tag.contains("EmbeddedOrientationLocal", Tag.TAG_COMPOUND)
                    ? readQuaternion(tag, "EmbeddedOrientationLocal")
                    : new Quaterniond();
            projectile.embeddedState = new ProjectileEmbeddedState(
                    tag.getUUID("EmbeddedBodyId"),
                    modelPosition,
                    modelBlockPos,
                    orientation
            );
        }
        // Data is applied only when a list of compounds is stored. Otherwise the container keeps
        // the values it was built with.
        if (tag.contains("Data", Tag.TAG_LIST)) {
            projectile.data.loadNbt(tag.getList("Data", Tag.TAG_COMPOUND));
        }
        return Optional.of(projectile);
    }

    public long id() {
        return id;
    }

    public ProjectileType<?> type() {
        return type;
    }

    public String dimensionId() {
        return dimensionId;
    }

    public Vec3 position() {
        return position;
    }

    public Vec3 previousPosition() {
        return previousPosition;
    }

    public void setPosition(Vec3 position) {
        this.position = Objects.requireNonNull(position, "position");
    }

    public Vec3 velocity() {
        return velocity;
    }

    public Vec3 previousVelocity() {
        return previousVelocity;
    }

    public void setVelocity(Vec3 velocity) {
        this.velocity = Objects.requireNonNull(velocity, "velocity");
    }

    public Vec3 angularVelocity() {
        return angularVelocity;
    }

    public void setAngularVelocity(Vec3 angularVelocity) {
        this.angularVelocity = Objects.requireNonNull(angularVelocity, "angularVelocity");
    }

    public boolean hasOrientation() {
        return orientation != null;
    }

    /**
     * Both orientation getters hand out copies, so changing the result leaves this projectile
     * untouched.
     */
    public Optional<Quaterniond> orientation() {
        return orientation == null ? Optional.empty() : Optional.of(new Quaterniond(orientation));
    }

    public Optional<Quaterniond> previousOrientation() {
        return previousOrientation == null ? Optional.empty() : Optional.of(new Quaterniond(previousOrientation));
    }

    /**
     * Stores a normalized copy. Previous is seeded only when it is absent, so a change during a
     * tick still interpolates from the snapshot taken by beginTick.
     */
    public void setOrientation(Quaterniondc orientation) {
        this.orientation = new Quaterniond(Objects.requireNonNull(orientation, "orientation")).normalize();
        if (this.previousOrientation == null) {
            this.previousOrientation = new Quaterniond(this.orientation);
        }
    }

    public void clearOrientation() {
        this.orientation = null;
        this.previousOrientation = null;
    }

    /**
     * Unlike setOrientation, this also sets previous equal to the new value, so the rotation snaps
     * with no interpolation. An empty Optional clears both orientations.
     */
    public void applyOrientation(Optional<Quaterniond> orientation) {
        Objects.requireNonNull(orientation, "orientation");
        if (orientation.isPresent()) {
            setOrientation(orientation.orElseThrow());
            this.previousOrientation = new Quaterniond(this.orientation);
        } else {
            clearOrientation();
        }
    }

    /**
     * Slerps from previous to current: partialTicks 0 gives the previous orientation and 1 gives
     * the current one, normalized.
     */
    public Optional<Quaterniond> interpolatedOrientation(float partialTicks) {
        if (orientation == null) {
            return Optional.empty();
        }
        if (previousOrientation == null) {
            return Optional.of(new Quaterniond(orientation));
        }
        return Optional.of(new Quaterniond(previousOrientation).slerp(orientation, partialTicks).normalize());
    }

    public boolean isEmbedded() {
        return embeddedState != null;
    }

    public Optional<ProjectileEmbeddedState> embeddedState() {
        return Optional.ofNullable(embeddedState);
    }

    /**
     * The embedded accessors below go through this, so calling them on a free projectile throws
     * IllegalStateException.
     */
    public ProjectileEmbeddedState embeddedStateOrThrow() {
        if (embeddedState == null) {
            throw new IllegalStateException("Projectile is not embedded");
        }
        return embeddedState;
    }

    public Optional<UUID> embeddedBodyId() {
        return embeddedState().map(ProjectileEmbeddedState::bodyId);
    }

    public Vec3 embeddedModelPosition() {
        return embeddedStateOrThrow().modelPosition();
    }

    public BlockPos embeddedModelBlockPos() {
        return embeddedStateOrThrow().modelBlockPos();
    }

    public Quaterniond embeddedOrientationLocal() {
        return embeddedStateOrThrow().orientationLocal();
    }

    /**
     * The record copies the orientation, and applyEmbeddedState copies it again. A motion sync is
     * requested because changes to the embedding are sent through it.
     */
    public void embed(UUID bodyId, Vec3 modelPosition, BlockPos modelBlockPos, Quaterniondc orientationLocal) {
        applyEmbeddedState(Optional.of(new ProjectileEmbeddedState(
                bodyId,
                modelPosition,
                modelBlockPos,
                orientationLocal
        )));
        requestEmbeddedSync();
    }

    /**
     * The ground counts as a body with a fixed UUID, so world coordinates are stored as its model
     * coordinates.
     */
    public void embedGround(Vec3 worldPosition, BlockPos worldBlockPos, Quaterniondc orientationWorld) {
        embed(ProjectileBodyIds.GROUND_UUID, worldPosition, worldBlockPos, orientationWorld);
    }

    public void clearEmbedded() {
        applyEmbeddedState(Optional.empty());
        requestEmbeddedSync();
    }

    /**
     * Rebuilds the record so the stored copy owns its quaternion. Unlike embed and clearEmbedded,
     * it requests no sync.
     */
    public void applyEmbeddedState(Optional<ProjectileEmbeddedState> embeddedState) {
        this.embeddedState = Objects.requireNonNull(embeddedState, "embeddedState").map(state -> new ProjectileEmbeddedState(
                state.bodyId(),
                state.modelPosition(),
                state.modelBlockPos(),
                state.orientationLocal()
        )).orElse(null);
    }

    public void requestEmbeddedSync() {
        requestMotionSync();
    }

    /**
     * Maps the stored model point to world space through the body queries. It is empty when the
     * projectile is not embedded or the query yields nothing.
     */
    public Optional<Vec3> embeddedWorldPosition(Level level, ProjectileBodyQueries queries) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(queries, "queries");
        if (embeddedState == null) {
            return Optional.empty();
        }
        Vector3d dest = new Vector3d();
        return queries.modelToWorld(level, embeddedState.bodyId(), toJOML(embeddedState.modelPosition()), dest)
                .map(ProjectileInstance::toVec3);
    }

    /**
     * Returns the body's local orientation mapped into world space, written into a fresh
     * quaternion.
     */
    public Optional<Quaterniond> embeddedWorldOrientation(Level level, ProjectileBodyQueries queries) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(queries, "queries");
        if (embeddedState == null) {
            return Optional.empty();
        }
        return queries.modelToWorldOrientation(level, embeddedState.bodyId(), embeddedState.orientationLocal(), new Quaterniond());
    }

    /**
     * Returns the velocity of the body at the embed point, i.e. how fast a stuck projectile is
     * carried along.
     */
    public Optional<Vec3> embeddedWorldVelocity(Level level, ProjectileBodyQueries queries) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(queries, "queries");
        if (embeddedState == null) {
            return Optional.empty();
        }
        Vector3d dest = new Vector3d();
        return queries.velocityAtModel(level, embeddedState.bodyId(), toJOML(embeddedState.modelPosition()), dest)
                .map(ProjectileInstance::toVec3);
    }

    /**
     * Render-time version of embeddedWorldPosition: partialTicks lets the queries interpolate the
     * body between ticks.
     */
    public Optional<Vec3> embeddedRenderPosition(Level level, ProjectileBodyRenderQueries queries, float partialTicks) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(queries, "queries");
        if (embeddedState == null) {
            return Optional.empty();
        }
        Vector3d dest = new Vector3d();
        return queries.modelToWorld(level, embeddedState.bodyId(), toJOML(embeddedState.modelPosition()), partialTicks, dest)
                .map(ProjectileInstance::toVec3);
    }

    /**
     * Render-time version of embeddedWorldOrientation, interpolated by partialTicks.
     */
    public Optional<Quaterniond> embeddedRenderOrientation(Level level, ProjectileBodyRenderQueries queries, float partialTicks) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(queries, "queries");
        if (embeddedState == null) {
            return Optional.empty();
        }
        return queries.modelToWorldOrientation(level, embeddedState.bodyId(), embeddedState.orientationLocal(), partialTicks, new Quaterniond());
    }

    public int ageTicks() {
        return ageTicks;
    }

    public void setAgeTicks(int ageTicks) {
        if (ageTicks < 0) {
            throw new IllegalArgumentException("ageTicks must be >= 0");
        }
        this.ageTicks = ageTicks;
    }

    public boolean isAlive() {
        return alive;
    }

    public boolean isDiscarded() {
        return !alive;
    }

    public String discardReason() {
        return discardReason;
    }

    public void discard() {
        discard("discarded");
    }

    /**
     * Only marks the projectile dead and records the reason; removing it is left to whoever checks
     * isAlive.
     */
    public void discard(String reason) {
        this.alive = false;
        this.discardReason = Objects.requireNonNull(reason, "reason");
    }

    public void requestMotionSync() {
        forceMotionSync = true;
    }

    /**
     * Marks the data container dirty under the RELIABLE_DELTA policy instead of setting the motion
     * flag.
     */
    public void requestDataSync() {
        data.markDirty(ProjectileSyncPolicy.RELIABLE_DELTA);
    }

    public void forceMotionSync() {
        requestMotionSync();
    }

    /**
     * Read-and-clear, so each request produces at most one forced motion sync, however often it
     * was requested.
     */
    public boolean consumeForceMotionSync() {
        boolean forced = forceMotionSync;
        forceMotionSync = false;
        return forced;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    /**
     * Linear blend: previous (0, 0, 0), current (4, 0, 0) and partialTicks 0.25 give (1, 0, 0).
     */
    public Vec3 interpolatedPosition(float partialTicks) {
        return previousPosition.add(position.subtract(previousPosition).scale(partialTicks));
    }

    public <T> T get(ProjectileDataAccessor<T> accessor) {
        return data.get(accessor);
    }

    public <T> boolean set(ProjectileDataAccessor<T> accessor, T value) {
        return data.set(accessor, value);
    }

    public ProjectileDataContainer data() {
        return data;
    }

    public void applyData(List<ProjectileDataValue> entries) {
        data.apply(entries);
    }

    /**
     * Copies the orientation instead of sharing it, because setOrientation replaces the current
     * quaternion while previous must keep last tick's value.
     */
    public void beginTick() {
        previousPosition = position;
        previousVelocity = velocity;
        previousOrientation = orientation == null ? null : new Quaterniond(orientation);
    }

    public void advanceAge() {
        ageTicks++;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        save(tag);
        return tag;
    }

    /**
     * Alive, the Embedded flag and AngularVelocity are always written. Orientation and the
     * embedded fields are written only when present, which is why load checks for their keys.
     */
    public void save(CompoundTag tag) {
        Objects.requireNonNull(tag, "tag");
        tag.putString("Type", type.id().toString());
        tag.putLong("Id", id);
        tag.putString("Dimension", dimensionId);
        tag.putInt("Age", ageTicks);
        tag.putBoolean("Alive", alive);
        writeVec3(tag, "Position", position);
        writeVec3(tag, "Velocity", velocity);
        writeVec3(tag, "AngularVelocity", angularVelocity);
        if (orientation != null) {
            writeQuaternion(tag, "Orientation", orientation);
        }
        tag.putBoolean("Embedded", embeddedState != null);
        if (embeddedState != null) {
            tag.putUUID("EmbeddedBodyId", embeddedState.bodyId());
            writeVec3(tag, "EmbeddedModelPosition", embeddedState.modelPosition());
            writeBlockPos(tag, "EmbeddedModelBlockPos", embeddedState.modelBlockPos());
            writeQuaternion(tag, "EmbeddedOrientationLocal", embeddedState.orientationLocal());
        }
        tag.put("Data", data.saveNbt());
    }

    /**
     * Vectors, block positions and quaternions each go in a nested compound with X, Y, Z (and W)
     * entries.
     */
    private static void writeVec3(CompoundTag tag, String key, Vec3 value) {
        CompoundTag vector = new CompoundTag();
        vector.putDouble("X", value.x);
        vector.putDouble("Y", value.y);
        vector.putDouble("Z", value.z);
        tag.put(key, vector);
    }

    /**
     * A missing key yields an empty compound, so the vector reads as (0, 0, 0).
     */
    private static Vec3 readVec3(CompoundTag tag, String key) {
        CompoundTag vector = tag.getCompound(key);
        return new Vec3(vector.getDouble("X"), vector.getDouble("Y"), vector.getDouble("Z"));
    }

    private static void writeBlockPos(CompoundTag tag, String key, BlockPos value) {
        CompoundTag blockPos = new CompoundTag();
        blockPos.putInt("X", value.getX());
        blockPos.putInt("Y", value.getY());
        blockPos.putInt("Z", value.getZ());
        tag.put(key, blockPos);
    }

    private static BlockPos readBlockPos(CompoundTag tag, String key) {
        CompoundTag blockPos = tag.getCompound(key);
        return new BlockPos(blockPos.getInt("X"), blockPos.getInt("Y"), blockPos.getInt("Z"));
    }

    private static void writeQuaternion(CompoundTag tag, String key, org.joml.Quaterniondc value) {
        CompoundTag quaternion = new CompoundTag();
        quaternion.putDouble("X", value.x());
        quaternion.putDouble("Y", value.y());
        quaternion.putDouble("Z", value.z());
        quaternion.putDouble("W", value.w());
        tag.put(key, quaternion);
    }

    private static Quaterniond readQuaternion(CompoundTag tag, String key) {
        CompoundTag quaternion = tag.getCompound(key);
        return new Quaterniond(
                quaternion.getDouble("X"),
                quaternion.getDouble("Y"),
                quaternion.getDouble("Z"),
                quaternion.getDouble("W")
        );
    }

    /**
     * JOML conversions used only by the embedded queries, which work in Vector3d.
     */
    private static Vector3d toJOML(Vec3 value) {
        return new Vector3d(value.x, value.y, value.z);
    }

    private static Vec3 toVec3(Vector3d value) {
        return new Vec3(value.x, value.y, value.z);
    }
}
