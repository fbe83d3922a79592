package com.brabefen.shaolib.munitions.config.properties;

/**
 * Combines the base munition interface with the ballistics, timing, impact, effect and
 * entity-damage accessors.
 */
public interface CbcLikeMunitionProperties extends MunitionProperties, BallisticMunitionProperties, TimedMunitionProperties,
        ImpactMunitionProperties, EffectMunitionProperties, EntityDamageMunitionProperties {
}
