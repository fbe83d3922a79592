/*
 * Per-bullet state with nothing added to the fuzed-shell state.
 */
package com.brabefen.shaolib.munitions.projectile.autocannon;

import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;

public final class MachineGunBulletState extends FuzedShellState {
}
