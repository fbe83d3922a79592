// Stand-in for Create Big Cannons' rbasamoyai.createbigcannons.index.CBCSoundEvents: the cannon
// mod's sounds used here (played sounds are only printed).
package rbasamoyai.createbigcannons.index;

import net.minecraft.sounds.SoundEvent;

import rbasamoyai.createbigcannons.CreateBigCannons;

public final class CBCSoundEvents {
    public static final SoundEntry SHELL_FLYING = new SoundEntry("shell_flying");
    public static final SoundEntry AUTOCANNON_ROUND_FLYBY = new SoundEntry("autocannon_round_flyby");
    public static final SoundEntry MACHINE_GUN_ROUND_FLYBY = new SoundEntry("machine_gun_round_flyby");

    private CBCSoundEvents() {
    }

    public static final class SoundEntry {
        private final SoundEvent mainEvent;

        private SoundEntry(String name) {
            this.mainEvent = SoundEvent.createVariableRangeEvent(CreateBigCannons.resource(name));
        }

        public SoundEvent getMainEvent() {
            return mainEvent;
        }
    }
}
