/*
 * Non-instantiable holder of an HTTP status code check.
 */
package app.network;

/**
 * HTTP status code checks.
 */
public final class ResponseCodes {

    private ResponseCodes() {
    }

    /**
     * @return true for a 2xx code
     */
    public static boolean isSuccessful(int code) {
        // 200 and 299 pass, while 199 and 300 do not.
        return code >= 200 && code < 300;
    }
}
