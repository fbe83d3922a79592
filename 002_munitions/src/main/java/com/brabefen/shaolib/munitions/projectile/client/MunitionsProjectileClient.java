/*
 * Pairs each munition projectile key from MunitionsProjectiles with its client behavior in one
 * static registration pass. Each entry builds its behavior from a properties type, which the
 * pellets do not take, and from a client spec or, for the dual cannon shells, a block resource
 * location.
 */
package com.brabefen.shaolib.munitions.projectile.client;

import com.brabefen.shaolib.munitions.config.properties.APHERocketProperties;
import com.brabefen.shaolib.munitions.config.properties.APShellProperties;
import com.brabefen.shaolib.munitions.config.properties.AutocannonProjectileProperties;
import com.brabefen.shaolib.munitions.config.properties.CommandGuidedMissileProperties;
import com.brabefen.shaolib.munitions.config.properties.DualCannonIncendiaryShellProperties;
import com.brabefen.shaolib.munitions.config.properties.DualCannonShellProperties;
import com.brabefen.shaolib.munitions.config.properties.FinStabilizedBombProperties;
import com.brabefen.shaolib.munitions.config.properties.FlakAutocannonProperties;
import com.brabefen.shaolib.munitions.config.properties.GrapeshotBagProperties;
import com.brabefen.shaolib.munitions.config.properties.GuidedMissileProperties;
import com.brabefen.shaolib.munitions.config.properties.HEShellProperties;
import com.brabefen.shaolib.munitions.config.properties.ShrapnelShellProperties;
import com.brabefen.shaolib.munitions.config.properties.SmokeShellProperties;
import com.brabefen.shaolib.munitions.projectile.MunitionsProjectiles;
import com.brabefen.shaolib.munitions.projectile.ap.client.APShellClientBehavior;
import com.brabefen.shaolib.munitions.projectile.autocannon.client.AutocannonClientSpec;
import com.brabefen.shaolib.munitions.projectile.autocannon.client.AutocannonProjectileClientBehavior;
import com.brabefen.shaolib.munitions.projectile.bomb.client.FinStabilizedBombClientBehavior;
import com.brabefen.shaolib.munitions.projectile.dual_cannon.client.DualCannonShellClientBehavior;
import com.brabefen.shaolib.munitions.projectile.grape.client.GrapeshotBagClientBehavior;
import com.brabefen.shaolib.munitions.projectile.grape.client.GrapeshotPelletClientBehavior;
import com.brabefen.shaolib.munitions.projectile.guided.client.GuidedMissileClientBehavior;
import com.brabefen.shaolib.munitions.projectile.he.client.HEShellClientBehavior;
import com.brabefen.shaolib.munitions.projectile.rocket.client.APHERocketClientBehavior;
import com.brabefen.shaolib.munitions.projectile.shrapnel.client.ShrapnelPelletClientBehavior;
import com.brabefen.shaolib.munitions.projectile.shrapnel.client.ShrapnelShellClientBehavior;
import com.brabefen.shaolib.munitions.projectile.smoke.client.SmokeShellClientBehavior;
import com.brabefen.shaolib.projectile.client.ClientProjectileBehaviors;

import net.minecraft.resources.ResourceLocation;

/**
 * Static holder only; the private constructor keeps it from being instantiated.
 */
public final class MunitionsProjectileClient {
    private MunitionsProjectileClient() {
    }

