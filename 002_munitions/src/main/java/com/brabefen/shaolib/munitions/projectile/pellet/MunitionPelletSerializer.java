package com.brabefen.shaolib.munitions.projectile.pellet;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.data.ProjectileSerializationContext;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellSerializer;

import net.minecraft.nbt.CompoundTag;

/**
 * Saves a pellet like a fuzed shell, plus the age at which it hit something.
 */
public class MunitionPelletSerializer<S extends MunitionPelletState> extends FuzedShellSerializer<S> {
    private static final String HIT_AGE_KEY = "HitAge";

    @Override
    protected void saveAdditional(
        ProjectileSerializationContext context,
        ProjectileInstance projectile,
        S state,
        CompoundTag tag
    ) {
        super.saveAdditional(context, projectile, state, tag);
        tag.putInt(HIT_AGE_KEY, state.hitAge());
    }

    @Override
    protected void loadAdditional(
        ProjectileSerializationContext context,
        ProjectileInstance projectile,
        S state,
        CompoundTag tag
    ) {
        super.loadAdditional(context, projectile, state, tag);
        // A missing key loads as -1, the state's "no hit yet".
        state.setHitAge(tag.contains(HIT_AGE_KEY) ? tag.getInt(HIT_AGE_KEY) : -1);
    }
}
