/*
 * Fuzed shell state that also carries the emitter used at detonation. It starts as the shared
 * default, the setter rejects null with the field name in the exception, and reset restores the
 * default.
 */
package com.brabefen.shaolib.munitions.projectile.smoke;

import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;

import java.util.Objects;

public final class SmokeShellState extends FuzedShellState {
    private SmokePayloadEmitter smokePayloadEmitter = SmokePayloadEmitters.cbcDefault();

    public SmokePayloadEmitter smokePayloadEmitter() {
        return this.smokePayloadEmitter;
    }

    public void setSmokePayloadEmitter(SmokePayloadEmitter smokePayloadEmitter) {
        this.smokePayloadEmitter = Objects.requireNonNull(smokePayloadEmitter, "smokePayloadEmitter");
    }

    public void resetSmokePayloadEmitter() {
        this.smokePayloadEmitter = SmokePayloadEmitters.cbcDefault();
    }
}
