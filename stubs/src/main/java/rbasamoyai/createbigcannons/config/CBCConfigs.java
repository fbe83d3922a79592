// Stand-in for Create Big Cannons' rbasamoyai.createbigcannons.config.CBCConfigs: the cannon mod's
// server config (serverconfig/createbigcannons-server.toml), only the values read here.
package rbasamoyai.createbigcannons.config;

import net.minecraft.world.level.Explosion;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class CBCConfigs {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    private static final Server SERVER = new Server(BUILDER);
    /** Registered by CreateBigCannons as its SERVER config. */
    public static final ModConfigSpec SERVER_SPEC = BUILDER.build();

    private CBCConfigs() {
    }

    public static Server server() {
        return SERVER;
    }

    public static final class Server {
        public final Munitions munitions;

        private Server(ModConfigSpec.Builder builder) {
            this.munitions = new Munitions(builder);
        }
    }

    public static final class Munitions {
        public final ModConfigSpec.EnumValue<DamageRestriction> damageRestriction;

        private Munitions(ModConfigSpec.Builder builder) {
            builder.push("munitions");
            this.damageRestriction = builder.comment("What cannon explosions may do to blocks.")
                    .defineEnum("damageRestriction", DamageRestriction.ALL_DAMAGE);
            builder.pop();
        }
    }

    public enum DamageRestriction {
        /** Explosions break blocks. */
        ALL_DAMAGE(Explosion.BlockInteraction.DESTROY),
        /** Explosions leave blocks in place. */
        NO_DAMAGE(Explosion.BlockInteraction.KEEP);

        private final Explosion.BlockInteraction explosiveInteraction;

        DamageRestriction(Explosion.BlockInteraction explosiveInteraction) {
            this.explosiveInteraction = explosiveInteraction;
        }

        public Explosion.BlockInteraction explosiveInteraction() {
            return explosiveInteraction;
        }
    }
}
