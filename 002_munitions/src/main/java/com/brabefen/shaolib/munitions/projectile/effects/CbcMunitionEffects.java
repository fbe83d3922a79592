/*
 * Turns munition effect properties into Create Big Cannons hit-effect packets and explosions on
 * the server. playBlockHitEffects sends one packet per block state that the armor provider reports
 * at the hit block. detonateShell builds a shrapnel, flak or plain shell explosion, attaches the
 * projectile's trace when the explosion supports it, and hands it to Create Big Cannons. The block
 * interaction for explosions comes from the Create Big Cannons damage restriction config, adjusted
 * by the Shaolib block damage setting. The effect entity type comes from the configured id.
 */
package com.brabefen.shaolib.munitions.projectile.effects;

import com.brabefen.shaolib.api.explosion.TraceableExplosion;
import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.api.projectile.trace.ProjectileTraceSnapshot;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.config.ShaolibConfigs;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.EffectProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.ExplosionKind;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.ExplosionProperties;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import rbasamoyai.createbigcannons.CreateBigCannons;
import rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesProvider;
import rbasamoyai.createbigcannons.config.CBCConfigs;
import rbasamoyai.createbigcannons.index.CBCEntityTypes;
import rbasamoyai.createbigcannons.munitions.ShellExplosion;
import rbasamoyai.createbigcannons.munitions.autocannon.flak.FlakExplosion;
import rbasamoyai.createbigcannons.munitions.big_cannon.shrapnel.ShrapnelExplosion;
import rbasamoyai.createbigcannons.network.CBCNeoForgePacket;
import rbasamoyai.createbigcannons.network.ClientboundPlayBlockHitEffectPacket;

public final class CbcMunitionEffects {
    private CbcMunitionEffects() {
    }

    public static void playBlockHitEffects(ProjectileServerContext<?> context,
                                           EffectProperties effects,
                                           ShaolibBlockHitResult hit,
                                           BlockState blockState,
                                           BlockArmorPropertiesProvider armor,
                                           BlockPos blockPos,
                                           boolean deflect,
                                           Vec3 effectVelocity) {
        // Every argument is checked before the enabled flag, so a null argument throws even when
        // block-hit effects are turned off.
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(effects, "effects");
        Objects.requireNonNull(hit, "hit");
        Objects.requireNonNull(blockState, "blockState");
        Objects.requireNonNull(armor, "armor");
        Objects.requireNonNull(blockPos, "blockPos");
        Objects.requireNonNull(effectVelocity, "effectVelocity");

        if (!effects.blockHitEffects()) {
            return;
        }

        EntityType<?> effectEntity = projectileEffectEntity(effects);
        // The provider can report several states for one position, so a single hit may send
        // several packets. blockPos.immutable() gives the provider a position that later changes
        // to a mutable caller position cannot affect.
        for (BlockState contained : armor.containedBlockStates(context.level(), blockState, blockPos.immutable(), true)) {
            // Each packet goes to every player in the projectile's dimension, not only nearby
            // ones. The hit location is sent as doubles, while the effect velocity is narrowed to
            // float.
            PacketDistributor.sendToPlayersInDimension(
                    context.level(),
                    new CBCNeoForgePacket(new ClientboundPlayBlockHitEffectPacket(
                            contained,
                            effectEntity,
                            deflect,
                            true,
                            hit.worldLocation().x,
                            hit.worldLocation().y,
                            hit.worldLocation().z,
                            (float) effectVelocity.x,
                            (float) effectVelocity.y,
                            (float) effectVelocity.z)));
        }
    }

    public static void detonateShell(ProjectileServerContext<?> context,
                                     Vec3 position,
                                     EffectProperties effects) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(effects, "effects");

        ExplosionProperties explosion = effects.explosion();
        // A NONE kind, or a power of zero or below, returns before the config lookup, so nothing
        // is built, traced or handed over.
        if (explosion.kind() == ExplosionKind.NONE || explosion.power() <= 0.0f) {
            return;
        }

        ServerLevel level = context.level();
        // The interaction is resolved once and shared by whichever of the three explosion kinds is
        // built.
        Explosion.BlockInteraction interaction = explosionInteraction();
        if (explosion.kind() == ExplosionKind.CBC_SHRAPNEL) {
            // Shrapnel and flak pass power for both size arguments and take neither fire nor
            // noEffects; only the plain shell explosion below uses those two settings.
            ShrapnelExplosion shrapnelExplosion = new ShrapnelExplosion(level, null, null,
                    position.x,
                    position.y,
                    position.z,
                    explosion.power(),
                    explosion.power(),
                    interaction);
            // The trace is attached before handleCustomExplosion, so the explosion already carries
            // the projectile snapshot when Create Big Cannons processes it.
            traceExplosion(context, shrapnelExplosion);
            CreateBigCannons.handleCustomExplosion(level, shrapnelExplosion);
            return;
        }
        if (explosion.kind() == ExplosionKind.CBC_FLAK) {
            FlakExplosion flakExplosion = new FlakExplosion(level, null, null,
                    position.x,
                    position.y,
                    position.z,
                    explosion.power(),
                    explosion.power(),
                    interaction);
            traceExplosion(context, flakExplosion);
            CreateBigCannons.handleCustomExplosion(level, flakExplosion);
            return;
        }

        // Every kind other than NONE, CBC_SHRAPNEL and CBC_FLAK reaches this plain shell
        // explosion.
        ShellExplosion shellExplosion = new ShellExplosion(level,
                null,
                null,
                position.x,
                position.y,
                position.z,
                explosion.power(),
                explosion.power(),
                explosion.fire(),
                interaction,
                explosion.noEffects());
        traceExplosion(context, shellExplosion);
        CreateBigCannons.handleCustomExplosion(level, shellExplosion);
    }

    private static Explosion.BlockInteraction explosionInteraction() {
        // Only a KEEP result is changed below. For example, KEEP with restrictToPhysicsBodies
        // enabled becomes DESTROY_WITH_DECAY, and every other configured value is returned as is.
        Explosion.BlockInteraction interaction = CBCConfigs.server().munitions.damageRestriction.get().explosiveInteraction();
        // When damage is restricted to physics bodies, explosions still need to break blocks there.
        if (ShaolibConfigs.SERVER.blockDamage.restrictToPhysicsBodies()
                && interaction == Explosion.BlockInteraction.KEEP) {
            return Explosion.BlockInteraction.DESTROY_WITH_DECAY;
        }
        return interaction;
    }

    private static void traceExplosion(ProjectileServerContext<?> context, Explosion explosion) {
        // Explosions that do not implement TraceableExplosion are left without a trace. The
        // snapshot is taken from the context's projectile at the moment of detonation.
        if (explosion instanceof TraceableExplosion traceable) {
            traceable.shaolib$setProjectileTrace(ProjectileTraceSnapshot.from(context.projectile()));
        }
    }

    public static EntityType<?> projectileEffectEntity(EffectProperties effects) {
        Objects.requireNonNull(effects, "effects");
        // An id with no registered entity type falls back to the AP shell type, so a hit-effect
        // packet always carries some entity type.
        return BuiltInRegistries.ENTITY_TYPE.getOptional(effects.cbcProjectileEffectEntity())
                .orElseGet(CBCEntityTypes.AP_SHELL::get);
    }
}