    /**
     * Each call creates a new behavior instance, so no behavior object is shared between
     * projectile keys even when two keys use the same spec.
     */
    public static void register() {
        // The armor-piercing shell uses its behavior class's default client spec together with the
        // AP shell properties type.
        ClientProjectileBehaviors.register(
                MunitionsProjectiles.AP_SHELL,
                new APShellClientBehavior(APShellProperties.TYPE, APShellClientBehavior.DEFAULT_CLIENT_SPEC)
        );
        // The high-explosive shell uses the same pattern: its own properties type and its behavior
        // class's default spec.
        ClientProjectileBehaviors.register(
                MunitionsProjectiles.HE_SHELL,
                new HEShellClientBehavior(HEShellProperties.TYPE, HEShellClientBehavior.DEFAULT_CLIENT_SPEC)
        );
        // The smoke shell pairs its properties type with its behavior's default spec.
        ClientProjectileBehaviors.register(
                MunitionsProjectiles.SMOKE_SHELL,
                new SmokeShellClientBehavior(SmokeShellProperties.TYPE, SmokeShellClientBehavior.DEFAULT_CLIENT_SPEC)
        );
        // The shrapnel shell entry covers the carrier shell; the pellets it may release are
        // registered separately below.
        ClientProjectileBehaviors.register(
                MunitionsProjectiles.SHRAPNEL_SHELL,
                new ShrapnelShellClientBehavior(ShrapnelShellProperties.TYPE, ShrapnelShellClientBehavior.DEFAULT_CLIENT_SPEC)
        );
        // Pellet behaviors take only a client spec and no properties type, unlike the shell
        // entries above.
        ClientProjectileBehaviors.register(
                MunitionsProjectiles.SHRAPNEL_PELLET,
                new ShrapnelPelletClientBehavior(ShrapnelPelletClientBehavior.DEFAULT_CLIENT_SPEC)
        );
        // Grapeshot pellets are registered like shrapnel pellets, from a spec alone.
        ClientProjectileBehaviors.register(
                MunitionsProjectiles.GRAPESHOT_PELLET,
                new GrapeshotPelletClientBehavior(GrapeshotPelletClientBehavior.DEFAULT_CLIENT_SPEC)
        );
        // The grapeshot bag has a properties type of its own, separate from the pellet entry.
        ClientProjectileBehaviors.register(
                MunitionsProjectiles.GRAPESHOT_BAG,
                new GrapeshotBagClientBehavior(GrapeshotBagProperties.TYPE, GrapeshotBagClientBehavior.DEFAULT_CLIENT_SPEC)
        );
        // The rocket uses its properties type and the default spec of its behavior class.
        ClientProjectileBehaviors.register(
                MunitionsProjectiles.APHE_ROCKET,
                new APHERocketClientBehavior(APHERocketProperties.TYPE, APHERocketClientBehavior.DEFAULT_CLIENT_SPEC)
        );
        // The machine gun bullet shares the autocannon behavior class but gets the machine-gun
        // spec from AutocannonClientSpec; the type argument is inferred from the properties type
        // passed.
        ClientProjectileBehaviors.register(
                MunitionsProjectiles.MACHINE_GUN_BULLET,
                new AutocannonProjectileClientBehavior<>(
                        AutocannonProjectileProperties.MACHINE_GUN_TYPE,
                        AutocannonClientSpec.machineGun()
                )
        );
        // The AP autocannon round uses the standard autocannon spec.
        ClientProjectileBehaviors.register(
                MunitionsProjectiles.AP_AUTOCANNON,
                new AutocannonProjectileClientBehavior<>(
                        AutocannonProjectileProperties.AP_TYPE,
                        AutocannonClientSpec.autocannon()
                )
        );
        // The flak round reuses the same autocannon spec as the AP round and differs only in its
        // properties type, which comes from FlakAutocannonProperties.
        ClientProjectileBehaviors.register(
                MunitionsProjectiles.FLAK_AUTOCANNON,
                new AutocannonProjectileClientBehavior<>(
                        FlakAutocannonProperties.TYPE,
                        AutocannonClientSpec.autocannon()
                )
        );
        // Both bombs share one behavior class; this entry pairs the APHE properties type with the
        // APHE spec.
        ClientProjectileBehaviors.register(
                MunitionsProjectiles.APHE_BOMB,
                new FinStabilizedBombClientBehavior(
                        FinStabilizedBombProperties.APHE_TYPE,
                        FinStabilizedBombClientBehavior.DEFAULT_APHE_CLIENT_SPEC
                )
        );
        // The HE bomb pairs the HE properties type with a separate HE spec.
        ClientProjectileBehaviors.register(
                MunitionsProjectiles.HE_BOMB,
                new FinStabilizedBombClientBehavior(
                        FinStabilizedBombProperties.HE_TYPE,
                        FinStabilizedBombClientBehavior.DEFAULT_HE_CLIENT_SPEC
                )
        );
        // The guided missiles share one behavior class, and each has its own named spec constant.
        ClientProjectileBehaviors.register(
                MunitionsProjectiles.HELLFIRE_MISSILE,
                new GuidedMissileClientBehavior<>(
                        GuidedMissileProperties.HELLFIRE_TYPE,
                        GuidedMissileClientBehavior.HELLFIRE_CLIENT_SPEC
                )
        );
        // The TAU missile differs from the Hellfire entry only in its properties type and spec.
        ClientProjectileBehaviors.register(
                MunitionsProjectiles.TAU_MISSILE,
                new GuidedMissileClientBehavior<>(
                        GuidedMissileProperties.TAU_TYPE,
                        GuidedMissileClientBehavior.TAU_CLIENT_SPEC
                )
        );
        // The simple variants take their properties from CommandGuidedMissileProperties instead of
        // GuidedMissileProperties, together with their own specs.
        ClientProjectileBehaviors.register(
                MunitionsProjectiles.SIMPLE_HELLFIRE_MISSILE,
                new GuidedMissileClientBehavior<>(
                        CommandGuidedMissileProperties.SIMPLE_HELLFIRE_TYPE,
                        GuidedMissileClientBehavior.SIMPLE_HELLFIRE_CLIENT_SPEC
                )
        );
        // The simple TAU entry follows the same pattern as the simple Hellfire entry above.
        ClientProjectileBehaviors.register(
                MunitionsProjectiles.SIMPLE_TAU_MISSILE,
                new GuidedMissileClientBehavior<>(
                        CommandGuidedMissileProperties.SIMPLE_TAU_TYPE,
                        GuidedMissileClientBehavior.SIMPLE_TAU_CLIENT_SPEC
                )
        );
        // Dual cannon shells take a block resource location in place of a spec; the path passed
        // matches the projectile's own name.
        ClientProjectileBehaviors.register(
                MunitionsProjectiles.NORMAL_AP_SHOT,
                new DualCannonShellClientBehavior<>(
                        DualCannonShellProperties.NORMAL_AP_SHOT_TYPE,
                        cbcmoreshellsBlock("normal_ap_shot")
                )
        );
        // Same dual cannon pattern, with a block path named after the HE shell.
        ClientProjectileBehaviors.register(
                MunitionsProjectiles.NORMAL_HE_SHELL,
                new DualCannonShellClientBehavior<>(
                        DualCannonShellProperties.NORMAL_HE_SHELL_TYPE,
                        cbcmoreshellsBlock("normal_he_shell")
                )
        );
        // The anti-air HE shell gets its own properties type and block path.
        ClientProjectileBehaviors.register(
                MunitionsProjectiles.NORMAL_ANTIAIR_HE_SHELL,
                new DualCannonShellClientBehavior<>(
                        DualCannonShellProperties.NORMAL_ANTIAIR_HE_SHELL_TYPE,
                        cbcmoreshellsBlock("normal_antiair_he_shell")
                )
        );
        // Same pattern for the AP shell.
        ClientProjectileBehaviors.register(
                MunitionsProjectiles.NORMAL_AP_SHELL,
                new DualCannonShellClientBehavior<>(
                        DualCannonShellProperties.NORMAL_AP_SHELL_TYPE,
                        cbcmoreshellsBlock("normal_ap_shell")
                )
        );
        // Same pattern for the APBC shell.
        ClientProjectileBehaviors.register(
                MunitionsProjectiles.NORMAL_APBC_SHELL,
                new DualCannonShellClientBehavior<>(
                        DualCannonShellProperties.NORMAL_APBC_SHELL_TYPE,
                        cbcmoreshellsBlock("normal_apbc_shell")
                )
        );
        // Same pattern for the SAP shell.
        ClientProjectileBehaviors.register(
                MunitionsProjectiles.NORMAL_SAP_SHELL,
                new DualCannonShellClientBehavior<>(
                        DualCannonShellProperties.NORMAL_SAP_SHELL_TYPE,
                        cbcmoreshellsBlock("normal_sap_shell")
                )
        );
        // The incendiary shell is the only dual cannon entry whose properties type comes from
        // DualCannonIncendiaryShellProperties.
        ClientProjectileBehaviors.register(
                MunitionsProjectiles.NORMAL_INCENDIARY_HE_SHELL,
                new DualCannonShellClientBehavior<>(
                        DualCannonIncendiaryShellProperties.NORMAL_INCENDIARY_HE_SHELL_TYPE,
                        cbcmoreshellsBlock("normal_incendiary_he_shell")
                )
        );
    }

    /**
     * Builds a location in the fixed cbcmoreshells namespace from the given path;
     * fromNamespaceAndPath rejects characters that are not allowed in a resource path.
     */
    private static ResourceLocation cbcmoreshellsBlock(String path) {
        return ResourceLocation.fromNamespaceAndPath("cbcmoreshells", path);
    }
}
