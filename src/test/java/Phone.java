import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The game MIDlet running in MicroEmulator 2.0.4's headless device, inside the test JVM.
 * The MIDlet is loaded by the emulator's own class loader (which lets the game find its resources), so a
 * test reads the game's fields by reflection through that loader (get, set, call). Record stores are in memory. getAppProperty answers from target/game.jad
 * (system property phone.jad). Keys go through the device's input method, as the emulator's own
 * keyboard handling delivers them to the current Canvas. One start per JVM: surefire forks one per test class.
 */
public final class Phone {
    /** Key codes of MicroEmulator's default device. */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    public static final int POUND = '#'; // digits are '0'..'9'
    public static final String MIDLET = "GameMIDletFAMGUY";
    /** How long press() holds a key, and waits after releasing it (the game's frame is 60-100 ms). */
    public static int holdMs = 200, gapMs = 200;

    private Phone() {}

    public static String jad() {
        return System.getProperty("phone.jad", "target/game.jad");
    }

    /** Starts the game with the JAD's properties plus these "Key: value" lines (later lines win). */
    public static void startWith(String... properties) throws IOException {
        File jad = File.createTempFile("game", ".jad", new File(jad()).getAbsoluteFile().getParentFile());
        jad.deleteOnExit();
        StringBuilder text = new StringBuilder(new String(Files.readAllBytes(Paths.get(jad())), "UTF-8"));
        for (String p : properties) text.append(p).append('\n');
        Files.write(jad.toPath(), text.toString().getBytes("UTF-8"));
        System.setProperty("phone.jad", jad.getPath());
        start();
    }

    private static Class<?> engine;

    /** The engine class of the MIDlet that start() ran (kept after the MIDlet ends). */
    static Class<?> engine() throws ClassNotFoundException {
        if (engine == null) engine = midlet().getClass().getClassLoader().loadClass("GameEngine");
        return engine;
    }

