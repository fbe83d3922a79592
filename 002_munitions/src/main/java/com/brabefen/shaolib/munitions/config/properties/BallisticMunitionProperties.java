package com.brabefen.shaolib.munitions.config.properties;

import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.BallisticsProperties;

/**
 * Implemented by property sets that carry ballistics settings.
 */
public interface BallisticMunitionProperties {

    BallisticsProperties ballistics();

}
