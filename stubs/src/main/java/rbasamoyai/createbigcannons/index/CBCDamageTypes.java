// Stand-in for Create Big Cannons' rbasamoyai.createbigcannons.index.CBCDamageTypes: the cannon
// mod's damage type keys, registered into the damage type registry (the mod ships them as data).
package rbasamoyai.createbigcannons.index;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

import rbasamoyai.createbigcannons.CreateBigCannons;

public final class CBCDamageTypes {
    public static final ResourceKey<DamageType> BIG_CANNON_PROJECTILE = register("big_cannon_projectile");
    public static final ResourceKey<DamageType> SHRAPNEL = register("shrapnel");
    public static final ResourceKey<DamageType> GRAPESHOT = register("grapeshot");
    public static final ResourceKey<DamageType> MACHINE_GUN_FIRE = register("machine_gun_fire");
    public static final ResourceKey<DamageType> MACHINE_GUN_FIRE_IN_WATER = register("machine_gun_fire_in_water");

    private CBCDamageTypes() {
    }

    private static ResourceKey<DamageType> register(String name) {
        ResourceLocation id = CreateBigCannons.resource(name);
        Registry.create(Registries.DAMAGE_TYPE).registerValue(id, new DamageType(CreateBigCannons.MOD_ID + "." + name));
        return ResourceKey.create(Registries.DAMAGE_TYPE, id);
    }
}
