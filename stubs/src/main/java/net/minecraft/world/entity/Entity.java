// Stand-in for Minecraft's net.minecraft.world.entity.Entity: position, box, motion with block
// collision, look direction and removal. Damage is refused here; LivingEntity takes it.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private float yRot;
    private float xRot;
    private boolean shiftKeyDown;
    private boolean removed;
    /** Ticks this entity has lived. */
    public int tickCount;
    /** Ticks of damage immunity left after a hit. */
    public int invulnerableTime;
    /** When set, move() ignores blocks. */
    public boolean noPhysics;
    /** Position at the start of the current tick. */
    public double xOld;
    public double yOld;
    public double zOld;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.bb = makeBoundingBox();
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public void setPos(double x, double y, double z) {
        setPos(new Vec3(x, y, z));
    }

    public void setPos(Vec3 position) {
        this.position = position;
        this.bb = makeBoundingBox();
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    /**
     * Remembers the current position as the tick's start; the level calls this before tick().
     */
    public void setOldPosAndRot() {
        xOld = position.x;
        yOld = position.y;
        zOld = position.z;
    }

    protected AABB makeBoundingBox() {
        double half = type.getWidth() / 2.0;
        return new AABB(position.x - half, position.y, position.z - half, position.x + half, position.y + type.getHeight(), position.z + half);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = Mth.clamp(xRot, -90.0F, 90.0F);
    }

    public float getEyeHeight() {
        return type.getHeight() * 0.85F;
    }

    public Vec3 getEyePosition() {
        return position.add(0.0, getEyeHeight(), 0.0);
    }

    public Vec3 getEyePosition(float partialTick) {
        return getEyePosition();
    }

    /**
     * Unit look vector from pitch and yaw.
     */
    public Vec3 getViewVector(float partialTick) {
        return Vec3.directionFromRotation(xRot, yRot);
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isInWater() {
        return level.getFluidState(blockPosition()).is(FluidTags.WATER);
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
    }

    public double distanceToSqr(Vec3 point) {
        return position.distanceToSqr(point);
    }

    /**
     * Plain entities take no damage.
     */
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    /**
     * Lets an explosion's source entity change a block's blast resistance; unchanged by default.
     */
    public float getBlockExplosionResistance(Explosion explosion, BlockGetter level, BlockPos pos, BlockState blockState, FluidState fluidState, float resistance) {
        return resistance;
    }

    /**
     * Motion fades as the game's drag fades it for an entity on the ground (block friction 0.6
     * times 0.91 each tick) and a part below 0.003 stops; the entity is not moved by it.
     */
    public void tick() {
        Vec3 faded = deltaMovement.scale(0.6 * 0.91);
        deltaMovement = new Vec3(Math.abs(faded.x) < 0.003 ? 0.0 : faded.x, Math.abs(faded.y) < 0.003 ? 0.0 : faded.y,
                Math.abs(faded.z) < 0.003 ? 0.0 : faded.z);
        tickCount++;
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
    }

    /**
     * Moves by movement, stopped by the collision shapes of blocks (Y first, then X, then Z).
     */
    public void move(MoverType type, Vec3 movement) {
        if (noPhysics) {
            setPos(position.add(movement));
            return;
        }
        List<AABB> obstacles = collisionBoxes(bb.expandTowards(movement));
        double dy = movement.y;
        for (AABB box : obstacles) {
            dy = clipAxis(box, bb, dy, 1);
        }
        AABB moved = bb.move(0, dy, 0);
        double dx = movement.x;
        for (AABB box : obstacles) {
            dx = clipAxis(box, moved, dx, 0);
        }
        moved = moved.move(dx, 0, 0);
        double dz = movement.z;
        for (AABB box : obstacles) {
            dz = clipAxis(box, moved, dz, 2);
        }
        setPos(position.add(dx, dy, dz));
        if (dx != movement.x || dy != movement.y || dz != movement.z) {
            setDeltaMovement(dx != movement.x ? 0 : deltaMovement.x, dy != movement.y ? 0 : deltaMovement.y, dz != movement.z ? 0 : deltaMovement.z);
        }
    }

    private List<AABB> collisionBoxes(AABB area) {
        List<AABB> out = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(area.minX, area.minY - 1, area.minZ),
                BlockPos.containing(area.maxX, area.maxY, area.maxZ))) {
            for (AABB local : level.getBlockState(pos).getCollisionShape(level, pos).toAabbs()) {
                out.add(local.move(pos.getX(), pos.getY(), pos.getZ()));
            }
        }
        return out;
    }

    /**
     * How far box can move along axis (0 x, 1 y, 2 z) by offset before touching obstacle.
     */
    private static double clipAxis(AABB obstacle, AABB box, double offset, int axis) {
        boolean overlapX = obstacle.maxX > box.minX && obstacle.minX < box.maxX;
        boolean overlapY = obstacle.maxY > box.minY && obstacle.minY < box.maxY;
        boolean overlapZ = obstacle.maxZ > box.minZ && obstacle.minZ < box.maxZ;
        double[] lo = {box.minX, box.minY, box.minZ};
        double[] hi = {box.maxX, box.maxY, box.maxZ};
        double[] oLo = {obstacle.minX, obstacle.minY, obstacle.minZ};
        double[] oHi = {obstacle.maxX, obstacle.maxY, obstacle.maxZ};
        boolean crossOverlap = axis == 0 ? overlapY && overlapZ : axis == 1 ? overlapX && overlapZ : overlapX && overlapY;
        if (!crossOverlap) {
            return offset;
        }
        if (offset > 0 && oLo[axis] >= hi[axis] - 1.0E-7) {
            return Math.min(offset, Math.max(0.0, oLo[axis] - hi[axis]));
        }
        if (offset < 0 && oHi[axis] <= lo[axis] + 1.0E-7) {
            return Math.max(offset, Math.min(0.0, oHi[axis] - lo[axis]));
        }
        return offset;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + type + " #" + id + " " + position + "]";
    }
}
