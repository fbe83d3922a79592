/*
 * Grapeshot bag state, adding nothing to FuzedShellState.
 */
package com.brabefen.shaolib.munitions.projectile.grape;

import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;

public final class GrapeshotBagState extends FuzedShellState {
}
