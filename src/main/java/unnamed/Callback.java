package unnamed;

/**
 * The game's resource source, as AudioPlayer reads sound data through it.
 */
interface Callback {

    /** The bytes of resource number index, or null if there is none. */
    byte[] loadData(int index);
}
