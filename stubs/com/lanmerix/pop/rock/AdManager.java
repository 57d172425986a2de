// Stand-in for the ad service: loads no ads and leaves the ad layout empty.
package com.lanmerix.pop.rock;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The ad service's entry points, doing nothing.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load a content ad into the layout; loads none. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would refresh ads after the activity restarts; does nothing. */
    public static void onActivityRestart() {
    }
}
