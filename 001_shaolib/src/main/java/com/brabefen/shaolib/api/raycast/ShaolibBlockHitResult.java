/*
 * A vanilla BlockHitResult that also carries a three-way outcome, the hit source, optional body
 * identity, separate world and local position and normal, cache provenance, sets of trace chunks
 * and a step count. Instances come only from the nested Builder, and the three factories fill it
 * for a sampled hit, a miss or an uncertain stop. getType and toVanilla reduce the result to
 * vanilla terms, where only HIT counts as a block hit. The Builder seeds the world and local
 * fields from the base location, face and position, so both frames match unless world() or local()
 * overwrites them.
 */
package com.brabefen.shaolib.api.raycast;

import com.brabefen.shaolib.api.cache.CacheAvailability;
import com.brabefen.shaolib.api.cache.CacheFreshness;
import com.brabefen.shaolib.api.cache.CacheQuerySource;
import com.brabefen.shaolib.cache.core.BlockSummary;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ShaolibBlockHitResult extends BlockHitResult {
    /**
     * Vanilla types only tell hit from miss; this field also carries UNCERTAIN, which getType
     * reports as MISS.
     */
    private final ShaolibHitResultType shaolibType;
    private final RaycastHitSource hitSource;
    private final RaycastBlockSourceMode blockSourceMode;
    private final RaycastBodyType bodyType;
    /**
     * bodyKind and bodyId are empty unless Builder.body was called, or were copied from a result
     * where it was.
     */
    private final Optional<ResourceLocation> bodyKind;
    private final Optional<UUID> bodyId;

    /**
     * These four values and localBlockPos and localDirection start equal to the vanilla location,
     * face normal, position and face; world() and local() can replace them independently.
     */
    private final Vec3 worldLocation;
    private final Vec3 worldNormal;
    private final Vec3 localLocation;
    private final Vec3 localNormal;
    private final BlockPos localBlockPos;
    private final Direction localDirection;
    /**
     * False means the hit did not use an exact block shape; isCacheApproximation reads it together
     * with querySource.
     */
    private final boolean exactShape;

    private final CacheAvailability availability;
    private final CacheFreshness freshness;
    private final CacheQuerySource querySource;
    private final Optional<BlockSummary> summary;
    /**
     * Chunk sets are unmodifiable copies, and empty unless Builder.traceChunks was called.
     */
    private final Set<RaycastTraceChunk> nonLiveTraceChunks;
    private final Set<RaycastTraceChunk> dirtyTraceChunks;
    private final Set<RaycastTraceChunk> missingTraceChunks;
    /**
     * Never negative, since Builder.steps rejects values below zero.
     */
    private final int steps;

    /**
     * The vanilla superclass gets location, face, position and inside; nullable builder fields are
     * wrapped in Optional here, so the accessors never return null for body data.
     */
    private ShaolibBlockHitResult(Builder builder) {
        super(builder.location, builder.direction, builder.blockPos, builder.inside);
        this.shaolibType = builder.shaolibType;
        this.hitSource = builder.hitSource;
        this.blockSourceMode = builder.blockSourceMode;
        this.bodyType = builder.bodyType;
        this.bodyKind = Optional.ofNullable(builder.bodyKind);
        this.bodyId = Optional.ofNullable(builder.bodyId);
        this.worldLocation = builder.worldLocation;
        this.worldNormal = builder.worldNormal;
        this.localLocation = builder.localLocation;
        this.localNormal = builder.localNormal;
        this.localBlockPos = builder.localBlockPos;
        this.localDirection = builder.localDirection;
        this.exactShape = builder.exactShape;
        this.availability = builder.availability;
        this.freshness = builder.freshness;
        this.querySource = builder.querySource;
        this.summary = builder.summary;
        this.nonLiveTraceChunks = Set.copyOf(builder.nonLiveTraceChunks);
        this.dirtyTraceChunks = Set.copyOf(builder.dirtyTraceChunks);
        this.missingTraceChunks = Set.copyOf(builder.missingTraceChunks);
        this.steps = builder.steps;
    }

    public static Builder builder(Vec3 location, Direction direction, BlockPos blockPos) {
        return new Builder(location, direction, blockPos);
    }

    /**
     * Copies every field of an existing result into a new builder, so one aspect can be changed,
     * such as attaching body data, without rebuilding the rest.
     */
    public static Builder builder(ShaolibBlockHitResult hit) {
        return new Builder(hit);
    }

    /**
     * Takes location, face, position and inside from the vanilla hit, marks it HIT, and takes
     * source mode, exact-shape flag and cache fields from the sample. The local frame equals the
     * world frame, no body is set and the trace chunk sets stay empty.
     */
    public static ShaolibBlockHitResult fromVanilla(BlockHitResult hit, RaycastHitSource hitSource, RaycastBlockSample sample, int steps) {
        return builder(hit.getLocation(), hit.getDirection(), hit.getBlockPos())
            .inside(hit.isInside())
            .shaolibType(ShaolibHitResultType.HIT)
            .hitSource(hitSource)
            .blockSourceMode(sample.blockSourceMode())
            .worldNormal(normalOf(hit.getDirection()))
            .local(hit.getLocation(), hit.getDirection(), hit.getBlockPos(), normalOf(hit.getDirection()))
            .exactShape(sample.exactShape())
            .availability(sample.availability())
            .freshness(sample.freshness())
            .querySource(sample.querySource())
            .summary(sample.summary())
            .steps(steps)
            .build();
    }

    /**
     * The cache fields are fixed to available, fresh and the UNAVAILABLE query source whatever was
     * sampled, so isCacheApproximation is false for every miss; exactShape keeps its default true
     * and summary stays empty.
     */
    public static ShaolibBlockHitResult miss(Vec3 missLocation, Direction direction, BlockPos blockPos, RaycastOptions options, int steps) {
        return builder(missLocation, direction, blockPos)
            .shaolibType(ShaolibHitResultType.MISS)
            .hitSource(RaycastHitSource.MISS)
            .blockSourceMode(options.blockSource().mode())
            .worldNormal(normalOf(direction))
            .local(missLocation, direction, blockPos, normalOf(direction))
            .availability(CacheAvailability.AVAILABLE)
            .freshness(CacheFreshness.FRESH)
            .querySource(CacheQuerySource.UNAVAILABLE)
            .steps(steps)
            .build();
    }

    /**
     * exactShape is forced false and no summary is attached, so isCacheApproximation is true here
     * exactly when the sample came from a fresh or stale memory cache.
     */
    public static ShaolibBlockHitResult uncertain(Vec3 location, Direction direction, BlockPos blockPos, RaycastBlockSample sample, int steps) {
        return builder(location, direction, blockPos)
            .shaolibType(ShaolibHitResultType.UNCERTAIN)
            .hitSource(RaycastHitSource.UNKNOWN)
            .blockSourceMode(sample.blockSourceMode())
            .worldNormal(normalOf(direction))
            .local(location, direction, blockPos, normalOf(direction))
            .exactShape(false)
            .availability(sample.availability())
            .freshness(sample.freshness())
            .querySource(sample.querySource())
            .steps(steps)
            .build();
    }

    /**
     * Only HIT maps to BLOCK; MISS and UNCERTAIN both read as MISS, so vanilla callers treat an
     * uncertain stop as no hit, and shaolibType() is needed to tell them apart.
     */
    @Override
    public HitResult.Type getType() {
        return shaolibType == ShaolibHitResultType.HIT ? HitResult.Type.BLOCK : HitResult.Type.MISS;
    }

    public ShaolibHitResultType shaolibType() {
        return shaolibType;
    }

    public RaycastHitSource hitSource() {
        return hitSource;
    }

    public RaycastBlockSourceMode blockSourceMode() {
        return blockSourceMode;
    }

    public RaycastBodyType bodyType() {
        return bodyType;
    }

    public Optional<ResourceLocation> bodyKind() {
        return bodyKind;
    }

    public Optional<UUID> bodyId() {
        return bodyId;
    }

    public Vec3 worldLocation() {
        return worldLocation;
    }

    public Vec3 worldNormal() {
        return worldNormal;
    }

    public Vec3 localLocation() {
        return localLocation;
    }

    public Vec3 localNormal() {
        return localNormal;
    }

    public BlockPos localBlockPos() {
        return localBlockPos;
    }

    public Direction localDirection() {
        return localDirection;
    }

    public boolean exactShape() {
        return exactShape;
    }

    public CacheAvailability availability() {
        return availability;
    }

    public CacheFreshness freshness() {
        return freshness;
    }

    public CacheQuerySource querySource() {
        return querySource;
    }

    public Optional<BlockSummary> summary() {
        return summary;
    }

    public Set<RaycastTraceChunk> nonLiveTraceChunks() {
        return nonLiveTraceChunks;
    }

    public Set<RaycastTraceChunk> dirtyTraceChunks() {
        return dirtyTraceChunks;
    }

    public Set<RaycastTraceChunk> missingTraceChunks() {
        return missingTraceChunks;
    }

    public int steps() {
        return steps;
    }

    /**
     * True whenever a body type other than NONE was set through Builder.body; the builder default
     * is NONE.
     */
    public boolean isBodyHit() {
        return bodyType != RaycastBodyType.NONE;
    }

    /**
     * Needs both conditions: for example, a non-exact hit from STALE_MEMORY_CACHE gives true,
     * while a non-exact hit from LIVE_WORLD or an exact one from MEMORY_CACHE gives false.
     */
    public boolean isCacheApproximation() {
        return !exactShape
            && (querySource == CacheQuerySource.MEMORY_CACHE || querySource == CacheQuerySource.STALE_MEMORY_CACHE);
    }

    /**
     * Drops all extra data. HIT keeps the inside flag, while MISS and UNCERTAIN go through
     * BlockHitResult.miss, whose type is MISS.
     */
    public BlockHitResult toVanilla() {
        if (shaolibType == ShaolibHitResultType.HIT) {
            return new BlockHitResult(getLocation(), getDirection(), getBlockPos(), isInside());
        }
        return BlockHitResult.miss(getLocation(), getDirection(), getBlockPos());
    }

    /**
     * Turns the face's integer normal into a double vector, for example UP gives (0, 1, 0).
     */
    private static Vec3 normalOf(Direction direction) {
        Vec3i normal = direction.getNormal();
        return new Vec3(normal.getX(), normal.getY(), normal.getZ());
    }

    public static final class Builder {
        private final Vec3 location;
        private final Direction direction;
        private final BlockPos blockPos;
        private boolean inside;

        /**
         * With no setters called, the result is an exact HIT from a fresh live-world block with no
         * body.
         */
        private ShaolibHitResultType shaolibType = ShaolibHitResultType.HIT;
        private RaycastHitSource hitSource = RaycastHitSource.BLOCK;
        private RaycastBlockSourceMode blockSourceMode = RaycastBlockSourceMode.LIVE_OR_CACHE;
        private RaycastBodyType bodyType = RaycastBodyType.NONE;
        private ResourceLocation bodyKind;
        private UUID bodyId;

        private Vec3 worldLocation;
        private Vec3 worldNormal;
        private Vec3 localLocation;
        private Vec3 localNormal;
        private BlockPos localBlockPos;
        private Direction localDirection;
        private boolean exactShape = true;

        private CacheAvailability availability = CacheAvailability.AVAILABLE;
        private CacheFreshness freshness = CacheFreshness.FRESH;
        private CacheQuerySource querySource = CacheQuerySource.LIVE_WORLD;
        private Optional<BlockSummary> summary = Optional.empty();
        private Set<RaycastTraceChunk> nonLiveTraceChunks = Set.of();
        private Set<RaycastTraceChunk> dirtyTraceChunks = Set.of();
        private Set<RaycastTraceChunk> missingTraceChunks = Set.of();
        private int steps;

        /**
         * Besides null-checking the three vanilla inputs, this seeds the world and local fields so
         * that a caller setting neither gets matching frames.
         */
        private Builder(Vec3 location, Direction direction, BlockPos blockPos) {
            this.location = Objects.requireNonNull(location, "location");
            this.direction = Objects.requireNonNull(direction, "direction");
            this.blockPos = Objects.requireNonNull(blockPos, "blockPos");
            this.worldLocation = location;
            this.worldNormal = ShaolibBlockHitResult.normalOf(direction);
            this.localLocation = location;
            this.localNormal = ShaolibBlockHitResult.normalOf(direction);
            this.localBlockPos = blockPos;
            this.localDirection = direction;
        }

        /**
         * Calls the seeding constructor first for the vanilla fields, then overwrites every field
         * with the stored values; Optionals go back to nullable fields so body() is not needed to
         * keep them.
         */
        private Builder(ShaolibBlockHitResult hit) {
            this(hit.getLocation(), hit.getDirection(), hit.getBlockPos());
            this.inside = hit.isInside();
            this.shaolibType = hit.shaolibType;
            this.hitSource = hit.hitSource;
            this.blockSourceMode = hit.blockSourceMode;
            this.bodyType = hit.bodyType;
            this.bodyKind = hit.bodyKind.orElse(null);
            this.bodyId = hit.bodyId.orElse(null);
            this.worldLocation = hit.worldLocation;
            this.worldNormal = hit.worldNormal;
            this.localLocation = hit.localLocation;
            this.localNormal = hit.localNormal;
            this.localBlockPos = hit.localBlockPos;
            this.localDirection = hit.localDirection;
            this.exactShape = hit.exactShape;
            this.availability = hit.availability;
            this.freshness = hit.freshness;
            this.querySource = hit.querySource;
            this.summary = hit.summary;
            this.nonLiveTraceChunks = hit.nonLiveTraceChunks;
            this.dirtyTraceChunks = hit.dirtyTraceChunks;
            this.missingTraceChunks = hit.missingTraceChunks;
            this.steps = hit.steps;
        }

        public Builder inside(boolean inside) {
            this.inside = inside;
            return this;
        }

        public Builder shaolibType(ShaolibHitResultType shaolibType) {
            this.shaolibType = Objects.requireNonNull(shaolibType, "shaolibType");
            return this;
        }

        public Builder hitSource(RaycastHitSource hitSource) {
            this.hitSource = Objects.requireNonNull(hitSource, "hitSource");
            return this;
        }

        public Builder blockSourceMode(RaycastBlockSourceMode blockSourceMode) {
            this.blockSourceMode = Objects.requireNonNull(blockSourceMode, "blockSourceMode");
            return this;
        }

        /**
         * All three values are required and non-null; there is no setter for the kind or id alone.
         */
        public Builder body(RaycastBodyType bodyType, ResourceLocation bodyKind, UUID bodyId) {
            this.bodyType = Objects.requireNonNull(bodyType, "bodyType");
            this.bodyKind = Objects.requireNonNull(bodyKind, "bodyKind");
            this.bodyId = Objects.requireNonNull(bodyId, "bodyId");
            return this;
        }

        public Builder world(Vec3 worldLocation, Vec3 worldNormal) {
            this.worldLocation = Objects.requireNonNull(worldLocation, "worldLocation");
            this.worldNormal = Objects.requireNonNull(worldNormal, "worldNormal");
            return this;
        }

        public Builder worldNormal(Vec3 worldNormal) {
            this.worldNormal = Objects.requireNonNull(worldNormal, "worldNormal");
            return this;
        }

        /**
         * Replaces all four local values together; the vanilla location, face and position passed
         * to the super constructor stay unchanged.
         */
        public Builder local(Vec3 localLocation, Direction localDirection, BlockPos localBlockPos, Vec3 localNormal) {
            this.localLocation = Objects.requireNonNull(localLocation, "localLocation");
            this.localDirection = Objects.requireNonNull(localDirection, "localDirection");
            this.localBlockPos = Objects.requireNonNull(localBlockPos, "localBlockPos");
            this.localNormal = Objects.requireNonNull(localNormal, "localNormal");
            return this;
        }

        public Builder exactShape(boolean exactShape) {
            this.exactShape = exactShape;
            return this;
        }

        public Builder availability(CacheAvailability availability) {
            this.availability = Objects.requireNonNull(availability, "availability");
            return this;
        }

        public Builder freshness(CacheFreshness freshness) {
            this.freshness = Objects.requireNonNull(freshness, "freshness");
            return this;
        }

        public Builder querySource(CacheQuerySource querySource) {
            this.querySource = Objects.requireNonNull(querySource, "querySource");
            return this;
        }

        /**
         * Accepts an empty Optional to clear a summary; the overload below wraps a value that must
         * be present.
         */
        public Builder summary(Optional<BlockSummary> summary) {
            this.summary = Objects.requireNonNull(summary, "summary");
            return this;
        }

        public Builder summary(BlockSummary summary) {
            this.summary = Optional.of(Objects.requireNonNull(summary, "summary"));
            return this;
        }

        /**
         * Each collection is copied, so duplicates collapse, a null element throws
         * NullPointerException and later changes to the arguments have no effect.
         */
        public Builder traceChunks(
            Collection<RaycastTraceChunk> nonLiveTraceChunks,
            Collection<RaycastTraceChunk> dirtyTraceChunks,
            Collection<RaycastTraceChunk> missingTraceChunks
        ) {
            this.nonLiveTraceChunks = Set.copyOf(Objects.requireNonNull(nonLiveTraceChunks, "nonLiveTraceChunks"));
            this.dirtyTraceChunks = Set.copyOf(Objects.requireNonNull(dirtyTraceChunks, "dirtyTraceChunks"));
            this.missingTraceChunks = Set.copyOf(Objects.requireNonNull(missingTraceChunks, "missingTraceChunks"));
            return this;
        }

        /**
         * Zero is allowed and is the default; only negative counts throw.
         */
        public Builder steps(int steps) {
            if (steps < 0) {
                throw new IllegalArgumentException("steps must be >= 0");
            }
            this.steps = steps;
            return this;
        }

        /**
         * No checks run across fields here: only the checks each setter made apply.
         */
        public ShaolibBlockHitResult build() {
            return new ShaolibBlockHitResult(this);
        }
    }
}
