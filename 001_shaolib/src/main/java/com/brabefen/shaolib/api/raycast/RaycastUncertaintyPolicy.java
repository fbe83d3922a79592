/*
 * Option held by RaycastOptions; the builder defaults to STOP_AS_UNCERTAIN.
 */
package com.brabefen.shaolib.api.raycast;

public enum RaycastUncertaintyPolicy {
    STOP_AS_UNCERTAIN,
    TREAT_AS_AIR
}
