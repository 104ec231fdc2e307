/*
 * Shows the intro layout; both the done button and Back store the first-run flag as the string
 * "false" in the private preferences, close the screen, then run the permission callback if one
 * was registered. The callback is static, so one set through the one-argument constructor is still
 * there when the system builds the activity with the no-argument one.
 */
package com.lorbetix.mobilecarriers;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The first-run introduction. Ending it marks the first run as done and hands over to the
 * permission check of the screen that opened it.
 */
public class ActivityIntro extends AppCompatActivity {

    public interface RunPermissionsEvent {
        void check_permissions();
    }

    /**
     * Shared by all instances; while it is null, done skips the handoff.
     */
    private static RunPermissionsEvent runPermissionsEvent;

    public ActivityIntro() {
    }

    public ActivityIntro(RunPermissionsEvent event) {
        runPermissionsEvent = event;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(Functions.getMyTheme(this));
        setContentView(R.layout.activity_intro);
        findViewById(R.id.btnIntroDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
    }

    @Override
    public void onBackPressed() {
        done();
    }

    private void done() {
        getSharedPreferences(ActivityMainDrawer.PRIVATE_PREF, Context.MODE_PRIVATE).edit()
                .putString(ActivityMainDrawer.PREF_USER_FIRST_TIME, "false").apply();
        finish();
        if (runPermissionsEvent != null) runPermissionsEvent.check_permissions();
    }
}
