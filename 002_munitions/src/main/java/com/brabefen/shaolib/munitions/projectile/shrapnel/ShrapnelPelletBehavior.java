/*
 * Shrapnel pellet behavior that plugs a property type and a damage kind into the shared pellet
 * base; the no-argument constructor uses the shrapnel defaults.
 */
package com.brabefen.shaolib.munitions.projectile.shrapnel;

import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.config.properties.ShrapnelPelletProperties;
import com.brabefen.shaolib.munitions.projectile.impact.CbcLikeEntityImpact;
import com.brabefen.shaolib.munitions.projectile.pellet.AbstractMunitionPelletBehavior;

import java.util.Objects;

public final class ShrapnelPelletBehavior
    extends AbstractMunitionPelletBehavior<ShrapnelPelletState, ShrapnelPelletProperties> {
    private final CbcLikeEntityImpact.DamageKind damageKind;

    public ShrapnelPelletBehavior() {
        this(ShrapnelPelletProperties.TYPE, CbcLikeEntityImpact.DamageKind.SHRAPNEL);
    }

    public ShrapnelPelletBehavior(
        MunitionPropertyType<ShrapnelPelletProperties> propertyType,
        CbcLikeEntityImpact.DamageKind damageKind
    ) {
        super(propertyType);
        // Null is rejected here because damageKind() hands this field straight to the base class.
        this.damageKind = Objects.requireNonNull(damageKind, "damageKind");
    }

    @Override
    protected CbcLikeEntityImpact.DamageKind damageKind() {
        return damageKind;
    }
}
