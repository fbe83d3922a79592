/*
 * Pluggable fire-starting effect for incendiary shells, reached through Holder, which starts as
 * NOOP until set installs an implementation and reset restores NOOP.
 */
package com.brabefen.shaolib.munitions.projectile.dual_cannon;

import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public interface IncendiaryEffectService {
    IncendiaryEffectService NOOP = (level, position, fireChance, fireRange) -> {
    };

    void ignite(ServerLevel level, Vec3 position, float fireChance, int fireRange);

    final class Holder {
        /**
         * Volatile so a service installed on one thread is seen by the next get on any other
         * thread.
         */
        private static volatile IncendiaryEffectService service = NOOP;

        private Holder() {
        }

        public static IncendiaryEffectService get() {
            return service;
        }

        public static void set(IncendiaryEffectService service) {
            Holder.service = Objects.requireNonNull(service, "service");
        }

        public static void reset() {
            service = NOOP;
        }
    }
}
