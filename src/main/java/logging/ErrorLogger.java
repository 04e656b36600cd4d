package logging;

import android.util.Log;

/**
 * Writes each reported error as one line to Android's log.
 */
public class ErrorLogger {
    private static final String TAG = "ErrorLogger";

    public void log(String message, ErrorCode code, String source, String description, String data) {
        Log.e(TAG, code + " in " + source + ": " + description + ": " + message + " [" + data + "]");
    }
}
