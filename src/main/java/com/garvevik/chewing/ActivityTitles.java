package com.garvevik.chewing;

import android.content.Context;
import android.content.res.Resources;

/**
 * Screens are keyed by their index in R.array.activity_000_classes, so reordering the array
 * changes which title each screen gets.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title of the screen at activityIndex in R.array.activity_000_classes: the string
     * resource "<entry>_activity_title". An index outside the array (Audio95254 keeps -1 when its
     * class is not listed) or a missing string gives the app's label.
     */
    public static String getTitle(final Context context, final int activityIndex) {
        final Resources resources = context.getResources();
        final String[] activityClasses = resources.getStringArray(R.array.activity_000_classes);
        if (activityIndex >= 0 && activityIndex < activityClasses.length) {
            // The string is looked up by name at run time: an entry "x" needs a string resource
            // named "x_activity_title". getIdentifier gives 0 when there is none.
            final int titleId = resources.getIdentifier(activityClasses[activityIndex] + "_activity_title",
                "string", context.getPackageName());
            if (titleId != 0) {
                return resources.getString(titleId);
            }
        }
        // This is the label of the application in the manifest.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
