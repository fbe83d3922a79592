/*
 * Pellet serializer for GrapeshotPelletState that changes nothing in MunitionPelletSerializer.
 */
package com.brabefen.shaolib.munitions.projectile.grape;

import com.brabefen.shaolib.munitions.projectile.pellet.MunitionPelletSerializer;

public final class GrapeshotPelletSerializer extends MunitionPelletSerializer<GrapeshotPelletState> {
}
