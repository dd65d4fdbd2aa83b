package unnamed;

/**
 * The game side of the script engine: CommandReader hands it every game command (1 to 127) met
 * in a script, and asks it for the values that scripts test.
 */
interface Listener {

    /**
     * Runs game command number command. The command's operands follow it in the script, and the
     * implementation must read exactly those, in order, through reader's read methods.
     */
    void handleCommand(int command, CommandReader reader);

    /** The current value of query number id (for example 1: the screen delay has run out). */
    int queryValue(int id);
}
