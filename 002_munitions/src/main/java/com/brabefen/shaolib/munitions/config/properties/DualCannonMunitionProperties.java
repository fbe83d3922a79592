/*
 * Adds two components to the shared projectile contract: launch settings through dualCannon() and
 * impact settings through dualImpact().
 */
package com.brabefen.shaolib.munitions.config.properties;

import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.DualCannonImpactProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.DualCannonLaunchProperties;

public interface DualCannonMunitionProperties extends CbcLikeMunitionProperties {

    DualCannonLaunchProperties dualCannon();

    DualCannonImpactProperties dualImpact();
}
