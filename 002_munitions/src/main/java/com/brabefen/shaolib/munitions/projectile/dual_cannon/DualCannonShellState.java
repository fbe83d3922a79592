package com.brabefen.shaolib.munitions.projectile.dual_cannon;

import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;

/**
 * State of every dual-cannon shell kind. All fields come from FuzedShellState.
 */
public class DualCannonShellState extends FuzedShellState {
}
