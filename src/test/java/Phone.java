import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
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
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The game MIDlet running in MicroEmulator 2.0.4's headless device, inside the test JVM.
 * The MIDlet is loaded by the system class loader ("--appclassloader system"), so a test reads the game's
 * static fields directly. Record stores are in memory. getAppProperty answers from target/game.jad
 * (system property phone.jad). Keys go through the device's input method, as the emulator's own
 * keyboard handling delivers them to the current Canvas. One start per JVM: surefire forks one per test class.
 */
public final class Phone {
    /** Key codes of MicroEmulator's default device. */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    public static final int STAR = '*', POUND = '#'; // digits are '0'..'9'
    public static final String MIDLET = "GameMIDletFAMGUY";
    /** How long press() holds a key, and waits after releasing it (the game's frame is 60-100 ms). */
    public static int holdMs = 200, gapMs = 200;

    private Phone() {}

    public static String jad() {
        return System.getProperty("phone.jad", "target/game.jad");
    }

    public static void start() {
        start(MIDLET);
    }

    /** Starts the MIDlet (startApp runs) and waits until it shows a screen. */
    public static void start(String midletClass) {
        if (!new File(jad()).isFile()) throw new IllegalStateException("no JAD at " + jad() + " (run mvn package)");
        Headless.main(new String[] {"--appclassloader", "system", "--logCallLocation", "false",
                midletClass, "--propertiesjad", new File(jad()).getAbsolutePath()});
        if (!waitFor(() -> current() != null, 15000)) throw new IllegalStateException(midletClass + " showed no screen");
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

    /** Writes the phone's screen as last painted (176x220) to a PNG file. */
    public static void screenshot(File png) throws IOException {
        J2SEMutableImage img = (J2SEMutableImage) device().getDeviceDisplay().getDisplayImage();
        ImageIO.write((BufferedImage) img.getImage(), "png", png);
    }

    /** Calls destroyApp(true) on the MIDlet; its own threads may run on until the JVM ends. */
    public static void stop() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        if (ma == null) return;
        try {
            ma.destroyApp(true);
        } catch (Exception e) {
            // the MIDlet refused; nothing more to do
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
