/*
 * Runs a small bytecode interpreter for one actor: runScript walks the actor's call stack from the
 * top depth down to depth 0, and for each block it runs only the segments whose visit bits are
 * set, clearing each bit as it goes. Each segment is a range of instruction positions, and the
 * opcodes write actor registers and flag bits, drive the actor's Sprite, move the camera, start
 * dialogs and edit shared lists. The program counter instrPos/instrEnd, conditionResult and the
 * random roll in minSpeed/maxSpeed are static fields, so branch state carries from one opcode to
 * the next. Block jumps, calls and returns are only recorded in pendingAction and take effect
 * after every segment has run.
 */
import java.util.Random;
import javax.microedition.media.Player;

/**
 * Every field is static, so the whole class works on one shared game state; runScript reads and
 * writes many of these fields between opcodes and never creates an instance.
 */
public final class GameEngine {

    /**
     * Only flags[2] is read here: opcode 52 with actionType 0 and flags[2] set calls
     * processState(34) and skips the usual switch to state 44.
     */
    public static final boolean[] flags = new boolean[3];
    private static boolean dirty = false;
    private static boolean enabled = true;
    public static int screenHeight;
    public static int screenWidth;
    private static int anchorX;
    private static long lastTime;
    private static String statusText;
    private static boolean active = true;
    /**
     * Indexed by actor id; runScript looks up sprites[id] for the running actor and
     * sprites[registers[41]] for a link target.
     */
    private static Sprite2[] sprites;
    /**
     * Opcode 43 scans only the first activeCount entries of activeIndices, so ids stored past that
     * count are never seen as linked.
     */
    private static int activeCount;
    private static short[] activeIndices;
    private static int currentLayer;
    private static int stackTop;
    /**
     * Used as a stack of 8-short frames: opcode 2 writes frame slots 1 and 4 and then advances
     * stackTop by 8, so stackTop - 8 is always the start of the newest frame.
     */
    private static short[] mapHeights;
    /**
     * Reached through negative slot bytes in opcodes 9, 41 and 50: slot -1 maps to globals[0], and
     * slot -k maps to globals[k - 1].
     */
    public static short[] globals;
    /**
     * Opcode 27 sets this to the running actor's id; opcodes 19 and 20 call computeSpriteStep only
     * when the running actor is this one.
     */
    public static int currentScriptIndex;
    private static boolean animating;
    /**
     * Shared program counter for the current segment: jump opcodes add their distance to instrPos,
     * and the loop then adds one more, so a jump lands distance + 1 positions ahead.
     */
    private static int instrPos;
    private static int instrEnd;
    public static byte[] dataBlock;
    /**
     * Opcode 30 stores the running actor's id here, or -1 for none.
     */
    private static int activeSprite;
    private static boolean dirty3;
    /**
     * Holds at most 10 actor ids: opcode 58 appends only while activeCount2 is below 10, and it
     * removes an id by shifting the later entries down.
     */
    private static short[] activeList;
    private static int activeCount2;
    private static int modeFlag = 0;
    private static boolean toggleFlag;
    private static Player player;
    private static Random random;
    private static int focusIndex;
    public static int[] counters;
    public static int tileSize;
    private static int cacheHits;
    private static int cacheMisses;
    private static byte dialogType;
    private static int choiceCount;
    private static int boxY;
    private static int boxX;
    private static int boxHeight;
    private static int boxWidth;
    private static String currentText2;
    private static int messageProgress;
    public static byte actionType;
    public static int selectedItem;
    private static int followingState;
    public static boolean needsRedraw;
    /**
     * Opcode 53 compares its choice count with this; equal counts get the full-width,
     * three-and-a-half-line box, and any other count gets a one-line box.
     */
    private static byte defaultChoice;
    private static byte choiceIndex;
    private static BitmapFont font;
    private static boolean autoRepeat;
    private static int borderWidth;
    /**
     * Stays set between opcodes, so opcode 47 and later opcode 46 tests in the same chain see the
     * result of the last test that ran.
     */
    private static boolean conditionResult;
    /**
     * Opcode 48 stores a fresh roll from randomGen in maxSpeed (0 to 127) and uses minSpeed as the
     * running lower edge of the current band; opcode 49 compares the two.
     */
    private static Random randomGen;
    private static int minSpeed;
    private static int maxSpeed;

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
                // The low 8 bits of the segment id pick a bit in visitBits: id 19 gives byte 19 >>
                // 3 = 2 and mask 1 << (19 & 7) = 8.
                int byteIdx = (segId = actor.segmentIds[index] & 255) >> 3;
                int bitMask = 1 << (segId & 7);
                // A segment runs only while its visit bit is set, and the bit is cleared before it
                // runs, so one setting triggers one run.
                if ((actor.visitBits[byteIdx] & bitMask) != 0) {
                    actor.visitBits[byteIdx] &= ~bitMask;
                    // segmentOffsets[index] to segmentOffsets[index + 1] is the segment's
                    // instruction range, so segmentOffsets also needs one entry past the last
                    // segment.
                    instrPos = actor.segmentOffsets[index];
                    instrEnd = actor.segmentOffsets[index + 1];
                    short link;
                    // A non-negative link makes the segment conditional on the actor cursor:
                    // cursor & 31 picks byte (cursor >> 3) and bit (cursor & 7) at linkBits[link +
                    // byte]. For cursor 13 that is byte 1, bit 5. With the bit set the segment
                    // runs and index moves past the following segments with the same id; with it
                    // clear the segment is skipped.
                    if ((link = actor.segmentLinks[index]) >= 0) {
                        int cursor;
                        int linkByte = (cursor = actor.cursor & 31) >> 3;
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
                        byte[] bytes = codeBytes;
                        Sprite2 actorCopy = actor;
                        int argId = id;
                        int pad = 0;
                        // Opcodes with no case here (such as 3, 4, 8, 13 and 18) do nothing except
                        // advance instrPos.
                        switch (opcode) {
                            case 0:
                                storeRecord(actorCopy, bytes, operand);
                                break;
                            case 1: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                storeRecord(actorCopy, bytes2, pos);
                                // Stores the record and then reads one more value into slot 0 of
                                // the newest mapHeights frame. This needs an earlier opcode 2:
                                // with stackTop below 8 the index is negative and the array access
                                // throws.
                                int value = actorRef.readValue(bytes2, -1, false);
                                mapHeights[stackTop - 8] = (short)value;
                                break;
                            }
                            // Pushes a frame that records -1 in slot 1 and the running actor id in
                            // slot 4; the other six slots keep whatever the array held before.
                            case 2:
                                mapHeights[stackTop + 1] = -1;
                                mapHeights[stackTop + 4] = (short)argId;
                                stackTop += 8;
                                break;
                            case 5:
                                // The kind sits at bit 16 and above and the target block in the
                                // low byte: 131072 is kind 2 (jump), and 196608 in case 6 is kind
                                // 3 (call). A later opcode in the same run overwrites an earlier
                                // one, and only the last one is applied after the loop.
                                actorCopy.pendingAction = 131072 | actorCopy.readValue(bytes, operand, false);
                                break;
                            case 6:
                                actorCopy.pendingAction = 196608 | actorCopy.readValue(bytes, operand, false);
                                break;
                            case 7: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                int value = actorCopy.readValue(bytes2, pos, false);
                                // A return (kind 4, 262144) is recorded only when there is a
                                // caller; at depth 0 the same request becomes a plain jump to the
                                // given block.
                                if (actorRef.stackDepth > 0) {
                                    actorRef.pendingAction = 262144 | value;
                                } else {
                                    actorRef.pendingAction = 131072 | value;
                                }
                                break;
                            }
                            case 9: {
                                int pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                // The first byte selects the destination: non-negative bytes index
                                // the actor registers, and negative ones index globals, so slot -3
                                // writes globals[2]. The word after it is the stored value.
                                byte slot = bytes2[pos++];
                                int read = actorRef.readWord(bytes2, pos, true);
                                if (slot >= 0) {
                                    actorRef.registers[slot] = (short)read;
                                } else {
                                    globals[-slot - 1] = (short)read;
                                }
                                break;
                            }
                            case 10:
                                // Unlike the pending block change, seek takes effect immediately.
                                actorCopy.seek(actorCopy.readValue(bytes, operand, false));
                                break;
                            case 11: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                // Sends code and value to notifySprites with mode 1; case 12 uses
                                // mode 4 and passes the running actor's id instead.
                                notifySprites(actorCopy.readValue(bytes2, pos, false), 1, actorCopy.readValue(bytes2, -1, false));
                                break;
                            }
                            case 12:
                                notifySprites(actorCopy.readValue(bytes, operand, false), 4, argId);
                                break;
                            case 14: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                int value = actorCopy.readValue(bytes2, pos, false);
                                int arg = 0;
                                // Sets bit 2 (value 4) of the actor flags for any non-zero value
                                // and clears it for zero.
                                if (value != 0) {
                                    actorRef.flags |= 4;
                                } else {
                                    actorRef.flags &= -5;
                                }
                                break;
                            }
                            case 15: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                int value = actorCopy.readValue(bytes2, pos, false);
                                int value2 = actorRef.readValue(bytes2, -1, false);
                                Sprite spr;
                                // Creates the actor's Sprite on first use, so later sprite opcodes
                                // can rely on it once case 15 has run.
                                if ((spr = actorRef.sprite) == null) {
                                    spr = new Sprite();
                                    actorRef.sprite = spr;
                                }
                                spr.setPosition(value, value2);
                                short flagValue = 0;
                                // Register 17 is read only when register 0 is at least 2; its bit
                                // 0 (set by a negative value in case 19) starts the sprite with
                                // flag 2 rather than 0.
                                if (actorRef.registers[0] >= 2) {
                                    flagValue = actorRef.registers[17];
                                }
                                spr.start(0, true, (flagValue & 1) != 0 ? 2 : 0);
                                // Bit 3 (value 8) of the actor flags mirrors whether the sprite is
                                // visible after it starts.
                                if (spr.isVisible()) {
                                    actorRef.flags |= 8;
                                } else {
                                    actorRef.flags &= -9;
                                }
                                break;
                            }
                            case 16: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                // Assumes the sprite already exists (normally created by case 15);
                                // a null sprite here throws. The third value, when non-zero,
                                // reverses playback after start.
                                Sprite spr = actorCopy.sprite;
                                int value = actorRef.readValue(bytes2, pos, false);
                                int value2 = actorRef.readValue(bytes2, -1, false);
                                int value3 = actorRef.readValue(bytes2, -1, false);
                                spr.start(value, value2 != 0, spr.flags);
                                if (value3 != 0) {
                                    spr.reverse();
                                }
                                actorRef.flags |= Integer.MIN_VALUE;
                                break;
                            }
                            case 17: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                int value = actorRef.readValue(bytes2, pos, false);
                                Sprite spr = actorRef.sprite;
                                // Calls setFrameOffset and sets the top flag bit only when the
                                // offset actually changes, so repeating the same value does
                                // nothing.
                                if (value != spr.frameOffset) {
                                    spr.setFrameOffset(value);
                                    actorRef.flags |= Integer.MIN_VALUE;
                                }
                                break;
                            }
                            case 19: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                int arg = argId;
                                int value;
                                // Bits 0 and 1 of register 17 act as one signed value: positive
                                // sets bit 1 and clears bit 0 with sprite flags 0; negative sets
                                // bit 0 and clears bit 1 with sprite flags 2; zero clears both (-4
                                // is ~3).
                                if ((value = actorRef.readValue(bytes2, pos, true)) > 0) {
                                    actorRef.registers[17] |= 2;
                                    actorRef.registers[17] &= -2;
                                    if (actorRef.sprite != null) {
                                        actorRef.sprite.setFlags(0);
                                    }
                                } else if (value < 0) {
                                    actorRef.registers[17] |= 1;
                                    actorRef.registers[17] &= -3;
                                    if (actorRef.sprite != null) {
                                        actorRef.sprite.setFlags(2);
                                    }
                                } else {
                                    actorRef.registers[17] &= -4;
                                }
                                // Recomputes the step only for the actor that opcode 27 made
                                // current, so other actors' direction changes leave it alone.
                                if (currentScriptIndex == arg) {
                                    computeSpriteStep(arg);
                                }
                                break;
                            }
                            case 20: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                int arg = argId;
                                int value;
                                // Bits 2 and 3 of register 17 work the same way on the second
                                // axis: positive sets value 8, negative sets value 4, and zero
                                // clears both (-13 is ~12).
                                if ((value = actorRef.readValue(bytes2, pos, true)) > 0) {
                                    actorRef.registers[17] |= 8;
                                    actorRef.registers[17] &= -5;
                                } else if (value < 0) {
                                    actorRef.registers[17] |= 4;
                                    actorRef.registers[17] &= -9;
                                } else {
                                    actorRef.registers[17] &= -13;
                                }
                                if (currentScriptIndex == arg) {
                                    computeSpriteStep(arg);
                                }
                                break;
                            }
                            case 21:
                                setXVelocity(actorCopy, bytes, operand);
                                break;
                            case 22:
                                setYVelocity(actorCopy, bytes, operand);
                                break;
                            case 24: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                int value = actorRef.readValue(bytes2, pos, true);
                                short flagsNow = actorRef.registers[17];
                                // Zero updates both axes; a non-zero value updates the horizontal
                                // axis only while bit 0 or 1 of register 17 is set and the
                                // vertical axis only while bit 2 or 3 is set.
                                if (value == 0 || (flagsNow & 3) != 0) {
                                    setXVelocity(actorRef, bytes2, pos);
                                }
                                if (value != 0 && (flagsNow & 12) == 0) {
                                    break;
                                }
                                setYVelocity(actorRef, bytes2, pos);
                                break;
                            }
                            case 25:
                                applyMotion(actorCopy, bytes, operand);
                                break;
                            case 26: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                applyMotion(actorCopy, bytes2, pos);
                                int first = actorRef.readWord(bytes2, -1, true);
                                // Register 26 is halved and used as the divisor, so a value of 0
                                // or 1 makes the division below throw ArithmeticException.
                                short scale = actorRef.registers[26];
                                int tmp8 = first << 16;
                                int tmp9 = scale >> 1;
                                int tmp10;
                                // Works in 16.16 fixed point: tmp10 is first / half and tmp11 is
                                // that divided by half again. With first 3 and register 26 equal
                                // to 8, half is 4, tmp10 = 196608 / 4 = 49152 and tmp11 = 12288.
                                // The negated tmp10 is split into registers 20 and 23 as -1 and
                                // 16384 (-65536 + 16384 = -49152), and tmp11 into registers 29 and
                                // 30 as 0 and 12288.
                                int tmp11 = (tmp10 = tmp8 / tmp9) / tmp9;
                                int tmp12 = -tmp10;
                                actorRef.registers[20] = (short)(tmp12 >> 16);
                                actorRef.registers[23] = (short)tmp12;
                                actorRef.registers[29] = (short)(tmp11 >> 16);
                                actorRef.registers[30] = (short)tmp11;
                                // Sets flag bits 11 and 14 (2048 + 16384).
                                actorRef.flags |= 18432;
                                break;
                            }
                            case 27: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                int arg = argId;
                                int value = actorRef.readValue(bytes2, pos, false);
                                boolean flagValue = actorRef.readValue(bytes2, -1, false) != 0;
                                int value2 = value != 0 ? 1 : 0;
                                int index2 = arg;
                                currentScriptIndex = arg;
                                Sprite2 other = sprites[index2];
                                // A non-zero first value holds modeFlag at 1 while the camera
                                // scrolls to the actor's registers 11 and 12. modeFlag goes back
                                // to 0 only if the second value is also non-zero; otherwise it
                                // stays 1.
                                if (value2 != 0) {
                                    int unused = 0;
                                    modeFlag = 1;
                                }
                                scrollTo(other.registers[11], other.registers[12], 0);
                                if (value2 != 0 && flagValue) {
                                    int unused = 0;
                                    modeFlag = 0;
                                }
                                // The second value also becomes the animating switch before the
                                // step is recomputed for the newly current actor.
                                animating = flagValue;
                                computeSpriteStep(currentScriptIndex);
                                break;
                            }
                            case 28: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                actorCopy.readValue(bytes2, pos, false);
                                actorRef.readValue(bytes2, -1, false);
                                actorRef.readValue(bytes2, -1, false);
                                break;
                            }
                            case 29: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Object placeholder = null;
                                actorCopy.readValue(bytes2, pos, false);
                                break;
                            }
                            case 30: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                int arg = argId;
                                // activeSprite becomes the running actor's id for a non-zero value
                                // and -1 otherwise.
                                if (actorRef.readValue(bytes2, pos, false) != 0) {
                                    activeSprite = arg;
                                } else {
                                    activeSprite = -1;
                                }
                                break;
                            }
                            case 31: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Object placeholder = null;
                                boolean flagValue = actorCopy.readValue(bytes2, pos, false) != 0;
                                int arg = 0;
                                dirty3 = flagValue;
                                break;
                            }
                            case 32:
                                actorCopy.extra = actorCopy.readWord(bytes, operand, false);
                                break;
                            case 33: {
                                short pos = operand;
                                Object placeholder = null;
                                byte slot;
                                // Takes the raw argument byte as the layer; a negative byte leaves
                                // currentLayer unchanged.
                                if ((slot = bytes[pos]) >= 0) {
                                    currentLayer = slot;
                                }
                                break;
                            }
                            case 34: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                // The product is split like an 8.8 fixed-point value into the
                                // whole part (register 24) and the fraction scaled up to 16 bits
                                // (register 25). For example, a product of 384 gives 1 and (128 <<
                                // 8) = 32768, which is 1.5. Bit 30 of the flags records whether
                                // the product is non-zero.
                                int arg = actorCopy.readValue(bytes2, pos, false) * tileSize;
                                actorRef.registers[24] = (short)(arg >> 8);
                                actorRef.registers[25] = (short)((arg & 255) << 8);
                                if (arg != 0) {
                                    actorRef.flags |= 1073741824;
                                } else {
                                    actorRef.flags &= -1073741825;
                                }
                                break;
                            }
                            case 35: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                // Fills registers 6 to 9 in order; the first two words are read
                                // with the true variant of readWord and the last two with false.
                                int first = actorCopy.readWord(bytes2, pos, true);
                                int second = actorRef.readWord(bytes2, -1, true);
                                int third = actorRef.readWord(bytes2, -1, false);
                                int fourth = actorRef.readWord(bytes2, -1, false);
                                actorRef.registers[6] = (short)first;
                                actorRef.registers[7] = (short)second;
                                actorRef.registers[8] = (short)third;
                                actorRef.registers[9] = (short)fourth;
                                break;
                            }
                            case 36: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                int value = actorCopy.readValue(bytes2, pos, false);
                                actorRef.readValue(bytes2, -1, false);
                                // Bit 19 (524288) of the flags follows whether the first value is
                                // non-zero.
                                if (value != 0) {
                                    actorRef.flags |= 524288;
                                } else {
                                    actorRef.flags &= -524289;
                                }
                                break;
                            }
                            case 37: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                int value;
                                // Only 0 or 1 are accepted: both set bit 20, and 1 also sets bit
                                // 21. Any other value clears bits 20 to 22 (-7340033 is
                                // ~0x700000). A value of 0 does not clear a bit 21 left by an
                                // earlier 1.
                                if ((value = actorCopy.readValue(bytes2, pos, true)) >= 0 && value < 2) {
                                    actorRef.flags |= 1048576;
                                    if (value == 1) {
                                        actorRef.flags |= 2097152;
                                    }
                                } else {
                                    actorRef.flags &= -7340033;
                                }
                                break;
                            }
                            case 38: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                int value;
                                // Same rule one group higher: bit 23 for 0 or 1, bit 24 only for
                                // 1, and bits 23 to 25 cleared (~0x3800000) for anything else.
                                if ((value = actorCopy.readValue(bytes2, pos, true)) >= 0 && value < 2) {
                                    actorRef.flags |= 8388608;
                                    if (value == 1) {
                                        actorRef.flags |= 16777216;
                                    }
                                } else {
                                    actorRef.flags &= -58720257;
                                }
                                break;
                            }
                            case 39: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                int value;
                                // A non-negative value goes into register 31, clears the group
                                // masks in registers 32 to 36 and sets bit 15. A negative value
                                // clears bits 15 to 18 (~0x78000), which also drops the group
                                // flags that case 40 sets.
                                if ((value = actorCopy.readValue(bytes2, pos, true)) >= 0) {
                                    actorRef.registers[31] = (short)value;
                                    for (int arg = 32; arg <= 36; arg++) {
                                        actorRef.registers[arg] = 0;
                                    }
                                    actorRef.flags |= 32768;
                                } else {
                                    actorRef.flags &= -491521;
                                }
                                break;
                            }
                            case 40: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                int value = actorCopy.readValue(bytes2, pos, true);
                                int value2;
                                // value2 selects a mask register 32 + value2 for groups 0 to 4;
                                // larger group numbers are ignored. A non-negative value adds bit
                                // 1 << value to the mask, and a negative value clears the whole
                                // mask.
                                if ((value2 = actorRef.readValue(bytes2, -1, false)) < 5) {
                                    if (value >= 0) {
                                        actorRef.registers[value2 + 32] |= (short)(1 << value);
                                        // Groups 0 to 2 share flag bit 16. Group 3 sets bit 17,
                                        // group 4 sets bit 18, and both move the sprite to layer 1
                                        // and reset register 37 to -1. Group 3 does not check for
                                        // a null sprite, while group 4 does.
                                        if (value2 != 0 && value2 != 1 && value2 != 2) {
                                            if (value2 == 3) {
                                                actorRef.flags |= 131072;
                                                actorRef.sprite.setLayer(1);
                                                actorRef.registers[37] = -1;
                                            } else if (value2 == 4) {
                                                actorRef.flags |= 262144;
                                                if (actorRef.sprite != null) {
                                                    actorRef.sprite.setLayer(1);
                                                    actorRef.registers[37] = -1;
                                                }
                                            }
                                        } else {
                                            actorRef.flags |= 65536;
                                        }
                                    } else {
                                        // Clearing a group 0 to 2 mask drops the shared bit 16
                                        // only once registers 32, 33 and 34 are all zero.
                                        actorRef.registers[value2 + 32] = 0;
                                        if (value2 != 0 && value2 != 1 && value2 != 2) {
                                            if (value2 == 3) {
                                                actorRef.flags &= -131073;
                                                actorRef.sprite.setLayer(-1);
                                                actorRef.registers[37] = -1;
                                            } else if (value2 == 4) {
                                                actorRef.flags &= -262145;
                                                if (actorRef.sprite != null) {
                                                    actorRef.sprite.setLayer(-1);
                                                    actorRef.registers[37] = -1;
                                                }
                                            }
                                        } else if (actorRef.registers[32] == 0 && actorRef.registers[33] == 0 && actorRef.registers[34] == 0) {
                                            actorRef.flags &= -65537;
                                        }
                                    }
                                }
                                break;
                            }
                            case 41: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                int arg = argId;
                                byte slot;
                                // Stores the running actor's id, using the same slot rule as case
                                // 9: non-negative for a register, negative for globals[-slot - 1].
                                if ((slot = bytes2[pos]) >= 0) {
                                    actorRef.registers[slot] = (short)arg;
                                } else {
                                    globals[-slot - 1] = (short)arg;
                                }
                                break;
                            }
                            case 42: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                int arg = argId;
                                int value;
                                // Negative values skip linkSprites, so only non-negative targets
                                // are linked.
                                if ((value = actorRef.readValue(bytes2, pos, true)) >= 0) {
                                    linkSprites(arg, value);
                                }
                                break;
                            }
                            case 43: {
                                Sprite2 actorRef;
                                // Ignores its operand and acts on sprites[id]. Bit 27 marks a
                                // linked actor and register 41 holds its target id; the mark is
                                // cleared before the scan below, so this actor no longer counts as
                                // pointing at the target.
                                if (((actorRef = sprites[argId]).flags & 134217728) != 0) {
                                    actorRef.flags &= -134217729;
                                    short pos = actorRef.registers[41];
                                    Sprite2 other;
                                    // When the target is itself linked onward (register 41 not
                                    // negative), only the target's bit 26 is cleared.
                                    if ((other = sprites[pos]).registers[41] >= 0) {
                                        other.flags &= -67108865;
                                    } else {
                                        // relink only when exactly one linked sprite points at the target
                                        int count = 0;
                                        short last = -1;
                                        // Counts the active, still-linked actors whose target is
                                        // the same sprite; the target's register 41 is set to the
                                        // one that remains only when exactly one does, and with
                                        // none or several it keeps its value.
                                        for (int slotIndex = 0; slotIndex < activeCount; slotIndex++) {
                                            short id2 = activeIndices[slotIndex];
                                            Sprite2 other2;
                                            if (((other2 = sprites[id2]).flags & 134217728) != 0) {
                                                short target = other2.registers[41];
                                                int unused = 0;
                                                if (target == pos) {
                                                    count++;
                                                    last = id2;
                                                }
                                            }
                                        }
                                        if (count == 1) {
                                            other.registers[41] = (short)last;
                                        }
                                    }
                                }
                                break;
                            }
                            case 44: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                int value;
                                // A negative value clears flag bit 29 and the mask in register 39;
                                // otherwise bit 29 is set and bit 1 << value is added, so value 3
                                // adds 8. Bits 16 and above are lost in the short cast.
                                if ((value = actorCopy.readValue(bytes2, pos, true)) < 0) {
                                    actorRef.flags &= -536870913;
                                    actorRef.registers[39] = 0;
                                } else {
                                    actorRef.flags |= 536870912;
                                    actorRef.registers[39] |= (short)(1 << value);
                                }
                                break;
                            }
                            case 45: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                int value;
                                // Non-negative values become a one-bit mask (2 gives 4), while a
                                // negative value is stored as it is, such as -1.
                                if ((value = actorCopy.readValue(bytes2, pos, true)) >= 0) {
                                    value = 1 << value;
                                }
                                actorRef.registers[40] = (short)value;
                                break;
                            }
                            case 46: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                int run = 1;
                                int value;
                                // Gives if/else-if chains: a negative distance starts a new chain
                                // by clearing conditionResult. While the result is false the test
                                // runs and the jump is taken only when the test fails; once a test
                                // in the chain has passed, later tests jump without testing.
                                // Either way, a taken jump from position 10 with distance 3 lands
                                // on 14.
                                if ((value = actorRef.readValue(bytes2, pos, true)) < 0) {
                                    value = -value;
                                    conditionResult = false;
                                }
                                if (!conditionResult) {
                                    int varVal = actorRef.varValue(bytes2[Sprite2.bytePos++]);
                                    int value2 = actorRef.readValue(bytes2, -1, false);
                                    int value3 = actorRef.readWord(bytes2, -1, true);
                                    // Compares a variable with a word using 0 ==, 1 !=, 2 >, 3 <,
                                    // 4 >= and 5 <=. Any other operator leaves the result false,
                                    // so the jump is taken.
                                    switch (value2) {
                                        case 0:
                                            conditionResult = varVal == value3;
                                            break;
                                        case 1:
                                            conditionResult = varVal != value3;
                                            break;
                                        case 2:
                                            conditionResult = varVal > value3;
                                            break;
                                        case 3:
                                            conditionResult = varVal < value3;
                                            break;
                                        case 4:
                                            conditionResult = varVal >= value3;
                                            break;
                                        case 5:
                                            conditionResult = varVal <= value3;
                                            break;
                                    }
                                    run = !conditionResult ? 1 : 0;
                                }
                                if (run != 0) {
                                    instrPos += value;
                                }
                                break;
                            }
                            case 47: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                // Jumps only when some test in the current chain passed, which
                                // skips the code that follows the matched branch.
                                if (conditionResult) {
                                    instrPos += actorRef.readValue(bytes2, pos, true);
                                }
                                break;
                            }
                            case 48: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                int value = actorRef.readValue(bytes2, pos, true);
                                int value2 = actorRef.readValue(bytes2, -1, false);
                                // a negative jump starts a new random roll
                                if (value < 0) {
                                    value = -value;
                                    maxSpeed = randomGen.nextInt() & 127;
                                    minSpeed = 0;
                                }
                                // Each band covers [minSpeed, minSpeed + value2), and the body
                                // falls through only when the roll lies inside it. With roll 50, a
                                // first band of 40 jumps (bound becomes 40), and a second band of
                                // 30 runs its body (40 <= 50 < 70, bound becomes 70). Once a band
                                // has matched, the roll is below minSpeed, so every later band
                                // jumps.
                                if (maxSpeed < minSpeed || maxSpeed >= minSpeed + value2) {
                                    instrPos += value;
                                }
                                minSpeed += value2;
                                break;
                            }
                            case 49: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                // Jumps only when an earlier band already matched the roll, that
                                // is, when the roll is below the accumulated bound.
                                if (maxSpeed < minSpeed) {
                                    instrPos += actorRef.readValue(bytes2, pos, true);
                                }
                                break;
                            }
                            case 50: {
                                int pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                // The slot byte follows the same rule as case 9: a negative slot
                                // writes globals[-slot - 1] instead of an actor register.
                                int slot = bytes2[pos++];
                                int first = actorRef.readWord(bytes2, pos, true);
                                int value = actorRef.readValue(bytes2, -1, false);
                                int second = actorRef.readWord(bytes2, -1, true);
                                short[] target = actorRef.registers;
                                if (slot < 0) {
                                    slot = -slot - 1;
                                    target = globals;
                                }
                                // Operators 0 to 7 are +, -, *, /, %, &, | and ^, and the result
                                // is cut to a short, so 300 * 200 = 60000 is stored as -5536. An
                                // unknown operator leaves the slot unchanged.
                                switch (value) {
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
                                processCommand(actorCopy, bytes, operand);
                                break;
                            case 52:
                                // With actionType 2 it goes straight to state 44, with 43 as the
                                // following state; otherwise it fills the dialog fields first and
                                // uses 41 as the following state.
                                if (actionType == 2) {
                                    needsRedraw = true;
                                    followingState = 43;
                                    Screen.nextState = 44;
                                } else {
                                    // When focusIndex is 15, counters[15] goes from 0 to 1 only
                                    // once and is never raised further; the dialog type is 3 and
                                    // save data is written before the state change.
                                    if (focusIndex == 15) {
                                        if (counters[15] == 0) {
                                            counters[15]++;
                                        }
                                        cacheHits = 570360143;
                                        cacheMisses = 570360146;
                                        dialogType = 3;
                                        writeSaveData();
                                    } else {
                                        cacheHits = 570360142;
                                        cacheMisses = 570360144;
                                        dialogType = 1;
                                        // With flags[2] set and actionType 0, processState(34)
                                        // runs and the break leaves the case before needsRedraw
                                        // and the move to state 44.
                                        if (flags[2] && actionType == 0) {
                                            processState(34);
                                            break;
                                        }
                                    }
                                    needsRedraw = true;
                                    followingState = 41;
                                    Screen.nextState = 44;
                                }
                                break;
                            case 53: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                int value = actorCopy.readValue(bytes2, pos, false);
                                int value2 = actorRef.readValue(bytes2, -1, false);
                                // Reads the text offset, the alignment and a count that is stored
                                // plus one; keys are reset and notifySprites(124, 3, 0) runs
                                // before the box is laid out.
                                int arg = actorRef.readValue(bytes2, -1, false) + 1;
                                resetKeys();
                                notifySprites(124, 3, 0);
                                int index2 = arg;
                                int align = value2;
                                int key = value + 570360089;
                                autoRepeat = true;
                                choiceCount = index2;
                                choiceIndex = (byte)index2;
                                currentText2 = loadString(key);
                                // With a font height of 12, the full-width box is 12 * 3 + 6 = 42
                                // high and spans the screen width minus a border on each side. The
                                // one-line box in the else branch is 18 high, as wide as the text
                                // plus half a line, and centred on anchorX.
                                if (index2 == defaultChoice) {
                                    boxWidth = screenWidth;
                                    boxHeight = font.getHeight() * 3 + (font.getHeight() >> 1);
                                    boxWidth -= borderWidth << 1;
                                    boxX = borderWidth;
                                } else {
                                    boxHeight = font.getHeight() + (font.getHeight() >> 1);
                                    boxWidth = font.stringWidth(currentText2) + (font.getHeight() >> 1);
                                    boxX = anchorX - (boxWidth >> 1);
                                }
                                // 0: bottom, 1: top, otherwise centred
                                boxY = 0 == align ? screenHeight - boxHeight - borderWidth : (1 == align ? borderWidth : screenHeight - boxHeight >> 1);
                                // In the centred case, the shift applies to the whole difference,
                                // (screenHeight - boxHeight) >> 1, so a 320-high screen and a
                                // 42-high box give boxY 139.
                                setBounds(boxX, boxY, boxWidth, boxHeight, 0);
                                showMessage(currentText2, null, null);
                                // Resets message progress after showMessage, so the new text
                                // starts from its beginning.
                                messageProgress = 0;
                                break;
                            }
                            case 56:
                                stopSound();
                                // Clears the selection after stopping sound, using -1 for no item.
                                selectedItem = -1;
                                break;
                            case 57: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Object placeholder = null;
                                vibrate(actorCopy.readWord(bytes2, pos, false));
                                break;
                            }
                            case 58: {
                                short pos = operand;
                                byte[] bytes2 = bytes;
                                Sprite2 actorRef = actorCopy;
                                int arg = argId;
                                int value;
                                // A negative first value removes the running actor's id from
                                // activeList, shifting the later entries down and lowering
                                // activeCount2 for each removal.
                                if ((value = actorRef.readValue(bytes2, pos, true)) < 0) {
                                    int id2 = arg;
                                    for (int listIndex = 0; listIndex < activeCount2; listIndex++) {
                                        if (activeList[listIndex] == id2) {
                                            for (int shift = listIndex; shift < activeCount2 - 1; shift++) {
                                                activeList[shift] = activeList[shift + 1];
                                            }
                                            activeCount2--;
                                        }
                                    }
                                } else {
                                    int value2 = actorRef.readWord(bytes2, -1, true);
                                    int value3 = actorRef.readWord(bytes2, -1, true);
                                    int code2 = value;
                                    int id2 = value2;
                                    int slot = code2;
                                    int pos2 = id2;
                                    int index2 = arg;
                                    // Registers 44 to 46 are written only when there is room in
                                    // the list; with 10 entries already, neither the registers nor
                                    // the list change.
                                    if (activeCount2 < 10) {
                                        Sprite2 other;
                                        (other = sprites[index2]).registers[44] = (short)slot;
                                        other.registers[45] = (short)pos2;
                                        other.registers[46] = (short)value3;
                                        activeList[activeCount2++] = (short)index2;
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
                    actor.seek(0);
                    break;
                case 3:
                    actor.stackDepth++;
                    actor.callStack[actor.stackDepth] = (byte)actor.pendingAction;
                    actor.seek(0);
                    break;
                case 4:
                    // A return pops one level and puts the low byte in the caller's slot; it
                    // restarts at 0 only when that block differs from the one just left.
                    byte block = actor.callStack[actor.stackDepth];
                    actor.stackDepth--;
                    actor.callStack[actor.stackDepth] = (byte)actor.pendingAction;
                    if (actor.callStack[actor.stackDepth] != block) {
                        actor.seek(0);
                    }
                    break;
            }
            // Cleared so each request is applied exactly once; a kind other than 2, 3 or 4 is
            // dropped without effect.
            actor.pendingAction = 0;
        }
    }
}
