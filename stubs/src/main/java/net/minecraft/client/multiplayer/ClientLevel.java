// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's level. Client
// and server share one process, so it reads blocks and game time from its server level; sounds
// and particles are printed.
package net.minecraft.client.multiplayer;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private final ServerLevel serverLevel;

    public ClientLevel(ServerLevel serverLevel) {
        super(serverLevel.dimension(), true);
        this.serverLevel = Objects.requireNonNull(serverLevel, "serverLevel");
    }

    /**
     * The server level of the same dimension, whose blocks and bodies this level shows.
     */
    public ServerLevel serverLevel() {
        return serverLevel;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return serverLevel.getBlockState(pos);
    }

    @Override
    public long getGameTime() {
        return serverLevel.getGameTime();
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        System.out.println(String.format(Locale.ROOT, "[client] particle %s at %.2f %.2f %.2f", particle.getType(), x, y, z));
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        System.out.println(String.format(Locale.ROOT, "[client] sound %s at %.2f %.2f %.2f volume %.2f pitch %.2f", sound, x, y, z, volume, pitch));
    }
}
