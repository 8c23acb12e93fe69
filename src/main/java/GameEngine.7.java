/*
 * Loads a level in numbered steps and draws its tile map, with all state in shared static fields.
 * Each call to tick runs the step picked by bossHealth and then increments it. Step 0 reads route
 * lists from the resource picked by frameIndex. Steps 2 and 6 use up routeLinks and routeEnds and
 * then null them, so they need step 0 to have run. Step 3 builds the particles that drawTileMap
 * paints with, and step 4 reads the grid and tile tables it indexes. releaseTileData drops the
 * step 4 arrays, so drawTileMap cannot run again until step 4 is repeated.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game state, step-by-step level loading and tile map drawing.
 */
public final class GameEngine {


    /**
     * When true, step 0 always leaves routeFlags empty, whatever frameIndex is.
     */
    public static boolean editorMode = false;
    private static boolean dirty = false;
    private static String lastLabel = null;
    private static boolean canDraw = true;
    private static boolean enabled = true;

    private static Image backBuffer = null;
    private static Graphics screenGraphics = null;
    private static long frameInterval;
    private static boolean dirty2 = false;
    public static boolean drawEnabled = true;

    private static boolean active = true;
    private static int layerCount;
    public static int cameraMode;
    private static int frameTick;
    private static short[] indexTable;
    private static int spriteCount;
    private static Sprite2[] sprites;
    private static int activeCount;
    private static short[] activeIndices;
    private static int currentLayer;
    private static int pendingCount;
    private static short[] collisionMap2;
    private static int removedCount;
    private static short[] mapHeights;
    public static short[] globals;
    public static int currentScriptIndex;
    private static boolean animating;
    private static int mapWidthTiles;
    private static int mapHeightTiles;
    private static int doubledWidth;
    private static int doubledHeight;
    public static int bufferSize;
    public static byte[] dataBlock;
    public static short[][] animationTable;
    public static byte[][] tileData;
    public static short[][] collisionMap;
    public static byte[][] cellData;
    public static short[][] enemyTable;
    public static byte[] enemyData;
    public static short[][] cellData2;
    public static byte[][] colorData;
    private static short[] activeList;
    private static int activeCount2;
    private static ImageFrame[] frames;
    public static int canvasWidth;
    public static int canvasHeight;
    private static int currentStage;
    private static boolean busy;
    public static int frameIndex;
    private static int focusIndex;
    private static int lastLayerUsed;
    public static int itemCount;
    public static int[] counters;
    /**
     * Holds seven bytes per frameIndex entry; tick reads the bytes at offsets 1, 2, 3, 5 and 6 of
     * the entry that starts at frameIndex * 7.
     */
    private static byte[] entryTypes;
    /**
     * Holds pairs of (slot, variant) read in step 0 and used up by step 2, which sets this field
     * to null when it finishes.
     */
    private static int[] routeLinks;
    private static int[] routeStarts;
    private static int[] routeEnds;
    private static int[] routeFlags;
    private static int[] routeTypes;
    /**
     * Serves as tick's step counter: each call runs the case equal to this value and then adds
     * one, so steps run in order over successive calls.
     */
    private static int bossHealth;
    public static int tileSize;
    private static int scaleDivisor;
    private static int sheetCount;
    public static int achievementCount;
    public static int bonusLevel;
    /**
     * Width of the map in tiles, read in step 4; drawTileMap uses it as the row stride of cellGrid
     * and as the clip on the right edge.
     */
    private static int creditsPhase;
    /**
     * Height of the map in tiles, read in step 4; drawTileMap clips rows at this value.
     */
    private static int creditsTimer;
    private static int creditsSpeed;
    /**
     * Holds one byte per map cell, row by row, sized creditsPhase * creditsTimer; a value of 128
     * or more selects tile type value-128 drawn with transform 2.
     */
    private static byte[] cellGrid;
    private static byte[] cellSprites;
    /**
     * Per tile type, holds the base particle index plus one; zero or less means no base sprite,
     * and the cell is filled black.
     */
    private static byte[] aboutText;
    /**
     * Per tile type, holds the overlay particle index plus one; zero or less means no overlay.
     */
    private static byte[] cellOverlaySprite;
    /**
     * Image frames built in step 3 and indexed by aboutText and cellOverlaySprite minus one when
     * drawing.
     */
    private static ImageFrame[] particles;
    private static boolean isLoadingAssets;
    private static byte[][] frameData;
    private static short[] objectIds;
    private static byte[] musicData;
    private static short[] animIds;
    private static byte[] animFrames;
    private static short[][] groupX;
    /**
     * Marks each slot whose stream has been read in step 2, so each slot's tables are built at
     * most once.
     */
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
    private static byte[] endingData;
    private static boolean[][] cellVisited;
    /**
     * Per slot and layer, holds a bit array with the data length stored as a big-endian short at
     * offset 0; step 2 tests object indices against it.
     */
    private static byte[][][] bonusData;
    /**
     * Per slot and layer, holds a group index into groupX, or a negative value, in which case step
     * 2 builds no remapped block for that layer.
     */
    static byte[][] cellFlags;

