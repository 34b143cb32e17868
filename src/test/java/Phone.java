import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// Test helper: starts the game's MIDlet in MicroEmulator without a display, as org.microemu.app.Headless does,
// so its classes come through MicroEmulator's MIDlet class loader; then runs its frames, keys and paint by hand.
public class Phone {
    /**
     * The negative codes the canvas's keyPressed and keyReleased take for the arrows, fire and the
     * soft keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Every URL the game hands to platformRequest, in order.
     */
    public final List platformRequests = new ArrayList();
    public Object midlet, canvas;
    // stands in the game's gameThread and is never started: while it is there, the game's thread ends its loop
    // and showNotify starts no other
    final Thread idle = new Thread();
    ClassLoader loader;
    Image screen;
    Graphics graphics;

    public static Phone start() throws Exception {
        final Phone phone = new Phone();
        EmulatorContext context = new EmulatorContext() {
            // the test paints the frames itself: the emulator's event threads, this MIDlet's and those of the
            // tests before it, paint nothing
            DisplayComponent display = new NoUiDisplayComponent() {
                public void repaintRequest(int x, int y, int width, int height) {
                }
            };
            InputMethod input = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                // Resources come from the MIDlet's class, so they are read through the MIDlet
                // class loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                phone.platformRequests.add(url);
                // In MIDP, false tells the MIDlet it need not exit for the request to be served,
                // so the game keeps running.
                return false;
            }
        };
        Common emulator = new Common(context);
        List params = new ArrayList();
        params.add("--quiet");
        // Record stores are held in memory and not written to files.
        params.add("--rms");
        params.add("memory");
        params.add("--propertiesjad");
        // The JAD supplies the MIDlet's application properties, such as the more-games URL.
        params.add("src/main/jad/game.jad");
        params.add("GameAppBase");
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // the game's exit ends the MIDlet, not the test's JVM
        set(emulator, "exitOnMIDletDestroy", Boolean.FALSE);
        emulator.initMIDlet(true);
        // The off-screen frame that pixel() reads. The coordinates the tests use assume this 208
        // by 208 size.
        phone.screen = Image.createImage(208, 208);
        phone.graphics = phone.screen.getGraphics();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        phone.loader = midlet.getClass().getClassLoader();
        phone.midlet = midlet;
        phone.canvas = get(midlet, "canvas");
        // The game's own thread is stopped before the test runs any frame, so no frame runs twice
        // or in parallel.
        phone.quiet();
        set(phone.canvas, "visible", Boolean.TRUE);
        return phone;
    }

    // the test runs the frames itself: a thread that the game started stops, and is waited for
    void quiet() throws Exception {
        Thread running = (Thread) get(canvas, "gameThread");
        // Once idle is in place, there is nothing left to stop.
        if (running != idle) {
            set(canvas, "gameThread", idle);
            if (running != null) {
                // Waits for the game's thread to finish its last frame, so it cannot change state
                // under the test.
                running.join();
            }
        }
    }

    // one frame: the game's update, then its paint
    public void frames(int count) throws Exception {
        for (int k = 0; k < count; k++) {
            // Called every frame because the game can start a new thread between frames, for
            // instance when a screen is shown.
            quiet();
            call(canvas, "updateFrame");
            call(canvas, "paint", graphics);
        }
    }

    // the colour of the last frame's pixel
    public int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    /**
     * Each press costs two frames: one with the key down, then one after it is released.
     */
    public void press(int key) throws Exception {
        call(canvas, "keyPressed", new Integer(key));
        frames(1);
        call(canvas, "keyReleased", new Integer(key));
        frames(1);
    }

    // holds the key down for the frames, then lets it go
    public void hold(int key, int frameCount) throws Exception {
        call(canvas, "keyPressed", new Integer(key));
        frames(frameCount);
        call(canvas, "keyReleased", new Integer(key));
        frames(1);
    }

    // runs frames until the screen shows the page, at most the given number
    public void until(String screen, int page, int limit) throws Exception {
        for (int k = 0; k < limit; k++) {
            // Checked before each frame, so a limit of 1 only accepts a page that is already up
            // and never runs a frame.
            if (screen().equals(screen) && menuPage() == page) return;
            frames(1);
        }
        throw new AssertionError("not on " + screen + " page " + page + " but on " + screen() + " page " + menuPage());
    }

    public Object current() throws Exception {
        return stat("GameCanvas", "currentScreen");
    }

    public String screen() throws Exception {
        return current().getClass().getName();
    }

    public int menuPage() throws Exception {
        return ((Number) get(current(), "menuPage")).intValue();
    }

    public Class type(String name) throws Exception {
        // Loaded through the MIDlet's loader. The test's own loader would give a second copy of
        // the class with its own statics.
        return Class.forName(name, true, loader);
    }

    public Object stat(String className, String field) throws Exception {
        // Static fields only: the instance given is null.
        return field(type(className), field).get(null);
    }

    public void setStat(String className, String field, Object value) throws Exception {
        field(type(className), field).set(null, value);
    }

    public int number(String className, String field) throws Exception {
        return ((Number) stat(className, field)).intValue();
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    public static int number(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    /**
     * Walks up through the superclasses, so private fields declared in a superclass are found. A
     * subclass's field hides a superclass's field of the same name.
     */
    static Field field(Class type, String name) throws Exception {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Matches on name and argument count alone. A Class target calls a static method.
     */
    public static Object call(Object target, String name, Object... args) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        for (Class c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // Unwraps the reflection wrapper so the test sees the game's own
                        // exception, such as the IllegalArgumentException of PayCodes.
                        if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
                        throw (Error) e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    // from the start to the title menu: logos, then "sound on?" answered with fire
    public void toTitle() throws Exception {
        // Up to 400 frames for the logos to give way to the sound question on page 6.
        until("MenuScreen", 6, 400);
        press(FIRE);
        until("MenuScreen", 1, 10);
    }

    // from the start to the hero standing on the first map
    public void newGame() throws Exception {
        toTitle();
        press(FIRE);
        until("MainScreen", 0, 200);
    }

    // from the map: the pause menu's title entry, then the title menu
    public void pauseToTitle() throws Exception {
        press(SOFT_RIGHT);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        until("MenuScreen", 1, 200);
    }

    // the title item at this many steps right of New Game
    public void chooseTitleItem(int item) throws Exception {
        for (int k = 0; k < item; k++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    // the purchase screens are up
    public boolean purchaseShown() throws Exception {
        return ((Boolean) stat("BaseCanvas", "failed")).booleanValue();
    }

    public Object hero() throws Exception {
        Object[] heroes = (Object[]) stat("BaseCanvas", "heroes");
        // The hero in heroes at the index selectedHero holds.
        return heroes[number("BaseCanvas", "selectedHero")];
    }

    // the hero's tile as column, row
    public int[] tile() throws Exception {
        // Tiles are 16 pixels: for example, tileX 208 gives column 13.
        return new int[] { number(hero(), "tileX") / 16, number(hero(), "tileY") / 16 };
    }

    // walks the given number of tiles
    public void walk(int key, int tiles) throws Exception {
        // Four frames per tile with the key held, then four more for the hero to come to rest. Ten
        // tiles hold the key for 40 frames.
        hold(key, tiles * 4);
        frames(4);
    }
}
