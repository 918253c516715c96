package com.zalrefen.songs.ikhits;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks up the labels of the activities named in the activity_000_classes array.
 */
final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * Returns the label of the activity at the given index of the array, or the empty string when
     * the index names none.
     */
    static String getTitle(Context context, int index) {
        final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        final PackageManager manager = context.getPackageManager();
        try {
            // The array holds class names relative to the app's package, e.g. "Audio597016"
            // becomes the package name plus ".Audio597016".
            final ComponentName component = new ComponentName(context, context.getPackageName() + "." + classes[index]);
            return manager.getActivityInfo(component, 0).loadLabel(manager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
