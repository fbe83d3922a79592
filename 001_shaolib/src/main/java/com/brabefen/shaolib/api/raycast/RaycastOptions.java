/*
 * Immutable raycast settings, checked when built. The nested Builder starts from fixed defaults,
 * or copies an existing options object through builder(options). build() passes its values to the
 * compact constructor. That constructor rejects null components and any sparseStep or maxSteps
 * that is not positive, and copies both ignore sets into unmodifiable sets. ignoresBody and
 * treatsBlockAsAir read those sets while the ray is traced.
 */
package com.brabefen.shaolib.api.raycast;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record RaycastOptions(
    RaycastBlockSource blockSource,
    RaycastSamplingMethod samplingMethod,
    double sparseStep,
    boolean includeFluids,
    RaycastUncertaintyPolicy uncertaintyPolicy,
    RaycastResolvePolicy resolvePolicy,
    RaycastTargetMode targetMode,
    RaycastBodyResolver bodyResolver,
    int maxSteps,
    Set<UUID> ignoredBodyIds,
    Set<TagKey<Block>> ignoredBlockTags
) {
    /**
     * Step cap that Builder starts with, so defaults() gives 4096.
     */
    public static final int DEFAULT_MAX_STEPS = 4096;

    /**
     * Set.copyOf makes unmodifiable copies that reject null elements, so later edits to a
     * builder's sets never reach a built options object; the builder's insertion order is not
     * kept.
     */
    public RaycastOptions {
        blockSource = Objects.requireNonNull(blockSource, "blockSource");
        samplingMethod = Objects.requireNonNull(samplingMethod, "samplingMethod");
        uncertaintyPolicy = Objects.requireNonNull(uncertaintyPolicy, "uncertaintyPolicy");
        resolvePolicy = Objects.requireNonNull(resolvePolicy, "resolvePolicy");
        targetMode = Objects.requireNonNull(targetMode, "targetMode");
        bodyResolver = Objects.requireNonNull(bodyResolver, "bodyResolver");
        ignoredBodyIds = Set.copyOf(Objects.requireNonNull(ignoredBodyIds, "ignoredBodyIds"));
        ignoredBlockTags = Set.copyOf(Objects.requireNonNull(ignoredBlockTags, "ignoredBlockTags"));

        // sparseStep is checked even when samplingMethod is PRECISE_DDA, so a builder with step
        // 0.0 fails at build() whatever the method.
        if (sparseStep <= 0.0) {
            throw new IllegalArgumentException("sparseStep must be > 0.0");
        }
        if (maxSteps <= 0) {
            throw new IllegalArgumentException("maxSteps must be > 0");
        }
    }

    /**
     * Builder defaults: liveOrCache block source, PRECISE_DDA, sparse step 1.0, fluids excluded,
     * STOP_AS_UNCERTAIN, NEAREST, WORLD_AND_BODY, RaycastBodyResolvers.none(), 4096 steps and no
     * ignored bodies or tags.
     */
    public static RaycastOptions defaults() {
        return builder().build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts a builder holding every value of an existing options object, for deriving a variant;
     * a null argument throws NullPointerException.
     */
    public static Builder builder(RaycastOptions options) {
        return new Builder(options);
    }

    /**
     * A null id throws instead of returning false.
     */
    public boolean ignoresBody(UUID bodyId) {
        return ignoredBodyIds.contains(Objects.requireNonNull(bodyId, "bodyId"));
    }

    /**
     * Scans the ignored tags in turn and stops at the first tag the state has; with an empty tag
     * set every block returns false.
     */
    public boolean treatsBlockAsAir(BlockState state) {
        Objects.requireNonNull(state, "state");
        for (TagKey<Block> tag : ignoredBlockTags) {
            if (state.is(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mutable and unchecked until build(): sparseStep and maxSteps accept any value here, and a
     * bad one only fails in the record constructor.
     */
    public static final class Builder {
        private RaycastBlockSource blockSource = RaycastBlockSources.liveOrCache();
        private RaycastSamplingMethod samplingMethod = RaycastSamplingMethod.PRECISE_DDA;
        private double sparseStep = 1.0;
        private boolean includeFluids;
        private RaycastUncertaintyPolicy uncertaintyPolicy = RaycastUncertaintyPolicy.STOP_AS_UNCERTAIN;
        private RaycastResolvePolicy resolvePolicy = RaycastResolvePolicy.NEAREST;
        private RaycastTargetMode targetMode = RaycastTargetMode.WORLD_AND_BODY;
        private RaycastBodyResolver bodyResolver = RaycastBodyResolvers.none();
        private int maxSteps = DEFAULT_MAX_STEPS;
        /**
         * Final sets that are changed in place; the clear methods empty them rather than replacing
         * them.
         */
        private final Set<UUID> ignoredBodyIds = new LinkedHashSet<>();
        private final Set<TagKey<Block>> ignoredBlockTags = new LinkedHashSet<>();

        private Builder() {
        }

        /**
         * The ignore sets are added into this builder's own LinkedHashSets, so later ignore or
         * clear calls never touch the source options.
         */
        private Builder(RaycastOptions options) {
            Objects.requireNonNull(options, "options");
            this.blockSource = options.blockSource();
            this.samplingMethod = options.samplingMethod();
            this.sparseStep = options.sparseStep();
            this.includeFluids = options.includeFluids();
            this.uncertaintyPolicy = options.uncertaintyPolicy();
            this.resolvePolicy = options.resolvePolicy();
            this.targetMode = options.targetMode();
            this.bodyResolver = options.bodyResolver();
            this.maxSteps = options.maxSteps();
            this.ignoredBodyIds.addAll(options.ignoredBodyIds());
            this.ignoredBlockTags.addAll(options.ignoredBlockTags());
        }

        public Builder blockSource(RaycastBlockSource blockSource) {
            this.blockSource = Objects.requireNonNull(blockSource, "blockSource");
            return this;
        }

        public Builder samplingMethod(RaycastSamplingMethod samplingMethod) {
            this.samplingMethod = Objects.requireNonNull(samplingMethod, "samplingMethod");
            return this;
        }

        /**
         * Not checked here; zero or a negative value makes build() throw IllegalArgumentException.
         */
        public Builder sparseStep(double sparseStep) {
            this.sparseStep = sparseStep;
            return this;
        }

        public Builder includeFluids(boolean includeFluids) {
            this.includeFluids = includeFluids;
            return this;
        }

        public Builder uncertaintyPolicy(RaycastUncertaintyPolicy uncertaintyPolicy) {
            this.uncertaintyPolicy = Objects.requireNonNull(uncertaintyPolicy, "uncertaintyPolicy");
            return this;
        }

        public Builder resolvePolicy(RaycastResolvePolicy resolvePolicy) {
            this.resolvePolicy = Objects.requireNonNull(resolvePolicy, "resolvePolicy");
            return this;
        }

        public Builder targetMode(RaycastTargetMode targetMode) {
            this.targetMode = Objects.requireNonNull(targetMode, "targetMode");
            return this;
        }

        public Builder bodyResolver(RaycastBodyResolver bodyResolver) {
            this.bodyResolver = Objects.requireNonNull(bodyResolver, "bodyResolver");
            return this;
        }

        /**
         * Same as sparseStep: a value of 0 or less is only rejected by build().
         */
        public Builder maxSteps(int maxSteps) {
            this.maxSteps = maxSteps;
            return this;
        }

        /**
         * Adding an id that is already present changes nothing.
         */
        public Builder ignoreBody(UUID bodyId) {
            this.ignoredBodyIds.add(Objects.requireNonNull(bodyId, "bodyId"));
            return this;
        }

        /**
         * Adds ids one at a time, so a null element throws partway through and leaves the earlier
         * ids added.
         */
        public Builder ignoreBodies(Collection<UUID> bodyIds) {
            Objects.requireNonNull(bodyIds, "bodyIds").forEach(this::ignoreBody);
            return this;
        }

        public Builder clearIgnoredBodies() {
            this.ignoredBodyIds.clear();
            return this;
        }

        public Builder ignoreBlockTag(TagKey<Block> tag) {
            this.ignoredBlockTags.add(Objects.requireNonNull(tag, "tag"));
            return this;
        }

        /**
         * Adds tags one by one; a null tag throws after the tags before it are already added.
         */
        public Builder ignoreBlockTags(Collection<TagKey<Block>> tags) {
            Objects.requireNonNull(tags, "tags").forEach(this::ignoreBlockTag);
            return this;
        }

        public Builder clearIgnoredBlockTags() {
            this.ignoredBlockTags.clear();
            return this;
        }

        /**
         * Can be called more than once; each result copies the sets, so editing the builder
         * afterwards leaves results already built unchanged.
         */
        public RaycastOptions build() {
            return new RaycastOptions(
                blockSource,
                samplingMethod,
                sparseStep,
                includeFluids,
                uncertaintyPolicy,
                resolvePolicy,
                targetMode,
                bodyResolver,
                maxSteps,
                ignoredBodyIds,
                ignoredBlockTags
            );
        }
    }
}