    // Runs one loading step per call; the step counter advances every time.
    public static void tick() {
        // Each frameIndex owns seven bytes in entryTypes, so entry 3 begins at index 21.
        int entryBase = frameIndex * 7;
        switch (bossHealth) {
            case 0: {
                DataInputStream stream = openResource(587989366 + entryTypes[entryBase + 1]);
                try {
                    // The count gives pairs, so it is doubled: a count of 4 yields 8 ints. A
                    // negative count makes the array creation throw, and the catch below ends the
                    // step.
                    routeLinks = new int[(short) stream.readShort() << 1];
                    for (int k = 0; k < routeLinks.length; k += 2) {
                        short linkA = stream.readShort();
                        short linkB = stream.readShort();
                        routeLinks[k] = (int) linkA;
                        routeLinks[k + 1] = (int) linkB;
                    }
                    routeStarts = new int[(int)(short) stream.readShort()];
                    int k = 0;
                    while (k < routeStarts.length) {
                        short value = stream.readShort();
                        routeStarts[k] = (int)value;
                        ++k;
                    }
                    routeEnds = new int[(int)(short) stream.readShort()];
                    k = 0;
                    while (k < routeEnds.length) {
                        short value = stream.readShort();
                        routeEnds[k] = (int)value;
                        ++k;
                    }
                    routeFlags = new int[(int)(short) stream.readShort()];
                    k = 0;
                    while (k < routeFlags.length) {
                        short value = stream.readShort();
                        routeFlags[k] = (int)value;
                        ++k;
                    }
                    // The stored flags are read first even though they are replaced, because that
                    // read moves the stream past them to the routeTypes count.
                    if (frameIndex == 1 && !GameEngine.editorMode) {
                        routeFlags = new int[]{1};
                    }
                    else if ((frameIndex == 5 || frameIndex == 6 || frameIndex == 7) && !GameEngine.editorMode) {
                        routeFlags = new int[]{2};
                    }
                    else if (frameIndex == 3 && !GameEngine.editorMode) {
                        routeFlags = new int[]{3};
                    }
                    else {
                        routeFlags = new int[0];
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
                    // Walks routeLinks two entries at a time: the first is the slot, the second is
                    // the variant used to index cellVisited.
                    for (int routeIndex = 0; routeIndex < routeLinks.length; routeIndex += 2) {
                        int routeId = routeLinks[routeIndex];
                        int routeArg = routeLinks[routeIndex + 1];
                        int group = routeId;
                        int slot = routeId;
                        try {
                            // The slot's tables are built only on its first appearance; later
                            // pairs for the same slot skip straight to the variant check.
                            if (!flagsPresent[slot]) {
                                flagsPresent[slot] = true;
                                DataInputStream stream = openResource(slot + 50332149);
                                evictResource(slot + 50332149);
                                final short count = stream.readShort();
                                levelWidths[slot] = count;
                                frameLengths[slot] = new byte[count];
                                cutsceneFrames[slot] = new short[count][];
                                cutsceneTiming[slot] = new int[count][];
                                for (int frame = 0; frame < count; ++frame) {
                                    final byte size = stream.readByte();
                                    frameLengths[slot][frame] = size;
                                    cutsceneTiming[slot][frame] = new int[size];
                                    cutsceneFrames[slot][frame] = new short[size];
                                    for (int entry = 0; entry < size; ++entry) {
                                        cutsceneFrames[slot][frame][entry] = stream.readShort();
                                        // Two shorts are packed into one int; masking the second
                                        // keeps its sign from filling the high half. For example,
                                        // 1 and -1 give 0x0001FFFF, which is 131071.
                                        cutsceneTiming[slot][frame][entry] = (int)stream.readShort() << 16 | ((int)stream.readShort() & 0xFFFF);
                                    }
                                }
                                final short cueCount = stream.readShort();
                                cutsceneCues[slot] = cueCount;
                                cutsceneAudio[slot] = new byte[cueCount];
                                cutsceneActors[slot] = new short[cueCount][];
                                cutsceneCamera[slot] = new int[cueCount][];
                                for (int frame = 0; frame < cueCount; ++frame) {
                                    final byte size = stream.readByte();
                                    cutsceneAudio[slot][frame] = size;
                                    cutsceneActors[slot][frame] = new short[size];
                                    cutsceneCamera[slot][frame] = new int[size];
                                    for (int entry = 0; entry < size; ++entry) {
                                        cutsceneActors[slot][frame][entry] = stream.readShort();
                                        cutsceneCamera[slot][frame][entry] = (int)stream.readShort() << 16 | ((int)stream.readShort() & 0xFFFF);
                                    }
                                }
                                final short flagCount = stream.readShort();
                                cutsceneFlags[slot] = flagCount;
                                cutsceneText[slot] = new short[flagCount];
                                cutsceneTransitions[slot] = new short[flagCount][];
                                cutsceneEffects[slot] = new int[flagCount][];
                                for (int frame = 0; frame < flagCount; ++frame) {
                                    final byte size = stream.readByte();
                                    cutsceneText[slot][frame] = (short)size;
                                    cutsceneTransitions[slot][frame] = new short[size];
                                    cutsceneEffects[slot][frame] = new int[size];
                                    for (int entry = 0; entry < size; ++entry) {
                                        cutsceneTransitions[slot][frame][entry] = stream.readShort();
                                        // Effect values are stored scaled by ten, so a stored 25
                                        // becomes 250.
                                        cutsceneEffects[slot][frame][entry] = 10 * stream.readShort();
                                    }
                                }
                                final byte layerTotal = stream.readByte();
                                endingData[slot] = layerTotal;
                                cellVisited[slot] = new boolean[layerTotal];
                                bonusData[slot] = new byte[layerTotal][];
                                cellFlags[slot] = new byte[layerTotal];
                                for (int layer = 0; layer < layerTotal; ++layer) {
                                    final byte[][] bonusLayers = bonusData[slot];
                                    final DataInputStream streamCopy = stream;
                                    final int dataLength;
                                    final byte[] bonusBytes;
                                    // The buffer is sized dataLength + 4, with dataLength written
                                    // at offset 0; readFully then places 2 + ceil(dataLength/8)
                                    // bytes from offset 2. For dataLength 443 that is a 447-byte
                                    // buffer receiving 58 bytes.
                                    writeShortBE(bonusBytes = new byte[(dataLength = stream.readUnsignedShort()) + 4], 0, (short)dataLength);
                                    streamCopy.readFully(bonusBytes, 2, 2 + (dataLength + 7) / 8);
                                    bonusLayers[layer] = bonusBytes;
                                    // Each layer's bit data is followed by one flag byte, which
                                    // feeds cellFlags.
                                    cellFlags[slot][layer] = stream.readByte();
                                }
                                // Widens every frame to frameLen * layerTotal entries. The first
                                // block copies the original ids, and each later layer with a
                                // non-negative flag gets a block of positions found in its groupX
                                // row.
                                for (int frame = 0; frame < count; ++frame) {
                                    final byte frameLen = frameLengths[slot][frame];
                                    final short[] srcFrame = cutsceneFrames[slot][frame];
                                    cutsceneFrames[slot][frame] = new short[frameLen * layerTotal];
                                    final short[] dstFrame = cutsceneFrames[slot][frame];
                                    for (int entry = 0; entry < frameLen; ++entry) {
                                        dstFrame[entry] = srcFrame[entry];
                                    }
                                    // fill advances only for layers whose flag is non-negative, so
                                    // their blocks are packed in order and any unused tail stays
                                    // 0. For example, frameLen 3 with two layers uses entries 3 to
                                    // 5 for layer 1.
                                    int fill = frameLen;
                                    for (int layer = 1; layer < layerTotal; ++layer) {
                                        final byte flagValue;
                                        if ((flagValue = cellFlags[slot][layer]) >= 0) {
                                            final short[] groupRow = groupX[flagValue];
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
                        final int variant = routeArg;
                        final int cellRow = group;
                        // Each (slot, variant) pair has its objects loaded once; repeated pairs
                        // are skipped.
                        if (!cellVisited[cellRow][variant]) {
                            cellVisited[cellRow][variant] = true;
                            final byte[] scratch;
                            // The 30-byte scratch holds a bit count of 202 at offset 0, a running
                            // id count at offset 2, and one bit per id from offset 4. Id 201 lands
                            // in byte 4 + 201/8, which is 29, the last byte.
                            writeShortBE(scratch = new byte[30], 0, (short)202);
                            final byte[] scratchCopy = scratch;
                            int[] array2 = null;
                            // First pass collects the needed resources, second pass loads them into the frames.
                            for (int pass = 0; pass < 2; ++pass) {
                                // Only object indices below 443 whose bit is set in this layer's
                                // bonusData are considered.
                                for (int obj = 0; obj < 443; ++obj) {
                                    if (isBitSet(bonusData[cellRow][variant], obj)) {
                                        final short objectId = objectIds[animIds[obj]];
                                        final ImageFrame imageFrame = getLayer(obj, true);
                                        final byte animFrame = animFrames[obj];
                                        // Objects whose frame has bit animFrame + 24 set in
                                        // dimensions are skipped in both passes.
                                        if ((imageFrame.dimensions & 1 << animFrame + 24) == 0) {
                                            if (pass == 0) {
                                                if (imageFrame.image == null) {
                                                    final short idCopy = objectId;
                                                    final byte[] flagsCopy = scratchCopy;
                                                    final int byteIndex = 4 + idCopy / 8;
                                                    final byte oldByte = flagsCopy[byteIndex];
                                                    // n is 1 only when the id's bit was still clear, so
                                                    // the count at offset 2 counts distinct ids. Two
                                                    // objects that share id 7 raise it only once.
                                                    int n = (0 | (isBitSet(flagsCopy, idCopy) ? 1 : 0)) ^ 0x1;
                                                    if (n != 0) {
                                                        flagsCopy[byteIndex] = (byte)(oldByte | 1 << idCopy % 8);
                                                    }
                                                    writeShortBE(flagsCopy, 2, (short)(readUnsignedShort2(flagsCopy) + n));
                                                }
                                                else {
                                                    // A frame that already has an image is loaded with
                                                    // null data during the first pass; it needs nothing
                                                    // from the batch.
                                                    imageFrame.load(null, animFrame);
                                                }
                                            }
                                            else {
                                                // Second pass: the frame's bytes are fetched by
                                                // computeIndex of the object id. When musicData for
                                                // the object is not -1, swapBytes is applied with
                                                // the same frameData entry before and after load.
                                                final byte[] array = loadBytes(computeIndex(objectId));
                                                if (musicData[animIds[obj]] != -1) {
                                                    swapBytes(array, frameData[musicData[animIds[obj]]]);
                                                }
                                                imageFrame.load(array, animFrame);
                                                if (musicData[animIds[obj]] != -1) {
                                                    swapBytes(array, frameData[musicData[animIds[obj]]]);
                                                }
                                            }
                                        }
                                    }
                                }
                                if (pass == 0) {
                                    // The count at offset 2 sizes the list. Each id bit set among
                                    // the first 202 contributes computeIndex(id), and the whole
                                    // list is passed to loadBytesBatch before the second pass
                                    // loads anything.
                                    array2 = new int[readUnsignedShort2(scratchCopy)];
                                    int pickedIndex = 0;
                                    for (int bit = 0; bit < 202; ++bit) {
                                        if (isBitSet(scratchCopy, bit)) {
                                            array2[pickedIndex++] = computeIndex(bit);
                                        }
                                    }
                                    loadBytesBatch(array2);
                                }
                                else {
                                    final int[] pickedCopy = array2;
                                    int p = 0;
                                    while (p < pickedCopy.length) {
                                        // After the frames are loaded, only entries with bit
                                        // 0x40000000 clear are passed to evictResource.
                                        if ((pickedCopy[p] & 0x40000000) == 0x0) {
                                            evictResource(pickedCopy[p]);
                                        }
                                        ++p;
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception ex3) {}
                routeLinks = null;
                break;
            case 3: {
                byte sheetSel = entryTypes[entryBase + 3];
                // The flag is raised only around the particle loading; this case has no catch, so
                // an exception escaping here skips both the reset and the final increment.
                isLoadingAssets = true;
                final int[] ids;
                // The particle sheet is chosen by entry byte 3; each id in the loaded list becomes
                // one frame.
                particles = new ImageFrame[(ids = loadIntArray(sheetSel + 621871487)).length];
                for (int i = 0; i < ids.length; ++i) {
                    particles[i] = new ImageFrame();
                    final byte[] partBytes = loadResource(ids[i]);
                    particles[i].load(partBytes, 0);
                    // The same bytes are loaded into each particle twice, with the second argument
                    // 0 and then 2.
                    particles[i].load(partBytes, 2);
                }
                isLoadingAssets = false;
                break;
            }
            case 4: {
                byte sheetIndex = entryTypes[entryBase + 2];
                // Entry byte 2 picks one resource id from this list for the map header.
                final int[] array3 = loadIntArray(621871547);
                final DataInputStream stream3 = openResource(array3[sheetIndex]);
                try {
                    sheetCount = stream3.readByte();
                    scaleDivisor = stream3.readUnsignedByte();
                    // tileSize is always 8 here, whatever the stream holds; scaleDivisor comes
                    // from the stream and is used in step 9.
                    tileSize = 8;
                    creditsPhase = stream3.readUnsignedShort();
                    creditsTimer = stream3.readUnsignedShort();
                    // Derived sizes: a 40 x 30 map gives 1200 cells, a pixel width of 320 and a
                    // pixel height of 240.
                    creditsSpeed = creditsPhase * creditsTimer;
                    achievementCount = creditsPhase * tileSize;
                    bonusLevel = creditsTimer * tileSize;
                    int cellTotal;
                    // Each tile type has three bytes in the stream, read in the order cellSprites,
                    // aboutText, cellOverlaySprite.
                    cellSprites = new byte[cellTotal = stream3.readUnsignedShort()];
                    aboutText = new byte[cellTotal];
                    cellOverlaySprite = new byte[cellTotal];
                    for (int i = 0; i < cellTotal; ++i) {
                        cellSprites[i] = stream3.readByte();
                        aboutText[i] = stream3.readByte();
                        cellOverlaySprite[i] = stream3.readByte();
                    }
                    stream3.read(cellGrid = new byte[creditsPhase * creditsTimer]);
                }
                catch (Exception ex4) {}
                // resetView runs even when reading the header failed, using whatever sheetCount
                // was last set.
                resetView((int)sheetCount);
                break;
            }
            case 5: {
                final DataInputStream stream4 = openResource(50332136);
                final DataInputStream streamCopy = stream4;
                try {
                    final short entryCount = streamCopy.readShort();
                    final short total = entryCount;
                    final short[] offsets;
                    (offsets = new short[entryCount + 1])[0] = 0;
                    for (int i = 0; i < entryCount; ++i) {
                        offsets[i + 1] = (short)(offsets[i] + streamCopy.readShort());
                    }
                    dataBlock = new byte[total];
                    animationTable = new short[total][];
                    tileData = new byte[total][];
                    collisionMap = new short[total][];
                    cellData = new byte[total][];
                    enemyTable = new short[total][];
                    cellData2 = new short[total][];
                    colorData = new byte[total][];
                    short prevEnd = 0;
                    for (int i = 0; i < total; ++i) {
                        short start;
                        // If an entry starts past the end of the previous one, the gap is skipped
                        // so the stream sits at the entry's start.
                        if ((start = offsets[i]) > prevEnd) {
                            streamCopy.skip((long)(start - prevEnd));
                        }
                        // Entries with an empty offset range hold no data.
                        if ((prevEnd = offsets[i + 1]) != start) {
                            dataBlock[i] = streamCopy.readByte();
                            final byte segCount = streamCopy.readByte();
                            // Segment lengths become running offsets; segments 2 and 3 give {0, 2,
                            // 5}, so the entry has 5 tiles.
                            animationTable[i] = new short[segCount + 1];
                            animationTable[i][0] = 0;
                            for (int j = 0; j < segCount; ++j) {
                                final byte segLen = streamCopy.readByte();
                                animationTable[i][j + 1] = (short)(animationTable[i][j] + segLen);
                            }
                            final short tileCount;
                            tileData[i] = new byte[tileCount = animationTable[i][segCount]];
                            streamCopy.read(tileData[i]);
                            collisionMap[i] = new short[tileCount + 1];
                            cellData2[i] = new short[tileCount];
                            collisionMap[i][0] = 0;
                            int flagged = 0;
                            for (int j = 0; j < tileCount; ++j) {
                                byte rawFlag;
                                // A negative flag byte (high bit set) gives the tile a 4-byte slot
                                // in colorData; other tiles get -1. The low seven bits of each
                                // flag are added into collisionMap's running offsets.
                                if ((rawFlag = streamCopy.readByte()) < 0) {
                                    cellData2[i][j] = (short)flagged;
                                    flagged += 4;
                                }
                                else {
                                    cellData2[i][j] = -1;
                                }
                                // For example, flags 0x83 then 0x02 give cellData2 {0, -1},
                                // collisionMap {0, 3, 5} and flagged 4.
                                collisionMap[i][j + 1] = (short)(collisionMap[i][j] + (rawFlag & 0x7F));
                            }
                            // The last running offset is the entry's cell total, which sizes both
                            // cellData and enemyTable.
                            final short cellTotal = collisionMap[i][tileCount];
                            if (flagged > 0) {
                                streamCopy.read(colorData[i] = new byte[flagged]);
                            }
                            streamCopy.read(cellData[i] = new byte[cellTotal]);
                            enemyTable[i] = new short[cellTotal];
                            for (int j = 0; j < cellTotal; ++j) {
                                enemyTable[i][j] = streamCopy.readShort();
                            }
                        }
                    }
                    enemyData = new byte[(int)(short)streamCopy.readShort()];
                    streamCopy.read(enemyData);
                }
                catch (Exception ex5) {}
                // routeTypes is released here even if reading failed.
                routeTypes = null;
                break;
            }
            case 6:
                try {
                    for (int routeIndex = 0; routeIndex < routeEnds.length; ++routeIndex) {
                        final int routeId = routeEnds[routeIndex];
                        // Each route end names one string resource, loaded at a fixed offset from
                        // the route id.
                        loadString(routeId + 570360089);
                    }
                }
                catch (Exception ex6) {}
                routeEnds = null;
                break;
            // Only focusIndex values 2 to 6 load frames. Values 2 to 5 fill frames 0 and 1, while
            // 6 sets last to -1 and so leaves all six slots null.
            case 8: {
                int focusCopy;
                if ((focusCopy = focusIndex) != 6 && focusCopy != 2 && focusCopy != 3 && focusCopy != 4 && focusCopy != 5) {
                    break;
                }
                frames = new ImageFrame[6];
                int first = 0;
                int last = (focusCopy != 6) ? 1 : -1;
                while (first <= last) {
                    frames[first] = new ImageFrame();
                    frames[first].load(loadResource(first + 570950069), 0);
                    ++first;
                }
                break;
            }
            case 9: {
                int layerTotal = 0;
                final DataInputStream stream2 = openResource(588054893 + entryTypes[entryBase + 1]);
                try {
                    // The first byte gives the number of layers; if it cannot be read, the count
                    // stays 0, no layers are read, and only the first sprite is created.
                    layerTotal = stream2.readByte();
                }
                catch (Exception ex7) {
                    System.out.println("LevelManager.tick() : EXCEPTION : Cannot read layer count");
                    ex7.printStackTrace();
                }
                // Entry byte 5, read unsigned, sets the sprite capacity, so values up to 255 are
                // possible.
                layerCount = (entryTypes[entryBase + 5] & 0xFF);
                spriteCount = (activeCount = (pendingCount = (removedCount = 0)));
                currentLayer = -1;
                bufferSize = 256;
                sprites = new Sprite2[layerCount];
                activeIndices = new short[layerCount];
                collisionMap2 = new short[layerCount];
                mapHeights = new short[160];
                frameTick = layerTotal;
                indexTable = new short[layerTotal + 1];
                for (int k = 0; k <= frameTick; ++k) {
                    indexTable[k] = 0;
                }
                globals = new short[27];
                currentScriptIndex = -1;
                cameraMode = 17;
                cameraMode = 18;
                // The view size in tiles is the canvas size divided by 8; a 240-pixel width gives
                // 30 columns.
                mapWidthTiles = canvasWidth >> 3;
                mapHeightTiles = canvasHeight >> 3;
                doubledWidth = canvasWidth << 1;
                doubledHeight = canvasHeight << 1;
                activeCount2 = 0;
                activeList = new short[10];
                // The first sprite is created from entry byte 6 at layer 0 and the origin, and it
                // is reset, initialized and scripted before any layer sprite is read.
                int spriteA = addSprite(0, entryTypes[entryBase + 6], 0, 0, 0, 0, 0, 0);
                Sprite2 firstSprite;
                (firstSprite = sprites[spriteA]).reset();
                firstSprite.init();
                runScript(spriteA, firstSprite);
                for (int k = 0; k < layerTotal; ++k) {
                    final int kCopy = k;
                    final DataInputStream streamCopy = stream2;
                    try {
                        final short entryCount = streamCopy.readShort();
                        for (int e = 0; e < entryCount; ++e) {
                            final short rawId;
                            // The top two bits of the raw id are flags: 0x8000 selects kind 1
                            // instead of 2, and 0x4000 means three extra shorts follow. The low 14
                            // bits are the sprite id, so 0xC005 gives id 5, kind 1, and extra
                            // arguments.
                            final int typeBits = (rawId = streamCopy.readShort()) & 0xFFFFC000;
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
                            final int posX = streamCopy.readShort() * tileSize / scaleDivisor;
                            final int posY = streamCopy.readShort() * tileSize / scaleDivisor;
                            short argA = 0;
                            short argB = 0;
                            short argC = 0;
                            if ((typeBits & 0x4000) != 0x0) {
                                argA = streamCopy.readShort();
                                argB = streamCopy.readShort();
                                argC = streamCopy.readShort();
                            }
                            addSprite(kCopy, spriteId, posX, posY, spriteKind, argA, argB, argC);
                        }
                    }
                    catch (Exception ex8) {}
                }
                // Sprites added during the layer reads are set up only after all layers are read,
                // in index order from spriteA + 1 up to spriteCount.
                int nextId = spriteA + 1;
                while (!(nextId >= spriteCount)) {
                    Sprite2 nextSprite;
                    (nextSprite = sprites[nextId]).reset();
                    nextSprite.init();
                    runScript(nextId, nextSprite);
                    ++nextId;
                }
                refreshVisibleSprites(true);
                // lastLayerUsed is the larger of currentStage and the layer count just read.
                lastLayerUsed = ((currentStage > frameTick) ? currentStage : frameTick);
                break;
            }
            default:
                break;
        }
        // The counter advances even after a failure or for step numbers with no work, so the next
        // call always moves on to the next step.
        ++bossHealth;
    }

    /**
     * Zeroes itemCount and every counter; counters must already be allocated.
     */
    private static void clearVisitFlags() {
        itemCount = 0;
        for (int i = 0; i < counters.length; ++i) {
            counters[i] = 0;
        }
    }

    /**
     * Drops the step 4 map arrays and asks for garbage collection; drawTileMap must not run until
     * step 4 loads them again.
     */
    private static void releaseTileData() {
        cellGrid = null;
        cellSprites = null;
        aboutText = null;
        cellOverlaySprite = null;
        System.gc();
    }

    // Draws a rectangle of the tile map; cells without a base sprite are filled black.
    private static void drawTileMap(final Graphics graphics, int startX, int startY, final int mapX, final int mapY, int cols, int rows) {
        // cellGrid = flat tile ID array (row-major, creditsPhase wide)
        graphics.setColor(0);
        // Start at the cell under the top-left corner; with width 40, mapX 3 and mapY 2 this is
        // index 83.
        int cellIndex = mapY * creditsPhase + mapX;
        final int originX = startX;
        // Columns and rows are clipped to the map's right and bottom edges, so a request past the
        // edge draws only the cells that exist.
        if (mapX + cols > creditsPhase) {
            cols = creditsPhase - mapX;
        }
        if (mapY + rows > creditsTimer) {
            rows = creditsTimer - mapY;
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
                    if ((spriteIndex = aboutText[cell] - 1) >= 0) {
                        particles[spriteIndex].drawTransformed(graphics, startX, startY, 0, flip);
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
                        particles[overlayIndex].drawTransformed(graphics, startX, startY, 0, flip);
                    }
                }
                startX += tileSize;
                ++cellIndex;
            }
            startX = originX;
            startY += tileSize;
            // Jump from the end of this row's drawn cells to the start of the next row; with width
            // 40 and 10 columns drawn, the index moves on by 30.
            cellIndex += creditsPhase - cols;
        }
    }
}
