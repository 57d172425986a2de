// Stand-in for the support library's menu item helper (obfuscated as android.support.v4.view.g): expands and collapses an item's action view.
package android.support.v4.view;

import android.view.MenuItem;

/**
 * Shows and hides a menu item's action view (the menu gives the item collapseActionView).
 */
public final class g {

    private g() {
    }

    /** Expands the item's action view. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    /** Collapses the item's action view. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
