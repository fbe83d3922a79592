// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType: the data of a damage
// type (its death message id).
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {
}
