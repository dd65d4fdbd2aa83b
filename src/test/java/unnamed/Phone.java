package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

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

    static int mode() throws Exception {
        return ((Integer) get("mode")).intValue();
    }
}
