/*
 * Adds nothing to fuzed-shell state and gives flak shells their own state type.
 */
package com.brabefen.shaolib.munitions.projectile.autocannon.flak;

import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;

public final class FlakAutocannonState extends FuzedShellState {
}
