/*
 * Shows a status screen that reports, from a stored "WORKING" flag, whether something works: a
 * dark green check icon and OK text when the flag is true, otherwise a red attention icon and
 * warning text. Both flags come from the private "PREFERENCE" SharedPreferences, and a missing key
 * reads as false. The up arrow in the toolbar closes the screen.
 */
package com.lorbetix.mobilecarriers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.pixeden_7_stroke_typeface_library.Pixeden7Stroke;

public class ActivityWorkingNotification extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the inflated views take its styling.
        setTheme(Functions.getMyTheme(this));
        setContentView(R.layout.activity_working_notification);

        SharedPreferences mPreferences = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        Toolbar toolbar = findViewById(R.id.toolbar_elevated);
        boolean darkTheme = mPreferences.getBoolean("theme", false);
        // Only the light theme switches the toolbar's overflow popup to the light style; the dark
        // theme keeps the layout's default.
        if (!darkTheme) toolbar.setPopupTheme(R.style.PopupMenuLight);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A missing key yields false, so the red warning state is the default.
        boolean working = mPreferences.getBoolean("WORKING", false);

        ImageView ivNotificationIcon = findViewById(R.id.warrning_image);
        TextView tvNotification = findViewById(R.id.notification_colored_text);
        TextView tvNotificationDescription = findViewById(R.id.notification_description);
        String notificationDescription = getString(R.string.warning_description);
        tvNotificationDescription.setText(notificationDescription);

        IconicsDrawable icon = new IconicsDrawable(this);

        // The icon size is the same 54dp in both branches; only the glyph, colour and text differ.
        if (working) {
            icon.icon(Pixeden7Stroke.Icon.pe7_7s_check)
                    .color(Color.parseColor("#006400"))
                    .sizeDp(54);
            tvNotification.setTextColor(Color.parseColor("#006400"));
            tvNotification.setText(getString(R.string.warning_ok));
        } else {
            icon.icon(Pixeden7Stroke.Icon.pe7_7s_attention)
                    .color(Color.RED)
                    .sizeDp(54);
            tvNotification.setTextColor(Color.RED);
            tvNotification.setText(getString(R.string.warning));
        }

        ivNotificationIcon.setImageDrawable(icon);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishes the activity and reverses any shared-element transition instead of
                // navigating to a parent.
                supportFinishAfterTransition();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

}
