/*
 * Per-projectile AP shell state; adds nothing beyond the fuzed-shell state.
 */
package com.brabefen.shaolib.munitions.projectile.ap;

import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;

public final class APShellState extends FuzedShellState {
}
