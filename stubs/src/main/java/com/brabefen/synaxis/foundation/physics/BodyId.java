// Stand-in for the optional physics mod's com.brabefen.synaxis.foundation.physics.BodyId: names a
// body; the ground body has the zero id.
package com.brabefen.synaxis.foundation.physics;

import java.util.UUID;

public record BodyId(UUID id) {
    public static final BodyId GROUND = new BodyId(new UUID(0L, 0L));

    public boolean isGround() {
        return GROUND.equals(this);
    }
}
