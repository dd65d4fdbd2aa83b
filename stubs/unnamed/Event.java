/*
 * Stand-in for the event type of the maker's cross-promotion ("more games") library: one key
 * press handed to the screen.
 */
package unnamed;

public class Event {

    /** The game's key bits of the press. */
    public final int keys;

    public Event(int keys) {
        this.keys = keys;
    }
}
