/**
 * Static holder for pause, play-state, level-loading and frame-timing values shared across the
 * game.
 */
public final class GameSettings implements Constants {
    public static boolean pauseRequested;
    public static int nextPlayState;
    public static int levelToLoad;
    public static int frameTimeSum;
    public static int sampleFramesLeft;
    public static int averageFrameTime;
}
