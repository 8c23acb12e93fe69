/*
 * Holds the engine's static state and three groups of helpers: tile sweeps that stop a moving box
 * at the first flagged cell of cellGrid, a resource loader, and lookups over per-sprite tables. A
 * resource id carries a type in bits 24-28. When bit 29 is set, it also carries an archive number
 * in bits 16-23 and an entry number in its low 15 bits. openResource turns an id into a positioned
 * archiveStream, and loadBytes, loadString and loadIntArray read from that stream and keep their
 * results in resourceCache. Only one archive is open at a time, shared through archiveStream,
 * currentArchive, archivePos and the entry tables. readResourceIndex must run before any id that
 * goes through menuIcons or archive 255 is used.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {

    private static boolean canDraw = true;

    private static boolean enabled = true;

    // 显示器对象
    public static Display display;

    // 绘制缓冲图像
    private static Image backBuffer = null;

    private static Graphics screenGraphics = null;

    private static long frameInterval;

    private static long lastTime;

    public static Thread gameThread;

    private static Thread loaderThread;

    public static boolean drawEnabled = true;

    // 精灵对象数组
    private static Sprite2[] sprites;

    public static short[] globals;

    public static final byte[] breakPoints = {6, 14, 26, 31, 39, 42, 47, 52};

    public static byte[] dataBlock;

    public static short[][] animationTable;

    public static short[][] collisionMap;

    public static byte[][] cellData;

    private static boolean soundEnabled = true;

    private static boolean dirty3;

    private static ImageFrame[] frames;

    private static boolean busy;

    // 随机数生成器
    private static Random random;

    private static boolean inited;

    // 瓦片尺寸
    public static int tileSize;

    /**
     * Width of cellGrid in cells; the sweeps use it as the row stride and as the column bound.
     */
    private static int creditsPhase;

    /**
     * Height of cellGrid in rows; sweepY rejects start rows at or past it and clamps its sweep to
     * it.
     */
    private static int creditsTimer;

    // 数据大小
    private static int creditsSpeed;

    // 单元格网格
    private static byte[] cellGrid;

    private static byte[] cellSprites;

    /**
     * Output of sweepX: the corrected x that puts the box flush against the tile it hit.
     */
    public static int difficulty;

    // Y轴坐标值
    public static int hitY;

    // 位掩码数组
    private static int[] bitMasks;

    /**
     * Only element 0 is read; resolveLabels sizes its copy as 2 + flagBits[0] and writes index 5,
     * so that value must be at least 4.
     */
    private static int[] flagBits;

    // 数据块长度
    private static int chunkLength;

    /**
     * When set, loadString returns the numeric id as text for archive-255 ids instead of reading
     * them.
     */
    private static boolean debugMode;

    /**
     * While set, loaded bytes and strings are handed back but removed from resourceCache rather
     * than kept.
     */
    private static boolean isLoadingAssets;

    /**
     * Serves as loadBytesBatch's loop index, so during a batch it holds how many resources have
     * been loaded so far.
     */
    private static int bgmTrack;

    /**
     * While true, loadBytesBatch waits in 100 ms steps before each load.
     */
    private static boolean dirtyFlag;

    // 当前档案ID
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
    private static int[] dialogLines;

    /**
     * Start offsets of the entries, with one extra trailing value, so the length of entry i is
     * element i+1 minus element i.
     */
    private static int[] dialogSpeakers;

    // 数据输入流
    private static DataInputStream archiveStream;

    // 缓冲区
    private static byte[] copyBuffer;

    // 资源哈希表
    private static Hashtable resourceCache;

    // 索引名称数组
    private static String[] menuLabels;

    // 名称数组
    private static String[] labels;

    // ID数组
    private static int[] menuIds;

    /**
     * Indirection table: an id of the type 100663296 is replaced by the element at its low 15
     * bits.
     */
    private static int[] menuIcons;

    // 当前索引
    private static int archiveIndex;

    // 组分配
    private static short[] groupSizes;

    // 数据层数组
    private static ImageFrame[] dataLayers;

    /**
     * Maps a sprite id to a slot in dataLayers; several ids may share a slot and so share one
     * ImageFrame.
     */
    private static short[] animIds;

    private static byte[] animFrames;

    /**
     * Indexed by sprite id minus 443; a value of -1 marks the id as special.
     */
    static int[] effectIds;

    // 标志存在性数组
    private static boolean[] flagsPresent;

    /**
     * Per-group flags, read by hasFlag only for groups whose flagsPresent entry is true.
     */
    private static boolean[][] cellVisited;

    /**
     * Labels currently offered for selection, parallel to indexTable2, which holds each label's
     * original bit position.
     */
    private static Object[] cachedObjects2;

    // 索引表2
    private static int[] indexTable2;

    /**
     * Position in indexTable2 of the current choice; case 3 of resolveLabels reads it back.
     */
    private static int cursor;

    /**
     * Sweeps a box horizontally from fromX toward toX, column by column. Within each column it
     * scans every row the box covers, and it returns true at the first cell whose type has every
     * bit of flag set in cellSprites. On a hit, difficulty holds the x that places the box just
     * beside that cell. The box spans boxW+1 pixels because the right edge is computed as
     * fromX+boxW.
     */
    public static boolean sweepX(int fromX, int fromY, int boxW, int boxH, int toX) {
        int dist;
        int startIdx;
        int rowStep;
        int flag;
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
            // The inner loop advances idx by rows*creditsPhase, so this step returns idx to the
            // top row and moves it one column right.
            rowStep = -creditsPhase * rows + 1;
            startIdx = startCell;
            flag = 5;
            if (startIdx >= creditsPhase) {
                return false;
            }
            // Clamps the sweep so that it never runs past the last column, which would otherwise
            // wrap into the next row.
            if (startIdx + dist > creditsPhase) {
                dist = creditsPhase - startIdx;
            }
        } else {
            int startCell = (fromX + boxW) / tileSize;
            int x2 = toX / tileSize;
            dist = startCell - x2 + 1;
            // Returns idx to the top row and moves it one column left, since the leftward sweep
            // starts from the box's right edge.
            rowStep = -creditsPhase * rows - 1;
            startIdx = startCell;
            flag = 10;
            if (startIdx < 0) {
                return false;
            }
            if (startIdx - dist + 1 < 0) {
                dist = startIdx + 1;
            }
        }

        int idx = y1 * creditsPhase + startIdx;

        for (int c = 0; c < dist; c++) {
            for (int r = 0; r < rows; r++) {
                // Cells above or below the map produce indices outside the grid, and these are
                // skipped rather than treated as hits.
                if (idx >= 0 && idx < creditsSpeed) {
                    int cellVal = cellGrid[idx] & 255;
                    if (cellVal >= 0 && (cellSprites[cellVal] & flag) == flag) {
                        difficulty = (idx % creditsPhase) * tileSize;
                        // With tileSize 16, boxW 10 and a hit in column 5 while moving right, the
                        // tile starts at 80 and the box is placed at 69, so its right edge 79
                        // stays in column 4. Moving left, the box is placed at 96, just past the
                        // tile.
                        difficulty = toX > fromX ? difficulty - boxW - 1 : difficulty + tileSize;
                        return true;
                    }
                }
                idx += creditsPhase;
            }
            idx += rowStep;
        }
        return false;
    }

    /**
     * Vertical counterpart of sweepX. It walks rows from fromY toward toY and scans every column
     * the box spans in each row. On a hit, it leaves the corrected y in hitY. Upward moves, and
     * moves with toY equal to fromY, start from the box's bottom row and require flag 12; downward
     * moves require flag 3.
     */
    public static boolean sweepY(int fromX, int fromY, int boxW, int boxH, int toY) {
        int dist;
        int startY;
        int rowStep;
        int flag;
        int x2 = (fromX + boxW) / tileSize;
        int x1 = fromX / tileSize;
        int cols = x2 - x1 + 1;

        if (toY > fromY) {
            startY = fromY / tileSize;
            int y2 = (toY + boxH) / tileSize;
            dist = y2 - startY + 1;
            // The inner loop advances idx by cols, so this step moves it to the first covered
            // column of the next row.
            rowStep = creditsPhase - cols;
            flag = 3;
            if (startY >= creditsTimer) {
                return false;
            }
            if (startY + dist > creditsTimer) {
                dist = creditsTimer - startY;
            }
        } else {
            startY = (fromY + boxH) / tileSize;
            int y2 = toY / tileSize;
            dist = startY - y2 + 1;
            // Moves idx back over the columns just scanned and up one row.
            rowStep = -creditsPhase - cols;
            flag = 12;
            if (startY < 0) {
                return false;
            }
            if (startY - dist + 1 < 0) {
                dist = startY + 1;
            }
        }

        int idx = startY * creditsPhase + x1;

        for (int r = 0; r < dist; r++) {
            for (int c = 0; c < cols; c++) {
                if (idx >= 0 && idx < creditsSpeed) {
                    int cellVal = cellGrid[idx] & 255;
                    if (cellVal >= 0 && (cellSprites[cellVal] & flag) == flag) {
                        hitY = (idx / creditsPhase) * tileSize;
                        // For example, with tileSize 16 and boxH 10, a hit in row 3 while moving
                        // down gives 48-10-1 = 37. Moving up, the same hit gives 64, so the box
                        // sits just below the tile.
                        hitY = toY > fromY ? hitY - boxH - 1 : hitY + tileSize;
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
    private static Object[] resolveLabels(int windowRow, int rowPart, Object[] row, Object[] sceneData) {
        int[] config;
        Object[] result;

        switch (rowPart) {
            case 0: {
                Object[] copy = new Object[2 + flagBits[0]];
                System.arraycopy(row, 0, copy, 0, 2);
                result = copy;
                // The third element of the row goes to slot 5, leaving slots 3 and 4 for the two
                // text arrays.
                copy[5] = row[2];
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
                String[] labels = items;

                setMode(1);
                int limit = Math.min(labels.length, 32);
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
                        sel[pos] = labels[idx];
                        selIdx[pos] = idx;
                        pos++;
                    }
                }

                Object[] out = new Object[]{sel, selIdx};
                cachedObjects2 = (Object[]) out[0];
                indexTable2 = (int[]) out[1];
                cursor = 0;
                setTitleText(headerMain, headerSub);
                buildMessageLayout();

                // 未找到时停在数组末尾
                int row0;
                // Finds the list row whose original index equals config[3]; if none matches, row0
                // ends at the list length.
                for (row0 = 0; row0 < indexTable2.length && config[3] != indexTable2[row0]; row0++) {
                }

                selectRow(row0);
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
                drawScreen((Graphics) row[0]);
                break;
            case 3:
                // Converts the cursor position back to the original label index and stores it in
                // config[3], where the next case 0 call will look for it.
                config = (int[]) sceneData[1];
                config[3] = indexTable2[cursor];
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
     * Reads the index resource: a count and that many ints for menuIcons, then a one-byte count of
     * up to 255 triples of two strings and an archive id. A read failure is ignored and leaves the
     * arrays partly filled.
     */
    private static void readResourceIndex() {
        resourceCache = new Hashtable();

        DataInputStream dis;
        try {
            dis = openResource(537985468);
            int tableLen = dis.readInt();
            menuIcons = new int[tableLen];

            for (int i = 0; i < menuIcons.length; i++) {
                menuIcons[i] = dis.readInt();
            }

            int cnt = dis.readUnsignedByte();
            menuLabels = new String[cnt];
            labels = new String[cnt];
            menuIds = new int[cnt];

            for (int i = 0; i < cnt; i++) {
                menuLabels[i] = dis.readUTF();
                labels[i] = dis.readUTF();
                menuIds[i] = dis.readInt();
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
            for (i = 0; i < menuLabels.length; i++) {
                if (menuLabels[i].equals(label)) {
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
    private static byte[] loadBytes(int resId) {
        if ((resId & 0x1f000000) == 100663296) {
            resId = menuIcons[resId & 0x7fff];
        }

        byte[] data = null;
        Integer key = new Integer(resId);
        // Ids of the type 16777216 are always read again, although the result is still cached
        // afterwards.
        if ((resId & 0x1f000000) != 16777216) {
            data = (byte[]) resourceCache.get(key);
        }

        DataInputStream dis;
        if (data == null) {
            dis = openResource(resId);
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
                id = menuIcons[id & 0x7fff];
            }

            chunkLength = -1;
            if ((id & 0x20000000) != 0) {
                int archiveId = id >>> 16 & 255;
                int entryId = id & 0x7fff;
                if (archiveId == 255) {
                    // Archive number 255 stands for the archive chosen by selectArchive.
                    archiveId = menuIds[archiveIndex] & 0x7fff;
                }

                if (archiveId != currentArchive) {
                    openArchive(archiveId, true);
                }

                // 查找条目索引
                int i;
                // Linear search; an unknown entry leaves i at the table length, so it reads the
                // trailing offset and then runs past the table.
                for (i = 0; i < dialogLines.length && (dialogLines[i] & 0x7fff) != entryId; i++) {
                }

                int start = dialogSpeakers[i];
                chunkLength = dialogSpeakers[i + 1] - start;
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
                int entryCount = archiveStream.readUnsignedShort();
                dialogLines = new int[entryCount];
                dialogSpeakers = new int[entryCount + 1];
                // Byte position after the table. It counts 4 header bytes, 2 bytes per offset and
                // 4 for the final offset, with the id bytes added below. For example, 3 narrow,
                // non-sequential entries give 4+6+4+6 = 20.
                archivePos = 4 + (entryCount << 1) + 4;
                if (wideOffsets) {
                    archivePos += entryCount << 1;
                }

                int firstId = 0;
                if (sequentialIds) {
                    firstId = archiveStream.readUnsignedShort();
                    archivePos += 2;
                }

                for (int i = 0; i < entryCount; i++) {
                    if (sequentialIds) {
                        dialogLines[i] = firstId + i;
                    } else {
                        dialogLines[i] = archiveStream.readUnsignedShort();
                        archivePos += 2;
                    }

                    dialogLines[i] |= currentArchive << 16 | 0x20000000;
                    dialogSpeakers[i] = wideOffsets ? archiveStream.readInt() : archiveStream.readUnsignedShort();
                }

                dialogSpeakers[entryCount] = archiveStream.readInt();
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
        if (debugMode && (resId & 0x20000000) != 0 && (resId >> 16 & 255) == 255) {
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
            int[] ids = new int[dialogLines.length];
            System.arraycopy(dialogLines, 0, ids, 0, dialogLines.length);
            closeArchive();
            return ids;
        } else {
            return new int[]{resId};
        }
    }

    private static byte[][] loadBytesBatch(int[] resIds) {
        byte[][] results = new byte[resIds.length][];

        // Uses the static bgmTrack as the counter so that other threads can see the batch's
        // progress.
        for (bgmTrack = 0; bgmTrack < resIds.length; bgmTrack++) {
            while (dirtyFlag) {
                long sleep = 100L;

                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                }
            }

            results[bgmTrack] = loadBytes(resIds[bgmTrack]);
        }

        return results;
    }

    private static void evictResource(int resId) {
        resourceCache.remove(new Integer(resId));
    }

    public static boolean hasCollisionData() {
        return flagsPresent != null;
    }

    public static boolean hasFlag(int group, int idx) {
        return flagsPresent[group] ? cellVisited[group][idx] : false;
    }

    static boolean isSimpleId(int sid) {
        return sid < 443;
    }

    static boolean isSpecialId(int sid) {
        return sid >= 443 && effectIds[sid - 443] == -1;
    }

    private static void setLayer(int sid, ImageFrame data) {
        dataLayers[animIds[sid]] = data;
    }

    static ImageFrame getLayer(int sid, boolean create) {
        int layerId = animIds[sid];
        ImageFrame layer = dataLayers[layerId];
        if (create && layer == null) {
            layer = new ImageFrame();
            setLayer(sid, layer);
        }

        return layer;
    }

    static byte getAttribute(int sid) {
        return animFrames[sid];
    }

    /**
     * Finds the group holding value by subtracting successive groupSizes, then adds group << 16
     * and the unchanged value to a fixed base. For example, sizes {10, 20} and value 15 give group
     * 1. The value must stay below the sum of the sizes, or the loop runs past the array.
     */
    private static int computeIndex(int value) {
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
    public static int mixBits(int value, int mask) {
        return mask ^ (value & 4 | value << (mask >> 2) & 2 | value >> (mask >> 2) & 1);
    }
}
