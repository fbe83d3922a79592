/*
 * Shrapnel shell state type that adds nothing to FuzedShellState.
 */
package com.brabefen.shaolib.munitions.projectile.shrapnel;

import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;

public final class ShrapnelShellState extends FuzedShellState {
}
