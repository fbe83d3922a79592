/*
 * Server-side state shared by fuzed projectiles: the installed fuze stack, its age in ticks, a
 * countdown where -1 means none, and a triggered flag. The stack is copied on the way in and on
 * the way out, so callers cannot change the stored fuze. installFuze replaces the stack and resets
 * age, countdown and trigger, whereas setFuzeStack only swaps the stack.
 */
package com.brabefen.shaolib.munitions.fuze;

import com.brabefen.shaolib.api.projectile.ProjectileServerState;

import net.minecraft.world.item.ItemStack;

public class FuzedMunitionState implements ProjectileServerState {
    private ItemStack fuzeStack = ItemStack.EMPTY;
    private int fuzeAgeTicks;
    private int fuzeCountdownTicks = -1;
    private boolean fuzeTriggered;

    public ItemStack fuzeStack() {
        return fuzeStack.copy();
    }

    public boolean hasFuze() {
        return !fuzeStack.isEmpty();
    }

    public void setFuzeStack(ItemStack fuzeStack) {
        this.fuzeStack = sanitize(fuzeStack);
    }

    public void installFuze(ItemStack fuzeStack) {
        setFuzeStack(fuzeStack);
        fuzeAgeTicks = 0;
        fuzeCountdownTicks = -1;
        fuzeTriggered = false;
    }

    public int fuzeAgeTicks() {
        return fuzeAgeTicks;
    }

    public void setFuzeAgeTicks(int fuzeAgeTicks) {
        // Negative ages are clamped to 0.
        this.fuzeAgeTicks = Math.max(0, fuzeAgeTicks);
    }

    public int fuzeCountdownTicks() {
        return fuzeCountdownTicks;
    }

    public void setFuzeCountdownTicks(int fuzeCountdownTicks) {
        this.fuzeCountdownTicks = fuzeCountdownTicks;
    }

    public boolean fuzeTriggered() {
        return fuzeTriggered;
    }

    public void setFuzeTriggered(boolean fuzeTriggered) {
        this.fuzeTriggered = fuzeTriggered;
    }

    private static ItemStack sanitize(ItemStack stack) {
        // Null is normalised to EMPTY, so the field is never null.
        if (stack == null || stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        return stack.copy();
    }
}
