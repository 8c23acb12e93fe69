/*
 * Runs the static core of a MIDP game: a table of Actor objects, the subset of them kept active
 * near the camera, box collision and attachment between active objects, a scrolling camera over a
 * wrap-around tile buffer, key state, sound, vibration and resource loading. Control moves from
 * the camera to the objects: centerCamera sets a target, scrollCamera steps toward it and redraws
 * newly exposed tiles, and updateActiveObjects uses the camera position to switch objects on and
 * off. The collision routines only walk activeIndices and report through events fired on the Actor
 * plus the shared fields resolvedX, resolvedY, hitTypeMask and hitSideMask, which hold their
 * values until the next such call. All state is static, so every call shares one engine.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameEngine {
    private static boolean paused = false;
    private static String statusMessage = null;
    private static long lastTickTime = -9223372036854775807L;
    private static boolean firstFrame = true;
    private static boolean repaintNeeded = true;
    public static Display display;
    public static int frameCount;
    private static Image offscreenImage = null;
    private static long startTime;
    private static String loadingText;
    private static boolean exitRequested = false;
    public static boolean visible = true;
    private static boolean running = true;
    private static int objectCount;
    /**
     * Actor state slots used here: 11 and 12 hold the position, 6 to 9 the box offset and size, 31
     * the type (0 to 15), 32 to 34 the solid, touch and push type masks, 39 and 40 the attach
     * rules, and 41 the linked object index.
     */
    private static Actor[] objects;
    private static int activeCount;
    /**
     * Holds indices into objects for the activeCount active entries; the collision loops visit
     * only these.
     */
    private static short[] activeIndices;
    private static boolean lookAheadEnabled;
    public static int lookAheadX;
    public static int lookAheadY;
    /**
     * Sector size and the last sector range seen; updateActiveObjects rescans the object table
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
    public static int timeScale;
    private static int keysPressed;
    private static int keysReleased;
    private static int keysHeld;
    private static int keysLatched;
    private static boolean inputLocked = true;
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
    /**
     * In mode 1 centerCamera jumps straight to the target; in other modes the target is reached
     * step by step through approach.
     */
    private static int cameraMode = 0;
    private static int maxScrollStep = 16;
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Where the camera is heading; scrollCamera moves cameraX and cameraY toward these values.
     */
    private static int cameraTargetX = 0;
    private static int cameraTargetY = 0;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Size of the background buffer in 8-pixel tiles; map tile (tx, ty) is drawn at buffer tile
     * (tx % bufferTilesX, ty % bufferTilesY).
     */
    private static int bufferTilesX;
    private static int bufferTilesY;
    private static int currentMap;
    private static int tileOffsetX;
    private static int tileOffsetY;
    private static int cameraTileX;
    private static int cameraTileY;
    private static int bufferPixelX;
    private static int bufferPixelY;
    private static int bufferTileX;
    private static int bufferTileY;
    private static int lastTileX;
    private static int lastTileY;
    private static Graphics bufferGraphics;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    /**
     * At most one Player at a time; playSound stops and closes the old one before creating the
     * next.
     */
    private static Player player;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    /**
     * Lookup for composite resources: entry n holds the base resource id and entry n + 2 the patch
     * id.
     */
    private static int[] resourceTable;

    // Activates objects entering the area around the view and deactivates those leaving it.
    private static void updateActiveObjects(boolean force) {
        // The active area is centred on the view. For example, camera 100, activeAreaWidth 352 and
        // viewWidth 176 give left 12; with sectorWidth 64 that is sectors 0 to 5.
        int left = cameraX - (activeAreaWidth - viewWidth >> 1);
        int top = cameraY - (activeAreaHeight - viewHeight >> 1);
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
            for (int index = 0; index < objectCount; index++) {
                Actor actor;
                if ((actor = objects[index]) != null && actor.state[0] != 0) {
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
                            deactivateObject(index);
                            onObjectLeft(index);
                        }
                    } else if (x1 < maxX && x2 >= minX && y1 < maxY && y2 >= minY) {
                        activateObject(index);
                        onObjectEntered(index);
                    }
                }
            }
        }
    }

    // Shifts the view a quarter screen in the direction the object faces.
    private static void updateLookAhead(int index) {
        Actor actor = objects[index];
        lookAheadX = 0;
        lookAheadY = 0;
        // Look-ahead applies only to objects whose state[0] is at least 2; otherwise both offsets
        // remain zero.
        if (lookAheadEnabled && actor.state[0] >= 2) {
            short direction;
            // Direction bit 2 shifts right and bit 1 left, and bit 2 wins when both are set. With
            // viewWidth 176 the shift is 44 pixels.
            if (((direction = actor.state[17]) & 2) != 0) {
                lookAheadX = viewWidth >> 2;
            } else if ((direction & 1) != 0) {
                lookAheadX = -(viewWidth >> 2);
            }
            // Bit 8 shifts down and wins over bit 4 (up); the early return only skips the up
            // check.
            if ((direction & 8) != 0) {
                lookAheadY = viewHeight >> 2;
                return;
            }
            if ((direction & 4) != 0) {
                lookAheadY = -(viewHeight >> 2);
            }
        }
    }

    private static void clearKeyEvents() {
        // Clears the one-frame press and release bits; held and latched keys stay as they are.
        keysPressed = 0;
        keysReleased = 0;
    }

    private static void setInputLocked(boolean locked) {
        // Locking also forgets held and latched keys, so a key still down when input is unlocked
        // counts only from its next press.
        inputLocked = locked;
        if (locked) {
            keysPressed = 0;
            keysHeld = 0;
            keysLatched = 0;
        }
    }

    private static void consumeKeys(int mask) {
        // Moves the held keys in mask into keysLatched and removes them from keysPressed, so a
        // press is handled once; nothing changes while input is locked.
        if (!inputLocked) {
            keysLatched |= keysHeld & mask;
            keysPressed &= ~mask;
        }
    }

    // Links two objects so that the second one carries the first.
    private static boolean attachObjects(int index, int otherIndex) {
        Actor actor = objects[index];
        Actor other = objects[otherIndex];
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

    public static void moveAttached(Actor actor, int index, int dx, int dy) {
        short linked;
        // A non-negative link names one object, which is moved directly. A carried object's link
        // names its carrier, so calling this on a carried object moves the carrier.
        if ((linked = actor.state[41]) >= 0) {
            Actor target = objects[linked];
            moveLinkedObject(target, linked, dx, dy);
            return;
        }
        // With link -1, every active object that is carried and linked back to index is moved by
        // the same step.
        for (int k = 0; k < activeCount; k++) {
            short otherIndex = activeIndices[k];
            Actor other;
            if (((other = objects[otherIndex]).flags & 0x8000000) != 0 && other.state[41] == index) {
                moveLinkedObject(other, otherIndex, dx, dy);
            }
        }
    }

    // Moves an object by the given step, then restores its own speed and flags.
    private static void moveLinkedObject(Actor actor, int index, int dx, int dy) {
        int savedTimeScale = timeScale;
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
        // The update runs with timeScale at 256, so the move is the exact dx, dy whatever the
        // current scale; the saved value is put back right after.
        timeScale = 256;
        actor.update(index, 0);
        timeScale = savedTimeScale;
        // The flags are restored wholesale, so any flag the update changed is undone; the speed
        // slots get back their packed whole and fractional parts.
        actor.flags = savedFlags;
        actor.state[18] = (short) (savedSpeedX >> 16);
        actor.state[19] = (short) (savedSpeedY >> 16);
        actor.state[21] = (short) savedSpeedX;
        actor.state[22] = (short) savedSpeedY;
    }

    private static boolean tryAttach(int index, int otherIndex, int sides, int otherSides) {
        Actor actor = objects[index];
        Actor other = objects[otherIndex];
        // The attach succeeds only if state[39] accepts the other's type, state[40] of each object
        // accepts the touching sides and attachObjects agrees; event 115 then goes to the first
        // object only.
        if ((actor.state[39] & 1 << other.state[31]) != 0 && (actor.state[40] & sides) != 0 && (other.state[40] & otherSides) != 0 && attachObjects(index, otherIndex)) {
            actor.fireEvent(115);
            return true;
        }
        return false;
    }

    // Sweeps the object's box from (x, y) to (targetX, targetY) against other active objects;
    // the stopping point goes to resolvedX/resolvedY.
    public static boolean collideObjects(Actor actor, int index, int x, int y, int width, int height, int targetX, int targetY) {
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
            Actor other;
            // The other object needs both flag bits 0x8000 and 0x2. Skipped are the actor itself,
            // a rider linked back to the actor, and the actor's own link when it is moved by
            // moveLinkedObject.
            if (((other = objects[otherIndex]).flags & 0x8002) == 32770 && other != actor && ((other.flags & 0x8000000) == 0 || other.state[41] != index)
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
                                other.fireEvent(58);
                                other.fireEvent(type + 63);
                                if ((otherSides & 1) != 0) {
                                    other.fireEvent(59);
                                } else if ((otherSides & 2) != 0) {
                                    other.fireEvent(60);
                                }
                                if ((otherSides & 4) != 0) {
                                    other.fireEvent(61);
                                } else if ((otherSides & 8) != 0) {
                                    other.fireEvent(62);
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
            actor.fireEvent(58);
            int event = 63;
            int bit = 1;
            // Events 63 to 78 map to type bits 0 to 15: a hit on a type-3 object fires event 66.
            while (event <= 78) {
                if ((hitTypeMask & bit) != 0) {
                    actor.fireEvent(event);
                }
                event++;
                bit <<= 1;
            }
            // Only one side event per axis: left wins over right and top over bottom.
            if ((hitSideMask & 1) != 0) {
                actor.fireEvent(59);
            } else if ((hitSideMask & 2) != 0) {
                actor.fireEvent(60);
            }
            if ((hitSideMask & 4) != 0) {
                actor.fireEvent(61);
            } else if ((hitSideMask & 8) != 0) {
                actor.fireEvent(62);
            }
            return true;
        }
        return false;
    }

    // Fires hit events on every active object of the given types overlapping the box.
    public static boolean hitTest(Actor actor, int index, int typeMask, int x, int y, int width, int height) {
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
            Actor other;
            if (((other = objects[otherIndex]).flags & 0x8002) == 32770) {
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
                        other.fireEvent(97);
                        other.fireEvent(type + 98);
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
            actor.fireEvent(96);
            int event = 63;
            int bit = 1;
            while (event <= 78) {
                if ((hitTypeMask & bit) != 0) {
                    actor.fireEvent(event);
                }
                event++;
                bit <<= 1;
            }
            return true;
        }
        return false;
    }

    // Keeps the object's box inside the given area; baseEvent + 1..4 are fired per side.
    public static boolean clampToBounds(Actor actor, int x, int y, int width, int height, int areaX, int areaY, int areaWidth, int areaHeight, int baseEvent,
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
                actor.fireEvent(baseEvent + 1);
                resolvedX = areaX + 1;
                hitSideMask |= 1;
            } else if (right >= areaRight) {
                actor.fireEvent(baseEvent + 2);
                resolvedX = areaRight - width - 1;
                hitSideMask |= 2;
            }
        }
        if ((actor.flags & 0x40000400) != 0) {
            if (y < areaY) {
                actor.fireEvent(baseEvent + 3);
                resolvedY = areaY + 1;
                hitSideMask |= 4;
            } else if (bottom >= areaBottom) {
                actor.fireEvent(baseEvent + 4);
                resolvedY = areaBottom - height - 1;
                hitSideMask |= 8;
            }
        }
        // The per-side event comes first, then baseEvent itself once if any side was hit.
        if (hitSideMask != 0) {
            actor.fireEvent(baseEvent);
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

    private static void resetCamera(int map) {
        currentMap = map;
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
        int targetX = x - (viewWidth >> 1);
        int targetY = y - (viewHeight >> 1);
        // The target is clamped to one pixel less than the map size minus the view.
        int maxX = mapPixelWidth - viewWidth - 1;
        int maxY = mapPixelHeight - viewHeight - 1;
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
        if (cameraMode == 1) {
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
            scrollCamera(true);
        }
    }

    // Moves the camera toward its target and redraws the tile rows and columns that
    // came into view in the wrap-around background buffer.
    private static void scrollCamera(boolean changed) {
        // The changed argument forces the tile update even when the camera is already at its
        // target, as after resetCamera.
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
            tileOffsetX = cameraX % 8;
            tileOffsetY = cameraY % 8;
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
                    int srcPixelX = bufferPixelX;
                    int srcTileX = bufferTileX;
                    // Moving right, the first new column is lastTileX + bufferTilesX, which wraps
                    // onto the old origin column bufferTileX, so drawing starts there.
                    int startTileX = lastTileX + bufferTilesX;
                    int countX = deltaX;
                    int srcPixelY = bufferPixelY;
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
                                drawTileBlock(bufferGraphics, 0, 0, startTileX, cameraTileY + (bufferTilesY - wrapY), countX - (bufferTilesX - srcTileX), wrapY);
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
                                drawTileBlock(bufferGraphics, 0, 0, cameraTileX + (bufferTilesX - wrapX), startTileY, wrapX, countY - (bufferTilesY - srcTileY));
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
                bufferPixelX = wrapPixelX;
                bufferPixelY = wrapPixelY;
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
            created = Manager.createPlayer(openResourceStream(soundId), contentType);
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

    private static short writeShort(byte[] data, int offset, short value) {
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
                int baseId = resourceTable[entry];
                // The base is loaded through loadResource again, so it may itself be composite,
                // while the patch is always read raw.
                int patchId = resourceTable[entry + 2];
                byte[] base = loadResource(baseId);
                byte[] patch = readResourceBytes(patchId);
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
        return readResourceBytes(resourceId);
    }

    public static int binarySearch(int[] values, int key, int start, int high) {
        // The values must be sorted ascending; a negative high searches up to the last element.
        // The result is a matching index or -1.
        if (high < 0) {
            high = values.length - 1;
        }
        int low = 0;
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

    private static String recordStoreName(int slot) {
        // The store name is a fixed prefix, an underscore and the slot number, so each save slot
        // has its own record store.
        return new StringBuffer().append(String.valueOf("famguy")).append("_").append(String.valueOf(slot)).toString();
    }

    private static void deleteSave(int slot) {
        try {
            // Any failure, including a store that does not exist, is ignored.
            RecordStore.deleteRecordStore(recordStoreName(slot));
            return;
        } catch (Exception e1) {
            return;
        }
    }
}
