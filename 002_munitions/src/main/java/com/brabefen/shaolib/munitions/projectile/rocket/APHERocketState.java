/*
 * Per-projectile APHE rocket state, adding nothing to FuzedShellState.
 */
package com.brabefen.shaolib.munitions.projectile.rocket;

import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;

public final class APHERocketState extends FuzedShellState {
}
