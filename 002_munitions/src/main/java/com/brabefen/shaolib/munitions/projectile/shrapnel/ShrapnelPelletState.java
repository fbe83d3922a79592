/*
 * Shrapnel pellet state type that adds nothing to MunitionPelletState.
 */
package com.brabefen.shaolib.munitions.projectile.shrapnel;

import com.brabefen.shaolib.munitions.projectile.pellet.MunitionPelletState;

public final class ShrapnelPelletState extends MunitionPelletState {
}
