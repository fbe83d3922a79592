/*
 * Registers 24 projectile types as public static constants, each built by its projectile class's
 * builder from the id and property type of a default template and then registered. Java runs these
 * initializers once, in declaration order, when the class is first initialized, so the pellet
 * types are registered before the shell, bag and flak types that take them as a builder argument.
 * The empty register method exists so callers can trigger that initialization at a point of their
 * choosing.
 */
package com.brabefen.shaolib.munitions.projectile;

import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.munitions.projectile.ap.APShellProjectile;
import com.brabefen.shaolib.munitions.projectile.ap.APShellState;
import com.brabefen.shaolib.munitions.projectile.autocannon.AutocannonProjectile;
import com.brabefen.shaolib.munitions.projectile.autocannon.AutocannonProjectileState;
import com.brabefen.shaolib.munitions.projectile.autocannon.MachineGunBulletProjectile;
import com.brabefen.shaolib.munitions.projectile.autocannon.MachineGunBulletState;
import com.brabefen.shaolib.munitions.projectile.autocannon.flak.FlakAutocannonProjectile;
import com.brabefen.shaolib.munitions.projectile.autocannon.flak.FlakAutocannonState;
import com.brabefen.shaolib.munitions.projectile.bomb.FinStabilizedBombProjectile;
import com.brabefen.shaolib.munitions.projectile.bomb.FinStabilizedBombState;
import com.brabefen.shaolib.munitions.projectile.dual_cannon.DualCannonShellState;
import com.brabefen.shaolib.munitions.projectile.dual_cannon.NormalDualCannonProjectiles;
import com.brabefen.shaolib.munitions.projectile.grape.GrapeshotBagProjectile;
import com.brabefen.shaolib.munitions.projectile.grape.GrapeshotBagState;
import com.brabefen.shaolib.munitions.projectile.grape.GrapeshotPelletProjectile;
import com.brabefen.shaolib.munitions.projectile.grape.GrapeshotPelletState;
import com.brabefen.shaolib.munitions.projectile.guided.GuidedMissileState;
import com.brabefen.shaolib.munitions.projectile.guided.HellFireMissileProjectile;
import com.brabefen.shaolib.munitions.projectile.guided.SimpleHellFireMissileProjectile;
import com.brabefen.shaolib.munitions.projectile.guided.SimpleTauMissileProjectile;
import com.brabefen.shaolib.munitions.projectile.guided.TauMissileProjectile;
import com.brabefen.shaolib.munitions.projectile.he.HEShellProjectile;
import com.brabefen.shaolib.munitions.projectile.he.HEShellState;
import com.brabefen.shaolib.munitions.projectile.rocket.APHERocketProjectile;
import com.brabefen.shaolib.munitions.projectile.rocket.APHERocketState;
import com.brabefen.shaolib.munitions.projectile.shrapnel.ShrapnelPelletProjectile;
import com.brabefen.shaolib.munitions.projectile.shrapnel.ShrapnelPelletState;
import com.brabefen.shaolib.munitions.projectile.shrapnel.ShrapnelShellProjectile;
import com.brabefen.shaolib.munitions.projectile.shrapnel.ShrapnelShellState;
import com.brabefen.shaolib.munitions.projectile.smoke.SmokeShellProjectile;
import com.brabefen.shaolib.munitions.projectile.smoke.SmokeShellState;

public final class MunitionsProjectiles {
    /**
     * The held value is whatever register returns for the built type, so other code refers to the
     * type through this constant.
     */
    public static final ProjectileType<APShellState> AP_SHELL =
            APShellProjectile.builder(
                    APShellProjectile.DEFAULT_TEMPLATE.projectileId(),
                    APShellProjectile.DEFAULT_TEMPLATE.propertyType()
            ).register();

    /**
     * Same pattern as AP_SHELL, with the HE shell class, template and state type.
     */
    public static final ProjectileType<HEShellState> HE_SHELL =
            HEShellProjectile.builder(
                    HEShellProjectile.DEFAULT_TEMPLATE.projectileId(),
                    HEShellProjectile.DEFAULT_TEMPLATE.propertyType()
            ).register();

    /**
     * Same pattern again for the smoke shell.
     */
    public static final ProjectileType<SmokeShellState> SMOKE_SHELL =
            SmokeShellProjectile.builder(
                    SmokeShellProjectile.DEFAULT_TEMPLATE.projectileId(),
                    SmokeShellProjectile.DEFAULT_TEMPLATE.propertyType()
            ).register();

    /**
     * The pellet's template wraps a projectile template, hence the extra projectile() call; this
     * field must stay above SHRAPNEL_SHELL and FLAK_AUTOCANNON, because an unqualified forward
     * reference does not compile and a qualified one would read null before initialization.
     */
    public static final ProjectileType<ShrapnelPelletState> SHRAPNEL_PELLET =
            ShrapnelPelletProjectile.builder(
                    ShrapnelPelletProjectile.DEFAULT_TEMPLATE.projectile().projectileId(),
                    ShrapnelPelletProjectile.DEFAULT_TEMPLATE.projectile().propertyType()
            ).register();

