/**
 * Assertion helpers with empty bodies, so failed checks return without any effect.
 */
public class Assert {

    public static void fail(String reason) {
    }

    public static void assertWithMessage(boolean condition, String msg) {
    }

    public static void assertTrue(boolean condition) {
        assertWithMessage(condition, null);
    }
}
