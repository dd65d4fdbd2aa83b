package unnamed;

/**
 * Fixed settings. config holds the script engine's capacities, read by CommandReader.setup at
 * the indices named below.
 */
final class Defaults {

    /** Index in config: how many scripts can run (or wait) at the same time. */
    static final int TASKS = 0;
    /** Index in config: how many queued events can wait for the next process() or update(). */
    static final int EVENTS = 1;
    /** Index in config: how many script variables there are. */
    static final int VARIABLES = 2;
    /** Index in config: how deep scripts may start other scripts before the start is queued. */
    static final int DEPTH = 3;
    /** Index in config: instructions one script may run in one go before it waits a frame. */
    static final int STEPS = 4;

    /**
     * In index order these are 16 tasks, 48 queued events, 64 variables, depth 6 and 2000
     * instructions a run. Variable bytes in scripts must stay below 64.
     */
    static final int[] config = {16, 48, 64, 6, 2000};

    private Defaults() {
    }
}
