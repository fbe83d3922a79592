// Stand-in for Create Big Cannons' rbasamoyai.createbigcannons.munitions.big_cannon.smoke_shell.SmokeExplosion:
// a smoke shell's burst, run through CreateBigCannons.handleCustomExplosion.
package rbasamoyai.createbigcannons.munitions.big_cannon.smoke_shell;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

public class SmokeExplosion extends Explosion {
    /**
     * @param power blast radius: blocks broken and entities hurt (0 for a harmless puff)
     * @param size  how big the smoke burst looks; drawing only, so unused here
     */
    public SmokeExplosion(Level level, Entity source, double x, double y, double z, float power, float size,
            BlockInteraction interaction) {
        super(level, source, null, null, x, y, z, power, false, interaction);
    }
}
