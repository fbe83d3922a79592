/*
 * Lets callers read a munition's fragmentation settings without knowing its concrete property
 * record.
 */
package com.brabefen.shaolib.munitions.config.properties;

import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.FragmentationProperties;

public interface FragmentingMunitionProperties {
   FragmentationProperties fragmentation();
}
