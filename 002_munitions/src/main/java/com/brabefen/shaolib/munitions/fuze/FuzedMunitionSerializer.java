/*
 * Base serializer that writes and reads the fuze fields common to every fuzed munition state, then
 * hands the same tag to subclass hooks for their extra data. save and load are final, so the
 * shared keys are always handled in the same order, and subclasses override saveAdditional and
 * loadAdditional instead. Both hooks run after the shared fields and do nothing by default.
 */
package com.brabefen.shaolib.munitions.fuze;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.data.ProjectileSerializationContext;
import com.brabefen.shaolib.api.projectile.data.ProjectileSerializer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public class FuzedMunitionSerializer<S extends FuzedMunitionState> implements ProjectileSerializer<S> {
    private static final String FUZE_STACK_KEY = "FuzeStack";
    private static final String FUZE_AGE_KEY = "FuzeAge";
    private static final String FUZE_COUNTDOWN_KEY = "FuzeCountdown";
    private static final String FUZE_TRIGGERED_KEY = "FuzeTriggered";

    @Override
    public final void save(ProjectileSerializationContext context, ProjectileInstance projectile, S state, CompoundTag tag) {
        ItemStack fuzeStack = state.fuzeStack();
        // An empty fuze stack writes no key, and load reads a missing key as empty, so fuze-less
        // projectiles round-trip.
        if (!fuzeStack.isEmpty()) {
            tag.put(FUZE_STACK_KEY, fuzeStack.saveOptional(context.registries()));
        }
        tag.putInt(FUZE_AGE_KEY, state.fuzeAgeTicks());
        tag.putInt(FUZE_COUNTDOWN_KEY, state.fuzeCountdownTicks());
        tag.putBoolean(FUZE_TRIGGERED_KEY, state.fuzeTriggered());
        saveAdditional(context, projectile, state, tag);
    }

    @Override
    public final void load(ProjectileSerializationContext context, ProjectileInstance projectile, S state, CompoundTag tag) {
        // Only a compound under the key is parsed; a missing key or any other tag type yields an
        // empty stack.
        state.setFuzeStack(tag.contains(FUZE_STACK_KEY, Tag.TAG_COMPOUND)
                ? ItemStack.parseOptional(context.registries(), tag.getCompound(FUZE_STACK_KEY))
                : ItemStack.EMPTY);
        state.setFuzeAgeTicks(tag.getInt(FUZE_AGE_KEY));
        // A missing countdown becomes -1 (no countdown) rather than getInt's 0, which the
        // impact-delay fuze treats as an expired countdown once the fuze is triggered.
        state.setFuzeCountdownTicks(tag.contains(FUZE_COUNTDOWN_KEY) ? tag.getInt(FUZE_COUNTDOWN_KEY) : -1);
        state.setFuzeTriggered(tag.getBoolean(FUZE_TRIGGERED_KEY));
        loadAdditional(context, projectile, state, tag);
    }

    protected void saveAdditional(ProjectileSerializationContext context, ProjectileInstance projectile, S state, CompoundTag tag) {
    }

    protected void loadAdditional(ProjectileSerializationContext context, ProjectileInstance projectile, S state, CompoundTag tag) {
    }
}
