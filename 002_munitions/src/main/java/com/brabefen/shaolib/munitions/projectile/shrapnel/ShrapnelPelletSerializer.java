/*
 * Pellet serializer typed to ShrapnelPelletState, adding no fields of its own.
 */
package com.brabefen.shaolib.munitions.projectile.shrapnel;

import com.brabefen.shaolib.munitions.projectile.pellet.MunitionPelletSerializer;

public final class ShrapnelPelletSerializer extends MunitionPelletSerializer<ShrapnelPelletState> {
}
