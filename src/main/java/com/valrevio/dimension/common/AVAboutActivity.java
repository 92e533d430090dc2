/*
 * Builds one centered TextView holding the app label, followed by a newline and the version name
 * when the package manager finds this package.
 */
package com.valrevio.dimension.common;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valrevio.dimension.log.Logger;

/**
 * Shows the application's name and version.
 */
public class AVAboutActivity extends AppCompatActivity {

    private static final String TAG = "AV/AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = getApplicationInfo().loadLabel(getPackageManager()).toString();
        try {
            // On NameNotFoundException the error is logged and the screen shows the label alone,
            // with no trailing newline.
            text += "\n" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException(TAG, e);
        }
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setText(text);
        setContentView(textView);
    }
}
