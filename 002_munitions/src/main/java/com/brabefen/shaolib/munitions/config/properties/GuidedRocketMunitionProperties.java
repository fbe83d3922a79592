/*
 * Marks property sets exposing a guided rocket motion group through guidedRocket().
 */
package com.brabefen.shaolib.munitions.config.properties;

public interface GuidedRocketMunitionProperties {

    MunitionPropertyComponents.GuidedRocketMotionProperties guidedRocket();
}