    /** A field of a game class (any access), made readable and writable. */
    private static Field field(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** A static field of the engine (any access), read by reflection. */
    public static Object get(String field) {
        try {
            return field(engine(), field).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(field, e);
        }
    }

    public static int getInt(String field) {
        return ((Number) get(field)).intValue();
    }

    /** The engine's screen state (18 = main menu, 101 = play; flow.md §1.3). */
    public static int state() {
        return getInt("screenState");
    }

    public static void set(String field, Object value) {
        try {
            field(engine(), field).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(field, e);
        }
    }

    /** Calls a static engine method by name (the first one with that name and argument count). */
    public static Object call(String method, Object... args) {
        try {
            for (java.lang.reflect.Method m : engine().getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(method, e);
        }
        throw new IllegalArgumentException(method);
    }

    /** The registers of the actor in a slot of the level (11/12 = x/y in pixels), or null. */
    public static short[] actor(int slot) {
        Object[] actors = (Object[]) get("sprites");
        if (actors == null || actors[slot] == null) return null;
        try {
            return (short[]) field(actors[slot].getClass(), "state").get(actors[slot]);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("state", e);
        }
    }

    /** In play: puts the player (slot 1) at x, then walks it right until cond holds. */
    public static boolean walkRightFrom(int x, BooleanSupplier cond, long timeoutMs) {
        actor(1)[11] = (short) x;
        down(RIGHT);
        boolean done = waitFor(cond, timeoutMs);
        up(RIGHT);
        sleep(gapMs);
        return done;
    }

    /** In play: opens the pause menu (right soft key). */
    public static void pause() {
        press(SOFT_RIGHT);
        if (!waitState(30, 3000)) throw new AssertionError("no pause menu, state " + state());
    }

    /** The string ids of the open menu's rows (empty when no menu is open). */
    public static int[] menuIds() {
        Object[] menu = (Object[]) get("menuData");
        return menu == null ? new int[0] : (int[]) menu[0];
    }

    /** Moves the menu cursor to the row showing string id (0x21FF0000 + entry) and selects it. */
    public static void choose(int entry) {
        int id = 0x21FF0000 + entry, row = -1;
        int[] ids = menuIds();
        for (int i = 0; i < ids.length; i++) if (ids[i] == id) row = i;
        if (row < 0 || (menuMask() >> row & 1) == 0) throw new AssertionError("no menu row " + entry + " in state " + state());
        for (int n = 0; n < 20 && cursor() != row; n++) press(cursor() < row ? DOWN : UP);
        if (cursor() != row) throw new AssertionError("cursor stuck at " + cursor());
        press(FIRE);
    }

    /** Bit n set: row n of the open menu is shown. */
    public static int menuMask() {
        return ((int[]) ((Object[]) get("menuData"))[1])[0];
    }

    public static int cursor() {
        return ((int[]) ((Object[]) get("menuData"))[1])[3];
    }

    /** Starts the game and answers the sound prompt with No; returns at the main menu. */
    public static void toMainMenu(String... properties) throws IOException {
        startWith(properties);
        if (!waitState(31, 15000)) throw new AssertionError("no sound prompt, state " + state());
        choose(0x1E2);
        if (!waitFor(() -> { press(FIRE); return state() == 18; }, 30000)) throw new AssertionError("no main menu, state " + state());
    }

    /** Starts the game, chooses New game in the main menu and returns once the first level plays. */
    public static void newGame(String... properties) throws IOException {
        toMainMenu(properties);
        choose(0x14B);
        if (!waitState(101, 10000)) throw new AssertionError("not playing, state " + state());
    }

    /** Waits up to timeoutMs for the screen state. */
    public static boolean waitState(int state, long timeoutMs) {
        return waitFor(() -> state() == state, timeoutMs);
    }

    /** Starts the MIDlet (startApp runs) and waits until it shows a screen. */
    public static void start() {
        if (!new File(jad()).isFile()) throw new IllegalStateException("no JAD at " + jad() + " (run mvn package)");
        Headless.main(new String[] {"--logCallLocation", "false",
                MIDLET, "--propertiesjad", new File(jad()).getAbsolutePath()});
        if (!waitFor(() -> current() != null, 15000)) throw new IllegalStateException(MIDLET + " showed no screen");
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** The Displayable on the phone's screen, or null. */
    public static Displayable current() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    /** Presses and releases a key: holds it holdMs, then waits gapMs. */
    public static void press(int keyCode) {
        hold(keyCode, holdMs);
        sleep(gapMs);
    }

    /** Presses each key in turn, as press(). */
    public static void press(int... keyCodes) {
        for (int k : keyCodes) press(k);
    }

    public static void hold(int keyCode, long ms) {
        down(keyCode);
        sleep(ms);
        up(keyCode);
    }

    /** Canvas.keyPressed(keyCode) on the device's event thread (keyRepeated if the key is already down). */
    public static void down(int keyCode) {
        input().buttonPressed(button(keyCode), '\0');
    }

    /** Canvas.keyReleased(keyCode); the device delivers it 50 ms later. */
    public static void up(int keyCode) {
        input().buttonReleased(button(keyCode), '\0');
    }

    /** Polls cond every 10 ms until it is true (returns true) or timeoutMs has passed (returns false). */
    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            if (cond.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            sleep(10);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static DisplayAccess display() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        return ma == null ? null : ma.getDisplayAccess();
    }

    private static Device device() {
        return DeviceFactory.getDevice();
    }

    private static J2SEInputMethod input() {
        return (J2SEInputMethod) device().getInputMethod();
    }

    private static J2SEButton button(int keyCode) {
        for (Object b : device().getButtons()) {
            if (b instanceof J2SEButton && ((J2SEButton) b).getKeyCode() == keyCode) return (J2SEButton) b;
        }
        throw new IllegalArgumentException("the device has no key with code " + keyCode);
    }
}
