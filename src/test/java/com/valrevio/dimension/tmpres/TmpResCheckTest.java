package com.valrevio.dimension.tmpres;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.valrevio.dimension.R;
import com.valrevio.dimension.dialog.*;
import com.valrevio.dimension.handset.AVHandsetPreferenceActivity;
import com.valrevio.dimension.player.Player;
import com.valrevio.dimension.widget.AVRadioGridGroup;
import com.valrevio.dimension.widget.DiMENumberPickerPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TmpResCheckTest {
    static List<String> calls = new ArrayList<>();
    static Player player() {
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[]{Player.class}, (p, m, a) -> {
            calls.add(m.getName() + (a == null ? "" : java.util.Arrays.toString(a)));
            Class<?> r = m.getReturnType();
            if (r == int.class) return 2; if (r == long.class) return 0L; if (r == boolean.class) return false;
            if (r == double.class) return 1.0; if (r == String.class) return "eng";
            return null;
        });
    }

    @Test
    public void allLayoutsAndScreens() throws Exception {
        AVHandsetPreferenceActivity act = Robolectric.buildActivity(AVHandsetPreferenceActivity.class).setup().get();
        for (Field f : R.layout.class.getFields()) {
            String n = f.getName();
            if (n.startsWith("zz_tmp")) { System.out.println("-- " + n); act.getLayoutInflater().inflate(f.getInt(null), new FrameLayout(act), false); System.out.println("-- end " + n); continue; }
        }
        for (Field f : R.layout.class.getFields()) {
            String n = f.getName();
            if (n.startsWith("zz_tmp")) { System.out.println("-- " + n); act.getLayoutInflater().inflate(f.getInt(null), new FrameLayout(act), false); System.out.println("-- end " + n); continue; }
            if (!(n.startsWith("activity_") || n.startsWith("dialog_") || n.startsWith("fragment_av") || n.matches("avseekbar|dime_number_picker|exclude_folder_item_details|home_item_layout|lan_.*|single_item_.*|text_view_single_item.*|url_input|video_grid_layout|video_item_container|video_list_layout"))) continue;
            try {
                View v = act.getLayoutInflater().inflate(f.getInt(null), new FrameLayout(act), false);
                System.out.println("OK layout " + n + " root=" + v.getClass().getSimpleName());
            } catch (Throwable t) { t.printStackTrace(); fail(n + ": " + t); }
        }
        for (Field f : R.mipmap.class.getFields()) {
            assertNotNull(f.getName(), BitmapFactory.decodeResource(act.getResources(), f.getInt(null)));
        }
        Player pl = player();
        for (int type : new int[]{0, 1, 2, 3, 4, 5, 6, 7}) {
            DialogBaseView d = DialogManager.getDialog(type, act);
            d.setActivity(act); d.setPlayer(pl);
            if (type != 6) d.show();
            System.out.println("OK dialog " + type + " " + d.getClass().getSimpleName());
        }
        MessageBoxDialog mb = (MessageBoxDialog) DialogManager.getDialog(11, act.getApplicationContext());
        mb.show();
        new GestureInfoDialog(act.getApplicationContext()).showGesture(GestureInfoDialog.GestureType.VOLUME, "50");
        // MVC
        MvcOptionsDialog mvc = (MvcOptionsDialog) DialogManager.getDialog(2, act);
        AVRadioGridGroup in = mvc.findViewById(R.id.rdGroupInput);
        AVRadioGridGroup out = mvc.findViewById(R.id.rdGroupOutput);
        int checked = 0;
        for (int i = 0; i < in.getChildCount(); i++) if (((AppCompatRadioButton) in.getChildAt(i)).isChecked()) { checked++; assertEquals("4", in.getChildAt(i).getTag()); }
        for (int i = 0; i < out.getChildCount(); i++) if (((AppCompatRadioButton) out.getChildAt(i)).isChecked()) { checked++; assertEquals("1", out.getChildAt(i).getTag()); }
        assertEquals(2, checked);
        calls.clear();
        in.getChildAt(1).performClick();
        System.out.println("MVC click calls " + calls);
        assertTrue(calls.toString(), calls.contains("SetMVCInput[3]"));
        System.out.println("playback menu " + java.util.Arrays.toString(act.getResources().getStringArray(R.array.playback_menu)));
        // Button types in dialogs
        PlaybackRateDialog rate = (PlaybackRateDialog) DialogManager.getDialog(4, act);
        System.out.println("rate button " + rate.findViewById(R.id.btn_tv_playback_rate_done).getClass());

        // Settings
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat sf = (PreferenceFragmentCompat) act.getSupportFragmentManager().findFragmentById(R.id.settings_fragment_container);
        Preference font = sf.findPreference("sub_font_size");
        assertTrue(font instanceof DiMENumberPickerPreference);
        DiMENumberPickerPreference np = (DiMENumberPickerPreference) font;
        System.out.println("font min/max/def " + np.getMinValue() + "/" + np.getMaxValue() + "/" + np.getDefaultValue() + " summary=" + np.getSummary());
        font.performClick();
        ShadowLooper.idleMainLooper();
        System.out.println("fragments after font click: " + act.getSupportFragmentManager().getFragments());
        Preference theme = sf.findPreference("com.avplayer.theme");
        System.out.println("theme summary " + theme.getSummary());
        for (int i = 0; i < sf.getPreferenceScreen().getPreferenceCount(); i++) {
            Preference p = sf.getPreferenceScreen().getPreference(i);
            if (p.getIntent() != null) {
                p.performClick();
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                System.out.println("intent pref " + p.getTitle() + " -> " + (next == null ? null : next.getComponent()));
                assertNotNull(next);
                Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup();
            }
        }
        sf.findPreference("pref_network_category").performClick();
        ShadowLooper.idleMainLooper();
        Fragment nf = act.getSupportFragmentManager().findFragmentById(R.id.settings_fragment_container);
        System.out.println("after network click: " + nf + " title=" + act.getSupportActionBar().getTitle());
        Preference speed = ((PreferenceFragmentCompat) nf).findPreference("network_speed");
        System.out.println("speed " + ((DiMENumberPickerPreference) speed).getDefaultValue());
        speed.performClick();
        ShadowLooper.idleMainLooper();
        act.onBackPressed();
        ShadowLooper.idleMainLooper();
        act.getSupportFragmentManager().popBackStackImmediate();
        sf = (PreferenceFragmentCompat) act.getSupportFragmentManager().findFragmentById(R.id.settings_fragment_container);
        sf.findPreference("pref_video_playback_category").performClick();
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat vf = (PreferenceFragmentCompat) act.getSupportFragmentManager().findFragmentById(R.id.settings_fragment_container);
        System.out.println("video pref: " + vf + " title=" + act.getSupportActionBar().getTitle() + " gesture_seek=" + vf.findPreference("gesture_seek"));
    }
}
