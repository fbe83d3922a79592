/*
 * Sampling choice in RaycastOptions; the builder defaults to PRECISE_DDA.
 */
package com.brabefen.shaolib.api.raycast;

public enum RaycastSamplingMethod {
    PRECISE_DDA,
    SPARSE_STEP
}
