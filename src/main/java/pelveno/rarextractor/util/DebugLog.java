package pelveno.rarextractor.util;

/**
 * Every log call in the app goes through here, so output is off everywhere.
 */
public class DebugLog {

    // Logging is disabled; calls are accepted and ignored.
    public static void log(String tag, String logs) {
    }
}
