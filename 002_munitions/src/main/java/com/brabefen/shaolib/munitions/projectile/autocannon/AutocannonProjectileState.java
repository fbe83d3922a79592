/*
 * Per-projectile autocannon state with nothing beyond the fuzed-shell state.
 */
package com.brabefen.shaolib.munitions.projectile.autocannon;

import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;

public final class AutocannonProjectileState extends FuzedShellState {
}
