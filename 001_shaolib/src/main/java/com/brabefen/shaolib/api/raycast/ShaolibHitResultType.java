/*
 * Outcome kinds; ShaolibBlockHitResult maps only HIT to a vanilla block hit.
 */
package com.brabefen.shaolib.api.raycast;

public enum ShaolibHitResultType {
    HIT,
    MISS,
    UNCERTAIN
}
