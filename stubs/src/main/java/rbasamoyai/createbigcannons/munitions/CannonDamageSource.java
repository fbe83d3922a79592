// Stand-in for Create Big Cannons' rbasamoyai.createbigcannons.munitions.CannonDamageSource: damage
// dealt by a cannon projectile, of one of the mod's damage types.
package rbasamoyai.createbigcannons.munitions;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.Level;

public class CannonDamageSource extends DamageSource {
    /**
     * bypassArmor: whether the hit ignores the target's armour; the stand-in world has no armour.
     */
    public CannonDamageSource(Holder<DamageType> type, boolean bypassArmor) {
        super(type);
    }

    public static Registry<DamageType> getDamageRegistry(Level level) {
        return level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE);
    }
}
