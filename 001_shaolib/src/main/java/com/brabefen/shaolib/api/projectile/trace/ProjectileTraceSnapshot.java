/*
 * Captures a projectile's id, type id and transient NBT tag as a record. The tag is copied when
 * the record is built and again on every read, so changes to the caller's tag or to a returned tag
 * never reach the snapshot.
 */
package com.brabefen.shaolib.api.projectile.trace;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.transientdata.ProjectileTransients;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record ProjectileTraceSnapshot(
        long projectileId,
        ResourceLocation projectileType,
        CompoundTag transientData
) {

    public ProjectileTraceSnapshot {
        projectileType = Objects.requireNonNull(projectileType, "projectileType");
        transientData = Objects.requireNonNull(transientData, "transientData").copy();
    }

    @Override
    public CompoundTag transientData() {
        return transientData.copy();
    }

    /**
     * The tag comes from tagCopy, which returns an empty tag when the projectile has no transient
     * store, so a projectile without transient data still yields a snapshot.
     */
    public static ProjectileTraceSnapshot from(ProjectileInstance projectile) {
        Objects.requireNonNull(projectile, "projectile");
        return new ProjectileTraceSnapshot(
                projectile.id(),
                projectile.type().id(),
                ProjectileTransients.tagCopy(projectile.id())
        );
    }

}
