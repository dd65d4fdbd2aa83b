package unnamed;

/**
 * The single profile object the game keeps a reference to (MenuScreen.profile). It holds no
 * state of its own; getInstance creates it on first use and returns the same object afterwards.
 */
final class Profile {

    /**
     * Null until the first getInstance call.
     */
    private static Profile instance;

    private Profile() {
    }

    static Profile getInstance() {
        if (instance == null) {
            instance = new Profile();
        }
        return instance;
    }
}
