/*
 * Runs the game's main frame loop from one static engine. runLoop first claims the loop for the
 * calling thread. Each frame it spaces itself at least 10 ms from the last, copies the queued key
 * presses into keyStates under the midlet lock, and steps any open dialog. It then drives a
 * numbered screen state machine, and finally paints and repaints the canvas. States 100 and above
 * are gameplay, decided through Gameplay.nextState. Lower states are menus, loading and splash
 * screens, where soft-key choices and timers pick a transition number that is handed to
 * processState once per frame. The loop keeps running only while gameThread still names the thread
 * that owns it, and state 40 ends it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameEngine {
    /**
     * Only index 2 is read here, as the demo-mode switch. State 5 sets it from an application
     * property and clears it again when the demo URL is empty.
     */
    public static final boolean[] featureFlags = new boolean[3];
    public static boolean paused = false;
    /**
     * Toggled by key mask 1024 only when cheatsEnabled is set. While it is on, every frame writes
     * 2 into globals[10].
     */
    private static boolean godMode = false;
    private static String statusMessage = null;
    /**
     * Starts at -Long.MAX_VALUE, so any real clock time is already past it until a message sets a
     * new expiry.
     */
    private static long statusMessageExpiry = -Long.MAX_VALUE;
    /**
     * Serves as the lock for claiming the loop, and also supplies the screen size and the repaint
     * call.
     */
    private static GameCanvas canvas;
    /**
     * The whole per-frame update runs synchronized on this object, so the key snapshot and queue
     * reset happen under the same lock.
     */
    public static GameMIDletFAMGUY midlet;
    /**
     * When positive, a frame gap larger than this many milliseconds during gameplay calls
     * stop(false).
     */
    private static int idleThreshold = 0;
    /**
     * Slots 0, 4 and 5 are polled for null as the signal that background work has finished before
     * a state moves on.
     */
    public static Thread[] threads = new Thread[6];
    private static boolean canDraw = true;
    /**
     * Starts true. While it is true the loop only sleeps 50 ms per pass, with no update and no
     * paint.
     */
    private static boolean suspended = true;
    private static boolean isLocked = false;
    public static Display display;
    /**
     * When both this flag and screenGraphics are set, each frame also paints into screenGraphics
     * before requesting a repaint.
     */
    private static boolean offscreenActive;
    private static Graphics screenGraphics = null;
    /**
     * The URL opened when the game exits in state 40. State 38 copies it from pendingUrl.
     */
    private static String lastMessage = null;
    private static long frameStartTime;
    /**
     * Holds the last accepted frame gap, which is reused in place of any gap over one second.
     */
    private static long frameInterval;
    private static long lastTime;
    /**
     * When zero, the end-of-frame sleep is shortened to keep a roughly 100 ms cadence.
     */
    public static int frameCount2 = 0;
    /**
     * The thread meant to run the loop. Setting it to anything other than loaderThread ends the
     * loop after the current pass.
     */
    public static Thread gameThread;
    /**
     * The thread currently inside runLoop. It is null when no thread owns the loop.
     */
    private static Thread loaderThread;
    private static String demoUrl;
    private static String upgradePrompt;
    private static String infoText;
    private static String infoText2;
    private static String labelCancel;
    private static String timeExpPrompt;
    /**
     * Demo play limit from the properties. A nonzero value together with cursorY at or below zero
     * blocks a new game.
     */
    private static int cursorX;
    /**
     * Demo plays left. It is read from record 2 at startup and written back there each time a play
     * is used.
     */
    private static int cursorY;
    /**
     * Demo time limit in milliseconds. Zero or less disables the time check.
     */
    private static int dragStartX;
    /**
     * Demo play time built up during gameplay, in milliseconds.
     */
    private static int dragStartY;
    /**
     * Demo game-limit property, used as an index into keyMap.
     */
    private static int dragDeltaX;
    /**
     * Set from keyMap[0] in demo mode and used as the hitBoxes row that gives the difficulty of a
     * demo game.
     */
    private static int dragDeltaY;
    private static int selectedIndex;
    /**
     * Lower bound for the end-of-frame sleep when frameCount2 is zero.
     */
    private static int minimumDelay;
    private static boolean cheatsEnabled;
    private static Sprite2[] sprites;
    public static short[] globals;
    private static boolean hasPending;
    /**
     * Set during gameplay from the measured average frame time and held between 256 and 512.
     */
    public static int bufferSize;
    public static byte[] dataBlock;
    public static short[][] enemyTable;
    private static boolean firstFrame = true;
    private static boolean busy;
    /**
     * Read as a boolean from record 0 at startup. It is false when the record is missing or
     * unreadable.
     */
    private static boolean assetsReady;
    private static boolean[] stageDone;
    private static boolean pendingFlag;
    /**
     * Snapshot of the keys for the current frame, taken from queuedKeys at the start of the
     * update.
     */
    private static int keyStates;
    private static int menuOffset;
    /**
     * Keys collected between frames. It is cleared each time it is copied into keyStates.
     */
    private static int queuedKeys;
    private static boolean optionFlag;
    private static char[] leftLabels;
    private static char[] labelNext;
    private static char[] altLabels;
    private static char[] labelStart;
    private static char[] boldLabels;
    private static char[] labelOkText;
    private static char[] emptyLabels;
    /**
     * Counted down once per 500 ms of gameplay, with sfxVolume used as the millisecond
     * accumulator.
     */
    private static int timeRemaining;
    /**
     * The demo play timer runs only while this is below 7.
     */
    private static int focusIndex;
    public static int itemCount;
    private static int currentStep;
    private static byte[] keyMap;
    /**
     * Rows hold difficulty values. Rows 0 to 6 are chosen by arrowLevel on the stage screen, and
     * row f+7 is used by state 43.
     */
    private static int[][] hitBoxes;
    /**
     * Entry counts per stage. Only stages with a count above zero can be reached with the stage
     * arrows.
     */
    public static int[] counters;
    public static int bonusLevel;
    public static int bonusScore;
    private static int loadCount2;
    private static String[] menuLabels;
    /**
     * A value of -1 sends startup to state 4 instead of state 5.
     */
    private static int returnState;
    /**
     * Element 0 is an int array of item ids and element 1 an int array whose index 3 is the
     * selected row. Both arrays are cast on every centre-key press.
     */
    private static Object[] cachedObjects;
    /**
     * Slot 0 holds the prompt text for confirmation screen 31, and slot 3 holds the demo menu
     * text.
     */
    private static String[] cachedNames;
    private static byte sceneType;
    /**
     * Current screen number. Values of 100 and above are gameplay states and lower values are
     * front-end screens.
     */
    private static int screenState;
    private static BitmapFont currentScene;
    /**
     * True when the last confirmation on screen 31 picked the confirming item. Startup states 7
     * and 8 read it.
     */
    private static boolean sceneReady;
    /**
     * The state entered when screen 31 is confirmed.
     */
    private static int sceneIndex;
    /**
     * The state entered when screen 31 is left without confirming.
     */
    private static int returnTarget;
    private static String popupText;
    private static String pendingUrl;
    /**
     * While positive, the left soft key always leads to state 1.
     */
    private static int bgmVolume;
    /**
     * Millisecond accumulator for the timeRemaining countdown.
     */
    private static int sfxVolume;
    private static int previousScrollX;
    private static int previousScrollY;
    /**
     * Index into buttonSprites on splash state 10. State 13 also adds elapsed time to it.
     */
    private static int barSteps;
    private static int scrollX;
    private static int scrollY;
    private static ImageFrame logoSprite;
    private static ImageFrame bossEntity;
    private static ImageFrame[] buttonSprites;
    private static int loadCount;
    private static int loadTotal;
    private static int choiceCount;
    private static int saveCount;
    private static String progressLabel;
    private static int loadFlags;
    /**
     * Records how the current game was entered: 0 from the main menu, 1 from the stage screen, 2
     * from state 43. State 41 and the in-game menu branch on it.
     */
    public static byte actionType;
    /**
     * The stage shown on screen 27, kept between 0 and 6 by the arrow search.
     */
    private static int arrowLevel;
    public static int selectedItem;
    public static boolean inputLocked;
    /**
     * The screen reached after state 44's background work ends. It is reset to -1 once used.
     */
    private static int nextScreen;
    public static boolean needsRedraw;
    private static byte choiceIndex;
    private static BitmapFont font;
    private static int rewardCoins;
    /**
     * Dialog mode: 1 moves a row cursor, 2 scrolls text, and 4 runs a timed reward that ends in
     * mode 6.
     */
    private static int mode;
    private static int progressPercent;
    private static int animTick;
    /**
     * While set, the dialog step runs each frame before the screen state machine.
     */
    private static boolean isDialogOpen;
    private static int cursor;
    private static char[][] textLines;
    private static int textOffset;
    private static int textPadding;
    private static int scrollPos;
    /**
     * Used as the key auto-repeat countdown in milliseconds: 500 after a fresh press, 150 between
     * repeats.
     */
    private static int textBaseline;

    /**
     * Runs until another thread is named as gameThread. Callers start it on the thread they stored
     * in gameThread; any other thread returns without doing anything.
     */
    public static void runLoop() {
        Thread ct = Thread.currentThread();
        // The check and set of loaderThread happen under the canvas lock. A new thread therefore
        // waits, polling every 50 ms, until the previous owner clears loaderThread, and gives up
        // as soon as it is no longer gameThread.
        synchronized (canvas) {
            while (loaderThread != null) {
                if (gameThread != ct) return;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException __) {}
            }
            // From here this thread owns the loop until it clears loaderThread on exit.
            loaderThread = ct;
        }

        do {
            isLocked = false;

            // busy-wait until at least 10 ms have passed since the previous frame
            long time;
            long elapsed;
            // Example: the last frame started at 1000 and the clock now reads 1004, so the loop
            // spins until 1010 and elapsed becomes 10. Elapsed is therefore never below 10.
            while ((elapsed = (time = System.currentTimeMillis()) - frameStartTime) < 10L) {
            }
            frameStartTime = time;

            // The idle check applies only in gameplay states, so long gaps on menus never call
            // stop.
            if (idleThreshold > 0 && elapsed > idleThreshold && screenState >= 100) {
                GameEngine.stop(false);
            }

            // Example: resuming after a 3000 ms gap with a previous interval of 40 gives elapsed
            // 40, so timers and the demo clock do not jump forward.
            if (elapsed > 1000L) elapsed = frameInterval;
            frameInterval = elapsed;

            if (suspended) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException __) {}
            } else {
                synchronized (midlet) {
                    // Presses that arrive during this frame's update go into queuedKeys for the
                    // next frame, so each press is seen by exactly one frame.
                    keyStates = queuedKeys;
                    queuedKeys = 0;

                    int dt = (int)elapsed;

                    if (isDialogOpen) {
                        switch (screenState) {
                            case 26:
                                showFontTest();
                                break;
                        }

                        animTick += dt;
                        // The same mask is read again below as the enter key for the screen
                        // states.
                        boolean entry = wasPressed(16810000);
                        boolean next = wasPressed(256);
                        boolean prev = wasPressed(128);
                        // auto-repeat while a direction key is held
                        if (isHeld(384)) {
                            if (next || prev) {
                                // A fresh press resets the delay to 500 ms before the first
                                // repeat.
                                textBaseline = 500;
                            } else {
                                // Example: holding with 500 ms left and dt 40 fires a repeat step
                                // on the 13th frame (520 ms), then reloads 150 ms for the next
                                // one.
                                if ((textBaseline -= dt) <= 0) {
                                    if (isHeld(256)) next = true;
                                    else if (isHeld(128)) prev = true;

                                    textBaseline = 150;
                                }
                            }
                        }
                        switch (mode) {
                            case 1: {
                                // next moves the row cursor to the row with the lower index, and
                                // prev to the row with the higher index.
                                if (next)
                                    selectRow(cursor - 1);
                                else if (prev)
                                    selectRow(cursor + 1);
                                break;
                            }
                            case 2: {
                                // Scrolling runs only while textOffset is below the length of
                                // textLines[1], and only when no choice is active. scrollPos stays
                                // between 0 and textPadding minus textOffset line heights.
                                // Example: line height 12, textOffset 5 and textPadding 100 cap it
                                // at 40.
                                if (textOffset < textLines[1].length) {
                                    int l = font.getLineHeight();
                                    if (next && choiceIndex == 0)
                                        scrollPos = Math.max(0, scrollPos - l);
                                    else if (prev && choiceIndex == 0)
                                        scrollPos = Math.min(textPadding - font.getLineHeight() * textOffset, scrollPos + l);
                                }
                                break;
                            }
                            case 4: {
                                // While stageDone[0] is false the timer is started with
                                // rewardCoins. Once it is true, either the timer running out or
                                // the enter key moves the dialog to mode 6.
                                if (!stageDone[0])
                                    startTimer(0, rewardCoins);
                                else if (tickTimer(0, dt) || entry)
                                    mode = 6;
                                break;
                            }
                        }
                    }

                    if (godMode && globals != null) {
                        globals[10] = 2;
                    }

                    boolean enter = wasPressed(16810000);

                    // Captured after the dialog step, so state 14 sees any switch to mode 6 made
                    // this frame.
                    int prevMode = mode;
                    boolean lsk = wasPressed(8388608);
                    boolean csk = wasPressed(16777216);

                    // both soft keys at once cancel each other
                    if (lsk && csk)
                        lsk = csk = false;
                    boolean clear = false;
                    if (cheatsEnabled) clear = wasPressed(1024);

                    if (clear) {
                        godMode = !godMode;
                        statusMessage = "God mode: " + (godMode ? "ON" : "OFF");
                        // The god-mode message stays for two seconds from now.
                        statusMessageExpiry = System.currentTimeMillis() + 2000L;
                    }

                    // Zero means no screen change this frame. Any other value is passed to
                    // processState once, after both switches.
                    int transition = 0;

                    // The scroll values are saved before updateViewport can change them, which
                    // leaves both the old and new positions for this frame.
                    previousScrollX = scrollX;
                    previousScrollY = scrollY;

                    // The label lets the in-game menu leave the block early, skipping processState
                    // and dispatchStep for that frame.
                    stateUpdate:
                    {
                        // in-game states
                        if (screenState >= 100) {
                            // Example: with dt 40, sfxVolume passes 500 on the 13th frame at 520.
                            // 500 is subtracted, leaving 20 as carry-over, and one unit is taken
                            // off timeRemaining.
                            if (timeRemaining > 0) {
                                sfxVolume += dt;
                                if (sfxVolume > 500) {
                                    sfxVolume -= 500;
                                    timeRemaining--;
                                }
                            }

                            // Cleared each frame so that only the case that runs can request a new
                            // gameplay state.
                            Gameplay.nextState = 0;
                            int state = screenState;
                            switch (state) {
                                case 100: {
                                    Gameplay.nextState = 103;
                                    break;
                                }
                                case 101: {
                                    // Key mask 2097152 or Gameplay.animating sends play to the
                                    // in-game menu 30 by way of loading state 44.
                                    if (wasPressed(2097152) || Gameplay.animating) {
                                        // leave the game for the in-game menu
                                        if ((choiceCount = choiceIndex) > 0) {
                                            isDialogOpen = false;
                                            choiceIndex = 0;
                                            saveCount = scrollPos;
                                        }
                                        nextScreen = 30;
                                        needsRedraw = false;
                                        Gameplay.nextState = 44;
                                    } else {
                                        Gameplay.flashTimer += dt;
                                        // Every 4 frames, flashTimer holds the sum of their times,
                                        // so shifting right by 2 gives the average frame time.
                                        // Example: four 40 ms frames give 160 and speed 40; then
                                        // 40*256/77 = 132, clamped up to 256. A speed of 100 gives
                                        // 332, and 200 gives 664, clamped to 512.
                                        if ((--Gameplay.timerStart) <= 0) {
                                            int newSpeed = Gameplay.flashTimer >> 2;
                                            if (newSpeed != Gameplay.speed) {
                                                Gameplay.speed = newSpeed;
                                                // scale kept between 256 and 512
                                                if ((bufferSize = (newSpeed << 8) / 77) < 256)
                                                    bufferSize = 256;
                                                else if (bufferSize > 512)
                                                    bufferSize = 512;
                                            }

                                            Gameplay.flashTimer = 0;
                                            Gameplay.timerStart = 4;
                                        }
                                        // The viewport is updated before the keys are handled with
                                        // the new speed.
                                        updateViewport(false);

                                        updateKeys(Gameplay.speed);
                                    }
                                    break;
                                }
                                case 103: {
                                    // Loading state 103 moves to play state 101 only once
                                    // threads[4] has finished and been cleared.
                                    advanceHighlight(dt);
                                    if (null == threads[4]) {
                                        Gameplay.nextState = 101;
                                        loadFlags = 0;
                                    }
                                    break;
                                }
                            }

                            // Any exit from play state 101 turns input back on.
                            if (Gameplay.nextState != 0) {
                                switch (state) {
                                    case 101:
                                        setInputEnabled(true);
                                        break;
                                }
                            }

                            transition = Gameplay.nextState;
                            // demo time limit
                            if (featureFlags[2]) {
                                // Demo play time grows outside loading state 103 while focusIndex
                                // is below 7. Once it passes a positive limit, the time-expired
                                // popup opens through state 35. Example: a 60 s limit gives
                                // dragStartX 60000.
                                if (screenState != 103 && focusIndex < 7) dragStartY += dt;
                                if (dragStartX > 0 && dragStartY > dragStartX) {
                                    popupText = timeExpPrompt;
                                    transition = 35;
                                }
                            }
                        } else {
                            // The left soft key mostly goes back: to state 18 from screens 27, 43,
                            // 33 and 34, and through a confirmation from the main menu.
                            if (lsk) {
                                if (bgmVolume > 0)
                                    transition = 1;
                                else if (screenState == 18) {
                                    // The confirmation pattern used throughout is this:
                                    // cachedNames[0] holds the prompt, sceneIndex holds the target
                                    // on confirm, and state 31 shows the prompt.
                                    cachedNames[0] = loadString(570360291);
                                    sceneIndex = 40;
                                    transition = 31;
                                    pushStackEntry();
                                } else if (screenState != 27 && screenState != 43 && screenState != 33 && screenState != 34) {
                                    // Back from screen 41 re-enters the screen the game came from:
                                    // the stage screen, or the main menu (34 in demo mode).
                                    if (screenState == 41 && sceneType == 1) {
                                        if (actionType == 1)
                                            processState(27);
                                        else if (actionType == 0) {
                                            if (featureFlags[2])
                                                processState(34);
                                            else
                                                processState(18);
                                        }
                                    } else if (screenState == 30) {
                                        // Back from the in-game menu resumes play. It closes the
                                        // dialog, shows any pending message and replays the stored
                                        // sound when selectedItem is not -1.
                                        isDialogOpen = false;
                                        transition = 101;
                                        showPendingMessage();
                                        if (selectedItem > -1)
                                            playSound(SoundBank.table[selectedItem], inputLocked);
                                    } else if (screenState == 35) {
                                        transition = 18;
                                    }
                                } else {
                                    transition = 18;
                                }
                            }
                            // The centre soft key acts on the selected row: f is the row index and
                            // ot is the item id stored at that row.
                            if (csk && cachedObjects != null) {
                                int f = ((int[]) cachedObjects[1])[3];
                                int ot = ((int[]) cachedObjects[0])[f];
                                switch (screenState) {
                                    case 18: {
                                        if (ot == 570360149)
                                            transition = 42;
                                        else if (ot == 570360138) {
                                            // A new game starts at the difficulty held in
                                            // itemCount.
                                            Gameplay.difficulty = itemCount;
                                            transition = 100;
                                            actionType = 0;
                                        } else if (ot == 570360139 || ot == 570360172) {
                                            // In demo mode, with a play limit set and no plays
                                            // left, the expired popup opens. Otherwise state 32
                                            // uses up one play and starts.
                                            if (featureFlags[2]) {
                                                // demo play limit reached
                                                if (cursorX != 0 && cursorY <= 0) {
                                                    popupText = labelCancel;
                                                    transition = 35;
                                                } else
                                                    transition = 32;
                                            } else if (itemCount >= 1 && !featureFlags[2]) {
                                                cachedNames[0] = loadString(570360261);
                                                sceneIndex = 100;
                                                Gameplay.difficulty = 0;
                                                actionType = 0;
                                                transition = 31;
                                            } else {
                                                Gameplay.difficulty = 0;
                                                transition = 100;
                                                actionType = 0;
                                            }
                                        } else if (ot == 570360141) {
                                            // The stage screen always opens on the first stage and
                                            // first entry.
                                            transition = 27;
                                            arrowLevel = 0;
                                            currentStep = 0;
                                        } else if (ot == 570360140)
                                            transition = 43;
                                        else if (ot == 570360265)
                                            transition = 20;
                                        else if (ot == 570360286)
                                            transition = 23;
                                        else if (ot == 570360280)
                                            transition = 25;
                                        else if (ot == 570360253)
                                            transition = 26;
                                        else if (ot == 570360254)
                                            transition = 36;
                                        else if (featureFlags[2] && ot == -3) {
                                            pendingUrl = demoUrl;
                                            transition = 38;
                                        } else {
                                            // Any other item asks for confirmation before going to
                                            // state 40, which ends the application.
                                            cachedNames[0] = loadString(570360291);
                                            sceneIndex = 40;
                                            transition = 31;
                                        }
                                        break;
                                    }
                                    case 23: {
                                        // On settings screen 23, this item asks for confirmation
                                        // before going to state 24. The other items may toggle the
                                        // music on or off and then call showResultScreen with the
                                        // selected row.
                                        if (ot == 570360304) {
                                            cachedNames[0] = loadString(570360263);
                                            sceneIndex = 24;
                                            transition = 31;
                                        } else {
                                            if (ot == 570360259)
                                                updateMusic(false);
                                            if (ot == 570360279)
                                                updateMusic(true);
                                            showResultScreen(-5, f);
                                        }
                                        break;
                                    }
                                    case 27: {
                                        // Stage selection does nothing in demo mode. Otherwise the
                                        // game starts with the difficulty stored for that stage
                                        // and entry.
                                        if (!featureFlags[2]) {
                                            Gameplay.difficulty = hitBoxes[arrowLevel][f];
                                            currentStep = f;
                                            actionType = 1;
                                            transition = 100;
                                        }
                                        break;
                                    }
                                    case 30: {
                                        if (ot == 570360262) {
                                            cachedNames[0] = loadString(570360261);
                                            sceneIndex = 100;
                                            transition = 31;
                                        } else if (ot == 570360151) {
                                            // For games not started from the main menu, the block
                                            // is left here after loadSprite, so no transition or
                                            // dispatchStep runs this frame.
                                            loadSprite(sprites[0], null, 0);
                                            if (actionType != 0)
                                                break stateUpdate;
                                            transition = 100;
                                        } else if (ot == 570360280) {
                                            transition = 25;
                                        } else if (ot == 570360286) {
                                            transition = 23;
                                        } else if (ot == 570360256) {
                                            cachedNames[0] = loadString(570360292);
                                            if (featureFlags[2])
                                                sceneIndex = 34;
                                            else
                                                sceneIndex = 18;
                                            transition = 31;
                                        } else {
                                            // Any other item resumes play, the same way the left
                                            // soft key does on this screen.
                                            isDialogOpen = false;
                                            transition = 101;
                                            showPendingMessage();
                                            if (selectedItem > -1)
                                                playSound(SoundBank.table[selectedItem], inputLocked);
                                        }
                                        // The menu scroll offset is cleared after every selection
                                        // on the in-game menu.
                                        menuOffset = 0;
                                        break;
                                    }
                                    case 42: {
                                        Gameplay.difficulty = f;
                                        actionType = 0;
                                        transition = 100;
                                        break;
                                    }
                                    case 43: {
                                        Gameplay.difficulty = hitBoxes[f + 7][0];
                                        actionType = 2;
                                        transition = 100;
                                        break;
                                    }
                                }

                                // A history entry is pushed only for transitions chosen by the
                                // menus above. Transitions from the following switch are applied
                                // without one.
                                if (transition != 0) {
                                    pushStackEntry();
                                }

                                switch (screenState) {
                                    case 4: {
                                        // The label of the selected row is applied, and startup
                                        // continues in state 5.
                                        applySelection(menuLabels[((int[]) cachedObjects[1])[3]]);
                                        transition = 5;
                                        break;
                                    }
                                    case 20: {
                                        transition = 18;
                                        break;
                                    }
                                    case 31: {
                                        // Only the confirming item leads to sceneIndex; any other
                                        // item returns to returnTarget. A confirmation that
                                        // targets the main menu also calls onMenuConfirmed.
                                        transition = ot == 570360295 ? sceneIndex : returnTarget;
                                        if ((sceneReady = ot == 570360295) && sceneIndex == 18)
                                            onMenuConfirmed();
                                        break;
                                    }
                                    case 32: {
                                        // use up one demo play and store the rest
                                        if (featureFlags[2] && cursorX > 0) {
                                            cursorY--;
                                            writeRecord(2, 1, new byte[]{(byte) cursorY});
                                        }
                                        Gameplay.difficulty = hitBoxes[dragDeltaY][0];
                                        transition = 100;
                                        actionType = 0;
                                        break;
                                    }
                                    case 33:
                                    case 34: {
                                        if (featureFlags[2]) {
                                            pendingUrl = demoUrl;
                                            cachedNames[0] = upgradePrompt;
                                            transition = 38;
                                        } else if (leftLabels != emptyLabels) {
                                            transition = 18;
                                        }
                                        break;
                                    }
                                    case 35: {
                                        if (featureFlags[2]) {
                                            pendingUrl = demoUrl;
                                            cachedNames[0] = upgradePrompt;
                                            transition = 38;
                                        } else
                                            transition = 40;
                                        break;
                                    }
                                    case 41: {
                                        // Screen 41 continues to the screen the game came from.
                                        // When sceneType is 3 on the main-menu path, state 18 is
                                        // processed directly and 100 is also set as
                                        // Gameplay.nextState. sceneType is reset to -1 on every
                                        // path here.
                                        if (actionType == 1) {
                                            if (sceneType == 1) {
                                                sceneType = -1;
                                                transition = 100;
                                            } else
                                                transition = 27;
                                        } else if (actionType == 0) {
                                            if (sceneType == 3) {
                                                sceneType = -1;
                                                processState(18);
                                            } else {
                                                sceneType = -1;
                                                transition = 100;
                                                Gameplay.nextState = 100;
                                            }
                                        }
                                        break;
                                    }
                                }
                            }

                            // These front-end steps run every frame, whatever keys were pressed.
                            switch (screenState) {
                                case 2:
                                    // Goes straight to state 3 without processState, so the
                                    // startup work begins on the next frame.
                                    screenState = 3;
                                    break;
                                case 3: {
                                    readResourceIndex();
                                    readAppProperties(false);

                                    setBufferSize(canvas.getWidth(), canvas.getHeight());

                                    boolean reactor = false;
                                    // Record 0 holds one boolean. If it cannot be read, the store
                                    // is deleted and assetsReady falls back to false.
                                    if (recordExists(0)) {
                                        try {
                                            byte[] data = readRecord(0, 1);
                                            assetsReady = (new DataInputStream(new ByteArrayInputStream(data))).readBoolean();
                                            reactor = true;
                                        } catch (IOException ioe) {
                                            deleteRecordStore(0);
                                        }
                                    }
                                    if (!reactor) {
                                        assetsReady = false;
                                    }

                                    if (featureFlags[2]) {
                                        // Demo plays left come from record 2 when it exists.
                                        // Otherwise they start at the play limit in cursorX.
                                        if (recordExists(2))
                                            cursorY = readRecord(2, 1)[0];
                                        else
                                            cursorY = cursorX;
                                    }

                                    setMode(0);
                                    font = currentScene = new BitmapFont(144117159516176859L);
                                    // With returnState -1, startup goes through selection state 4
                                    // before reaching state 5.
                                    if (returnState == -1)
                                        transition = 4;
                                    else
                                        transition = 5;

                                    break;
                                }
                                case 5: {
                                    // demo settings from the application properties
                                    featureFlags[2] = parseBoolean(readAppProperty("Glu-Demo-Enabled", null));
                                    if (featureFlags[2]) {
                                        dragDeltaY = keyMap[0];
                                        try {
                                            // The game limit defaults to "2". If it does not
                                            // parse, or does not index into keyMap, the catch uses
                                            // keyMap[2]. Example: "5" gives keyMap[5] when that
                                            // entry exists.
                                            dragDeltaX = Integer.parseInt(readAppProperty("Glu-Demo-Game-Limit", "2"));
                                            selectedIndex = keyMap[dragDeltaX];
                                        } catch (Exception e) {
                                            selectedIndex = keyMap[2];
                                        }

                                        demoUrl = readAppProperty("Glu-Demo-URL", "");
                                        // Without a demo URL the demo flag is turned off again,
                                        // which also disables the demo time and play limits.
                                        if (demoUrl.length() == 0)
                                            featureFlags[2] = false;

                                        cachedNames[3] = readAppProperty("Glu-Demo-Menu", loadString(570360152));

                                        final String t1 = readAppProperty("Glu-Demo-Play-Limit", "0");
                                        cursorX = Integer.parseInt(t1);

                                        final String t2 = readAppProperty("Glu-Demo-Time-Limit", "0");
                                        // The property is in seconds. Example: "90" becomes 90000
                                        // ms.
                                        dragStartX = Integer.parseInt(t2) * 1000;

                                        infoText = readAppProperty("Glu-Demo-Info-Text", loadString(570360153));

                                        infoText2 = readAppProperty("Glu-Demo-Info-Text", loadString(570360154));

                                        labelCancel = readAppProperty("Glu-Demo-Play-Exp", loadString(570360156));
                                        timeExpPrompt = readAppProperty("Glu-Demo-Time-Exp-Prompt", loadString(570360157));

                                        upgradePrompt = readAppProperty("Glu-Demo-Upgrade-Prompt", loadString(570360158));

                                        readAppProperty("Glu-Demo-Unavailable-Text", loadString(570360159));
                                    }

                                    loadBytesBatch(loadIntArray(621871544));

                                    progressLabel = loadString(570360067);
                                    // The logo image is built first and its resource evicted
                                    // afterwards, so only the ImageFrame keeps it.
                                    logoSprite = new ImageFrame(loadResource(33554924));
                                    evictResource(33554924);
                                    labelOkText = loadString(570360287).toCharArray();
                                    altLabels = loadString(570360305).toCharArray();
                                    labelNext = loadString(570360289).toCharArray();
                                    boldLabels = loadString(570360284).toCharArray();

                                    labelStart = loadString(570360294).toCharArray();
                                    font = currentScene = new BitmapFont(144117159516176859L);
                                    transition = 6;
                                    break;
                                }
                                case 7:
                                case 8: {
                                    // Copies sceneReady into busy. A confirmed scene also clears
                                    // assetsReady.
                                    busy = sceneReady;
                                    if (sceneReady)
                                        assetsReady = false;
                                    transition = 9;
                                    break;
                                }
                                case 9: {
                                    transition = 10;
                                    break;
                                }
                                case 10: {
                                    // Enter skips the splash sequence. Otherwise each time timer 1
                                    // fires, the next entry of buttonSprites is shown, and state
                                    // 11 follows the last one.
                                    if (enter)
                                        transition = 12;
                                    else {
                                        if (tickTimer(1, dt))
                                            barSteps++;
                                        if (barSteps < buttonSprites.length)
                                            bossEntity = buttonSprites[barSteps];
                                        else
                                            transition = 11;
                                    }
                                    break;
                                }
                                case 11: {
                                    if (enter || tickTimer(1, dt))
                                        transition = 12;
                                    break;
                                }
                                case 12: {
                                    // Example: loadCount 3, loadCount2 1 and loadTotal 9 give
                                    // 400/10 = 40 percent. The +1 keeps the divisor nonzero when
                                    // loadTotal is 0. Once threads[0] has been cleared, 100
                                    // percent is shown and state 13 follows.
                                    if (threads[0] == null) {
                                        progressPercent = 100;
                                        transition = 13;
                                    } else {
                                        progressPercent = (loadCount + loadCount2) * 100 / (loadTotal + 1);
                                    }
                                    break;
                                }
                                case 13: {
                                    // Enter or timer 1 releases the logo image and moves on to
                                    // state 14.
                                    if (enter || tickTimer(1, dt)) {
                                        logoSprite = null;
                                        transition = 14;
                                    } else
                                        barSteps += dt;
                                    break;
                                }
                                case 14: {
                                    // Re-enters state 14 through processState when the dialog mode
                                    // was 6 after this frame's dialog step.
                                    if (prevMode == 6)
                                        transition = 14;
                                    break;
                                }
                                case 17: {
                                    transition = 18;
                                    break;
                                }
                                case 27: {
                                    // move to the previous or next stage that has entries
                                    if (wasPressed(64)) {
                                        if (arrowLevel > 0) {
                                            for (int i = arrowLevel - 1; i >= 0; i--) {
                                                if (counters[i] > 0) {
                                                    currentStep = 0;
                                                    arrowLevel = i;
                                                    transition = 27;
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (wasPressed(32) && arrowLevel < 6) {
                                        for (int i = arrowLevel + 1; i < 7; i++) {
                                            if (counters[i] > 0) {
                                                currentStep = 0;
                                                arrowLevel = i;
                                                transition = 27;
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 38: {
                                    // The stored URL is kept for the exit step, which opens it
                                    // when the state reaches 40.
                                    lastMessage = pendingUrl;
                                    transition = 40;
                                    break;
                                }
                                case 44: {
                                    // Waits for background slot 5 to finish, then enters the
                                    // screen stored before the wait.
                                    advanceHighlight(dt);
                                    if (null == threads[5]) {
                                        transition = nextScreen;
                                        nextScreen = -1;
                                    }
                                    break;
                                }
                            }
                        }
                        // At most one processState call per frame, after every branch above has
                        // had its chance to set transition.
                        if (0 != transition) {
                            processState(transition);
                        }

                        // Each frame passes the elapsed milliseconds, wrapped in an int array, to
                        // the current menu data.
                        if (null != cachedObjects)
                            dispatchStep(0, 3, new Object[]{new int[]{dt}}, cachedObjects);
                    }
                }
                // exit: open the pending URL if there is one, else close the MIDlet
                if (screenState == 40) {
                    // Clearing gameThread ends the do-while after this pass. Then either the
                    // stored URL is opened or the MIDlet is destroyed.
                    gameThread = null;
                    if (lastMessage != null)
                        GameCanvas.launchUrl(midlet, lastMessage);
                    else
                        midlet.notifyDestroyed();
                }
            }

            // Drawing is skipped while suspended, and canDraw is set again before each paint.
            if (!suspended) {
                canDraw = true;

                if (offscreenActive && screenGraphics != null) {
                    paint(screenGraphics);
                }

                canvas.repaint();
            }

            // Example: with frameCount2 at 0 and elapsed 30, the sleep is 70 ms unless
            // minimumDelay is larger. Otherwise the sleep is a fixed 100 ms.
            long sleep = 100L;
            if (frameCount2 == 0) {
                sleep = Math.max(100L - elapsed, minimumDelay);
            }

            // lastTime builds up the total of all frame gaps, including the capped ones.
            lastTime += elapsed;

            if (sleep > 0L) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                }
            }
        } while (gameThread == loaderThread);

        // Releasing ownership lets a thread waiting at the top of runLoop claim the loop.
        loaderThread = null;
    }
}
