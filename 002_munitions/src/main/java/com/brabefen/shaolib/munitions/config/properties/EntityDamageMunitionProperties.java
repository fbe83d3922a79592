/*
 * Lets callers read a munition's entity damage settings without knowing its concrete property
 * record.
 */
package com.brabefen.shaolib.munitions.config.properties;

import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.EntityDamageProperties;

public interface EntityDamageMunitionProperties {
   EntityDamageProperties damage();
}
