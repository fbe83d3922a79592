/*
 * Declares Shaolib's server-side config. A static initializer builds one ModConfigSpec whose
 * blockDamage and debug sections are filled by the nested section classes, and register() hands
 * that spec to the mod container as a SERVER config. Each section keeps its BooleanValue handles
 * as public fields and offers accessors that read the current value on every call, so callers see
 * whatever the loaded config holds at that moment.
 */
package com.brabefen.shaolib.config;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class ShaolibConfigs {
    public static final Server SERVER;
    private static final ModConfigSpec SERVER_SPEC;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Server must be constructed before build() so that its define calls on the builder are
        // part of the resulting spec.
        SERVER = new Server(builder);
        SERVER_SPEC = builder.build();
    }

    private ShaolibConfigs() {
    }

    /**
     * Registration only passes the spec along; the static initializer has already built it by the
     * time this method can run.
     */
    public static void register(ModContainer container) {
        container.registerConfig(ModConfig.Type.SERVER, SERVER_SPEC);
    }

    public static final class Server {
        public final BlockDamage blockDamage;
        public final Debug debug;

        private Server(ModConfigSpec.Builder builder) {
            // Each push must be matched by a pop before the next section starts, otherwise later
            // keys would nest under the previous section; here the key becomes
            // blockDamage.restrictToPhysicsBodies.
            builder.push("blockDamage");
            blockDamage = new BlockDamage(builder);
            builder.pop();

            builder.push("debug");
            debug = new Debug(builder);
            builder.pop();
        }
    }

    public static final class BlockDamage {
        public final ModConfigSpec.BooleanValue restrictToPhysicsBodies;

        private BlockDamage(ModConfigSpec.Builder builder) {
            // Defaults to false, so destruction is unrestricted unless the server opts in; the
            // translation key names the entry for localized display.
            this.restrictToPhysicsBodies = builder
                    .comment(
                            "When enabled, Shaolib-driven explosion and projectile penetration block destruction",
                            "only affects blocks that belong to a loaded Sable/Synaxis physics body.",
                            "Entity damage, impact effects, and non-destructive projectile outcomes are unchanged."
                    )
                    .translation("shaolib.configuration.blockDamage.restrictToPhysicsBodies")
                    .define("restrictToPhysicsBodies", false);
        }

        /**
         * Reads the live value on each call instead of caching it, so a config reload takes effect
         * on the next check.
         */
        public boolean restrictToPhysicsBodies() {
            return restrictToPhysicsBodies.getAsBoolean();
        }
    }

    public static final class Debug {
        public final ModConfigSpec.BooleanValue projectileChunkLoadVerbose;
        public final ModConfigSpec.BooleanValue cacheLifecycleVerbose;
        public final ModConfigSpec.BooleanValue cacheDirtyVerbose;
        public final ModConfigSpec.BooleanValue explosionVerbose;

        private Debug(ModConfigSpec.Builder builder) {
            // All four debug flags default to false, so none of this logging runs until the server
            // config enables it; their full keys carry the debug. prefix, as in
            // debug.explosionVerbose.
            this.projectileChunkLoadVerbose = builder
                    .comment(
                            "When enabled, logs Shaolib projectile chunk-load decisions.",
                            "This is low-volume and useful for checking whether a cache hit upgraded to a live chunk load."
                    )
                    .translation("shaolib.configuration.debug.projectileChunkLoadVerbose")
                    .define("projectileChunkLoadVerbose", false);
            this.cacheLifecycleVerbose = builder
                    .comment("When enabled, logs Shaolib chunk cache lifecycle events: chunk load/unload, restore, refresh, install, and persistence.")
                    .translation("shaolib.configuration.debug.cacheLifecycleVerbose")
                    .define("cacheLifecycleVerbose", false);
            this.cacheDirtyVerbose = builder
                    .comment(
                            "When enabled, logs chunk dirty marks produced inside a Shaolib debug trace scope.",
                            "This path is hot; it intentionally ignores ordinary setBlock calls outside Shaolib projectile/explosion scopes."
                    )
                    .translation("shaolib.configuration.debug.cacheDirtyVerbose")
                    .define("cacheDirtyVerbose", false);
            this.explosionVerbose = builder
                    .comment(
                            "When enabled, logs Shaolib explosion finalize summaries: candidate counts and affected chunks.",
                            "Per-block explosion details are intentionally not logged."
                    )
                    .translation("shaolib.configuration.debug.explosionVerbose")
                    .define("explosionVerbose", false);
        }

        public boolean projectileChunkLoadVerbose() {
            return projectileChunkLoadVerbose.getAsBoolean();
        }

        public boolean cacheLifecycleVerbose() {
            return cacheLifecycleVerbose.getAsBoolean();
        }

        public boolean cacheDirtyVerbose() {
            return cacheDirtyVerbose.getAsBoolean();
        }

        public boolean explosionVerbose() {
            return explosionVerbose.getAsBoolean();
        }
    }
}
