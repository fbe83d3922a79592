/*
 * Per-projectile HE shell state that adds nothing to FuzedShellState but gives the HE type its own
 * state type.
 */
package com.brabefen.shaolib.munitions.projectile.he;

import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;

public final class HEShellState extends FuzedShellState {
}
