package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import com.ea.sdk.SDKMIDlet;

/**
 * Sets MicroEmulator's default device up as its headless start does, with record stores in memory
 * and the game's MIDlet current, so that images, resources and record stores work in a test; and
 * reads the game's state.
 */
final class Phone {

    private static boolean started;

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
        params.add("--rms");
        params.add("memory");
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        MIDletBridge.setCurrentMIDlet(new SDKMIDlet());
        started = true;
    }

    /** A static field of the game, by name. */
    static Object get(String name) throws Exception {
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

    /** A key held for one frame, then released. */
    static void press(int keys) {
        MenuScreen.queueInput(keys);
        MenuScreen.tick();
        MenuScreen.addFlagReleased(keys);
        MenuScreen.tick();
    }

    /** The text number of the entry selected in the current list. */
    static int selected() throws Exception {
        int index = ((Integer) get("listIndex")).intValue();
        return ((short[][]) get("menuLayout"))[((int[]) get("listStack"))[index]][((int[]) get("listFlags"))[index]];
    }

    /** The game's screen, painted into a new image. */
    static Image paint() {
        Image screen = Image.createImage(176, 208);
        MenuScreen.paint(screen.getGraphics());
        return screen;
    }
}
