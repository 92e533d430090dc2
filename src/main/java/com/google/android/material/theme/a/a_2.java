package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class a_2 {

    /**
     * a() reads these by position: index 0 is android:theme and index 1 the second attribute, so
     * the order must stay as is.
     */
    private static final int[] a = {
            android.R.attr.theme, R.attr.theme
    };
    private static final int[] b_4 = {
            R.attr.materialThemeOverlay
    };

    @StyleRes
    private static int a(@NonNull Context context, AttributeSet attributeSet) {
        TypedArray themeTa = context.obtainStyledAttributes(attributeSet, a);
        int themeId = themeTa.getResourceId(0, 0);
        int app_themeId = themeTa.getResourceId(1, 0);
        themeTa.recycle();
        // android:theme wins when both are set; 0 means neither attribute is present.
        return themeId != 0 ? themeId : app_themeId;
    }

    @StyleRes
    private static int b(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        // Single-entry array, read at index 0; the default style attribute and resource let the
        // overlay come from a style as well as the layout.
        TypedArray ta = context.obtainStyledAttributes(attrs, b_4, defStyleAttr, defStyleRes);
        int overlayId = ta.getResourceId(0, 0);
        ta.recycle();
        return overlayId;
    }

    @NonNull
    public static Context c(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        int overlayId = b(context, attrs, defStyleAttr, defStyleRes);
        // When deriving the android.R.attr.theme, we should ignore theme overlays if the
        // themeOverlay and the context's themeId are equal.
        boolean hasOverlay = context instanceof ContextThemeWrapper
                && ((ContextThemeWrapper) context).getThemeResId() == overlayId;
        // Wrap only when an overlay is set and the context is not already a wrapper on that same
        // overlay, so repeated calls do not stack wrappers.
        if (overlayId != 0 && !hasOverlay) {
            Context contextThemeWrapper = new ContextThemeWrapper(context, overlayId);
            int themeId = a(context, attrs);
            if (themeId != 0) {
                // Applied after the overlay with force=true, so the view's own theme overrides
                // overlay values.
                contextThemeWrapper.getTheme().applyStyle(themeId, true);
            }
            return contextThemeWrapper;
        }
        return context;
    }
}
