/*
 * Marks property sets that expose an impact group through impact().
 */
package com.brabefen.shaolib.munitions.config.properties;

public interface ImpactMunitionProperties {

    MunitionPropertyComponents.ImpactProperties impact();
}
