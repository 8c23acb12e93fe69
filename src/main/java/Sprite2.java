/*
 * One object of a level (an actor): its registers, flags, script tables and animation, and its
 * per-frame move. GameEngine.runScript runs the script; this class queues the script's events,
 * decodes its operands and moves the actor through the engine's collision helpers.
 *
 * Operand encoding in the shared code bytes. The first operand of an opcode is read at its
 * argument offset, the next ones continue at the shared cursor bytePos (position -1).
 *   value (readValue, readSpeed): one byte; signed -128..127, unsigned 0..255.
 *   word (readWord, readCoord): first byte k, read as a signed byte:
 *     k == -128: the next byte is a slot s, the value is state[s] for s >= 0, globals[-s-1] for s < 0;
 *     k == 127: the next two bytes big-endian, signed -32768..32767 or unsigned 0..65535;
 *     otherwise: k itself (-127..126).
 *   slot byte (opcodes 9, 41, 46, 50): the same slot rule without the -128 prefix.
 *
 * Events this class fires itself:
 *   0       start: level start (init), a block entered and opcode 10 (enterSubState)
 *   1       timer: the opcode-32 countdown (ms) ran out
 *   2       a planned move (opcode 25) or jump (opcode 26) is over: steps used up, or the jump landed
 *   58      stopped by a solid tile (opcode 36 on), then 59 left / 60 right side, 61 top / 62 bottom side
 *   80      kept inside the map (opcode 37), after 81 left, 82 right, 83 top, 84 bottom
 *   85      kept inside the view (opcode 38), after 86 left, 87 right, 88 top, 89 bottom
 * The engine helpers add 58-78 (objects), 96-113 (hit boxes) and 115 (attached).
 *
 * Boxes cover x + state[6] .. x + state[6] + state[8] and y + state[7] .. y + state[7] + state[9]
 * (both ends included, as the engine helpers test them).
 */
public final class Sprite2 {
    /**
     * Shared operand cursor: every read leaves it just past the bytes it used.
     */
    static int bytePos;
    /**
     * Registers: 0 kind, 11/12 x/y in pixels, 17 facing, 18/21 and 19/22 x/y velocity (16.16 pixels
     * per step), 24/25 gravity, 26-28 planned move, 20/23 and 29/30 jump arc, 37 hit-box frame.
     */
    short[] state;
    int flags;
    Sprite sprite;
    /**
     * Class id, matched by opcode 11.
     */
    int group;
    int stackDepth;
    byte[] callStack;
    short[] blockOffsets;
    byte[] segmentIds;
    byte[] eventBits;
    short[] segmentOffsets;
    short[] segmentLinks;
    int subState;
    byte[] linkBits;
    byte[] opcodes;
    byte[] codeBytes;
    short[] operands;
    int pendingAction;
    /**
     * Timer of opcode 32 in milliseconds; 0 is off.
     */
    int timerMs;
    // Sub-pixel parts of x and y (1/65536 pixel).
    private int fracX;
    private int fracY;
    // Progress of a planned move: 1/256 steps used of the current step, state[26] as last left,
    // and the jump arc's height so far (16.16).
    private int stepUnits;
    private int planLeft;
    private int arcOffset;

    /**
     * Builds an actor of class id from the class tables of level-load step 5.
     */
    public Sprite2(int id) {
        state = new short[47];
        state[0] = GameEngine.dataBlock[id];
        state[37] = -1;
        state[41] = -1;
        blockOffsets = GameEngine.classBlockOffsets[id];
        segmentIds = GameEngine.classSegmentIds[id];
        segmentOffsets = GameEngine.classSegmentOffsets[id];
        segmentLinks = GameEngine.classSegmentLinks[id];
        linkBits = GameEngine.classLinkBits[id];
        opcodes = GameEngine.classOpcodes[id];
        operands = GameEngine.classOperands[id];
        codeBytes = GameEngine.scriptCodeBytes;
        eventBits = new byte[32];
        // Calls nest at most 7 deep.
        callStack = new byte[8];
        group = id;
        // Flag 2: takes part in events, scripts and moves.
        flags = 2;
    }

    /**
     * Queues event e: its segments run at the actor's next runScript.
     */
    public final void onEvent(int e) {
        eventBits[(e & 255) >> 3] |= (byte) (1 << (e & 7));
        flags |= 0x40;
    }

    /**
     * Clears the script state: block 0 at depth 0, no pending block change, events or timer.
     */
    public final void reset() {
        stackDepth = 0;
        callStack[0] = 0;
        pendingAction = 0;
        subState = 0;
        timerMs = 0;
        for (int i = 0; i < eventBits.length; i++) {
            eventBits[i] = 0;
        }
    }

    /**
     * Enables the actor and queues the start event.
     */
    public final void init() {
        flags |= 2;
        onEvent(0);
    }

    /**
     * Enters sub-state n of the current blocks (the value that picks the masked segments) and
     * queues the start event.
     */
    public final void enterSubState(int n) {
        subState = n;
        onEvent(0);
    }

    /**
     * Serves the tick request (flag 0x20) that act raises when the timer runs out.
     */
    public final void onTimer() {
        onEvent(1);
    }

