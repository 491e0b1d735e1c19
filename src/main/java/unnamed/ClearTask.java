package unnamed;

import java.util.TimerTask;

/** Ends a pending multi-tap cycle of a {@link TextInput}. */
public final class ClearTask extends TimerTask {
    public TextInput owner;

    public ClearTask(TextInput owner) {
        this.owner = owner;
    }

    public final void run() {
        // -99 marks no pending key, so the next press of the same key starts a new character
        // instead of cycling.
        if (owner.autoCommit && owner.lastKey != -99) {
            owner.lastKey = -99;
            owner.multiTapIndex = 0;
        }
    }
}
