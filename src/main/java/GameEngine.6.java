/*
 * Keeps the shared static state behind key input, soft-key commands, clipping, small text helpers,
 * frame timers and saved records. Key events enter through onKey, which remaps the code and sends
 * soft keys to onCommand. Other keys become a bit mask through mapKeyCode and are ORed into
 * heldKeys and the queuedKeys queue, where isHeld and wasPressed test them by bit. setKeyLayout
 * chooses which label arrays are live, and a soft key acts only while its side's labels are not
 * emptyLabels. Each save slot holds one record, and every record helper closes its store before it
 * returns.
 */
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameEngine {
    private static long lastTickTime = -9223372036854775807L;
    private static GameCanvas canvas;
    public static GameMIDletFAMGUY midlet;
    public static Thread[] threads = new Thread[6];
    public static int threadIndex;
    private static boolean enabled = true;
    public static int screenHeight;
    public static int screenWidth;
    private static String lastMessage = null;
    private static long frameStartTime;
    private static long lastTime;
    public static int frameCount2 = 0;
    private static String currentText;
    private static String statusText;
    private static boolean dirty2 = false;
    private static int holdFrames;
    private static int heldKeys2;
    private static boolean firstFrame = true;
    private static boolean dirty3;
    /**
     * These three arrays form parallel timers indexed by slot: an active flag, frames left, and
     * the amount reloaded on expiry.
     */
    private static boolean[] keyPressed;
    private static int[] keyHeldFrames;
    private static int[] keyReleasedFrames;
    private static Stack clipStack;
    private static boolean hasPending;
    private static int prevKeys;
    private static int heldKeys;
    private static int queuedKeys;
    private static int leftKeyCode;
    private static int rightKeyCode;
    private static int backKeyCode;
    private static boolean inited;
    private static Command leftCommand;
    private static Command rightCommand;
    private static char[] leftLabels;
    private static char[] rightLabels;
    private static char[] labelNext;
    private static char[] altLabels;
    private static char[] labelStart;
    private static char[] boldLabels;
    private static char[] labelOkText;
    private static int leftPriority;
    private static int rightPriority;
    /**
     * Holds pairs laid out as from-code, to-code.
     */
    private static int[] keyRemap;
    /**
     * Serves as a marker that is compared by reference, so a side whose labels are this array has
     * no live soft key.
     */
    private static char[] emptyLabels;
    private static int fontHeight;
    private static long checksum;
    public static int frameIndex;
    private static int focusIndex;
    /**
     * Holds seven bytes per frame; setFrame reads the first byte of each group.
     */
    private static byte[] entryTypes;
    private static int bossHealth;
    public static int bonusLevel;
    private static int screenState;
    private static Scene currentScene;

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
            data = store.getRecord(0 + 1);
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

                store.setRecord(0 + 1, data, 0, data.length);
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
        keyReleasedFrames[index] = 0;
        keyHeldFrames[index] = frames;
        keyPressed[index] = true;
    }

    /**
     * Returns true only on the tick where the count reaches zero or below. If a reload amount is
     * set, it is added to the overshoot and the timer stays active. For example, starting at 5
     * with delta 2 gives 3, then 1, then -1, and that last tick returns true.
     */
    private static boolean tickTimer(int index, int delta) {
        boolean finished = false;
        if (keyPressed[index]) {
            keyHeldFrames[index] -= delta;
            if (keyHeldFrames[index] <= 0) {
                if (keyReleasedFrames[index] > 0) {
                    keyHeldFrames[index] += keyReleasedFrames[index];
                } else {
                    keyPressed[index] = false;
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
        if (hasPending && pressed) {
            clearKeys();
        }

        // on this screen typed keys are collected as hex digits
        if (pressed && screenState == 26) {
            if (key >= '0' && key <= '9') {
                // Each digit shifts in four bits. A checksum of 0x1 followed by '7' becomes 0x17.
                checksum = (checksum << 4) | (key - '0');
            } else if (key >= '*') {
                checksum = (checksum << 4) | 10L;
            } else if (key >= '#') {
                checksum = (checksum << 4) | 11L;
            }

            showFontTest();
        }

        int gameKey = mapKeyCode(key);

        if (pressed) {
            int pressedKey = key;
            int left = 1;
            int right = -1;

            // soft keys swap sides when inited is set
            if (inited) {
                left = -1;
                right = 1;
            }

            int side = 0;
            // A soft-key code matches with either sign. Once inited is set, leftKeyCode opens
            // rightCommand and rightKeyCode opens leftCommand.
            if (pressedKey == leftKeyCode || pressedKey == -leftKeyCode) {
                side = left;
            } else if (pressedKey == rightKeyCode || pressedKey == -rightKeyCode) {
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
                addFlags(0xA00000);
                return;
            }

            // These two masks are queued but never added to the held set.
            if (gameKey != 4194304 && gameKey != 2097152) {
                heldKeys |= gameKey;
            }

            addFlags(gameKey);
            if (!firstFrame) {
                heldKeys2 |= gameKey;
                holdFrames |= gameKey;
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
                int mappedKey = 0;
                try {
                    // getGameAction throws for codes the device does not know. The value then
                    // stays 0 and maps to the default mask.
                    mappedKey = ((Canvas) canvas).getGameAction(keyCode);
                } catch (Exception e) {
                }

                switch (mappedKey) {
                    case 1:
                        return 256;
                    case 2:
                        return 64;
                    case 5:
                        return 32;
                    case 6:
                        return 128;
                    case 8:
                        return 16777232;
                    case 9:
                        return 8;
                    case 10:
                        return 4;
                    case 11:
                        return 2;
                    case 12:
                        return 1;
                    default:
                        return 0x2000000;
                }
        }
    }

    private static boolean isHeld(int keyCode) {
        return (heldKeys & keyCode) != 0;
    }

    private static boolean wasPressed(int key) {
        return (prevKeys & key) != 0;
    }

    private static void addFlags(int flags) {
        // Flags build up by OR until clearKeys empties the queue.
        queuedKeys |= flags;
    }

    public static void onCommand(Command command) {
        if (command != null) {
            int cmdPriority = command.getPriority();
            // The left priority is checked first, so if both sides share a priority, the command
            // counts as left.
            if (cmdPriority == leftPriority) {
                addFlags(0x1400000);
            } else if (cmdPriority == rightPriority) {
                addFlags(0xA00000);
            }
        }
    }

    private static void setKeyLayout(int layout) {
        // A label is chosen only when exactly one bit of the group is set. Layout 5 sets both bits
        // of 5, so it leaves the left side empty. Layout 18 gives the right side labelStart.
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
                rightLabels = boldLabels;
                break;
            case 2:
                rightLabels = altLabels;
                break;
            case 16:
                rightLabels = labelStart;
                break;
            default:
                rightLabels = emptyLabels;
                break;
        }

        // currentScene must already be set, or this throws NullPointerException.
        fontHeight = currentScene.getLineHeight();
    }

    public static final boolean isReady() {
        // setFrame resets bossHealth to 0, so this is false right after a frame change until
        // bossHealth reaches 10 again.
        return bossHealth >= 10;
    }

    public static void setFrame(int frame) {
        bossHealth = 0;
        frameIndex = frame;
        // The byte is sign-extended, so stored values above 127 read as negative.
        focusIndex = entryTypes[frameIndex * 7];
    }
}
