/*
 * Holds the game's shared runtime state in static fields and sets up the display side of it. The
 * static initializer fills defaults and fixed tables. createCanvas builds the canvas, gets the
 * Display for midlet and sizes the drawing area, while readAppProperties pulls key codes, soft-key
 * layout, timing and feature switches from the application properties. loadSaveData and
 * writeSaveData move itemCount and the sixteen counters between memory and record 1 in one fixed
 * layout, so the two must change together. All state is static, so midlet must be set before
 * createCanvas, and readAppProperties must run before it if a back buffer is wanted, because
 * setBufferSize only builds one when offscreenActive is already true.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameEngine {
    /**
     * Index 0 is the upsell switch read in readAppProperties, and it is cleared there again when
     * the upsell URL is empty; the other two slots start false.
     */
    public static final boolean[] flags = new boolean[3];
    /**
     * Starts false and is overwritten from the application properties in readAppProperties.
     */
    public static boolean inGameSoundDisabled = false;
    /**
     * Read from the paint-sleep property; falls back to 0 when the value does not parse as an
     * integer.
     */
    private static int sleepMillis = 0;
    private static boolean suspended = false;
    private static String pendingMessage = null;
    /**
     * Starts one above Long.MIN_VALUE, far below any System.currentTimeMillis() value.
     */
    private static long lastEventTime = -9223372036854775807L;
    private static String pauseSoftkeyText = null;
    private static GameCanvas canvas;
    public static GameMIDletFAMGUY midlet;
    /**
     * Read from the idle-threshold property; a non-numeric value makes Integer.parseInt throw.
     */
    private static int idleThreshold = 0;
    public static Thread[] workerThreads = new Thread[6];
    public static int gameState;
    private static boolean canDraw = true;
    private static boolean enabled = true;
    private static boolean isLocked = false;
    public static Display display;
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Half of screenHeight, recomputed together with anchorX and screenHeight in setBufferSize.
     */
    private static int halfBufferHeight;
    /**
     * Horizontal centre of the screen: the width shifted right by one.
     */
    private static int anchorX;
    private static boolean offscreenActive;
    /**
     * Created by setBufferSize when double buffering is on; it is replaced only when the screen
     * grows past its size.
     */
    private static Image backBuffer = null;
    /**
     * Graphics of backBuffer, taken again each time the back buffer is replaced.
     */
    private static Graphics screenGraphics = null;
    private static String statusMessage = null;
    private static long frameStartTime;
    private static long frameInterval;
    private static long lastTime;
    public static int tickCount = 0;
    public static Thread gameThread;
    private static Thread loaderThread;
    private static String labelLeft;
    private static String labelSelect;
    private static String labelCancel;
    private static String labelOk;
    private static String labelBack;
    private static String labelExit;
    private static int cameraX;
    private static int cameraY;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static int viewWidth;
    private static int viewHeight;
    private static int scrollSpeed;
    private static String upsellUrl;
    private static int minimumDelay;
    private static boolean cheatsEnabled;
    private static boolean vibrationDisabled = false;
    /**
     * Starts true, but readAppProperties overwrites it from the ignore-notify property.
     */
    public static boolean ignoreNotify = true;
    private static int canvasVariance;
    private static String appVersion;
    private static boolean active = true;
    private static int cursorBlink;
    private static int cursorStep;
    public static int actionType;
    private static int tileCount;
    private static short[] tileData;
    private static int spriteCount;
    private static Sprite[] sprites;
    private static int layerCount;
    private static short[] layerData;
    private static int mapWidth;
    private static int mapHeight;
    private static short[] mapData;
    private static int objectCount;
    private static short[] objectIds;
    public static short[] objectStates;
    public static int objectIndex;
    private static boolean mapLoaded;
    public static int playerX;
    public static int playerY;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int scrollX;
    private static int scrollY;
    private static int targetScrollX;
    private static int targetScrollY;
    private static int scrollLimitX;
    private static int scrollLimitY;
    public static int levelIndex;
    public static final byte[] breakPoints = {6, 14, 26, 31, 39, 42, 47, 52};
    public static byte[] animFrameCounts;
    public static short[][] animFrames;
    public static byte[][] animDelays;
    public static short[][] frameRects;
    public static byte[][] frameFlags;
    public static short[][] frameOffsets;
    public static byte[] moduleFlags;
    public static short[][] moduleRects;
    public static byte[][] moduleImages;
    private static int animIndex;
    private static int animFrame;
    private static int animTimer;
    private static int animLoop;
    private static int animX;
    private static int animY;
    private static int animFlags;
    private static boolean animating = true;
    private static boolean animPaused;
    public static int focusX;
    public static int focusY;
    private static int entryCount;
    private static int currentEntry;
    private static short[] entryIds;
    private static int frameSetCount;
    private static ImageFrame[] imageFrames;
    private static int textTop = 0;
    private static int lineHeight = 16;
    public static int offsetX = 0;
    public static int offsetY = 0;
    private static int shakeX = 0;
    private static int shakeY = 0;
    public static int bgWidth;
    public static int bgHeight;
    private static int bufferTilesX;
    private static int bufferTilesY;
    private static int tileWidth;
    private static int tileHeight;
    private static int bufferX;
    private static int bufferY;
    private static int bufferCol;
    private static int bufferRow;
    private static int drawCol;
    private static int drawRow;
    private static int drawCols;
    private static int drawRows;
    private static int bgOffsetX;
    private static int bgOffsetY;
    private static int progressPercent;
    private static Image bgImage;
    private static Graphics bufferGraphics;
    private static boolean soundEnabled;
    private static boolean musicEnabled;
    private static Player musicPlayer;
    private static Random random;
    /**
     * keyPressed, keyHeldFrames and keyReleasedFrames are parallel five-slot tables sized together
     * in the static initializer.
     */
    private static boolean[] keyPressed;
    private static int[] keyHeldFrames;
    private static int[] keyReleasedFrames;
    private static Stack clipStack;
    private static boolean keyReleaseEnabled;
    private static int prevKeys;
    private static int heldKeys;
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
    private static int buttonWidth;
    private static char[] labelMenuText;
    private static char[] labelBackText;
    private static char[] labelYesText;
    private static char[] labelNoText;
    private static char[] labelOkText;
    /**
     * Horizontal offsets read from properties for the right and left keys; each becomes 0 when its
     * value does not parse.
     */
    private static int rightKeyOffset;
    private static int leftKeyOffset;
    private static int leftPriority;
    private static int rightPriority;
    /**
     * Key code pairs from the key translation property. It stays null when the property is absent
     * or empty, has an odd number of entries, or fails to parse.
     */
    private static int[] keyRemap;
    private static char[] altText;
    private static int textCursor;
    private static long checksum;
    private static int fontHeight;
    public static int frameIndex;
    private static int currentStep;
    private static int stepCount;
    public static int itemCount;
    private static int activeCount;
    /**
     * Sixteen entries holding each value 0 to 15 exactly once, so it is a reordering of sixteen
     * slots.
     */
    private static byte[] keyMap;
    /**
     * Sixteen rows, matching the sixteen entries of levelScores, counters and resourceIds; the
     * first seven rows hold five slots, the rest one, all starting at -1.
     */
    private static int[][] progress;
    public static int[] levelScores;
    /**
     * Saved and restored with itemCount; its length fixes how many ints the save record holds, so
     * changing it changes the record layout.
     */
    public static int[] counters;
    private static int[] resourceIds;
    private static byte[] resourceTypes;
    private static int[] resourceOffsets;
    private static int[] resourceSizes;
    private static int[] resourceFlags;
    private static int[] resourceOrder;
    private static int[] resourceRefs;
    private static int resourceCount;
    public static int currentLevel;
    private static int focusIndex;
    private static int focusEntry;
    public static int bonusLevel;
    public static int hitX;
    private static int creditsPhase;
    private static int creditsTimer;
    private static int creditsSpeed;
    private static byte[] soundData;
    private static byte[] soundTypes;
    private static byte[] soundLoops;
    private static byte[] soundPriorities;
    private static ImageFrame[] dataLayers;
    public static int hitY;
    public static int hitWidth;
    /**
     * Entry i is 1 << i for i from 0 to 31; the last is the sign bit, which is why it is written
     * as Integer.MIN_VALUE.
     */
    private static int[] bitMasks;
    private static int[] fadeSteps;
    private static int chunkLength;
    private static boolean testLocalisation;
    private static boolean isLoadingAssets;
    private static int loadCount;
    private static boolean loadFailed;
    private static int loadTotal;
    private static int progressEntries;
    private static int[] archiveOffsets;
    private static int[] archiveSizes;
    private static DataInputStream archiveStream;
    private static byte[] readBuffer;
    private static Hashtable resourceCache;
    private static String[] labels;
    private static String[] textStrings;
    private static int[] textOffsets;
    private static int[] textLengths;
    private static int textCount;
    private static short[] groupSizes;
    private static byte[][] frameData;
    private static short[] frameIds;
    private static ImageFrame[] frameImages;
    private static byte[] musicData;
    private static short[] effectIds;
    private static byte[] effectTypes;
    private static byte[] effectLayers;
    static int[] effectColors;
    static short[] effectParamA;
    static short[] effectParamB;
    static byte[] effectFlags;
    private static short[] groupSizes2;
    private static short[][] groupX;
    static short[][] groupY;
    static short[][] groupWidths;
    static short[][] groupHeights;
    private static boolean[] flagsPresent;
    private static short[] levelWidths;
    static byte[][] frameLengths;
    static short[][][] cutsceneFrames;
    static int[][][] cutsceneTiming;
    private static short[] cutsceneCues;
    static byte[][] cutsceneAudio;
    static short[][][] cutsceneActors;
    static int[][][] cutsceneCamera;
    private static short[] cutsceneFlags;
    private static short[][] cutsceneText;
    static short[][][] cutsceneTransitions;
    static int[][][] cutsceneEffects;
    private static byte[] cutsceneTypes;
    private static boolean[][] cutsceneSeen;
    private static byte[][][] cutsceneData;
    static byte[][] cutsceneLengths;
    private static Object[] cutsceneObjects;
    private static String[] menuLabels;
    private static int menuSelection;
    private static int menuScroll;
    private static byte dialogType;
    private static int screenState;
    private static Scene currentScene;
    private static boolean sceneReady;
    private static int sceneIndex;
    private static int sceneCount;
    private static String aboutText;
    private static String errorMessage;
    private static int[] debugCounters;
    private static int saveCount;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogLine;
    private static int dialogLineCount;
    private static int dialogScroll;
    private static ImageFrame logoFrame;
    private static ImageFrame titleFrame;
    private static ImageFrame[] menuFrames;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuItemHeight;
    private static int menuItemCount;
    private static int menuFirstVisible;
    private static int menuVisibleCount;
    private static String dialogTitle;
    private static int dialogTitleWidth;
    private static String dialogText;
    private static int dialogTextWidth;
    private static int dialogResult;
    public static byte pendingAction;
    private static int pendingParam;
    public static int selectedItem;
    public static boolean resumeRequested;
    private static boolean pauseRequested;
    private static int pendingScreen;
    public static boolean exitRequested;
    private static byte defaultChoice;
    private static byte choiceCount;
    private static byte choiceIndex;
    private static int retryCount;
    private static int continueCount;
    private static Scene nextScene;
    private static ImageFrame cursorFrame;
    private static Object[] columns;
    private static int[] dialogLines;
    private static int dialogSpeaker;
    private static int textScroll;
    private static int textWidth;
    private static int textHeight;
    private static char[] inputChars;
    private static char[] displayChars;
    private static int cursorX;
    private static int cursorY;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragDeltaX;
    private static boolean dragging;
    private static int[] gridCells;
    private static int selectedIndex;
    private static char[][] textLines;
    private static int textOffset;
    private static int contentOffsetY;
    private static int scrollPos;
    private static int dragDeltaY;
    private static boolean autoRepeat;
    private static boolean fastForward;
    private static int borderWidth;
    private static boolean[] blinkState;
    private static int[] blinkCounters;
    private static boolean conditionResult;
    private static Random randomGen;
    private static int minSpeed;
    private static int maxSpeed;
    /**
     * gridMaskX equals (1 << gridBitsX) - 1, so 6 bits give 63; the Y trio follows the same rule,
     * so bits and mask must be changed together.
     */
    private static int gridBitsX;
    private static int gridMaskX;
    private static int gridStepX;
    private static int gridBitsY;
    private static int gridMaskY;
    private static int gridStepY;

    static {
        Font.getFont(0, 0, 8);
        new StringBuffer();
        new Hashtable();
        System.currentTimeMillis();
        // Sound and music start enabled, and musicPlayer starts null.
        soundEnabled = true;
        musicEnabled = true;
        musicPlayer = null;
        int[] bounceOffsets = {0, 1, 2, 3, 3, 3, 2, 1, 0};
        // Both generators are seeded from the clock, so separate runs draw different sequences.
        random = new Random(System.currentTimeMillis());
        // All three key tables get five slots, so indexes into them must stay below 5.
        keyPressed = new boolean[5];
        keyHeldFrames = new int[5];
        keyReleasedFrames = new int[5];
        clipStack = new Stack();
        keyReleaseEnabled = false;
        rightKeyOffset = 0;
        leftKeyOffset = 0;
        keyRemap = null;
        altText = new char[]{' '};
        textCursor = 0;
        activeCount = 0;
        keyMap = new byte[]{7, 0, 8, 1, 9, 10, 11, 2, 12, 3, 4, 5, 13, 6, 14, 15};
        progress = new int[][]{{-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {-1, -1,
        -1, -1, -1}, {-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {-1}, {-1}, {-1}, {-1},
        {-1}, {-1}, {-1}, {-1}, {-1}};
        // Sixteen zeros each, one per progress row; counters is also what writeSaveData stores.
        levelScores = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        counters = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        resourceIds = new int[]{570360074, 570360076, 570360080, 570360082, 570360083, 570360084, 570360086,
                570360073, 570360075, 570360077, 570360078, 570360079, 570360081, 570360085, 570360087, 570360088};
        bitMasks = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
                131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864, 134217728,
                268435456, 536870912, 1073741824, Integer.MIN_VALUE};
        fadeSteps = new int[]{4, 0};
        chunkLength = -1;
        // A 128-byte scratch buffer allocated once here.
        readBuffer = new byte[128];
        menuLabels = new String[4];
        menuSelection = 0;
        menuScroll = 0;
        dialogType = -1;
        screenState = 2;
        sceneCount = 1;
        debugCounters = new int[10];
        saveCount = 0;
        dialogResult = 0;
        pendingAction = -1;
        pendingParam = 0;
        selectedItem = -1;
        resumeRequested = false;
        pauseRequested = false;
        pendingScreen = -1;
        exitRequested = false;
        new Hashtable();
        new Vector(0, 1);
        defaultChoice = 1;
        choiceCount = 2;
        choiceIndex = 0;
        retryCount = 0;
        continueCount = 0;
        gridCells = new int[2];
        autoRepeat = true;
        fastForward = true;
        borderWidth = 5;
        blinkState = new boolean[2];
        blinkCounters = new int[2];
        randomGen = new Random(System.currentTimeMillis());
        gridBitsX = 6;
        gridMaskX = 63;
        gridStepX = 16;
        gridBitsY = 6;
        gridMaskY = 63;
        gridStepY = 16;
    }

    // Creates the canvas, reads the height adjustment from the application
    // properties and sizes the drawing buffer to the canvas.
    public static GameCanvas createCanvas() {
        // midlet must already be set, since Display.getDisplay needs the MIDlet that owns this
        // canvas.
        GameEngine.canvas = new GameCanvas();
        display = Display.getDisplay(midlet);
        // The variance is added to the canvas height in setBufferSize; a value that is not an
        // integer makes Integer.parseInt throw NumberFormatException out of this method.
        canvasVariance = Integer.parseInt(readAppProperty("Glu-Canvas-Variance", "0"));
        // Runs after canvasVariance is read because setBufferSize adds it to the height; if
        // offscreenActive is still false, no back buffer is made here.
        setBufferSize(((Displayable)canvas).getWidth(), ((Displayable)canvas).getHeight());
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
                int start = 0;
                String transText = keyTrans;
                Vector vector = new Vector();
                int i,space;
                // split the space-separated list of key codes
                for(i = 0; (space = transText.indexOf(32, i)) != -1; i = space+1) {
                    vector.addElement(transText.substring(i, space));
                }
                // The text after the last space becomes the final element; for example "-6 -1 -7
                // -4" gives four parts. A trailing or doubled space yields an empty part, which
                // makes Integer.parseInt throw below and drops the whole table.
                vector.addElement(transText.substring(i));
                Vector vector1 = vector;
                String[] parts = new String[vector.size()];
                vector1.copyInto(parts);
                String[] parts1 = parts;
                // the table is only used when it holds whole pairs
                if((parts.length & 1) == 0) {
                    int[] codes = new int[parts1.length];
                    for(int j = 0; j < codes.length; ++j) {
                        codes[j] = Integer.parseInt(parts1[j]);
                    }
                    // keyRemap is replaced only after every part has parsed, so a failure keeps
                    // the previous table.
                    keyRemap =  codes;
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
        buttonWidth = 6;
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
        flags[0] = parseBoolean(readAppProperty("Glu-Upsell-Enabled", (String)null));
        // Upsell stays on only when a non-empty URL is also given; because of the &&, upsellUrl is
        // read only when the switch is on.
        if(flags[0] && (upsellUrl = readAppProperty("Glu-Upsell-URL", "")).length() == 0) {
            flags[0] = false;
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
        // Stays 0 unless every int was read without an exception.
        int loaded = 0;
        if(recordExists(1)) {
            try {
                // Layout: itemCount as one int, then one int per counters slot, all big-endian as
                // DataInputStream reads them.
                byte[] bytes = readRecord(1, 1);
                DataInputStream inputStream;
                itemCount = (inputStream = new DataInputStream(new ByteArrayInputStream(bytes))).readInt();
                for(int i = 0; i < counters.length; ++i) {
                    counters[i] = inputStream.readInt();
                }
                loaded = 1;
            }
            catch(IOException ex) {
                // On a short or unreadable record the store is deleted and the reset below runs.
                // Values read before the failure have already been written into itemCount and
                // counters.
                deleteRecordStore(1);
                ex.printStackTrace();
            }
        }
        // Reached when there is no record or the read failed.
        if(loaded == 0) {
            clearVisitFlags();
        }
    }

    // Writes the saved values to record 1, padded to 1024 bytes.
    public static void writeSaveData() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
            DataOutputStream outputStream;
            (outputStream = new DataOutputStream(buffer)).writeInt(itemCount);
            for(int i = 0; i < counters.length; ++i) {
                outputStream.writeInt(counters[i]);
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
            screenGraphics = (backBuffer = Image.createImage(width, bufferHeight)).getGraphics();
        }
        screenWidth = width;
        // The unsigned shift halves the width and rounds down: 240 gives 120, and 175 gives 87.
        anchorX = width>>>1;
        // screenHeight takes the adjusted height and halfBufferHeight takes half of it; for
        // example, 300 gives 150.
        halfBufferHeight = (screenHeight = bufferHeight)>>>1;
    }
}
