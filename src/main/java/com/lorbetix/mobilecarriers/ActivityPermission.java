/*
 * Each of the three access buttons is shown only when its boolean extra is true, and all buttons
 * share this activity as click listener, branching on view id. Phone and location go through the
 * runtime permission dialog, and a grant hides that button in onRequestPermissionsResult. Overlay
 * opens the system settings page for this package. The continue button, as any other clicked view,
 * finishes and calls the static listener.
 */
package com.lorbetix.mobilecarriers;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Shows the accesses that the extras say are missing (phone state, location, drawing over other
 * apps), asks for each on a tap, and on continuing hands over to the remote config check.
 */
public class ActivityPermission extends AppCompatActivity implements View.OnClickListener {

    public interface StartFirebaseChecking {
        void startFirebaseChecking();
    }

    /**
     * Static so the listener registered through the one-argument constructor survives the system
     * creating the activity through the no-argument one.
     */
    private static StartFirebaseChecking startFirebaseChecking;
    // Request codes must fit in 16 bits, so they stand for the buttons instead of their view ids.
    private static final int REQUEST_PHONE = 1;
    /**
     * In onRequestPermissionsResult any code other than REQUEST_PHONE is read as the location
     * button.
     */
    private static final int REQUEST_LOCATION = 2;

    public ActivityPermission() {
    }

    public ActivityPermission(StartFirebaseChecking listener) {
        startFirebaseChecking = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(Functions.getMyTheme(this));
        setContentView(R.layout.activity_permission);
        Intent intent = getIntent();
        // The extras are keyed by the permission name constants; an absent extra reads as false
        // and hides the button.
        show(R.id.btnPermissionPhone, intent.getBooleanExtra(ActivityMainDrawer.PERMISSION_PHONE_STATE, false));
        show(R.id.btnPermissionLocation, intent.getBooleanExtra(ActivityMainDrawer.PERMISSION_LOCATION_ACCESS, false));
        show(R.id.btnPermissionOverlay, intent.getBooleanExtra(ActivityMainDrawer.PERMISSION_OVERLAY_ACCESS, false));
        findViewById(R.id.btnPermissionContinue).setOnClickListener(this);
    }

    private void show(int id, boolean missing) {
        View button = findViewById(id);
        button.setVisibility(missing ? View.VISIBLE : View.GONE);
        // The listener is set on hidden buttons too; gone views receive no taps.
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnPermissionPhone) {
            ActivityCompat.requestPermissions(this, new String[]{ActivityMainDrawer.PERMISSION_PHONE_STATE}, REQUEST_PHONE);
        } else if (id == R.id.btnPermissionLocation) {
            ActivityCompat.requestPermissions(this, new String[]{ActivityMainDrawer.PERMISSION_LOCATION_ACCESS}, REQUEST_LOCATION);
        } else if (id == R.id.btnPermissionOverlay) {
            // Below Android M this tap does nothing, since the overlay settings action exists from
            // that level on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            }
        } else {
            finish();
            if (startFirebaseChecking != null) startFirebaseChecking.startFirebaseChecking();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read because each request asks for one permission; a denial or
        // an empty result from a cancelled dialog leaves the button visible.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            findViewById(requestCode == REQUEST_PHONE ? R.id.btnPermissionPhone : R.id.btnPermissionLocation).setVisibility(View.GONE);
        }
    }
}
