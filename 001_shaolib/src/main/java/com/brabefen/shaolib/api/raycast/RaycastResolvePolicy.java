/*
 * Three choices held by RaycastOptions; the builder defaults to NEAREST.
 */
package com.brabefen.shaolib.api.raycast;

public enum RaycastResolvePolicy {
    NEAREST,
    BLOCK_FIRST,
    BODY_FIRST
}
