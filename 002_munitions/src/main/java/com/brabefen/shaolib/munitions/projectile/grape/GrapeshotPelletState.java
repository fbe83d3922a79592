/*
 * Grapeshot pellet state, adding nothing to MunitionPelletState.
 */
package com.brabefen.shaolib.munitions.projectile.grape;

import com.brabefen.shaolib.munitions.projectile.pellet.MunitionPelletState;

public final class GrapeshotPelletState extends MunitionPelletState {
}
