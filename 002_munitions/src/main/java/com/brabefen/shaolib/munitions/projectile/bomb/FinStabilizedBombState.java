/*
 * Adds nothing to fuzed-shell state and gives fin-stabilized bombs their own state type.
 */
package com.brabefen.shaolib.munitions.projectile.bomb;

import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;

public final class FinStabilizedBombState extends FuzedShellState {
}
