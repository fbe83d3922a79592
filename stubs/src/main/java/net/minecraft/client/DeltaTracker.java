// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: the fraction of the current tick a
// frame is drawn at.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
