/*
 * Applies entity hits from shells and bursts using Create Big Cannons damage sources. Shell hits
 * inflate the hitbox and skip other cannon projectiles. Each shell hit damages and pushes the
 * entity, then takes durability mass from the shell's state. Burst hits share the same damage step
 * but leave the entity's motion alone. The damage step resets the entity's invulnerability timer
 * around the hurt call depending on the damage properties.
 */
package com.brabefen.shaolib.munitions.projectile.impact;

import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.api.projectile.entity.ProjectileEntityHitOptions;
import com.brabefen.shaolib.api.projectile.entity.ShaolibEntityHitResult;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents;

import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.index.CBCDamageTypes;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.CannonDamageSource;

public final class CbcLikeEntityImpact {
    private static final double LIVE_ENTITY_HITBOX_INFLATION = 0.3;
    /**
     * Example: a shell with mass 5.0 that leaves its target alive drops to 3.0; if the target dies
     * it drops to 4.8.
     */
    private static final float SURVIVING_ENTITY_MASS_PENALTY = 2.0F;
    private static final float DEAD_ENTITY_MASS_PENALTY = 0.2F;

    private CbcLikeEntityImpact() {
    }

    public static ProjectileEntityHitOptions shellHitOptions() {
        return ProjectileEntityHitOptions.builder()
                .hitboxInflation(LIVE_ENTITY_HITBOX_INFLATION)
                .predicate(CbcLikeEntityImpact::canHitEntity)
                .build();
    }

    /**
     * Excludes cannon projectiles so shells never register hits on one another.
     */
    public static boolean canHitEntity(Entity entity) {
        return ProjectileEntityHitOptions.DEFAULT_PREDICATE.test(entity)
                && !(entity instanceof AbstractCannonProjectile);
    }

    public static void applyShellHit(
            ProjectileServerContext<?> context,
            DurabilityMassMunitionState state,
            ShaolibEntityHitResult hit,
            Vec3 velocity,
            MunitionPropertyComponents.EntityDamageProperties damage
    ) {
        // Defaults to big cannon projectile damage.
        applyShellHit(context, state, hit, velocity, damage, DamageKind.BIG_CANNON_PROJECTILE);
    }

    public static void applyShellHit(
            ProjectileServerContext<?> context,
            DurabilityMassMunitionState state,
            ShaolibEntityHitResult hit,
            Vec3 velocity,
            MunitionPropertyComponents.EntityDamageProperties damage,
            DamageKind damageKind
    ) {
        Objects.requireNonNull(state, "state");
        Entity entity = hit.getEntity();
        // A spent shell with no mass left deals no damage and changes nothing.
        if (state.durabilityMass() <= 0.0) {
            return;
        }
        hurt(context, entity, velocity, damage, damageKind, true);
        // Checked after hurt, so a kill takes the smaller penalty.
        float penalty = entity.isAlive() ? SURVIVING_ENTITY_MASS_PENALTY : DEAD_ENTITY_MASS_PENALTY;
        // Clamped at 0: a shell with mass 1.5 that hits a survivor ends at 0, not -0.5.
        state.setDurabilityMass(Math.max(state.durabilityMass() - penalty, 0.0));
    }

    public static void applyBurstHit(
            ProjectileServerContext<?> context,
            ShaolibEntityHitResult hit,
            MunitionPropertyComponents.EntityDamageProperties damage,
            DamageKind damageKind
    ) {
        // Zero velocity with knockback off, so the entity's motion stays unchanged.
        hurt(context, hit.getEntity(), Vec3.ZERO, damage, damageKind, false);
    }

    private static void hurt(
            ProjectileServerContext<?> context,
            Entity entity,
            Vec3 velocity,
            MunitionPropertyComponents.EntityDamageProperties damage,
            DamageKind damageKind,
            boolean knockback
    ) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(entity, "entity");
        Objects.requireNonNull(velocity, "velocity");
        Objects.requireNonNull(damage, "damage");
        if (knockback) {
            // Replaces the entity's motion with the scaled projectile velocity rather than adding
            // to it.
            entity.setDeltaMovement(velocity.scale(damage.knockback()));
        }
        if (damage.ignoresInvulnerability()) {
            // Cleared before hurt so the damage lands even during a recent-hit cooldown.
            entity.invulnerableTime = 0;
        }
        entity.hurt(
                damageSource(context, entity, damageKind, damage.ignoresEntityArmor()),
                damage.entityDamage()
        );
        if (!damage.rendersInvulnerable()) {
            // Cleared after hurt so a following hit isn't absorbed by the new cooldown.
            entity.invulnerableTime = 0;
        }
    }

    private static DamageSource damageSource(
            ProjectileServerContext<?> context,
            Entity entity,
            DamageKind damageKind,
            boolean ignoresEntityArmor
    ) {
        Registry<DamageType> damageRegistry = CannonDamageSource.getDamageRegistry(context.level());
        ResourceKey<DamageType> key = switch (damageKind) {
            case BIG_CANNON_PROJECTILE -> CBCDamageTypes.BIG_CANNON_PROJECTILE;
            // Machine-gun fire picks a separate damage type when the entity is in water.
            case MACHINE_GUN_FIRE -> entity.isInWater()
                    ? CBCDamageTypes.MACHINE_GUN_FIRE_IN_WATER
                    : CBCDamageTypes.MACHINE_GUN_FIRE;
            case SHRAPNEL -> CBCDamageTypes.SHRAPNEL;
            case GRAPESHOT -> CBCDamageTypes.GRAPESHOT;
        };
        // Throws if the chosen damage type key is not in the level's registry.
        Holder.Reference<DamageType> holder = damageRegistry.getHolderOrThrow(key);
        return new CannonDamageSource(holder, ignoresEntityArmor);
    }

    public enum DamageKind {
        BIG_CANNON_PROJECTILE,
        MACHINE_GUN_FIRE,
        SHRAPNEL,
        GRAPESHOT
    }
}
