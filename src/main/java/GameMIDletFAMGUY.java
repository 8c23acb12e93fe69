import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Runnable entry point whose behaviour is picked by GameEngine.threadIndex; each run clears its own slot in
 * GameEngine.threads when it finishes.
 */
public class GameMIDletFAMGUY extends MIDlet implements Runnable {
    private static GameCanvas canvas;
    private static Displayable shownScreen;

    public GameMIDletFAMGUY() {
        GameEngine.midlet = this;
        shownScreen = canvas = GameEngine.createCanvas();
    }

    public void destroyApp(boolean unconditional) {}

    public void pauseApp() {
        GameEngine.stop(true);
    }

    public void startApp() {
        Displayable current;
        // Re-shows the stored screen only when it is not already current, so a resume does not
        // reset the display needlessly.
        if ((current = GameMIDletFAMGUY.shownScreen) != null) {
            if (GameEngine.display.getCurrent() != current)
                GameEngine.display.setCurrent(current);
        }
        // The engine resumes only while the game canvas is the screen being shown.
        if (GameMIDletFAMGUY.shownScreen == canvas) GameEngine.startLoop();
    }

    public void run() {
        // activeTasks counts runs in progress; it is decremented after the switch even when an
        // exception is swallowed.
        GameEngine.activeTasks++;
        try {
            switch (GameEngine.threadIndex) {
            case 0: // game data + saved progress
                GameEngine.initGame();
                GameEngine.loadSaveData();
                // In demo mode (flag 2), every stage that has levels among the first 7 is opened;
                // there are 7 story stages.
                if (GameEngine.featureFlags[2])
                    for (int i = 0; i < 7; i++)
                        if (GameEngine.stageLevelCounts[i] > 0)
                            GameEngine.stageProgress[i] = 1;
                break;

            case 2: // platformRequest
                platformRequest(null);
                GameEngine.sleep(100L);
                notifyDestroyed();
                break;

            case 3:
                notifyDestroyed();
                break;

            case 4:
                // A negative levelToLoad skips level setup, and only the selection below is recomputed.
                if (GameSettings.levelToLoad >= 0) {
                    GameEngine.releaseResources();
                    GameEngine.initBorder();
                    GameEngine.setLevel(GameSettings.levelToLoad);
                    if (GameEngine.actionType == 0) {
                        GameEngine.savedLevel = GameEngine.levelIndex;
                        GameEngine.writeSaveData();
                    }
                    // Steps until the level reports done, so this can block the thread for the
                    // whole setup.
                    while (!GameEngine.isReady())
                        GameEngine.loadNextStep();
                }
                // level → music index + loop flag
                int index = 9;
                int flag = 0;
                // Level 1 maps to 1, levels 5 to 7 to 2, level 3 to 3, anything else to 9 with the
                // flag off; inGameSoundDisabled always forces 9.
                if (GameEngine.levelIndex == 1) { index = 1; flag = 1; }
                else if (GameEngine.levelIndex != 5 && GameEngine.levelIndex != 6 && GameEngine.levelIndex != 7) {
                    if (GameEngine.levelIndex == 3) { index = 3; flag = 1; }
                } else { index = 2; flag = 1; }
                if (GameEngine.inGameSoundDisabled) { index = 9; flag = 0; }
                GameEngine.musicIndex = index;
                GameEngine.musicLoops = (flag != 0);
                // The index chooses a Constants.musicIds entry, so it must stay below the table
                // length of 11.
                GameEngine.playSound(Constants.musicIds[index], flag != 0);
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
        if ((value = getAppProperty(key)) == null) return defaultValue;
        return value.trim();
    }
}
