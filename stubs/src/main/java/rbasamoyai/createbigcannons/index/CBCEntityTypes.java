// Stand-in for Create Big Cannons' rbasamoyai.createbigcannons.index.CBCEntityTypes: the cannon
// mod's entity types used here, registered in the entity type registry.
package rbasamoyai.createbigcannons.index;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import rbasamoyai.createbigcannons.CreateBigCannons;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.big_cannon.smoke_shell.SmokeEmitterEntity;

public final class CBCEntityTypes {
    /** Named in block-hit effects only; no shell entity is ever made here (create gives null). */
    public static final Entry<AbstractCannonProjectile> AP_SHELL = register("ap_shell", null, 0.8F, 0.8F);
    public static final Entry<SmokeEmitterEntity> SMOKE_EMITTER = register("smoke_emitter", SmokeEmitterEntity::new, 0.1F, 0.1F);

    private CBCEntityTypes() {
    }

    private static <T extends Entity> Entry<T> register(String name, EntityType.EntityFactory<T> factory, float width, float height) {
        return new Entry<>(Registry.register(BuiltInRegistries.ENTITY_TYPE, CreateBigCannons.resource(name),
                new EntityType<>(factory, width, height)));
    }

    /**
     * A registered entity type, as the mod's registration helper hands it out.
     */
    public static final class Entry<T extends Entity> implements Supplier<EntityType<T>> {
        private final EntityType<T> type;

        private Entry(EntityType<T> type) {
            this.type = type;
        }

        @Override
        public EntityType<T> get() {
            return type;
        }

        /**
         * A new entity of this type in level, or null when the type has no factory.
         */
        public T create(Level level) {
            return type.create(level);
        }
    }
}
