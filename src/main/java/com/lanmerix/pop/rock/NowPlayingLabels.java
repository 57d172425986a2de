package com.lanmerix.pop.rock;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names the screen that is playing, for the "listening to" texts.
 */
public final class NowPlayingLabels {

    private NowPlayingLabels() {
    }

    /**
     * The manifest label of the activity at index of activity_000_classes; the app's label when
     * there is no such activity.
     */
    public static String getActivityLabel(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        // An index outside the array, negative included, goes straight to the app's label.
        if (index >= 0 && index < classNames.length) {
            try {
                // The array holds names relative to the package: "Main" becomes the package name
                // plus ".Main".
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Fall through to the app's label.
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