    /**
     * Besides id and property type, the shell builder receives the already-registered pellet type
     * as a third argument.
     */
    public static final ProjectileType<ShrapnelShellState> SHRAPNEL_SHELL =
            ShrapnelShellProjectile.builder(
                            ShrapnelShellProjectile.DEFAULT_PROJECTILE_TEMPLATE.projectileId(),
                            ShrapnelShellProjectile.DEFAULT_PROJECTILE_TEMPLATE.propertyType(),
                            SHRAPNEL_PELLET
                    ).register();

    /**
     * Nested template like SHRAPNEL_PELLET, and for the same reason it is declared before
     * GRAPESHOT_BAG, which reads it.
     */
    public static final ProjectileType<GrapeshotPelletState> GRAPESHOT_PELLET =
            GrapeshotPelletProjectile.builder(
                    GrapeshotPelletProjectile.DEFAULT_TEMPLATE.projectile().projectileId(),
                    GrapeshotPelletProjectile.DEFAULT_TEMPLATE.projectile().propertyType()
            ).register();

    /**
     * The bag builder receives the grapeshot pellet type, mirroring how the shrapnel shell
     * receives its pellet.
     */
    public static final ProjectileType<GrapeshotBagState> GRAPESHOT_BAG =
            GrapeshotBagProjectile.builder(
                    GrapeshotBagProjectile.DEFAULT_PROJECTILE_TEMPLATE.projectileId(),
                    GrapeshotBagProjectile.DEFAULT_PROJECTILE_TEMPLATE.propertyType(),
                    GRAPESHOT_PELLET
            ).register();

    /**
     * Flat template, built and registered like AP_SHELL.
     */
    public static final ProjectileType<APHERocketState> APHE_ROCKET =
            APHERocketProjectile.builder(
                    APHERocketProjectile.DEFAULT_TEMPLATE.projectileId(),
                    APHERocketProjectile.DEFAULT_TEMPLATE.propertyType()
            ).register();

    /**
     * Nested template, so id and property type come through projectile().
     */
    public static final ProjectileType<MachineGunBulletState> MACHINE_GUN_BULLET =
            MachineGunBulletProjectile.builder(
                    MachineGunBulletProjectile.DEFAULT_TEMPLATE.projectile().projectileId(),
                    MachineGunBulletProjectile.DEFAULT_TEMPLATE.projectile().propertyType()
            ).register();

    /**
     * Flat template; the state type is AutocannonProjectileState rather than one named after the
     * field.
     */
    public static final ProjectileType<AutocannonProjectileState> AP_AUTOCANNON =
            AutocannonProjectile.builder(
                    AutocannonProjectile.DEFAULT_TEMPLATE.projectileId(),
                    AutocannonProjectile.DEFAULT_TEMPLATE.propertyType()
            ).register();

    /**
     * Reuses SHRAPNEL_PELLET instead of a pellet type of its own, so this flak type and
     * SHRAPNEL_SHELL pass the same pellet type to their builders.
     */
    public static final ProjectileType<FlakAutocannonState> FLAK_AUTOCANNON =
            FlakAutocannonProjectile.builder(
                    FlakAutocannonProjectile.DEFAULT_PROJECTILE_TEMPLATE.projectileId(),
                    FlakAutocannonProjectile.DEFAULT_PROJECTILE_TEMPLATE.propertyType(),
                    SHRAPNEL_PELLET
            ).register();

    /**
     * This builder takes the whole template as its first argument in addition to its id and
     * property type; APHE_BOMB and HE_BOMB share one class and state type and differ only in the
     * template passed.
     */
    public static final ProjectileType<FinStabilizedBombState> APHE_BOMB =
            FinStabilizedBombProjectile.builder(
                    FinStabilizedBombProjectile.DEFAULT_APHE_TEMPLATE,
                    FinStabilizedBombProjectile.DEFAULT_APHE_TEMPLATE.projectileId(),
                    FinStabilizedBombProjectile.DEFAULT_APHE_TEMPLATE.propertyType()
            ).register();

    /**
     * Same bomb class and state type as APHE_BOMB, distinguished only by the HE template.
     */
    public static final ProjectileType<FinStabilizedBombState> HE_BOMB =
            FinStabilizedBombProjectile.builder(
                    FinStabilizedBombProjectile.DEFAULT_HE_TEMPLATE,
                    FinStabilizedBombProjectile.DEFAULT_HE_TEMPLATE.projectileId(),
                    FinStabilizedBombProjectile.DEFAULT_HE_TEMPLATE.propertyType()
            ).register();

    /**
     * All four missile constants share GuidedMissileState, each built by a different projectile
     * class from that class's own default template.
     */
    public static final ProjectileType<GuidedMissileState> HELLFIRE_MISSILE =
            HellFireMissileProjectile.builder(
                    HellFireMissileProjectile.DEFAULT_TEMPLATE.projectileId(),
                    HellFireMissileProjectile.DEFAULT_TEMPLATE.propertyType()
            ).register();

