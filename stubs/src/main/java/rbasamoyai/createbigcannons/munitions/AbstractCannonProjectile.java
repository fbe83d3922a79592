// Stand-in for Create Big Cannons' rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile:
// the base of the cannon mod's own projectile entities (none are made here).
package rbasamoyai.createbigcannons.munitions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractCannonProjectile extends Entity {
    protected AbstractCannonProjectile(EntityType<? extends AbstractCannonProjectile> type, Level level) {
        super(type, level);
    }
}
