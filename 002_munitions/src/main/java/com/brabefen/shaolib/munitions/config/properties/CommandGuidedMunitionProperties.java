/*
 * Declares property sets that carry command guidance through commandGuided() alongside a
 * ballistics component.
 */
package com.brabefen.shaolib.munitions.config.properties;

import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.CommandGuidedMotionProperties;

public interface CommandGuidedMunitionProperties extends MunitionProperties, BallisticMunitionProperties {
    CommandGuidedMotionProperties commandGuided();
}
