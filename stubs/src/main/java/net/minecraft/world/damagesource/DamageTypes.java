// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageTypes: the game's damage type
// keys, registered into the damage type registry.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DamageTypes {
    public static final ResourceKey<DamageType> GENERIC = register("generic", "generic");
    public static final ResourceKey<DamageType> EXPLOSION = register("explosion", "explosion");
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = register("player_explosion", "explosion.player");
    private DamageTypes() {
    }

    private static ResourceKey<DamageType> register(String name, String msgId) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        Registry.create(Registries.DAMAGE_TYPE).registerValue(id, new DamageType(msgId));
        return ResourceKey.create(Registries.DAMAGE_TYPE, id);
    }
}
