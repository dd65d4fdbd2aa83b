/*
 * Drives the game's AudioPlayer and vibration through the game's own sound calls. The tests read
 * the player's private fields to see which sound started, whether it stopped, and when a request
 * was dropped. setUp stops all sound, attaches the player to a fresh game and clears
 * lastSoundTime, so no test's first request is held back by an earlier sound. The vibration test
 * swaps MicroEmulator's device for a proxy that records each vibrate duration.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static unnamed.Phone.call;
import static unnamed.Phone.press;
import static unnamed.Phone.tickUntil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Sound and vibration as the game asks for them. */
public class SoundTest {

    /**
     * The AudioPlayer held in MenuScreen's private static audio field, fetched again for each
     * test.
     */
    private AudioPlayer audio;

    @Before
    public void setUp() throws Exception {
        Phone.start();
        MenuScreen game = new MenuScreen();
        audio = (AudioPlayer) get(MenuScreen.class, null, "audio");
        // Stopping all sound first leaves no player running from an earlier test.
        audio.stopAll();
        audio.attach(game);                                 // as load step 1 does
        set(MenuScreen.class, null, "lastSoundTime", Long.valueOf(0));
    }

    @Test
    public void answeringYesToTheSoundQuestionStartsTheMenuMusic() throws Exception {
        tickUntil(3);                                       // the game made in setUp starts up
        press(0x10);                                        // past the title to the question
        press(0x20);                                        // yes: sound on, and the menu loads
        // The ids seen in these tests are 460 plus the sound number: 460, 461, 462, and here 464.
        assertEquals(464, get(AudioPlayer.class, audio, "currentId")); // sound 4
        assertEquals(Player.STARTED, current().getState());
    }

    @Test
    public void withSoundOnARequestStartsAPlayerAndStopStopsIt() throws Exception {
        call("setSoundOn", Boolean.TRUE);
        MenuScreen.playSound(2);
        Player player = current();
        assertEquals(Player.STARTED, player.getState());
        assertEquals(462, get(AudioPlayer.class, audio, "currentId"));
        // stopSound stops the player and also drops it, so current becomes null.
        call("stopSound");
        assertFalse(player.getState() == Player.STARTED);
        assertNull(current());
    }

    @Test
    public void withSoundOffNoneStartsAndTurningItOffStopsTheSound() throws Exception {
        call("setSoundOn", Boolean.TRUE);
        MenuScreen.playSound(0);
        Player player = current();
        call("setSoundOn", Boolean.FALSE);
        assertFalse(player.getState() == Player.STARTED);
        set(MenuScreen.class, null, "lastSoundTime", Long.valueOf(0));
        MenuScreen.playSound(3);
        assertNull(current());
    }

    @Test
    public void aRequestWithin1500MsOfTheLastSoundIsDropped() throws Exception {
        call("setSoundOn", Boolean.TRUE);
        MenuScreen.playSound(0);
        // Sound 1 comes right after sound 0, so it is dropped and currentId stays 460.
        MenuScreen.playSound(1);
        assertEquals(460, get(AudioPlayer.class, audio, "currentId"));
        set(MenuScreen.class, null, "lastSoundTime", Long.valueOf(Clock.now() - 1500));
        MenuScreen.playSound(1);
        assertEquals(461, get(AudioPlayer.class, audio, "currentId"));
    }

    @Test
    public void vibrationFollowsItsOption() throws Exception {
        // AudioPlayer is given the running MIDlet's Display before any vibration is asked for.
        AudioPlayer.display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        final Vector buzzes = new Vector();
        final Device device = DeviceFactory.getDevice();
        // The proxy records the first argument of each vibrate call and passes every call on to
        // the real device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] {Device.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate")) {
                            buzzes.addElement(args[0]);
                        }
                        return method.invoke(device, args);
                    }
                }));
        // The finally block puts the real device back even when an assertion fails, so later tests
        // never see the proxy.
        try {
            set(MenuScreen.class, null, "soundFlags", Byte.valueOf((byte) 0));
            // the options menu: vibration (row 1) switched on buzzes once
            set(MenuScreen.class, null, "cursorIndex", Integer.valueOf(1));
            // With row 1 under the cursor, a select press switches vibration. Switching it on
            // buzzes once for 500 ms, and vibrate(200) then records 200.
            MenuScreen.heldKeys = 0x10;
            call("handleInput");
            assertEquals(Boolean.TRUE, call("isVibrateOn"));
            MenuScreen.vibrate(200);
            assertEquals("[500, 200]", buzzes.toString());
            // A second press switches vibration off without a buzz. The vibrate(200) after it is
            // not passed on, so two buzzes stay recorded.
            MenuScreen.heldKeys = 0x10;
            call("handleInput");
            MenuScreen.vibrate(200);
            assertEquals(Boolean.FALSE, call("isVibrateOn"));
            assertEquals(2, buzzes.size());
        } finally {
            DeviceFactory.setDevice(device);
        }
    }

    private Player current() throws Exception {
        return (Player) get(AudioPlayer.class, audio, "current");
    }

    private static Object get(Class<?> c, Object target, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static void set(Class<?> c, Object target, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
