/*
 * Offers ready-made body resolvers. none is a single shared resolver that never reports a hit.
 * custom only rejects null and returns the given resolver unchanged.
 */
package com.brabefen.shaolib.api.raycast;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class RaycastBodyResolvers {

    private static final RaycastBodyResolver NONE = (level, start, end, options) -> Optional.empty();

    private RaycastBodyResolvers() {
    }

    public static RaycastBodyResolver none() {
        return NONE;
    }

    public static RaycastBodyResolver custom(RaycastBodyResolver resolver) {
        return Objects.requireNonNull(resolver, "resolver");
    }

}
