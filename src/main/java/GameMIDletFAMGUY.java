import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Runnable entry point whose behaviour is picked by Engine.state; each run clears its own slot in
 * Engine.threads when it finishes.
 */
public class GameMIDletFAMGUY extends MIDlet implements Runnable {
    private static GameCanvas canvas;
    private static Displayable display;

    public GameMIDletFAMGUY() {
        Engine.midlet = this;
        display = canvas = Engine.createCanvas();
    }

    public void destroyApp(boolean unconditional) {}

    public void pauseApp() {
        Engine.pause(true);
    }

    public void startApp() {
        Displayable current;
        // Re-shows the stored screen only when it is not already current, so a resume does not
        // reset the display needlessly.
        if ((current = GameMIDletFAMGUY.display) != null) {
            GameMIDletFAMGUY.display = current;
            if (Engine.midletDisplay.getCurrent() != current)
                Engine.midletDisplay.setCurrent(current);
        }
        // The engine resumes only while the game canvas is the screen being shown.
        if (GameMIDletFAMGUY.display == canvas) Engine.resume();
    }

    public void run() {
        // tickCount counts runs in progress; it is decremented after the switch even when an
        // exception is swallowed.
        Engine.tickCount++;
        try {
            switch (Engine.state) {
            case 0: // update + render
                Engine.update();
                Engine.render();
                // With flag 2 set, every timer still running marks its pending slot; there are 7
                // timers.
                if (Engine.flags[2])
                    for (int i = 0; i < 7; i++)
                        if (Engine.timers[i] > 0)
                            Engine.pendingFlags[i] = 1;
                break;

            case 2: // platformRequest
                ((MIDlet) this).platformRequest(null);
                Engine.sleep(100L);
                ((MIDlet) this).notifyDestroyed();
                break;

            case 3:
                ((MIDlet) this).notifyDestroyed();
                break;

            case 4:
                // A negative score skips level setup, and only the selection below is recomputed.
                if (GameSettings.score >= 0) {
                    Engine.reset();
                    Engine.prepare();
                    Engine.startLevel(GameSettings.score);
                    if (Engine.levelStep == 0) {
                        Engine.pendingMode = Engine.mode;
                        Engine.initLevel();
                    }
                    // Steps until the level reports done, so this can block the thread for the
                    // whole setup.
                    while (!Engine.isLevelDone())
                        Engine.step();
                }
                // mode → selection index + active flag
                int index = 9;
                int flag = 0;
                // Mode 1 maps to 1, modes 5 to 7 to 2, mode 3 to 3, anything else to 9 with the
                // flag off; game over always forces 9.
                if (Engine.mode == 1) { index = 1; flag = 1; }
                else if (Engine.mode != 5 && Engine.mode != 6 && Engine.mode != 7) {
                    if (Engine.mode == 3) { index = 3; flag = 1; }
                } else { index = 2; flag = 1; }
                if (Engine.gameOver) { index = 9; flag = 0; }
                Engine.selection = index;
                Engine.selectionActive = (flag != 0);
                // The index chooses a Constants.table entry, so it must stay below the table
                // length of 11.
                Engine.setPattern(Constants.table[index], flag != 0);
                break;

            case 5:
                if (Engine.advanceRequested) Engine.reset();
                break;
            }
        } catch (Exception e) { }
        Engine.tickCount--;
        // Cleared last, after tickCount, so the slot reads as free only once work is done.
        Engine.threads[Engine.state] = null;
    }

    public final String getProperty(String key, String defaultValue) {
        String value;
        // A missing property yields the default untrimmed; a present one is trimmed.
        if ((value = ((MIDlet) this).getAppProperty(key)) == null) return defaultValue;
        return value.trim();
    }
}
