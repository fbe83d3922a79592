/*
 * Shrapnel pellets reuse all of the pellet client behavior; the no-argument constructor uses a
 * spec built from the base default texture and the value 1.0F.
 */
package com.brabefen.shaolib.munitions.projectile.shrapnel.client;

import com.brabefen.shaolib.munitions.projectile.pellet.client.CbcPelletClientBehavior;
import com.brabefen.shaolib.munitions.projectile.pellet.client.PelletClientSpec;

public final class ShrapnelPelletClientBehavior extends CbcPelletClientBehavior {
    public static final PelletClientSpec DEFAULT_CLIENT_SPEC = new PelletClientSpec(
            CbcPelletClientBehavior.DEFAULT_TEXTURE,
            1.0F
    );

    public ShrapnelPelletClientBehavior() {
        this(DEFAULT_CLIENT_SPEC);
    }

    public ShrapnelPelletClientBehavior(PelletClientSpec clientSpec) {
        super(clientSpec);
    }
}
