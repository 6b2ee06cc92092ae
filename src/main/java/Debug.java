public class Debug {

    // A false condition is a programming error
    public static void check(boolean condition, String message) {
        if (!condition) {
            // Unchecked, so callers can use check without a throws clause.
            throw new IllegalStateException(message);
        }
    }
}
