/*
 * Calls the Catnip outliner by reflection, so the code runs with or without that library present.
 * All five methods are looked up once, when the class initialises; if any class or method is
 * missing the lookup yields null and the bridge reports itself unavailable. After the first failed
 * call the volatile flag switches the bridge off for good, since nothing resets it, and the
 * renderer then falls back to its own line boxes.
 */
package com.brabefen.shaolib.debug.outliner.client;

import com.brabefen.shaolib.debug.outliner.CacheDebugMarker;

import java.lang.reflect.Method;

import net.minecraft.world.phys.AABB;

final class CatnipOutlinerBridge {
    private static final Methods METHODS = Methods.tryCreate();
    private static volatile boolean disabled;

    private CatnipOutlinerBridge() {
    }

    static boolean available() {
        return METHODS != null && !disabled;
    }

    static boolean show(CacheDebugMarker marker) {
        if (!available()) {
            return false;
        }
        try {
            // getInstance is static, hence the null receiver.
            Object outliner = METHODS.getInstance().invoke(null);
            Object params = METHODS.showAabb().invoke(outliner, marker.slot(), marker.bounds(), marker.ttlTicks());
            // Only the RGB bits are passed, so the outliner ignores the marker's alpha: 0x80FF0000
            // is shown as 0xFF0000.
            METHODS.colored().invoke(params, marker.color() & 0xFFFFFF);
            METHODS.lineWidth().invoke(params, 0.03125f);
            METHODS.disableCull().invoke(params);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // Stop trying the bridge after the first failure
            disabled = true;
            return false;
        }
    }

    private record Methods(
            Method getInstance,
            Method showAabb,
            Method colored,
            Method lineWidth,
            Method disableCull) {
        private static Methods tryCreate() {
            try {
                Class<?> outliner = Class.forName("net.createmod.catnip.outliner.Outliner");
                Class<?> params = Class.forName("net.createmod.catnip.outliner.Outline$OutlineParams");
                return new Methods(
                        outliner.getMethod("getInstance"),
                        outliner.getMethod("showAABB", Object.class, AABB.class, int.class),
                        params.getMethod("colored", int.class),
                        params.getMethod("lineWidth", float.class),
                        params.getMethod("disableCull"));
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // Any missing class or method, or a linkage problem while loading, disables the
                // bridge entirely.
                return null;
            }
        }
    }
}
