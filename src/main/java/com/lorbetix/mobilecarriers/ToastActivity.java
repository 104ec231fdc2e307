/*
 * Shows the welcome message card by starting MyServiceCardView. On Android 6.0 and later it first
 * checks that the app may draw over other apps. onCreate reads an optional CALL flag and then
 * calls SHOW_WITH_CHECK_PERMISSON. With permission, or on older versions, the service is started
 * and the activity finishes. Without it, a dialog the user cannot dismiss offers the overlay
 * settings screen. Any button in that dialog finishes the activity without showing the message.
 */
package com.lorbetix.mobilecarriers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.Window;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class ToastActivity extends Activity {

    private static SharedPreferences prefs;

    boolean call;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(Functions.getMyTheme(this));

        Bundle extras = getIntent().getExtras();

        // getExtras returns null when the intent has no extras; the exception that follows falls
        // back to false.
        try {
            call = extras.getBoolean("CALL");
        } catch (Exception ignored) {
            call = false;
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        SHOW_WITH_CHECK_PERMISSON();
    }

    private void SHOW_WITH_CHECK_PERMISSON() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            show_message_marshmallow();
        else {
            show_message();
            finish();
        }
    }

    private void show_message() {

        // The number is empty. SHOW_BUTTONS comes from the default preferences' "ask" key and is
        // false when unset.
        startService(new Intent(ToastActivity.this, MyServiceCardView.class)
                        .putExtra("INFO", getResources().getString(R.string.welcome_message))
                        .putExtra("CALL", call)
                        .putExtra("NUMBER", "")
                        .putExtra("SHOW_BUTTONS", prefs.getBoolean("ask", false))
        );
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void show_message_marshmallow() {

        // Granting access in settings does not show the message now; it shows only on a later
        // launch that passes this check.
        if (!Settings.canDrawOverlays(this))
            new MaterialDialog.Builder(this)
                    .content(getString(R.string.access_overlay_for_overshowing))
                    .positiveText(R.string.allow)
                    .negativeText(R.string.cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        }
                    }).onAny(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    // onAny fires after onPositive too, so the activity closes right after the
                    // settings screen is opened.
                    finish();
                }
            }).cancelable(false).show();
        else {
            show_message();
            finish();
        }
    }
}
