/*
 * Defines seven normal dual-cannon projectile variants, each pairing a string id, a template of
 * defaults and a shell Kind. The templates are built when the class initializes, all with a
 * 10-tick sync interval and a 240-tick lifetime. Each public builder method passes its template,
 * the caller's id and property type, and its Kind to a MunitionProjectileTypeBuilder, whose
 * factory later calls createType. createType supplies the fuzed-shell schema and a configured
 * property resolver, then assembles the ProjectileType and registers it through
 * ShaolibProjectiles.
 */
package com.brabefen.shaolib.munitions.projectile.dual_cannon;

import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataSchema;
import com.brabefen.shaolib.munitions.ShaolibMunitions;
import com.brabefen.shaolib.munitions.config.properties.CbcLikeMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.DualCannonIncendiaryShellProperties;
import com.brabefen.shaolib.munitions.config.properties.DualCannonMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.DualCannonShellProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.motion.MunitionMotionModels;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTemplateSettings;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTypeBuilder;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public final class NormalDualCannonProjectiles {
    /**
     * These are only the path part of each id; template turns each one into a full
     * ResourceLocation through ShaolibMunitions.id.
     */
    public static final String NORMAL_AP_SHOT_ID = "normal_ap_shot";
    public static final String NORMAL_HE_SHELL_ID = "normal_he_shell";
    public static final String NORMAL_ANTIAIR_HE_SHELL_ID = "normal_antiair_he_shell";
    public static final String NORMAL_AP_SHELL_ID = "normal_ap_shell";
    public static final String NORMAL_APBC_SHELL_ID = "normal_apbc_shell";
    public static final String NORMAL_SAP_SHELL_ID = "normal_sap_shell";
    public static final String NORMAL_INCENDIARY_HE_SHELL_ID = "normal_incendiary_he_shell";

    /**
     * The six shell-property templates below all take their property types from
     * DualCannonShellProperties and use 240 as the maximum lifetime in ticks.
     */
    public static final MunitionProjectileTemplateSettings<DualCannonShellProperties> NORMAL_AP_SHOT_TEMPLATE =
            template(NORMAL_AP_SHOT_ID, DualCannonShellProperties.NORMAL_AP_SHOT_TYPE, 240);
    public static final MunitionProjectileTemplateSettings<DualCannonShellProperties> NORMAL_HE_SHELL_TEMPLATE =
            template(NORMAL_HE_SHELL_ID, DualCannonShellProperties.NORMAL_HE_SHELL_TYPE, 240);
    public static final MunitionProjectileTemplateSettings<DualCannonShellProperties> NORMAL_ANTIAIR_HE_SHELL_TEMPLATE =
            template(NORMAL_ANTIAIR_HE_SHELL_ID, DualCannonShellProperties.NORMAL_ANTIAIR_HE_SHELL_TYPE, 240);
    public static final MunitionProjectileTemplateSettings<DualCannonShellProperties> NORMAL_AP_SHELL_TEMPLATE =
            template(NORMAL_AP_SHELL_ID, DualCannonShellProperties.NORMAL_AP_SHELL_TYPE, 240);
    public static final MunitionProjectileTemplateSettings<DualCannonShellProperties> NORMAL_APBC_SHELL_TEMPLATE =
            template(NORMAL_APBC_SHELL_ID, DualCannonShellProperties.NORMAL_APBC_SHELL_TYPE, 240);
    public static final MunitionProjectileTemplateSettings<DualCannonShellProperties> NORMAL_SAP_SHELL_TEMPLATE =
            template(NORMAL_SAP_SHELL_ID, DualCannonShellProperties.NORMAL_SAP_SHELL_TYPE, 240);
    /**
     * The incendiary variant is the only one typed on DualCannonIncendiaryShellProperties, so its
     * builder method and the property type passed to it must use that class too.
     */
    public static final MunitionProjectileTemplateSettings<DualCannonIncendiaryShellProperties>
            NORMAL_INCENDIARY_HE_SHELL_TEMPLATE =
            template(NORMAL_INCENDIARY_HE_SHELL_ID, DualCannonIncendiaryShellProperties.NORMAL_INCENDIARY_HE_SHELL_TYPE, 240);

    /**
     * Holds only static members and is never instantiated.
     */
    private NormalDualCannonProjectiles() {
    }

    /**
     * Maps the AP shot to Kind.AP_SHOT; the id and property type given here go to the builder
     * alongside the template defaults.
     */
    public static MunitionProjectileTypeBuilder<DualCannonShellProperties, DualCannonShellState>
    normalApShotBuilder(ResourceLocation projectileId, MunitionPropertyType<DualCannonShellProperties> propertyType) {
        return builder(NORMAL_AP_SHOT_TEMPLATE, projectileId, propertyType, DualCannonShellBehavior.Kind.AP_SHOT);
    }

    public static MunitionProjectileTypeBuilder<DualCannonShellProperties, DualCannonShellState>
    normalHeShellBuilder(ResourceLocation projectileId, MunitionPropertyType<DualCannonShellProperties> propertyType) {
        return builder(NORMAL_HE_SHELL_TEMPLATE, projectileId, propertyType, DualCannonShellBehavior.Kind.HE);
    }

    public static MunitionProjectileTypeBuilder<DualCannonShellProperties, DualCannonShellState>
    normalAntiairHeShellBuilder(ResourceLocation projectileId,
                                MunitionPropertyType<DualCannonShellProperties> propertyType) {
        return builder(NORMAL_ANTIAIR_HE_SHELL_TEMPLATE,
                projectileId,
                propertyType,
                DualCannonShellBehavior.Kind.ANTIAIR_HE);
    }

    public static MunitionProjectileTypeBuilder<DualCannonShellProperties, DualCannonShellState>
    normalApShellBuilder(ResourceLocation projectileId, MunitionPropertyType<DualCannonShellProperties> propertyType) {
        // The AP shell is wired to Kind.APHE, while AP_SHOT belongs to the shot above, so changing
        // either Kind changes which behavior each variant gets.
        return builder(NORMAL_AP_SHELL_TEMPLATE, projectileId, propertyType, DualCannonShellBehavior.Kind.APHE);
    }

    public static MunitionProjectileTypeBuilder<DualCannonShellProperties, DualCannonShellState>
    normalApbcShellBuilder(ResourceLocation projectileId, MunitionPropertyType<DualCannonShellProperties> propertyType) {
        return builder(NORMAL_APBC_SHELL_TEMPLATE, projectileId, propertyType, DualCannonShellBehavior.Kind.APBC);
    }

    public static MunitionProjectileTypeBuilder<DualCannonShellProperties, DualCannonShellState>
    normalSapShellBuilder(ResourceLocation projectileId, MunitionPropertyType<DualCannonShellProperties> propertyType) {
        return builder(NORMAL_SAP_SHELL_TEMPLATE, projectileId, propertyType, DualCannonShellBehavior.Kind.SAP);
    }

    public static MunitionProjectileTypeBuilder<DualCannonIncendiaryShellProperties, DualCannonShellState>
    normalIncendiaryHeShellBuilder(ResourceLocation projectileId,
                                   MunitionPropertyType<DualCannonIncendiaryShellProperties> propertyType) {
        // Follows the same path as the other builders, but uses the incendiary property class and
        // Kind.INCENDIARY.
        return builder(NORMAL_INCENDIARY_HE_SHELL_TEMPLATE,
                projectileId,
                propertyType,
                DualCannonShellBehavior.Kind.INCENDIARY);
    }

    /**
     * P must implement both property interfaces; that bound is what lets this one helper serve
     * both the shell and the incendiary property classes.
     */
    private static <P extends CbcLikeMunitionProperties & DualCannonMunitionProperties>
    MunitionProjectileTypeBuilder<P, DualCannonShellState> builder(MunitionProjectileTemplateSettings<P> defaults,
                                                                   ResourceLocation projectileId,
                                                                   MunitionPropertyType<P> propertyType,
                                                                   DualCannonShellBehavior.Kind kind) {
        // The factory lambda captures kind and defers type creation to createType with whatever
        // template the builder hands it, so no type is built or registered until the builder
        // invokes it.
        return new MunitionProjectileTypeBuilder<>(defaults,
                projectileId,
                propertyType,
                template -> createType(template, kind));
    }

    /**
     * Convenience overload that picks FuzedShellData.SCHEMA as the data schema and a resolver
     * configured from the template's own property type, then delegates to the full overload.
     */
    public static <P extends CbcLikeMunitionProperties & DualCannonMunitionProperties>
    ProjectileType<DualCannonShellState> createType(MunitionProjectileTemplateSettings<P> template,
                                                    DualCannonShellBehavior.Kind kind) {
        return createType(template,
                kind,
                FuzedShellData.SCHEMA,
                MunitionPropertyResolver.configured(template.propertyType()));
    }

    public static <P extends CbcLikeMunitionProperties & DualCannonMunitionProperties>
    ProjectileType<DualCannonShellState> createType(MunitionProjectileTemplateSettings<P> template,
                                                    DualCannonShellBehavior.Kind kind,
                                                    ProjectileDataSchema schema,
                                                    MunitionPropertyResolver<P> propertyResolver) {
        // Fails fast with named messages before any builder work starts.
        Objects.requireNonNull(template, "template");
        Objects.requireNonNull(kind, "kind");
        // The state factory ignores projectile and level and gives each projectile a fresh
        // DualCannonShellState. The same resolver instance feeds both the motion model and the
        // behavior, so flight and hit handling read the same properties. Orientation sync, sync
        // interval and lifetime come from the template, and whatever ShaolibProjectiles.register
        // returns is passed back to the caller.
        return ShaolibProjectiles.register(ProjectileType.builder(template.projectileId(), (projectile, level) -> new DualCannonShellState())
                .schema(schema)
                .motionModel(MunitionMotionModels.configured(propertyResolver))
                .orientationSync(template.orientationSync())
                .behavior(new DualCannonShellBehavior<>(propertyResolver, kind))
                .serializer(new DualCannonShellSerializer<>())
                .syncIntervalTicks(template.syncIntervalTicks())
                .maxLifetimeTicks(template.maxLifetimeTicks())
                .build());
    }

    /**
     * Builds the defaults with a full id from ShaolibMunitions.id; for example, normal_he_shell
     * with maxLifetimeTicks 240 yields settings with a sync interval of 10 and a lifetime of 240.
     */
    private static <P extends CbcLikeMunitionProperties & DualCannonMunitionProperties>
    MunitionProjectileTemplateSettings<P> template(String id,
                                                   MunitionPropertyType<P> propertyType,
                                                   int maxLifetimeTicks) {
        // Sync interval of 10 ticks
        return MunitionProjectileTemplateSettings.of(ShaolibMunitions.id(id),
                propertyType,
                10,
                maxLifetimeTicks);
    }
}
