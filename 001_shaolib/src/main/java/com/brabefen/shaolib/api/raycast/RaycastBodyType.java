/*
 * Lists the kinds of body a raycast may hit; NONE means no body.
 */
package com.brabefen.shaolib.api.raycast;

public enum RaycastBodyType {

    NONE,
    SABLE_SUBLEVEL,
    VS_SHIP,
    CUSTOM

}
