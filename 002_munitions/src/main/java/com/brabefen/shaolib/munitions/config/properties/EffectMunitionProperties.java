/*
 * Lets callers read a munition's effect settings without knowing its concrete property record.
 */
package com.brabefen.shaolib.munitions.config.properties;

import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.EffectProperties;

public interface EffectMunitionProperties {
   EffectProperties effects();
}
