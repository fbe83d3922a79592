/*
 * Names where a block source reads block data; each sample records it.
 */
package com.brabefen.shaolib.api.raycast;

public enum RaycastBlockSourceMode {

    CACHE_ONLY,
    LIVE_OR_CACHE,
    LIVE_ONLY,
    CUSTOM

}
