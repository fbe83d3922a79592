/*
 * Adds guided thrust duration, length and explosion cooldown accessors to CBC-like properties.
 */
package com.brabefen.shaolib.munitions.config.properties;

public interface GuidedMissileMunitionProperties extends CbcLikeMunitionProperties {

    int guidedThrustTicks();

    double guidedLength();

    int guidedExplosionCooldownTicks();
}
