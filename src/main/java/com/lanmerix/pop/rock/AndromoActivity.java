package com.lanmerix.pop.rock;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * Base of the app's screens: sets the content view, makes the layout's toolbar the action bar and
 * hands the toolbar colours to the subclass once its onCreate has run.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Sets the screen's layout; called from onCreate before the subclass's own onCreate code runs.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The class names (relative to the package) of the activities that may be this one's parent.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes in first, because the toolbar lookup below only finds views once the
        // content view is set.
        setContentView();
        if (isToolbarEnabled()) {
            // The layout may have no toolbar; then no action bar is set and the screen keeps its
            // window default.
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
                ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    // The Up arrow shows only when isParentReachable says there is a parent to
                    // return to.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so the views it inflated (the music controls) exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        // A resource id of 0 means the theme sets no toolbar_theme. Then -1 is passed as the text
        // colour, which as a colour int is also opaque white, 0xFFFFFFFF.
        int textColor = toolbarTheme != 0 ? ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme)) : -1;
        onToolbarSwatchReady(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary), textColor);
    }

    /**
     * Called once after onCreate with the toolbar's background colour and its text colour.
     */
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Subclasses override onRetainCustomNonConfigurationInstance; this only forwards to it.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Tells whether an activity has a parent to go up to.
     */
    public static class ParentReachability {

        /**
         * True only when the parent list names some class other than the activity's own.
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            String ownName = activity.getClass().getName();
            String prefix = activity.getPackageName() + ".";
            // The first name that differs from the activity's own returns true. An empty array
            // gives false. Example: for own class "com.lanmerix.pop.rock.A" and names {"A", "B"},
            // "B" makes it reachable.
            for (String name : activity.getParentClassNamesArray()) {
                if (!ownName.equals(prefix + name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
