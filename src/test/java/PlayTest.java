import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job: play a level. Keys move the player, a wall stops it, gravity lands it; planned moves; the scrolling background. */
public class PlayTest {
    static final int PLAYER = 1, FLOOR = 312, STEP_LEFT = 240;

    @BeforeClass
    public static void play() throws Exception {
        Phone.newGame();
    }

    static short x() {
        return Phone.actor(PLAYER)[11];
    }

    @Test
    public void playerWalksIsStoppedByAWallAndLands() throws Exception {
        assertTrue("falls onto the floor", Phone.waitFor(() -> Phone.actor(PLAYER)[12] == FLOOR, 3000));
        int start = x();
        Phone.press(Phone.RIGHT);
        int walked = x();
        assertTrue("walks right", walked > start);
        Phone.sleep(300);
        assertEquals("stops when the key is let go", walked, x());
        Phone.hold(Phone.RIGHT, 4000);
        assertTrue("stopped by the step at " + x(), x() < STEP_LEFT && x() > STEP_LEFT - 20);
        Phone.press(Phone.UP);                                    // jump
        assertTrue("jumps", Phone.actor(PLAYER)[12] < FLOOR);
        assertTrue("lands again", Phone.waitFor(() -> Phone.actor(PLAYER)[12] == FLOOR, 3000));
    }

    /** Script moves (opcode 25): dx, dy, speed; a zero speed makes the move in one step. */
    @Test
    public void plannedMovesHeadLeftAndTakeAZeroSpeed() {
        assertTrue(Phone.waitFor(() -> Phone.actor(PLAYER)[12] == FLOOR, 3000));
        for (int speed : new int[] {40, 0}) {
            synchronized (Phone.get("midlet")) {
                Phone.actor(PLAYER)[11] = 200;
                Phone.actor(PLAYER)[18] = Phone.actor(PLAYER)[21] = 0;     // standing still
                Phone.call("applyMotion", ((Object[]) Phone.get("sprites"))[PLAYER], new byte[] {-40, 0, (byte) speed}, 0);
                if (speed != 0) assertTrue("the velocity points left", Phone.actor(PLAYER)[18] < 0);
            }
            assertTrue("arrives at x 160, not " + x(), Phone.waitFor(() -> x() == 160 && Phone.actor(PLAYER)[26] == 0, 3000));
        }
    }

    /** New columns and rows that wrap past the buffer's edge show the same tiles as a full redraw. */
    @Test
    public void scrolledBackgroundMatchesAFullRedraw() {
        int tilesX = Phone.getInt("bufferTilesX"), tilesY = Phone.getInt("bufferTilesY");
        int rows = Phone.getInt("mapRows");
        byte[] grid = (byte[]) Phone.get("cellGrid");
        int[] camera = {Phone.getInt("cameraX"), Phone.getInt("cameraY")};
        synchronized (Phone.get("midlet")) {
            try {
                // right from column 7 to where the step (columns 30-32) would land in the wrapped top-left corner
                scrollTo(7 * 8, 80, true);
                assertArrayEquals("scrolled right", scrollTo((7 + tilesX - 3) * 8, 80, false), scrollTo((7 + tilesX - 3) * 8, 80, true));
                // down past the buffer's bottom, on the map twice as tall, with the floor in the wrong corner rows
                byte[] tall = new byte[grid.length * 2];
                System.arraycopy(grid, 0, tall, 0, grid.length);
                System.arraycopy(grid, 0, tall, grid.length, grid.length);
                Phone.set("cellGrid", tall);
                Phone.set("mapRows", rows * 2);
                scrollTo(40, 80, true);
                assertArrayEquals("scrolled down", scrollTo(40, (10 + tilesY - 4) * 8, false), scrollTo(40, (10 + tilesY - 4) * 8, true));
            } finally {
                Phone.set("cellGrid", grid);
                Phone.set("mapRows", rows);
                scrollTo(camera[0], camera[1], true);
            }
        }
    }

    /** Puts the camera at x, y (redrawing the whole buffer if full) and returns the buffer's pixels. */
    static int[] scrollTo(int x, int y, boolean full) {
        Phone.set("cameraX", x);
        Phone.set("cameraTargetX", x);
        Phone.set("cameraY", y);
        Phone.set("cameraTargetY", y);
        if (full) Phone.set("lastTileX", -1000);
        Phone.call("scrollCamera", true);
        Image buffer = (Image) Phone.get("bgImage");
        int[] pixels = new int[buffer.getWidth() * buffer.getHeight()];
        buffer.getRGB(pixels, 0, buffer.getWidth(), 0, 0, buffer.getWidth(), buffer.getHeight());
        return pixels;
    }
}
