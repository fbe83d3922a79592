// Stand-in for Create Big Cannons' rbasamoyai.createbigcannons.network.ClientboundPlayBlockHitEffectPacket:
// tells clients a projectile of entityType hit (or glanced off) a block; the effect is printed.
// The block travels by id, so its state properties are not kept.
package rbasamoyai.createbigcannons.network;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;

public record ClientboundPlayBlockHitEffectPacket(BlockState state, EntityType<?> entityType, boolean deflect,
        boolean forceDisplay, double x, double y, double z, float dx, float dy, float dz) {

    static ClientboundPlayBlockHitEffectPacket read(FriendlyByteBuf buf) {
        return new ClientboundPlayBlockHitEffectPacket(
                BuiltInRegistries.BLOCK.get(ResourceLocation.parse(buf.readUtf(256))).defaultBlockState(),
                BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(buf.readUtf(256))),
                buf.readBoolean(), buf.readBoolean(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    void write(FriendlyByteBuf buf) {
        buf.writeUtf(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(), 256);
        buf.writeUtf(BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString(), 256);
        buf.writeBoolean(deflect).writeBoolean(forceDisplay).writeDouble(x).writeDouble(y).writeDouble(z);
        buf.writeFloat(dx).writeFloat(dy).writeFloat(dz);
    }

    void handle() {
        System.out.println(String.format(Locale.ROOT, "[client] block hit effect %s by %s at %.2f %.2f %.2f velocity %.2f %.2f %.2f%s",
                BuiltInRegistries.BLOCK.getKey(state.getBlock()), entityType, x, y, z, dx, dy, dz, deflect ? " deflect" : ""));
    }
}
