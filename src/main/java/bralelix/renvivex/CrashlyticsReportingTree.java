package bralelix.renvivex;

import android.util.Log;

import com.microsoft.appcenter.crashes.Crashes;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Release logging tree: warnings and errors go to the system log, and any throwable logged with
 * them is reported to crash reporting (AppCenter Crashes) as a handled error.
 */
public class CrashlyticsReportingTree extends Timber.Tree {

    private static final String DEFAULT_TAG = "Renvivex";
    private static final int MAX_PROPERTY_LENGTH = 125;

    @Override
    protected boolean isLoggable(String tag, int priority) {
        return priority >= Log.WARN;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        String logTag = tag != null ? tag : DEFAULT_TAG;
        Log.println(priority, logTag, message);
        if (t != null) {
            Map<String, String> properties = new HashMap<>();
            properties.put("tag", truncate(logTag));
            properties.put("message", truncate(message));
            properties.put("priority", priority == Log.WARN ? "warning" : "error");
            Crashes.trackError(t, properties, null);
        }
    }

    private static String truncate(String value) {
        return value.length() > MAX_PROPERTY_LENGTH ? value.substring(0, MAX_PROPERTY_LENGTH) : value;
    }
}
