/*
 * Grapeshot pellet behavior that adds only a chosen damage kind to the shared pellet logic in
 * AbstractMunitionPelletBehavior. That logic reads the kind through damageKind().
 */
package com.brabefen.shaolib.munitions.projectile.grape;

import com.brabefen.shaolib.munitions.config.properties.GrapeshotPelletProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.impact.CbcLikeEntityImpact;
import com.brabefen.shaolib.munitions.projectile.pellet.AbstractMunitionPelletBehavior;

import java.util.Objects;

public final class GrapeshotPelletBehavior extends AbstractMunitionPelletBehavior<GrapeshotPelletState, GrapeshotPelletProperties> {

    private final CbcLikeEntityImpact.DamageKind damageKind;

    public GrapeshotPelletBehavior() {
        // Defaults to the grapeshot pellet property type and the GRAPESHOT damage kind.
        this(GrapeshotPelletProperties.TYPE, CbcLikeEntityImpact.DamageKind.GRAPESHOT);
    }

    public GrapeshotPelletBehavior(
            MunitionPropertyType<GrapeshotPelletProperties> propertyType,
            CbcLikeEntityImpact.DamageKind damageKind
    ) {
        super(propertyType);
        // Null is rejected here, so damageKind() never returns null.
        this.damageKind = Objects.requireNonNull(damageKind, "damageKind");
    }

    @Override
    protected CbcLikeEntityImpact.DamageKind damageKind() {
        return damageKind;
    }
}
