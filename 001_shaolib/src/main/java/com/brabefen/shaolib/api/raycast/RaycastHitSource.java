/*
 * Classifies what a raycast result hit, from a miss to a block, fluid or body.
 */
package com.brabefen.shaolib.api.raycast;

public enum RaycastHitSource {

    MISS,
    BLOCK,
    FLUID,
    BODY,
    UNKNOWN

}
