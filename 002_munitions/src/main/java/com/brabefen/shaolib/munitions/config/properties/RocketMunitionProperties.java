/*
 * Marks property sets that carry a rocket motion group, read through rocket().
 */
package com.brabefen.shaolib.munitions.config.properties;

public interface RocketMunitionProperties {

    MunitionPropertyComponents.RocketMotionProperties rocket();
}
