// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: an entity with health that
// takes damage. After a hit it is immune for 10 ticks, except to the part of a bigger hit that
// exceeds the last one; at 0 health it dies and is removed. Each hit taken is printed.
package net.minecraft.world.entity;

import java.util.Locale;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private float health;
    private float lastHurt;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    public float getMaxHealth() {
        return 20.0F;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && !isDeadOrDying();
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || isDeadOrDying() || amount <= 0.0F) {
            return false;
        }
        float dealt = amount;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) {
                return false;
            }
            dealt = amount - lastHurt;
        } else {
            invulnerableTime = 20;
        }
        lastHurt = amount;
        setHealth(health - dealt);
        System.out.println(String.format(Locale.ROOT, "[server] %s took %.2f damage (%s), health %.2f", this, dealt, source.getMsgId(), health));
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    /**
     * Called once when health reaches 0; removes the entity.
     */
    public void die(DamageSource source) {
        discard();
    }
}
