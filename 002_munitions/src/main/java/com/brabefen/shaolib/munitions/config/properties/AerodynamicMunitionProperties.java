/*
 * Marks munition property sets that expose an aerodynamic motion component through aerodynamics().
 */
package com.brabefen.shaolib.munitions.config.properties;

import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.AerodynamicMotionProperties;

public interface AerodynamicMunitionProperties {

    AerodynamicMotionProperties aerodynamics();

}
