public final class GameSettings implements Constants {
    public static boolean running;
    public static int level;
    /**
     * A negative value tells the MIDlet's state 4 to skip level setup.
     */
    public static int score;
    public static int lives;
    public static int timer;
    public static int speed;
}
