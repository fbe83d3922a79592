/*
 * Per-projectile client memory: the active looping flight sound, a count of ticks spent in the
 * terminal state, and the signature of the last impact effect played.
 */
package com.brabefen.shaolib.munitions.projectile.client;

import com.brabefen.shaolib.projectile.client.ClientProjectileState;

public class MunitionClientState implements ClientProjectileState {
    private ProjectileFlyingSoundInstance flyingSound;
    private int terminalTicks;
    /**
     * Starts at Integer.MIN_VALUE, so any other first signature counts as not yet played.
     */
    private int lastImpactEffectSignature = Integer.MIN_VALUE;

    public int terminalTicks() {
        return terminalTicks;
    }

    public void incrementTerminalTicks() {
        terminalTicks++;
    }

    public void resetTerminalTicks() {
        terminalTicks = 0;
    }

    public boolean hasPlayedImpactEffect(int signature) {
        return lastImpactEffectSignature == signature;
    }

    public void markImpactEffectPlayed(int signature) {
        // Recording an impact restarts the terminal count, which ties terminal timing to the
        // latest impact.
        lastImpactEffectSignature = signature;
        resetTerminalTicks();
    }

    public void playFlyingSound(ProjectileFlyingSoundInstance sound) {
        // Finishes any previous instance before keeping the new one, so two loops never overlap
        // for one projectile.
        stopFlyingSound();
        flyingSound = sound;
    }

    public boolean hasActiveFlyingSound() {
        // An instance that has faded out and finished counts as inactive, which lets a new one be
        // started.
        return flyingSound != null && !flyingSound.isDone();
    }

    public void stopFlyingSound() {
        if (flyingSound != null) {
            flyingSound.finish();
            flyingSound = null;
        }
    }
}
