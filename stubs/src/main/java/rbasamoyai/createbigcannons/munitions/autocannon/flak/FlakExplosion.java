// Stand-in for Create Big Cannons' rbasamoyai.createbigcannons.munitions.autocannon.flak.FlakExplosion:
// a flak round's blast, run through CreateBigCannons.handleCustomExplosion.
package rbasamoyai.createbigcannons.munitions.autocannon.flak;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

public class FlakExplosion extends Explosion {
    /**
     * @param power blast radius: blocks broken and entities hurt
     * @param size  how big the blast looks; drawing only, so unused here
     */
    public FlakExplosion(Level level, Entity source, DamageSource damageSource, double x, double y, double z,
            float power, float size, BlockInteraction interaction) {
        super(level, source, damageSource, null, x, y, z, power, false, interaction);
    }
}
