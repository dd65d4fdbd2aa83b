package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound and vibration. play(id) plays resource number id (the bytes the game's loadData gives)
 * through the MIDP media API, one sound at a time; the players are kept per id until stopAll.
 * A sound that is missing or cannot be played is skipped without a word.
 */
final class AudioPlayer {

    /** play restarts the sound, or switches to it, whatever is playing. */
    private static final int MODE_RESTART = 0;
    /** play leaves the sound alone when that same sound is still playing. */
    private static final int MODE_KEEP = 1;

    /** The phone's display, for vibrate; the start-up canvas sets it. */
    static Display display;

    private Callback source;
    /** Resource id (Integer) to its realized Player. */
    private final Hashtable players = new Hashtable();
    private Player current;
    private int currentId = -1;
    private int loopCount = 1;
    private int mode = MODE_RESTART;

    /** Takes the game as the source of sound data. */
    void attach(MenuScreen game) {
        source = game;
    }

    /** Plays sound id with the loop count last set (-1 loops until stopped). */
    void play(int id) {
        // With MODE_KEEP, the same id still in STARTED state is left playing. A sound of that id
        // that has ended is not STARTED, so it plays again from the start.
        if (mode == MODE_KEEP && id == currentId && current != null
                && current.getState() == Player.STARTED) {
            return;
        }
        // Stopping first keeps to one sound at a time. It also clears currentId, so a play that
        // fails leaves no sound current.
        stop();
        Integer key = new Integer(id);
        Player player = (Player) players.get(key);
        try {
            if (player == null) {
                // Before attach there is no source, so play does nothing.
                byte[] data = source == null ? null : source.loadData(id);
                if (data == null || data.length == 0) {
                    return;
                }
                player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
                // The player is realized and prefetched once and then cached under its id, so
                // later plays of the id skip loading.
                player.realize();
                player.prefetch();
                players.put(key, player);
            }
            // MIDP's setLoopCount rejects 0, so a count of 0 plays once.
            player.setLoopCount(loopCount == 0 ? 1 : loopCount);
            try {
                player.setMediaTime(0);
            } catch (Exception e) {
                // Not every player can seek; a stopped one then starts where it stopped.
            }
            player.start();
            current = player;
            currentId = id;
        } catch (Exception e) {
            // A failing player is closed and dropped from the cache, so the next play of the id
            // loads it anew.
            if (player != null) {
                players.remove(key);
                player.close();
            }
        }
    }

    /** Stops the sound that is playing. */
    void stop() {
        if (current != null) {
            try {
                current.stop();
            } catch (Exception e) {
            }
        }
        // These are cleared even when stop threw, so a broken player is never current again.
        current = null;
        currentId = -1;
    }

    /** Stops everything and releases every player. */
    void stopAll() {
        stop();
        for (Enumeration e = players.elements(); e.hasMoreElements(); ) {
            ((Player) e.nextElement()).close();
        }
        players.clear();
    }

    /** The loop count of the next play: 1 plays once, -1 loops until stopped. */
    void setLoopCount(int count) {
        loopCount = count;
    }

    /** 0: play restarts or switches; 1: play keeps the same sound going if it still plays. */
    void setMode(int mode) {
        this.mode = mode;
    }

    /** Vibrates for duration milliseconds, when the display is known. */
    static void vibrate(int duration) {
        // Nothing vibrates before the start-up canvas sets display, or for a duration of 0 or
        // less.
        if (display != null && duration > 0) {
            display.vibrate(duration);
        }
    }
}