    /**
     * Same pattern and state type as HELLFIRE_MISSILE, from the Tau class and template.
     */
    public static final ProjectileType<GuidedMissileState> TAU_MISSILE =
            TauMissileProjectile.builder(
                    TauMissileProjectile.DEFAULT_TEMPLATE.projectileId(),
                    TauMissileProjectile.DEFAULT_TEMPLATE.propertyType()
            ).register();

    /**
     * Same pattern, from the simple HellFire class and its template.
     */
    public static final ProjectileType<GuidedMissileState> SIMPLE_HELLFIRE_MISSILE =
            SimpleHellFireMissileProjectile.builder(
                    SimpleHellFireMissileProjectile.DEFAULT_TEMPLATE.projectileId(),
                    SimpleHellFireMissileProjectile.DEFAULT_TEMPLATE.propertyType()
            ).register();

    /**
     * Same pattern, from the simple Tau class and its template.
     */
    public static final ProjectileType<GuidedMissileState> SIMPLE_TAU_MISSILE =
            SimpleTauMissileProjectile.builder(
                    SimpleTauMissileProjectile.DEFAULT_TEMPLATE.projectileId(),
                    SimpleTauMissileProjectile.DEFAULT_TEMPLATE.propertyType()
            ).register();

    /**
     * All seven dual-cannon constants share DualCannonShellState and come from separate factory
     * methods on NormalDualCannonProjectiles, each paired with the template of the same name.
     */
    public static final ProjectileType<DualCannonShellState> NORMAL_AP_SHOT =
            NormalDualCannonProjectiles.normalApShotBuilder(
                    NormalDualCannonProjectiles.NORMAL_AP_SHOT_TEMPLATE.projectileId(),
                    NormalDualCannonProjectiles.NORMAL_AP_SHOT_TEMPLATE.propertyType()
            ).register();

    /**
     * Same pattern, HE shell factory and template.
     */
    public static final ProjectileType<DualCannonShellState> NORMAL_HE_SHELL =
            NormalDualCannonProjectiles.normalHeShellBuilder(
                    NormalDualCannonProjectiles.NORMAL_HE_SHELL_TEMPLATE.projectileId(),
                    NormalDualCannonProjectiles.NORMAL_HE_SHELL_TEMPLATE.propertyType()
            ).register();

    /**
     * Same pattern, anti-air HE factory and template.
     */
    public static final ProjectileType<DualCannonShellState> NORMAL_ANTIAIR_HE_SHELL =
            NormalDualCannonProjectiles.normalAntiairHeShellBuilder(
                    NormalDualCannonProjectiles.NORMAL_ANTIAIR_HE_SHELL_TEMPLATE.projectileId(),
                    NormalDualCannonProjectiles.NORMAL_ANTIAIR_HE_SHELL_TEMPLATE.propertyType()
            ).register();

    /**
     * Same pattern, AP shell factory and template.
     */
    public static final ProjectileType<DualCannonShellState> NORMAL_AP_SHELL =
            NormalDualCannonProjectiles.normalApShellBuilder(
                    NormalDualCannonProjectiles.NORMAL_AP_SHELL_TEMPLATE.projectileId(),
                    NormalDualCannonProjectiles.NORMAL_AP_SHELL_TEMPLATE.propertyType()
            ).register();

    /**
     * Same pattern, APBC factory and template.
     */
    public static final ProjectileType<DualCannonShellState> NORMAL_APBC_SHELL =
            NormalDualCannonProjectiles.normalApbcShellBuilder(
                    NormalDualCannonProjectiles.NORMAL_APBC_SHELL_TEMPLATE.projectileId(),
                    NormalDualCannonProjectiles.NORMAL_APBC_SHELL_TEMPLATE.propertyType()
            ).register();

    /**
     * Same pattern, SAP factory and template.
     */
    public static final ProjectileType<DualCannonShellState> NORMAL_SAP_SHELL =
            NormalDualCannonProjectiles.normalSapShellBuilder(
                    NormalDualCannonProjectiles.NORMAL_SAP_SHELL_TEMPLATE.projectileId(),
                    NormalDualCannonProjectiles.NORMAL_SAP_SHELL_TEMPLATE.propertyType()
            ).register();

    /**
     * Same pattern, incendiary HE factory and template.
     */
    public static final ProjectileType<DualCannonShellState> NORMAL_INCENDIARY_HE_SHELL =
            NormalDualCannonProjectiles.normalIncendiaryHeShellBuilder(
                    NormalDualCannonProjectiles.NORMAL_INCENDIARY_HE_SHELL_TEMPLATE.projectileId(),
                    NormalDualCannonProjectiles.NORMAL_INCENDIARY_HE_SHELL_TEMPLATE.propertyType()
            ).register();

    /**
     * Holds only constants, so no instances are created.
     */
    private MunitionsProjectiles() {
    }

    /**
     * The empty body is deliberate: calling a static method initializes the class, which runs
     * every field initializer above once; later calls do nothing further.
     */
    public static void register() {
    }
}
