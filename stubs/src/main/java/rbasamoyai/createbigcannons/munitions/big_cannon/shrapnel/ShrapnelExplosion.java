// Stand-in for Create Big Cannons' rbasamoyai.createbigcannons.munitions.big_cannon.shrapnel.ShrapnelExplosion:
// a shrapnel shell's burst charge, run through CreateBigCannons.handleCustomExplosion.
package rbasamoyai.createbigcannons.munitions.big_cannon.shrapnel;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

public class ShrapnelExplosion extends Explosion {
    /**
     * @param power blast radius: blocks broken and entities hurt
     * @param size  how big the blast looks; drawing only, so unused here
     */
    public ShrapnelExplosion(Level level, Entity source, DamageSource damageSource, double x, double y, double z,
            float power, float size, BlockInteraction interaction) {
        super(level, source, damageSource, null, x, y, z, power, false, interaction);
    }
}
