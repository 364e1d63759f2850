/*
 * Shows the app icon as the activity's only view. It reads nothing from the intent that started
 * it, including the deep-link data the notification tests expect on it.
 */
package com.obvizo.v2.core.common.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.obvizo.toutousch.R;

/**
 * The app's launcher activity, which shows its icon. The notification opens it with a deep link.
 */
public class SplashscreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.icon);
        setContentView(icon);
    }
}
