package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.xml.xpath.XPathFactory;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.JadProperties;
import org.xml.sax.InputSource;

import com.ea.sdk.SDKMIDlet;

/**
 * Sets MicroEmulator's default device up as its headless start does, with record stores in memory
 * and the game's MIDlet current with the JAD's application properties, so that images, resources,
 * record stores and the version work in a test; reads the game's state and plays it by keys.
 */
final class Phone {

    private static final int DOWN = 0x2;
    private static final int FIRE = 0x10;

    /**
     * Every test class calls start, so the emulator is set up once per JVM and shared.
     */
    private static boolean started;

    /** The modes the game went through in the frames run here, each change once. */
    static final List<Integer> modes = new ArrayList<Integer>();

    private Phone() {
    }

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(new Headless());
        List<String> params = new ArrayList<String>();
        // Record stores kept in memory last only as long as this JVM.
        params.add("--rms");
        params.add("memory");
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // the JAD as the package's build fills it in (src/jad with the version from pom.xml)
        String version = XPathFactory.newInstance().newXPath().evaluate("/*/*[local-name()='version']",
                new InputSource("pom.xml"));
        String jad = new String(Files.readAllBytes(Paths.get("src/jad/game.jad")), "UTF-8");
        field = Common.class.getDeclaredField("jad");
        field.setAccessible(true);
        ((JadProperties) field.get(emulator)).read(new ByteArrayInputStream(
                jad.replace("${project.version}", version).getBytes("UTF-8")));
        // getAppProperty, as used for the version, needs a current MIDlet.
        MIDletBridge.setCurrentMIDlet(new SDKMIDlet());
        started = true;
    }

    /** A static field of the game, by name. */
    static Object get(String name) throws Exception {
        // Only fields declared in MenuScreen itself are found, private ones included.
        Field field = MenuScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Sets a static field of the game, by name. */
    static void set(String name, Object value) throws Exception {
        Field field = MenuScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Calls a static method of the game, by name and number of arguments. */
    static Object call(String name, Object... args) throws Exception {
        // The first method with that name and argument count is called. getDeclaredMethods lists
        // them in no set order, so overloads with the same count cannot be told apart.
        for (Method m : MenuScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int mode() throws Exception {
        return ((Integer) get("mode")).intValue();
    }

    /** Runs frames of the game. */
    static void tick(int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            MenuScreen.tick();
            // A mode is added only when it differs from the last one recorded.
            if (modes.isEmpty() || modes.get(modes.size() - 1).intValue() != mode()) {
                modes.add(Integer.valueOf(mode()));
            }
        }
    }

    /** Runs frames until the game is in that mode; the splash screens' 3 s go by at once. */
    static void tickUntil(int mode) throws Exception {
        // The assertion fails after ten seconds of wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        while (mode() != mode) {
            assertTrue("mode " + mode + " reached", System.currentTimeMillis() < end);
            // Zeroing pending each frame in splash modes 1 and 2 skips their wait.
            if (mode() == 1 || mode() == 2) {
                set("pending", Integer.valueOf(0));
            }
            tick(1);
        }
    }

    /** A key held for one frame, then released. */
    static void press(int keys) throws Exception {
        // Press and release fall on separate frames, so the game sees the key down in one frame
        // and up in the next.
        MenuScreen.queueInput(keys);
        tick(1);
        MenuScreen.addFlagReleased(keys);
        tick(1);
    }

    /** Moves down the current list to the entry with that text number and selects it. */
    static void choose(int entry) throws Exception {
        // At most 8 DOWN presses are made, and the assertion fails if the entry is not reached.
        for (int i = 0; i < 8 && selected() != entry; i++) {
            press(DOWN);
        }
        assertEquals(entry, selected());
        press(FIRE);
    }

    /** The text number of the entry selected in the current list. */
    static int selected() throws Exception {
        int index = ((Integer) get("listIndex")).intValue();
        // listStack[index] is the list's id and listSelection[index] its row, both indexing
        // menuLayout's table of text numbers.
        return ((short[][]) get("menuLayout"))[((int[]) get("listStack"))[index]][((int[]) get("listSelection"))[index]];
    }

    /** The game's screen, painted into a new image. */
    static Image paint() {
        // 176 by 208 is the size the game paints.
        Image screen = Image.createImage(176, 208);
        MenuScreen.paint(screen.getGraphics());
        return screen;
    }

    /** The colour of a pixel of an image. */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off.
        return rgb[0] & 0xffffff;
    }

    /**
     * The text on the game's screen, as the next paint draws it: the glyphs cut from its fonts'
     * images (each holds the 94 glyphs '!' to '~' side by side, one glyph high; they are drawn 1
     * apart), in the order drawn, a space where a line goes on after a gap, '|' around each line.
     */
    static String text() {
        final StringBuilder text = new StringBuilder();
        J2SEMutableImage screen = new J2SEMutableImage(176, 208);
        Graphics2D g = (Graphics2D) screen.getImage().getGraphics();
        g.setClip(0, 0, 176, 208);
        MenuScreen.paint(new J2SEDisplayGraphics(g, screen) {
            private int nextX;
            private int lastY = Integer.MIN_VALUE;

            public void drawRegion(Image image, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
                // A glyph draw is a one-glyph-high cut from a 94-glyph strip, and any other draw
                // is ignored.
                if (h == image.getHeight() && w * 94 == image.getWidth()) {
                    // A glyph 5 wide at x 10 sets nextX to 16. The next glyph at x 16 follows on,
                    // one at x 20 gets a space first, and a new y or an x below 16 starts a new
                    // line with '|'. lastY starts at Integer.MIN_VALUE, so the first glyph opens
                    // with '|'.
                    text.append(y != lastY || x < nextX ? "|" : x > nextX ? " " : "").append((char) ('!' + sx / w));
                    nextX = x + w + 1;
                    lastY = y;
                }
            }
        });
        return text.append('|').toString();
    }
}
