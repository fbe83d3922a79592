// Stand-in for Create Big Cannons' rbasamoyai.createbigcannons.munitions.ShellExplosion: a shell's
// blast, run through CreateBigCannons.handleCustomExplosion.
package rbasamoyai.createbigcannons.munitions;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

public class ShellExplosion extends Explosion {
    private final boolean noEffects;

    /**
     * @param power     blast radius: blocks broken and entities hurt
     * @param size      how big the blast looks; drawing only, so unused here
     * @param noEffects the blast is not shown
     */
    public ShellExplosion(Level level, Entity source, DamageSource damageSource, double x, double y, double z,
            float power, float size, boolean fire, BlockInteraction interaction, boolean noEffects) {
        super(level, source, damageSource, null, x, y, z, power, fire, interaction);
        this.noEffects = noEffects;
    }

    public boolean noEffects() {
        return noEffects;
    }
}
