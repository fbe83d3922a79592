/*
 * Holds the mutable runtime record of one fuzed shell: distance travelled, an optional durability
 * mass, penetration and ricochet counts, a terminal age, a detonation velocity, an optional
 * impact-detonation offset and the ids of its source bodies. Sentinels mark the optional values: a
 * negative durability mass means unset, and a separate flag marks whether an offset exists.
 * Setters clamp negative numbers to zero and turn null vectors into Vec3.ZERO, so readers never
 * see null vectors or negative counts from those paths. FuzedShellSerializer saves and restores
 * every field through these accessors.
 */
package com.brabefen.shaolib.munitions.projectile.shell;

import com.brabefen.shaolib.munitions.fuze.FuzedMunitionState;
import com.brabefen.shaolib.munitions.projectile.SourceBodyMarkedProjectileState;
import com.brabefen.shaolib.munitions.projectile.impact.DurabilityMassMunitionState;
import com.brabefen.shaolib.munitions.projectile.impact.PenetratingMunitionState;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public class FuzedShellState extends FuzedMunitionState implements
    PenetratingMunitionState,
    DurabilityMassMunitionState,
    SourceBodyMarkedProjectileState
{
    private double travelled;
    /**
     * Starts at -1 to mean unset; setDurabilityMass clamps to at least 0, so once set this class
     * cannot make it unset again.
     */
    private double durabilityMass = -1.0D;
    private int penetrations;
    private int ricochets;
    /**
     * Defaults to -1 and setTerminalAge stores any int unchanged, negatives included.
     */
    private int terminalAge = -1;
    private Vec3 detonationVelocity = Vec3.ZERO;
    private Vec3 impactDetonationOffset = Vec3.ZERO;
    /**
     * A separate flag is needed because Vec3.ZERO is itself a valid offset.
     */
    private boolean hasImpactDetonationOffset;
    private final Set<UUID> sourceBodies = new LinkedHashSet<>();

    public double travelled() {
        return travelled;
    }

    public void addTravelled(double distance) {
        // Negative distances add nothing: from 10.0, addTravelled(-3) leaves 10.0 and
        // addTravelled(2.5) gives 12.5.
        travelled += Math.max(0.0D, distance);
    }

    public void setTravelled(double travelled) {
        this.travelled = Math.max(0.0D, travelled);
    }

    @Override
    public boolean hasDurabilityMass() {
        return durabilityMass >= 0.0D;
    }

    @Override
    public double durabilityMass() {
        // An unset mass reads as 0.0, so only hasDurabilityMass tells unset apart from a real
        // zero.
        return hasDurabilityMass() ? durabilityMass : 0.0D;
    }

    @Override
    public void setDurabilityMass(double durabilityMass) {
        // setDurabilityMass(-5) stores 0.0, which counts as set because hasDurabilityMass tests >=
        // 0.
        this.durabilityMass = Math.max(0.0D, durabilityMass);
    }

    @Override
    public int penetrations() {
        return penetrations;
    }

    @Override
    public void incrementPenetrations() {
        penetrations++;
    }

    public void setPenetrations(int penetrations) {
        this.penetrations = Math.max(0, penetrations);
    }

    @Override
    public int ricochets() {
        return ricochets;
    }

    @Override
    public void incrementRicochets() {
        ricochets++;
    }

    public void setRicochets(int ricochets) {
        this.ricochets = Math.max(0, ricochets);
    }

    public int terminalAge() {
        return terminalAge;
    }

    public void setTerminalAge(int terminalAge) {
        this.terminalAge = terminalAge;
    }

    public Vec3 detonationVelocity() {
        return detonationVelocity;
    }

    public void setDetonationVelocity(Vec3 detonationVelocity) {
        // Null becomes Vec3.ZERO, so detonationVelocity never returns null.
        this.detonationVelocity = detonationVelocity == null ? Vec3.ZERO : detonationVelocity;
    }

    public Optional<Vec3> impactDetonationOffset() {
        return hasImpactDetonationOffset ? Optional.of(impactDetonationOffset) : Optional.empty();
    }

    public Vec3 impactDetonationPosition(Vec3 impactPosition) {
        Objects.requireNonNull(impactPosition, "impactPosition");
        // With impact (10, 64, 5) and offset (0, 1, 0) this gives (10, 65, 5); with no offset the
        // impact point comes back unchanged.
        return hasImpactDetonationOffset ? impactPosition.add(impactDetonationOffset) : impactPosition;
    }

    public void setImpactDetonationOffset(Vec3 impactDetonationOffset) {
        // Passing null still marks an offset as present, with value zero, unlike
        // clearImpactDetonationOffset.
        this.impactDetonationOffset = impactDetonationOffset == null ? Vec3.ZERO : impactDetonationOffset;
        this.hasImpactDetonationOffset = true;
    }

    public void clearImpactDetonationOffset() {
        this.impactDetonationOffset = Vec3.ZERO;
        this.hasImpactDetonationOffset = false;
    }

    @Override
    public Set<UUID> sourceBodies() {
        // Read-only view of the live set, so it reflects later changes and iterates in insertion
        // order.
        return Collections.unmodifiableSet(sourceBodies);
    }

    @Override
    public void addSourceBody(UUID bodyId) {
        // Null ids throw; adding an id already present changes nothing.
        sourceBodies.add(Objects.requireNonNull(bodyId, "bodyId"));
    }

    @Override
    public void addSourceBodies(Collection<UUID> bodyIds) {
        // Ids are added one at a time, so a null element throws after the ones before it are
        // already in.
        Objects.requireNonNull(bodyIds, "bodyIds").forEach(this::addSourceBody);
    }

    @Override
    public void setSourceBodies(Collection<UUID> bodyIds) {
        // The set is emptied before the argument is checked, so a null collection leaves it empty
        // when the exception is thrown.
        clearSourceBodies();
        addSourceBodies(bodyIds);
    }

    @Override
    public void removeSourceBody(UUID bodyId) {
        sourceBodies.remove(Objects.requireNonNull(bodyId, "bodyId"));
    }

    @Override
    public void clearSourceBodies() {
        sourceBodies.clear();
    }
}
