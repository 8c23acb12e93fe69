import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameEngine {

    private static short[][] cutsceneText;
    private static int saveCount;
    private static int scrollPos;
    private static int textPadding;
    private static int contentOffsetY;
    private static int contentGap;
    private static int lineHeight;
    private static int lineCount;
    private static int viewX;
    private static int viewY;
    private static Object[] cachedObjects;
    private static String statusText;
    public static int screenHeight;
    public static int screenWidth;
    private static int screenState;
    private static int centerX;
    private static int anchorX;
    private static String timeExpPrompt;
    private static boolean canDraw = true;
    private static boolean canUpdate = true;
    private static boolean dirty = false;
    public static int[] counters;
    private static int cursor;
    private static boolean dirty2 = false;
    private static BitmapFont font;
    private static int mode;
    private static int columnCount;
    private static ImageFrame currentSprite;
    private static Object[] cachedObjects2;
    private static char[] digitBuffer;

    public static int frameIndex;
    private static String currentText2;
    private static char[] nameBuffer;
    private static String progressLabel2;
    private static int progressValue;
    private static boolean autoRepeat;
    private static int cursorBlink;
    public static byte actionType;
    public static int[] levelScores;
    private static Player musicPlayer;
    private static int animTick;
    private static int cursorVisible;
    private static int focusIndex;
    private static int dialogTimer;
    public static int pendingLevel;
    private static boolean[] flagsPresent;
    private static int currentStep;
    private static int routeIndex;
    public static boolean inputLocked;
    private static int nextScreen;
    public static boolean needsRedraw;
    private static byte dialogType;
    private static int arrowLevel;
    private static byte choiceIndex;
    public static final boolean[] featureFlags = new boolean[3];
    private static int[] gridCells;
    private static int textOffset;
    private static char[][] textLines;
    private static int borderWidth;
    private static boolean[] blinkState;
    private static int[] blinkCounters;
    private static boolean isDialogOpen;
    private static int[] routeFlags;
    private static long checksum;

    private static long timestamp;
    private static int selectedIndex;
    private static boolean godModeRequested;
    private static boolean resultLocked = false;
    private static int layerCount;
    private static short[] indexTable;
    private static Sprite2[] sprites;
    private static short[] activeIndices;
    private static short[] collisionMap2;
    private static short[] mapHeights;
    public static short[] globals;
    private static boolean mapLoaded;
    public static byte[] dataBlock;
    public static short[][] animationTable;
    public static byte[][] tileData;
    public static short[][] collisionMap;
    public static byte[][] cellData;
    public static short[][] enemyTable;
    public static byte[] enemyData;
    public static short[][] cellData2;
    public static byte[][] colorData;
    private static ImageFrame[] frames;
    private static boolean audioReady;
    private static Random random;
    private static boolean stopped;
    private static boolean started;
    public static int tickCount;
    private static ImageFrame[] particles;
    public static int bonusScore;
    static byte[][] frameLengths;
    static short[][][] cutsceneFrames;
    static int[][][] cutsceneTiming;
    static byte[][] cutsceneAudio;
    static short[][][] cutsceneActors;
    static int[][][] cutsceneCamera;
    static short[][][] cutsceneTransitions;
    static int[][][] cutsceneEffects;
    private static boolean[][] cellVisited;
    private static byte[][][] bonusData;
    static byte[][] cellFlags;
    private static int messageCode;
    private static int messageCode2;
    private static String popupText;
    private static int[] screenStack;
    private static int screenStackSize;
    private static int popupY;
    private static int popupX;
    private static int popupHeight;
    private static int popupWidth;
    private static int initialScroll;
    private static boolean fastForward;

    private static void showResultScreen(int type, int mode) {
        int flags = packFlags(new boolean[]{true, !resultLocked, (screenStack[screenStackSize - 1] & 0xffff) == 18 && !featureFlags[2]});
        layoutMenu(0, centerX, 0, 0, 416);
        cachedObjects = buildMenu(0, 0,
                new Object[]{new int[]{570360259, 570360279, 570360304}, new int[]{flags, flags, -5, mode},
                new int[]{570360286, 32767}}, null);
    }

    public static void releaseResources() {
        for (int slot = 0; slot < layerCount; slot++) {
            removeSprite(slot);
        }

        sprites = null;
        activeIndices = null;
        collisionMap2 = null;
        mapHeights = null;
        indexTable = null;
        globals = null;
        layerCount = 0;
        System.gc();

        dataBlock = null;
        animationTable = null;
        tileData = null;
        collisionMap = null;
        cellData = null;
        enemyTable = null;
        enemyData = null;
        cellData2 = null;
        colorData = null;
        System.gc();

        for (int id = 0; id < 443; id++) {
            setLayer(id, (ImageFrame) null);
        }

        for (int slot = 0; slot < 24; slot++) {
            int index = slot;
            if (flagsPresent[index]) {
                flagsPresent[index] = false;
                frameLengths[index] = null;
                cutsceneFrames[index] = null;
                cutsceneTiming[index] = null;
                cutsceneAudio[index] = null;
                cutsceneActors[index] = null;
                cutsceneCamera[index] = null;
                cutsceneText[index] = null;
                cutsceneTransitions[index] = null;
                cutsceneEffects[index] = null;
                cellVisited[index] = null;
                bonusData[index] = null;
                cellFlags[index] = null;
            }
        }

        releaseTileData();

        particles = null;
        System.gc();

        if (frames != null) {
            frames = null;
        }

        if (routeFlags != null) {
            stopSound();
            routeFlags = null;
        }

        pendingLevel = -1;
        inputLocked = false;
        System.gc();
    }

    private static void advanceMessage() {
        if (saveCount > 0) {
            int running;
            if (scrollPos >= textPadding - textOffset * font.getLineHeight()) {
                running = 0;
            } else {
                scrollPos += textOffset * font.getLineHeight();
                running = 1;
            }

            if (running == 0) {
                isDialogOpen = false;
                choiceIndex = 0;
                saveCount = 0;
                currentText2 = null;
                resetKeys();
            }

        }
    }

    private static void openPendingMessage() {
        autoRepeat = true;
        if (saveCount > 0) {
            choiceIndex = (byte) saveCount;
            setBounds(popupX, popupY, popupWidth, popupHeight, 0);
            showMessage(currentText2, null, null);
            scrollPos = initialScroll;
        }
    }

    private static void advanceHighlight(int delta) {
        if ((cursorVisible += delta) > 100) {
            cursorBlink = (cursorBlink + 1) % (progressLabel2.length() + 1);
            cursorVisible = 0;
        }
    }

    private static void drawScrollingText(Graphics graphics) {
        fillScreen(graphics, 0);
        int x = screenWidth - font.getStringWidth(progressLabel2) >> 1;
        int unused = 0;

        for (int i = 0; i < progressLabel2.length(); i++) {
            int y;
            if (i == cursorBlink) {
                y = (screenHeight >> 1) - 8;
            } else if (i != cursorBlink + 1 && i != cursorBlink - 1) {
                y = screenHeight >> 1;
            } else {
                y = (screenHeight >> 1) - 3;
            }

            font.drawString(graphics, new StringBuffer().append("").append(progressLabel2.charAt(i)).toString(), x, y, 6);
            x += font.getCharWidth(progressLabel2.charAt(i));
        }

    }

    private static void setMode(int newMode) {
        isDialogOpen = false;
        mode = newMode;
        if (fastForward) {
            viewX = 0;
            viewY = 0;
            lineHeight = screenWidth;
            lineCount = screenHeight;
            columnCount = 0;
        } else {
            fastForward = true;
        }

        currentSprite = null;
        cachedObjects2 = null;
        textLines = null;
        progressValue = 0;
        setTitleText(null, null);
    }

    private static void setTitleText(String s1, String s2) {
        digitBuffer = null;
        nameBuffer = null;
        if (s1 != null) {
            digitBuffer = s1.toCharArray();
            blinkCounters[0] = 0;
        }

        if (s2 != null) {
            nameBuffer = s2.toCharArray();
            blinkCounters[1] = 0;
        }

    }

    private static void showMessage(String s1, String s2, String s3) {
        setMode(2);
        cachedObjects2 = new String[]{s1};
        setTitleText(s2, s3);
        buildMessageLayout();
    }

    private static void buildMessageLayout() {
        String text = null;
        switch (mode) {
            case 1: // '\001'
                StringBuffer buffer = new StringBuffer(200);

                for (int i = 0; i < cachedObjects2.length; i++) {
                    buffer.append('\u000b').append(cachedObjects2[i]).append('\n');
                }

                text = buffer.toString();
                break;

            case 2: // '\002'
                text = (String) cachedObjects2[0];
                break;

            case 3: // '\003'
                setSize(lineHeight, lineCount);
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
        textOffset = count;
        if (count < 1) {
            textOffset = 1;
        }
    }

    private static void wrapText(String s1) {
        if (s1 != null) {
            // textLines[0]=characters, [1]=line start offsets, [2]=line lengths, [3]=line widths
            int length;
            setVisibleLines(Math.min(length = (textLines = font.wrapText(s1, lineHeight - 4))[1].length, (lineCount - 4) / font.getLineHeight()));

            if (textOffset != length && choiceIndex == 0) {
                int unusedA = 0;
                int unusedB = 0;
                setVisibleLines((lineCount - 4 - 8) / font.getLineHeight());
                contentOffsetY = 6;
                contentGap = textOffset * font.getLineHeight() + 2;
            } else {
                contentOffsetY = 0;
                contentGap = 0;
            }

            textPadding = length * font.getLineHeight();
            scrollPos = 0;
            int width = 0;
            if ((columnCount & 64) != 0) {
                for (int i = 0; i < textLines[3].length; i++) {
                    width = Math.max(textLines[3][i], width);
                }
            } else {
                width = lineHeight;
            }

            setSize(width + 4, textOffset * font.getLineHeight() + 4);
        }

    }

    private static void selectRow(int index) {
        if (mode == 1) {
            cursor = (index + cachedObjects2.length) % cachedObjects2.length;
            if (textPadding > lineCount - 4) {
                int lineH = font.getLineHeight();
                int rem = scrollPos % lineH;
                int first;
                int last = (first = scrollPos / lineH + (rem > 0 ? 1 : 0)) + (textOffset - ((lineH - rem) % lineH > (lineCount - 4) % lineH ? 2 : 1));
                if (cursor < first) {
                    scrollPos = cursor * lineH;
                    return;
                }

                if (cursor > last) {
                    scrollPos = (cursor - textOffset + 1) * lineH;
                }
            }

        }
    }

    private static void showFontTest() {
        if (godModeRequested && (checksum & 0x151335535L) == 5657285941L) {
            for (int i = 0; i < counters.length; i++) {
                counters[i] = levelScores[i];
            }

            setBounds(anchorX, centerX / 2, 0, 0, 404);
            showMessage("!\"#$%&'(),-./0123456789:<=?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz|\u00a1\u00a9\u00bf\u00c0\ufffd?\u00c3\u00c4\u00c8\u00c9\ufffd?\u00d1\u00d9\u00da\u00dc\u00df\u00e0\u00e1\u00e2\u00e3\u00e4\u00e7\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fc",
                    "Font Test", "");
        }
    }

    private static void drawScreen(Graphics graphics) {
        if (!isDialogOpen) {
            return;
        }

        if (!autoRepeat) {
            long pause = 85L;

            try {
                Thread.sleep(pause);
                return;
            } catch (InterruptedException interruptedexception) {
                return;
            }
        }

        int x = viewX;
        int y = viewY;
        int w = lineHeight;
        int h = lineCount;

        if (choiceIndex > 0) {
            graphics.setColor(0);
            graphics.fillRoundRect(x - borderWidth, y - borderWidth, w + (borderWidth << 1), h + (borderWidth << 1), 5, 5);
            graphics.setColor(5291499);
            graphics.fillRoundRect(x - (borderWidth >> 1), y - (borderWidth >> 1), w + borderWidth, h + borderWidth, 5, 5);
            graphics.setColor(5448036);
            graphics.fillRoundRect(x - 1, y - 1, w + 2, h + 2, 5, 5);
        } else if (mode != 3) {
            fillScreen(graphics, 14 == screenState ? 1 == dialogTimer ? 16777215 : 14421516 : 5448036);
        }

        int clipH = h;
        int clipW = w;
        int clipY = y;
        int clipX = x;
        Graphics g1 = graphics;
        if (digitBuffer != null || nameBuffer != null) {
            int lineStep = font.getLineHeight() + 2;
            int centerX = clipX + (clipW >> 1);
            int clipRight = screenWidth - 10;

            int extra;
            if (nameBuffer != null) {
                clipY -= lineStep;
                if ((extra = font.getCharArrayWidth(nameBuffer) - clipRight) > 0) {
                    animateBlink(1, extra);
                    g1.setClip(5, clipY, clipRight, clipH);
                    font.drawChars(g1, nameBuffer, (10 + blinkCounters[1] - extra) / 2, clipY, 20);
                    resetClip(g1);
                } else {
                    font.drawChars(g1, nameBuffer, centerX, clipY, 17);
                }
            }

            if (digitBuffer != null) {
                if ((extra = font.getCharArrayWidth(digitBuffer) - clipRight) > 0) {
                    animateBlink(0, extra);
                    g1.setClip(5, clipY - lineStep, clipRight, clipH);
                    font.drawChars(g1, digitBuffer, (10 + blinkCounters[0] - extra) / 2, clipY - lineStep, 20);
                    resetClip(g1);
                } else {
                    font.drawChars(g1, digitBuffer, centerX, clipY - lineStep, 17);
                }
            }

        }

        if (screenState == 27) {
            if (arrowLevel > 0) {
                drawArrow(graphics, (byte) 2, 0, viewY + (lineCount >> 1), 16777215);
            }

            for (int lvl = arrowLevel + 1; lvl < 7; lvl++) {
                if (counters[lvl] > 0) {
                    drawArrow(graphics, (byte) 3, screenWidth - 4, viewY + (lineCount >> 1), 16777215);
                    break;
                }
            }
        }

        switch (mode) {
            case 1: // '\001'
                int ww = w;
                int yy = y;
                int xx = x;
                Graphics g2 = graphics;
                if (screenState != 27) {
                    xx -= 15;
                    ww += 30;
                }

                g2.setColor(15991300);
                g2.fillRect(xx, yy + cursor * font.getLineHeight() - scrollPos + contentOffsetY, ww, font.getLineHeight());
                break;

            case 2: // '\002'
                break;

            case 3: // '\003'
                graphics.setClip(x, y, w, h);
                graphics.setColor(0);
                graphics.fillRect(x, y, w - 1, h - 1);
                graphics.setColor(15906560);
                graphics.drawRect(x, y, w - 1, h - 1);
                graphics.fillRect(x + 1, y + 2, (w - 4) * progressValue / 100, h - 4);
                autoRepeat = true;
                return;

            case 4: // '\004'
                currentSprite.draw(graphics, x, y);
                if (featureFlags[2] && 2 == dialogTimer) {
                    font.drawString(graphics, loadString(570360171), screenWidth / 2, screenHeight - 30, 17);
                }
                return;

            default:
                return;
        }
        int hh2 = h;
        int ww2 = w;
        int yy2 = y;
        int xx2 = x;
        Graphics g3 = graphics;
        if (textLines != null) {
            if (textOffset != textLines[1].length && choiceIndex == 0) {
                if (scrollPos > 0 || mode == 1) {
                    drawArrow(g3, (byte) 0, anchorX, yy2, 16777215);
                }

                if (scrollPos < textPadding - contentGap || mode == 1) {
                    drawArrow(g3, (byte) 1, anchorX, yy2 + contentOffsetY + contentGap, 16777215);
                }
            }

            int lineH = font.getLineHeight();
            int lineY = yy2 + contentOffsetY;
            int firstLine = scrollPos / lineH;
            int endLine = firstLine + textOffset;

            for (int line = firstLine; line < endLine; line++) {
                int hue = 1;
                int size = 20;
                int off = 0;
                int lx = xx2;
                char[] cs = textLines[0];
                char[] cs1 = textLines[1];
                char[] cs2 = textLines[2];
                if (line >= cs1.length) {
                    break;
                }

                // leading control characters: blink, centre, right-align
                while (true) {
                    int stop = 0;
                    switch (cs[cs1[line] + off]) {
                        case 3: // '\003'
                            hue = animTick % 500 < 250 ? 1 : 0;
                            break;

                        case 12: // '\f'
                            size = 24;
                            lx += lineHeight - 4;
                            break;

                        case 11: // '\013'
                            size = 17;
                            lx = xx2 + (ww2 >> 1) - (ww2 % 2 << 1);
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
                if (hue != 0) {
                    font.drawText(g3, cs, cs1[line] + off, cs2[line] - off, lx, lineY, xx2, yy2, ww2, hh2, size);
                }

                lineY += lineH;
            }

            if (choiceIndex > 0) {
                drawArrow(g3, (byte) 1, viewX + (lineHeight >> 1), viewY + lineCount - 5, 5291499);
            }

        }
    }

    private static void animateBlink(int index, int limit) {
        if (blinkState[index]) {
            blinkCounters[index]++;
        } else {
            blinkCounters[index]--;
        }

        if (blinkCounters[index] == limit || blinkCounters[index] == -limit) {
            blinkState[index] = !blinkState[index];
        }

    }

    private static void setBounds(int x, int y, int w, int h, int flags) {
        isDialogOpen = false;
        viewX = x;
        viewY = y;
        lineHeight = w;
        lineCount = h;
        columnCount = flags;
        layoutAxis(viewX, lineHeight, screenWidth, (columnCount & 16) != 0, (columnCount & 2) != 0, (columnCount & 256) != 0, (columnCount & 64) != 0);
        viewX = gridCells[0];
        lineHeight = gridCells[1];
        layoutAxis(viewY, lineCount, screenHeight, (columnCount & 32) != 0, (columnCount & 8) != 0, (columnCount & 512) != 0, (columnCount & 128) != 0);
        viewY = gridCells[0];
        lineCount = gridCells[1];
        fastForward = false;
    }

    private static void setSize(int w, int h) {
        layoutAxisSimple(viewX, lineHeight, w, (columnCount & 16) != 0, (columnCount & 2) != 0, (columnCount & 64) != 0);
        viewX = gridCells[0];
        lineHeight = gridCells[1];
        layoutAxisSimple(viewY, lineCount, h, (columnCount & 32) != 0, (columnCount & 8) != 0, (columnCount & 128) != 0);
        viewY = gridCells[0];
        lineCount = gridCells[1];
        columnCount = 0;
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

        gridCells[0] = pos;
        gridCells[1] = size;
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

        gridCells[0] = pos;
        gridCells[1] = size;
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

    private static void storeRecord(Sprite2 sprite, byte[] data, int offset) {
        int first = sprite.readValue(data, offset, false);
        int second = sprite.readSignedValue(data, -1, true);
        int third = sprite.readSignedValue(data, -1, true);
        int fourth = sprite.readValue(data, -1, false);
        int fifth = sprite.readSignedValue(data, -1, true);
        int sixth = sprite.readSignedValue(data, -1, true);
        int seventh = sprite.readSignedValue(data, -1, true);
        short a11 = 0;
        short a12 = 0;
        if (sprite.properties[0] >= 1) {
            a11 = sprite.properties[11];
            a12 = sprite.properties[12];
        }

        short kind = sprite.properties[2];
        int v8 = seventh;
        int v7 = sixth;
        int v6 = fifth;
        int v5 = fourth;
        int v4 = third + a12;
        int v3 = second + a11;
        int v2 = first;
        mapHeights[routeIndex] = (short) kind;
        mapHeights[routeIndex + 1] = (short) v2;
        mapHeights[routeIndex + 2] = (short) v3;
        mapHeights[routeIndex + 3] = (short) v4;
        mapHeights[routeIndex + 4] = (short) v5;
        mapHeights[routeIndex + 5] = (short) v6;
        mapHeights[routeIndex + 6] = (short) v7;
        mapHeights[routeIndex + 7] = (short) v8;
        routeIndex += 8;
    }

    private static void processCommand(Sprite2 sprite, byte[] data, int offset) {
        choiceIndex = 0;
        if (actionType == 1) {
            int entry = arrowLevel;
            int next = currentStep + 1;
            messageCode = 570360143;
            if (next == levelScores[entry]) {
                dialogType = 3;
                messageCode2 = 570360147;
            } else if (next < levelScores[entry] && next >= counters[entry]) {
                dialogType = 2;
                messageCode2 = 570360145;
                counters[entry]++;
                currentStep++;
                writeSaveData();
            } else {
                dialogType = 0;
                messageCode2 = 570360145;
            }

            needsRedraw = true;
            nextScreen = 41;
            GameSettings.level = 44;
            return;
        } else if (actionType == 2) {
            needsRedraw = true;
            nextScreen = 43;
            GameSettings.level = 44;
            return;
        } else if (actionType == 0) {
            if (data == null) {
                GameSettings.score = frameIndex + 1;
            } else {
                GameSettings.score = sprite.readValue(data, offset, false);
            }

            int focus = focusIndex;
            if (featureFlags[2] && focus == selectedIndex) {
                needsRedraw = true;
                popupText = timeExpPrompt;
                nextScreen = 35;
                GameSettings.level = 44;
                return;
            }

            if (-1 < focus && focus < 7 && counters[focus] == 0) {
                if (levelScores[focus] > 1) {
                    counters[focus] += 2;
                } else {
                    counters[focus]++;
                }
            }

            if (7 <= focus && focus <= 15 && counters[focus] == 0) {
                counters[focus]++;
            }

            GameSettings.level = 100;
            return;
        }
    }


}
