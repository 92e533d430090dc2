package com.google.android.material.theme.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeOverlayTest {
    @Test
    public void wrapsOnlyWhenAnOverlayIsSetAndNotAlreadyApplied() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents);
        Context wrapped = a_2.c(context, null, 0, R.style.Widget_MaterialComponents_BottomAppBar_Colored);
        assertNotSame(context, wrapped);
        assertEquals(R.style.ThemeOverlay_MaterialComponents_BottomAppBar_Primary, ((ContextThemeWrapper) wrapped).getThemeResId());

        assertSame(context, a_2.c(context, null, 0, 0));
        assertSame(wrapped, a_2.c(wrapped, null, 0, R.style.Widget_MaterialComponents_BottomAppBar_Colored));
    }
}
