/*
 * Static helpers that read a context's theme: resource ids and colours of attributes, the primary
 * text colour, and a colour faded by the disabled alpha. getThemedContext wraps a context in
 * another theme.
 */
package com.tordenor.hoteltransylvania33song;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute points at, or 0 when it does not resolve to a resource.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so chains of references are followed to the final value; resourceId
        // stays 0 when that value is a literal.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colour a theme attribute gives, whether it holds a colour or a colour resource. 0 when
     * it does not resolve.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A reference to a colour resource is loaded through ContextCompat; a literal colour is
        // already packed as ARGB in value.data.
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }

    static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The primary text colour of the context's theme.
     */
    static int getTextColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.BLACK);
        // TypedArray instances are pooled, so each one is recycled as soon as its value has been
        // read.
        a.recycle();
        return color;
    }

    /**
     * The colour with the theme's disabled alpha applied. Example: opaque white with a disabled
     * alpha of 0.5 gives 0x80FFFFFF.
     */
    static int getInactiveColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // setAlphaComponent replaces the colour's alpha rather than scaling it, so a
        // half-transparent input still comes out at exactly the disabled alpha.
        return ColorUtils.setAlphaComponent(color, Math.round(alpha * 255));
    }
}
