// Stand-in for Create Big Cannons' rbasamoyai.createbigcannons.munitions.big_cannon.smoke_shell.SmokeEmitterEntity:
// a lingering smoke cloud that lives for its duration (the smoke itself is drawing only).
package rbasamoyai.createbigcannons.munitions.big_cannon.smoke_shell;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SmokeEmitterEntity extends Entity {
    private int duration;

    public SmokeEmitterEntity(EntityType<? extends SmokeEmitterEntity> type, Level level) {
        super(type, level);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * The cloud's size, which only its drawing uses.
     */
    public void setSize(float size) {
    }

    /**
     * Removed once it has lived its duration in ticks.
     */
    @Override
    public void tick() {
        super.tick();
        if (tickCount >= duration) {
            discard();
        }
    }
}
