/*
 * Pellet state that adds the tick age of impact to shell state; -1 means no impact has been
 * recorded yet.
 */
package com.brabefen.shaolib.munitions.projectile.pellet;

import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;

public class MunitionPelletState extends FuzedShellState {

    private int hitAge = -1;

    public int hitAge() {
        return this.hitAge;
    }

    public void setHitAge(int hitAge) {
        this.hitAge = hitAge;
    }
}
