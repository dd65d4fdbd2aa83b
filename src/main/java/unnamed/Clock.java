package unnamed;

/**
 * The game's time source, in milliseconds.
 */
final class Clock {

    private Clock() {
    }

    /**
     * This is wall-clock time, so it jumps when the phone's clock is set.
     */
    static long now() {
        return System.currentTimeMillis();
    }
}