    /**
     * Keeps flag 8 (drawable) in step with the animation, so an actor without one is never drawn.
     */
    public final void refresh() {
        if (sprite != null && sprite.isVisible()) {
            flags |= 8;
        } else {
            flags &= ~8;
        }
    }

    public final int readValue(byte[] code, int pos, boolean signed) {
        if (pos >= 0) {
            bytePos = pos;
        }
        int value = code[bytePos++];
        return signed ? value : value & 0xff;
    }

    public final int readWord(byte[] code, int pos, boolean signed) {
        if (pos >= 0) {
            bytePos = pos;
        }
        int value = code[bytePos++];
        if (value == -128) {
            return varValue(code[bytePos++]);
        }
        if (value == 127) {
            value = code[bytePos] << 8 | code[bytePos + 1] & 0xff;
            bytePos += 2;
            return signed ? (short) value : value & 0xffff;
        }
        return value;
    }

    public final int readSpeed(byte[] code, int pos, boolean signed) {
        return readValue(code, pos, signed);
    }

    public final int readCoord(byte[] code, int pos, boolean signed) {
        return readWord(code, pos, signed);
    }

    public final int varValue(byte slot) {
        return slot >= 0 ? state[slot] : GameEngine.globals[-slot - 1];
    }

    /**
     * Moves the actor for one frame of dt milliseconds. A step is one frame at time scale 256
     * (frameTimeScale); velocities are 16.16 pixels per step. A move by a carrier (flag 0x10000000,
     * set by moveLinkedObject) moves by exactly the set velocity, with no timer, gravity, planned
     * move or hit boxes; the tile sweeps, collideObjects, the area clamps and their events still run.
     */
    public final void act(int slot, int dt) {
        boolean carried = (flags & 0x10000000) != 0;
        if (!carried && timerMs > 0 && dt > 0) {
            timerMs -= dt;
            if (timerMs <= 0) {
                timerMs = 0;
                flags |= 0x20;
            }
        }
        if (state[0] < 1) {
            return;
        }
        int timeScale = GameEngine.frameTimeScale;
        // A planned move (0x1000 x, 0x2000 y), jump arc (0x800) or jump (0x4000) lasts state[26]
        // steps; on its last frame only the rest of the steps is used.
        boolean stepped = !carried && (flags & 0x7800) != 0;
        int units = timeScale;
        boolean last = false;
        if (stepped) {
            if (state[26] != planLeft) {
                stepUnits = 0;
                arcOffset = 0;
            }
            int left = (state[26] << 8) - stepUnits;
            if (left <= units) {
                units = left > 0 ? left : 0;
                last = true;
            }
        }
        int speedX = state[18] << 16 | state[21] & 0xffff;
        int speedY = state[19] << 16 | state[22] & 0xffff;
        boolean arc = stepped && (flags & 0x800) != 0;
        boolean plannedY = stepped && (flags & 0x2000) != 0;
        // Gravity pulls unless the actor is carried, jumping or on a planned y move.
        boolean gravity = !carried && !arc && !plannedY && (flags & 0x40000000) != 0;
        int moveX;
        int moveY = 0;
        // A planned axis heads for its target (state 27/28) at the speed of its velocity.
        if (stepped && (flags & 0x1000) != 0) {
            moveX = towards(speedX, (state[27] << 16) - (state[11] << 16 | fracX), units, last);
        } else {
            moveX = scale(speedX, timeScale);
        }
        if (plannedY) {
            moveY = towards(speedY, (state[28] << 16) + arcOffset - (state[12] << 16 | fracY), units, last);
        } else if (gravity) {
            int accel = scale(state[24] << 16 | state[25] & 0xffff, timeScale);
            moveY = scale(speedY + (accel >> 1), timeScale);
            speedY += accel;
            state[19] = (short) (speedY >> 16);
            state[22] = (short) speedY;
        } else if (!arc) {
            moveY = scale(speedY, timeScale);
        }
        // The jump arc replaces gravity: speed state 20/23 changes by state 29/30 each step.
        if (arc) {
            int accel = scale(state[29] << 16 | state[30] & 0xffff, units);
            int speed = state[20] << 16 | state[23] & 0xffff;
            int part = scale(speed + (accel >> 1), units);
            moveY += part;
            arcOffset += part;
            speed += accel;
            state[20] = (short) (speed >> 16);
            state[23] = (short) speed;
        }
        int sumX = fracX + moveX;
        int sumY = fracY + moveY;
        int dx = sumX >> 16;
        int dy = sumY >> 16;
        fracX = sumX & 0xffff;
        fracY = sumY & 0xffff;

        int boxX = state[11] + state[6];
        int boxY = state[12] + state[7];
        int width = state[8];
        int height = state[9];
        int toX = boxX + dx;
        int toY = boxY + dy;
        // Solid tiles stop the box flush against them.
        if ((flags & 0x80000) != 0) {
            int sides = 0;
            if (dx != 0 && GameEngine.sweepX(boxX, boxY, width, height, toX)) {
                toX = GameEngine.stopX;
                sides = dx > 0 ? 2 : 1;
            }
            if (dy != 0 && GameEngine.sweepY(toX, boxY, width, height, toY)) {
                toY = GameEngine.stopY;
                sides |= dy > 0 ? 8 : 4;
            }
            if (sides != 0) {
                onEvent(58);
                if ((sides & 1) != 0) {
                    onEvent(59);
                } else if ((sides & 2) != 0) {
                    onEvent(60);
                }
                if ((sides & 4) != 0) {
                    onEvent(61);
                } else if ((sides & 8) != 0) {
                    onEvent(62);
                }
            }
        }
        // Other objects block, push or touch it (events from collideObjects).
        if ((toX != boxX || toY != boxY)
                && GameEngine.collideObjects(this, slot, boxX, boxY, width, height, toX, toY)) {
            toX = GameEngine.resolvedX;
            toY = GameEngine.resolvedY;
        }
        // Areas: the map (opcode 37) and the view (opcode 38); with 0x200000 / 0x1000000 the box
        // may leave the area fully before it is held.
        if ((flags & 0x100000) != 0 && GameEngine.clampToBounds(this, toX, toY, width, height, 0, 0,
                GameEngine.mapPixelWidth, GameEngine.mapPixelHeight, 80, (flags & 0x200000) != 0)) {
            toX = GameEngine.resolvedX;
            toY = GameEngine.resolvedY;
        }
        if ((flags & 0x800000) != 0 && GameEngine.clampToBounds(this, toX, toY, width, height,
                GameEngine.cameraX, GameEngine.cameraY, GameEngine.canvasWidth, GameEngine.canvasHeight, 85,
                (flags & 0x1000000) != 0)) {
            toX = GameEngine.resolvedX;
            toY = GameEngine.resolvedY;
        }

        boolean landed = false;
        if (toX != boxX + dx) {
            fracX = 0;
        }
        if (toY != boxY + dy) {
            // Stopped on y: gravity starts again from rest, and a falling jump has landed.
            fracY = 0;
            if (gravity) {
                state[19] = 0;
                state[22] = 0;
            }
            if (stepped && dy > 0 && (flags & 0x4000) != 0) {
                landed = true;
            } else if (arc && dy < 0) {
                flags &= ~0x800;
                arcOffset = 0;
            }
        }
        if (stepped) {
            if (last || landed) {
                endPlan();
                onEvent(2);
            } else {
                stepUnits += units;
                state[26] -= stepUnits >> 8;
                stepUnits &= 0xff;
                planLeft = state[26];
            }
        }

        int newX = toX - state[6];
        int newY = toY - state[7];
        int movedX = newX - state[11];
        int movedY = newY - state[12];
        state[11] = (short) newX;
        state[12] = (short) newY;
        // A carrier takes its riders along.
        if ((movedX != 0 || movedY != 0) && (flags & 0x4000000) != 0) {
            GameEngine.moveAttached(this, slot, movedX, movedY);
        }
        // Hit boxes: the invisible layer-1 rectangle of the drawn frame (opcode 40 groups 3 and 4)
        // hits types of state[35] every frame and types of state[36] once per animation frame.
        if (!carried && (flags & 0x60000) != 0 && sprite != null && sprite.lastFrame >= 0) {
            int hitX = state[11] + sprite.hitBoxX;
            int hitY = state[12] + state[13] + sprite.hitBoxY;
            if ((flags & 0x20000) != 0) {
                GameEngine.hitTest(this, slot, state[35], hitX, hitY, sprite.hitBoxWidth - 1, sprite.hitBoxHeight - 1);
            }
            if ((flags & 0x40000) != 0 && sprite.lastFrame != state[37]) {
                GameEngine.hitTest(this, slot, state[36], hitX, hitY, sprite.hitBoxWidth - 1, sprite.hitBoxHeight - 1);
            }
            state[37] = (short) sprite.lastFrame;
        }
        if (slot == GameEngine.cameraSprite) {
            GameEngine.centerCamera(state[11] + GameEngine.lookAheadX, state[12] + GameEngine.lookAheadY, 0);
        }
    }

    // Ends a planned move or jump; the planned axes stand still afterwards.
    private void endPlan() {
        if ((flags & 0x1000) != 0) {
            state[18] = 0;
            state[21] = 0;
            flags &= ~0x200;
        }
        if ((flags & 0x2000) != 0) {
            state[19] = 0;
            state[22] = 0;
            flags &= ~0x400;
        }
        flags &= ~0x7800;
        state[26] = 0;
        planLeft = 0;
        stepUnits = 0;
        arcOffset = 0;
    }

    // Part of a 16.16 amount for the given units (256 = one step).
    private static int scale(int amount, int units) {
        return (int) ((long) amount * units >> 8);
    }

    // Move toward a target rest (16.16) at |speed| per step, never past it; the last frame takes all of it.
    private static int towards(int speed, int rest, int units, boolean last) {
        if (last) {
            return rest;
        }
        int step = scale(speed < 0 ? -speed : speed, units);
        if (rest < 0) {
            return step < -rest ? -step : rest;
        }
        return step < rest ? step : rest;
    }
}
