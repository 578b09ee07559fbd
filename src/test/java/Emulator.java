import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.imageio.ImageIO;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet in MicroEmulator's headless host within the test JVM: keys in, the game's
 * static state and the 128x128 screen out. One MIDlet per JVM (the build forks one per test class).
 */
public final class Emulator {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, STAR = 42, POUND = 35;

    private static Class<?> canvas;

    /** Starts the packaged MIDlet with the given record store ("memory" or "file"). */
    public static void start(String rms) throws Exception {
        Headless.main(new String[] {"--device", "dev128/device.xml", "--rms", rms, System.getProperty("game.jar")});
        long end = System.currentTimeMillis() + 20000;
        while (display() == null || display().getCurrent() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not show its canvas");
            }
            Thread.sleep(50);
        }
        canvas = display().getCurrent().getClass();
    }

    /** Reaches the game's statics without an emulator, for rules that draw nothing. */
    public static void local() throws ClassNotFoundException {
        canvas = Class.forName("GameCanvas");
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, then lets two frames pass. */
    public static void key(int code) throws InterruptedException {
        display().keyPressed(code);
        display().keyReleased(code);
        Thread.sleep(200);
    }

    public static void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            key(code);
        }
    }

    public static void hold(int code, long millis) throws InterruptedException {
        display().keyPressed(code);
        Thread.sleep(millis);
        display().keyReleased(code);
        Thread.sleep(200);
    }

    public static Object get(String field) throws Exception {
        Field f = canvas.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    public static int getInt(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    public static void set(String field, Object value) throws Exception {
        Field f = canvas.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static Object call(String method, Object... args) throws Exception {
        for (Method m : canvas.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Waits until the named int field holds the value. */
    public static void waitFor(String field, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (getInt(field) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " is " + getInt(field) + ", expected " + value);
            }
            Thread.sleep(50);
        }
    }

    /** Stops the frame loop's work (paint returns at once while hidden) so statics can be used. */
    public static void pause() throws Exception {
        set("hidden", true);
        Thread.sleep(300);
    }

    public static void resume() throws Exception {
        set("hidden", false);
    }

    /** From the start to the main menu (state 3). */
    public static void mainMenu() throws Exception {
        waitFor("gameState", 2, 20000);
        key(FIRE);
        waitFor("gameState", 3, 2000);
    }

    /** Moves the cursor of the list on screen (its item codes) to the item with this code and picks it. */
    public static void choose(String list, int item) throws Exception {
        byte[] items = (byte[]) get(list);
        if ((list.equals("mainMenuItems") || list.equals("pauseMenuItems")) && get("trimmedMenuItems") != null) {
            items = (byte[]) get("trimmedMenuItems");
        }
        int at = -1;
        for (int i = 0; i < items.length; i++) {
            if (items[i] == item) {
                at = i;
            }
        }
        if (at < 0) {
            throw new AssertionError("no item " + item + " in " + list);
        }
        while (getInt("listCursor") != at) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** Picks the item of the list on screen and waits for the scene it opens. */
    public static void open(String list, int item, int state) throws Exception {
        choose(list, item);
        waitFor("gameState", state, 2000);
    }

    /** Main menu, quick game, first character: waits until the first ball can be aimed. */
    public static void quickGame() throws Exception {
        mainMenu();
        open("mainMenuItems", 25, 20);
        key(FIRE);
        waitFor("gameState", 7, 20000);
        waitFor("matchState", 2, 20000);
    }

    /** Main menu, career the first time: portrait 1, a name typed by multi-tap, confirmed. */
    public static void newCareer() throws Exception {
        mainMenu();
        open("mainMenuItems", 26, 101);
        key(RIGHT);
        key(FIRE);
        keys('2', '2', '2', '3', '3');
        Thread.sleep(1000);
        key(SOFT_LEFT);
        waitFor("promptMessage", 62, 2000);
        key(SOFT_LEFT);
        waitFor("gameState", 105, 2000);
    }

    /** Career hub: steps through a new mission's dialog and briefing to the venue list. */
    public static void toVenueList() throws Exception {
        for (int i = 0; i < 20 && getInt("phase") != 0; i++) {
            key(FIRE);
        }
        waitFor("phase", 0, 2000);
    }

    /** Waits until the match is in the state (gameState 7, matchState). */
    public static void waitForMatch(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (getInt("gameState") != 7 || getInt("matchState") != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("match state " + getInt("matchState") + ", expected " + state);
            }
            Thread.sleep(20);
        }
    }

    /** One ball: fire to aim, fire at the given power (0..100), fire at the given sweep (32 is straight). */
    public static void bowl(int power, int sweep) throws Exception {
        waitForMatch(2, 20000);
        Thread.sleep(600);
        key(FIRE);
        waitForMatch(3, 3000);
        int last = -1;
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            int bar = getInt("powerBarValue");
            if (bar >= power - 4 && bar <= power + 2 && bar > last) {
                break;
            }
            last = bar;
        }
        key(FIRE);
        waitForMatch(4, 3000);
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            if (Math.abs(getInt("sweepPosition") - sweep) <= Math.abs(getInt("sweepStep")) / 2 + 1) {
                break;
            }
        }
        key(FIRE);
        waitForMatch(8, 20000);
    }

    public static BufferedImage screen() {
        J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        java.awt.Image img = ((J2SEMutableImage) d.getDisplayImage()).getImage();
        BufferedImage copy = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(img, 0, 0, null);
        return copy;
    }

    public static void shot(String name) throws Exception {
        new File("target/shots").mkdirs();
        ImageIO.write(screen(), "png", new File("target/shots/" + name + ".png"));
    }
}
