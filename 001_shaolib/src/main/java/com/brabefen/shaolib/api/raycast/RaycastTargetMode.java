/*
 * includesWorld is false only for BODY_ONLY, includesBody only for WORLD_ONLY.
 */
package com.brabefen.shaolib.api.raycast;

public enum RaycastTargetMode {
    WORLD_ONLY,
    BODY_ONLY,
    WORLD_AND_BODY;

    public boolean includesWorld() {
        return this != BODY_ONLY;
    }

    public boolean includesBody() {
        return this != WORLD_ONLY;
    }
}
