// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType: the data of a damage
// type (death message id and hunger cost).
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
