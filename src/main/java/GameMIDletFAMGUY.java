import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Runnable entry point whose behaviour is picked by GameEngine.threadIndex; each run clears its own slot in
 * GameEngine.threads when it finishes.
 */
public class GameMIDletFAMGUY extends MIDlet implements Runnable {
    private static GameCanvas canvas;
    private static Displayable display;

    public GameMIDletFAMGUY() {
        GameEngine.midlet = this;
        display = canvas = GameEngine.createCanvas();
    }

    public void destroyApp(boolean unconditional) {}

    public void pauseApp() {
        GameEngine.stop(true);
    }

    public void startApp() {
        Displayable current;
        // Re-shows the stored screen only when it is not already current, so a resume does not
        // reset the display needlessly.
        if ((current = GameMIDletFAMGUY.display) != null) {
            GameMIDletFAMGUY.display = current;
            if (GameEngine.display.getCurrent() != current)
                GameEngine.display.setCurrent(current);
        }
        // The engine resumes only while the game canvas is the screen being shown.
        if (GameMIDletFAMGUY.display == canvas) GameEngine.startLoop();
    }

    public void run() {
        // activeTasks counts runs in progress; it is decremented after the switch even when an
        // exception is swallowed.
        GameEngine.activeTasks++;
        try {
            switch (GameEngine.threadIndex) {
            case 0: // update + render
                GameEngine.initGame();
                GameEngine.loadSaveData();
                // With flag 2 set, every timer still running marks its pending slot; there are 7
                // timers.
                if (GameEngine.featureFlags[2])
                    for (int i = 0; i < 7; i++)
                        if (GameEngine.stageLevelCounts[i] > 0)
                            GameEngine.stageProgress[i] = 1;
                break;

            case 2: // platformRequest
                ((MIDlet) this).platformRequest(null);
                GameEngine.sleep(100L);
                ((MIDlet) this).notifyDestroyed();
                break;

            case 3:
                ((MIDlet) this).notifyDestroyed();
                break;

            case 4:
                // A negative score skips level setup, and only the selection below is recomputed.
                if (GameSettings.score >= 0) {
                    GameEngine.releaseResources();
                    GameEngine.initBorder();
                    GameEngine.setLevel(GameSettings.score);
                    if (GameEngine.actionType == 0) {
                        GameEngine.savedLevel = GameEngine.levelIndex;
                        GameEngine.writeSaveData();
                    }
                    // Steps until the level reports done, so this can block the thread for the
                    // whole setup.
                    while (!GameEngine.isReady())
                        GameEngine.loadNextStep();
                }
                // mode → selection index + active flag
                int index = 9;
                int flag = 0;
                // Mode 1 maps to 1, modes 5 to 7 to 2, mode 3 to 3, anything else to 9 with the
                // flag off; game over always forces 9.
                if (GameEngine.levelIndex == 1) { index = 1; flag = 1; }
                else if (GameEngine.levelIndex != 5 && GameEngine.levelIndex != 6 && GameEngine.levelIndex != 7) {
                    if (GameEngine.levelIndex == 3) { index = 3; flag = 1; }
                } else { index = 2; flag = 1; }
                if (GameEngine.inGameSoundDisabled) { index = 9; flag = 0; }
                GameEngine.musicIndex = index;
                GameEngine.musicLoops = (flag != 0);
                // The index chooses a Constants.table entry, so it must stay below the table
                // length of 11.
                GameEngine.playSound(Constants.table[index], flag != 0);
                break;

            case 5:
                if (GameEngine.unloadLevel) GameEngine.releaseResources();
                break;
            }
        } catch (Exception e) { }
        GameEngine.activeTasks--;
        // Cleared last, after activeTasks, so the slot reads as free only once work is done.
        GameEngine.threads[GameEngine.threadIndex] = null;
    }

    public final String getProperty(String key, String defaultValue) {
        String value;
        // A missing property yields the default untrimmed; a present one is trimmed.
        if ((value = ((MIDlet) this).getAppProperty(key)) == null) return defaultValue;
        return value.trim();
    }
}
