// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources: makes damage sources of
// the built-in types.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;

public class DamageSources {
    private DamageSource source(ResourceKey<DamageType> key) {
        return new DamageSource(Registry.create(Registries.DAMAGE_TYPE).getHolderOrThrow(key));
    }

    public DamageSource explosion(Explosion explosion) {
        return explosion(explosion.getDirectSourceEntity(), explosion.getIndirectSourceEntity());
    }

    public DamageSource explosion(Entity direct, Entity causing) {
        return source(causing instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION);
    }
}
