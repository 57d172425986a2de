package com.lanmerix.pop.rock;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour the theme gives the attribute, 0 when it gives none.
     */
    public static int getColorFromAttr(Context context, int attr) {
        // A one-attribute array, so index 0 is that attribute. The TypedArray is recycled right
        // after it is read.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /**
     * The resource (a style, say) the theme gives the attribute, 0 when it gives none.
     */
    public static int getResourceIdFromAttr(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /**
     * Inflation and attribute lookups through the returned context use the given theme.
     */
    public static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getTextColor(Context context) {
        return getColorFromAttr(context, android.R.attr.textColorPrimary);
    }

    /**
     * The active colour dimmed by the theme's disabled alpha.
     */
    public static int getInactiveColor(Context context, int activeColor) {
        TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // 0.5 when the theme does not define disabledAlpha.
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // Only alpha changes, and RGB is kept. Opaque 255 at alpha 0.5 gives round(127.5) = 128.
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor),
                Color.green(activeColor), Color.blue(activeColor));
    }
}
