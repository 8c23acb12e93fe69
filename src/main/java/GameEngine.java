import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/*
 * Holds the game's shared runtime state in static fields and sets up the display side of it. The
 * static initializer fills defaults and fixed tables. createCanvas builds the canvas, gets the
 * Display for midlet and sizes the drawing area, while readAppProperties pulls key codes, soft-key
 * layout, timing and feature switches from the application properties. loadSaveData and
 * writeSaveData move savedLevel and the sixteen stageProgress entries between memory and record 1 in one fixed
 * layout, so the two must change together. All state is static, so midlet must be set before
 * createCanvas, and readAppProperties must run before it if a back buffer is wanted, because
 * setBufferSize only builds one when offscreenActive is already true.
 */
public final class GameEngine {
    /**
     * Read from the paint-sleep property; falls back to 0 when the value does not parse as an
     * integer.
     */
    private static int sleepMillis = 0;
    private static String pauseSoftkeyText = null;
    /*
     * Serves as the lock for claiming the loop, and also supplies the screen size and the repaint
     * call.
     */
    private static GameCanvas canvas;
    /*
     * The whole per-frame update runs synchronized on this object, so the key snapshot and queue
     * reset happen under the same lock.
     */
    public static GameMIDletFAMGUY midlet;
    /*
     * When positive, a frame gap larger than this many milliseconds during gameplay calls
     * stop(false).
     */
    /**
     * Read from the idle-threshold property; a non-numeric value makes Integer.parseInt throw.
     */
    private static int idleThreshold = 0;
    private static boolean canDraw = true;
    /*
     * Starts true. While it is true the loop only sleeps 50 ms per pass, with no update and no
     * paint.
     */
    private static boolean loopStopped = true;
    public static Display display;
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Half of screenHeight, recomputed together with screenCenterX and screenHeight in setBufferSize.
     */
    private static int screenCenterY;
    /**
     * Horizontal centre of the screen: the width shifted right by one.
     */
    private static int screenCenterX;
    /*
     * When both this flag and backBufferGraphics are set, each frame also paints into backBufferGraphics
     * before requesting a repaint.
     */
    private static boolean offscreenActive;
    /**
     * Created by setBufferSize when double buffering is on; it is replaced only when the screen
     * grows past its size.
     */
    private static Image backBuffer = null;
    /**
     * Graphics of backBuffer, taken again each time the back buffer is replaced.
     */
    private static Graphics backBufferGraphics = null;
    private static long frameStartTime;
    /*
     * Holds the last accepted frame gap, which is reused in place of any gap over one second.
     */
    private static long frameInterval;
    private static long elapsedTotal;
    /*
     * When zero, the end-of-frame sleep is shortened to keep a roughly 100 ms cadence.
     */
    public static int activeTasks = 0;
    /*
     * The thread meant to run the loop. Setting it to anything other than loopThread ends the
     * loop after the current pass.
     */
    public static Thread gameThread;
    /*
     * The thread currently inside runLoop. It is null when no thread owns the loop.
     */
    private static volatile Thread loopThread;
    private static int minimumDelay;
    private static boolean cheatsEnabled;
    private static boolean vibrationDisabled = false;
    /**
     * Starts true, but readAppProperties overwrites it from the ignore-notify property.
     */
    public static boolean ignoreNotify = true;
    private static int canvasVariance;
    private static String appVersion;
    private static boolean clearPending = true;
    private static int spriteCount;
    public static final byte[] breakPoints = {6, 14, 26, 31, 39, 42, 47, 52};
    private static boolean keysLocked = true;
    private static Image bgImage;
    private static Graphics bufferGraphics;
    private static boolean soundEnabled;
    private static Random random;
    /*
     * These three arrays form parallel timers indexed by slot: an active flag, frames left, and
     * the amount reloaded on expiry.
     */
    /**
     * timerActive, timerLeft and timerReload are parallel five-slot tables sized together
     * in the static initializer.
     */
    private static boolean[] timerActive;
    private static int[] timerLeft;
    /*
     * Index 1 is set to the same 250 that state 10 passes to startTimer(1, 250).
     */
    private static int[] timerReload;
    private static Stack clipStack;
    private static boolean keyReleaseEnabled;
    /*
     * Snapshot of the keys for the current frame, taken from queuedKeys at the start of the
     * update.
     */
    private static int frameKeys;
    private static int heldKeys;
    /*
     * Keys collected between frames. It is cleared each time it is copied into frameKeys.
     */
    private static int queuedKeys;
    private static int leftKeyCode;
    private static int rightKeyCode;
    private static int backKeyCode;
    /**
     * Set from the softkey-reverse property; it decides both command priorities and the default
     * pause soft-key text.
     */
    private static boolean softkeysReversed;
    private static Command leftCommand;
    private static Command rightCommand;
    private static char[] leftLabels;
    private static char[] rightLabels;
    private static int bottomMargin;
    private static char[] labelOkText;
    /**
     * Horizontal offsets read from properties for the right and left keys; each becomes 0 when its
     * value does not parse.
     */
    private static int rightKeyOffset;
    private static int leftKeyOffset;
    private static int leftPriority;
    private static int rightPriority;
    /*
     * Holds pairs laid out as from-code, to-code.
     */
    /**
     * Key code pairs from the key translation property. It stays null when the property is absent
     * or empty, has an odd number of entries, or fails to parse.
     */
    private static int[] keyRemap;
    private static long cheatCode;
    public static int levelIndex;
    public static int savedLevel;
    /**
     * Sixteen entries holding each value 0 to 15 exactly once, so it is a reordering of sixteen
     * slots.
     */
    private static byte[] stageOrder;
    public static int[] stageLevelCounts;
    /*
     * Entry counts per stage. Only stages with a count above zero can be reached with the stage
     * arrows.
     */
    /**
     * Saved and restored with savedLevel; its length fixes how many ints the save record holds, so
     * changing it changes the record layout.
     */
    public static int[] stageProgress;
    private static int mapColumns;
    /*
     * Height of the map in tiles, read in step 4; drawTileBlock clips rows at this value.
     */
    /*
     * Height of cellGrid in rows; sweepY rejects start rows at or past it and clamps its sweep to
     * it.
     */
    private static int mapRows;
    private static int mapCellCount;
    /**
     * Entry i is 1 << i for i from 0 to 31; the last is the sign bit, which is why it is written
     * as Integer.MIN_VALUE.
     */
    private static int[] bitMasks;
    /*
     * Only element 0 is read; handleMenu sizes its copy as 2 + fadeSteps[0] and writes index 5,
     * so that value must be at least 4.
     */
    private static int[] fadeSteps;
    private static int chunkLength;
    /*
     * When set, loadString returns the numeric id as text for archive-255 ids instead of reading
     * them.
     */
    private static boolean testLocalisation;
    /*
     * While set, loaded bytes and strings are handed back but removed from resourceCache rather
     * than kept.
     */
    private static boolean isLoadingAssets;
    private static DataInputStream archiveStream;
    private static Hashtable resourceCache;
    private static short[] groupSizes;
    private static byte[][] palettes;
    private static byte[] imagePalettes;
    static short[] boxWidths;
    static short[] boxHeights;
    static byte[] boxLayers;
    private static short[] altCounts;
    private static short[][] altSourceIds;
    static short[][] altElementIds;
    static short[][] altOffsetsX;
    static short[][] altOffsetsY;
    /*
     * Marks each slot whose stream has been read in step 2, so each slot's tables are built at
     * most once.
     */
    private static boolean[] slotLoaded;
    private static short[] partTotals;
    static byte[][] partSizes;
    static short[][][] partElements;
    static int[][][] partOffsets;
    private static short[] frameTotals;
    static byte[][] frameSizes;
    static short[][][] frameParts;
    static int[][][] frameOffsets;
    private static short[] animTotals;
    private static short[][] animLengths;
    static short[][][] animFrameIds;
    static int[][][] animDurations;
    private static byte dialogType;
    /*
     * Current screen number. Values of 100 and above are gameplay states and lower values are
     * front-end screens.
     */
    private static int screenState;
    private static BitmapFont softkeyFont;
    /*
     * True when the last confirmation on screen 31 picked the confirming item. Startup states 7
     * and 8 read it.
     */
    private static boolean promptAccepted;
    /*
     * The state entered when screen 31 is confirmed.
     */
    private static int confirmState;
    /*
     * The state entered when screen 31 is left without confirming.
     */
    private static int cancelState;
    private static int[] screenStack;
    public static int musicIndex;
    private static byte defaultChoice;
    private static byte choiceIndex;
    private static int retryCount;
    private static int continueCount;
    private static int[] axisResult;
    private static char[][] textLines;
    private static int visibleLines;
    private static int scrollPos;
    private static boolean dialogDirty;
    private static boolean useFullBounds;
    private static int borderWidth;
    private static boolean[] titleScrollForward;
    private static int[] titleScroll;
    /*
     * Stays set between opcodes, so opcode 47 and later opcode 46 tests in the same chain see the
     * result of the last test that ran.
     */
    private static boolean conditionResult;
    /*
     * Opcode 48 stores a fresh roll from randomGen in randomRoll (0 to 127) and uses rollBound as the
     * running lower edge of the current band; opcode 49 compares the two.
     */
    private static Random randomGen;
    private static int rollBound;
    private static int randomRoll;
    private static int gridMaskX;
    private static int gridStepX;
    private static int gridMaskY;
    private static int gridStepY;

