/*
 * Marker supertype that bounds every property type's value class; it has no members.
 */
package com.brabefen.shaolib.munitions.config.properties;

public interface MunitionProperties {
}
