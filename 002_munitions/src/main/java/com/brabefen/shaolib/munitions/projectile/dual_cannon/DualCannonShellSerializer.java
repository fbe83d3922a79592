package com.brabefen.shaolib.munitions.projectile.dual_cannon;

import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellSerializer;

/**
 * Serializer for dual-cannon shells. Persistence is inherited unchanged from FuzedShellSerializer.
 */
public class DualCannonShellSerializer<S extends DualCannonShellState> extends FuzedShellSerializer<S> {
}
