// Stand-in for Create Big Cannons' rbasamoyai.createbigcannons.CreateBigCannons: the cannon mod's
// entry class (registers its server config, packets and content) and its custom-explosion path.
package rbasamoyai.createbigcannons;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import rbasamoyai.createbigcannons.config.CBCConfigs;
import rbasamoyai.createbigcannons.effects.particles.smoke.TrailSmokeParticleData;
import rbasamoyai.createbigcannons.index.CBCDamageTypes;
import rbasamoyai.createbigcannons.index.CBCEntityTypes;
import rbasamoyai.createbigcannons.munitions.ShellExplosion;
import rbasamoyai.createbigcannons.network.CBCNeoForgePacket;

@Mod(CreateBigCannons.MOD_ID)
public final class CreateBigCannons {
    public static final String MOD_ID = "createbigcannons";

    public CreateBigCannons(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.SERVER, CBCConfigs.SERVER_SPEC);
        modBus.addListener(CBCNeoForgePacket::register);
        // Touch the content classes so the damage, entity and particle types are registered.
        Objects.hash(CBCDamageTypes.BIG_CANNON_PROJECTILE, CBCEntityTypes.AP_SHELL, TrailSmokeParticleData.TYPE);
    }

    public static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    /**
     * Runs a cannon explosion on the server: explode() picks the blocks and hurts the entities,
     * finalizeExplosion() removes the blocks as its interaction allows. The blast is then shown
     * (printed) unless it was made without effects. Client levels do nothing.
     */
    public static void handleCustomExplosion(Level level, Explosion explosion) {
        Objects.requireNonNull(explosion, "explosion");
        if (level.isClientSide) {
            return;
        }
        boolean effects = !(explosion instanceof ShellExplosion shell) || !shell.noEffects();
        explosion.explode();
        explosion.finalizeExplosion(effects);
        if (effects) {
            System.out.println(String.format(Locale.ROOT, "[client] explosion %s at %.2f %.2f %.2f radius %.2f, %d blocks",
                    explosion.getClass().getSimpleName(), explosion.center().x, explosion.center().y, explosion.center().z,
                    explosion.radius(), explosion.interactsWithBlocks() ? explosion.getToBlow().size() : 0));
        }
    }
}
