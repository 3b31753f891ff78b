/*
 * Builds the intents and action names that route actions to TempActivity, and formats byte counts
 * for display.
 */
package util;

import android.app.PendingIntent;
import android.content.Intent;

import java.util.Locale;

import service.AppHolder;
import service.Components;
import service.ServiceAction;

/** Intents, action names and traffic text shared by the tile, the receiver and the notification. */
public final class AppUtils {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /** An intent that has TempActivity run the action. */
    public static Intent actionIntent(ServiceAction action) {
        // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an
        // activity.
        return new Intent(actionName(action)).setComponent(Components.tempActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static PendingIntent pendingIntent(Intent intent) {
        // With request code 0 and FLAG_UPDATE_CURRENT, an equal intent reuses the existing
        // PendingIntent and replaces its extras. FLAG_IMMUTABLE stops senders from filling in the
        // intent.
        return PendingIntent.getActivity(AppHolder.application, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** {@code <package>.action.<NAME>}, as the manifest's receiver declares them. */
    public static String actionName(Enum<?> value) {
        return AppHolder.getAppPackageName() + ".action." + value.name();
    }

    /** A byte count in B, KB, MB, GB or TB, one decimal above bytes (1536 gives "1.5KB"). */
    public static String formatTraffic(long bytes) {
        double value = bytes;
        int unit = 0;
        // Division stops at TB. For example, 1536 divides once, giving 1.5 with unit 1, and
        // anything of 1024 TB or more stays in TB.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.ROOT keeps "." as the decimal sign. Counts below 1024 print as whole numbers, for
        // example "512B".
        return unit == 0 ? bytes + UNITS[0] : String.format(Locale.ROOT, "%.1f%s", value, UNITS[unit]);
    }
}
