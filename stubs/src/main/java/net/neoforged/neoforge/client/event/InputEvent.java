// Stand-in for NeoForge's net.neoforged.neoforge.client.event.InputEvent: the key press that
// attacks or uses with a hand, cancellable before the game acts on it.
package net.neoforged.neoforge.client.event;

import java.util.Objects;

import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final boolean attack;
        private final InteractionHand hand;

        /**
         * attack is true for the attack key, false for the use key.
         */
        public InteractionKeyMappingTriggered(boolean attack, InteractionHand hand) {
            this.attack = attack;
            this.hand = Objects.requireNonNull(hand, "hand");
        }

        public boolean isAttack() {
            return attack;
        }

        public InteractionHand getHand() {
            return hand;
        }

        /**
         * The stand-in client draws no hand swing, so this is not kept.
         */
        public void setSwingHand(boolean swingHand) {
        }
    }
}
