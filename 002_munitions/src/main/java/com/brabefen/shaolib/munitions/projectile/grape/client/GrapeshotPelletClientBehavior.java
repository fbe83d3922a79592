/*
 * Client rendering for grapeshot pellets, using the pellet renderer base class with a spec that
 * pairs the base default texture with 2.0F; the second constructor accepts any other pellet spec.
 */
package com.brabefen.shaolib.munitions.projectile.grape.client;

import com.brabefen.shaolib.munitions.projectile.pellet.client.CbcPelletClientBehavior;
import com.brabefen.shaolib.munitions.projectile.pellet.client.PelletClientSpec;

public final class GrapeshotPelletClientBehavior extends CbcPelletClientBehavior {
    public static final PelletClientSpec DEFAULT_CLIENT_SPEC = new PelletClientSpec(
            DEFAULT_TEXTURE,
            2.0F
    );

    public GrapeshotPelletClientBehavior() {
        this(DEFAULT_CLIENT_SPEC);
    }

    public GrapeshotPelletClientBehavior(PelletClientSpec clientSpec) {
        super(clientSpec);
    }
}