    static {
        Font.getFont(0, 0, 8);
        new StringBuffer();
        new Hashtable();
        System.currentTimeMillis();
        // Sound and vibration start enabled, and player starts null.
        soundEnabled = true;
        vibrationEnabled = true;
        player = null;
        // Both generators are seeded from the clock, so separate runs draw different sequences.
        random = new Random(System.currentTimeMillis());
        // All three timer tables get five slots, so indexes into them must stay below 5.
        timerActive = new boolean[5];
        timerLeft = new int[5];
        timerReload = new int[5];
        clipStack = new Stack();
        keyReleaseEnabled = false;
        rightKeyOffset = 0;
        leftKeyOffset = 0;
        keyRemap = null;
        emptyLabels = new char[]{' '};
        fontHeight = 0;
        stagePosition = 0;
        stageOrder = new byte[]{7, 0, 8, 1, 9, 10, 11, 2, 12, 3, 4, 5, 13, 6, 14, 15};
        stageLevels = new int[][]{{-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {-1, -1,
        -1, -1, -1}, {-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {-1}, {-1}, {-1}, {-1},
        {-1}, {-1}, {-1}, {-1}, {-1}};
        // Sixteen zeros each, one per progress row; stageProgress is also what writeSaveData stores.
        stageLevelCounts = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        stageProgress = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        typeNameIds = new int[]{570360074, 570360076, 570360080, 570360082, 570360083, 570360084, 570360086,
                570360073, 570360075, 570360077, 570360078, 570360079, 570360081, 570360085, 570360087, 570360088};
        bitMasks = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
                131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864, 134217728,
                268435456, 536870912, 1073741824, Integer.MIN_VALUE};
        fadeSteps = new int[]{4, 0};
        chunkLength = -1;
        // A 128-byte scratch buffer allocated once here.
        copyBuffer = new byte[128];
        textSlots = new String[4];
        resultTitleId = 0;
        resultTextId = 0;
        dialogType = -1;
        screenState = 2;
        cancelState = 1;
        screenStack = new int[10];
        stateStackDepth = 0;
        highlightTime = 0;
        actionType = -1;
        selectedStage = 0;
        musicIndex = -1;
        musicLoops = false;
        menuMusicPlaying = false;
        nextScreen = -1;
        unloadLevel = false;
        new Hashtable();
        new Vector(0, 1);
        defaultChoice = 1;
        keyDown = 2;
        choiceIndex = 0;
        retryCount = 0;
        continueCount = 0;
        axisResult = new int[2];
        dialogDirty = true;
        useFullBounds = true;
        borderWidth = 5;
        titleScrollForward = new boolean[2];
        titleScroll = new int[2];
        randomGen = new Random(System.currentTimeMillis());
        gridShiftX = 6;
        gridMaskX = 63;
        gridStepX = 16;
        gridShiftY = 6;
        gridMaskY = 63;
        gridStepY = 16;
    }

    // Creates the canvas, reads the height adjustment from the application
    // properties and sizes the drawing buffer to the canvas.
    public static GameCanvas createCanvas() {
        // midlet must already be set, since Display.getDisplay needs the MIDlet that owns this
        // canvas.
        canvas = new GameCanvas();
        display = Display.getDisplay(midlet);
        // The variance is added to the canvas height in setBufferSize; a value that is not an
        // integer makes Integer.parseInt throw NumberFormatException out of this method.
        canvasVariance = Integer.parseInt(readAppProperty("Glu-Canvas-Variance", "0"));
        // Runs after canvasVariance is read because setBufferSize adds it to the height; if
        // offscreenActive is still false, no back buffer is made here.
        setBufferSize(canvas.getWidth(), canvas.getHeight());
        return canvas;
    }

    // Reads the application properties: version, locale, key codes, the optional
    // key translation table, soft-key layout, paint delay and feature switches.
    private static void readAppProperties(boolean reload) {
        appVersion = readAppProperty("MIDlet-Version", "1.0.0");
        selectArchive(readAppProperty("Glu-Locale", (String)null));
        // Defaults are -1, -4 and -8 for left, right and back. Like the other Integer.parseInt
        // calls here that sit outside a try, a non-numeric value throws NumberFormatException and
        // skips the rest of this method.
        leftKeyCode = Integer.parseInt(readAppProperty("Glu-Left-Key-Code", String.valueOf(-1)));
        rightKeyCode = Integer.parseInt(readAppProperty("Glu-Right-Key-Code", String.valueOf(-4)));
        backKeyCode = Integer.parseInt(readAppProperty("Glu-Back-Key-Code", String.valueOf(-8)));
        String keyTrans;
        // The assignment sits inside the test, so an absent or empty property leaves keyRemap as
        // it was.
        if((keyTrans = midlet.getProperty("Glu-Key-Trans", (String)null)) != null && !keyTrans.equals("")) {
            try {
                Vector tokens = new Vector();
                int i,space;
                // split the space-separated list of key codes
                for(i = 0; (space = keyTrans.indexOf(' ', i)) != -1; i = space+1) {
                    tokens.addElement(keyTrans.substring(i, space));
                }
                // The text after the last space becomes the final element; for example "-6 -1 -7
                // -4" gives four parts. A trailing or doubled space yields an empty part, which
                // makes Integer.parseInt throw below and drops the whole table.
                tokens.addElement(keyTrans.substring(i));
                String[] parts = new String[tokens.size()];
                tokens.copyInto(parts);
                // the table is only used when it holds whole pairs
                if((parts.length & 1) == 0) {
                    int[] codes = new int[parts.length];
                    for(int j = 0; j < codes.length; ++j) {
                        codes[j] = Integer.parseInt(parts[j]);
                    }
                    // keyRemap is replaced only after every part has parsed, so a failure keeps
                    // the previous table.
                    keyRemap = codes;
                }
            }
            catch(Exception ex) {}
        }
        try {
            // Falls back to 0 when the value is not a number, so a bad value never aborts the
            // method here.
            sleepMillis = Integer.parseInt(midlet.getProperty("Glu-Sleep-Paint", "0"));
        }
        catch(Exception ex) {
            sleepMillis = 0;
        }
        keyReleaseEnabled = parseBoolean(readAppProperty("Glu-Key-Release", (String)null));
        // The assignment is in the condition. The reversed layout swaps the priorities to left 2
        // and right 1; Command treats lower numbers as higher priority.
        if(softkeysReversed = parseBoolean(readAppProperty("Glu-Softkey-Reverse", (String)null))) {
            leftPriority = 2;
            rightPriority = 1;
        }
        else {
            leftPriority = 1;
            rightPriority = 2;
        }
        bottomMargin = 6;
        labelOkText = "OK".toCharArray();
        // Type 1 is Command.SCREEN; the labels are fixed, and only the priorities follow the
        // soft-key order.
        leftCommand = new Command("+", 1, leftPriority);
        rightCommand = new Command("-", 1, rightPriority);
        // The default text depends on the soft-key order chosen above, so this line must come
        // after softkeysReversed is set.
        pauseSoftkeyText = readAppProperty("Glu-Pause-SK-Text", softkeysReversed ? "left softkey" : "right softkey");
        try {
            leftKeyOffset = Integer.parseInt(midlet.getProperty("Glu-Left-Key-X-Offset", "0"));
        }
        catch(Exception ex) {
            leftKeyOffset = 0;
        }
        try {
            rightKeyOffset = Integer.parseInt(midlet.getProperty("Glu-Right-Key-X-Offset", "0"));
        }
        catch(Exception ex) {
            rightKeyOffset = 0;
        }
        inGameSoundDisabled = parseBoolean(readAppProperty("Glu-No-InGame-Sound", (String)null));
        ignoreNotify = parseBoolean(readAppProperty("Glu-Ignore-Notify", (String)null));
        featureFlags[0] = parseBoolean(readAppProperty("Glu-Upsell-Enabled", (String)null));
        // Upsell stays on only when a non-empty URL is also given; because of the &&, upsellUrl is
        // read only when the switch is on.
        if(featureFlags[0] && (upsellUrl = readAppProperty("Glu-Upsell-URL", "")).length() == 0) {
            featureFlags[0] = false;
        }
        // Defaults to 60; a non-numeric value throws NumberFormatException here.
        minimumDelay = Integer.parseInt(readAppProperty("Glu-Minimum-Delay", String.valueOf(60)));
        vibrationDisabled = parseBoolean(readAppProperty("Glu-No-Vibration", (String)null));
        // Must be read before setBufferSize runs, or no back buffer is created.
        offscreenActive = parseBoolean(readAppProperty("Glu-Use-Double-Buffer", (String)null));
        cheatsEnabled = parseBoolean(readAppProperty("Glu-Cheats-Enable", (String)null));
        testLocalisation = parseBoolean(readAppProperty("Glu-Test-Localisation", (String)null));
        idleThreshold = Integer.parseInt(readAppProperty("Glu-Idle-Threshold", "0"));
    }

    // Loads the saved values from record 1, or resets them when there is no
    // usable record.
    public static void loadSaveData() {
        // Stays false unless every int was read without an exception.
        boolean loaded = false;
        if(recordExists(1)) {
            try {
                // Layout: savedLevel as one int, then one int per stageProgress slot, all big-endian as
                // DataInputStream reads them.
                byte[] bytes = readRecord(1, 1);
                DataInputStream inputStream;
                savedLevel = (inputStream = new DataInputStream(new ByteArrayInputStream(bytes))).readInt();
                for(int i = 0; i < stageProgress.length; ++i) {
                    stageProgress[i] = inputStream.readInt();
                }
                loaded = true;
            }
            catch(IOException ex) {
                // On a short or unreadable record the store is deleted and the reset below runs.
                // Values read before the failure have already been written into savedLevel and
                // stageProgress.
                deleteRecordStore(1);
                ex.printStackTrace();
            }
        }
        // Reached when there is no record or the read failed.
        if(!loaded) {
            resetSaveData();
        }
    }

    // Writes the saved values to record 1, padded to 1024 bytes.
    public static void writeSaveData() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
            DataOutputStream outputStream;
            (outputStream = new DataOutputStream(buffer)).writeInt(savedLevel);
            for(int i = 0; i < stageProgress.length; ++i) {
                outputStream.writeInt(stageProgress[i]);
            }
            int remaining;
            // With 16 counters the data takes 4 + 16*4 = 68 bytes, so 956 zero bytes pad it to
            // 1024. If the data exceeded 1024 bytes, remaining would start negative and no padding
            // would be written.
            for(remaining = 1024 - buffer.size(); remaining-- > 0;) {
                buffer.write(0);
            }
            buffer.close();
            // An IOException is only printed, so the caller is not told that a save failed.
            writeRecord(1, 1, buffer.toByteArray());
        }
        catch(IOException ex) {
            ex.printStackTrace();
        }
    }

    // Stores the screen size and, with double buffering on, grows the back
    // buffer when the screen no longer fits into it.
    public static void setBufferSize(int width, int height) {
        // canvasVariance shifts the usable height; for example, a 320-pixel canvas with variance
        // -20 gives 300.
        int bufferHeight = height+canvasVariance;
        // The test compares against the previous screenWidth and screenHeight, so it must run
        // before they are updated below. The buffer only grows and keeps the larger image when the
        // screen shrinks.
        if(offscreenActive && (backBuffer == null || bufferHeight > screenHeight || width > screenWidth)) {
            // Clearing the old reference before createImage means the old image is no longer held
            // while the new one is allocated.
            backBuffer = null;
            backBufferGraphics = (backBuffer = Image.createImage(width, bufferHeight)).getGraphics();
        }
        screenWidth = width;
        // The unsigned shift halves the width and rounds down: 240 gives 120, and 175 gives 87.
        screenCenterX = width>>>1;
        // screenHeight takes the adjusted height and screenCenterY takes half of it; for
        // example, 300 gives 150.
        screenCenterY = (screenHeight = bufferHeight)>>>1;
    }

    /*
     * Index 0 is the upsell switch read in readAppProperties, and it is cleared there again when
     * the upsell URL is empty; the other two slots start false.
     */
    /*
     * Opcode 52 with actionType 0 and featureFlags[2] set calls
     * enterState(34) and skips the usual switch to state 44.
     */
    /*
     * Three flags read when choosing menu items and redirects; featureFlags[2] also skips the save in
     * state 24 and changes which main-menu item starts selected.
     */
    /**
     * Index 2 is the demo-mode switch. State 5 sets it from an application
     * property and clears it again when the demo URL is empty.
     */
    public static final boolean[] featureFlags = new boolean[3];
    /**
     * Toggled by key mask 1024 only when cheatsEnabled is set. While it is on, every frame writes
     * 2 into globals[10].
     */
    private static boolean godMode = false;
    /**
     * Slots 0, 4 and 5 are polled for null as the signal that background work has finished before
     * a state moves on.
     */
    public static Thread[] threads = new Thread[6];
    /**
     * The URL opened when the game exits in state 40. State 38 copies it from pendingUrl.
     */
    private static String exitUrl = null;
    private static String demoUrl;
    private static String upgradePrompt;
    private static String gameLimitText;
    private static String timeLimitText;
    private static String playsExpiredText;
    private static String timeExpPrompt;
    /**
     * Demo play limit from the properties. A nonzero value together with demoPlaysLeft at or below zero
     * blocks a new game.
     */
    private static int demoPlayLimit;
    /**
     * Demo plays left. It is read from record 2 at startup and written back there each time a play
     * is used.
     */
    private static int demoPlaysLeft;
    /**
     * Demo time limit in milliseconds. Zero or less disables the time check.
     */
    private static int demoTimeLimit;
    /**
     * Demo play time built up during gameplay, in milliseconds.
     */
    private static int demoTimeUsed;
    /**
     * Demo game-limit property, used as an index into stageOrder.
     */
    private static int demoGameLimit;
    /**
     * Set from stageOrder[0] in demo mode and used as the stageLevels row that gives the first level of a
     * demo game.
     */
    private static int demoStage;
    private static int demoEndStage;
    private static Sprite2[] sprites;
    /*
     * Reached through negative slot bytes in opcodes 9, 41 and 50: slot -1 maps to globals[0], and
     * slot -k maps to globals[k - 1].
     */
    public static short[] globals;
    /**
     * Set during gameplay from the measured average frame time and held between 256 and 512.
     */
    public static int frameTimeScale;
    public static byte[] dataBlock;
    public static short[][] classOperands;
    private static char[] labelNext;
    private static char[] labelBack;
    private static char[] labelExit;
    private static char[] labelMenu;
    private static char[] emptyLabels;
    /**
     * Counted down once per 500 ms of gameplay, with countdownMillis used as the millisecond
     * accumulator.
     */
    private static int timeRemaining;
    /**
     * The demo play timer runs only while this is below 7.
     */
    private static int levelStage;
    private static int stagePosition;
    /**
     * Rows hold the level indexes of each stage. Rows 0 to 6 are chosen by selectedStage on the stage screen, and
     * row 7 plus the chosen item is used by state 43.
     */
    private static int[][] stageLevels;
    private static String[] localeCodes;
    /**
     * Element 0 is an int array of item ids and element 1 an int array whose index 3 is the
     * selected row. Both arrays are cast on every centre-key press.
     */
    private static Object[] menuData;
    /*
     * Slot 0 holds a "title|message" string, slots 1 and 2 hold its two halves, and slot 3 is a
     * label; a negative string id -n resolves to slot n.
     */
    /**
     * Slot 0 holds the prompt text for confirmation screen 31, and slot 3 holds the demo menu
     * text.
     */
    private static String[] textSlots;
    private static String popupText;
    private static String pendingUrl;
    /**
     * Millisecond accumulator for the timeRemaining countdown.
     */
    private static int countdownMillis;
    /**
     * Index into splashFrames on splash state 10. State 13 also adds elapsed time to it.
     */
    private static int splashStep;
    private static ImageFrame logoSprite;
    private static ImageFrame splashImage;
    private static ImageFrame[] splashFrames;
    private static int loadCount;
    private static int loadTotal;
    /**
     * Records how the current game was entered: 0 from the main menu, 1 from the stage screen, 2
     * from state 43. State 41 and the in-game menu branch on it.
     */
    public static byte actionType;
    /**
     * The stage shown on screen 27, kept between 0 and 6 by the arrow search.
     */
    private static int selectedStage;
    public static boolean musicLoops;
    /**
     * The screen reached after state 44's background work ends. It is reset to -1 once used.
     */
    private static int nextScreen;
    public static boolean unloadLevel;
    private static BitmapFont font;
    private static int splashDuration;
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
    /*
     * Position in dialogItemIndices of the current choice; case 3 of handleMenu reads it back.
     */
    private static int cursor;
    private static int textHeight;
    /**
     * Used as the key auto-repeat countdown in milliseconds: 500 after a fresh press, 150 between
     * repeats.
     */
    private static int repeatDelay;

    /*
     * Runs the game's main frame loop from one static engine. runLoop first claims the loop for the
     * calling thread. Each frame it spaces itself at least 10 ms from the last, copies the queued key
     * presses into frameKeys under the midlet lock, and steps any open dialog. It then drives a
     * numbered screen state machine, and finally paints and repaints the canvas. States 100 and above
     * are gameplay, decided through GameSettings.nextPlayState. Lower states are menus, loading and splash
     * screens, where soft-key choices and timers pick a transition number that is handed to
     * enterState once per frame. The loop keeps running only while gameThread still names the thread
     * that owns it, and state 40 ends it.
     */
    /**
     * Runs until another thread is named as gameThread. Callers start it on the thread they stored
     * in gameThread; any other thread returns without doing anything.
     */
    public static void runLoop() {
        Thread ct = Thread.currentThread();
        // The check and set of loopThread happen under the canvas lock. A new thread therefore
        // waits, polling every 50 ms, until the previous owner clears loopThread, and gives up
        // as soon as it is no longer gameThread.
        synchronized (canvas) {
            while (loopThread != null) {
                if (gameThread != ct) return;
                try {
                    canvas.wait(50);
                } catch (InterruptedException __) {}
            }
            // From here this thread owns the loop until it clears loopThread on exit.
            loopThread = ct;
        }

        do {
            skipFrame = false;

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
                stop(false);
            }

            // Example: resuming after a 3000 ms gap with a previous interval of 40 gives elapsed
            // 40, so timers and the demo clock do not jump forward.
            if (elapsed > 1000L) elapsed = frameInterval;
            frameInterval = elapsed;

            if (loopStopped) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException __) {}
            } else {
                synchronized (midlet) {
                    // Presses that arrive during this frame's update go into queuedKeys for the
                    // next frame, so each press is seen by exactly one frame.
                    frameKeys = queuedKeys;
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
                                repeatDelay = 500;
                            } else {
                                // Example: holding with 500 ms left and dt 40 fires a repeat step
                                // on the 13th frame (520 ms), then reloads 150 ms for the next
                                // one.
                                if ((repeatDelay -= dt) <= 0) {
                                    if (isHeld(256)) next = true;
                                    else if (isHeld(128)) prev = true;

                                    repeatDelay = 150;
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
                                // Scrolling runs only while visibleLines is below the length of
                                // textLines[1], and only when no choice is active. scrollPos stays
                                // between 0 and textHeight minus visibleLines line heights.
                                // Example: line height 12, visibleLines 5 and textHeight 100 cap it
                                // at 40.
                                if (textLines != null && visibleLines < textLines[1].length) {
                                    int lineHeight = font.getLineHeight();
                                    if (next && choiceIndex == 0)
                                        scrollPos = Math.max(0, scrollPos - lineHeight);
                                    else if (prev && choiceIndex == 0)
                                        scrollPos = Math.min(textHeight - font.getLineHeight() * visibleLines, scrollPos + lineHeight);
                                }
                                break;
                            }
                            case 4: {
                                // While timerActive[0] is false the timer is started with
                                // splashDuration. Once it is true, either the timer running out or
                                // the enter key moves the dialog to mode 6.
                                if (!timerActive[0])
                                    startTimer(0, splashDuration);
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
                        bannerText = "God mode: " + (godMode ? "ON" : "OFF");
                        // The god-mode message stays for two seconds from now.
                        bannerExpiry = System.currentTimeMillis() + 2000L;
                    }

                    // Zero means no screen change this frame. Any other value is passed to
                    // enterState once, after both switches.
                    int transition = 0;

                    // The logo position values are saved before enterState can change them, which
                    // leaves both the old and new positions for this frame.
                    prevLogoX = logoX;
                    prevLogoY = logoY;

                    // The label lets the in-game menu leave the block early, skipping enterState
                    // and handleMenu for that frame.
                    stateUpdate:
                    {
                        // in-game states
                        if (screenState >= 100) {
                            // Example: with dt 40, countdownMillis passes 500 on the 13th frame at 520.
                            // 500 is subtracted, leaving 20 as carry-over, and one unit is taken
                            // off timeRemaining.
                            if (timeRemaining > 0) {
                                countdownMillis += dt;
                                if (countdownMillis > 500) {
                                    countdownMillis -= 500;
                                    timeRemaining--;
                                }
                            }

                            // Cleared each frame so that only the case that runs can request a new
                            // gameplay state.
                            GameSettings.nextPlayState = 0;
                            int state = screenState;
                            switch (state) {
                                case 100: {
                                    GameSettings.nextPlayState = 103;
                                    break;
                                }
                                case 101: {
                                    // Key mask 2097152 or GameSettings.pauseRequested sends play to the
                                    // in-game menu 30 by way of loading state 44.
                                    if (wasPressed(2097152) || GameSettings.pauseRequested) {
                                        // leave the game for the in-game menu
                                        if ((savedChoiceCount = choiceIndex) > 0) {
                                            isDialogOpen = false;
                                            choiceIndex = 0;
                                            initialScroll = scrollPos;
                                        }
                                        nextScreen = 30;
                                        unloadLevel = false;
                                        GameSettings.nextPlayState = 44;
                                    } else {
                                        GameSettings.frameTimeSum += dt;
                                        // Every 4 frames, GameSettings.frameTimeSum holds the sum of their times,
                                        // so shifting right by 2 gives the average frame time.
                                        // Example: four 40 ms frames give 160 and speed 40; then
                                        // 40*256/77 = 132, clamped up to 256. A speed of 100 gives
                                        // 332, and 200 gives 664, clamped to 512.
                                        if ((--GameSettings.sampleFramesLeft) <= 0) {
                                            int newSpeed = GameSettings.frameTimeSum >> 2;
                                            if (newSpeed != GameSettings.averageFrameTime) {
                                                GameSettings.averageFrameTime = newSpeed;
                                                // scale kept between 256 and 512
                                                if ((frameTimeScale = (newSpeed << 8) / 77) < 256)
                                                    frameTimeScale = 256;
                                                else if (frameTimeScale > 512)
                                                    frameTimeScale = 512;
                                            }

                                            GameSettings.frameTimeSum = 0;
                                            GameSettings.sampleFramesLeft = 4;
                                        }
                                        // The viewport is updated before the keys are handled with
                                        // the new speed.
                                        scrollCamera(false);

                                        updateSprites(GameSettings.averageFrameTime);
                                    }
                                    break;
                                }
                                case 103: {
                                    // Loading state 103 moves to play state 101 only once
                                    // threads[4] has finished and been cleared.
                                    advanceHighlight(dt);
                                    if (null == threads[4]) {
                                        GameSettings.nextPlayState = 101;
                                        highlightIndex = 0;
                                    }
                                    break;
                                }
                            }

                            // Any exit from play state 101 turns input back on.
                            if (GameSettings.nextPlayState != 0) {
                                switch (state) {
                                    case 101:
                                        setInputLocked(true);
                                        break;
                                }
                            }

                            transition = GameSettings.nextPlayState;
                            // demo time limit
                            if (featureFlags[2]) {
                                // Demo play time grows outside loading state 103 while levelStage
                                // is below 7. Once it passes a positive limit, the time-expired
                                // popup opens through state 35. Example: a 60 s limit gives
                                // demoTimeLimit 60000.
                                if (screenState != 103 && levelStage < 7) demoTimeUsed += dt;
                                if (demoTimeLimit > 0 && demoTimeUsed > demoTimeLimit) {
                                    popupText = timeExpPrompt;
                                    transition = 35;
                                }
                            }
                        } else {
                            // The left soft key mostly goes back: to state 18 from screens 27, 43,
                            // 33 and 34, and through a confirmation from the main menu.
                            if (lsk) {
                                if (stateStackDepth > 0)
                                    transition = 1;
                                else if (screenState == 18) {
                                    // The confirmation pattern used throughout is this:
                                    // textSlots[0] holds the prompt, confirmState holds the target
                                    // on confirm, and state 31 shows the prompt.
                                    textSlots[0] = loadString(570360291);
                                    confirmState = 40;
                                    transition = 31;
                                    pushStackEntry();
                                } else if (screenState != 27 && screenState != 43 && screenState != 33 && screenState != 34) {
                                    // Back from screen 41 re-enters the screen the game came from:
                                    // the stage screen, or the main menu (34 in demo mode).
                                    if (screenState == 41 && dialogType == 1) {
                                        if (actionType == 1)
                                            enterState(27);
                                        else if (actionType == 0) {
                                            if (featureFlags[2])
                                                enterState(34);
                                            else
                                                enterState(18);
                                        }
                                    } else if (screenState == 30) {
                                        // Back from the in-game menu resumes play. It closes the
                                        // dialog, shows any pending message and replays the stored
                                        // sound when musicIndex is not -1.
                                        isDialogOpen = false;
                                        transition = 101;
                                        showPendingMessage();
                                        if (musicIndex > -1)
                                            playSound(Constants.musicIds[musicIndex], musicLoops);
                                    } else if (screenState == 35) {
                                        transition = 18;
                                    }
                                } else {
                                    transition = 18;
                                }
                            }
                            // The centre soft key acts on the selected row: row is the row index and
                            // item is the item id stored at that row.
                            if (csk && menuData != null) {
                                int row = ((int[]) menuData[1])[3];
                                int item = ((int[]) menuData[0])[row];
                                switch (screenState) {
                                    case 18: {
                                        if (item == 570360149)
                                            transition = 42;
                                        else if (item == 570360138) {
                                            // "Continue" starts the level held in
                                            // savedLevel.
                                            GameSettings.levelToLoad = savedLevel;
                                            transition = 100;
                                            actionType = 0;
                                        } else if (item == 570360139 || item == 570360172) {
                                            // In demo mode, with a play limit set and no plays
                                            // left, the expired popup opens. Otherwise state 32
                                            // uses up one play and starts.
                                            if (featureFlags[2]) {
                                                // demo play limit reached
                                                if (demoPlayLimit != 0 && demoPlaysLeft <= 0) {
                                                    popupText = playsExpiredText;
                                                    transition = 35;
                                                } else
                                                    transition = 32;
                                            } else if (savedLevel >= 1 && !featureFlags[2]) {
                                                textSlots[0] = loadString(570360261);
                                                confirmState = 100;
                                                GameSettings.levelToLoad = 0;
                                                actionType = 0;
                                                transition = 31;
                                            } else {
                                                GameSettings.levelToLoad = 0;
                                                transition = 100;
                                                actionType = 0;
                                            }
                                        } else if (item == 570360141) {
                                            // The stage screen always opens on the first stage and
                                            // first entry.
                                            transition = 27;
                                            selectedStage = 0;
                                            stagePosition = 0;
                                        } else if (item == 570360140)
                                            transition = 43;
                                        else if (item == 570360265)
                                            transition = 20;
                                        else if (item == 570360286)
                                            transition = 23;
                                        else if (item == 570360280)
                                            transition = 25;
                                        else if (item == 570360253)
                                            transition = 26;
                                        else if (item == 570360254)
                                            transition = 36;
                                        else if (featureFlags[2] && item == -3) {
                                            pendingUrl = demoUrl;
                                            transition = 38;
                                        } else {
                                            // Any other item asks for confirmation before going to
                                            // state 40, which ends the application.
                                            textSlots[0] = loadString(570360291);
                                            confirmState = 40;
                                            transition = 31;
                                        }
                                        break;
                                    }
                                    case 23: {
                                        // On settings screen 23, this item asks for confirmation
                                        // before going to state 24. The other items may toggle the
                                        // music on or off and then call showOptionsMenu with the
                                        // selected row.
                                        if (item == 570360304) {
                                            textSlots[0] = loadString(570360263);
                                            confirmState = 24;
                                            transition = 31;
                                        } else {
                                            if (item == 570360259)
                                                toggleSoundOrVibration(false);
                                            if (item == 570360279)
                                                toggleSoundOrVibration(true);
                                            showOptionsMenu(-5, row);
                                        }
                                        break;
                                    }
                                    case 27: {
                                        // Stage selection does nothing in demo mode. Otherwise the
                                        // game starts with the level stored for that stage
                                        // and entry.
                                        if (!featureFlags[2]) {
                                            GameSettings.levelToLoad = stageLevels[selectedStage][row];
                                            stagePosition = row;
                                            actionType = 1;
                                            transition = 100;
                                        }
                                        break;
                                    }
                                    case 30: {
                                        if (item == 570360262) {
                                            textSlots[0] = loadString(570360261);
                                            confirmState = 100;
                                            transition = 31;
                                        } else if (item == 570360151) {
                                            // For games not started from the main menu, the block
                                            // is left here after completeLevel, so no transition or
                                            // handleMenu runs this frame.
                                            completeLevel(sprites[0], null, 0);
                                            if (actionType != 0)
                                                break stateUpdate;
                                            transition = 100;
                                        } else if (item == 570360280) {
                                            transition = 25;
                                        } else if (item == 570360286) {
                                            transition = 23;
                                        } else if (item == 570360256) {
                                            textSlots[0] = loadString(570360292);
                                            if (featureFlags[2])
                                                confirmState = 34;
                                            else
                                                confirmState = 18;
                                            transition = 31;
                                        } else {
                                            // Any other item resumes play, the same way the left
                                            // soft key does on this screen.
                                            isDialogOpen = false;
                                            transition = 101;
                                            showPendingMessage();
                                            if (musicIndex > -1)
                                                playSound(Constants.musicIds[musicIndex], musicLoops);
                                        }
                                        // The menu scroll offset is cleared after every selection
                                        // on the in-game menu.
                                        heldKeys = 0;
                                        break;
                                    }
                                    case 42: {
                                        GameSettings.levelToLoad = row;
                                        actionType = 0;
                                        transition = 100;
                                        break;
                                    }
                                    case 43: {
                                        GameSettings.levelToLoad = stageLevels[row + 7][0];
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
                                        selectArchive(localeCodes[((int[]) menuData[1])[3]]);
                                        transition = 5;
                                        break;
                                    }
                                    case 20: {
                                        transition = 18;
                                        break;
                                    }
                                    case 31: {
                                        // Only the confirming item leads to confirmState; any other
                                        // item returns to cancelState. A confirmation that
                                        // targets the main menu also releases the level.
                                        transition = item == 570360295 ? confirmState : cancelState;
                                        if ((promptAccepted = item == 570360295) && confirmState == 18)
                                            releaseResources();
                                        break;
                                    }
                                    case 32: {
                                        // use up one demo play and store the rest
                                        if (featureFlags[2] && demoPlayLimit > 0) {
                                            demoPlaysLeft--;
                                            writeRecord(2, 1, new byte[]{(byte) demoPlaysLeft});
                                        }
                                        GameSettings.levelToLoad = stageLevels[demoStage][0];
                                        transition = 100;
                                        actionType = 0;
                                        break;
                                    }
                                    case 33:
                                    case 34: {
                                        if (featureFlags[2]) {
                                            pendingUrl = demoUrl;
                                            textSlots[0] = upgradePrompt;
                                            transition = 38;
                                        } else if (leftLabels != emptyLabels) {
                                            transition = 18;
                                        }
                                        break;
                                    }
                                    case 35: {
                                        if (featureFlags[2]) {
                                            pendingUrl = demoUrl;
                                            textSlots[0] = upgradePrompt;
                                            transition = 38;
                                        } else
                                            transition = 40;
                                        break;
                                    }
                                    case 41: {
                                        // Screen 41 continues to the screen the game came from.
                                        // When dialogType is 3 on the main-menu path, state 18 is
                                        // entered directly; otherwise 100 is also set as
                                        // GameSettings.nextPlayState. dialogType is reset to -1 on every
                                        // path here.
                                        if (actionType == 1) {
                                            if (dialogType == 1) {
                                                dialogType = -1;
                                                transition = 100;
                                            } else
                                                transition = 27;
                                        } else if (actionType == 0) {
                                            if (dialogType == 3) {
                                                dialogType = -1;
                                                enterState(18);
                                            } else {
                                                dialogType = -1;
                                                transition = 100;
                                                GameSettings.nextPlayState = 100;
                                            }
                                        }
                                        break;
                                    }
                                }
                            }

                            // These front-end steps run every frame, whatever keys were pressed.
                            switch (screenState) {
                                case 2:
                                    // Goes straight to state 3 without enterState, so the
                                    // startup work begins on the next frame.
                                    screenState = 3;
                                    break;
                                case 3: {
                                    readResourceIndex();
                                    readAppProperties(false);

                                    setBufferSize(canvas.getWidth(), canvas.getHeight());

                                    boolean recordRead = false;
                                    // Record 0 holds one boolean. If it cannot be read, the store
                                    // is deleted and vibrationEnabled falls back to false.
                                    if (recordExists(0)) {
                                        try {
                                            byte[] data = readRecord(0, 1);
                                            vibrationEnabled = (new DataInputStream(new ByteArrayInputStream(data))).readBoolean();
                                            recordRead = true;
                                        } catch (IOException ioe) {
                                            deleteRecordStore(0);
                                        }
                                    }
                                    if (!recordRead) {
                                        vibrationEnabled = false;
                                    }

                                    setMode(0);
                                    font = softkeyFont = new BitmapFont(144117159516176859L);
                                    // With archiveIndex -1, startup goes through selection state 4
                                    // before reaching state 5.
                                    if (archiveIndex == -1)
                                        transition = 4;
                                    else
                                        transition = 5;

                                    break;
                                }
                                case 5: {
                                    // demo settings from the application properties
                                    featureFlags[2] = parseBoolean(readAppProperty("Glu-Demo-Enabled", null));
                                    if (featureFlags[2]) {
                                        demoStage = stageOrder[0];
                                        try {
                                            // The game limit defaults to "2". If it does not
                                            // parse, or does not index into stageOrder, the catch uses
                                            // stageOrder[2]. Example: "5" gives stageOrder[5] when that
                                            // entry exists.
                                            demoGameLimit = Integer.parseInt(readAppProperty("Glu-Demo-Game-Limit", "2"));
                                            demoEndStage = stageOrder[demoGameLimit];
                                        } catch (Exception e) {
                                            demoEndStage = stageOrder[2];
                                        }

                                        demoUrl = readAppProperty("Glu-Demo-URL", "");
                                        // Without a demo URL the demo flag is turned off again,
                                        // which also disables the demo time and play limits.
                                        if (demoUrl.length() == 0)
                                            featureFlags[2] = false;

                                        textSlots[3] = readAppProperty("Glu-Demo-Menu", loadString(570360152));

                                        demoPlayLimit = Integer.parseInt(readAppProperty("Glu-Demo-Play-Limit", "0"));
                                        // Demo plays left come from record 2 when it exists.
                                        // Otherwise they start at the play limit in demoPlayLimit.
                                        if (recordExists(2))
                                            demoPlaysLeft = readRecord(2, 1)[0];
                                        else
                                            demoPlaysLeft = demoPlayLimit;

                                        // The property is in seconds. Example: "90" becomes 90000
                                        // ms.
                                        demoTimeLimit = Integer.parseInt(readAppProperty("Glu-Demo-Time-Limit", "0")) * 1000;

                                        gameLimitText = readAppProperty("Glu-Demo-Info-Text", loadString(570360153));

                                        timeLimitText = readAppProperty("Glu-Demo-Info-Text", loadString(570360154));

                                        playsExpiredText = readAppProperty("Glu-Demo-Play-Exp", loadString(570360156));
                                        timeExpPrompt = readAppProperty("Glu-Demo-Time-Exp-Prompt", loadString(570360157));

                                        upgradePrompt = readAppProperty("Glu-Demo-Upgrade-Prompt", loadString(570360158));

                                        readAppProperty("Glu-Demo-Unavailable-Text", loadString(570360159));
                                    }

                                    loadBytesBatch(loadIntArray(621871544));

                                    loadingLabel = loadString(570360067);
                                    // The logo image is built first and its resource evicted
                                    // afterwards, so only the ImageFrame keeps it.
                                    logoSprite = new ImageFrame(loadResource(33554924));
                                    evictResource(33554924);
                                    labelOkText = loadString(570360287).toCharArray();
                                    labelBack = loadString(570360305).toCharArray();
                                    labelNext = loadString(570360289).toCharArray();
                                    labelMenu = loadString(570360284).toCharArray();

                                    labelExit = loadString(570360294).toCharArray();
                                    font = softkeyFont = new BitmapFont(144117159516176859L);
                                    transition = 6;
                                    break;
                                }
                                case 7:
                                case 8: {
                                    // Copies promptAccepted into soundEnabled. A confirmed scene also clears
                                    // vibrationEnabled.
                                    soundEnabled = promptAccepted;
                                    if (promptAccepted)
                                        vibrationEnabled = false;
                                    transition = 9;
                                    break;
                                }
                                case 9: {
                                    transition = 10;
                                    break;
                                }
                                case 10: {
                                    // Enter skips the splash sequence. Otherwise each time timer 1
                                    // fires, the next entry of splashFrames is shown, and state
                                    // 11 follows the last one.
                                    if (enter)
                                        transition = 12;
                                    else {
                                        if (tickTimer(1, dt))
                                            splashStep++;
                                        if (splashStep < splashFrames.length)
                                            splashImage = splashFrames[splashStep];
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
                                    // Example: loadCount 3, batchIndex 1 and loadTotal 9 give
                                    // 400/10 = 40 percent. The +1 keeps the divisor nonzero when
                                    // loadTotal is 0. Once threads[0] has been cleared, 100
                                    // percent is shown and state 13 follows.
                                    if (threads[0] == null) {
                                        progressPercent = 100;
                                        transition = 13;
                                    } else {
                                        progressPercent = (loadCount + batchIndex) * 100 / (loadTotal + 1);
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
                                        splashStep += dt;
                                    break;
                                }
                                case 14: {
                                    // Re-enters state 14 through enterState when the dialog mode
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
                                        if (selectedStage > 0) {
                                            for (int i = selectedStage - 1; i >= 0; i--) {
                                                if (stageProgress[i] > 0) {
                                                    stagePosition = 0;
                                                    selectedStage = i;
                                                    transition = 27;
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (wasPressed(32) && selectedStage < 6) {
                                        for (int i = selectedStage + 1; i < 7; i++) {
                                            if (stageProgress[i] > 0) {
                                                stagePosition = 0;
                                                selectedStage = i;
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
                                    exitUrl = pendingUrl;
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
                        // At most one enterState call per frame, after every branch above has
                        // had its chance to set transition.
                        if (0 != transition) {
                            enterState(transition);
                        }

                        // Each frame passes the elapsed milliseconds, wrapped in an int array, to
                        // the current menu data.
                        if (null != menuData)
                            handleMenu(0, 3, new Object[]{new int[]{dt}}, menuData);
                    }
                }
                // exit: open the pending URL if there is one, else close the MIDlet
                if (screenState == 40) {
                    // Clearing gameThread ends the do-while after this pass. Then either the
                    // stored URL is opened or the MIDlet is destroyed.
                    gameThread = null;
                    if (exitUrl != null)
                        GameCanvas.launchPlatformRequest(midlet, exitUrl);
                    else
                        midlet.notifyDestroyed();
                }
            }

            // Drawing is skipped while suspended, and canDraw is set again before each paint.
            if (!loopStopped) {
                canDraw = true;

                if (offscreenActive && backBufferGraphics != null) {
                    paint(backBufferGraphics);
                }

                canvas.repaint();
            }

            // Example: with activeTasks at 0 and elapsed 30, the sleep is 70 ms unless
            // minimumDelay is larger. Otherwise the sleep is a fixed 100 ms.
            long sleep = 100L;
            if (activeTasks == 0) {
                sleep = Math.max(100L - elapsed, minimumDelay);
            }

            // elapsedTotal builds up the total of all frame gaps, including the capped ones.
            elapsedTotal += elapsed;

            if (sleep > 0L) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                }
            }
        } while (gameThread == loopThread);

        // Releasing ownership lets a thread waiting at the top of runLoop claim the loop.
        loopThread = null;
    }

    /*
     * Runs a static sprite engine on MIDP: it draws the current screen and updates its objects.
     * paint() runs while locked on the midlet and picks a screen by state: scrolling background tiles,
     * layered sprites and status bars at 101, or simple screens below 100; soft-key labels and banners
     * go on top. Sprites live in the sprites array and are indexed twice, in activeIndices (update
     * order) and in sortedIndices (sorted by layer then key, with indexTable giving each layer's
     * range). updateSprites() turns key bits into sprite events, ticks and moves the sprites, re-sorts
     * them and then applies queued spawns and removals.
     */
   private static String bannerText = null;
   /**
    * Starts at Long.MIN_VALUE + 1, so the top banner in paint stays hidden until a later deadline
    * is stored here.
    */
   private static long bannerExpiry = Long.MIN_VALUE + 1;
   public static int threadIndex;
   private static boolean skipFrame = false;
   private static String upsellUrl;
   private static int frameCount;
   private static int spriteCapacity;
   private static int spriteLayerCount;
   /**
    * Prefix table per layer: entries layer and layer+1 bound that layer's run in sortedIndices,
    * and markSorted/unmarkSorted keep it in step.
    */
   private static short[] indexTable;
   private static int activeCount;
   /**
    * Slots in update order; each sprite's position here is kept in its state[1] while flag 128 is
    * set.
    */
   private static short[] activeIndices;
   /**
    * Index into each sprite's state used as the secondary sort key; markSorted does nothing while
    * it is negative.
    */
   private static int sortKeyIndex;
   private static int sortedCount;
   /**
    * Slots sorted by state[2] then by state[sortKeyIndex]; each sprite's position here is kept in
    * state[10] while flag 256 is set.
    */
   private static short[] sortedIndices;
   /**
    * Deferred spawn/remove queue of eight shorts per entry; spawnQueueLength counts shorts, not entries.
    */
   private static short[] spawnQueue;
    /*
     * Opcode 27 sets this to the running actor's id; opcodes 19 and 20 call updateLookAhead only
     * when the running actor is this one.
     */
   public static int cameraSprite;
    /*
     * Opcode 30 stores the running actor's id here, or -1 for none.
     */
   private static int controlledSprite;
   private static int pressedKeys;
   private static int releasedKeys;
   private static int downKeys;
   private static int keyStateLast;
   private static int recentKeys;
   private static int latchedKeys;
   private static boolean diagonalKeys;
    /*
     * Holds at most 10 actor ids: opcode 58 appends only while barCount is below 10, and it
     * removes an id by shifting the later entries down.
     */
   private static short[] barSprites;
   private static int barCount;
   private static ImageFrame[] frames;
   public static int cameraX = 0;
   public static int cameraY = 0;
   private static int bgWidth;
   private static int bgHeight;
   private static int bgLayerCount;
   private static int bgOffsetX;
   private static int bgOffsetY;
   private static int bufPixelX;
   private static int bufPixelY;
   private static int fontHeight;
   private static int lastLayerUsed;
    /*
     * While true, loadBytesBatch waits in 100 ms steps before each load.
     */
   private static boolean loadPaused;
   private static int prevLogoX;
   private static int prevLogoY;
   private static int logoX;
   private static int logoY;
   private static boolean menuMusicPlaying;
   private static byte keyDown;

   /**
    * Every path through the lock leaves canDraw false, so a later call draws nothing new until
    * something sets it true again. Any exception thrown while drawing is swallowed.
    */
   public static void paint(Graphics graphics) {
      try {
         synchronized (midlet) {
            // When an offscreen buffer is active and this is not its Graphics, the finished back
            // buffer is copied out instead of drawing the scene again.
            if (offscreenActive && graphics != backBufferGraphics) {
               graphics.drawImage(backBuffer, 0, 0, 0);
            } else {
               if (!canDraw) {
                  return;
               }

               if (sleepMillis > 0) {
                  try {
                     Thread.sleep(sleepMillis);
                  } catch (Exception ignored) {
                  }
               }

               // A pending full clear runs once, and the flag is reset here. States 9 to 13 set it
               // again so the next frame starts from black.
               if (clearPending) {
                  resetClip(graphics);
                  fillScreen(graphics, 0);
                  clearPending = false;
               }

               if (screenState >= 100) {
                  switch (screenState) {
                     case 101:
                        // Loops layers up to lastLayerUsed. The background is drawn for layers
                        // below bgLayerCount, and sprites and bars for layers below spriteLayerCount.
                        for (int layer = 0; layer < lastLayerUsed; layer++) {
                           // background, tiled when scrolled
                           if (layer < bgLayerCount) {
                              // With both scroll offsets set, four copies of bgImage cover the
                              // wrap seam. For example, with bgWidth 240 and bufPixelX 50, copies
                              // start at x -50 and 190, each minus bgOffsetX. Anchor 20 is
                              // TOP|LEFT.
                              if (bufPixelX != 0 && bufPixelY != 0) {
                                 graphics.drawImage(bgImage, -bufPixelX - bgOffsetX, -bufPixelY - bgOffsetY, 20);
                                 graphics.drawImage(bgImage, bgWidth - bufPixelX - bgOffsetX, -bufPixelY - bgOffsetY, 20);
                                 graphics.drawImage(bgImage, -bufPixelX - bgOffsetX, bgHeight - bufPixelY - bgOffsetY, 20);
                                 graphics.drawImage(bgImage, bgWidth - bufPixelX - bgOffsetX, bgHeight - bufPixelY - bgOffsetY, 20);
                              } else if (bufPixelX != 0) {
                                 graphics.drawImage(bgImage, -bufPixelX - bgOffsetX, -bgOffsetY, 20);
                                 graphics.drawImage(bgImage, bgWidth - bufPixelX - bgOffsetX, -bgOffsetY, 20);
                              } else if (bufPixelY != 0) {
                                 graphics.drawImage(bgImage, -bgOffsetX, -bufPixelY - bgOffsetY, 20);
                                 graphics.drawImage(bgImage, -bgOffsetX, bgHeight - bufPixelY - bgOffsetY, 20);
                              } else {
                                 graphics.drawImage(bgImage, -bgOffsetX, -bgOffsetY, 20);
                              }
                           }

                           if (layer < spriteLayerCount) {
                              // This layer's sprites sit in sortedIndices from indexTable[layer]
                              // up to, but not including, indexTable[layer+1].
                              short start = indexTable[layer];
                              short end = indexTable[layer + 1];

                              for (int k = start; k < end; k++) {
                                 short slot = sortedIndices[k];
                                 Sprite2 s = sprites[slot];
                                 // A sprite is drawn only when flags 4 and 8 are both set. Its y
                                 // is state[12] plus state[13], shifted by the camera.
                                 if ((s.flags & 4) != 0 && (s.flags & 8) != 0) {
                                    short x = s.state[11];
                                    short y = s.state[12];
                                    short yOffset = s.state[13];
                                    s.sprite.paint(graphics, x - cameraX, y + yOffset - cameraY);
                                 }
                              }

                              // status bars drawn after the last layer
                              if (layer == spriteLayerCount - 1 && barCount > 0) {
                                 for (int j = 0; j < barCount; j++) {
                                    Sprite2 bar = sprites[barSprites[j]];
                                    short kind = bar.state[44];
                                    int bx = bar.state[45];
                                    short by = bar.state[46];
                                    // While godMode is set, bar kinds 0, 2 and 4 have their
                                    // state[43] count raised to state[42], so they draw full.
                                    if (godMode && (kind == 0 || kind == 2 || kind == 4)) {
                                       bar.state[43] = bar.state[42];
                                    }

                                    short capacity = bar.state[42];
                                    short filled = bar.state[43];
                                    switch (kind) {
                                       case 0:
                                       case 1: {
                                          int x = bx;
                                          ImageFrame icon;
                                          int iconWidth;
                                          int iconHeight;
                                          if (kind == 0) {
                                             icon = frames[0];
                                             iconWidth = icon.getWidth();
                                             iconHeight = icon.getHeight();
                                          } else {
                                             icon = frames[1];
                                             iconWidth = icon.getWidth();
                                             iconHeight = icon.getHeight();
                                             // Kind 1 mirrors kind 0 against the right edge. The
                                             // +2 leaves room for the one-pixel border on each
                                             // side.
                                             x = screenWidth - bx - iconWidth - 2;
                                          }

                                          graphics.setColor(0);
                                          // The black box is sized for state[42] icons, while only
                                          // state[43] icons are drawn.
                                          graphics.fillRect(x, by, iconWidth + 2, capacity * iconHeight + 2);
                                          x++;
                                          // Filled icons are aligned to the bottom of the box. For
                                          // example, with by 10, capacity 5, filled 3 and iconHeight 8, the box
                                          // spans 10 to 52 and icons start at y 27, 35 and 43.
                                          int y = by + (capacity - filled) * iconHeight + 1;

                                          for (int m = 0; m < filled; m++) {
                                             icon.drawTransformed(graphics, x, y, 0, 0);
                                             y += iconHeight;
                                          }
                                          break;
                                       }
                                       case 2:
                                       case 3: {
                                          ImageFrame segment = frames[2];
                                          int segmentHeight = segment.getHeight();
                                          int step = segment.getWidth();
                                          // Bar segments sit one segment height below by. The
                                          // cap image drawn last at (bx, by) overlaps the row
                                          // start by a quarter of its width.
                                          int y = by + segmentHeight;
                                          ImageFrame cap;
                                          int x;
                                          if (kind == 2) {
                                             cap = frames[4];
                                             x = bx + cap.getWidth() - (cap.getWidth() >> 2);
                                          } else {
                                             cap = frames[5];
                                             // Kind 3 also rewrites bx to the mirrored cap
                                             // position and makes the step negative, so segments
                                             // run leftward from the right edge.
                                             x = (bx = screenWidth - bx - cap.getWidth()) + (cap.getWidth() >> 2);
                                             step = -step;
                                          }

                                          for (int m = 0; m < filled; m++) {
                                             segment.drawTransformed(graphics, x, y, 0, 0);
                                             x += step;
                                          }

                                          ImageFrame emptySegment = frames[3];

                                          // After the filled segments, the remaining capacity -
                                          // filled slots use the empty frames[3] image. If filled
                                          // exceeds capacity, this loop does not run.
                                          for (int m = 0; m < capacity - filled; m++) {
                                             emptySegment.drawTransformed(graphics, x, y, 0, 0);
                                             x += step;
                                          }

                                          cap.drawTransformed(graphics, bx, by, 0, 0);
                                          break;
                                       }
                                       case 4: {
                                          ImageFrame icon = frames[0];
                                          int iconWidth = icon.getWidth();
                                          int iconHeight = icon.getHeight();
                                          // Kind 4 is the horizontal version of kind 0: a black
                                          // strip capacity icons wide, with filled icons drawn left to
                                          // right.
                                          int stripHeight = iconHeight + 2;
                                          int x = bx;
                                          int y = by;
                                          graphics.setColor(0);
                                          graphics.fillRect(x, y, capacity * iconWidth + 2, stripHeight);
                                          x++;
                                          y++;

                                          for (int m = 0; m < filled; m++) {
                                             icon.drawTransformed(graphics, x, y, 0, 0);
                                             x += iconWidth;
                                          }
                                          break;
                                       }
                                       case 5: {
                                          graphics.setColor(0);
                                          ImageFrame icon = frames[1];
                                          int iconWidth = icon.getWidth();
                                          int iconHeight = icon.getHeight();
                                          int stripWidth = capacity * iconWidth + 2;
                                          int stripHeight = iconHeight + 2;
                                          // Kind 5 right-aligns the strip bx pixels from the right
                                          // edge and draws filled icons starting from its right end,
                                          // moving left.
                                          int stripX = screenWidth - bx - stripWidth;
                                          int y = by;
                                          graphics.setColor(0);
                                          graphics.fillRect(stripX, y, stripWidth, stripHeight);
                                          int x = stripX + (stripWidth - iconWidth - 1);
                                          y++;

                                          for (int m = 0; m < filled; m++) {
                                             icon.drawTransformed(graphics, x, y, 0, 0);
                                             x -= iconWidth;
                                          }
                                          break;
                                       }
                                       default:
                                          break;
                                    }
                                 }
                              }
                           }
                        }
                        break;
                     case 103:
                        drawLoadingLabel(graphics);
                        break;
                     default:
                        break;
                  }
               } else {
                  switch (screenState) {
                     case 2:
                     case 3:
                     case 5:
                        resetClip(graphics);
                        fillScreen(graphics, 0);
                        graphics.setColor(16777215);
                        graphics.drawString("...", screenCenterX, screenHeight / 2, 17);
                        break;
                     case 9:
                     case 10:
                     case 11:
                        clearPending = true;
                        if (splashImage != null) {
                           splashImage.draw(graphics, prevLogoX, prevLogoY);
                        }
                        break;
                     case 12:
                        clearPending = true;
                        logoSprite.draw(graphics, logoX, logoY);
                        // Math.abs keeps the quotient non-negative before it is used as the text
                        // colour.
                        graphics.setColor(0 + Math.abs(random.nextInt()) / 128);
                        graphics.drawString(loadingLabel, screenCenterX, logoY + logoSprite.getHeight() + 5, 17);
                        break;
                     case 13: {
                        clearPending = true;
                        graphics.setColor(0);
                        logoSprite.draw(graphics, logoX, logoY);
                        // horizontal lines over the logo, thicker as progress grows
                        int loadingRows = (logoSprite.getHeight() * splashStep << 2) / 1000 / 10 / 3 + 1;

                        // Ten bands evenly spaced down the logo height, each starting at
                        // prevLogoY and spanning the logo width from prevLogoX.
                        for (int k = 0; k < 10; k++) {
                           int width = logoSprite.getWidth();
                           int baseY = prevLogoY + logoSprite.getHeight() * k / 10;

                           for (int row = 0; row < loadingRows; row++) {
                              graphics.drawLine(prevLogoX, baseY + row, prevLogoX + width, baseY + row);
                           }
                        }
                        break;
                     }
                     case 44:
                        drawLoadingLabel(graphics);
                        break;
                     default:
                        break;
                  }
               }

               drawDialog(graphics);
               if (menuData != null) {
                  // When menuData is set, an extra drawing step runs after the main screen
                  // and receives the Graphics in an array.
                  handleMenu(0, 2, new Object[]{graphics}, menuData);
               }

               // soft key labels
               if (fontHeight > 0) {
                  resetClip(graphics);
                  // softkeysReversed swaps which label array goes to the left and which to the right soft
                  // key.
                  char[] txt = softkeysReversed ? rightLabels : leftLabels;
                  int labelWidth = softkeyFont.getCharArrayWidth(txt) + 2;
                  // The check is by reference, so only the emptyLabels array itself is skipped.
                  // The left label is anchored TOP|LEFT at leftKeyOffset.
                  if (txt != emptyLabels) {
                     graphics.setColor(0);
                     graphics.fillRect(0, screenHeight - fontHeight, labelWidth, fontHeight);
                     graphics.setColor(16777215);
                     softkeyFont.drawChars(graphics, txt, 0 + leftKeyOffset, screenHeight - fontHeight, 20);
                  }

                  txt = softkeysReversed ? leftLabels : rightLabels;
                  labelWidth = softkeyFont.getCharArrayWidth(txt) + 2;
                  if (txt != emptyLabels) {
                     graphics.setColor(0);
                     graphics.fillRect(screenWidth - labelWidth, screenHeight - fontHeight, screenWidth, fontHeight);
                     graphics.setColor(16777215);
                     // Anchor 24 is TOP|RIGHT, so the text ends rightKeyOffset pixels from the
                     // right edge.
                     softkeyFont.drawChars(graphics, txt, screenWidth - rightKeyOffset, screenHeight - fontHeight, 24);
                  }
               }

               if (screenState == 17) {
                  graphics.setColor(0);
                  // The text is drawn once in black, offset one pixel, then in colour on top, to
                  // give a drop shadow.
                  graphics.drawString("...", screenCenterX + 1, screenHeight / 2 + 1, 17);
                  graphics.setColor(39384);
                  graphics.drawString("...", screenCenterX, screenHeight / 2, 17);
               }

               // The top banner shows bannerText only until the bannerExpiry deadline passes.
               if (bannerExpiry > System.currentTimeMillis() && bannerText != null) {
                  resetClip(graphics);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, screenWidth, 25);
                  graphics.setColor(16777215);
                  graphics.drawString(bannerText, 1, 1, 0);
               }

               // When skipFrame is set, everything drawn this frame is blanked. stop() sets it.
               if (skipFrame) {
                  resetClip(graphics);
                  fillScreen(graphics, 0);
               }
            }

            canDraw = false;
         }
      } catch (Exception ignored) {
      }
   }

   /**
    * Always sets skipFrame. The rest runs only if startLoop ran before, which left loopStopped false.
    * dropThread also clears gameThread and sets loopStopped again, so a later startLoop can create a new
    * thread.
    */
   protected static void stop(boolean dropThread) {
      stopSound();
      if (!loopStopped) {
         if (dropThread) {
            gameThread = null;
            loopStopped = true;
            loadPaused = true;
         }

         GameSettings.pauseRequested = true;
         heldKeys = 0;
         clearPending = true;
         dialogDirty = true;
      }

      skipFrame = true;
   }

   /**
    * Guarded by loopStopped, which it clears, so repeated calls start only one game thread until
    * stop(true) runs. The timing fields are set before the thread starts, so the thread sees them
    * already set.
    */
   protected static void startLoop() {
      dialogDirty = true;
      if (loopStopped) {
         loopStopped = false;
         loadPaused = false;
         if (menuMusicPlaying) {
            playSound(184549634, false);
         }

         frameStartTime = System.currentTimeMillis();
         frameInterval = 1000L;
         gameThread = new Thread(canvas);
         gameThread.start();
      }

   }

   private static String readAppProperty(String name, String fallback) {
      String value = midlet.getAppProperty(name);
      // Missing properties give the caller's default. Present ones are trimmed of surrounding
      // whitespace.
      return value == null ? fallback : value.trim();
   }

   private static void startThread(final int i) {
      // threadIndex is one shared static, so a second call overwrites the index the first one
      // stored.
      threadIndex = i;
      threads[i] = new Thread(midlet);
      threads[i].start();
   }

   /**
    * Returns the slot used, or -1 once spriteCount reaches spriteCapacity. Slots are reused
    * lowest-first. state[0] controls which fields are stored: position at level 1 or more, and the
    * user value at 2 or more.
    */
   private static int addSprite(final int layer, final int id, final int x, final int y, final int direction, final int state, final int param, final int seconds) {
      if (spriteCount >= spriteCapacity) {
         return -1;
      } else {
         Sprite2 sprite = null;

         int slot;
         for (slot = 0; slot < sprites.length; ++slot) {
            if (sprites[slot] == null) {
               sprite = new Sprite2(id);
               sprites[slot] = sprite;
               ++spriteCount;
               break;
            }
         }

         short tier;
         if ((tier = sprite.state[0]) >= 1) {
            sprite.state[11] = (short) x;
            sprite.state[12] = (short) y;
         }

         if (tier >= 2) {
            sprite.state[17] = (short) direction;
         }

         sprite.state[3] = (short) state;
         sprite.state[4] = (short) param;
         sprite.state[5] = (short) seconds;
         // state[2] is the layer bucket. It must be set before markSorted, which reads it to
         // update indexTable.
         sprite.state[2] = (short) layer;
         sprite.refresh();
         sprite.onEvent(0);
         // Active is added before sorted, so the new sprite is in activeIndices whether or not it
         // qualifies for the sorted list.
         markActive(slot);
         markSorted(slot);
         return slot;
      }
   }

   /**
    * Empty slots are ignored, so removing a slot twice does nothing.
    */
   private static void removeSprite(int id) {
      if (sprites[id] == null) {
         return;
      }

      // Both index arrays are cleared before the slot is nulled, because the unmark methods read
      // sprites[id].
      unmarkActive(id);
      unmarkSorted(id);
      --spriteCount;
      // Stale references to this slot are reset to -1 so later code does not reach a freed or
      // reused sprite.
      if (cameraSprite == id) {
         cameraSprite = -1;
      }

      if (controlledSprite == id) {
         controlledSprite = -1;
      }

      sprites[id] = null;
   }

   private static void markActive(int slot) {
      Sprite2 sprite = sprites[slot];
      // Flag 128 prevents a duplicate entry. The sprite is appended and its back-index stored in
      // state[1].
      if ((sprite.flags & 128) == 0) {
         activeIndices[activeCount] = (short) slot;
         sprite.state[1] = (short) activeCount;
         ++activeCount;
         sprite.flags |= 128;
      }
   }

   private static void unmarkActive(int slot) {
      Sprite2 sprite = sprites[slot];
      if ((sprite.flags & 128) != 0) {
         int index = sprite.state[1];
         sprite.state[1] = -1;
         sprite.flags &= -129;

         // Later entries shift down one place, and each moved sprite's state[1] is fixed. This
         // keeps update order but costs time proportional to activeCount.
         for (int i = index + 1; i < activeCount; ++i) {
            short moved = activeIndices[i];
            sprites[moved].state[1] = (short) (i - 1);
            activeIndices[i - 1] = moved;
         }

         --activeCount;
      }

   }

   private static void markSorted(final int index) {
      final Sprite2 s = sprites[index];
      // A sprite is sorted only when sortKeyIndex is set, state[0] is at least 1, and flag 256
      // shows it is not already in the list.
      if (sortKeyIndex >= 0 && s.state[0] >= 1 && (s.flags & 256) == 0) {
         // increment bucket counts for layer table
         for (int i = s.state[2] + 1; i <= spriteLayerCount; i++) {
            indexTable[i]++;
         }
         // append to sorted array, then move into place
         sortedIndices[sortedCount] = (short) index;
         s.state[10] = (short) sortedCount;
         sortedCount++;
         // The sprite is appended at the end and then moved toward the start to its sorted place.
         resortSprite(index, false);
         s.flags |= 256;
      }
   }

   private static void unmarkSorted(final int index) {
      final Sprite2 s = sprites[index];
      if ((s.flags & 256) != 0) {
         // Undoes markSorted's prefix update for the same layer range. This relies on state[2]
         // being unchanged since insertion.
         for (int i = s.state[2] + 1; i <= spriteLayerCount; i++) {
            indexTable[i]--;
         }
         int out = s.state[10];
         s.state[10] = -1;
         s.flags &= -257;
         // shift left
         for (int i = out + 1; i < sortedCount; i++) {
            final int move = sortedIndices[i];
            sprites[move].state[10] = (short) (i - 1);
            sortedIndices[i - 1] = (short) move;
         }
         sortedCount--;
      }
   }

   /**
    * One pass of insertion sort for a single sprite. up moves it toward the end, otherwise toward
    * the start. It stops at the first neighbour already in order, so equal keys keep their order.
    */
   private static void resortSprite(final int index, final boolean up) {
      final Sprite2 s = sprites[index];
      int pos = s.state[10];
      final int layer = s.state[2];
      final int key = s.state[sortKeyIndex];
      if (up) {
         // move toward end
         int otherSlot;
         int otherPos;
         while (true) {
            if (pos >= sortedCount - 1) {
               break;
            }
            otherPos = pos + 1;
            otherSlot = sortedIndices[otherPos];
            final Sprite2 other = sprites[otherSlot];
            final int otherLayer = other.state[2];
            // Order is by layer id first, then by the state[sortKeyIndex] key within the same
            // layer.
            if (layer == otherLayer ? key <= other.state[sortKeyIndex] : layer < otherLayer) {
               break;
            }
            // Each neighbour that passes is shifted back one place with its index updated. The
            // moving sprite is written once at the end.
            sortedIndices[pos] = (short) otherSlot;
            other.state[10] = (short) pos;
            pos++;
         }
      } else {
         int otherPos;
         int otherSlot;
         // move toward start
         while (pos > 0) {
            otherPos = pos - 1;
            otherSlot = sortedIndices[otherPos];
            final Sprite2 other = sprites[otherSlot];
            final int otherLayer = other.state[2];
            if (layer == otherLayer ? key >= other.state[sortKeyIndex] : layer > otherLayer) {
               break;
            }
            sortedIndices[pos] = (short) otherSlot;
            other.state[10] = (short) pos;
            pos--;
         }
      }
      // The sprite takes the position where the scan stopped.
      sortedIndices[pos] = (short) index;
      s.state[10] = (short) pos;
   }

   /**
    * Sends event only to sprites with flag 2 set. scope 0 targets slot args. scope 1 matches group
    * == args, scope 2 matches state[0] == args, and scope 3 sends to all, each in activeIndices
    * order.
    */
   private static void notifySprites(final int event, final int scope, final int args) {
      Sprite2 s;
      switch (scope) {
         case 0:
            s = sprites[args];
            if ((s.flags & 2) != 0) {
               s.onEvent(event);
            }
            return;
         case 1:
            for (int i = 0; i < activeCount; i++) {
               final short si = activeIndices[i];
               s = sprites[si];
               if ((s.flags & 2) != 0 && s.group == args) {
                  s.onEvent(event);
               }
            }
            return;
         case 2:
            for (int i = 0; i < activeCount; i++) {
               final short si = activeIndices[i];
               s = sprites[si];
               if ((s.flags & 2) != 0 && s.state != null && s.state[0] == args) {
                  s.onEvent(event);
               }
            }
            return;
         case 3:
            for (int i = 0; i < activeCount; i++) {
               final short si = activeIndices[i];
               s = sprites[si];
               if ((s.flags & 2) != 0) {
                  s.onEvent(event);
               }
            }
            return;
         case 4:
            // Scope 4 runs only when sprite args has flag 67108864. It then targets sprites with
            // both 134217728 and 2 set whose state[41] equals args.
            if ((sprites[args].flags & 67108864) != 0) {
               for (int i = 0; i < activeCount; i++) {
                  final short si = activeIndices[i];
                  s = sprites[si];
                  if ((s.flags & 134217730) == 134217730
                          && s.state[41] == args) {
                     s.onEvent(event);
                  }
               }
            }
            return;
      }
   }

   private static void updateSprites(final int dtMs) {
      refreshVisibleSprites(false);

      // Keys: bits that went down and bits that went up since the last update
      final int down = downKeys;
      // Operator order gives latchedKeys | ((down ^ last) & down), the bits that just went down.
      // For example, last 0110 and down 0011 give 0001 as pressed and 0100 as released.
      pressedKeys = latchedKeys | (down ^ keyStateLast) & down;
      // Same XOR, masked with ~down, gives the bits that just went up. latchedKeys is added to
      // both, and both are then cleared.
      releasedKeys = latchedKeys | (down ^ keyStateLast) & ~down;
      keyStateLast = down;
      recentKeys = 0;
      latchedKeys = 0;
      if ((pressedKeys != 0 || releasedKeys != 0) && controlledSprite >= 0) {
         final Sprite2 s = sprites[controlledSprite];
         if ((s.flags & 2) != 0) {
            // Walks bits 16 through 0x1000000 (21 bits). Presses send events 3 to 23, and releases
            // send 24 to 44.
            int bit = 16;
            int evBase = 0;
            while (bit <= 0x1000000) {
               if ((pressedKeys & bit) != 0) {
                  s.onEvent(3 + evBase);
               }
               if ((releasedKeys & bit) != 0) {
                  s.onEvent(24 + evBase);
               }
               bit <<= 1;
               evBase++;
            }

            int leftMask = 65600;
            int rightMask = 16416;
            int upMask = 262400;
            int downMask = 4224;
            // diagonalKeys adds more bits to each direction group.
            if (diagonalKeys) {
               leftMask |= 0x82000;
               rightMask = 0x4020 | 0x20800;
               upMask |= 0xa0000;
               downMask = 14464;
            }

            final int horizontalMask = leftMask | rightMask;
            final int verticalMask = upMask | downMask;
            final int directionMask = horizontalMask | verticalMask;

            if ((pressedKeys & leftMask) != 0) {
               s.onEvent(46);
            } else if ((releasedKeys & leftMask) != 0 && (down & leftMask) == 0 && (down & rightMask) != 0) {
               s.onEvent(47);
            }

            if ((pressedKeys & rightMask) != 0) {
               s.onEvent(47);
            } else if ((releasedKeys & rightMask) != 0 && (down & rightMask) == 0 && (down & leftMask) != 0) {
               s.onEvent(46);
            }

            if ((pressedKeys & upMask) != 0) {
               s.onEvent(48);
            } else if ((releasedKeys & upMask) != 0 && (down & upMask) == 0 && (down & downMask) != 0) {
               s.onEvent(49);
            }

            if ((pressedKeys & downMask) != 0) {
               s.onEvent(49);
            } else if ((releasedKeys & downMask) != 0 && (down & downMask) == 0 && (down & upMask) != 0) {
               s.onEvent(48);
            }

            // While choiceIndex matches defaultChoice or keyDown, these keys advance the message.
            // If that closes the dialog, event 125 goes to every flagged sprite.
            if ((pressedKeys & 4224) != 0) {
               if (choiceIndex == defaultChoice || choiceIndex == keyDown) {
                  advanceMessage();
                  if (!isDialogOpen) {
                     notifySprites(125, 3, 0);
                  }
               }
            }
            if ((pressedKeys & 16777232) != 0) {
               if (choiceIndex == defaultChoice || choiceIndex == keyDown) {
                  advanceMessage();
                  if (!isDialogOpen) {
                     notifySprites(125, 3, 0);
                  }
               } else {
                  // With another choice selected, the key instead sends event 45 to the focused
                  // sprite.
                  s.onEvent(45);
               }
            }

            // Summary events: 54, 55 and 53 when any horizontal, vertical or direction bit is
            // pressed. 51, 52 and 50 when one of a group is released and none of that group is
            // still held.
            if ((pressedKeys & horizontalMask) != 0) {
               s.onEvent(54);
            }
            if ((releasedKeys & horizontalMask) != 0 && (down & horizontalMask) == 0) {
               s.onEvent(51);
            }
            if ((pressedKeys & verticalMask) != 0) {
               s.onEvent(55);
            }
            if ((releasedKeys & verticalMask) != 0 && (down & verticalMask) == 0) {
               s.onEvent(52);
            }
            if ((pressedKeys & directionMask) != 0) {
               s.onEvent(53);
            }
            if ((releasedKeys & directionMask) != 0 && (down & directionMask) == 0) {
               s.onEvent(50);
            }
         }
      }

      for (int i = 0; i < activeCount; i++) {
         final short slot = activeIndices[i];
         Sprite2 s = sprites[slot];
         // Flag 0x20 is consumed and flag 64 set, so each requested tick runs once and marks the
         // sprite for the script step below.
         if ((s.flags & 2) != 0 && (s.flags & 0x20) != 0) {
            s.flags = (s.flags & -33) | 64;
            s.onTimer();
            s.refresh();
         }
      }

      short lastY = 0;
      for (int i = 0; i < activeCount; i++) {
         final short slot = activeIndices[i];
         final Sprite2 s = sprites[slot];
         if ((s.flags & 2) != 0) {
            // lastY keeps this sprite's sort key before act(), so a change made during act() can
            // be detected.
            if ((s.flags & 256) != 0) {
               lastY = s.state[sortKeyIndex];
            }
            if ((s.flags & 64) != 0) {
               runScript(slot, s);
            }
            s.act(slot, dtMs);
            if ((s.flags & 256) != 0) {
               final short ny = s.state[sortKeyIndex];
               if (lastY != ny) {
                  // Only a sprite whose key changed is re-sorted. It moves toward the end if the
                  // key grew and toward the start if it shrank.
                  resortSprite(slot, ny > lastY);
               }
            }
         }
         if ((s.flags & 12) == 12) {
            s.sprite.advance(dtMs);
            if ((s.flags & 0x80000000) != 0 && s.sprite.isFinished()) {
               s.onEvent(57);
               s.flags &= 0x7fffffff;
            }
         }
      }

      frameCount++;

      // Process queued spawns and removals
      if (spawnQueueLength > 0) {
         // Entries are taken from the end, so the newest is applied first. This runs after the
         // loops above, so activeIndices does not shift while they iterate.
         while (spawnQueueLength > 0) {
            spawnQueueLength -= 8;
            final int idx = spawnQueueLength;
            final short op = spawnQueue[idx + 1];
            // A negative op means removal, with the target slot stored in field 4. Otherwise
            // fields 0 and 2 to 7 are the layer, position, direction, state, param and seconds for
            // addSprite.
            if (op >= 0) {
               addSprite(spawnQueue[idx + 0], op, spawnQueue[idx + 2], spawnQueue[idx + 3],
                       spawnQueue[idx + 4], spawnQueue[idx + 5], spawnQueue[idx + 6], spawnQueue[idx + 7]);
            } else {
               removeSprite(spawnQueue[idx + 4]);
            }
         }
      }
   }

    /*
     * Runs a small bytecode interpreter for one actor: runScript walks the actor's call stack from the
     * top depth down to depth 0, and for each block it runs only the segments whose visit bits are
     * set, clearing each bit as it goes. Each segment is a range of instruction positions, and the
     * opcodes write actor registers and flag bits, drive the actor's Sprite, move the camera, start
     * dialogs and edit shared lists. The program counter instrPos/instrEnd, conditionResult and the
     * random roll in rollBound/randomRoll are static fields, so branch state carries from one opcode to
     * the next. Block jumps, calls and returns are only recorded in pendingAction and take effect
     * after every segment has run.
     */
    

    private static boolean lookAheadEnabled;
    /**
     * Shared program counter for the current segment: jump opcodes add their distance to instrPos,
     * and the loop then adds one more, so a jump lands distance + 1 positions ahead.
     */
    private static int instrPos;
    private static int instrEnd;
    private static int cameraSnapMode = 0;
    private static Player player;
    public static int tileSize;
    private static int resultTitleId;
    private static int resultTextId;
    private static int boxY;
    private static int boxX;
    private static int boxHeight;
    private static int boxWidth;
    private static String scriptMessage;

    /**
     * Runs the script segments of the actor whose trigger bits are set, then applies
     * any block change the script requested.
     */
    private static void runScript(int id, Sprite2 actor) {
        // Clears bit 6 (value 64) of the actor flags at the start of every run, before any opcode
        // can set or test it.
        actor.flags &= 0xffffffbf;
        // Runs blocks from the innermost call (stackDepth) out to depth 0, so a called block's
        // segments run before the blocks of the callers below it in the same pass.
        for (int depth = actor.stackDepth; depth >= 0; depth--) {
            byte block = actor.callStack[depth];
            // blockOffsets[block] and blockOffsets[block + 1] bound the segment indices of a
            // block, so blockOffsets needs one more entry than there are blocks.
            int index = actor.blockOffsets[block];
            short end = actor.blockOffsets[block + 1];
            for (; index < end; index++) {
                int segId;
                // The low 8 bits of the segment id pick a bit in eventBits: id 19 gives byte 19 >>
                // 3 = 2 and mask 1 << (19 & 7) = 8.
                int byteIdx = (segId = actor.segmentIds[index] & 255) >> 3;
                int bitMask = 1 << (segId & 7);
                // A segment runs only while its visit bit is set, and the bit is cleared before it
                // runs, so one setting triggers one run.
                if ((actor.eventBits[byteIdx] & bitMask) != 0) {
                    actor.eventBits[byteIdx] &= ~bitMask;
                    // segmentOffsets[index] to segmentOffsets[index + 1] is the segment's
                    // instruction range, so segmentOffsets also needs one entry past the last
                    // segment.
                    instrPos = actor.segmentOffsets[index];
                    instrEnd = actor.segmentOffsets[index + 1];
                    short link;
                    // A non-negative link makes the segment conditional on the actor subState:
                    // subState & 31 picks byte (subState >> 3) and bit (subState & 7) at linkBits[link +
                    // byte]. For subState 13 that is byte 1, bit 5. With the bit set the segment
                    // runs and index moves past the following segments with the same id; with it
                    // clear the segment is skipped.
                    if ((link = actor.segmentLinks[index]) >= 0) {
                        int cursor;
                        int linkByte = (cursor = actor.subState & 31) >> 3;
                        if ((actor.linkBits[link + linkByte] & 1 << (cursor & 7)) != 0) {
                            // skip the remaining segments with the same id
                            for (; index + 1 < end && actor.segmentIds[index + 1] == segId; index++) {
                            }
                        } else {
                            // Makes the instruction range empty, so the while loop below runs
                            // nothing for this segment.
                            instrPos = instrEnd;
                        }
                    }
                    // Re-reads instrPos on every pass because jump opcodes change it; each opcode
                    // is followed by instrPos++, so one position holds exactly one instruction.
                    while (instrPos < instrEnd) {
                        // opcodes and operands are parallel arrays indexed by instruction
                        // position; the operand is the offset in codeBytes where the instruction's
                        // arguments begin. Later reads in a case pass -1 and continue from the
                        // shared cursor Sprite2.bytePos, which case 46 also advances directly
                        // between calls.
                        byte opcode = actor.opcodes[instrPos];
                        byte[] codeBytes = actor.codeBytes;
                        short operand = actor.operands[instrPos];
                        // Opcodes with no case here (such as 3, 4, 8, 13 and 18) do nothing except
                        // advance instrPos.
                        switch (opcode) {
                            case 0:
                                queueSpawn(actor, codeBytes, operand);
                                break;
                            case 1: {
                                queueSpawn(actor, codeBytes, operand);
                                // Stores the record and then reads one more value into slot 0 of
                                // the newest spawnQueue frame. This needs an earlier opcode 2:
                                // with spawnQueueLength below 8 the index is negative and the array access
                                // throws.
                                int value = actor.readValue(codeBytes, -1, false);
                                spawnQueue[spawnQueueLength - 8] = (short)value;
                                break;
                            }
                            // Pushes a frame that records -1 in slot 1 and the running actor id in
                            // slot 4; the other six slots keep whatever the array held before.
                            case 2:
                                spawnQueue[spawnQueueLength + 1] = -1;
                                spawnQueue[spawnQueueLength + 4] = (short)id;
                                spawnQueueLength += 8;
                                break;
                            case 5:
                                // The kind sits at bit 16 and above and the target block in the
                                // low byte: 131072 is kind 2 (jump), and 196608 in case 6 is kind
                                // 3 (call). A later opcode in the same run overwrites an earlier
                                // one, and only the last one is applied after the loop.
                                actor.pendingAction = 131072 | actor.readValue(codeBytes, operand, false);
                                break;
                            case 6:
                                actor.pendingAction = 196608 | actor.readValue(codeBytes, operand, false);
                                break;
                            case 7: {
                                int value = actor.readValue(codeBytes, operand, false);
                                // A return (kind 4, 262144) is recorded only when there is a
                                // caller; at depth 0 the same request becomes a plain jump to the
                                // given block.
                                if (actor.stackDepth > 0) {
                                    actor.pendingAction = 262144 | value;
                                } else {
                                    actor.pendingAction = 131072 | value;
                                }
                                break;
                            }
                            case 9: {
                                int pos = operand;
                                // The first byte selects the destination: non-negative bytes index
                                // the actor registers, and negative ones index globals, so slot -3
                                // writes globals[2]. The word after it is the stored value.
                                byte slot = codeBytes[pos++];
                                int read = actor.readWord(codeBytes, pos, true);
                                if (slot >= 0) {
                                    actor.state[slot] = (short)read;
                                } else {
                                    globals[-slot - 1] = (short)read;
                                }
                                break;
                            }
                            case 10:
                                // Unlike the pending block change, enterSubState takes effect immediately.
                                actor.enterSubState(actor.readValue(codeBytes, operand, false));
                                break;
                            case 11: {
                                // Sends code and value to notifySprites with mode 1; case 12 uses
                                // mode 4 and passes the running actor's id instead.
                                notifySprites(actor.readValue(codeBytes, operand, false), 1, actor.readValue(codeBytes, -1, false));
                                break;
                            }
                            case 12:
                                notifySprites(actor.readValue(codeBytes, operand, false), 4, id);
                                break;
                            case 14: {
                                int value = actor.readValue(codeBytes, operand, false);
                                // Sets bit 2 (value 4) of the actor flags for any non-zero value
                                // and clears it for zero.
                                if (value != 0) {
                                    actor.flags |= 4;
                                } else {
                                    actor.flags &= -5;
                                }
                                break;
                            }
                            case 15: {
                                int column = actor.readValue(codeBytes, operand, false);
                                int row = actor.readValue(codeBytes, -1, false);
                                Sprite spr;
                                // Creates the actor's Sprite on first use, so later sprite opcodes
                                // can rely on it once case 15 has run.
                                if ((spr = actor.sprite) == null) {
                                    spr = new Sprite();
                                    actor.sprite = spr;
                                }
                                spr.setSpriteSet(column, row);
                                short direction = 0;
                                // Register 17 is read only when register 0 is at least 2; its bit
                                // 0 (set by a negative value in case 19) starts the sprite with
                                // flag 2 rather than 0.
                                if (actor.state[0] >= 2) {
                                    direction = actor.state[17];
                                }
                                spr.start(0, true, (direction & 1) != 0 ? 2 : 0);
                                // Bit 3 (value 8) of the actor flags mirrors whether the sprite is
                                // visible after it starts.
                                if (spr.isVisible()) {
                                    actor.flags |= 8;
                                } else {
                                    actor.flags &= -9;
                                }
                                break;
                            }
                            case 16: {
                                // Assumes the sprite already exists (normally created by case 15);
                                // a null sprite here throws. The third value, when non-zero,
                                // reverses playback after start.
                                Sprite spr = actor.sprite;
                                int frame = actor.readValue(codeBytes, operand, false);
                                int looping = actor.readValue(codeBytes, -1, false);
                                int reversed = actor.readValue(codeBytes, -1, false);
                                spr.start(frame, looping != 0, spr.flags);
                                if (reversed != 0) {
                                    spr.reverse();
                                }
                                actor.flags |= Integer.MIN_VALUE;
                                break;
                            }
                            case 17: {
                                int offset = actor.readValue(codeBytes, operand, false);
                                Sprite spr = actor.sprite;
                                // Calls setFrameOffset and sets the top flag bit only when the
                                // offset actually changes, so repeating the same value does
                                // nothing.
                                if (offset != spr.frameOffset) {
                                    spr.setFrameOffset(offset);
                                    actor.flags |= Integer.MIN_VALUE;
                                }
                                break;
                            }
                            case 19: {
                                int value;
                                // Bits 0 and 1 of register 17 act as one signed value: positive
                                // sets bit 1 and clears bit 0 with sprite flags 0; negative sets
                                // bit 0 and clears bit 1 with sprite flags 2; zero clears both (-4
                                // is ~3).
                                if ((value = actor.readValue(codeBytes, operand, true)) > 0) {
                                    actor.state[17] |= 2;
                                    actor.state[17] &= -2;
                                    if (actor.sprite != null) {
                                        actor.sprite.setFlags(0);
                                    }
                                } else if (value < 0) {
                                    actor.state[17] |= 1;
                                    actor.state[17] &= -3;
                                    if (actor.sprite != null) {
                                        actor.sprite.setFlags(2);
                                    }
                                } else {
                                    actor.state[17] &= -4;
                                }
                                // Recomputes the step only for the actor that opcode 27 made
                                // current, so other actors' direction changes leave it alone.
                                if (cameraSprite == id) {
                                    updateLookAhead(id);
                                }
                                break;
                            }
                            case 20: {
                                int value;
                                // Bits 2 and 3 of register 17 work the same way on the second
                                // axis: positive sets value 8, negative sets value 4, and zero
                                // clears both (-13 is ~12).
                                if ((value = actor.readValue(codeBytes, operand, true)) > 0) {
                                    actor.state[17] |= 8;
                                    actor.state[17] &= -5;
                                } else if (value < 0) {
                                    actor.state[17] |= 4;
                                    actor.state[17] &= -9;
                                } else {
                                    actor.state[17] &= -13;
                                }
                                if (cameraSprite == id) {
                                    updateLookAhead(id);
                                }
                                break;
                            }
                            case 21:
                                setXVelocity(actor, codeBytes, operand);
                                break;
                            case 22:
                                setYVelocity(actor, codeBytes, operand);
                                break;
                            case 24: {
                                int value = actor.readValue(codeBytes, operand, true);
                                short flagsNow = actor.state[17];
                                // Zero updates both axes; a non-zero value updates the horizontal
                                // axis only while bit 0 or 1 of register 17 is set and the
                                // vertical axis only while bit 2 or 3 is set.
                                if (value == 0 || (flagsNow & 3) != 0) {
                                    setXVelocity(actor, codeBytes, operand);
                                }
                                if (value != 0 && (flagsNow & 12) == 0) {
                                    break;
                                }
                                setYVelocity(actor, codeBytes, operand);
                                break;
                            }
                            case 25:
                                applyMotion(actor, codeBytes, operand);
                                break;
                            case 26: {
                                applyMotion(actor, codeBytes, operand);
                                int first = actor.readWord(codeBytes, -1, true);
                                // Register 26 is halved and used as the divisor; a move of one
                                // step uses 1.
                                short scale = actor.state[26];
                                int fixed = first << 16;
                                int half = scale > 1 ? scale >> 1 : 1;
                                int speed;
                                // Works in 16.16 fixed point: speed is first / half and accel is
                                // that divided by half again. With first 3 and register 26 equal
                                // to 8, half is 4, speed = 196608 / 4 = 49152 and accel = 12288.
                                // The negated speed is split into registers 20 and 23 as -1 and
                                // 16384 (-65536 + 16384 = -49152), and accel into registers 29 and
                                // 30 as 0 and 12288.
                                int accel = (speed = fixed / half) / half;
                                int negSpeed = -speed;
                                actor.state[20] = (short)(negSpeed >> 16);
                                actor.state[23] = (short)negSpeed;
                                actor.state[29] = (short)(accel >> 16);
                                actor.state[30] = (short)accel;
                                // Sets flag bits 11 and 14 (2048 + 16384).
                                actor.flags |= 18432;
                                break;
                            }
                            case 27: {
                                int value = actor.readValue(codeBytes, operand, false);
                                boolean lookAhead = actor.readValue(codeBytes, -1, false) != 0;
                                int snap = value != 0 ? 1 : 0;
                                cameraSprite = id;
                                Sprite2 other = sprites[id];
                                // A non-zero first value holds cameraSnapMode at 1 while the camera
                                // scrolls to the actor's registers 11 and 12. cameraSnapMode goes back
                                // to 0 only if the second value is also non-zero; otherwise it
                                // stays 1.
                                if (snap != 0) {
                                    cameraSnapMode = 1;
                                }
                                centerCamera(other.state[11], other.state[12], 0);
                                if (snap != 0 && lookAhead) {
                                    cameraSnapMode = 0;
                                }
                                // The second value also becomes the look-ahead switch before the
                                // step is recomputed for the newly current actor.
                                lookAheadEnabled = lookAhead;
                                updateLookAhead(cameraSprite);
                                break;
                            }
                            case 28: {
                                actor.readValue(codeBytes, operand, false);
                                actor.readValue(codeBytes, -1, false);
                                actor.readValue(codeBytes, -1, false);
                                break;
                            }
                            case 29: {
                                actor.readValue(codeBytes, operand, false);
                                break;
                            }
                            case 30: {
                                // controlledSprite becomes the running actor's id for a non-zero value
                                // and -1 otherwise.
                                if (actor.readValue(codeBytes, operand, false) != 0) {
                                    controlledSprite = id;
                                } else {
                                    controlledSprite = -1;
                                }
                                break;
                            }
                            case 31: {
                                diagonalKeys = actor.readValue(codeBytes, operand, false) != 0;
                                break;
                            }
                            case 32:
                                actor.timerMs = actor.readWord(codeBytes, operand, false);
                                break;
                            case 33: {
                                byte slot;
                                // Takes the raw argument byte as the sort key register; a negative byte leaves
                                // sortKeyIndex unchanged.
                                if ((slot = codeBytes[operand]) >= 0) {
                                    sortKeyIndex = slot;
                                }
                                break;
                            }
                            case 34: {
                                // The product is split like an 8.8 fixed-point value into the
                                // whole part (register 24) and the fraction scaled up to 16 bits
                                // (register 25). For example, a product of 384 gives 1 and (128 <<
                                // 8) = 32768, which is 1.5. Bit 30 of the flags records whether
                                // the product is non-zero.
                                int product = actor.readValue(codeBytes, operand, false) * tileSize;
                                actor.state[24] = (short)(product >> 8);
                                actor.state[25] = (short)((product & 255) << 8);
                                if (product != 0) {
                                    actor.flags |= 1073741824;
                                } else {
                                    actor.flags &= -1073741825;
                                }
                                break;
                            }
                            case 35: {
                                // Fills registers 6 to 9 in order; the first two words are read
                                // with the true variant of readWord and the last two with false.
                                int first = actor.readWord(codeBytes, operand, true);
                                int second = actor.readWord(codeBytes, -1, true);
                                int third = actor.readWord(codeBytes, -1, false);
                                int fourth = actor.readWord(codeBytes, -1, false);
                                actor.state[6] = (short)first;
                                actor.state[7] = (short)second;
                                actor.state[8] = (short)third;
                                actor.state[9] = (short)fourth;
                                break;
                            }
                            case 36: {
                                int value = actor.readValue(codeBytes, operand, false);
                                actor.readValue(codeBytes, -1, false);
                                // Bit 19 (524288) of the flags follows whether the first value is
                                // non-zero.
                                if (value != 0) {
                                    actor.flags |= 524288;
                                } else {
                                    actor.flags &= -524289;
                                }
                                break;
                            }
                            case 37: {
                                int value;
                                // Only 0 or 1 are accepted: both set bit 20, and 1 also sets bit
                                // 21. Any other value clears bits 20 to 22 (-7340033 is
                                // ~0x700000). A value of 0 does not clear a bit 21 left by an
                                // earlier 1.
                                if ((value = actor.readValue(codeBytes, operand, true)) >= 0 && value < 2) {
                                    actor.flags |= 1048576;
                                    if (value == 1) {
                                        actor.flags |= 2097152;
                                    }
                                } else {
                                    actor.flags &= -7340033;
                                }
                                break;
                            }
                            case 38: {
                                int value;
                                // Same rule one group higher: bit 23 for 0 or 1, bit 24 only for
                                // 1, and bits 23 to 25 cleared (~0x3800000) for anything else.
                                if ((value = actor.readValue(codeBytes, operand, true)) >= 0 && value < 2) {
                                    actor.flags |= 8388608;
                                    if (value == 1) {
                                        actor.flags |= 16777216;
                                    }
                                } else {
                                    actor.flags &= -58720257;
                                }
                                break;
                            }
                            case 39: {
                                int value;
                                // A non-negative value goes into register 31, clears the group
                                // masks in registers 32 to 36 and sets bit 15. A negative value
                                // clears bits 15 to 18 (~0x78000), which also drops the group
                                // flags that case 40 sets.
                                if ((value = actor.readValue(codeBytes, operand, true)) >= 0) {
                                    actor.state[31] = (short)value;
                                    for (int reg = 32; reg <= 36; reg++) {
                                        actor.state[reg] = 0;
                                    }
                                    actor.flags |= 32768;
                                } else {
                                    actor.flags &= -491521;
                                }
                                break;
                            }
                            case 40: {
                                int bit = actor.readValue(codeBytes, operand, true);
                                int group;
                                // group selects a mask register 32 + group for groups 0 to 4;
                                // larger group numbers are ignored. A non-negative bit adds
                                // 1 << bit to the mask, and a negative bit clears the whole
                                // mask.
                                if ((group = actor.readValue(codeBytes, -1, false)) < 5) {
                                    if (bit >= 0) {
                                        actor.state[group + 32] |= (short)(1 << bit);
                                        // Groups 0 to 2 share flag bit 16. Group 3 sets bit 17,
                                        // group 4 sets bit 18, and both move the sprite to layer 1
                                        // and reset register 37 to -1. Group 3 does not check for
                                        // a null sprite, while group 4 does.
                                        if (group != 0 && group != 1 && group != 2) {
                                            if (group == 3) {
                                                actor.flags |= 131072;
                                                actor.sprite.setLayer(1);
                                                actor.state[37] = -1;
                                            } else if (group == 4) {
                                                actor.flags |= 262144;
                                                if (actor.sprite != null) {
                                                    actor.sprite.setLayer(1);
                                                    actor.state[37] = -1;
                                                }
                                            }
                                        } else {
                                            actor.flags |= 65536;
                                        }
                                    } else {
                                        // Clearing a group 0 to 2 mask drops the shared bit 16
                                        // only once registers 32, 33 and 34 are all zero.
                                        actor.state[group + 32] = 0;
                                        if (group != 0 && group != 1 && group != 2) {
                                            if (group == 3) {
                                                actor.flags &= -131073;
                                                actor.sprite.setLayer(-1);
                                                actor.state[37] = -1;
                                            } else if (group == 4) {
                                                actor.flags &= -262145;
                                                if (actor.sprite != null) {
                                                    actor.sprite.setLayer(-1);
                                                    actor.state[37] = -1;
                                                }
                                            }
                                        } else if (actor.state[32] == 0 && actor.state[33] == 0 && actor.state[34] == 0) {
                                            actor.flags &= -65537;
                                        }
                                    }
                                }
                                break;
                            }
                            case 41: {
                                byte slot;
                                // Stores the running actor's id, using the same slot rule as case
                                // 9: non-negative for a register, negative for globals[-slot - 1].
                                if ((slot = codeBytes[operand]) >= 0) {
                                    actor.state[slot] = (short)id;
                                } else {
                                    globals[-slot - 1] = (short)id;
                                }
                                break;
                            }
                            case 42: {
                                int value;
                                // Negative values skip attachObjects, so only non-negative targets
                                // are linked.
                                if ((value = actor.readValue(codeBytes, operand, true)) >= 0) {
                                    attachObjects(id, value);
                                }
                                break;
                            }
                            case 43: {
                                Sprite2 actorRef;
                                // Ignores its operand and acts on sprites[id]. Bit 27 marks a
                                // linked actor and register 41 holds its target id; the mark is
                                // cleared before the scan below, so this actor no longer counts as
                                // pointing at the target.
                                if (((actorRef = sprites[id]).flags & 134217728) != 0) {
                                    actorRef.flags &= -134217729;
                                    short targetId = actorRef.state[41];
                                    Sprite2 target;
                                    // When the target is itself linked onward (register 41 not
                                    // negative), only the target's bit 26 is cleared.
                                    if ((target = sprites[targetId]).state[41] >= 0) {
                                        target.flags &= -67108865;
                                    } else {
                                        // relink only when exactly one linked sprite points at the target
                                        int count = 0;
                                        short last = -1;
                                        // Counts the active, still-linked actors whose target is
                                        // the same sprite; the target's register 41 is set to the
                                        // one that remains only when exactly one does, and with
                                        // none or several it keeps its value.
                                        for (int slotIndex = 0; slotIndex < activeCount; slotIndex++) {
                                            short otherId = activeIndices[slotIndex];
                                            Sprite2 other;
                                            if (((other = sprites[otherId]).flags & 134217728) != 0) {
                                                if (other.state[41] == targetId) {
                                                    count++;
                                                    last = otherId;
                                                }
                                            }
                                        }
                                        if (count == 1) {
                                            target.state[41] = (short)last;
                                        }
                                    }
                                }
                                break;
                            }
                            case 44: {
                                int value;
                                // A negative value clears flag bit 29 and the mask in register 39;
                                // otherwise bit 29 is set and bit 1 << value is added, so value 3
                                // adds 8. Bits 16 and above are lost in the short cast.
                                if ((value = actor.readValue(codeBytes, operand, true)) < 0) {
                                    actor.flags &= -536870913;
                                    actor.state[39] = 0;
                                } else {
                                    actor.flags |= 536870912;
                                    actor.state[39] |= (short)(1 << value);
                                }
                                break;
                            }
                            case 45: {
                                int value;
                                // Non-negative values become a one-bit mask (2 gives 4), while a
                                // negative value is stored as it is, such as -1.
                                if ((value = actor.readValue(codeBytes, operand, true)) >= 0) {
                                    value = 1 << value;
                                }
                                actor.state[40] = (short)value;
                                break;
                            }
                            case 46: {
                                int run = 1;
                                int distance;
                                // Gives if/else-if chains: a negative distance starts a new chain
                                // by clearing conditionResult. While the result is false the test
                                // runs and the jump is taken only when the test fails; once a test
                                // in the chain has passed, later tests jump without testing.
                                // Either way, a taken jump from position 10 with distance 3 lands
                                // on 14.
                                if ((distance = actor.readValue(codeBytes, operand, true)) < 0) {
                                    distance = -distance;
                                    conditionResult = false;
                                }
                                if (!conditionResult) {
                                    int varVal = actor.varValue(codeBytes[Sprite2.bytePos++]);
                                    int op = actor.readValue(codeBytes, -1, false);
                                    int word = actor.readWord(codeBytes, -1, true);
                                    // Compares a variable with a word using 0 ==, 1 !=, 2 >, 3 <,
                                    // 4 >= and 5 <=. Any other operator leaves the result false,
                                    // so the jump is taken.
                                    switch (op) {
                                        case 0:
                                            conditionResult = varVal == word;
                                            break;
                                        case 1:
                                            conditionResult = varVal != word;
                                            break;
                                        case 2:
                                            conditionResult = varVal > word;
                                            break;
                                        case 3:
                                            conditionResult = varVal < word;
                                            break;
                                        case 4:
                                            conditionResult = varVal >= word;
                                            break;
                                        case 5:
                                            conditionResult = varVal <= word;
                                            break;
                                    }
                                    run = !conditionResult ? 1 : 0;
                                }
                                if (run != 0) {
                                    instrPos += distance;
                                }
                                break;
                            }
                            case 47: {
                                // Jumps only when some test in the current chain passed, which
                                // skips the code that follows the matched branch.
                                if (conditionResult) {
                                    instrPos += actor.readValue(codeBytes, operand, true);
                                }
                                break;
                            }
                            case 48: {
                                int distance = actor.readValue(codeBytes, operand, true);
                                int bandWidth = actor.readValue(codeBytes, -1, false);
                                // a negative jump starts a new random roll
                                if (distance < 0) {
                                    distance = -distance;
                                    randomRoll = randomGen.nextInt() & 127;
                                    rollBound = 0;
                                }
                                // Each band covers [rollBound, rollBound + bandWidth), and the body
                                // falls through only when the roll lies inside it. With roll 50, a
                                // first band of 40 jumps (bound becomes 40), and a second band of
                                // 30 runs its body (40 <= 50 < 70, bound becomes 70). Once a band
                                // has matched, the roll is below rollBound, so every later band
                                // jumps.
                                if (randomRoll < rollBound || randomRoll >= rollBound + bandWidth) {
                                    instrPos += distance;
                                }
                                rollBound += bandWidth;
                                break;
                            }
                            case 49: {
                                // Jumps only when an earlier band already matched the roll, that
                                // is, when the roll is below the accumulated bound.
                                if (randomRoll < rollBound) {
                                    instrPos += actor.readValue(codeBytes, operand, true);
                                }
                                break;
                            }
                            case 50: {
                                int pos = operand;
                                // The slot byte follows the same rule as case 9: a negative slot
                                // writes globals[-slot - 1] instead of an actor register.
                                int slot = codeBytes[pos++];
                                int first = actor.readWord(codeBytes, pos, true);
                                int op = actor.readValue(codeBytes, -1, false);
                                int second = actor.readWord(codeBytes, -1, true);
                                short[] target = actor.state;
                                if (slot < 0) {
                                    slot = -slot - 1;
                                    target = globals;
                                }
                                // Operators 0 to 7 are +, -, *, /, %, &, | and ^, and the result
                                // is cut to a short, so 300 * 200 = 60000 is stored as -5536. An
                                // unknown operator leaves the slot unchanged.
                                switch (op) {
                                    case 0:
                                        target[slot] = (short)(first + second);
                                        break;
                                    case 1:
                                        target[slot] = (short)(first - second);
                                        break;
                                    case 2:
                                        target[slot] = (short)(first * second);
                                        break;
                                    case 3:
                                        // A zero second operand makes both division (3) and
                                        // remainder (4) throw ArithmeticException.
                                        target[slot] = (short)(first / second);
                                        break;
                                    case 4:
                                        target[slot] = (short)(first % second);
                                        break;
                                    case 5:
                                        target[slot] = (short)(first & second);
                                        break;
                                    case 6:
                                        target[slot] = (short)(first | second);
                                        break;
                                    case 7:
                                        target[slot] = (short)(first ^ second);
                                        break;
                                }
                                break;
                            }
                            case 51:
                                completeLevel(actor, codeBytes, operand);
                                break;
                            case 52:
                                // With actionType 2 it goes straight to state 44, with 43 as the
                                // following state; otherwise it fills the dialog fields first and
                                // uses 41 as the following state.
                                if (actionType == 2) {
                                    unloadLevel = true;
                                    nextScreen = 43;
                                    GameSettings.nextPlayState = 44;
                                } else {
                                    // When levelStage is 15, stageProgress[15] goes from 0 to 1 only
                                    // once and is never raised further; the dialog type is 3 and
                                    // save data is written before the state change.
                                    if (levelStage == 15) {
                                        if (stageProgress[15] == 0) {
                                            stageProgress[15]++;
                                        }
                                        resultTitleId = 570360143;
                                        resultTextId = 570360146;
                                        dialogType = 3;
                                        writeSaveData();
                                    } else {
                                        resultTitleId = 570360142;
                                        resultTextId = 570360144;
                                        dialogType = 1;
                                        // With featureFlags[2] set and actionType 0, enterState(34)
                                        // runs and the break leaves the case before unloadLevel
                                        // and the move to state 44.
                                        if (featureFlags[2] && actionType == 0) {
                                            enterState(34);
                                            break;
                                        }
                                    }
                                    unloadLevel = true;
                                    nextScreen = 41;
                                    GameSettings.nextPlayState = 44;
                                }
                                break;
                            case 53: {
                                int textOffset = actor.readValue(codeBytes, operand, false);
                                int align = actor.readValue(codeBytes, -1, false);
                                // Reads the text offset, the alignment and a count that is stored
                                // plus one; keys are reset and notifySprites(124, 3, 0) runs
                                // before the box is laid out.
                                int count = actor.readValue(codeBytes, -1, false) + 1;
                                resetKeys();
                                notifySprites(124, 3, 0);
                                int textId = textOffset + 570360089;
                                dialogDirty = true;
                                savedChoiceCount = count;
                                choiceIndex = (byte)count;
                                scriptMessage = loadString(textId);
                                // With a font height of 12, the full-width box is 12 * 3 + 6 = 42
                                // high and spans the screen width minus a border on each side. The
                                // one-line box in the else branch is 18 high, as wide as the text
                                // plus half a line, and centred on screenCenterX.
                                if (count == defaultChoice) {
                                    boxWidth = screenWidth;
                                    boxHeight = font.getLineHeight() * 3 + (font.getLineHeight() >> 1);
                                    boxWidth -= borderWidth << 1;
                                    boxX = borderWidth;
                                } else {
                                    boxHeight = font.getLineHeight() + (font.getLineHeight() >> 1);
                                    boxWidth = font.getStringWidth(scriptMessage) + (font.getLineHeight() >> 1);
                                    boxX = screenCenterX - (boxWidth >> 1);
                                }
                                // 0: bottom, 1: top, otherwise centred
                                boxY = 0 == align ? screenHeight - boxHeight - borderWidth : (1 == align ? borderWidth : screenHeight - boxHeight >> 1);
                                // In the centred case, the shift applies to the whole difference,
                                // (screenHeight - boxHeight) >> 1, so a 320-high screen and a
                                // 42-high box give boxY 139.
                                setBounds(boxX, boxY, boxWidth, boxHeight, 0);
                                showMessage(scriptMessage, null, null);
                                // Resets message progress after showMessage, so the new text
                                // starts from its beginning.
                                initialScroll = 0;
                                break;
                            }
                            case 56:
                                stopSound();
                                // Clears the selection after stopping sound, using -1 for no item.
                                musicIndex = -1;
                                break;
                            case 57: {
                                vibrate(actor.readWord(codeBytes, operand, false));
                                break;
                            }
                            case 58: {
                                int kind;
                                // A negative first value removes the running actor's id from
                                // barSprites, shifting the later entries down and lowering
                                // barCount for each removal.
                                if ((kind = actor.readValue(codeBytes, operand, true)) < 0) {
                                    for (int listIndex = 0; listIndex < barCount; listIndex++) {
                                        if (barSprites[listIndex] == id) {
                                            for (int shift = listIndex; shift < barCount - 1; shift++) {
                                                barSprites[shift] = barSprites[shift + 1];
                                            }
                                            barCount--;
                                            listIndex--;
                                        }
                                    }
                                } else {
                                    int barX = actor.readWord(codeBytes, -1, true);
                                    int barY = actor.readWord(codeBytes, -1, true);
                                    // Registers 44 to 46 are written only when there is room in
                                    // the list; with 10 entries already, neither the registers nor
                                    // the list change.
                                    if (barCount < 10) {
                                        Sprite2 other;
                                        (other = sprites[id]).state[44] = (short)kind;
                                        other.state[45] = (short)barX;
                                        other.state[46] = (short)barY;
                                        barSprites[barCount++] = (short)id;
                                    }
                                }
                                break;
                            }
                        }
                        // Runs after every opcode, including jumps, so a jump distance d lands on
                        // position + d + 1.
                        instrPos++;
                    }
                }
            }
        }
        // pending action: high half selects the kind, low byte the target block
        if (actor.pendingAction != 0) {
            // Block changes are applied only after the whole pass, so the current blocks finish
            // first. Kind 2 replaces the block at the current depth, and kind 3 pushes the new
            // block one level deeper; both restart at position 0. Kind 3 does not check
            // callStack's length.
            switch (actor.pendingAction >> 16) {
                case 2:
                    actor.callStack[actor.stackDepth] = (byte)actor.pendingAction;
                    actor.enterSubState(0);
                    break;
                case 3:
                    actor.stackDepth++;
                    actor.callStack[actor.stackDepth] = (byte)actor.pendingAction;
                    actor.enterSubState(0);
                    break;
                case 4:
                    // A return pops one level and puts the low byte in the caller's slot; it
                    // restarts at 0 only when that block differs from the one just left.
                    byte block = actor.callStack[actor.stackDepth];
                    actor.stackDepth--;
                    actor.callStack[actor.stackDepth] = (byte)actor.pendingAction;
                    if (actor.callStack[actor.stackDepth] != block) {
                        actor.enterSubState(0);
                    }
                    break;
            }
            // Cleared so each request is applied exactly once; a kind other than 2, 3 or 4 is
            // dropped without effect.
            actor.pendingAction = 0;
        }
    }

    /*
     * Runs the static core of a MIDP game: a table of Sprite2 objects, the subset of them kept active
     * near the camera, box collision and attachment between active objects, a scrolling camera over a
     * wrap-around tile buffer, key state, sound, vibration and resource loading. Control moves from
     * the camera to the objects: centerCamera sets a target, scrollCamera steps toward it and redraws
     * newly exposed tiles, and refreshVisibleSprites uses the camera position to switch objects on and
     * off. The collision routines only walk activeIndices and report through events fired on the Sprite2
     * plus the shared fields resolvedX, resolvedY, hitTypeMask and hitSideMask, which hold their
     * values until the next such call. All state is static, so every call shares one engine.
     */
    public static int lookAheadX;
    public static int lookAheadY;
    /**
     * Sector size and the last sector range seen; refreshVisibleSprites rescans the object table
     * only when that range changes.
     */
    private static int sectorWidth;
    private static int sectorHeight;
    private static int activeAreaWidth;
    private static int activeAreaHeight;
    private static int firstSectorX;
    private static int firstSectorY;
    private static int lastSectorX;
    private static int lastSectorY;
    /**
     * Output of collideObjects and clampToBounds: where the moving box may end up after blocking
     * or clamping.
     */
    public static int resolvedX;
    public static int resolvedY;
    /**
     * Hit results of the last collision call: one bit per other object's type (bit n for type n)
     * and side bits 1, 2, 4 and 8 for left, right, top and bottom.
     */
    private static int hitTypeMask;
    private static int hitSideMask;
    private static int maxScrollStep = 16;
    /**
     * Where the camera is heading; scrollCamera moves cameraX and cameraY toward these values.
     */
    private static int cameraTargetX = 0;
    private static int cameraTargetY = 0;
    /**
     * Size of the background buffer in 8-pixel tiles; map tile (tx, ty) is drawn at buffer tile
     * (tx % bufferTilesX, ty % bufferTilesY).
     */
    private static int bufferTilesX;
    private static int bufferTilesY;
    private static int cameraTileX;
    private static int cameraTileY;
    private static int bufferTileX;
    private static int bufferTileY;
    private static int lastTileX;
    private static int lastTileY;
    private static boolean vibrationEnabled;

    // Activates objects entering the area around the view and deactivates those leaving it.
    private static void refreshVisibleSprites(boolean force) {
        // The active area is centred on the view. For example, camera 100, activeAreaWidth 352 and
        // canvasWidth 176 give left 12; with sectorWidth 64 that is sectors 0 to 5.
        int left = cameraX - (activeAreaWidth - canvasWidth >> 1);
        int top = cameraY - (activeAreaHeight - canvasHeight >> 1);
        int sectorLeft = left / sectorWidth;
        int sectorTop = top / sectorHeight;
        int sectorRight = (left + activeAreaWidth) / sectorWidth;
        int sectorBottom = (top + activeAreaHeight) / sectorHeight;
        // Unless forced, the table is scanned only when the camera crosses into a different sector
        // range, which keeps the per-frame cost low.
        if (force || sectorLeft != firstSectorX || sectorTop != firstSectorY || sectorRight != lastSectorX || sectorBottom != lastSectorY) {
            firstSectorX = sectorLeft;
            firstSectorY = sectorTop;
            lastSectorX = sectorRight;
            lastSectorY = sectorBottom;
            // The bounds are snapped outward to whole sectors, and one more sector is added on the
            // right and bottom; in the example above maxX is 5 * 64 + 64 = 384.
            int minX = sectorLeft * sectorWidth;
            int minY = sectorTop * sectorHeight;
            int maxX = sectorRight * sectorWidth + sectorWidth;
            int maxY = sectorBottom * sectorHeight + sectorHeight;
            for (int index = 0; index < spriteCapacity; index++) {
                Sprite2 actor;
                if ((actor = sprites[index]) != null && actor.state[0] != 0) {
                    // Box in world coordinates: position plus box offset, extended by the box
                    // size.
                    int x1 = actor.state[11] + actor.state[6];
                    int y1 = actor.state[12] + actor.state[7];
                    int x2 = x1 + actor.state[8];
                    int y2 = y1 + actor.state[9];
                    // flag 0x80 marks an object that is currently active
                    if ((actor.flags & 0x80) != 0) {
                        // An active object is dropped only once its box lies fully outside the
                        // sector bounds, and an inactive one is added once any part overlaps, so a
                        // box on the edge stays in its current state.
                        if (x1 >= maxX || x2 < minX || y1 >= maxY || y2 < minY) {
                            unmarkActive(index);
                            unmarkSorted(index);
                        }
                    } else if (x1 < maxX && x2 >= minX && y1 < maxY && y2 >= minY) {
                        markActive(index);
                        markSorted(index);
                    }
                }
            }
        }
    }

    // Shifts the view a quarter screen in the direction the object faces.
    private static void updateLookAhead(int index) {
        Sprite2 actor = sprites[index];
        lookAheadX = 0;
        lookAheadY = 0;
        // Look-ahead applies only to objects whose state[0] is at least 2; otherwise both offsets
        // remain zero.
        if (lookAheadEnabled && actor.state[0] >= 2) {
            short direction;
            // Direction bit 2 shifts right and bit 1 left, and bit 2 wins when both are set. With
            // canvasWidth 176 the shift is 44 pixels.
            if (((direction = actor.state[17]) & 2) != 0) {
                lookAheadX = canvasWidth >> 2;
            } else if ((direction & 1) != 0) {
                lookAheadX = -(canvasWidth >> 2);
            }
            // Bit 8 shifts down and wins over bit 4 (up); the early return only skips the up
            // check.
            if ((direction & 8) != 0) {
                lookAheadY = canvasHeight >> 2;
                return;
            }
            if ((direction & 4) != 0) {
                lookAheadY = -(canvasHeight >> 2);
            }
        }
    }

    private static void resetKeys() {
        // Forgets the held keys and the keys of the last update, so no release event follows.
        downKeys = 0;
        keyStateLast = 0;
    }

    private static void setInputLocked(boolean locked) {
        // Locking also forgets held and latched keys, so a key still down when input is unlocked
        // counts only from its next press.
        keysLocked = locked;
        if (locked) {
            downKeys = 0;
            recentKeys = 0;
            latchedKeys = 0;
        }
    }

    private static void latchKeys(int mask) {
        // Moves the keys in mask pressed since the last update into latchedKeys and removes them
        // from the held keys, so a short press is still seen once; nothing changes while input is
        // locked.
        if (!keysLocked) {
            latchedKeys |= recentKeys & mask;
            downKeys &= ~mask;
        }
    }

    // Links two objects so that the second one carries the first.
    private static boolean attachObjects(int index, int otherIndex) {
        Sprite2 actor = sprites[index];
        Sprite2 other = sprites[otherIndex];
        // The first object must be neither carried (0x8000000) nor carrying (0x4000000), and the
        // second must not itself be carried, which keeps links one level deep.
        if ((actor.flags & 0xc000000) != 0) {
            return false;
        }
        if ((other.flags & 0x8000000) != 0) {
            return false;
        }
        actor.state[41] = (short) otherIndex;
        // A carrier that already has a rider gets -1 in state[41]; moveAttached then looks for its
        // riders by scanning the active objects.
        if ((other.flags & 0x4000000) != 0) {
            other.state[41] = -1;
        } else {
            other.state[41] = (short) index;
        }
        actor.flags |= 0x8000000;
        other.flags |= 0x4000000;
        return true;
    }

    public static void moveAttached(Sprite2 actor, int index, int dx, int dy) {
        short linked;
        // A non-negative link names one object, which is moved directly. A carried object's link
        // names its carrier, so calling this on a carried object moves the carrier.
        if ((linked = actor.state[41]) >= 0) {
            moveLinkedObject(sprites[linked], linked, dx, dy);
            return;
        }
        // With link -1, every active object that is carried and linked back to index is moved by
        // the same step.
        for (int k = 0; k < activeCount; k++) {
            short otherIndex = activeIndices[k];
            Sprite2 other;
            if (((other = sprites[otherIndex]).flags & 0x8000000) != 0 && other.state[41] == index) {
                moveLinkedObject(other, otherIndex, dx, dy);
            }
        }
    }

    // Moves an object by the given step, then restores its own speed and flags.
    private static void moveLinkedObject(Sprite2 actor, int index, int dx, int dy) {
        int savedTimeScale = frameTimeScale;
        int savedFlags = actor.flags;
        // Each axis packs a 32-bit value, with the whole part in the high half and the fraction in
        // the low half; the & 0xffff keeps a negative low short from filling the high half with
        // sign bits.
        int savedSpeedX = actor.state[18] << 16 | actor.state[21] & 0xffff;
        int savedSpeedY = actor.state[19] << 16 | actor.state[22] & 0xffff;
        actor.state[18] = (short) dx;
        actor.state[19] = (short) dy;
        actor.state[21] = 0;
        actor.state[22] = 0;
        // Axis flags 0x200 and 0x400 mark movement on x and y, and clampToBounds tests these same
        // bits before clamping.
        if (dx != 0) {
            actor.flags |= 0x200;
        }
        if (dy != 0) {
            actor.flags |= 0x400;
        }
        // Clears bit 0x40000000 and sets 0x10000000; with the latter set, collideObjects ignores
        // the object this one is linked to, so a rider does not collide with its own carrier.
        actor.flags &= 0xbfffffff;
        actor.flags |= 0x10000000;
        // The update runs with frameTimeScale at 256, so the move is the exact dx, dy whatever the
        // current scale; the saved value is put back right after.
        frameTimeScale = 256;
        actor.act(index, 0);
        frameTimeScale = savedTimeScale;
        // The flags are restored wholesale, so any flag the update changed is undone; the speed
        // slots get back their packed whole and fractional parts.
        actor.flags = savedFlags;
        actor.state[18] = (short) (savedSpeedX >> 16);
        actor.state[19] = (short) (savedSpeedY >> 16);
        actor.state[21] = (short) savedSpeedX;
        actor.state[22] = (short) savedSpeedY;
    }

    private static boolean tryAttach(int index, int otherIndex, int sides, int otherSides) {
        Sprite2 actor = sprites[index];
        Sprite2 other = sprites[otherIndex];
        // The attach succeeds only if state[39] accepts the other's type, state[40] of each object
        // accepts the touching sides and attachObjects agrees; event 115 then goes to the first
        // object only.
        if ((actor.state[39] & 1 << other.state[31]) != 0 && (actor.state[40] & sides) != 0 && (other.state[40] & otherSides) != 0 && attachObjects(index, otherIndex)) {
            actor.onEvent(115);
            return true;
        }
        return false;
    }

    // Sweeps the object's box from (x, y) to (targetX, targetY) against other active objects;
    // the stopping point goes to resolvedX/resolvedY.
    public static boolean collideObjects(Sprite2 actor, int index, int x, int y, int width, int height, int targetX, int targetY) {
        short type = actor.state[31];
        short solidMask = actor.state[32];
        short touchMask = actor.state[33];
        short pushMask = actor.state[34];
        // An object with no solid, touch or push types cannot collide, so resolvedX and resolvedY
        // are left from the previous call.
        if ((solidMask | touchMask | pushMask) == 0) {
            return false;
        }
        int count = activeCount;
        short[] indices = activeIndices;
        int right = x + width;
        int bottom = y + height;
        int targetRight = targetX + width;
        int targetBottom = targetY + height;
        int sweepLeft = x;
        int sweepTop = y;
        int sweepRight = right;
        int sweepBottom = bottom;
        // The sweep box is the union of the start box and the target box, so anything passed over
        // during a fast move is found too.
        if (targetX > x) {
            sweepRight = targetRight;
        } else if (targetX < x) {
            sweepLeft = targetX;
        }
        if (targetY > y) {
            sweepBottom = targetBottom;
        } else if (targetY < y) {
            sweepTop = targetY;
        }
        // Without a hit the result is the requested target; blocking below pulls targetX and
        // targetY back, and hits are reported from these.
        resolvedX = targetX;
        resolvedY = targetY;
        hitTypeMask = 0;
        hitSideMask = 0;
        for (int k = 0; k < count; k++) {
            short otherIndex = indices[k];
            Sprite2 other;
            // The other object needs both flag bits 0x8000 and 0x2. Skipped are the actor itself,
            // a rider linked back to the actor, and the actor's own link when it is moved by
            // moveLinkedObject.
            if (((other = sprites[otherIndex]).flags & 0x8002) == 32770 && other != actor && ((other.flags & 0x8000000) == 0 || other.state[41] != index)
                    && ((actor.flags & 0x10000000) == 0 || actor.state[41] != otherIndex)) {
                short otherType = other.state[31];
                int typeBit = 1 << otherType;
                int blocks = (solidMask & typeBit) != 0 ? 1 : 0;
                int touches = (touchMask & typeBit) != 0 ? 1 : 0;
                int pushes = (pushMask & typeBit) != 0 ? 1 : 0;
                // An object the actor does not care about is still handled when the other's masks
                // include the actor's type, so the other object gets its events.
                int notifyOther = ((other.state[32] | other.state[33] | other.state[34]) & 1 << type) != 0 ? 1 : 0;
                if (blocks != 0 || touches != 0 || pushes != 0 || notifyOther != 0) {
                    short boxX = other.state[6];
                    short boxY = other.state[7];
                    short boxWidth = other.state[8];
                    short boxHeight = other.state[9];
                    int otherLeft = other.state[11] + boxX;
                    int otherTop = other.state[12] + boxY;
                    int otherRight = otherLeft + boxWidth;
                    int otherBottom = otherTop + boxHeight;
                    // Overlap tests use <= and >=, so boxes that only touch at an edge count as
                    // overlapping.
                    if (otherLeft <= sweepRight && otherRight >= sweepLeft && otherTop <= sweepBottom && otherBottom >= sweepTop) {
                        int sides = 0;
                        int otherSides = 0;
                        // Horizontal blocking applies only when the other box overlaps the actor's
                        // starting vertical span; the vertical pass after it uses the already
                        // adjusted targetX.
                        if (otherTop <= bottom && otherBottom >= y) {
                            if (targetX > x) {
                                if (blocks != 0) {
                                    // Blocking stops the actor one pixel short: width 10 against
                                    // otherLeft 50 gives targetX 39 and targetRight 49. The sweep
                                    // is shrunk as well, so farther objects are no longer reached.
                                    sweepRight = targetRight = (targetX = otherLeft - width - 1) + width;
                                } else if (pushes != 0) {
                                    // Pushing moves the other object so that its box starts one
                                    // pixel past the actor's right edge; the actor keeps its
                                    // target.
                                    other.state[11] = (short) (targetRight - boxX + 1);
                                }
                                sides = 2;
                                otherSides = 1;
                            } else if (targetX < x) {
                                if (blocks != 0) {
                                    targetRight = (targetX = otherRight + 1) + width;
                                    sweepLeft = targetX;
                                } else if (pushes != 0) {
                                    other.state[11] = (short) (targetX - boxWidth - boxX - 1);
                                }
                                sides = 1;
                                otherSides = 2;
                            }
                        }
                        // Vertical blocking needs horizontal overlap with the target span after
                        // the horizontal pass, so a box blocked sideways is not then stopped
                        // vertically by the same object.
                        if (otherLeft <= targetRight && otherRight >= targetX) {
                            if (targetY > y) {
                                if (blocks != 0) {
                                    sweepBottom = targetBottom = (targetY = otherTop - height - 1) + height;
                                } else if (pushes != 0) {
                                    other.state[12] = (short) (targetBottom - boxY + 1);
                                }
                                sides |= 8;
                                otherSides |= 4;
                            } else if (targetY < y) {
                                if (blocks != 0) {
                                    targetBottom = (targetY = otherBottom + 1) + height;
                                    sweepTop = targetY;
                                } else if (pushes != 0) {
                                    other.state[12] = (short) (targetY - boxHeight - boxY - 1);
                                }
                                sides |= 4;
                                otherSides |= 8;
                            }
                        }
                        // Side bits come from the actor's view; otherSides are the mirror image,
                        // so an actor hitting with its right side (2) hits the other's left side
                        // (1).
                        if (sides != 0) {
                            hitTypeMask |= 1 << otherType;
                            hitSideMask |= sides;
                            if (notifyOther != 0) {
                                // The other object gets event 58, then 63 plus the actor's type,
                                // then one horizontal and one vertical side event out of 59 to 62.
                                other.onEvent(58);
                                other.onEvent(type + 63);
                                if ((otherSides & 1) != 0) {
                                    other.onEvent(59);
                                } else if ((otherSides & 2) != 0) {
                                    other.onEvent(60);
                                }
                                if ((otherSides & 4) != 0) {
                                    other.onEvent(61);
                                } else if ((otherSides & 8) != 0) {
                                    other.onEvent(62);
                                }
                            }
                            // Either object may attach to the other if its 0x20000000 flag is set;
                            // each side applies its own rules in tryAttach.
                            if ((actor.flags & 0x20000000) != 0) {
                                tryAttach(index, otherIndex, sides, otherSides);
                            }
                            if ((other.flags & 0x20000000) != 0) {
                                tryAttach(otherIndex, index, otherSides, sides);
                            }
                        }
                        // Once blocking has pulled the target back to the start on both axes
                        // nothing can move, so the remaining objects are skipped.
                        if (targetX == x && targetY == y) {
                            break;
                        }
                    }
                }
            }
        }
        // resolvedX and resolvedY are written again here from the adjusted target, which takes in
        // every blocking object met.
        if (hitSideMask != 0) {
            resolvedX = targetX;
            resolvedY = targetY;
            actor.onEvent(58);
            int event = 63;
            int bit = 1;
            // Events 63 to 78 map to type bits 0 to 15: a hit on a type-3 object fires event 66.
            while (event <= 78) {
                if ((hitTypeMask & bit) != 0) {
                    actor.onEvent(event);
                }
                event++;
                bit <<= 1;
            }
            // Only one side event per axis: left wins over right and top over bottom.
            if ((hitSideMask & 1) != 0) {
                actor.onEvent(59);
            } else if ((hitSideMask & 2) != 0) {
                actor.onEvent(60);
            }
            if ((hitSideMask & 4) != 0) {
                actor.onEvent(61);
            } else if ((hitSideMask & 8) != 0) {
                actor.onEvent(62);
            }
            return true;
        }
        return false;
    }

    // Fires hit events on every active object of the given types overlapping the box.
    public static boolean hitTest(Sprite2 actor, int index, int typeMask, int x, int y, int width, int height) {
        // Unlike collideObjects nothing is moved here; touching boxes are only reported, by events
        // and by hitTypeMask.
        short type = actor.state[31];
        int right = x + width;
        int bottom = y + height;
        int count = activeCount;
        short[] indices = activeIndices;
        hitTypeMask = 0;
        for (int k = 0; k < count; k++) {
            short otherIndex = indices[k];
            Sprite2 other;
            if (((other = sprites[otherIndex]).flags & 0x8002) == 32770) {
                short otherType = other.state[31];
                if ((typeMask & 1 << otherType) != 0 && other != actor) {
                    int otherLeft = other.state[11] + other.state[6];
                    int otherTop = other.state[12] + other.state[7];
                    int otherRight = otherLeft + other.state[8];
                    int otherBottom = otherTop + other.state[9];
                    // Inclusive edges again: a box that ends exactly where the test box starts
                    // still counts.
                    if (otherLeft <= right && otherRight >= x && otherTop <= bottom && otherBottom >= y) {
                        hitTypeMask |= 1 << otherType;
                        other.onEvent(97);
                        other.onEvent(type + 98);
                        if ((actor.flags & 0x20000000) != 0) {
                            // Side masks of -1 have every bit set, so any side rule in state[40]
                            // allows the attach.
                            tryAttach(index, otherIndex, -1, -1);
                        }
                        if ((other.flags & 0x20000000) != 0) {
                            tryAttach(otherIndex, index, -1, -1);
                        }
                    }
                }
            }
        }
        // The actor gets event 96 and then one event from 63 to 78 per type hit, as in
        // collideObjects.
        if (hitTypeMask != 0) {
            actor.onEvent(96);
            int event = 63;
            int bit = 1;
            while (event <= 78) {
                if ((hitTypeMask & bit) != 0) {
                    actor.onEvent(event);
                }
                event++;
                bit <<= 1;
            }
            return true;
        }
        return false;
    }

    // Keeps the object's box inside the given area; baseEvent + 1..4 are fired per side.
    public static boolean clampToBounds(Sprite2 actor, int x, int y, int width, int height, int areaX, int areaY, int areaWidth, int areaHeight, int baseEvent,
            boolean outside) {
        int right = x + width;
        int bottom = y + height;
        // The area's right and bottom are its last pixels: areaX 0 with width 100 gives areaRight
        // 99.
        int areaRight = areaX + areaWidth - 1;
        int areaBottom = areaY + areaHeight - 1;
        // With outside set the area grows by the object's size, so the box may go fully off the
        // area before it is stopped.
        if (outside) {
            areaX -= width;
            areaY -= height;
            areaRight += width;
            areaBottom += height;
        }
        hitSideMask = 0;
        resolvedX = x;
        resolvedY = y;
        // An axis is checked only if the actor is marked as moving on it: 0x200 for x, and 0x400
        // or 0x40000000 for y.
        if ((actor.flags & 0x200) != 0) {
            if (x < areaX) {
                actor.onEvent(baseEvent + 1);
                resolvedX = areaX + 1;
                hitSideMask |= 1;
            } else if (right >= areaRight) {
                actor.onEvent(baseEvent + 2);
                resolvedX = areaRight - width - 1;
                hitSideMask |= 2;
            }
        }
        if ((actor.flags & 0x40000400) != 0) {
            if (y < areaY) {
                actor.onEvent(baseEvent + 3);
                resolvedY = areaY + 1;
                hitSideMask |= 4;
            } else if (bottom >= areaBottom) {
                actor.onEvent(baseEvent + 4);
                resolvedY = areaBottom - height - 1;
                hitSideMask |= 8;
            }
        }
        // The per-side event comes first, then baseEvent itself once if any side was hit.
        if (hitSideMask != 0) {
            actor.onEvent(baseEvent);
            return true;
        }
        return false;
    }

    // Bit flags start at byte 4 of the record.
    private static boolean isBitSet(byte[] data, int bit) {
        // Bits go least significant first within each byte: bit 10 is bit 2 of data[5].
        if ((data[4 + bit / 8] & 1 << bit % 8) != 0) {
            return true;
        }
        return false;
    }

    private static int readUnsignedShort(byte[] data) {
        // Reads bytes 2 and 3 as a big-endian value from 0 to 65535; the final mask undoes the
        // sign of the short cast.
        return 0xffff & (short) (data[2] << 8 & 0xff00 | data[3] & 0xff);
    }

    private static void resetView(int layerCount) {
        bgLayerCount = layerCount;
        cameraX = 0;
        cameraY = 0;
        cameraTargetX = 0;
        cameraTargetY = 0;
        // Putting the last tile one whole buffer away makes the next scrollCamera with changed
        // true take the full-redraw branch.
        lastTileX = -bufferTilesX;
        lastTileY = -bufferTilesY;
    }

    public static void centerCamera(int x, int y, int unused) {
        int targetX = x - (canvasWidth >> 1);
        int targetY = y - (canvasHeight >> 1);
        // The target is clamped to one pixel less than the map size minus the view.
        int maxX = mapPixelWidth - canvasWidth - 1;
        int maxY = mapPixelHeight - canvasHeight - 1;
        if (targetX > maxX) {
            targetX = maxX;
        }
        // The lower bound is applied last, so a map smaller than the view pins the camera at 0
        // rather than at a negative value.
        if (targetX < 0) {
            targetX = 0;
        }
        if (targetY > maxY) {
            targetY = maxY;
        }
        if (targetY < 0) {
            targetY = 0;
        }
        cameraTargetX = targetX;
        cameraTargetY = targetY;
        // Outside mode 1 only the target changes; scrollCamera must be called later to move toward
        // it.
        if (cameraSnapMode == 1) {
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
            scrollCamera(true);
        }
    }

    // Moves the camera toward its target and redraws the tile rows and columns that
    // came into view in the wrap-around background buffer.
    private static void scrollCamera(boolean changed) {
        // The changed argument forces the tile update even when the camera is already at its
        // target, as after resetView.
        if (cameraX != cameraTargetX) {
            cameraX = approach(cameraX, cameraTargetX);
            changed = true;
        }
        if (cameraY != cameraTargetY) {
            cameraY = approach(cameraY, cameraTargetY);
            changed = true;
        }
        if (changed) {
            // Tiles are 8 pixels: camera x 100 is tile 12 with a 4-pixel offset into it.
            bgOffsetX = cameraX % 8;
            bgOffsetY = cameraY % 8;
            cameraTileX = cameraX / 8;
            cameraTileY = cameraY / 8;
            int deltaX = cameraTileX - lastTileX;
            int deltaY = cameraTileY - lastTileY;
            if (deltaX != 0 || deltaY != 0) {
                // The buffer column and row where the camera's top-left tile sits, plus the same
                // position in pixels.
                int wrapX = cameraTileX % bufferTilesX;
                int wrapY = cameraTileY % bufferTilesY;
                int wrapPixelX = wrapX << 3;
                int wrapPixelY = wrapY << 3;
                // A move of less than one buffer in both axes redraws only the new columns and
                // rows; a larger jump redraws the whole buffer.
                if (deltaX < bufferTilesX && deltaX > -bufferTilesX && deltaY < bufferTilesY && deltaY > -bufferTilesY) {
                    int srcPixelX = bufPixelX;
                    int srcTileX = bufferTileX;
                    // Moving right, the first new column is lastTileX + bufferTilesX, which wraps
                    // onto the old origin column bufferTileX, so drawing starts there.
                    int startTileX = lastTileX + bufferTilesX;
                    int countX = deltaX;
                    int srcPixelY = bufPixelY;
                    int srcTileY = bufferTileY;
                    int startTileY = lastTileY + bufferTilesY;
                    int countY = deltaY;
                    // Moving left, the new columns start at the camera's own tile, at buffer
                    // column wrapX.
                    if (deltaX < 0) {
                        srcPixelX = wrapPixelX;
                        srcTileX = wrapX;
                        startTileX = cameraTileX;
                        countX = -deltaX;
                    }
                    if (deltaY < 0) {
                        srcPixelY = wrapPixelY;
                        srcTileY = wrapY;
                        startTileY = cameraTileY;
                        countY = -deltaY;
                    }
                    if (deltaX != 0) {
                        // A strip that would run past the buffer edge is split in two: with
                        // bufferTilesX 24, bufferTileX 20 and 6 new columns, 4 go to columns 20 to
                        // 23 and 2 to columns 0 and 1.
                        if (srcTileX + countX < bufferTilesX) {
                            drawTileBlock(bufferGraphics, srcPixelX, wrapPixelY, startTileX, cameraTileY, countX, bufferTilesY - wrapY);
                            // New columns cover the full buffer height, starting at row wrapY, and
                            // wrap to row 0 for the last wrapY rows.
                            if (wrapPixelY != 0) {
                                drawTileBlock(bufferGraphics, srcPixelX, 0, startTileX, cameraTileY + (bufferTilesY - wrapY), countX, wrapY);
                            }
                        } else {
                            drawTileBlock(bufferGraphics, srcPixelX, wrapPixelY, startTileX, cameraTileY, bufferTilesX - srcTileX, bufferTilesY - wrapY);
                            drawTileBlock(bufferGraphics, 0, wrapPixelY, startTileX + (bufferTilesX - srcTileX), cameraTileY, countX - (bufferTilesX - srcTileX), bufferTilesY - wrapY);
                            if (wrapPixelY != 0) {
                                drawTileBlock(bufferGraphics, srcPixelX, 0, startTileX, cameraTileY + (bufferTilesY - wrapY), bufferTilesX - srcTileX, wrapY);
                                drawTileBlock(bufferGraphics, 0, 0, startTileX + (bufferTilesX - srcTileX), cameraTileY + (bufferTilesY - wrapY), countX - (bufferTilesX - srcTileX), wrapY);
                            }
                        }
                    }
                    // New rows go the same way, spanning the full buffer width starting at column
                    // wrapX.
                    if (deltaY != 0) {
                        if (srcTileY + countY < bufferTilesY) {
                            drawTileBlock(bufferGraphics, wrapPixelX, srcPixelY, cameraTileX, startTileY, bufferTilesX - wrapX, countY);
                            if (wrapPixelX != 0) {
                                drawTileBlock(bufferGraphics, 0, srcPixelY, cameraTileX + (bufferTilesX - wrapX), startTileY, wrapX, countY);
                            }
                        } else {
                            drawTileBlock(bufferGraphics, wrapPixelX, srcPixelY, cameraTileX, startTileY, bufferTilesX - wrapX, bufferTilesY - srcTileY);
                            drawTileBlock(bufferGraphics, wrapPixelX, 0, cameraTileX, startTileY + (bufferTilesY - srcTileY), bufferTilesX - wrapX, countY - (bufferTilesY - srcTileY));
                            if (wrapPixelX != 0) {
                                drawTileBlock(bufferGraphics, 0, srcPixelY, cameraTileX + (bufferTilesX - wrapX), startTileY, wrapX, bufferTilesY - srcTileY);
                                drawTileBlock(bufferGraphics, 0, 0, cameraTileX + (bufferTilesX - wrapX), startTileY + (bufferTilesY - srcTileY), wrapX, countY - (bufferTilesY - srcTileY));
                            }
                        }
                    }
                } else {
                    // The full redraw covers up to four blocks, because the camera's top-left tile
                    // sits at (wrapX, wrapY) inside the buffer and the view wraps around both
                    // edges.
                    drawTileBlock(bufferGraphics, wrapPixelX, wrapPixelY, cameraTileX, cameraTileY, bufferTilesX - wrapX, bufferTilesY - wrapY);
                    if (wrapX != 0) {
                        drawTileBlock(bufferGraphics, 0, wrapPixelY, cameraTileX + (bufferTilesX - wrapX), cameraTileY, wrapX, bufferTilesY - wrapY);
                    }
                    if (wrapY != 0) {
                        drawTileBlock(bufferGraphics, wrapPixelX, 0, cameraTileX, cameraTileY + (bufferTilesY - wrapY), bufferTilesX - wrapX, wrapY);
                    }
                    if (wrapX != 0 && wrapY != 0) {
                        drawTileBlock(bufferGraphics, 0, 0, cameraTileX + (bufferTilesX - wrapX), cameraTileY + (bufferTilesY - wrapY), wrapX, wrapY);
                    }
                }
                // Kept as the buffer origin, where the next right or downward scroll starts
                // writing.
                bufPixelX = wrapPixelX;
                bufPixelY = wrapPixelY;
                bufferTileX = wrapX;
                bufferTileY = wrapY;
            }
            // Updated even without a tile change, so the next delta is measured from the current
            // tile.
            lastTileX = cameraTileX;
            lastTileY = cameraTileY;
        }
    }

    // Moves a quarter of the remaining distance, at most maxScrollStep and at least one.
    private static int approach(int current, int target) {
        int step;
        // The arithmetic shift rounds toward minus infinity: a gap of 100 gives 25, capped at 16,
        // and a gap of -3 gives -1.
        if ((step = target - current >> 2) != 0) {
            if (step > maxScrollStep) {
                step = maxScrollStep;
            } else if (step < -maxScrollStep) {
                step = -maxScrollStep;
            }
            current += step;
        } else if (target > current) {
            current++;
        } else if (target < current) {
            current--;
        }
        return current;
    }

    private static Player createPlayer(int soundId) {
        Player created = null;
        int kind;
        String contentType;
        // The kind bits of the id pick MIDI, MPEG or, for any other kind, WAV as the content type.
        if ((kind = soundId & 0x1f000000) == 184549376) {
            contentType = "audio/midi";
        } else if (kind == 167772160) {
            contentType = "audio/mpeg";
        } else {
            contentType = "audio/x-wav";
        }
        try {
            // Any failure, whether opening the stream or creating the player, gives null.
            created = Manager.createPlayer(openResource(soundId), contentType);
        } catch (Exception e1) {}
        return created;
    }

    public static void playSound(int soundId, boolean loop) {
        if (soundEnabled && soundId != 0) {
            if (soundEnabled && soundId != 0) {
                // The old sound is always stopped first, so two players never play at once.
                stopSound();
                Player newPlayer;
                player = newPlayer = createPlayer(soundId);
                try {
                    if (loop) {
                        // A loop count of -1 repeats the sound until stopped. If createPlayer
                        // returned null, the exception from the calls below is caught and nothing
                        // plays.
                        newPlayer.setLoopCount(-1);
                    }
                    newPlayer.start();
                    return;
                } catch (Exception e1) {
                    return;
                }
            }
            return;
        }
    }

    private static void stopSound() {
        Player current;
        // Nothing is playing, so there is nothing to release.
        if ((current = player) == null) {
            return;
        }
        try {
            current.stop();
        } catch (Exception e1) {}
        // Close is reached even when stop fails, and clearing the field lets the next playSound
        // start fresh.
        current.close();
        player = null;
    }

    private static void vibrate(int duration) {
        // The duration is passed to Display.vibrate in milliseconds only when vibration is on.
        if (!vibrationEnabled) {
            return;
        }
        display.vibrate(duration);
    }

    private static short writeShortBE(byte[] data, int offset, short value) {
        // Big-endian: the high byte goes first, matching readUnsignedShort.
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
        return value;
    }

    // Composite resources take a base resource and overlay a patch at offset 41.
    public static byte[] loadResource(int resourceId) {
        // Only ids of the composite kind with zero in bits 16 to 23 are merged; all others are
        // read directly.
        if ((resourceId & 0x1f000000) == 100663296) {
            int entry = resourceId & 0x7fff;
            if ((resourceId & 0xff0000) == 0) {
                int baseId = resourceAliases[entry];
                // The base is loaded through loadResource again, so it may itself be composite,
                // while the patch is always read raw.
                int patchId = resourceAliases[entry + 2];
                byte[] base = loadResource(baseId);
                byte[] patch = loadBytes(patchId);
                // With no patch the base array is returned as loaded, not copied.
                if (patch == null) {
                    return base;
                }
                // The merged array is a copy the length of the base, and bytes 41 onward are
                // overwritten by the patch, so the patch must fit within base.length - 41.
                byte[] merged = new byte[base.length];
                System.arraycopy(base, 0, merged, 0, base.length);
                System.arraycopy(patch, 0, merged, 41, patch.length);
                return merged;
            }
        }
        return loadBytes(resourceId);
    }

    public static int binarySearch(int[] values, int key, int start, int high) {
        // The values must be sorted ascending; a negative start searches from the first element
        // and a negative high up to the last.
        // The result is a matching index or -1.
        if (high < 0) {
            high = values.length - 1;
        }
        int low = start < 0 ? 0 : start;
        // If key occurs more than once, whichever copy a midpoint lands on first is returned.
        while (low <= high) {
            int middle = low + high >> 1;
            int value;
            if ((value = values[middle]) == key) {
                return middle;
            }
            if (key < value) {
                high = middle - 1;
                continue;
            }
            if (key > value) {
                low = middle + 1;
            }
        }
        return -1;
    }

    public static void sleep(long millis) {
        // An interrupt ends the wait early without being reported.
        try {
            Thread.sleep(millis);
            return;
        } catch (InterruptedException e1) {
            return;
        }
    }

    private static String getRecordStoreName(int slot) {
        // The store name is a fixed prefix, an underscore and the slot number, so each save slot
        // has its own record store.
        return new StringBuffer().append(String.valueOf("famguy")).append("_").append(String.valueOf(slot)).toString();
    }

    private static void deleteRecordStore(int slot) {
        try {
            // Any failure, including a store that does not exist, is ignored.
            RecordStore.deleteRecordStore(getRecordStoreName(slot));
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /*
     * Keeps the shared static state behind key input, soft-key commands, clipping, small text helpers,
     * frame timers and saved records. Key events enter through onKey, which remaps the code and sends
     * soft keys to onCommand. Other keys become a bit mask through mapKeyCode and are ORed into
     * heldKeys and the queuedKeys queue, where isHeld and wasPressed test them by bit. setKeyLayout
     * chooses which label arrays are live, and a soft key acts only while its side's labels are not
     * emptyLabels. Each save slot holds one record, and every record helper closes its store before it
     * returns.
     */
    /**
     * Holds seven bytes per level entry; setLevel reads the first byte of each group.
     */
    private static byte[] entryTable;
    /*
     * Serves as loadNextStep's step counter: each call runs the case equal to this value and then adds
     * one, so steps run in order over successive calls.
     */
    private static int loadStep;

    /**
     * If the store cannot be opened, count stays 0 and the result is false.
     */
    private static boolean recordExists(int slot) {
        RecordStore store = null;
        int count = 0;

        try {
            store = RecordStore.openRecordStore(getRecordStoreName(slot), false);
            count = store.getNumRecords();
        } catch (Exception e) {
        }

        closeStore(store);
        return count != 0;
    }

    /**
     * Always reads record ID 1 and returns null if the store or the record is missing.
     */
    private static byte[] readRecord(int slot, int unused) {
        byte[] data = null;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(getRecordStoreName(slot), false);
            data = store.getRecord(1);
        } catch (Exception e) {
        }

        closeStore(store);
        return data;
    }

    /**
     * Opens the slot's store, creating it if opening fails, then overwrites record 1. A new store
     * has no record 1, so the addRecord fallback creates it. RMS numbers records from 1, so that
     * record gets ID 1. Returns false on any other failure.
     */
    private static boolean writeRecord(int slot, int unused, byte[] data) {
        boolean ok = false;
        RecordStore store = null;
        String name = getRecordStoreName(slot);

        try {
            try {
                try {
                    store = RecordStore.openRecordStore(name, false);
                } catch (Exception e) {
                    closeStore(null);
                    store = RecordStore.openRecordStore(name, true);
                }

                store.setRecord(1, data, 0, data.length);
                ok = true;
            } catch (InvalidRecordIDException e) {
                // the store is new and has no first record yet
                store.addRecord(data, 0, data.length);
                ok = true;
            }
        } catch (Exception e) {
        }

        closeStore(store);
        return ok;
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Replaces each "%is" with values[i], then turns any remaining "%s" into "s". For example,
     * "%0s won %1s" with {"A","3"} becomes "A won 3".
     */
    private static String fillPlaceholders(String text, String[] values) {
        for (int i = 0; i < values.length; ++i) {
            text = replaceAll(text, "%" + i + "s", values[i]);
        }

        return replaceAll(text, "%s", "s");
    }

    /**
     * Each pass searches again from the start of the string and replaces the first match. A null
     * replacement removes the matches instead.
     */
    private static String replaceAll(String text, String from, String to) {
        if (to == null) {
            to = "";
        }

        int index;
        while ((index = text.indexOf(from)) != -1) {
            text = text.substring(0, index) + to + text.substring(index + from.length());
        }

        return text;
    }

    private static boolean parseBoolean(String text) {
        // Accepts "true" in any letter case, or exactly "1". Null and every other string give
        // false.
        return text != null && ("true".equals(text.toLowerCase()) || "1".equals(text));
    }

    /**
     * Sets the reload amount to 0, so the timer runs once unless that amount is changed.
     */
    private static void startTimer(int index, int frames) {
        timerReload[index] = 0;
        timerLeft[index] = frames;
        timerActive[index] = true;
    }

    /**
     * Returns true only on the tick where the count reaches zero or below. If a reload amount is
     * set, it is added to the overshoot and the timer stays active. For example, starting at 5
     * with delta 2 gives 3, then 1, then -1, and that last tick returns true.
     */
    private static boolean tickTimer(int index, int delta) {
        boolean finished = false;
        if (timerActive[index]) {
            timerLeft[index] -= delta;
            if (timerLeft[index] <= 0) {
                if (timerReload[index] > 0) {
                    timerLeft[index] += timerReload[index];
                } else {
                    timerActive[index] = false;
                }

                finished = true;
            }
        }

        return finished;
    }

    private static void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Every push needs a matching popClip. Popping an empty java.util.Stack throws
     * EmptyStackException.
     */
    public static void pushClip(Graphics graphics) {
        clipStack.push(new int[] { graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight() });
    }

    public static void popClip(Graphics graphics) {
        int[] clip = (int[])clipStack.pop();
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    private static void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Calls latchKeys once for each of the 32 single-bit masks, then empties both the held set and
     * the queued set.
     */
    private static void clearKeys() {
        for (int i = 0; i < 32; ++i) {
            latchKeys(1 << i);
        }

        queuedKeys = heldKeys = 0;
    }

    public static void onKey(int key, boolean pressed) {
        // Pairs are applied in order without stopping, so a mapping can chain. With {5,6,6,7}, key
        // 5 becomes 6 and then 7.
        if (keyRemap != null) {
            for (int i = 0; i < keyRemap.length; i += 2) {
                if (keyRemap[i] == key) {
                    key = keyRemap[i + 1];
                }
            }
        }

        // Drops all key state before this press is handled.
        if (keyReleaseEnabled && pressed) {
            clearKeys();
        }

        // on this screen typed keys are collected as hex digits
        if (pressed && screenState == 26) {
            if (key >= '0' && key <= '9') {
                // Each digit shifts in four bits. A cheatCode of 0x1 followed by '7' becomes 0x17.
                cheatCode = (cheatCode << 4) | (key - '0');
            } else if (key == '*') {
                cheatCode = (cheatCode << 4) | 10L;
            } else if (key == '#') {
                cheatCode = (cheatCode << 4) | 11L;
            }

            showFontTest();
        }

        int gameKey = mapKeyCode(key);

        if (pressed) {
            int left = 1;
            int right = -1;

            // soft keys swap sides when softkeysReversed is set
            if (softkeysReversed) {
                left = -1;
                right = 1;
            }

            int side = 0;
            // A soft-key code matches with either sign. Once softkeysReversed is set, leftKeyCode opens
            // rightCommand and rightKeyCode opens leftCommand.
            if (key == leftKeyCode || key == -leftKeyCode) {
                side = left;
            } else if (key == rightKeyCode || key == -rightKeyCode) {
                side = right;
            }

            if (side != 0) {
                Command cmd = leftCommand;
                char[] labels = leftLabels;
                if (side == -1) {
                    cmd = rightCommand;
                    labels = rightLabels;
                }

                if (labels != emptyLabels) {
                    onCommand(cmd);
                }

                // A soft key returns here even when its labels are empty, so it never reaches the
                // game-key handling below.
                return;
            }

            if (key == backKeyCode && rightLabels != emptyLabels) {
                queueKeys(0xA00000);
                return;
            }

            // These two masks are queued but never added to the held set.
            if (gameKey != 4194304 && gameKey != 2097152) {
                heldKeys |= gameKey;
            }

            queueKeys(gameKey);
            if (!keysLocked) {
                recentKeys |= gameKey;
                downKeys |= gameKey;
            }
        } else {
            // Any release clears every held key, not only the one that was released.
            heldKeys = 0;
            latchKeys(gameKey);
        }
    }

    private static int mapKeyCode(int keyCode) {
        // The keypad masks for 2, 4, 6, 8 and 5 each contain the bit produced by Canvas.UP, LEFT,
        // RIGHT, DOWN and FIRE, plus a bit of their own. For example, 262400 is 0x40000 | 256.
        switch (keyCode) {
            case 35:
                return 1024;
            case 42:
                return 512;
            case 48:
                return 0x100000;
            case 49:
                return 0x80000;
            case 50:
                return 262400;
            case 51:
                return 0x20000;
            case 52:
                return 65600;
            case 53:
                return 16810000;
            case 54:
                return 16416;
            case 55:
                return 8192;
            case 56:
                return 4224;
            case 57:
                return 2048;
            default:
                int gameAction = 0;
                try {
                    // getGameAction throws for codes the device does not know. The value then
                    // stays 0 and maps to the default mask.
                    gameAction = canvas.getGameAction(keyCode);
                } catch (Exception e) {
                }

                switch (gameAction) {
                    case Canvas.UP:
                        return 256;
                    case Canvas.LEFT:
                        return 64;
                    case Canvas.RIGHT:
                        return 32;
                    case Canvas.DOWN:
                        return 128;
                    case Canvas.FIRE:
                        return 16777232;
                    case Canvas.GAME_A:
                        return 8;
                    case Canvas.GAME_B:
                        return 4;
                    case Canvas.GAME_C:
                        return 2;
                    case Canvas.GAME_D:
                        return 1;
                    default:
                        return 0x2000000;
                }
        }
    }

    private static boolean isHeld(int keyMask) {
        return (heldKeys & keyMask) != 0;
    }

    private static boolean wasPressed(int key) {
        return (frameKeys & key) != 0;
    }

    private static void queueKeys(int flags) {
        // Flags build up by OR until clearKeys empties the queue.
        queuedKeys |= flags;
    }

    public static void onCommand(Command command) {
        if (command != null) {
            int cmdPriority = command.getPriority();
            // The left priority is checked first, so if both sides share a priority, the command
            // counts as left.
            if (cmdPriority == leftPriority) {
                queueKeys(0x1400000);
            } else if (cmdPriority == rightPriority) {
                queueKeys(0xA00000);
            }
        }
    }

    private static void setKeyLayout(int layout) {
        // A label is chosen only when exactly one bit of the group is set. Layout 5 sets both bits
        // of 5, so it leaves the left side empty. Layout 16 gives the right side labelExit.
        switch (layout & 5) {
            case 4:
                leftLabels = labelNext;
                break;
            case 1:
                leftLabels = labelOkText;
                break;
            default:
                leftLabels = emptyLabels;
                break;
        }

        switch (layout & 26) {
            case 8:
                rightLabels = labelMenu;
                break;
            case 2:
                rightLabels = labelBack;
                break;
            case 16:
                rightLabels = labelExit;
                break;
            default:
                rightLabels = emptyLabels;
                break;
        }

        // softkeyFont must already be set, or this throws NullPointerException.
        fontHeight = softkeyFont.getLineHeight();
    }

    public static final boolean isReady() {
        // setLevel resets loadStep to 0, so this is false right after a level change until
        // loadStep reaches 10 again.
        return loadStep >= 10;
    }

    public static void setLevel(int level) {
        loadStep = 0;
        levelIndex = level;
        // The byte is sign-extended, so stored values above 127 read as negative.
        levelStage = entryTable[levelIndex * 7];
    }

    /*
     * Loads a level in numbered steps and draws its tile map, with all state in shared static fields.
     * Each call to loadNextStep runs the step picked by loadStep and then increments it. Step 0 reads route
     * lists from the resource picked by levelIndex. Steps 2 and 6 use up slotVariantPairs and levelStringIds and
     * then null them, so they need step 0 to have run. Step 3 builds the tileImages that drawTileBlock
     * paints with, and step 4 reads the grid and tile tables it indexes. releaseTileData drops the
     * step 4 arrays, so drawTileBlock cannot run again until step 4 is repeated.
     */
    


    /*
     * Starts false and is overwritten from the application properties in readAppProperties.
     */
    /**
     * When true, step 0 always leaves levelMusic empty, whatever levelIndex is.
     */
    public static boolean inGameSoundDisabled = false;


    public static int cameraMode;
    public static short[][] classBlockOffsets;
    public static byte[][] classSegmentIds;
    public static short[][] classSegmentOffsets;
    public static byte[][] classOpcodes;
    public static byte[] scriptCodeBytes;
    public static short[][] classSegmentLinks;
    public static byte[][] classLinkBits;
    public static int canvasWidth;
    public static int canvasHeight;
    /**
     * Holds pairs of (slot, variant) read in step 0 and used up by step 2, which sets this field
     * to null when it finishes.
     */
    private static int[] slotVariantPairs;
    private static int[] routeStarts;
    private static int[] levelStringIds;
    private static int[] levelMusic;
    private static int[] routeTypes;
    private static int scaleDivisor;
    private static int sheetCount;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    /**
     * Holds one byte per map cell, row by row, sized mapColumns * mapRows; a value of 128
     * or more selects tile type value-128 drawn with transform 2.
     */
    private static byte[] cellGrid;
    private static byte[] cellSolidFlags;
    /**
     * Per tile type, holds the base particle index plus one; zero or less means no base sprite,
     * and the cell is filled black.
     */
    private static byte[] cellBaseSprite;
    /**
     * Per tile type, holds the overlay particle index plus one; zero or less means no overlay.
     */
    private static byte[] cellOverlaySprite;
    /**
     * Image frames built in step 3 and indexed by cellBaseSprite and cellOverlaySprite minus one when
     * drawing.
     */
    private static ImageFrame[] tileImages;
    private static short[] slotResourceIds;
    private static short[] elementSlots;
    private static byte[] elementTransforms;
    private static byte[] variantCounts;
    /*
     * Per-group flags, read by isVariantLoaded only for groups whose slotLoaded entry is true.
     */
    private static boolean[][] variantLoaded;
    /**
     * Per slot and layer, holds a bit array with the data length stored as a big-endian short at
     * offset 0; step 2 tests object indices against it.
     */
    private static byte[][][] variantImageBits;
    /**
     * Per slot and layer, holds a group index into altSourceIds, or a negative value, in which case step
     * 2 builds no remapped block for that layer.
     */
    static byte[][] variantGroups;

    // Runs one loading step per call; the step counter advances every time.
    public static void loadNextStep() {
        // Each levelIndex owns seven bytes in entryTable, so entry 3 begins at index 21.
        int entryBase = levelIndex * 7;
        switch (loadStep) {
            case 0: {
                DataInputStream stream = openResource(587989366 + entryTable[entryBase + 1]);
                try {
                    // The count gives pairs, so it is doubled: a count of 4 yields 8 ints. A
                    // negative count makes the array creation throw, and the catch below ends the
                    // step.
                    slotVariantPairs = new int[(short) stream.readShort() << 1];
                    for (int k = 0; k < slotVariantPairs.length; k += 2) {
                        short linkA = stream.readShort();
                        short linkB = stream.readShort();
                        slotVariantPairs[k] = (int) linkA;
                        slotVariantPairs[k + 1] = (int) linkB;
                    }
                    routeStarts = new int[(int)(short) stream.readShort()];
                    int k = 0;
                    while (k < routeStarts.length) {
                        short value = stream.readShort();
                        routeStarts[k] = (int)value;
                        ++k;
                    }
                    levelStringIds = new int[(int)(short) stream.readShort()];
                    k = 0;
                    while (k < levelStringIds.length) {
                        short value = stream.readShort();
                        levelStringIds[k] = (int)value;
                        ++k;
                    }
                    levelMusic = new int[(int)(short) stream.readShort()];
                    k = 0;
                    while (k < levelMusic.length) {
                        short value = stream.readShort();
                        levelMusic[k] = (int)value;
                        ++k;
                    }
                    // The stored flags are read first even though they are replaced, because that
                    // read moves the stream past them to the routeTypes count.
                    if (levelIndex == 1 && !inGameSoundDisabled) {
                        levelMusic = new int[]{1};
                    }
                    else if ((levelIndex == 5 || levelIndex == 6 || levelIndex == 7) && !inGameSoundDisabled) {
                        levelMusic = new int[]{2};
                    }
                    else if (levelIndex == 3 && !inGameSoundDisabled) {
                        levelMusic = new int[]{3};
                    }
                    else {
                        levelMusic = new int[0];
                    }
                    routeTypes = new int[(int)(short) stream.readShort()];
                    k = 0;
                    while (k < routeTypes.length) {
                        final short value = stream.readShort();
                        routeTypes[k] = (int)value;
                        ++k;
                    }
                    break;
                }
                catch (Exception ex) {
                    break;
                }
            }
            case 1:
                break;
            case 2:
                try {
                    // Walks slotVariantPairs two entries at a time: the first is the slot, the second is
                    // the variant used to index variantLoaded.
                    for (int pairIndex = 0; pairIndex < slotVariantPairs.length; pairIndex += 2) {
                        int slot = slotVariantPairs[pairIndex];
                        int variant = slotVariantPairs[pairIndex + 1];
                        try {
                            // The slot's tables are built only on its first appearance; later
                            // pairs for the same slot skip straight to the variant check.
                            if (!slotLoaded[slot]) {
                                slotLoaded[slot] = true;
                                DataInputStream stream = openResource(slot + 50332149);
                                evictResource(slot + 50332149);
                                final short count = stream.readShort();
                                partTotals[slot] = count;
                                partSizes[slot] = new byte[count];
                                partElements[slot] = new short[count][];
                                partOffsets[slot] = new int[count][];
                                for (int frame = 0; frame < count; ++frame) {
                                    final byte size = stream.readByte();
                                    partSizes[slot][frame] = size;
                                    partOffsets[slot][frame] = new int[size];
                                    partElements[slot][frame] = new short[size];
                                    for (int entry = 0; entry < size; ++entry) {
                                        partElements[slot][frame][entry] = stream.readShort();
                                        // Two shorts are packed into one int; masking the second
                                        // keeps its sign from filling the high half. For example,
                                        // 1 and -1 give 0x0001FFFF, which is 131071.
                                        partOffsets[slot][frame][entry] = (int)stream.readShort() << 16 | ((int)stream.readShort() & 0xFFFF);
                                    }
                                }
                                final short frameTotal = stream.readShort();
                                frameTotals[slot] = frameTotal;
                                frameSizes[slot] = new byte[frameTotal];
                                frameParts[slot] = new short[frameTotal][];
                                frameOffsets[slot] = new int[frameTotal][];
                                for (int frame = 0; frame < frameTotal; ++frame) {
                                    final byte size = stream.readByte();
                                    frameSizes[slot][frame] = size;
                                    frameParts[slot][frame] = new short[size];
                                    frameOffsets[slot][frame] = new int[size];
                                    for (int entry = 0; entry < size; ++entry) {
                                        frameParts[slot][frame][entry] = stream.readShort();
                                        frameOffsets[slot][frame][entry] = (int)stream.readShort() << 16 | ((int)stream.readShort() & 0xFFFF);
                                    }
                                }
                                final short animTotal = stream.readShort();
                                animTotals[slot] = animTotal;
                                animLengths[slot] = new short[animTotal];
                                animFrameIds[slot] = new short[animTotal][];
                                animDurations[slot] = new int[animTotal][];
                                for (int frame = 0; frame < animTotal; ++frame) {
                                    final byte size = stream.readByte();
                                    animLengths[slot][frame] = (short)size;
                                    animFrameIds[slot][frame] = new short[size];
                                    animDurations[slot][frame] = new int[size];
                                    for (int entry = 0; entry < size; ++entry) {
                                        animFrameIds[slot][frame][entry] = stream.readShort();
                                        // Effect values are stored scaled by ten, so a stored 25
                                        // becomes 250.
                                        animDurations[slot][frame][entry] = 10 * stream.readShort();
                                    }
                                }
                                final byte layerTotal = stream.readByte();
                                variantCounts[slot] = layerTotal;
                                variantLoaded[slot] = new boolean[layerTotal];
                                variantImageBits[slot] = new byte[layerTotal][];
                                variantGroups[slot] = new byte[layerTotal];
                                for (int layer = 0; layer < layerTotal; ++layer) {
                                    final byte[][] slotBits = variantImageBits[slot];
                                    final int dataLength;
                                    final byte[] imageBits;
                                    // The buffer is sized dataLength + 4, with dataLength written
                                    // at offset 0; readFully then places 2 + ceil(dataLength/8)
                                    // bytes from offset 2. For dataLength 443 that is a 447-byte
                                    // buffer receiving 58 bytes.
                                    writeShortBE(imageBits = new byte[(dataLength = stream.readUnsignedShort()) + 4], 0, (short)dataLength);
                                    stream.readFully(imageBits, 2, 2 + (dataLength + 7) / 8);
                                    slotBits[layer] = imageBits;
                                    // Each layer's bit data is followed by one flag byte, which
                                    // feeds variantGroups.
                                    variantGroups[slot][layer] = stream.readByte();
                                }
                                // Widens every frame to frameLen * layerTotal entries. The first
                                // block copies the original ids, and each later layer with a
                                // non-negative flag gets a block of positions found in its altSourceIds
                                // row.
                                for (int frame = 0; frame < count; ++frame) {
                                    final byte frameLen = partSizes[slot][frame];
                                    final short[] srcFrame = partElements[slot][frame];
                                    partElements[slot][frame] = new short[frameLen * layerTotal];
                                    final short[] dstFrame = partElements[slot][frame];
                                    for (int entry = 0; entry < frameLen; ++entry) {
                                        dstFrame[entry] = srcFrame[entry];
                                    }
                                    // fill advances only for layers whose flag is non-negative, so
                                    // their blocks are packed in order and any unused tail stays
                                    // 0. For example, frameLen 3 with two layers uses entries 3 to
                                    // 5 for layer 1.
                                    int fill = frameLen;
                                    for (int layer = 1; layer < layerTotal; ++layer) {
                                        final byte groupIndex;
                                        if ((groupIndex = variantGroups[slot][layer]) >= 0) {
                                            final short[] groupRow = altSourceIds[groupIndex];
                                            for (int pos = 0; pos < frameLen; ++pos, ++fill) {
                                                int found;
                                                // This is a linear search for the id in the group
                                                // row; when the id is absent, the entry becomes -1.
                                                for (found = 0; found < groupRow.length && groupRow[found] != dstFrame[pos]; ++found) {}
                                                if (found < groupRow.length) {
                                                    dstFrame[fill] = (short)found;
                                                }
                                                else {
                                                    dstFrame[fill] = -1;
                                                }
                                            }
                                        }
                                    }
                                }
                                stream.close();
                            }
                        }
                        catch (Exception ex2) {}
                        // Each (slot, variant) pair has its objects loaded once; repeated pairs
                        // are skipped.
                        if (!variantLoaded[slot][variant]) {
                            variantLoaded[slot][variant] = true;
                            final byte[] scratch;
                            // The 30-byte scratch holds a bit count of 202 at offset 0, a running
                            // id count at offset 2, and one bit per id from offset 4. Id 201 lands
                            // in byte 4 + 201/8, which is 29, the last byte.
                            writeShortBE(scratch = new byte[30], 0, (short)202);
                            int[] batchIds = null;
                            // First pass collects the needed resources, second pass loads them into the frames.
                            for (int pass = 0; pass < 2; ++pass) {
                                // Only object indices below 443 whose bit is set in this layer's
                                // variantImageBits are considered.
                                for (int obj = 0; obj < 443; ++obj) {
                                    if (isBitSet(variantImageBits[slot][variant], obj)) {
                                        final short objectId = slotResourceIds[elementSlots[obj]];
                                        final ImageFrame imageFrame = getElementImage(obj, true);
                                        final byte transform = elementTransforms[obj];
                                        // Objects whose frame has bit transform + 24 set in
                                        // dimensions are skipped in both passes.
                                        if ((imageFrame.dimensions & 1 << transform + 24) == 0) {
                                            if (pass == 0) {
                                                if (imageFrame.image == null) {
                                                    final int byteIndex = 4 + objectId / 8;
                                                    final byte oldByte = scratch[byteIndex];
                                                    // added is 1 only when the id's bit was still clear, so
                                                    // the count at offset 2 counts distinct ids. Two
                                                    // objects that share id 7 raise it only once.
                                                    int added = (0 | (isBitSet(scratch, objectId) ? 1 : 0)) ^ 0x1;
                                                    if (added != 0) {
                                                        scratch[byteIndex] = (byte)(oldByte | 1 << objectId % 8);
                                                    }
                                                    writeShortBE(scratch, 2, (short)(readUnsignedShort(scratch) + added));
                                                }
                                                else {
                                                    // A frame that already has an image is loaded with
                                                    // null data during the first pass; it needs nothing
                                                    // from the batch.
                                                    imageFrame.load(null, transform);
                                                }
                                            }
                                            else {
                                                // Second pass: the frame's bytes are fetched by
                                                // elementImageId of the object id. When imagePalettes for
                                                // the object is not -1, swapBytes is applied with
                                                // the same palettes entry before and after load.
                                                final byte[] imageBytes = loadBytes(elementImageId(objectId));
                                                if (imagePalettes[elementSlots[obj]] != -1) {
                                                    swapBytes(imageBytes, palettes[imagePalettes[elementSlots[obj]]]);
                                                }
                                                imageFrame.load(imageBytes, transform);
                                                if (imagePalettes[elementSlots[obj]] != -1) {
                                                    swapBytes(imageBytes, palettes[imagePalettes[elementSlots[obj]]]);
                                                }
                                            }
                                        }
                                    }
                                }
                                if (pass == 0) {
                                    // The count at offset 2 sizes the list. Each id bit set among
                                    // the first 202 contributes elementImageId(id), and the whole
                                    // list is passed to loadBytesBatch before the second pass
                                    // loads anything.
                                    batchIds = new int[readUnsignedShort(scratch)];
                                    int pickedIndex = 0;
                                    for (int bit = 0; bit < 202; ++bit) {
                                        if (isBitSet(scratch, bit)) {
                                            batchIds[pickedIndex++] = elementImageId(bit);
                                        }
                                    }
                                    loadBytesBatch(batchIds);
                                }
                                else {
                                    int p = 0;
                                    while (p < batchIds.length) {
                                        // After the frames are loaded, only entries with bit
                                        // 0x40000000 clear are passed to evictResource.
                                        if ((batchIds[p] & 0x40000000) == 0x0) {
                                            evictResource(batchIds[p]);
                                        }
                                        ++p;
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception ex3) {}
                slotVariantPairs = null;
                break;
            case 3: {
                byte sheetSel = entryTable[entryBase + 3];
                // The flag is raised only around the particle loading; this case has no catch, so
                // an exception escaping here skips both the reset and the final increment.
                isLoadingAssets = true;
                final int[] ids;
                // The particle sheet is chosen by entry byte 3; each id in the loaded list becomes
                // one frame.
                tileImages = new ImageFrame[(ids = loadIntArray(sheetSel + 621871487)).length];
                for (int i = 0; i < ids.length; ++i) {
                    tileImages[i] = new ImageFrame();
                    final byte[] imageBytes = loadResource(ids[i]);
                    tileImages[i].load(imageBytes, 0);
                    // The same bytes are loaded into each particle twice, with the second argument
                    // 0 and then 2.
                    tileImages[i].load(imageBytes, 2);
                }
                isLoadingAssets = false;
                break;
            }
            case 4: {
                byte sheetIndex = entryTable[entryBase + 2];
                // Entry byte 2 picks one resource id from this list for the map header.
                final DataInputStream stream = openResource(loadIntArray(621871547)[sheetIndex]);
                try {
                    sheetCount = stream.readByte();
                    scaleDivisor = stream.readUnsignedByte();
                    // tileSize is always 8 here, whatever the stream holds; scaleDivisor comes
                    // from the stream and is used in step 9.
                    tileSize = 8;
                    mapColumns = stream.readUnsignedShort();
                    mapRows = stream.readUnsignedShort();
                    // Derived sizes: a 40 x 30 map gives 1200 cells, a pixel width of 320 and a
                    // pixel height of 240.
                    mapCellCount = mapColumns * mapRows;
                    mapPixelWidth = mapColumns * tileSize;
                    mapPixelHeight = mapRows * tileSize;
                    int typeCount;
                    // Each tile type has three bytes in the stream, read in the order cellSolidFlags,
                    // cellBaseSprite, cellOverlaySprite.
                    cellSolidFlags = new byte[typeCount = stream.readUnsignedShort()];
                    cellBaseSprite = new byte[typeCount];
                    cellOverlaySprite = new byte[typeCount];
                    for (int i = 0; i < typeCount; ++i) {
                        cellSolidFlags[i] = stream.readByte();
                        cellBaseSprite[i] = stream.readByte();
                        cellOverlaySprite[i] = stream.readByte();
                    }
                    stream.read(cellGrid = new byte[mapColumns * mapRows]);
                }
                catch (Exception ex4) {}
                // resetView runs even when reading the header failed, using whatever sheetCount
                // was last set.
                resetView((int)sheetCount);
                break;
            }
            case 5: {
                final DataInputStream stream = openResource(50332136);
                try {
                    final short entryCount = stream.readShort();
                    final short[] offsets;
                    (offsets = new short[entryCount + 1])[0] = 0;
                    for (int i = 0; i < entryCount; ++i) {
                        offsets[i + 1] = (short)(offsets[i] + stream.readShort());
                    }
                    dataBlock = new byte[entryCount];
                    classBlockOffsets = new short[entryCount][];
                    classSegmentIds = new byte[entryCount][];
                    classSegmentOffsets = new short[entryCount][];
                    classOpcodes = new byte[entryCount][];
                    classOperands = new short[entryCount][];
                    classSegmentLinks = new short[entryCount][];
                    classLinkBits = new byte[entryCount][];
                    short prevEnd = 0;
                    for (int i = 0; i < entryCount; ++i) {
                        short start;
                        // If an entry starts past the end of the previous one, the gap is skipped
                        // so the stream sits at the entry's start.
                        if ((start = offsets[i]) > prevEnd) {
                            stream.skip(start - prevEnd);
                        }
                        // Entries with an empty offset range hold no data.
                        if ((prevEnd = offsets[i + 1]) != start) {
                            dataBlock[i] = stream.readByte();
                            final byte segCount = stream.readByte();
                            // Segment lengths become running offsets; segments 2 and 3 give {0, 2,
                            // 5}, so the entry has 5 tiles.
                            classBlockOffsets[i] = new short[segCount + 1];
                            classBlockOffsets[i][0] = 0;
                            for (int j = 0; j < segCount; ++j) {
                                final byte segLen = stream.readByte();
                                classBlockOffsets[i][j + 1] = (short)(classBlockOffsets[i][j] + segLen);
                            }
                            final short tileCount;
                            classSegmentIds[i] = new byte[tileCount = classBlockOffsets[i][segCount]];
                            stream.read(classSegmentIds[i]);
                            classSegmentOffsets[i] = new short[tileCount + 1];
                            classSegmentLinks[i] = new short[tileCount];
                            classSegmentOffsets[i][0] = 0;
                            int flagged = 0;
                            for (int j = 0; j < tileCount; ++j) {
                                byte rawFlag;
                                // A negative flag byte (high bit set) gives the tile a 4-byte slot
                                // in classLinkBits; other tiles get -1. The low seven bits of each
                                // flag are added into classSegmentOffsets's running offsets.
                                if ((rawFlag = stream.readByte()) < 0) {
                                    classSegmentLinks[i][j] = (short)flagged;
                                    flagged += 4;
                                }
                                else {
                                    classSegmentLinks[i][j] = -1;
                                }
                                // For example, flags 0x83 then 0x02 give classSegmentLinks {0, -1},
                                // classSegmentOffsets {0, 3, 5} and flagged 4.
                                classSegmentOffsets[i][j + 1] = (short)(classSegmentOffsets[i][j] + (rawFlag & 0x7F));
                            }
                            // The last running offset is the entry's cell total, which sizes both
                            // classOpcodes and classOperands.
                            final short cellTotal = classSegmentOffsets[i][tileCount];
                            if (flagged > 0) {
                                stream.read(classLinkBits[i] = new byte[flagged]);
                            }
                            stream.read(classOpcodes[i] = new byte[cellTotal]);
                            classOperands[i] = new short[cellTotal];
                            for (int j = 0; j < cellTotal; ++j) {
                                classOperands[i][j] = stream.readShort();
                            }
                        }
                    }
                    scriptCodeBytes = new byte[stream.readShort()];
                    stream.read(scriptCodeBytes);
                }
                catch (Exception ex5) {}
                // routeTypes is released here even if reading failed.
                routeTypes = null;
                break;
            }
            case 6:
                try {
                    for (int i = 0; i < levelStringIds.length; ++i) {
                        // Each entry names one string resource, loaded at a fixed offset from
                        // its id.
                        loadString(levelStringIds[i] + 570360089);
                    }
                }
                catch (Exception ex6) {}
                levelStringIds = null;
                break;
            // Only levelStage values 2 to 6 load frames. Values 2 to 5 fill frames 0 and 1, while
            // 6 sets last to -1 and so leaves all six slots null.
            case 8: {
                int stage;
                if ((stage = levelStage) != 6 && stage != 2 && stage != 3 && stage != 4 && stage != 5) {
                    break;
                }
                frames = new ImageFrame[6];
                int first = 0;
                int last = (stage != 6) ? 1 : -1;
                while (first <= last) {
                    frames[first] = new ImageFrame();
                    frames[first].load(loadResource(first + 570950069), 0);
                    ++first;
                }
                break;
            }
            case 9: {
                int layerTotal = 0;
                final DataInputStream stream = openResource(588054893 + entryTable[entryBase + 1]);
                try {
                    // The first byte gives the number of layers; if it cannot be read, the count
                    // stays 0, no layers are read, and only the first sprite is created.
                    layerTotal = stream.readByte();
                }
                catch (Exception ex7) {
                    System.out.println("LevelManager.tick() : EXCEPTION : Cannot read layer count");
                    ex7.printStackTrace();
                }
                // Entry byte 5, read unsigned, sets the sprite capacity, so values up to 255 are
                // possible.
                spriteCapacity = (entryTable[entryBase + 5] & 0xFF);
                spriteCount = (activeCount = (sortedCount = (spawnQueueLength = 0)));
                sortKeyIndex = -1;
                frameTimeScale = 256;
                sprites = new Sprite2[spriteCapacity];
                activeIndices = new short[spriteCapacity];
                sortedIndices = new short[spriteCapacity];
                spawnQueue = new short[160];
                spriteLayerCount = layerTotal;
                indexTable = new short[layerTotal + 1];
                for (int k = 0; k <= spriteLayerCount; ++k) {
                    indexTable[k] = 0;
                }
                globals = new short[27];
                cameraSprite = -1;
                cameraMode = 17;
                cameraMode = 18;
                // The view size in tiles is the canvas size divided by 8; a 240-pixel width gives
                // 30 columns.
                sectorWidth = canvasWidth >> 3;
                sectorHeight = canvasHeight >> 3;
                activeAreaWidth = canvasWidth << 1;
                activeAreaHeight = canvasHeight << 1;
                barCount = 0;
                barSprites = new short[10];
                // The first sprite is created from entry byte 6 at layer 0 and the origin, and it
                // is reset, initialized and scripted before any layer sprite is read.
                int firstId = addSprite(0, entryTable[entryBase + 6], 0, 0, 0, 0, 0, 0);
                Sprite2 firstSprite;
                (firstSprite = sprites[firstId]).reset();
                firstSprite.init();
                runScript(firstId, firstSprite);
                for (int k = 0; k < layerTotal; ++k) {
                    try {
                        final short entryCount = stream.readShort();
                        for (int e = 0; e < entryCount; ++e) {
                            final short rawId;
                            // The top two bits of the raw id are flags: 0x8000 selects kind 1
                            // instead of 2, and 0x4000 means three extra shorts follow. The low 14
                            // bits are the sprite id, so 0xC005 gives id 5, kind 1, and extra
                            // arguments.
                            final int typeBits = (rawId = stream.readShort()) & 0xFFFFC000;
                            final int spriteId = (rawId & 0x3FFF);
                            int spriteKind;
                            if ((typeBits & 0x8000) != 0x0) {
                                spriteKind = 1;
                            }
                            else {
                                spriteKind = 2;
                            }
                            // Positions are converted to tile units by multiplying before
                            // dividing. With tileSize 8 and divisor 16, a stored 32 becomes 16; a
                            // zero divisor throws into the layer's catch.
                            final int posX = stream.readShort() * tileSize / scaleDivisor;
                            final int posY = stream.readShort() * tileSize / scaleDivisor;
                            short argA = 0;
                            short argB = 0;
                            short argC = 0;
                            if ((typeBits & 0x4000) != 0x0) {
                                argA = stream.readShort();
                                argB = stream.readShort();
                                argC = stream.readShort();
                            }
                            addSprite(k, spriteId, posX, posY, spriteKind, argA, argB, argC);
                        }
                    }
                    catch (Exception ex8) {}
                }
                // Sprites added during the layer reads are set up only after all layers are read,
                // in index order from firstId + 1 up to spriteCount.
                int nextId = firstId + 1;
                while (!(nextId >= spriteCount)) {
                    Sprite2 nextSprite;
                    (nextSprite = sprites[nextId]).reset();
                    nextSprite.init();
                    runScript(nextId, nextSprite);
                    ++nextId;
                }
                refreshVisibleSprites(true);
                // lastLayerUsed is the larger of bgLayerCount and the layer count just read.
                lastLayerUsed = ((bgLayerCount > spriteLayerCount) ? bgLayerCount : spriteLayerCount);
                break;
            }
            default:
                break;
        }
        // The counter advances even after a failure or for step numbers with no work, so the next
        // call always moves on to the next step.
        ++loadStep;
    }

    /**
     * Zeroes savedLevel and every stageProgress entry; stageProgress must already be allocated.
     */
    private static void resetSaveData() {
        savedLevel = 0;
        for (int i = 0; i < stageProgress.length; ++i) {
            stageProgress[i] = 0;
        }
    }

    /**
     * Drops the step 4 map arrays and asks for garbage collection; drawTileBlock must not run until
     * step 4 loads them again.
     */
    private static void releaseTileData() {
        cellGrid = null;
        cellSolidFlags = null;
        cellBaseSprite = null;
        cellOverlaySprite = null;
        System.gc();
    }

    // Draws a rectangle of the tile map; cells without a base sprite are filled black.
    private static void drawTileBlock(final Graphics graphics, int startX, int startY, final int mapX, final int mapY, int cols, int rows) {
        // cellGrid = flat tile ID array (row-major, mapColumns wide)
        graphics.setColor(0);
        // Start at the cell under the top-left corner; with width 40, mapX 3 and mapY 2 this is
        // index 83.
        int cellIndex = mapY * mapColumns + mapX;
        final int originX = startX;
        // Columns and rows are clipped to the map's right and bottom edges, so a request past the
        // edge draws only the cells that exist.
        if (mapX + cols > mapColumns) {
            cols = mapColumns - mapX;
        }
        if (mapY + rows > mapRows) {
            rows = mapRows - mapY;
        }
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                int cell;
                // Masking gives a value from 0 to 255, so every cell is drawn.
                if ((cell = (cellGrid[cellIndex] & 0xFF)) >= 0) {
                    int flip = 0;
                    // Values of 128 or more are tile type value-128 drawn with transform 2; for
                    // example, 130 is type 2 flipped.
                    if (cell >= 128) {
                        cell -= 128;
                        flip = 2;
                    }
                    int spriteIndex;
                    if ((spriteIndex = cellBaseSprite[cell] - 1) >= 0) {
                        tileImages[spriteIndex].drawTransformed(graphics, startX, startY, 0, flip);
                    }
                    else {
                        // The black fill relies on the color set at the start of the method,
                        // before any sprites are drawn.
                        graphics.fillRect(startX, startY, tileSize, tileSize);
                    }
                    int overlayIndex;
                    // The overlay is drawn after the base, with the same flip, so it appears on
                    // top.
                    if ((overlayIndex = cellOverlaySprite[cell] - 1) >= 0) {
                        tileImages[overlayIndex].drawTransformed(graphics, startX, startY, 0, flip);
                    }
                }
                startX += tileSize;
                ++cellIndex;
            }
            startX = originX;
            startY += tileSize;
            // Jump from the end of this row's drawn cells to the start of the next row; with width
            // 40 and 10 columns drawn, the index moves on by 30.
            cellIndex += mapColumns - cols;
        }
    }

    /*
     * Holds the engine's static state and three groups of helpers: tile sweeps that stop a moving box
     * at the first flagged cell of cellGrid, a resource loader, and lookups over per-sprite tables. A
     * resource id carries a type in bits 24-28. When bit 29 is set, it also carries an archive number
     * in bits 16-23 and an entry number in its low 15 bits. openResource turns an id into a positioned
     * archiveStream, and loadBytes, loadString and loadIntArray read from that stream and keep their
     * results in resourceCache. Only one archive is open at a time, shared through archiveStream,
     * currentArchive, archivePos and the entry tables. readResourceIndex must run before any id that
     * goes through resourceAliases or archive 255 is used.
     */






























    /**
     * Output of sweepX: the corrected x that puts the box flush against the tile it hit.
     */
    public static int stopX;

    public static int stopY;






    /**
     * Serves as loadBytesBatch's loop index, so during a batch it holds how many resources have
     * been loaded so far.
     */
    private static int batchIndex;


    private static int currentArchive;

    /**
     * Byte offset reached in archiveStream, counted from the start of the file; openResource uses
     * it to decide whether to skip forward or to reopen.
     */
    private static int archivePos;

    /**
     * Entry ids of the open indexed archive, each tagged with currentArchive in bits 16-23 and bit
     * 29, the same form that openResource receives.
     */
    private static int[] entryIds;

    /**
     * Start offsets of the entries, with one extra trailing value, so the length of entry i is
     * element i+1 minus element i.
     */
    private static int[] entryOffsets;


    private static byte[] copyBuffer;



    private static String[] languageNames;

    private static int[] languageArchives;

    /*
     * Lookup for composite resources: entry n holds the base resource id and entry n + 2 the patch
     * id.
     */
    /**
     * Indirection table: an id of the type 100663296 is replaced by the element at its low 15
     * bits.
     */
    private static int[] resourceAliases;

    /*
     * A value of -1 sends startup to state 4 instead of state 5.
     */
    private static int archiveIndex;


    private static ImageFrame[] slotImages;



    /**
     * Indexed by sprite id minus 443; a value of -1 marks the id as special.
     */
    static int[] effectColors;



    /**
     * Labels currently offered for selection, parallel to dialogItemIndices, which holds each label's
     * original bit position.
     */
    private static Object[] dialogItems;

    private static int[] dialogItemIndices;


    /**
     * Sweeps a box horizontally from fromX toward toX, column by column. Within each column it
     * scans every row the box covers, and it returns true at the first cell whose type has every
     * bit of solidMask set in cellSolidFlags. On a hit, stopX holds the x that places the box just
     * beside that cell. The box spans boxW+1 pixels because the right edge is computed as
     * fromX+boxW.
     */
    public static boolean sweepX(int fromX, int fromY, int boxW, int boxH, int toX) {
        int dist;
        int startIdx;
        int rowStep;
        int solidMask;
        int y2 = (fromY + boxH) / tileSize;
        int y1 = fromY / tileSize;
        // Number of tile rows the box overlaps; for example, with tileSize 16, fromY 10 and boxH
        // 20, rows 0 through 1 give 2 rows.
        int rows = y2 - y1 + 1;

        // A move with toX equal to fromX takes the leftward branch.
        if (toX > fromX) {
            int startCell = fromX / tileSize;
            int x2 = (toX + boxW) / tileSize;
            dist = x2 - startCell + 1;
            // The inner loop advances idx by rows*mapColumns, so this step returns idx to the
            // top row and moves it one column right.
            rowStep = -mapColumns * rows + 1;
            startIdx = startCell;
            solidMask = 5;
            if (startIdx >= mapColumns) {
                return false;
            }
            // Clamps the sweep so that it never runs past the last column, which would otherwise
            // wrap into the next row.
            if (startIdx + dist > mapColumns) {
                dist = mapColumns - startIdx;
            }
        } else {
            int startCell = (fromX + boxW) / tileSize;
            int x2 = toX / tileSize;
            dist = startCell - x2 + 1;
            // Returns idx to the top row and moves it one column left, since the leftward sweep
            // starts from the box's right edge.
            rowStep = -mapColumns * rows - 1;
            startIdx = startCell;
            solidMask = 10;
            if (startIdx < 0) {
                return false;
            }
            if (startIdx - dist + 1 < 0) {
                dist = startIdx + 1;
            }
        }

        int idx = y1 * mapColumns + startIdx;

        for (int c = 0; c < dist; c++) {
            for (int r = 0; r < rows; r++) {
                // Cells above or below the map produce indices outside the grid, and these are
                // skipped rather than treated as hits.
                if (idx >= 0 && idx < mapCellCount) {
                    int cellVal = cellGrid[idx] & 255;
                    if (cellVal >= 0 && (cellSolidFlags[cellVal] & solidMask) == solidMask) {
                        stopX = (idx % mapColumns) * tileSize;
                        // With tileSize 16, boxW 10 and a hit in column 5 while moving right, the
                        // tile starts at 80 and the box is placed at 69, so its right edge 79
                        // stays in column 4. Moving left, the box is placed at 96, just past the
                        // tile.
                        stopX = toX > fromX ? stopX - boxW - 1 : stopX + tileSize;
                        return true;
                    }
                }
                idx += mapColumns;
            }
            idx += rowStep;
        }
        return false;
    }

    /**
     * Vertical counterpart of sweepX. It walks rows from fromY toward toY and scans every column
     * the box spans in each row. On a hit, it leaves the corrected y in stopY. Upward moves, and
     * moves with toY equal to fromY, start from the box's bottom row and require solidMask 12; downward
     * moves require solidMask 3.
     */
    public static boolean sweepY(int fromX, int fromY, int boxW, int boxH, int toY) {
        int dist;
        int startY;
        int rowStep;
        int solidMask;
        int x2 = (fromX + boxW) / tileSize;
        int x1 = fromX / tileSize;
        int cols = x2 - x1 + 1;

        if (toY > fromY) {
            startY = fromY / tileSize;
            int y2 = (toY + boxH) / tileSize;
            dist = y2 - startY + 1;
            // The inner loop advances idx by cols, so this step moves it to the first covered
            // column of the next row.
            rowStep = mapColumns - cols;
            solidMask = 3;
            if (startY >= mapRows) {
                return false;
            }
            if (startY + dist > mapRows) {
                dist = mapRows - startY;
            }
        } else {
            startY = (fromY + boxH) / tileSize;
            int y2 = toY / tileSize;
            dist = startY - y2 + 1;
            // Moves idx back over the columns just scanned and up one row.
            rowStep = -mapColumns - cols;
            solidMask = 12;
            if (startY < 0) {
                return false;
            }
            if (startY - dist + 1 < 0) {
                dist = startY + 1;
            }
        }

        int idx = startY * mapColumns + x1;

        for (int r = 0; r < dist; r++) {
            for (int c = 0; c < cols; c++) {
                if (idx >= 0 && idx < mapCellCount) {
                    int cellVal = cellGrid[idx] & 255;
                    if (cellVal >= 0 && (cellSolidFlags[cellVal] & solidMask) == solidMask) {
                        stopY = (idx / mapColumns) * tileSize;
                        // For example, with tileSize 16 and boxH 10, a hit in row 3 while moving
                        // down gives 48-10-1 = 37. Moving up, the same hit gives 64, so the box
                        // sits just below the tile.
                        stopY = toY > fromY ? stopY - boxH - 1 : stopY + tileSize;
                        return true;
                    }
                }
                idx++;
            }
            idx += rowStep;
        }
        return false;
    }

    /**
     * ORs bitMasks[i] into the result for every true entry; bits must be no longer than bitMasks.
     */
    private static int packFlags(boolean[] bits) {
        int result = 0;

        for (int i = 0; i < bits.length; i++) {
            int mask = bitMasks[i];
            if (bits[i]) {
                result |= mask;
            }
        }
        return result;
    }

    /**
     * Returns a value whose low count bits are all set, for example 3 gives 7. A count of 32 or
     * more shifts the 1 out entirely and yields -1, with all bits set.
     */
    private static int bitMask(int count) {
        int mask = 1;
        for (int i = 0; i < count; i++) {
            mask <<= 1;
        }
        return mask - 1;
    }

    /**
     * Handles a selection-list request chosen by rowPart. Case 0 builds the list from a bit mask,
     * case 1 stores and applies bounds, case 2 draws, and case 3 writes the chosen entry back.
     * Case 0 returns its new copy of the row; every other case returns sceneData.
     */
    private static Object[] handleMenu(int windowRow, int rowPart, Object[] row, Object[] sceneData) {
        int[] config;
        Object[] result;

        switch (rowPart) {
            case 0: {
                result = new Object[2 + fadeSteps[0]];
                System.arraycopy(row, 0, result, 0, 2);
                // The third element of the row goes to slot 5, leaving slots 3 and 4 for the two
                // text arrays.
                result[5] = row[2];
                config = (int[]) result[1];
                String[] items;
                String[] extras;
                if (config[2] < 0) {
                    items = (String[]) fetchMenuTexts(0, 0, result);
                    extras = (String[]) fetchMenuTexts(0, 1, result);
                } else {
                    items = (String[]) fetchMenuTexts(0, 0, result);
                    extras = (String[]) fetchMenuTexts(0, 1, result);
                }

                result[3] = items;
                result[4] = extras;

                // Bit i of config[1] decides whether label i is offered; only the first 32 labels
                // can be selected because an int holds 32 bits.
                int mask = config[1];
                String headerMain = extras == null ? null : extras[0];
                String headerSub = extras == null ? null : extras[1];

                setMode(1);
                int limit = Math.min(items.length, 32);
                int count = 0;

                for (int idx = 0; idx < limit; idx++) {
                    if ((mask & bitMasks[idx]) == bitMasks[idx]) {
                        count++;
                    }
                }

                // Counts first and fills second, so the arrays have exactly the selected size. For
                // example, a mask of 5 over four labels keeps labels 0 and 2, with selIdx {0, 2}.
                Object[] sel = new Object[count];
                int[] selIdx = new int[count];
                int pos = 0;

                for (int idx = 0; idx < limit; idx++) {
                    if ((mask & bitMasks[idx]) == bitMasks[idx]) {
                        sel[pos] = items[idx];
                        selIdx[pos] = idx;
                        pos++;
                    }
                }

                Object[] out = new Object[]{sel, selIdx};
                dialogItems = (Object[]) out[0];
                dialogItemIndices = (int[]) out[1];
                cursor = 0;
                setTitleText(headerMain, headerSub);
                buildMessageLayout();

                int savedRow;
                // Finds the list row whose original index equals config[3]; if none matches, savedRow
                // ends at the list length.
                for (savedRow = 0; savedRow < dialogItemIndices.length && config[3] != dialogItemIndices[savedRow]; savedRow++) {
                }

                selectRow(savedRow);
                return result;
            }
            case 1:
                if (sceneData != null) {
                    sceneData[2] = row[0];
                }
                config = (int[]) row[0];
                setBounds(config[0], config[1], config[2], config[3], config[4]);
                break;
            case 2:
                drawDialog((Graphics) row[0]);
                break;
            case 3:
                // Converts the cursor position back to the original label index and stores it in
                // config[3], where the next case 0 call will look for it.
                config = (int[]) sceneData[1];
                config[3] = dialogItemIndices[cursor];
                break;
            default:
                break;
        }
        return sceneData;
    }

    /**
     * Exchanges source with the bytes of target starting at offset 41; target must be at least 41
     * + source.length long.
     */
    private static void swapBytes(byte[] target, byte[] source) {
        for (int i = 0; i < source.length; i++) {
            byte tmp = target[i + 41];
            target[i + 41] = source[i];
            source[i] = tmp;
        }
    }

    /**
     * Reads the index resource: a count and that many ints for resourceAliases, then a one-byte count of
     * up to 255 triples of two strings and an archive id. A read failure is ignored and leaves the
     * arrays partly filled.
     */
    private static void readResourceIndex() {
        resourceCache = new Hashtable();

        try {
            DataInputStream dis = openResource(537985468);
            int tableLen = dis.readInt();
            resourceAliases = new int[tableLen];

            for (int i = 0; i < resourceAliases.length; i++) {
                resourceAliases[i] = dis.readInt();
            }

            int cnt = dis.readUnsignedByte();
            localeCodes = new String[cnt];
            languageNames = new String[cnt];
            languageArchives = new int[cnt];

            for (int i = 0; i < cnt; i++) {
                localeCodes[i] = dis.readUTF();
                languageNames[i] = dis.readUTF();
                languageArchives[i] = dis.readInt();
            }

            closeArchive();
        } catch (IOException e) {
        }
    }

    /**
     * Points archiveIndex at the entry whose label matches, falling back to 0 when none does, or
     * -1 for "multi". Archive-255 ids resolve through this index, so the cache is cleared to drop
     * data loaded for the previous choice.
     */
    private static void selectArchive(String label) {
        archiveIndex = 0;
        int i;
        if (!"multi".equals(label)) {
            for (i = 0; i < localeCodes.length; i++) {
                if (localeCodes[i].equals(label)) {
                    archiveIndex = i;
                    break;
                }
            }
        } else {
            archiveIndex = -1;
        }

        resourceCache.clear();
    }

    /**
     * Returns the bytes of a resource, using the cache first unless the id's type is 16777216. A
     * known chunkLength from an indexed archive is read in one call. Otherwise the stream is
     * drained through copyBuffer and the file is closed. An I/O failure yields null.
     */
    static byte[] loadBytes(int resId) {
        if ((resId & 0x1f000000) == 100663296) {
            resId = resourceAliases[resId & 0x7fff];
        }

        byte[] data = null;
        Integer key = new Integer(resId);
        // Ids of the type 16777216 are always read again, although the result is still cached
        // afterwards.
        if ((resId & 0x1f000000) != 16777216) {
            data = (byte[]) resourceCache.get(key);
        }

        if (data == null) {
            DataInputStream dis = openResource(resId);
            if (dis != null) {
                try {
                    if (chunkLength >= 0) {
                        data = new byte[chunkLength];
                        dis.readFully(data);
                    } else {
                        ByteArrayOutputStream buff = new ByteArrayOutputStream();

                        int len;
                        while (-1 != (len = dis.read(copyBuffer))) {
                            buff.write(copyBuffer, 0, len);
                        }

                        data = buff.toByteArray();
                        buff.close();
                        closeArchive();
                    }

                    if (data != null && !isLoadingAssets) {
                        resourceCache.put(key, data);
                    }
                } catch (IOException e) {
                }
            }
        }

        if (isLoadingAssets) {
            resourceCache.remove(key);
        }

        return data;
    }

    /**
     * Positions archiveStream at the start of a resource and leaves its size in chunkLength, or -1
     * when the resource is a whole file. Entries are read forward within one open archive. A
     * request for an earlier offset reopens the file, because the stream only skips forward.
     */
    public static DataInputStream openResource(int id) {
        try {
            if ((id & 0x1f000000) == 100663296) {
                id = resourceAliases[id & 0x7fff];
            }

            chunkLength = -1;
            if ((id & 0x20000000) != 0) {
                int archiveId = id >>> 16 & 255;
                int entryId = id & 0x7fff;
                if (archiveId == 255) {
                    // Archive number 255 stands for the archive chosen by selectArchive.
                    archiveId = languageArchives[archiveIndex] & 0x7fff;
                }

                if (archiveId != currentArchive) {
                    openArchive(archiveId, true);
                }

                int i;
                // Linear search; an unknown entry leaves i at the table length, so it reads the
                // trailing offset and then runs past the table.
                for (i = 0; i < entryIds.length && (entryIds[i] & 0x7fff) != entryId; i++) {
                }

                int start = entryOffsets[i];
                chunkLength = entryOffsets[i + 1] - start;
                if (start < archivePos) {
                    openArchive(archiveId, true);
                }

                int skip = start - archivePos;
                if (skip > 0) {
                    archiveStream.skip(skip);
                }

                // archivePos is advanced past the whole entry, on the assumption that the caller
                // reads all chunkLength bytes before the next request.
                archivePos += skip + chunkLength;
            } else {
                openArchive(id & 0x7fff, false);
            }
        } catch (IOException e) {
        }

        return archiveStream;
    }

    /**
     * Opens the file named by the hex form of the low 15 bits of the id. When indexed, it reads
     * the entry table: a header with sequential-id and wide-offset flags, a count, an optional
     * first id or one id per entry, an offset per entry, and a final int offset.
     */
    private static void openArchive(int resId, boolean indexed) {
        try {
            closeArchive();
            currentArchive = resId;
            String path = "/" + Integer.toHexString(resId & 0x7fff);
            archiveStream = new DataInputStream(path.getClass().getResourceAsStream(path));
            if (indexed) {
                int header = archiveStream.readUnsignedShort();
                boolean sequentialIds = (header & 0x8000) != 0;
                boolean wideOffsets = (header & 0x4000) != 0;
                int count = archiveStream.readUnsignedShort();
                entryIds = new int[count];
                entryOffsets = new int[count + 1];
                // Byte position after the table. It counts 4 header bytes, 2 bytes per offset and
                // 4 for the final offset, with the id bytes added below. For example, 3 narrow,
                // non-sequential entries give 4+6+4+6 = 20.
                archivePos = 4 + (count << 1) + 4;
                if (wideOffsets) {
                    archivePos += count << 1;
                }

                int firstId = 0;
                if (sequentialIds) {
                    firstId = archiveStream.readUnsignedShort();
                    archivePos += 2;
                }

                for (int i = 0; i < count; i++) {
                    if (sequentialIds) {
                        entryIds[i] = firstId + i;
                    } else {
                        entryIds[i] = archiveStream.readUnsignedShort();
                        archivePos += 2;
                    }

                    entryIds[i] |= currentArchive << 16 | 0x20000000;
                    entryOffsets[i] = wideOffsets ? archiveStream.readInt() : archiveStream.readUnsignedShort();
                }

                entryOffsets[count] = archiveStream.readInt();
            }
        } catch (IOException e) {
        }

    }

    /**
     * Resets currentArchive to 0, so the next indexed request always reopens its archive.
     */
    private static void closeArchive() {
        try {
            if (archiveStream != null) {
                archiveStream.close();
            }
        } catch (IOException e) {
        }

        archiveStream = null;
        currentArchive = 0;
        archivePos = 0;
    }

    /**
     * Returns the UTF-8 text of a resource, or null for id 0, for 0x7fff, or on any failure. The
     * text replaces any cached bytes under the same key.
     */
    private static String loadString(int resId) {
        if (testLocalisation && (resId & 0x20000000) != 0 && (resId >> 16 & 255) == 255) {
            return String.valueOf(resId);
        } else if (resId != 0 && resId != 0x7fff) {
            try {
                Integer key = new Integer(resId);
                if (resourceCache.get(key) instanceof String) {
                    return (String) resourceCache.get(key);
                } else {
                    String text = new String(loadBytes(resId), "UTF-8");
                    if (isLoadingAssets) {
                        resourceCache.remove(key);
                    } else {
                        resourceCache.put(key, text);
                    }

                    return text;
                }
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Type 83886080 reads a 16-bit count followed by that many ints. Type 134217728 returns the
     * tagged entry ids of that archive. Any other id, or a read failure, gives a one-element array
     * holding the id itself.
     */
    private static int[] loadIntArray(int resId) {
        if ((resId & 0x1f000000) == 83886080) {
            try {
                DataInputStream dis = openResource(resId);
                int[] values = new int[dis.readUnsignedShort()];

                for (int i = 0; i < values.length; i++) {
                    values[i] = dis.readInt();
                }

                closeArchive();
                return values;
            } catch (IOException e) {
            }
        }

        if ((resId & 0x1f000000) == 134217728) {
            openArchive(resId, true);
            int[] ids = new int[entryIds.length];
            System.arraycopy(entryIds, 0, ids, 0, entryIds.length);
            closeArchive();
            return ids;
        } else {
            return new int[]{resId};
        }
    }

    private static byte[][] loadBytesBatch(int[] resIds) {
        byte[][] results = new byte[resIds.length][];

        // Uses the static batchIndex as the counter so that other threads can see the batch's
        // progress.
        for (batchIndex = 0; batchIndex < resIds.length; batchIndex++) {
            while (loadPaused) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }

            results[batchIndex] = loadBytes(resIds[batchIndex]);
        }

        return results;
    }

    private static void evictResource(int resId) {
        resourceCache.remove(new Integer(resId));
    }

    public static boolean hasGraphicsTables() {
        return slotLoaded != null;
    }

    public static boolean isVariantLoaded(int group, int idx) {
        return slotLoaded[group] ? variantLoaded[group][idx] : false;
    }

    static boolean isImageElement(int sid) {
        return sid < 443;
    }

    static boolean isHitBoxElement(int sid) {
        return sid >= 443 && effectColors[sid - 443] == -1;
    }

    private static void setElementImage(int sid, ImageFrame image) {
        slotImages[elementSlots[sid]] = image;
    }

    static ImageFrame getElementImage(int sid, boolean create) {
        int slot = elementSlots[sid];
        ImageFrame image = slotImages[slot];
        if (create && image == null) {
            image = new ImageFrame();
            setElementImage(sid, image);
        }

        return image;
    }

    static byte getElementTransform(int sid) {
        return elementTransforms[sid];
    }

    /**
     * Finds the group holding value by subtracting successive groupSizes, then adds group << 16
     * and the unchanged value to a fixed base. For example, sizes {10, 20} and value 15 give group
     * 1. The value must stay below the sum of the sizes, or the loop runs past the array.
     */
    private static int elementImageId(int value) {
        int group = 0;

        for (int rest = value; rest >= groupSizes[group]; rest -= groupSizes[group], group++) {
        }

        return 571343373 + (group << 16) + value;
    }

    /**
     * For mask 0 to 3 the shift is 0, so the result is value & 7 XOR mask. For mask 4 to 7 the low
     * two bits of value are swapped before the XOR. For example, value 6 and mask 4 give 5, then
     * 1.
     */
    public static int combineTransforms(int value, int mask) {
        return mask ^ (value & 4 | value << (mask >> 2) & 2 | value >> (mask >> 2) & 1);
    }

    /*
     * GameEngine keeps the game's shared state in static fields and moves the game between numbered
     * screen states. enterState first runs any exit work for the current screenState, then resolves
     * redirecting target states, and then either applies a top-level change (targets of 100 or more)
     * or builds the dialog or menu for the new screen and picks its key layout. Menus are described as
     * Object arrays handed to handleMenu, and their labels come back through resolveStrings.
     * pushStackEntry pushes the current state onto a stack of packed ints, and target 1 of
     * enterState pops it. initGame must run before any screen is built, because it loads the string,
     * sprite and table data that the states read.
     */
   private static int entryCount;
   /**
    * Table of string ids read by level index (state 27), by entry type byte (state 42) and at
    * indices 7 to 15 (state 43).
    */
   private static int[] typeNameIds;
   private static byte[] animDelays;
   /**
    * Depth of the screenStack stack. Setting it to 0 empties the stack, and a non-zero value
    * adds the back-key bit to the key layout.
    */
   private static int stateStackDepth;
   private static int logoTop;
   private static int splashIndex;
   private static int highlightIndex;
   private static int highlightTime;
   private static ImageFrame currentSprite;

   /**
    * Switches to nextState in three phases: exit work keyed on the old screenState, redirection of
    * pseudo-targets (1, 6, 14, 24, 36), then setup of the resulting state. The old screenState
    * stays visible during setup, so state 25 and the sound check for 103 can still tell where they
    * came from.
    */
   private static void enterState(int nextState) {
      clearKeys();
      int selection = 0;
      // leave the current state
      switch (screenState) {
         // Leaving state 23 saves one boolean padded to a 512-byte record. DataOutputStream writes
         // straight through to the byte stream, so after writeBoolean the size is 1 and the loop
         // adds 511 zero bytes. If an IOException occurs, the record is not written.
         case 23:
            try {
               ByteArrayOutputStream stream = new ByteArrayOutputStream(512);
               DataOutputStream output = new DataOutputStream(stream);
               output.writeBoolean(vibrationEnabled);
               // pad the record to 512 bytes
               while (stream.size() <= 511) {
                  stream.write(0);
               }
               stream.close();
               writeRecord(0, 1, stream.toByteArray());
               break;
            } catch (IOException e) {
               break;
            }
         // Leaving state 31 drops the title string it split and resets confirmState and
         // cancelState to 0 and 1.
         case 31:
            textSlots[0] = null;
            confirmState = 0;
            cancelState = 1;
            break;
         default:
            break;
      }

      int keyLayout = 0;
      switch (nextState) {
         case 1:
            {
               // return to the state saved on the stack, with its selection in the high 16 bits
               int packed = screenStack[--stateStackDepth];
               // Example: packed 0x00020012 gives state 0x12 (18) with selection 2, which the menu
               // setup below then receives. At least one entry must have been pushed before this.
               nextState = packed & 0xffff;
               selection = packed >>> 16;
               break;
            }
         // Redirects to state 31 with a loaded "title|message" string in textSlots[0] and
         // confirmState and cancelState set to 7 and 8.
         case 6:
            confirmState = 7;
            cancelState = 8;
            textSlots[0] = loadString(570360266);
            nextState = 31;
            break;
         case 14:
            // Each entry into target 14 shows the next sprite from splashFrames; once all have
            // been shown, it releases them and goes to state 17, which has no setup below.
            if (splashIndex < splashFrames.length) {
               splashImage = splashFrames[splashIndex];
               ++splashIndex;
               break;
            }
            splashFrames = null;
            splashIndex = 0;
            splashImage = null;
            nextState = 17;
            break;
         case 24:
            // Saves progress unless featureFlags[2] is set, then redirects to 1 so that the final
            // recursive call pops the state stack.
            if (!featureFlags[2]) {
               resetSaveData();
               writeSaveData();
            }

            nextState = 1;
            break;
         case 36:
            // With featureFlags[0] set, upsellUrl becomes pendingUrl for state 38; otherwise
            // state 37 shows the current pendingUrl.
            if (featureFlags[0]) {
               pendingUrl = upsellUrl;
               nextState = 38;
               break;
            }
            nextState = 37;
            break;
         default:
            break;
      }

      // Targets of 100 or more leave the screen system: the state stack is cleared,
      // GameSettings.pauseRequested is set to false, and no key layout or menu is set up here.
      if (nextState >= 100) {
         stateStackDepth = 0;
         GameSettings.pauseRequested = false;
         // Leaving state 103 with a chosen item plays the sound that Constants.musicIds maps to that
         // item, looping when musicLoops is set.
         if (screenState == 103 && musicIndex > -1) {
            playSound(Constants.musicIds[musicIndex], musicLoops);
         }

         switch (nextState) {
            case 100:
               isDialogOpen = false;
               break;
            case 101:
               // State 101 unlocks input and sets fixed GameSettings values for lives, timer and
               // speed.
               setInputLocked(false);
               setKeyLayout(8);
               GameSettings.frameTimeSum = 0;
               GameSettings.sampleFramesLeft = 4;
               GameSettings.averageFrameTime = 77;
               break;
            case 103:
               // State 103 clears the item selection and highlight counters before starting thread 4,
               // so that it begins from a neutral selection.
               setKeyLayout(0);
               stopSound();
               menuMusicPlaying = false;
               musicIndex = -1;
               musicLoops = false;
               highlightIndex = 0;
               highlightTime = 0;
               startThread(4);
               break;
            default:
               break;
         }
      } else {
         switch (nextState) {
            case 4:
               // Menu data layout used by every handleMenu call below: ids, then int[]{mask,
               // mask, label source, initial selection}, then an optional pair of title ids.
               // resolveStrings reads the label source from position 2.
               setMenuBounds(screenCenterX, screenCenterY, 0, 0, 240);
               menuData = handleMenu(0, 0, new Object[]{languageArchives, new int[]{bitMask(languageArchives.length), bitMask(languageArchives.length), -1, selection}, null}, null);
               keyLayout = 1;
               break;
            case 9:
               {
                  isDialogOpen = false;
                  // Builds three frames from the logo and centres the logo. For a 240x320 screen
                  // and a 100x60 logo: logoTop = (320-60)/2 = 130 and logoX = (240-100)/2 =
                  // 70, so logoX holds the horizontal offset.
                  int logoHeight = logoSprite.getHeight();
                  splashFrames = new ImageFrame[3];
                  splashFrames[0] = new ImageFrame(logoSprite, 30, logoHeight);
                  splashFrames[1] = new ImageFrame(logoSprite, 39, logoHeight);
                  splashFrames[2] = logoSprite;
                  splashStep = 0;
                  logoTop = (screenHeight - logoHeight) / 2;
                  logoX = (screenWidth - logoSprite.getWidth()) / 2;
                  logoY = logoTop;
                  playSound(184549632, false);
                  break;
               }
            case 10:
               {
                  splashStep = 0;
                  // Keeps the logo position from state 9 in prevLogoX and prevLogoY before the
                  // 250 timer starts.
                  prevLogoX = logoX;
                  prevLogoY = logoY;
                  startTimer(1, 250);
                  timerReload[1] = 250;
                  break;
               }
            case 11:
               splashImage = logoSprite;
               startTimer(1, 800);
               break;
            case 12:
               startThread(0);
               break;
            case 13:
               splashStep = 0;
               isDialogOpen = false;
               startTimer(1, 1000);
               stopSound();
               menuMusicPlaying = true;
               playSound(184549634, false);
               break;
            case 14:
               // Shows the sprite that the redirect step picked for target 14, with splashDuration
               // set to 3000 for the message layout.
               if (splashImage != null) {
                  setBounds(screenCenterX, screenCenterY, 0, 0, 240);
                  ImageFrame sprite = splashImage;
                  setMode(4);
                  currentSprite = sprite;
                  splashDuration = 3000;
                  buildMessageLayout();
               }
               break;
            case 18:
               {
                  actionType = -1;
                  setMenuBounds(screenCenterX, screenCenterY, 0, 0, 240);
                  // With featureFlags[2] set, a default selection of 0 is moved to item 3.
                  if (featureFlags[2] && selection == 0) {
                     selection = 3;
                  }

                  // Twelve conditions, one per main-menu item, are packed into one mask and passed
                  // as both mask values. The first item's id of -3 resolves to textSlots[3].
                  int mask = packFlags(new boolean[]{featureFlags[2], false, savedLevel > 0 && !featureFlags[2], true, stageProgress[0] > 0 || featureFlags[2],
                        stageProgress[7] > 0 && !featureFlags[2], featureFlags[0], true, true, true, featureFlags[1], true});
                  menuData = handleMenu(0, 0,
                        new Object[]{new int[]{-3, 570360149, 570360138, featureFlags[2] ? 570360172 : 570360139,
                        570360141, 570360140, 570360254, 570360286, 570360280, 570360253, 0, 570360294},
                        new int[]{mask, mask, -2, selection}, new int[]{32767, 32767}}, null);
                  pendingUrl = null;
                  keyLayout = 17;
                  stateStackDepth = 0;
                  // The menu sound plays only once until another state clears menuMusicPlaying (states
                  // 103 and toggleSoundOrVibration do).
                  if (!menuMusicPlaying) {
                     playSound(184549634, false);
                     menuMusicPlaying = true;
                  }
                  break;
               }
            case 23:
               showOptionsMenu(-5, selection);
               keyLayout = 4;
               break;
            case 25:
               {
                  setMenuBounds(screenCenterX, screenCenterY + (font.getLineHeight() >> 1), screenWidth - 10, screenHeight - font.getLineHeight() - (bottomMargin >> 1), 48);
                  String text;
                  // When coming from the options menu (state 30), the text is chosen by
                  // levelStage; from any other screen, a template is filled with pauseSoftkeyText.
                  if (screenState != 30) {
                     text = fillPlaceholders(loadString(570360306), new String[]{pauseSoftkeyText});
                  } else {
                     switch (levelStage) {
                        case 0:
                           text = loadString(570360307);
                           break;
                        case 1:
                           text = loadString(0);
                           break;
                        case 2:
                           text = loadString(0);
                           break;
                        case 3:
                           text = loadString(570360260);
                           break;
                        case 4:
                           text = loadString(570360301);
                           break;
                        case 5:
                           text = loadString(570360258);
                           break;
                        case 6:
                           text = loadString(570360282);
                           break;
                        default:
                           text = loadString(570360299);
                           break;
                     }
                  }

                  showMessage(text, loadString(570360280), null);
                  break;
               }
            case 26:
               {
                  setMenuBounds(screenCenterX, screenCenterY + (font.getLineHeight() >> 1), screenWidth - 10, screenHeight - font.getLineHeight() - (bottomMargin >> 1), 48);
                  // Fills the template's placeholders in order with the six strings given,
                  // including nickname.
                  String text = fillPlaceholders(loadString(570360303),
                        new String[]{"famguy", appVersion, loadString(570360278), loadString(570360281), loadString(570360264), ""});
                  showMessage(text, loadString(570360253), null);
                  break;
               }
            case 27:
               {
                  setMenuBounds(screenCenterX, screenCenterY, screenWidth - 10 - 8, 0, 176);
                  // With featureFlags[2] set, this state shows a single message for selectedStage instead of
                  // a list.
                  if (featureFlags[2]) {
                     setMenuBounds(screenCenterX, screenCenterY + (font.getLineHeight() >> 1), screenWidth - 10, screenHeight - font.getLineHeight() - (bottomMargin >> 1), 48);
                     showMessage(loadString(570360162 + selectedStage), loadString(typeNameIds[selectedStage]), null);
                     keyLayout = 2;
                     break;
                  }
                  // Shift binds looser than +, so n = 3 gives (1 << 4) - 1 = 15, a mask with one
                  // more bit than there are items.
                  int mask = (1 << stageProgress[selectedStage] + 1) - 1;
                  int[] ids = new int[stageProgress[selectedStage]];

                  for (int index = 0; index < stageProgress[selectedStage]; ++index) {
                     // Every item uses the same id, and resolveStrings appends index + 1, so the
                     // rows read as that label followed by 1, 2, 3 and so on.
                     ids[index] = 570360150;
                  }

                  menuData = handleMenu(0, 0, new Object[]{ids, new int[]{mask, mask, 1, stagePosition}, new int[]{typeNameIds[selectedStage], 32767}}, null);
                  keyLayout = 3;
                  break;
               }
            case 28:
               // Empties the state stack and forgets held keys, so state 28 has no back-key bit.
               stateStackDepth = 0;
               heldKeys = 0;
               break;
            case 30:
               {
                  stopSound();
                  setBounds(screenCenterX, screenCenterY, 0, 0, 240);
                  // Of the six option items, only the third depends on cheatsEnabled; the rest are
                  // always enabled.
                  int mask = packFlags(new boolean[]{true, true, cheatsEnabled, true, true, true});
                  menuData = handleMenu(0, 0,
                        new Object[]{new int[]{570360268, 570360262, 570360151, 570360286, 570360280, 570360256},
                        new int[]{mask, mask, -3, selection}, new int[]{570360270, 32767}}, null);
                  keyLayout = 3;
                  break;
               }
            case 31:
               {
                  // split "title|message" into its two parts
                  String full = textSlots[0];
                  String head = full;
                  String tail = null;
                  int separator;
                  // Example: "Abc|Def" gives head "Abc" and tail "Def"; with no '|', head is the
                  // whole string and tail is null.
                  if (full != null && (separator = full.indexOf('|')) != -1) {
                     head = full.substring(0, separator);
                     tail = full.substring(separator + 1);
                  }

                  textSlots[1] = head;
                  textSlots[2] = tail;
                  int cancelItemId = 570360290;
                  int confirmItemId = 570360295;
                  setMenuBounds(screenCenterX, screenCenterY, screenWidth / 3, 0, 176);
                  // Mask 3 enables both items, and the title pair {-1, -2} resolves to
                  // textSlots[1] and textSlots[2], the two halves stored just above.
                  menuData = handleMenu(0, 0, new Object[]{new int[]{cancelItemId, confirmItemId}, new int[]{3, 3, -6, selection}, new int[]{-1, -2}}, null);
                  keyLayout = 1;
                  break;
               }
            case 32:
               {
                  // Every '|' in the text becomes a line break. A positive demoTimeLimit switches to
                  // the other template with the value divided by 1000, so 4500 shows as 4.
                  String text = fillPlaceholders(replaceAll(gameLimitText, "|", "\n"), new String[]{String.valueOf(demoGameLimit)});
                  if (demoTimeLimit > 0) {
                     text = fillPlaceholders(replaceAll(timeLimitText, "|", "\n"), new String[]{String.valueOf(demoTimeLimit / 1000)});
                  }

                  int height = screenHeight - bottomMargin - 5;
                  setBounds(screenCenterX, 5 + (height >> 1), screenWidth - 10, height, 176);
                  showMessage(text, null, null);
                  keyLayout = 3;
                  break;
               }
            case 33:
            case 34:
               {
                  choiceIndex = 0;
                  String text = replaceAll(upgradePrompt, "|", "\n");
                  keyLayout = 3;
                  // State 34 differs from 33 only by key layout 17 and a fixed second label
                  // instead of textSlots[3].
                  if (nextState == 34) {
                     keyLayout = 17;
                  }

                  int height = screenHeight - bottomMargin - 5 - font.getLineHeight();
                  setBounds(screenCenterX, 5 + font.getLineHeight(), screenWidth - 10, height, 16);
                  showMessage(text, nextState == 34 ? loadString(570360161) : textSlots[3], null);
                  stateStackDepth = 0;
                  break;
               }
            case 35:
               {
                  stopSound();
                  choiceIndex = 0;
                  String text = replaceAll(popupText, "|", "\n");
                  keyLayout = 17;
                  int height = screenHeight - bottomMargin - 5 - font.getLineHeight();
                  setBounds(screenCenterX, 5 + font.getLineHeight(), screenWidth - 10, height, 16);
                  showMessage(text, loadString(570360161), null);
                  stateStackDepth = 0;
                  break;
               }
            case 37:
               {
                  String template = replaceAll(loadString(570360297), "|", "\n");
                  // Puts pendingUrl where the template contains "%0s".
                  String text = replaceAll(template, "%0s", pendingUrl);
                  setBounds(screenCenterX, screenCenterY, 0, 0, 240);
                  showMessage(text, null, null);
                  break;
               }
            case 38:
            case 40:
               isDialogOpen = false;
               stateStackDepth = 0;
               break;
            case 41:
               {
                  setMenuBounds(screenCenterX, screenCenterY + (font.getLineHeight() >> 1), screenWidth - 10, screenHeight - font.getLineHeight() - (bottomMargin >> 1), 48);
                  // dialogType 1 gets key layout 17; dialogType 2 also adds an extra line of text.
                  // The string ids come from resultTextId and resultTitleId.
                  if (dialogType == 1) {
                     keyLayout = 17;
                  } else {
                     keyLayout = 1;
                  }

                  String text = loadString(resultTextId);
                  if (dialogType == 2) {
                     text = text + "\n" + loadString(570360148);
                  }

                  showMessage(text, loadString(resultTitleId), null);
                  break;
               }
            case 42:
               {
                  setMenuBounds(screenCenterX, screenCenterY + (font.getLineHeight() >> 1), screenWidth - 10, screenHeight - font.getLineHeight() - (bottomMargin >> 1), 48);
                  int total = entryCount;
                  int count = 0;

                  // Counts entries up to and including the first whose type maps to the end id. If
                  // that is the third entry, count is 3 and the mask is (1<<3)-1 = 7; if no entry
                  // matches, all entryCount entries are listed.
                  for (int index = 0; index < total; ++index) {
                     ++count;
                     if (typeNameIds[entryTable[index * 7]] == 570360088) {
                        break;
                     }
                  }

                  int[] ids = new int[count];

                  for (int index = 0; index < count; ++index) {
                     ids[index] = typeNameIds[entryTable[index * 7]];
                     if (ids[index] == 570360088) {
                        break;
                     }
                  }

                  int mask = (1 << count) - 1;
                  menuData = handleMenu(0, 0, new Object[]{ids, new int[]{mask, mask, 1, selection}, new int[]{570360141, 32767}}, null);
                  keyLayout = 3;
                  break;
               }
            case 43:
               {
                  setMenuBounds(screenCenterX, screenCenterY + (font.getLineHeight() >> 1), screenWidth - 10, screenHeight - font.getLineHeight() - (bottomMargin >> 1), 48);
                  // Nine items use ids typeNameIds[7..15], each enabled only while the matching
                  // stageProgress[7..15] is above zero.
                  int mask = packFlags(new boolean[]{stageProgress[7] > 0, stageProgress[8] > 0, stageProgress[9] > 0, stageProgress[10] > 0, stageProgress[11] > 0,
                        stageProgress[12] > 0, stageProgress[13] > 0, stageProgress[14] > 0, stageProgress[15] > 0});
                  int[] ids = new int[9];

                  for (int index = 0; index < ids.length; ++index) {
                     ids[index] = typeNameIds[index + 7];
                  }

                  menuData = handleMenu(0, 0, new Object[]{ids, new int[]{mask, mask, 1, stagePosition}, new int[]{570360140, 32767}}, null);
                  keyLayout = 3;
                  break;
               }
            case 44:
               // Resets the highlight counters before starting thread 5, in the same way state 103
               // does for thread 4.
               highlightIndex = 0;
               highlightTime = 0;
               startThread(5);
               break;
            default:
               break;
         }

         // a non-empty state stack enables the back key
         if (stateStackDepth > 0) {
            keyLayout |= 2;
         }

         // Applied after the back-key bit is added, so every state below 100 ends with a layout
         // and with clearPending and dialogDirty set.
         setKeyLayout(keyLayout);
         dialogDirty = true;
         clearPending = true;
      }

      // Target 1 reaching this point (set by target 24, or popped from the stack) runs the whole
      // method again so the pop happens there. The recursive call assigns screenState, so this
      // call returns early.
      if (nextState == 1) {
         enterState(nextState);
         return;
      }
      screenState = nextState;
   }

   private static void pushStackEntry() {
      // Pushes the current state with the menu selection in the high bits. Example: state 18 with
      // selection 2 stores 0x00020012, which target 1 later unpacks.
      screenStack[stateStackDepth++] = screenState | ((int[]) menuData[1])[3] << 16;
   }

   /**
    * vibration true toggles vibration and turns sound off; vibration false toggles sound and turns
    * vibration off, so at most one of the two stays enabled. The false & terms always evaluate to
    * false.
    */
   private static void toggleSoundOrVibration(boolean vibration) {
      menuMusicPlaying = false;
      boolean wasSound = soundEnabled;
      boolean wasVibration = vibrationEnabled;
      soundEnabled = !vibration && !wasSound || false & vibration & wasSound;
      vibrationEnabled = vibration && !wasVibration || false & wasVibration;
      // Turning vibration on stops any sound and gives an 800 feedback vibration. Turning it off
      // only clears the flag and leaves sound off.
      if (vibration && !wasVibration) {
         stopSound();
         vibrate(800);
         return;
      }
      if (!vibration) {
         // A sound toggle that turns sound off stops playback; one that turns it on plays a
         // confirmation sound.
         if (wasSound) {
            stopSound();
            return;
         }
         playSound(184549633, false);
      }
   }

   public static void initGame() {
      // Sleeps briefly before loading. An interrupt is ignored and loading continues.
      try {
         Thread.sleep(20L);
      } catch (InterruptedException e) {
      }

      int[] preloadIds = loadIntArray(621871545);
      int[] spriteIds = loadIntArray(621871546);
      // loadTotal and loadCount form a progress count; loadCount rises by one for each button
      // sprite loaded below.
      loadTotal = 32;
      loadCount = 0;
      loadBytesBatch(preloadIds);
      loadString(570360269);
      canvasWidth = screenWidth;
      canvasHeight = screenHeight;
      // round the buffer up to whole 8-pixel tiles plus one spare tile
      bgWidth = (canvasWidth / 8 << 3) + 8;
      if (canvasWidth % 8 != 0) {
         bgWidth += 8;
      }

      bgHeight = (canvasHeight / 8 << 3) + 8;
      if (canvasHeight % 8 != 0) {
         bgHeight += 8;
      }

      bufferTilesX = bgWidth / 8;
      bufferTilesY = bgHeight / 8;
      bgImage = Image.createImage(bgWidth, bgHeight);
      bufferGraphics = bgImage.getGraphics();
      resetView(1);
      // Parses the data tables only when the graphics tables are not already present. The fields are
      // read in a fixed order: two length-prefixed byte blocks, 3 shorts, 217 (short, byte)
      // records, 443 (short, byte, byte) records, 17 (int, short, short, byte) records and three
      // count-prefixed groups of four-short rectangles.
      if (!hasGraphicsTables()) {
         try {
            DataInputStream stream = openResource(50332148);
            evictResource(50332148);
            palettes = new byte[2][];

            int index;
            for (index = 0; index < 2; ++index) {
               palettes[index] = new byte[stream.readShort()];
               stream.read(palettes[index]);
            }

            groupSizes = new short[3];

            for (index = 0; index < 3; ++index) {
               groupSizes[index] = stream.readShort();
            }

            slotResourceIds = new short[217];
            imagePalettes = new byte[217];
            slotImages = new ImageFrame[217];

            for (index = 0; index < 217; ++index) {
               slotResourceIds[index] = stream.readShort();
               imagePalettes[index] = stream.readByte();
            }

            elementSlots = new short[443];
            elementTransforms = new byte[443];
            animDelays = new byte[443];

            for (index = 0; index < 443; ++index) {
               elementSlots[index] = stream.readShort();
               elementTransforms[index] = stream.readByte();
               animDelays[index] = stream.readByte();
            }

            effectColors = new int[17];
            boxWidths = new short[17];
            boxHeights = new short[17];
            boxLayers = new byte[17];

            for (index = 0; index < 17; ++index) {
               effectColors[index] = stream.readInt();
               boxWidths[index] = stream.readShort();
               boxHeights[index] = stream.readShort();
               boxLayers[index] = stream.readByte();
            }

            altCounts = new short[3];
            altSourceIds = new short[3][];
            altElementIds = new short[3][];
            altOffsetsX = new short[3][];
            altOffsetsY = new short[3][];

            for (index = 0; index < 3; ++index) {
               short size = altCounts[index] = stream.readShort();
               altSourceIds[index] = new short[size];
               altElementIds[index] = new short[size];
               altOffsetsX[index] = new short[size];
               altOffsetsY[index] = new short[size];

               for (int item = 0; item < size; ++item) {
                  altSourceIds[index][item] = stream.readShort();
                  altElementIds[index][item] = stream.readShort();
                  altOffsetsX[index][item] = stream.readShort();
                  altOffsetsY[index][item] = stream.readShort();
               }
            }

            // The 24 per-level tables are only allocated here, with empty slots that are filled
            // elsewhere.
            slotLoaded = new boolean[24];
            partTotals = new short[24];
            partSizes = new byte[24][];
            partElements = new short[24][][];
            partOffsets = new int[24][][];
            frameTotals = new short[24];
            frameSizes = new byte[24][];
            frameParts = new short[24][][];
            frameOffsets = new int[24][][];
            animTotals = new short[24];
            animLengths = new short[24][];
            animFrameIds = new short[24][][];
            animDurations = new int[24][][];
            variantCounts = new byte[24];
            variantLoaded = new boolean[24][];
            variantImageBits = new byte[24][][];
            variantGroups = new byte[24][];
            stream.close();
         } catch (Exception e) {
         }
      }

      try {
         levelIndex = 0;
         DataInputStream stream = openResource(587858369);
         entryCount = stream.readShort();
         // Entries are fixed 7-byte records, so the table is read in one call after its short
         // count.
         int length = entryCount * 7;
         entryTable = new byte[length];
         stream.read(entryTable, 0, length);
         stream.close();

         // index entries by their type byte
         for (int entry = 0; entry < entryCount; ++entry) {
            byte type = entryTable[entry * 7];
            // Only types 0 to 15 are indexed. Once a type's list is full, further entries of that
            // type are dropped.
            if (type >= 0 && type <= 15 && stageLevelCounts[type] < stageLevels[type].length) {
               ++stageLevelCounts[type];
               stageLevels[type][stageLevelCounts[type] - 1] = entry;
            }
         }
      } catch (Exception e) {
      }

      // Tile data and tileImages are released and a collection is requested before the button
      // sprite images are decoded.
      releaseTileData();
      tileImages = null;
      System.gc();
      // isLoadingAssets is true only while the sprite loop runs.
      isLoadingAssets = true;
      splashFrames = new ImageFrame[spriteIds.length];

      for (int index = 0; index < spriteIds.length; ++index) {
         splashFrames[index] = new ImageFrame(loadResource(spriteIds[index]));
         ++loadCount;
      }

      isLoadingAssets = false;
   }

   /**
    * Mode 0 turns a menu's ids into display strings, and mode 1 turns the id pair at data[5] into
    * two strings; any other mode returns null. Negative ids index textSlots.
    */
   private static Object[] fetchMenuTexts(int target, int mode, Object[] data) {
      if (mode == 0) {
         int source = ((int[]) data[1])[2];
         int[] ids = (int[]) data[0];
         int length = ids.length;
         String[] texts = new String[length];

         for (int index = 0; index < length; ++index) {
            String text = null;
            // Label source -1 takes rows from the labels array, and source -5 builds the first two
            // rows as sound and vibration labels with their current on or off text. Any row still
            // null falls back to its id.
            if (source == -1) {
               text = languageNames[index];
            } else if (source == -5) {
               if (index == 0) {
                  text = loadString(570360259) + " " + (soundEnabled ? loadString(570360288) : loadString(570360255));
               } else if (index == 1) {
                  text = loadString(570360279) + " " + (vibrationEnabled ? loadString(570360288) : loadString(570360255));
               }
            }

            if (text == null) {
               // negative ids refer to cached names
               int id = ids[index];
               text = id >= 0 ? loadString(id) : textSlots[-id];
               // Example: with ids all set to this value, rows become the loaded label followed by
               // 1, 2, 3.
               if (id == 570360150) {
                  text = text + (index + 1);
               }
            }

            texts[index] = text;
         }

         return texts;
      }
      if (mode == 1) {
         Object entry = data[5];
         // Returns null when the menu has no title pair.
         if (entry == null) {
            return null;
         }
         int[] pair = (int[]) entry;
         int firstId = pair[0];
         int secondId = pair[1];
         String first = firstId >= 0 ? loadString(firstId) : textSlots[-firstId];
         String second = secondId >= 0 ? loadString(secondId) : textSlots[-secondId];
         return new String[]{first, second};
      }
      return null;
   }

   /**
    * Passes panel position, size and anchor to handleMenu in mode (0, 1) together with the
    * current menu objects. Its callers ignore the return value.
    */
   private static Object[] setMenuBounds(int x, int y, int width, int height, int anchor) {
      return handleMenu(0, 1, new Object[]{new int[]{x, y, width, height, anchor}}, menuData);
   }


    private static int savedChoiceCount;
    private static int contentOffsetY;
    private static int textAreaHeight;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogX;
    private static int dialogY;
    private static int dialogFlags;
    private static char[] titleChars;

    private static char[] subtitleChars;
    private static String loadingLabel;
    private static int spawnQueueLength;

    private static int initialScroll;

    private static void showOptionsMenu(int type, int mode) {
        int flags = packFlags(new boolean[]{true, !vibrationDisabled, (screenStack[stateStackDepth - 1] & 0xffff) == 18 && !featureFlags[2]});
        setMenuBounds(0, screenCenterY, 0, 0, 416);
        menuData = handleMenu(0, 0,
                new Object[]{new int[]{570360259, 570360279, 570360304}, new int[]{flags, flags, -5, mode},
                new int[]{570360286, 32767}}, null);
    }

    public static void releaseResources() {
        for (int slot = 0; slot < spriteCapacity; slot++) {
            removeSprite(slot);
        }

        sprites = null;
        activeIndices = null;
        sortedIndices = null;
        spawnQueue = null;
        indexTable = null;
        globals = null;
        spriteCapacity = 0;
        System.gc();

        dataBlock = null;
        classBlockOffsets = null;
        classSegmentIds = null;
        classSegmentOffsets = null;
        classOpcodes = null;
        classOperands = null;
        scriptCodeBytes = null;
        classSegmentLinks = null;
        classLinkBits = null;
        System.gc();

        for (int id = 0; id < 443; id++) {
            setElementImage(id, null);
        }

        for (int slot = 0; slot < 24; slot++) {
            if (slotLoaded[slot]) {
                slotLoaded[slot] = false;
                partSizes[slot] = null;
                partElements[slot] = null;
                partOffsets[slot] = null;
                frameSizes[slot] = null;
                frameParts[slot] = null;
                frameOffsets[slot] = null;
                animLengths[slot] = null;
                animFrameIds[slot] = null;
                animDurations[slot] = null;
                variantLoaded[slot] = null;
                variantImageBits[slot] = null;
                variantGroups[slot] = null;
            }
        }

        releaseTileData();

        tileImages = null;
        System.gc();

        if (frames != null) {
            frames = null;
        }

        if (levelMusic != null) {
            stopSound();
            levelMusic = null;
        }

        musicIndex = -1;
        musicLoops = false;
        System.gc();
    }

    private static void advanceMessage() {
        if (savedChoiceCount > 0) {
            int scrolled;
            if (scrollPos >= textHeight - visibleLines * font.getLineHeight()) {
                scrolled = 0;
            } else {
                scrollPos += visibleLines * font.getLineHeight();
                scrolled = 1;
            }

            if (scrolled == 0) {
                isDialogOpen = false;
                choiceIndex = 0;
                savedChoiceCount = 0;
                scriptMessage = null;
                resetKeys();
            }

        }
    }

    private static void showPendingMessage() {
        dialogDirty = true;
        if (savedChoiceCount > 0) {
            choiceIndex = (byte) savedChoiceCount;
            setBounds(boxX, boxY, boxWidth, boxHeight, 0);
            showMessage(scriptMessage, null, null);
            scrollPos = initialScroll;
        }
    }

    private static void advanceHighlight(int delta) {
        if ((highlightTime += delta) > 100) {
            highlightIndex = (highlightIndex + 1) % (loadingLabel.length() + 1);
            highlightTime = 0;
        }
    }

    private static void drawLoadingLabel(Graphics graphics) {
        fillScreen(graphics, 0);
        int x = screenWidth - font.getStringWidth(loadingLabel) >> 1;

        for (int i = 0; i < loadingLabel.length(); i++) {
            int y;
            if (i == highlightIndex) {
                y = (screenHeight >> 1) - 8;
            } else if (i != highlightIndex + 1 && i != highlightIndex - 1) {
                y = screenHeight >> 1;
            } else {
                y = (screenHeight >> 1) - 3;
            }

            font.drawString(graphics, new StringBuffer().append("").append(loadingLabel.charAt(i)).toString(), x, y, 6);
            x += font.getCharWidth(loadingLabel.charAt(i));
        }

    }

    private static void setMode(int newMode) {
        isDialogOpen = false;
        mode = newMode;
        if (useFullBounds) {
            dialogX = 0;
            dialogY = 0;
            dialogWidth = screenWidth;
            dialogHeight = screenHeight;
            dialogFlags = 0;
        } else {
            useFullBounds = true;
        }

        currentSprite = null;
        dialogItems = null;
        textLines = null;
        progressPercent = 0;
        setTitleText(null, null);
    }

    private static void setTitleText(String title, String subtitle) {
        titleChars = null;
        subtitleChars = null;
        if (title != null) {
            titleChars = title.toCharArray();
            titleScroll[0] = 0;
        }

        if (subtitle != null) {
            subtitleChars = subtitle.toCharArray();
            titleScroll[1] = 0;
        }

    }

    private static void showMessage(String text, String title, String subtitle) {
        setMode(2);
        dialogItems = new String[]{text};
        setTitleText(title, subtitle);
        buildMessageLayout();
    }

    private static void buildMessageLayout() {
        String text = null;
        switch (mode) {
            case 1: // '\001'
                StringBuffer buffer = new StringBuffer(200);

                for (int i = 0; i < dialogItems.length; i++) {
                    buffer.append('\u000b').append(dialogItems[i]).append('\n');
                }

                text = buffer.toString();
                break;

            case 2: // '\002'
                text = (String) dialogItems[0];
                break;

            case 3: // '\003'
                setSize(dialogWidth, dialogHeight);
                break;

            case 4: // '\004'
                setSize(currentSprite.getWidth(), currentSprite.getHeight());
                break;
        }
        if (text != null) {
            wrapText(text);
        }

        isDialogOpen = true;
        clearKeys();
    }

    private static void setVisibleLines(int count) {
        visibleLines = count;
        if (count < 1) {
            visibleLines = 1;
        }
    }

    private static void wrapText(String text) {
        if (text != null) {
            // textLines[0]=characters, [1]=line start offsets, [2]=line lengths, [3]=line widths
            int length;
            setVisibleLines(Math.min(length = (textLines = font.wrapText(text, dialogWidth - 4))[1].length, (dialogHeight - 4) / font.getLineHeight()));

            if (visibleLines != length && choiceIndex == 0) {
                setVisibleLines((dialogHeight - 4 - 8) / font.getLineHeight());
                contentOffsetY = 6;
                textAreaHeight = visibleLines * font.getLineHeight() + 2;
            } else {
                contentOffsetY = 0;
                textAreaHeight = 0;
            }

            textHeight = length * font.getLineHeight();
            scrollPos = 0;
            int width = 0;
            if ((dialogFlags & 64) != 0) {
                for (int i = 0; i < textLines[3].length; i++) {
                    width = Math.max(textLines[3][i], width);
                }
            } else {
                width = dialogWidth;
            }

            setSize(width + 4, visibleLines * font.getLineHeight() + 4);
        }

    }

    private static void selectRow(int index) {
        if (mode == 1) {
            cursor = (index + dialogItems.length) % dialogItems.length;
            if (textHeight > dialogHeight - 4) {
                int lineH = font.getLineHeight();
                int rem = scrollPos % lineH;
                int first;
                int last = (first = scrollPos / lineH + (rem > 0 ? 1 : 0)) + (visibleLines - ((lineH - rem) % lineH > (dialogHeight - 4) % lineH ? 2 : 1));
                if (cursor < first) {
                    scrollPos = cursor * lineH;
                    return;
                }

                if (cursor > last) {
                    scrollPos = (cursor - visibleLines + 1) * lineH;
                }
            }

        }
    }

    private static void showFontTest() {
        if (cheatsEnabled && (cheatCode & 0x151335535L) == 5657285941L) {
            for (int i = 0; i < stageProgress.length; i++) {
                stageProgress[i] = stageLevelCounts[i];
            }

            setBounds(screenCenterX, screenCenterY / 2, 0, 0, 404);
            showMessage("!\"#$%&'(),-./0123456789:<=?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz|\u00a1\u00a9\u00bf\u00c0\ufffd?\u00c3\u00c4\u00c8\u00c9\ufffd?\u00d1\u00d9\u00da\u00dc\u00df\u00e0\u00e1\u00e2\u00e3\u00e4\u00e7\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fc",
                    "Font Test", "");
        }
    }

    private static void drawDialog(Graphics graphics) {
        if (!isDialogOpen) {
            return;
        }

        if (!dialogDirty) {
            try {
                Thread.sleep(85L);
                return;
            } catch (InterruptedException e) {
                return;
            }
        }

        int x = dialogX;
        int y = dialogY;
        int w = dialogWidth;
        int h = dialogHeight;

        if (choiceIndex > 0) {
            graphics.setColor(0);
            graphics.fillRoundRect(x - borderWidth, y - borderWidth, w + (borderWidth << 1), h + (borderWidth << 1), 5, 5);
            graphics.setColor(5291499);
            graphics.fillRoundRect(x - (borderWidth >> 1), y - (borderWidth >> 1), w + borderWidth, h + borderWidth, 5, 5);
            graphics.setColor(5448036);
            graphics.fillRoundRect(x - 1, y - 1, w + 2, h + 2, 5, 5);
        } else if (mode != 3) {
            fillScreen(graphics, 14 == screenState ? 1 == splashIndex ? 16777215 : 14421516 : 5448036);
        }

        int clipY = y;
        if (titleChars != null || subtitleChars != null) {
            int lineStep = font.getLineHeight() + 2;
            int centerX = x + (w >> 1);
            int clipRight = screenWidth - 10;

            int extra;
            if (subtitleChars != null) {
                clipY -= lineStep;
                if ((extra = font.getCharArrayWidth(subtitleChars) - clipRight) > 0) {
                    scrollTitle(1, extra);
                    graphics.setClip(5, clipY, clipRight, h);
                    font.drawChars(graphics, subtitleChars, (10 + titleScroll[1] - extra) / 2, clipY, 20);
                    resetClip(graphics);
                } else {
                    font.drawChars(graphics, subtitleChars, centerX, clipY, 17);
                }
            }

            if (titleChars != null) {
                if ((extra = font.getCharArrayWidth(titleChars) - clipRight) > 0) {
                    scrollTitle(0, extra);
                    graphics.setClip(5, clipY - lineStep, clipRight, h);
                    font.drawChars(graphics, titleChars, (10 + titleScroll[0] - extra) / 2, clipY - lineStep, 20);
                    resetClip(graphics);
                } else {
                    font.drawChars(graphics, titleChars, centerX, clipY - lineStep, 17);
                }
            }

        }

        if (screenState == 27) {
            if (selectedStage > 0) {
                drawArrow(graphics, (byte) 2, 0, dialogY + (dialogHeight >> 1), 16777215);
            }

            for (int lvl = selectedStage + 1; lvl < 7; lvl++) {
                if (stageProgress[lvl] > 0) {
                    drawArrow(graphics, (byte) 3, screenWidth - 4, dialogY + (dialogHeight >> 1), 16777215);
                    break;
                }
            }
        }

        switch (mode) {
            case 1: // '\001'
                int highlightX = x;
                int highlightWidth = w;
                if (screenState != 27) {
                    highlightX -= 15;
                    highlightWidth += 30;
                }

                graphics.setColor(15991300);
                graphics.fillRect(highlightX, y + cursor * font.getLineHeight() - scrollPos + contentOffsetY, highlightWidth, font.getLineHeight());
                break;

            case 2: // '\002'
                break;

            case 3: // '\003'
                graphics.setClip(x, y, w, h);
                graphics.setColor(0);
                graphics.fillRect(x, y, w - 1, h - 1);
                graphics.setColor(15906560);
                graphics.drawRect(x, y, w - 1, h - 1);
                graphics.fillRect(x + 1, y + 2, (w - 4) * progressPercent / 100, h - 4);
                dialogDirty = true;
                return;

            case 4: // '\004'
                currentSprite.draw(graphics, x, y);
                if (featureFlags[2] && 2 == splashIndex) {
                    font.drawString(graphics, loadString(570360171), screenWidth / 2, screenHeight - 30, 17);
                }
                return;

            default:
                return;
        }
        if (textLines != null) {
            if (visibleLines != textLines[1].length && choiceIndex == 0) {
                if (scrollPos > 0 || mode == 1) {
                    drawArrow(graphics, (byte) 0, screenCenterX, y, 16777215);
                }

                if (scrollPos < textHeight - textAreaHeight || mode == 1) {
                    drawArrow(graphics, (byte) 1, screenCenterX, y + contentOffsetY + textAreaHeight, 16777215);
                }
            }

            int lineH = font.getLineHeight();
            int lineY = y + contentOffsetY;
            int firstLine = scrollPos / lineH;
            int endLine = firstLine + visibleLines;

            for (int line = firstLine; line < endLine; line++) {
                int visible = 1;
                int anchor = 20;
                int off = 0;
                int lx = x;
                char[] chars = textLines[0];
                char[] lineStarts = textLines[1];
                char[] lineLengths = textLines[2];
                if (line >= lineStarts.length) {
                    break;
                }

                // leading control characters: blink, centre, right-align
                while (true) {
                    int stop = 0;
                    switch (chars[lineStarts[line] + off]) {
                        case 3: // '\003'
                            visible = animTick % 500 < 250 ? 1 : 0;
                            break;

                        case 12: // '\f'
                            anchor = 24;
                            lx += dialogWidth - 4;
                            break;

                        case 11: // '\013'
                            anchor = 17;
                            lx = x + (w >> 1) - (w % 2 << 1);
                            break;

                        default:
                            stop = 1;
                            break;
                    }
                    if (stop != 0) {
                        break;
                    }

                    off++;
                }
                if (visible != 0) {
                    font.drawText(graphics, chars, lineStarts[line] + off, lineLengths[line] - off, lx, lineY, x, y, w, h, anchor);
                }

                lineY += lineH;
            }

            if (choiceIndex > 0) {
                drawArrow(graphics, (byte) 1, dialogX + (dialogWidth >> 1), dialogY + dialogHeight - 5, 5291499);
            }

        }
    }

    private static void scrollTitle(int index, int limit) {
        if (titleScrollForward[index]) {
            titleScroll[index]++;
        } else {
            titleScroll[index]--;
        }

        if (titleScroll[index] == limit || titleScroll[index] == -limit) {
            titleScrollForward[index] = !titleScrollForward[index];
        }

    }

    private static void setBounds(int x, int y, int w, int h, int flags) {
        isDialogOpen = false;
        dialogX = x;
        dialogY = y;
        dialogWidth = w;
        dialogHeight = h;
        dialogFlags = flags;
        layoutAxis(dialogX, dialogWidth, screenWidth, (dialogFlags & 16) != 0, (dialogFlags & 2) != 0, (dialogFlags & 256) != 0, (dialogFlags & 64) != 0);
        dialogX = axisResult[0];
        dialogWidth = axisResult[1];
        layoutAxis(dialogY, dialogHeight, screenHeight, (dialogFlags & 32) != 0, (dialogFlags & 8) != 0, (dialogFlags & 512) != 0, (dialogFlags & 128) != 0);
        dialogY = axisResult[0];
        dialogHeight = axisResult[1];
        useFullBounds = false;
    }

    private static void setSize(int w, int h) {
        layoutAxisSimple(dialogX, dialogWidth, w, (dialogFlags & 16) != 0, (dialogFlags & 2) != 0, (dialogFlags & 64) != 0);
        dialogX = axisResult[0];
        dialogWidth = axisResult[1];
        layoutAxisSimple(dialogY, dialogHeight, h, (dialogFlags & 32) != 0, (dialogFlags & 8) != 0, (dialogFlags & 128) != 0);
        dialogY = axisResult[0];
        dialogHeight = axisResult[1];
        dialogFlags = 0;
    }

    private static void layoutAxis(int pos, int size, int total, boolean center, boolean end, boolean fill, boolean keep) {
        if (fill || keep) {
            if (center) {
                size = total;
            } else if (end) {
                size = pos;
            } else {
                size = total - pos;
            }
        }

        if (center) {
            pos -= size >> 1;
        } else if (end) {
            pos -= size;
        }

        axisResult[0] = pos;
        axisResult[1] = size;
    }

    private static void layoutAxisSimple(int pos, int size, int total, boolean center, boolean end, boolean fill) {
        if (fill) {
            if (center) {
                pos += size - total >> 1;
            } else if (end) {
                pos = size - total;
            }

            size = total;
        }

        axisResult[0] = pos;
        axisResult[1] = size;
    }

    public static void initBorder() {
        borderWidth = 6;
    }

    private static void drawArrow(Graphics graphics, byte kind, int x, int y, int color) {
        graphics.setColor(color);
        switch (kind) {
            case 0: // '\0'
                for (int i = 0; i < 4; i++) {
                    graphics.drawLine(x - i, y + i, x + i, y + i);
                }

                break;

            case 1: // '\001'
                for (int i = 0; i < 4; i++) {
                    graphics.drawLine(x - i, (y - i) + 4, x + i, (y - i) + 4);
                }

                break;

            case 2: // '\002'
                for (int i = 0; i < 4; i++) {
                    graphics.drawLine(x + i, y - i, x + i, y + i);
                }

                break;

            case 3: // '\003'
                for (int i = 0; i < 4; i++) {
                    graphics.drawLine((x - i) + 4, y - i, (x - i) + 4, y + i);
                }

                break;
        }
    }

    private static void queueSpawn(Sprite2 sprite, byte[] data, int offset) {
        int first = sprite.readValue(data, offset, false);
        int second = sprite.readWord(data, -1, true);
        int third = sprite.readWord(data, -1, true);
        int fourth = sprite.readValue(data, -1, false);
        int fifth = sprite.readWord(data, -1, true);
        int sixth = sprite.readWord(data, -1, true);
        int seventh = sprite.readWord(data, -1, true);
        short baseX = 0;
        short baseY = 0;
        if (sprite.state[0] >= 1) {
            baseX = sprite.state[11];
            baseY = sprite.state[12];
        }

        short kind = sprite.state[2];
        int y = third + baseY;
        int x = second + baseX;
        spawnQueue[spawnQueueLength] = kind;
        spawnQueue[spawnQueueLength + 1] = (short) first;
        spawnQueue[spawnQueueLength + 2] = (short) x;
        spawnQueue[spawnQueueLength + 3] = (short) y;
        spawnQueue[spawnQueueLength + 4] = (short) fourth;
        spawnQueue[spawnQueueLength + 5] = (short) fifth;
        spawnQueue[spawnQueueLength + 6] = (short) sixth;
        spawnQueue[spawnQueueLength + 7] = (short) seventh;
        spawnQueueLength += 8;
    }

    private static void completeLevel(Sprite2 sprite, byte[] data, int offset) {
        choiceIndex = 0;
        if (actionType == 1) {
            int stage = selectedStage;
            int next = stagePosition + 1;
            resultTitleId = 570360143;
            if (next == stageLevelCounts[stage]) {
                dialogType = 3;
                resultTextId = 570360147;
            } else if (next < stageLevelCounts[stage] && next >= stageProgress[stage]) {
                dialogType = 2;
                resultTextId = 570360145;
                stageProgress[stage]++;
                stagePosition++;
                writeSaveData();
            } else {
                dialogType = 0;
                resultTextId = 570360145;
            }

            unloadLevel = true;
            nextScreen = 41;
            GameSettings.nextPlayState = 44;
            return;
        } else if (actionType == 2) {
            unloadLevel = true;
            nextScreen = 43;
            GameSettings.nextPlayState = 44;
            return;
        } else if (actionType == 0) {
            if (data == null) {
                GameSettings.levelToLoad = levelIndex + 1;
            } else {
                GameSettings.levelToLoad = sprite.readValue(data, offset, false);
            }

            int stage = levelStage;
            if (featureFlags[2] && stage == demoEndStage) {
                unloadLevel = true;
                popupText = timeExpPrompt;
                nextScreen = 35;
                GameSettings.nextPlayState = 44;
                return;
            }

            if (-1 < stage && stage < 7 && stageProgress[stage] == 0) {
                if (stageLevelCounts[stage] > 1) {
                    stageProgress[stage] += 2;
                } else {
                    stageProgress[stage]++;
                }
            }

            if (7 <= stage && stage <= 15 && stageProgress[stage] == 0) {
                stageProgress[stage]++;
            }

            GameSettings.nextPlayState = 100;
            return;
        }
    }

    /**
     * Shifts used with gridMaskX/gridMaskY and gridStepX/gridStepY to split a scaled speed into
     * whole and fractional parts, one set per axis.
     */
    private static int gridShiftX;
    private static int gridShiftY;

    /*
     * Turns speeds and coordinates read from a byte array into sprite motion, storing each axis
     * velocity in sprite.state as an integer half plus a 16-bit fraction half. applyMotion plans a
     * stepped move of several frames, recording the step count and end values, while setXVelocity and
     * setYVelocity set a plain velocity per axis. All three scale speeds by the shared static tileSize
     * and set flags bits that mark which axes move.
     */
    // Splits a move towards the read target into equal 16.16 fixed-point steps and sets the direction bits.
    private static void applyMotion(Sprite2 sprite, final byte[] data, final int offset) {
        final int dx = sprite.readCoord(data, offset, true);
        final int dy = sprite.readCoord(data, -1, true);
        int speed;
        if ((speed = sprite.readSpeed(data, -1, true) * GameEngine.tileSize) < 0) {
            speed = -speed;
        }
        // Both distances become 16.16 fixed point, and the speed becomes a per-step length in the
        // same format.
        final int distX = dx << 16;
        final int distY = dy << 16;
        final int stepLength = speed << 10;
        final int absX = (distX < 0) ? (-distX) : distX;
        final int absY = (distY < 0) ? (-distY) : distY;
        // number of steps needed for the longer axis; a zero speed makes the move in one step
        final int steps = (stepLength == 0) ? 1 : (absX > absY) ? (absX / stepLength + 1) : (absY / stepLength + 1);
        final int stepX = distX / steps;
        final int stepY = distY / steps;
        int velocityX = 0;
        int velocityY = 0;
        // The step increment is added to the velocity already held in state[18] and state[21],
        // treated as one 32-bit value.
        if (distX != 0) {
            velocityX = ((sprite.state[18] << 16) | (sprite.state[21] & 0xFFFF));
            final int newVelocityX = stepX + velocityX;
            sprite.state[18] = (short)(newVelocityX >> 16);
            sprite.state[21] = (short)newVelocityX;
        }
        if (distY != 0) {
            velocityY = ((sprite.state[19] << 16) | (sprite.state[22] & 0xFFFF));
            final int newVelocityY = stepY + velocityY;
            sprite.state[19] = (short)(newVelocityY >> 16);
            sprite.state[22] = (short)newVelocityY;
        }
        sprite.state[26] = (short)steps;
        // Addition binds before the shift, so (distX + velocityX*steps) >> 16 is added to state[11].
        sprite.state[27] = (short)(sprite.state[11] + (distX + velocityX * steps >> 16));
        sprite.state[28] = (short)(sprite.state[12] + (distY + velocityY * steps >> 16));
        if (distX != 0) {
            sprite.flags |= 0x1200;
            // A positive move sets bit 2 and clears bit 1, a negative one does the reverse; the y
            // axis uses bits 8 and 4.
            if (distX > 0) {
                sprite.state[17] |= 0x2;
                sprite.state[17] &= -2;
            }
            else {
                sprite.state[17] |= 0x1;
                sprite.state[17] &= -3;
            }
        }
        if (distY != 0) {
            sprite.flags |= 0x2400;
            if (distY > 0) {
                sprite.state[17] |= 0x8;
                sprite.state[17] &= -5;
            }
            else {
                sprite.state[17] |= 0x4;
                sprite.state[17] &= -9;
            }
        }
    }
    
    // Sets the horizontal velocity as an integer part (state[18]) and a fraction (state[21]).
    private static void setXVelocity(final Sprite2 sprite, final byte[] data, final int offset) {
        final int speed;
        // A zero speed clears the velocity and the 0x200 flag.
        if ((speed = sprite.readSpeed(data, offset, true) * GameEngine.tileSize) == 0) {
            sprite.state[18] = 0;
            sprite.state[21] = 0;
            sprite.flags &= 0xFFFFFDFF;
        }
        else {
            sprite.state[18] = (short)(speed >> GameEngine.gridShiftX);
            // E.g. with gridShiftX 4, gridMaskX 15 and gridStepX 16, speed 40 stores 2 and 8<<12 =
            // 32768.
            sprite.state[21] = (short)((speed & GameEngine.gridMaskX) << GameEngine.gridStepX - GameEngine.gridShiftX);
            sprite.flags |= 0x200;
        }
        // Clears the 0x1000 bit that applyMotion sets, so a plain velocity replaces a planned x
        // move.
        sprite.flags &= 0xFFFFEFFF;
    }
    
    // Sets the vertical velocity as an integer part (state[19]) and a fraction (state[22]).
    private static void setYVelocity(final Sprite2 sprite, final byte[] data, final int offset) {
        final int speed;
        if ((speed = sprite.readSpeed(data, offset, true) * GameEngine.tileSize) == 0) {
            sprite.state[19] = 0;
            sprite.state[22] = 0;
            sprite.flags &= 0xFFFFFBFF;
        }
        else {
            sprite.state[19] = (short)(speed >> GameEngine.gridShiftY);
            sprite.state[22] = (short)((speed & GameEngine.gridMaskY) << GameEngine.gridStepY - GameEngine.gridShiftY);
            sprite.flags |= 0x400;
        }
        // Clears applyMotion's 0x2000 bit for the y axis, in the same way as the x case.
        sprite.flags &= 0xFFFFDFFF;
    }
}
