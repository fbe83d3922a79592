/*
 * Exposes the runtime group of munition properties that carry one.
 */
package com.brabefen.shaolib.munitions.config.properties;

public interface TimedMunitionProperties {
    MunitionPropertyComponents.RuntimeProperties runtime();
}
