/**
 * Turns speeds and coordinates read from a byte array into sprite motion, storing each axis
 * velocity in sprite.state as an integer half plus a 16-bit fraction half. applyMotion plans a
 * stepped move of several frames, recording the step count and end values, while setXVelocity and
 * setYVelocity set a plain velocity per axis. All three scale speeds by the shared static tileSize
 * and set flags bits that mark which axes move.
 */
public final class GameEngine
{
    private static boolean dirty = false;
    private static boolean enabled = true;
    private static long lastTime;
    public static int tileSize;
    /**
     * Shift and mask pairs used to split a scaled speed into whole and fractional parts, one set
     * per axis.
     */
    private static int gridSize;
    private static int gridMask;
    private static int gridShift;
    private static int gridBits;
    private static int gridLimit;
    private static int gridStep;

    // Splits a move towards the read target into equal 16.16 fixed-point steps and sets the direction bits.
    private static void applyMotion(Sprite2 sprite, final byte[] array, final int n) {
        final int readCoord = sprite.readCoord(array, n, true);
        final int readCoord2 = sprite.readCoord(array, -1, true);
        int speed;
        if ((speed = sprite.readSpeed(array, -1, true) * GameEngine.tileSize) < 0) {
            speed = -speed;
        }
        // Both distances become 16.16 fixed point, and the speed becomes a per-step length in the
        // same format.
        final int n2 = readCoord << 16;
        final int n3 = readCoord2 << 16;
        final int n4 = speed << 10;
        final int n5 = (n2 < 0) ? (-n2) : n2;
        final int n6 = (n3 < 0) ? (-n3) : n3;
        // number of steps needed for the longer axis
        final int n7 = (n5 > n6) ? (n5 / n4 + 1) : (n6 / n4 + 1);
        final int n8 = n5 / n7;
        final int n9 = n6 / n7;
        int readCoord3 = 0;
        int readCoord4 = 0;
        // The step increment is added to the velocity already held in state[18] and state[21],
        // treated as one 32-bit value.
        if (n2 != 0) {
            readCoord3 = ((sprite.state[18] << 16) | (sprite.state[21] & 0xFFFF));
            final int n10 = n8 + readCoord3;
            sprite.state[18] = (short)(n10 >> 16);
            sprite.state[21] = (short)n10;
        }
        if (n3 != 0) {
            readCoord4 = ((sprite.state[19] << 16) | (sprite.state[22] & 0xFFFF));
            final int n11 = n9 + readCoord4;
            sprite.state[19] = (short)(n11 >> 16);
            sprite.state[22] = (short)n11;
        }
        sprite.state[26] = (short)n7;
        // Addition binds before the shift, so (n2 + readCoord3*n7) >> 16 is added to state[11].
        sprite.state[27] = (short)(sprite.state[11] + (n2 + readCoord3 * n7 >> 16));
        sprite.state[28] = (short)(sprite.state[12] + (n3 + readCoord4 * n7 >> 16));
        if (n2 != 0) {
            sprite.flags |= 0x1200;
            // A positive move sets bit 2 and clears bit 1, a negative one does the reverse; the y
            // axis uses bits 8 and 4.
            if (n2 > 0) {
                sprite.state[17] |= 0x2;
                final short[] state = sprite.state;
                final int n12 = 17;
                state[n12] &= (short)-2;
            }
            else {
                sprite.state[17] |= 0x1;
                final short[] state2 = sprite.state;
                final int n13 = 17;
                state2[n13] &= (short)-3;
            }
        }
        if (n3 != 0) {
            sprite.flags |= 0x2400;
            if (n3 > 0) {
                sprite.state[17] |= 0x8;
                final short[] state3 = sprite.state;
                final int n14 = 17;
                state3[n14] &= (short)-5;
            }
            else {
                sprite.state[17] |= 0x4;
                final short[] state4 = sprite.state;
                final int n15 = 17;
                state4[n15] &= (short)-9;
            }
        }
    }
    
    // Sets the horizontal velocity as an integer part (state[18]) and a fraction (state[21]).
    private static void setXVelocity(final Sprite2 sprite, final byte[] array, final int n) {
        final int n2;
        // A zero speed clears the velocity and the 0x200 flag.
        if ((n2 = sprite.readSpeed(array, n, true) * GameEngine.tileSize) == 0) {
            sprite.state[18] = 0;
            sprite.state[21] = 0;
            sprite.flags &= 0xFFFFFDFF;
        }
        else {
            sprite.state[18] = (short)(n2 >> GameEngine.gridSize);
            // E.g. with gridSize 4, gridMask 15 and gridShift 16, speed 40 stores 2 and 8<<12 =
            // 32768.
            sprite.state[21] = (short)((n2 & GameEngine.gridMask) << GameEngine.gridShift - GameEngine.gridSize);
            sprite.flags |= 0x200;
        }
        // Clears the 0x1000 bit that applyMotion sets, so a plain velocity replaces a planned x
        // move.
        sprite.flags &= 0xFFFFEFFF;
    }
    
    // Sets the vertical velocity as an integer part (state[19]) and a fraction (state[22]).
    private static void setYVelocity(final Sprite2 sprite, final byte[] array, final int n) {
        final int n2;
        if ((n2 = sprite.readSpeed(array, n, true) * GameEngine.tileSize) == 0) {
            sprite.state[19] = 0;
            sprite.state[22] = 0;
            sprite.flags &= 0xFFFFFBFF;
        }
        else {
            sprite.state[19] = (short)(n2 >> GameEngine.gridBits);
            sprite.state[22] = (short)((n2 & GameEngine.gridLimit) << GameEngine.gridStep - GameEngine.gridBits);
            sprite.flags |= 0x400;
        }
        // Clears applyMotion's 0x2000 bit for the y axis, in the same way as the x case.
        sprite.flags &= 0xFFFFDFFF;
    }
}
