/*
 * Adds an autocannon component, read through autocannon(), to the shared projectile property
 * contract.
 */
package com.brabefen.shaolib.munitions.config.properties;

import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.AutocannonProperties;

public interface AutocannonMunitionProperties extends CbcLikeMunitionProperties {

    AutocannonProperties autocannon();
}
