/*
 * Runs the app's main screen: a side drawer whose items open other screens, store switch states in
 * shared preferences and turn a background tracking service on or off. onCreate applies the theme,
 * adds a banner, builds the drawer, then shows the intro screen on first run or otherwise checks
 * permissions; with every permission present it fetches remote config, copies its values into the
 * same preferences file and validates two services. The fetched database version decides whether a
 * toolbar update action appears. Choosing it requests storage access, downloads a zip through
 * DownloadManager, and a broadcast receiver hands the file to a background task that unpacks it
 * over the database and asks the content provider to reload. KEY_WORD records which permission
 * request is pending so the permission callbacks know whether to download or to start tracking.
 */
package com.lorbetix.mobilecarriers;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fastaccess.permission.base.PermissionHelper;
import com.fastaccess.permission.base.callback.OnPermissionCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.interfaces.OnCheckedChangeListener;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.SwitchDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Besides being the activity, this class is the permission helper's callback target and implements
 * the two hooks the intro and permission screens declare, startFirebaseChecking and
 * check_permissions, both overridden below.
 */
public class ActivityMainDrawer extends AppCompatActivity implements
    OnPermissionCallback,
    ActivityPermission.StartFirebaseChecking,
    ActivityIntro.RunPermissionsEvent {

  /**
   * The value is stored as a string and parsed with Boolean.valueOf, and the default is "true", so
   * a missing value or any case of "true" counts as a first run and anything else does not.
   */
  public static final String PREF_USER_FIRST_TIME = "user_first_time_with_new_obletia";
  public static final String THEME = "theme";
  /**
   * Name of the shared preferences file that holds every key used in this class, including the
   * skip flags of the two device-maker dialogs.
   */
  public static final String PRIVATE_PREF = "PREFERENCE";
  public static final String WORKING = "WORKING";
  public static final String BLACK_LIST_ENABLED = "black_list_enabled";
  /**
   * Preference key for whether tracking is switched on; sendStart writes it and onCreate, the
   * drawer and the fetch callback read it.
   */
  public static String OBLETIA_LOCATION = "OBLETIA_LOCATION";
  /**
   * Holds the last app version code seen; is_first_time_or_updated and is_updated raise it to
   * BuildConfig.VERSION_CODE.
   */
  private static final String VERSION_KEY = "version_number";

  final static String PERMISSION_LOCATION_ACCESS = Manifest.permission.ACCESS_COARSE_LOCATION;
  final static String PERMISSION_PHONE_STATE = Manifest.permission.READ_PHONE_STATE;
  /**
   * Not a platform permission name; it serves as an intent extra key telling the permission screen
   * that the draw-over-other-apps grant is missing.
   */
  final static String PERMISSION_OVERLAY_ACCESS = "OVERLAY_ACCESS";
  final String PERMISSION_WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
  /**
   * When true, remote config is built in developer mode and fetchConfig then uses a cache
   * expiration of 0 instead of 3600 seconds.
   */
  public static boolean DEVELOPER_MODE = false;
  /**
   * Static, so a value fetched by one instance stays visible to later ones; it is -1 until the
   * fetch callback sets it, and update_db stores it as the new local database version after a
   * successful update.
   */
  public static int server_version = -1;
  /**
   * Kept from onCreateOptionsMenu so update_db can hide the update action once the new database is
   * in place.
   */
  private Menu _menu;
  private Drawer drawer = null;
  SharedPreferences prefs;
  private FirebaseRemoteConfig mFirebaseRemoteConfig;
  /**
   * Set by getDb and cleared in update_db.onPostExecute; while it is null the completion receiver
   * returns without querying.
   */
  DownloadManager manager;
  /**
   * Set only by tapping the tracking item while tracking is off and never reset, so every later
   * successful start_obletia_service call in this instance also opens the map screen.
   */
  boolean openMap = false;
  private PermissionHelper permissionHelper;
  /**
   * The permission most recently requested by this activity; start_event and onPermissionDeclined
   * compare it with the permission constants, and while it is empty neither the download nor the
   * tracking start runs.
   */
  String KEY_WORD = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set after super.onCreate but before setContentView so the layout inflates with the theme
    // chosen by the THEME switch.
    setTheme(Functions.getMyTheme(this));
    setContentView(R.layout.activity_main_drawer);
    addAD();
    // The helper reports results to this activity through the OnPermissionCallback methods below.
    permissionHelper = PermissionHelper.getInstance(this);

    // prefs has to be ready before setDrawer, which reads the initial state of each switch from
    // it.
    prefs = getSharedPreferences(PRIVATE_PREF, Context.MODE_PRIVATE);
    Toolbar toolbar = findViewById(R.id.toolbar_elevated);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(R.string.app_name);
    }
    // The drawer has to be built before the check below, because setSwitchObletia looks up drawer
    // item 90 and would find nothing without it.
    setDrawer(toolbar, savedInstanceState);
    // Tracking marked on while location or phone-state permission has since been revoked: STOP is
    // sent, the stored flag set false and the switch unchecked so drawer and service agree.
    if (prefs.getBoolean(OBLETIA_LOCATION, false)) {
      if (!permissionHelper.isPermissionGranted(PERMISSION_LOCATION_ACCESS)
          || !permissionHelper.isPermissionGranted(PERMISSION_PHONE_STATE)) {
        sendStart(false);
        setSwitchObletia(false);
      }
    }
    // First run goes to the intro screen; otherwise the permission check runs and, with nothing
    // missing, the remote config fetch. The two device-maker dialogs are checked after that.
    is_first_time_or_updated();
    checkIsHuawei();
    checkIsXiaomi();
  }

  @Override
  public void startFirebaseChecking() {
    // Remote config setup runs off the main thread, while the fetch result arrives through the
    // listener registered in fetchConfig.
    new startFirebaseAndValidateObletiaService().execute();
  }

  /**
   * Gives anonymous listeners a short way to reach the activity, since this inside them refers to
   * the listener object.
   */
  private Context context() {
    return ActivityMainDrawer.this;
  }

  private void setDrawer(Toolbar toolbar, Bundle savedInstanceState) {
    // Each switch starts from its stored preference. Identifiers matter later: 90 is the tracking
    // switch, 112 the working switch, 15 the version line, and 50 and 100 are removed after
    // building; clicks are routed by displayed name, not identifier.
    drawer = new DrawerBuilder()
        .withActivity(ActivityMainDrawer.this)
        .withToolbar(toolbar)
        .withTranslucentStatusBar(false)
        .withDisplayBelowStatusBar(false)
        .withSelectedItem(-1)
        .addDrawerItems(
            new PrimaryDrawerItem().withName(R.string.menu_main_search).withIcon(FontAwesome.Icon.faw_search)
                .withIdentifier(10),
            new PrimaryDrawerItem().withName(R.string.menu_search_contacts)
                .withIcon(FontAwesome.Icon.faw_users).withIdentifier(20),
            new PrimaryDrawerItem().withName(R.string.menu_search_calls).withIcon(FontAwesome.Icon.faw_phone)
                .withIdentifier(30),
            new PrimaryDrawerItem().withName(R.string.menu_search_sms).withIcon(FontAwesome.Icon.faw_paper_plane_o)
                .withIdentifier(40),
            new DividerDrawerItem(),
            new PrimaryDrawerItem().withName(R.string.menu_bdpn)
                .withIcon(FontAwesome.Icon.faw_user_secret).withIdentifier(50),
            new PrimaryDrawerItem().withName(R.string.menu_statistic)
                .withIcon(FontAwesome.Icon.faw_pie_chart).withIdentifier(60),
            new SwitchDrawerItem().withName(R.string.menu_black_list)
                .withIcon(GoogleMaterial.Icon.gmd_verified_user)
                .withChecked(prefs.getBoolean(BLACK_LIST_ENABLED, false))
                .withOnCheckedChangeListener(new OnCheckedChangeListener() {
                  @Override
                  public void onCheckedChanged(IDrawerItem drawerItem, CompoundButton buttonView, boolean isChecked) {
                    // Only the BLACK_LIST_ENABLED preference changes here; opening the blocker
                    // screen is handled by the click listener when the row is tapped.
                    if (isChecked) {
                      prefs.edit().putBoolean(BLACK_LIST_ENABLED, true).apply();
                    } else {
                      prefs.edit().putBoolean(BLACK_LIST_ENABLED, false).apply();
                    }
                  }
                }).withIdentifier(80),
            new SwitchDrawerItem().withName(R.string.menu_obletia)
                .withIcon(CommunityMaterial.Icon.cmd_map)
                .withChecked(prefs.getBoolean(OBLETIA_LOCATION, false))
                .withOnCheckedChangeListener(new OnCheckedChangeListener() {
                  @Override
                  public void onCheckedChanged(IDrawerItem drawerItem, CompoundButton compoundButton,
                      boolean isChecked) {
                    // Going through start_obletia_service with need_send true makes it request
                    // whichever of the two permissions is missing; the switch turns on only once
                    // both are granted.
                    if (isChecked) {
                      start_obletia_service(true);
                    }
                    if (!isChecked) {
                      // While the remote ENABLED_OBLETIA flag is true, switching off is refused: the
                      // dialog offers the other app and the switch is put back to checked.
                      if (prefs.getBoolean(getString(R.string.ENABLED_OBLETIA), false)) {
                        new MaterialDialog.Builder(context())
                            .content(getString(R.string.can_not_switch_off_obletia_service))
                            .positiveText(R.string.menu_pro_version)
                            .negativeText(R.string.no_need)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                              @Override
                              public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=com.example.mobilecarrierspro"));
                                startActivity(intent);
                              }
                            }).show();
                        // Re-checks the switch right after the dialog opens; sendStart is not
                        // called, so the stored flag and the service keep running as before.
                        setSwitchObletia(true);
                      } else {
                        // With the remote flag false the switch-off is accepted: the stored flag
                        // goes false and the service gets STOP.
                        stop_service();
                      }
                    }
                  }
                }).withIdentifier(90),
            new DividerDrawerItem(),
            new ExpandableDrawerItem().withName(R.string.menu_settings)
                .withIcon(GoogleMaterial.Icon.gmd_settings).withIdentifier(100).withSelectable(false)
                .withSubItems(
                    new SecondaryDrawerItem().withName(R.string.menu_settings_need_to_show)
                        .withLevel(2).withIcon(FontAwesome.Icon.faw_eye),
                    new SecondaryDrawerItem().withName(R.string.menu_settings_look).withLevel(2)
                        .withIcon(FontAwesome.Icon.faw_picture_o),
                    new SecondaryDrawerItem().withName(R.string.menu_settings_accept_call)
                        .withLevel(2).withIcon(FontAwesome.Icon.faw_check_square_o),
                    new SecondaryDrawerItem().withName(R.string.menu_settings_short_numbers)
                        .withLevel(2).withIcon(FontAwesome.Icon.faw_compress),
                    new SecondaryDrawerItem().withName(R.string.menu_settings_add_info).withLevel(2)
                        .withIcon(FontAwesome.Icon.faw_list_alt),
                    new SecondaryDrawerItem().withName(R.string.menu_settings_mnp).withLevel(2)
                        .withIcon(FontAwesome.Icon.faw_cogs)),
            new ExpandableDrawerItem().withName(R.string.menu_settings)
                .withIcon(GoogleMaterial.Icon.gmd_settings).withIdentifier(101).withSelectable(false)
                .withSubItems(
                    new SecondaryDrawerItem().withName(R.string.menu_settings_need_to_show)
                        .withLevel(2).withIcon(FontAwesome.Icon.faw_eye),
                    new SecondaryDrawerItem().withName(R.string.menu_settings_look).withLevel(2)
                        .withIcon(FontAwesome.Icon.faw_picture_o),
                    new SecondaryDrawerItem().withName(R.string.menu_settings_accept_call)
                        .withLevel(2).withIcon(FontAwesome.Icon.faw_check_square_o),
                    new SecondaryDrawerItem().withName(R.string.menu_settings_short_numbers)
                        .withLevel(2).withIcon(FontAwesome.Icon.faw_compress),
                    new SecondaryDrawerItem().withName(R.string.menu_settings_add_info).withLevel(2)
                        .withIcon(FontAwesome.Icon.faw_list_alt)),
            new SwitchDrawerItem().withName(R.string.menu_theme).withIcon(GoogleMaterial.Icon.gmd_palette)
                .withChecked(prefs.getBoolean(THEME, false)).withIdentifier(110)
                .withOnCheckedChangeListener(new OnCheckedChangeListener() {
                  @Override
                  public void onCheckedChanged(IDrawerItem drawerItem, CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                      prefs.edit().putBoolean(THEME, true).apply();
                    } else {
                      prefs.edit().putBoolean(THEME, false).apply();
                    }
                    // Relaunching the same intent after finish makes onCreate run again, where
                    // setTheme picks up the new THEME value.
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                  }
                }),
            new SwitchDrawerItem().withName(getString(R.string.menu_working_notification)).withIcon(
                GoogleMaterial.Icon.gmd_all_inclusive).withChecked(prefs.getBoolean(WORKING, false))
                .withIdentifier(112).withOnCheckedChangeListener(
                new OnCheckedChangeListener() {

                  @Override
                  public void onCheckedChanged(IDrawerItem drawerItem, CompoundButton buttonView,
                      boolean isChecked) {
                    // The stored WORKING value changes first, then setWorkingSwitch starts
                    // ServiceOfWorking in both the on and the off case.
                    if (isChecked) {
                      prefs.edit().putBoolean(WORKING, true).apply();
                    } else {
                      prefs.edit().putBoolean(WORKING, false).apply();
                    }
                    setWorkingSwitch(isChecked);
                  }
                }),
            new DividerDrawerItem().withIdentifier(115),
            new PrimaryDrawerItem().withName(R.string.menu_pro_version)
                .withIcon(FontAwesome.Icon.faw_bookmark_o)
                .withIconColor(ContextCompat.getColor(ActivityMainDrawer.this, R.color.accent))
                .withIdentifier(150),
            new SectionDrawerItem().withName(getString(R.string.version_app)
                + " 1.73." + String.valueOf(BuildConfig.VERSION_CODE) + "\t " +
                getString(R.string.version_bd) + " " + getCurrendDbVer()).withIdentifier(15)
        )
        .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
          @Override
          public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
            // Routing compares the item's displayed text with string resources, so two items whose
            // labels resolve to the same text open the same screen; this is how both settings
            // groups share their targets.
            if (drawerItem instanceof Nameable) {
              String str = ((Nameable) drawerItem).getName().getText(ActivityMainDrawer.this);
              // The checks are separate ifs rather than else-if; each runs, and one matches as
              // long as the labels differ.
              if (str.equals(getString(R.string.menu_main_search))) {
                Intent intent = new Intent(ActivityMainDrawer.this, ActivitySearch.class);
                startActivity(intent);
              }
              if (str.equals(getString(R.string.menu_search_contacts))) {
                Intent intent = new Intent(ActivityMainDrawer.this, ActivityAddressBook.class);
                startActivity(intent);
              }
              if (str.equals(getString(R.string.menu_search_calls))) {
                Intent intent = new Intent(ActivityMainDrawer.this, ActivityCallLog.class);
                startActivity(intent);
              }
              if (str.equals(getString(R.string.menu_search_sms))) {
                Intent intent = new Intent(ActivityMainDrawer.this, ActivitySmsNew.class);
                startActivity(intent);
              }
              if (str.equals(getString(R.string.menu_bdpn))) {
                Intent intent = new Intent(ActivityMainDrawer.this, ActivityCheckMnp.class);
                startActivity(intent);
              }
              if (str.equals(getString(R.string.menu_statistic))) {
                Intent intent = new Intent(ActivityMainDrawer.this, ActivityStatistic.class);
                startActivity(intent);
              }
              if (str.equals(getString(R.string.menu_black_list))) {
                Intent intent = new Intent(ActivityMainDrawer.this, ActivityBlocker.class);
                startActivity(intent);
              }
              // With tracking on, the map opens at once; otherwise openMap is set and tracking is
              // started, which opens the map as soon as both permissions are granted, either now
              // or after the permission callbacks reach start_event.
              if (str.equals(getString(R.string.menu_obletia))) {
                if (prefs.getBoolean(OBLETIA_LOCATION, false)) {
                  Intent intent = new Intent(ActivityMainDrawer.this, ActivityMapObletia.class);
                  startActivity(intent);
                } else {
                  openMap = true;
                  start_obletia_service(true);
                }
              }
              if (str.equals(getString(R.string.menu_settings_need_to_show))) {
                Intent intent = new Intent(ActivityMainDrawer.this, ActivityPreference.class);
                // Every settings sub-item opens ActivityPreference and differs only in this extra,
                // whose value is the item's own display name under the key from R.string.XML.
                intent.putExtra(getString(R.string.XML), getString(R.string.menu_settings_need_to_show));
                startActivity(intent);
              }
              if (str.equals(getString(R.string.menu_settings_look))) {
                Intent intent = new Intent(ActivityMainDrawer.this, ActivityPreference.class);
                intent.putExtra(getString(R.string.XML), getString(R.string.menu_settings_look));
                startActivity(intent);
              }
              if (str.equals(getString(R.string.menu_settings_accept_call))) {
                Intent intent = new Intent(ActivityMainDrawer.this, ActivityPreference.class);
                intent.putExtra(getString(R.string.XML), getString(R.string.menu_settings_accept_call));
                startActivity(intent);
              }
              if (str.equals(getString(R.string.menu_settings_short_numbers))) {
                Intent intent = new Intent(ActivityMainDrawer.this, ActivityPreference.class);
                intent.putExtra(getString(R.string.XML), getString(R.string.menu_settings_short_numbers));
                startActivity(intent);
              }
              if (str.equals(getString(R.string.menu_settings_add_info))) {
                Intent intent = new Intent(ActivityMainDrawer.this, ActivityPreference.class);
                intent.putExtra(getString(R.string.XML), getString(R.string.menu_settings_add_info));
                startActivity(intent);
              }
              if (str.equals(getString(R.string.menu_settings_mnp))) {
                Intent intent = new Intent(ActivityMainDrawer.this, ActivityPreference.class);
                intent.putExtra(getString(R.string.XML), getString(R.string.menu_settings_mnp));
                startActivity(intent);
              }
              if (str.equals(getString(R.string.menu_theme))) {
                // Tapping the theme row itself only clears the highlight; the theme change is left
                // to the switch's own listener.
                drawer.setSelection(-1);
              }
              if (str.equals(getString(R.string.menu_working_notification))) {
                Intent intent = new Intent(ActivityMainDrawer.this, ActivityWorkingNotification.class);
                startActivity(intent);
              }
              if (str.equals(getString(R.string.menu_pro_version))) {
                new MaterialDialog.Builder(context())
                    .title(getString(R.string.menu_pro_version))
                    .content(Functions.fromHtml(getString(R.string.about_pro)))
                    .positiveText(R.string.menu_pro_version)
                    .negativeText(R.string.no_need)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                      @Override
                      public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=com.example.mobilecarrierspro"));
                        startActivity(intent);
                      }
                    }).show();
              }
            }
            // Returning false leaves the drawer's own click handling in place after the action
            // above.
            return false;
          }
        })
        .withSavedInstance(savedInstanceState)
        .buildView();
    // Items are removed by identifier once the drawer exists; item 50, the menu_bdpn screen, stays
    // only when the current locale equals ru_RU.
    String lang = Functions.getCurrentLocale(context()).getLanguage();
    if (!lang.equals("ru") && !lang.equals("uk")) {
      drawer.removeItem(111);
      drawer.removeItem(140);
    }
    if (!Functions.getCurrentLocale(context()).equals(new Locale("ru", "RU"))) {
      drawer.removeItem(50);
    }
    // The settings group with identifier 100 is always removed, so group 101 remains and it has no
    // menu_settings_mnp sub-item.
    drawer.removeItem(100);
    ((ViewGroup) findViewById(R.id.frame_container)).addView(drawer.getSlider());
  }

  /**
   * doInBackground only configures remote config and starts the fetch; the results are handled in
   * the completion listener on the activity, and onPreExecute and onPostExecute do nothing.
   */
  private class startFirebaseAndValidateObletiaService extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
      mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
      FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
          .setDeveloperModeEnabled(DEVELOPER_MODE)
          .build();
      mFirebaseRemoteConfig.setConfigSettings(configSettings);
      // Defaults apply whenever no fetched value is active: ENABLED_OBLETIA false allows switching
      // tracking off and stops automatic starts after the first run, and VER_DB -1 keeps the
      // update action hidden against any stored version of -1 or more.
      Map<String, Object> defaultConfigMap = new HashMap<>();
      defaultConfigMap.put(getString(R.string.ENABLED_OBLETIA), false);
      defaultConfigMap.put(getString(R.string.VER_DB), -1);
      defaultConfigMap.put(getString(R.string.ENABLED_MEGAFON), true);
      defaultConfigMap.put(getString(R.string.ENABLED_MEDIA24), true);
      defaultConfigMap.put(getString(R.string.SECRET), "");
      defaultConfigMap.put(getString(R.string.CARRIER_MAPPING), "");
      defaultConfigMap.put(getString(R.string.UID), "");
      defaultConfigMap.put(getString(R.string.SLA), "");
      mFirebaseRemoteConfig.setDefaults(defaultConfigMap);
      fetchConfig();
      return null;
    }

    private void fetchConfig() {
      // Expiration is in seconds, so a cached fetch up to one hour old is reused; developer mode
      // forces a real fetch each time.
      long cacheExpiration = 3600;
      if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
        cacheExpiration = 0;
      }
      mFirebaseRemoteConfig.fetch(cacheExpiration)
          .addOnCompleteListener(ActivityMainDrawer.this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
              if (!Functions.isActivityFinishedOrDestroyed(context())) {
                // Any exception inside this block is caught and dropped, so a failure at one step
                // skips every step after it without notice.
                try {
                  // On a failed fetch nothing is activated and the getters below return the
                  // previously activated values or the defaults.
                  if (task.isSuccessful()) {
                    mFirebaseRemoteConfig.activateFetched();
                  }
                  // The copy into prefs runs whether or not the fetch succeeded, so the stored
                  // keys always hold the activated or default values after this callback.
                  SharedPreferences.Editor editor = prefs.edit();
                  editor.putBoolean(getString(R.string.ENABLED_OBLETIA),
                      mFirebaseRemoteConfig.getBoolean(getString(R.string.ENABLED_OBLETIA)));
                  editor.putBoolean(getString(R.string.ENABLED_MEGAFON),
                      mFirebaseRemoteConfig.getBoolean(getString(R.string.ENABLED_MEGAFON)));
                  editor.putBoolean(getString(R.string.ENABLED_MEDIA24),
                      mFirebaseRemoteConfig.getBoolean(getString(R.string.ENABLED_MEDIA24)));
                  editor.putString(getString(R.string.SECRET),
                      mFirebaseRemoteConfig.getString(getString(R.string.SECRET)));
                  editor.putString(getString(R.string.CARRIER_MAPPING),
                      mFirebaseRemoteConfig.getString(getString(R.string.CARRIER_MAPPING)));
                  editor.putString(getString(R.string.UID),
                      mFirebaseRemoteConfig.getString(getString(R.string.UID)));
                  editor.putString(getString(R.string.SLA),
                      mFirebaseRemoteConfig.getString(getString(R.string.SLA)));
                  editor.apply();
                  // VER_DB defaults to -1, which means the server gave no version. onPrepareOptionsMenu
                  // compares it with the stored version, which defaults to 54; for example a
                  // server value of 60 against 54 shows the update action.
                  server_version = (int) mFirebaseRemoteConfig.getLong(getString(R.string.VER_DB));
                  invalidateOptionsMenu();
                  // validate working service
                  ServiceOfWorking.validateServiceStart(ActivityMainDrawer.this);
                  // validate obletia tracking service
                  ServiceClientObletia.validateServiceStart(context());
                  // Automatic start only happens while tracking is stored as off and both
                  // permissions are already granted; need_send false below means no permission
                  // request is made from here.
                  if (!prefs.getBoolean(OBLETIA_LOCATION, false)) {
                    if (permissionHelper.isPermissionGranted(PERMISSION_LOCATION_ACCESS)
                        && permissionHelper.isPermissionGranted(PERMISSION_PHONE_STATE)) {
                      // On the first run with both permissions granted, the service is switched on
                      // once whatever ENABLED_OBLETIA says. After that it starts here only while
                      // ENABLED_OBLETIA is true.
                      if (prefs.getBoolean("OBLETIA_FIRST_TIME", true)) {
                        // turn on Obletia service first time on Obletia feature
                        editor.putBoolean("OBLETIA_FIRST_TIME", false);
                        // The OBLETIA_FIRST_TIME flag is written through the same editor before
                        // the start, so the one-time start cannot repeat on the next fetch.
                        editor.apply();
                        start_obletia_service(false);
                      } else {
                        if (prefs.getBoolean(getString(R.string.ENABLED_OBLETIA), false)) {
                          start_obletia_service(false);
                        }
                      }
                    }
                  }
                } catch (Exception e) {

                }
              }
            }
          });

    }

    @Override
    protected void onPostExecute(Void v) {

    }

    @Override
    protected void onPreExecute() {
    }

  }

  public void onPause() {
    super.onPause();

  }

  public void onResume() {
    super.onResume();
    // Clears the highlight on return from a screen opened through the drawer, so no item appears
    // selected.
    drawer.setSelection(-1);
  }

  @Override
  public void onBackPressed() {
    // Back closes an open drawer first and only leaves the activity when the drawer is closed.
    if (drawer != null && drawer.isDrawerOpen()) {
      drawer.closeDrawer();
    } else {
      super.onBackPressed();

    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // The drawer writes its state into the bundle before super saves it, which withSavedInstance
    // reads back in setDrawer after recreation.
    super.onSaveInstanceState(drawer.saveInstanceState(outState));
  }

  /**
   * Tracking stops through sendStart, which also stores the off state.
   */
  void stop_service() {
    sendStart(false);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the request code is handed to the permission helper; the result code and data are not
    // used here.
    permissionHelper.onActivityForResult(requestCode);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    // The helper turns the raw result into one of the callbacks below, which act on KEY_WORD.
    permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public void onPermissionGranted(@NonNull String[] permissionName) {
    // A grant, like a pre-granted permission, continues the pending action through start_event.
    start_event();
  }

  @Override
  public void onPermissionPreGranted(@NonNull String permissionName) {
    start_event();
  }

  @Override
  public void onPermissionDeclined(@NonNull String[] permissionName) {
    // When names are given, only the first declined permission decides the response; an empty
    // array falls back to KEY_WORD to tell which request was refused.
    if (permissionName.length != 0) {
      switch (permissionName[0]) {
        case Manifest.permission.ACCESS_COARSE_LOCATION:
          setSwitchObletia(false);
          Toast.makeText(ActivityMainDrawer.this, getString(R.string.statistic_service_can_not_be_run),
              Toast.LENGTH_SHORT).show();
          break;
        case Manifest.permission.READ_PHONE_STATE:
          setSwitchObletia(false);
          Toast.makeText(ActivityMainDrawer.this, getString(R.string.statistic_service_can_not_be_run),
              Toast.LENGTH_SHORT).show();
          break;
        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
          Toast.makeText(ActivityMainDrawer.this, getString(R.string.updating_can_not_be_completed),
              Toast.LENGTH_SHORT).show();
          break;
        default:
          break;
      }
    } else {
      if (KEY_WORD.equals(PERMISSION_PHONE_STATE) || KEY_WORD.equals(PERMISSION_LOCATION_ACCESS)) {
        setSwitchObletia(false);
        Toast.makeText(ActivityMainDrawer.this, getString(R.string.statistic_service_can_not_be_run),
            Toast.LENGTH_SHORT).show();
      }
      if (KEY_WORD.equals(PERMISSION_WRITE_EXTERNAL_STORAGE)) {
        Toast.makeText(ActivityMainDrawer.this, getString(R.string.updating_can_not_be_completed),
            Toast.LENGTH_SHORT).show();
      }
    }
  }

  private void setWorkingSwitch(boolean enabled) {
    // Requires the drawer to be built and item 112 to exist; the model is marked checked and
    // redrawn, then ServiceOfWorking is started regardless of the new state.
    SwitchDrawerItem sw = (SwitchDrawerItem) drawer.getDrawerItem(112);
    sw.withChecked(enabled);
    drawer.updateItem(sw);
    startService(new Intent(ActivityMainDrawer.this, ServiceOfWorking.class));
  }

  private void setSwitchObletia(boolean enabled) {
    // Updates the tracking switch, item 90, without touching prefs or the service; callers pair it
    // with sendStart where the state really changes.
    SwitchDrawerItem sw = (SwitchDrawerItem) drawer.getDrawerItem(90);
    sw.withChecked(enabled);
    drawer.updateItem(sw);
  }

  @Override
  public void onPermissionNeedExplanation(@NonNull String permissionName) {
    // Explanation dialogs pass only_message false, so pressing OK asks the helper to request the
    // permission again.
    switch (permissionName) {
      case Manifest.permission.ACCESS_COARSE_LOCATION:
        showAlertDialog(getString(R.string.access_location),
            getString(R.string.access_location_for_continue),
            permissionName,
            false);
        break;
      case Manifest.permission.READ_PHONE_STATE:
        showAlertDialog(getString(R.string.access_phone),
            getString(R.string.access_phone_for_continue),
            permissionName,
            false);
        break;
      case Manifest.permission.WRITE_EXTERNAL_STORAGE:
        showAlertDialog(getString(R.string.access_storage),
            getString(R.string.access_storage_for_continue),
            permissionName,
            false);
        break;
      default:
        break;
    }
  }

  @Override
  public void onPermissionReallyDeclined(@NonNull String permissionName) {
    // For a permanently refused permission the dialog only points to the system settings:
    // only_message is true, so OK requests nothing, and the tracking switch is unchecked for the
    // two tracking permissions.
    switch (permissionName) {
      case Manifest.permission.ACCESS_COARSE_LOCATION:
        setSwitchObletia(false);
        showAlertDialog(getString(R.string.no_access),
            getString(R.string.access_location_from_settings),
            permissionName,
            true);
        break;
      case Manifest.permission.READ_PHONE_STATE:
        setSwitchObletia(false);
        showAlertDialog(getString(R.string.no_access),
            getString(R.string.access_phone_from_settings),
            permissionName,
            true);
        break;
      case Manifest.permission.WRITE_EXTERNAL_STORAGE:
        showAlertDialog(getString(R.string.no_access),
            getString(R.string.access_storage_from_settings),
            permissionName,
            true);
        break;
      default:
        break;
    }
  }

  @Override
  public void onNoPermissionNeeded() {
    // Treated like a grant, so the pending action in KEY_WORD goes ahead.
    start_event();
  }

  /**
   * Storage grants lead to the database download. For tracking, start_obletia_service runs again
   * and requests the next missing permission: after location is granted KEY_WORD becomes phone
   * state and that request follows; once both are granted the service starts.
   */
  private void start_event() {
    if (KEY_WORD.equals(PERMISSION_WRITE_EXTERNAL_STORAGE)) {
      getDb();
    }
    if (KEY_WORD.equals(PERMISSION_LOCATION_ACCESS) || KEY_WORD.equals(PERMISSION_PHONE_STATE)) {
      start_obletia_service(true);
    }
  }

  private void showAlertDialog(String title, String message, final String permissionName,
      final boolean only_message) {
    // Not cancelable, so the dialog ends only through OK, which is where the re-request happens.
    new AlertDialog.Builder(ActivityMainDrawer.this)
        .setTitle(title)
        .setCancelable(false)
        .setMessage(message)
        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (!only_message) {
              permissionHelper.requestAfterExplanation(permissionName);
            }
          }
        })
        .create()
        .show();
  }

  /**
   * Requests go one at a time, location first, each recorded in KEY_WORD for the callbacks. With
   * need_send false a missing permission makes the call do nothing, and the switch keeps its
   * state.
   */
  private void start_obletia_service(boolean need_send) {
    if (permissionHelper.isPermissionGranted(PERMISSION_LOCATION_ACCESS)
        && permissionHelper.isPermissionGranted(PERMISSION_PHONE_STATE)) {
      setSwitchObletia(true);
      sendStart(true);
      if (openMap) {
        startActivity(new Intent(ActivityMainDrawer.this, ActivityMapObletia.class));
      }
    } else {
      if (need_send) {
        if (!permissionHelper.isPermissionGranted(PERMISSION_LOCATION_ACCESS)) {
          KEY_WORD = PERMISSION_LOCATION_ACCESS;
          permissionHelper.setForceAccepting(false).request(
              PERMISSION_LOCATION_ACCESS);
        } else if (!permissionHelper.isPermissionGranted(PERMISSION_PHONE_STATE)) {
          KEY_WORD = PERMISSION_PHONE_STATE;
          permissionHelper.setForceAccepting(false).request(
              PERMISSION_PHONE_STATE);
        }
      }
    }
  }

  /**
   * The flag is stored before the command goes out, so the stored state changes even if the
   * service does not react.
   */
  public void sendStart(boolean start) {
    prefs.edit().putBoolean(OBLETIA_LOCATION, start).apply();
    if (start) {
      ServiceClientObletia.sendCommand(context(), "START_FOREGROUND");
    } else {
      ServiceClientObletia.sendCommand(context(), "STOP");
    }
  }

  /**
   * обновляем версию в настройках на текущую версию программы, чтобы больше не запускать
   * первый запуск
   */
  private void is_first_time_or_updated() {
    // On first run the version code is recorded and the intro screen starts; check_permissions is
    // not called on this path.
    if (Boolean.valueOf(prefs.getString(PREF_USER_FIRST_TIME, "true"))) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt(VERSION_KEY, BuildConfig.VERSION_CODE);
      editor.apply();
      new ActivityIntro(this);
      startActivity(new Intent(context(), ActivityIntro.class));
    } else {
      // The result of is_updated is not used; the call only raises the stored version code.
      is_updated();
      check_permissions();
    }
  }

  @Override
  public void check_permissions() {
    // Each missing grant is passed to the permission screen as a boolean extra keyed by the
    // permission name; with none missing, the remote config fetch starts straight away.
    boolean phone_state_missing = !permissionHelper.isPermissionGranted(PERMISSION_PHONE_STATE);
    boolean location_missing = !permissionHelper.isPermissionGranted(PERMISSION_LOCATION_ACCESS);
    boolean overlay_missing = !permissionHelper.isSystemAlertGranted();
    if (phone_state_missing || location_missing || overlay_missing) {
      new ActivityPermission(this);
      Intent intent = new Intent(context(), ActivityPermission.class);
      intent.putExtra(PERMISSION_PHONE_STATE, phone_state_missing);
      intent.putExtra(PERMISSION_LOCATION_ACCESS, location_missing);
      intent.putExtra(PERMISSION_OVERLAY_ACCESS, overlay_missing);
      startActivity(intent);
    } else {
      startFirebaseChecking();
    }
  }

  private void addAD() {
    // AdUtil may return null, in which case no banner view is added.
    View adView = AdUtil.getAdView(this, false);
    if (adView != null) {
      ((RelativeLayout) findViewById(R.id.banner_layout_main_new)).addView(adView);
    }
  }

  /**
   * Проверяем не обновлено ли приложение. По версии кода.
   */
  private boolean is_updated() {
    boolean res = false;
    // Compares the version code with the stored one, where a missing value reads as 0 and so
    // counts as an update; the stored value is raised to the version code.
    if (BuildConfig.VERSION_CODE > prefs.getInt(VERSION_KEY, 0)) {
      res = true;
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt(VERSION_KEY, BuildConfig.VERSION_CODE);
      editor.apply();
    }
    return res;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The update action is visible while the remote config's database version is newer than the
    // stored one; the remote config callback prepares the menu again once the version is known.
    menu.findItem(R.id.action_update).setVisible(server_version > prefs.getInt(getString(R.string.VER_DB), CarriersMainDatabase.DATABASE_VERSION));
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Saved so update_db can reach the update action without waiting for the next prepare pass.
    _menu = menu;
    getMenuInflater().inflate(R.menu.menu_main_drawer, menu);
    // The icon is drawn in code as a white vector glyph sized by Functions.DP_IN_ACTION_BAR.
    menu.findItem(R.id.action_update).setIcon(new IconicsDrawable(ActivityMainDrawer.this)
        .icon(GoogleMaterial.Icon.gmd_get_app).color(Color.WHITE).sizeDp(Functions.DP_IN_ACTION_BAR));
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_update:
        // Pressing load stores the storage permission in KEY_WORD before requesting it, so a grant
        // reaches getDb through start_event; cancel does nothing.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                KEY_WORD = PERMISSION_WRITE_EXTERNAL_STORAGE;
                permissionHelper.setForceAccepting(false).request(PERMISSION_WRITE_EXTERNAL_STORAGE);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
                break;
            }
          }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMainDrawer.this);
        builder.setCancelable(false);
        builder.setMessage(Functions.fromHtml(getString(R.string.update_db_available)))
            .setPositiveButton(getString(R.string.load), dialogClickListener)
            .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }

  }

  private String getCurrendDbVer() {
    // Falls back to CarriersMainDatabase.DATABASE_VERSION when no version was ever stored,
    // matching the comparison in onPrepareOptionsMenu.
    return String.valueOf(prefs.getInt(getString(R.string.VER_DB), CarriersMainDatabase.DATABASE_VERSION));
  }

  public void getDb() {
    // The receiver is registered on each call before the download is queued, and it unregisters
    // itself on the first completion broadcast.
    registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    // A JVM system property named db.zip.url, when set, replaces the address from the
    // SERVER_DB_ZIP resource.
    String link = System.getProperty("db.zip.url", getString(R.string.SERVER_DB_ZIP));
    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(link));
    request.setDescription(getString(R.string.loading_db));
    request.setTitle(getString(R.string.app_name));
    request.allowScanningByMediaScanner();
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    // The zip lands in the public Downloads directory under the update_filename resource name,
    // which is why write access to external storage is requested first.
    request
        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, getString(R.string.update_filename));
    manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    manager.enqueue(request);
  }

  BroadcastReceiver onComplete = new BroadcastReceiver() {
    public void onReceive(Context ctxt, Intent intent) {
      // One registration per getDb, so each download is handled once.
      unregisterReceiver(this);
      if (manager == null) {
        return;
      }
      Bundle extras = intent.getExtras();
      DownloadManager.Query q = new DownloadManager.Query();
      // The download id comes from the broadcast extras, so the query looks up the download that
      // just finished.
      q.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
      Cursor c = null;
      try {
        c = manager.query(q);

        // Each failure case shows the error string with a fixed reason appended; only a successful
        // download with a local URI goes on to unpacking.
        if (c.moveToFirst()) {
          int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
          if (status == DownloadManager.STATUS_SUCCESSFUL) {
            String downloadFileLocalUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            if (downloadFileLocalUri != null) {
              // The local URI is a file URI; its path becomes the absolute path that update_db
              // opens.
              String savedFilename = new File(Uri.parse(downloadFileLocalUri).getPath()).getAbsolutePath();
              new update_db(savedFilename).execute();
            } else {
              Toast.makeText(ActivityMainDrawer.this,
                  getString(R.string.error) + "\ndownloadFileLocalUri is NULL",
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(ActivityMainDrawer.this,
                getString(R.string.error) + "\nDownload is not successful",
                Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(ActivityMainDrawer.this,
              getString(R.string.error) + "\nc.moveToFirst() is not successful",
              Toast.LENGTH_LONG).show();
        }
      } finally {
        // The cursor is closed in finally on every path, including after a toast or an exception.
        if (c != null && !c.isClosed()) {
          c.close();
        }
      }
    }
  };

  /**
   * Unpacks the downloaded zip into the database directory, moves the unpacked file onto the
   * database path and asks the provider to reload; succes and rezult carry the outcome to
   * onPostExecute.
   */
  private class update_db extends AsyncTask<Void, Void, Void> {
    String rezult = "";
    String savedFilename;
    boolean succes = false;
    private ProgressDialog progressDialog;

    private update_db(String savedFilename) {
      this.savedFilename = savedFilename;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
      File source = new File(savedFilename);
      String filename;
      try {
        // unzip returns the name of the last entry, which is taken to be the new database file
        // inside the database directory.
        filename = unzip(source, new File(
            getDatabasePath(getString(R.string.database_name)).getParent()));
      } catch (Exception e) {
        rezult = getString(R.string.error_unzip);
        return null;
      } finally {
        // The downloaded zip is deleted whether unpacking succeeded or not; the finally runs even
        // after the catch returns.
        source.delete();
      }
      // An empty name means the archive had no entries.
      if (filename.equals("")) {
        rezult = getString(R.string.filename_in_archive_is_empty);
        return null;
      }
      File dest_orig = new File(getDatabasePath(getString(R.string.database_name)).getPath());
      File file_for_unpack = new File(
          getDatabasePath(getString(R.string.database_name)).getParent() + "/" + filename);
      boolean success_unpack = file_for_unpack.exists();
      boolean success_orig = dest_orig.exists();
      // When the unpacked file exists, any old database file is deleted before the new one is
      // renamed onto its path; a failed delete stops with error_can_not_delete and keeps the old
      // file in place.
      if (success_unpack) {
        if (success_orig) {
          boolean success;
          success = dest_orig.delete();
          if (success) {
            success = file_for_unpack.renameTo(dest_orig);
            if (success) {
              succes = true;
            }
          } else {
            rezult = getString(R.string.error_can_not_delete);
          }
        } else {
          boolean success_rename = file_for_unpack.renameTo(dest_orig);
          if (success_rename) {
            succes = true;
          }
        }
      } else {
        rezult = getString(R.string.error_file_not_found);
      }
      // After a successful swap the provider is told to reload so it stops using the replaced
      // file.
      if (succes) getContentResolver().call(CarriersDescriptor.BASE_URI, CarriersProvider.RELOAD_MAIN, null, null);
      return null;
    }

    @Override
    protected void onPreExecute() {
      // Locking the current orientation keeps a rotation from recreating the activity while the
      // task runs; onPostExecute unlocks it.
      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      } else {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
      }
      show_progress_dialog(getString(R.string.wait), getString(R.string.updating_db));
    }

    void show_progress_dialog(String title, String message) {
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      progressDialog = new ProgressDialog(ActivityMainDrawer.this);
      // The screen stays on for the duration of the dialog, and it cannot be cancelled, so the
      // user waits for the unpack to finish.
      progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      progressDialog.setCancelable(false);
      progressDialog.setTitle(title);
      progressDialog.setMessage(message);
      progressDialog.setIndeterminate(true);
      progressDialog.show();

    }

    @Override
    protected void onPostExecute(Void v) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      // On success the fetched version becomes the stored VER_DB and the version line, item 15, is
      // rebuilt. For a fetched 60 the line shows 60 and onPrepareOptionsMenu then finds 60 > 60
      // false, keeping the action hidden.
      if (succes) {
        MenuItem item = _menu.findItem(R.id.action_update);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(getString(R.string.VER_DB), server_version);
        editor.apply();
        item.setVisible(false);
        drawer.removeItem(15);
        drawer.addItem(new SectionDrawerItem().withName(getString(R.string.version_app)
            + " 1.73." + String.valueOf(BuildConfig.VERSION_CODE) + "\t " +
            getString(R.string.version_bd) + " " + getCurrendDbVer()).withIdentifier(15));

        Toast.makeText(ActivityMainDrawer.this, getString(R.string.updated_successfull), Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(ActivityMainDrawer.this, rezult, Toast.LENGTH_LONG).show();
      }
      // Clearing manager makes the receiver ignore completions until getDb sets it again.
      manager = null;
    }
  }

  /**
   * Writes every entry under targetDirectory, overwriting existing files, and returns the last
   * entry's name, or an empty string for an empty archive. For entries "a/" and "a/db" it creates
   * a and returns "a/db".
   */
  public static String unzip(File zipFile, File targetDirectory) throws Exception {
    String last_entry_name = "";
    ZipInputStream zis = new ZipInputStream(
        new BufferedInputStream(new FileInputStream(zipFile)));
    try {
      ZipEntry ze;
      int count;
      byte[] buffer = new byte[8192];
      // The trailing separator keeps a sibling directory that shares the prefix, such as
      // "databases2" next to "databases", from passing the startsWith check.
      String targetPath = targetDirectory.getCanonicalPath() + File.separator;
      while ((ze = zis.getNextEntry()) != null) {
        last_entry_name = ze.getName();
        File file = new File(targetDirectory, ze.getName());
        // reject entries that would be written outside the target directory
        if (!file.getCanonicalPath().startsWith(targetPath)) {
          throw new SecurityException("Entry is outside of the target directory: " + ze.getName());
        }
        // A directory entry creates itself; a file entry creates its parent, and an existing
        // directory is accepted without mkdirs.
        File dir = ze.isDirectory() ? file : file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
          throw new FileNotFoundException(
              "Failed to ensure directory: " + dir.getAbsolutePath());
        }
        if (ze.isDirectory()) {
          continue;
        }
        FileOutputStream fout = new FileOutputStream(file);
        try {
          // read returns -1 at the end of the current entry, not the end of the archive, so each
          // loop copies exactly one entry.
          while ((count = zis.read(buffer)) != -1) {
            fout.write(buffer, 0, count);
          }
        } finally {
          fout.close();
        }
      }
    } finally {
      zis.close();
    }
    return last_entry_name;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * Once the skip flag is stored true the check ends at once. On other manufacturers the flag is
   * set true on the first run; on the matching one the dialog shows on each launch until its
   * checkbox is ticked, since onAny stores the checkbox state.
   */
  private void checkIsXiaomi() {
    final SharedPreferences settings = this.getSharedPreferences(PRIVATE_PREF, MODE_PRIVATE);
    final boolean skip = settings.getBoolean("skipForXiaomi", false);
    if (!skip) {
      final String manufacturer = "xiaomi";
      if (!manufacturer.equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("skipForXiaomi", true);
        editor.apply();
        return;
      }
      new MaterialDialog.Builder(this)
          .iconRes(R.mipmap.ic_launcher)
          .limitIconToDefaultSize()
          .title(getString(R.string.xiaomi_description))
          .positiveText(R.string.add).negativeText(R.string.cancel)
          .onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
              // Opens the maker's autostart screen by explicit component; any failure to launch it
              // is caught and dropped.
              try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                startActivity(intent);
              } catch (Exception e) {
              }
            }

          })
          .onAny(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
              SharedPreferences.Editor editor = settings.edit();
              editor.putBoolean("skipForXiaomi", dialog.isPromptCheckBoxChecked());
              editor.apply();
            }
          })
          .checkBoxPromptRes(R.string.dont_ask_again, false, null)
          .show();
    }
  }

  /**
   * Decides by whether the maker's protected-apps screen resolves on this device, not by
   * manufacturer; when it does not, the skip flag is stored so the query is not repeated.
   */
  private void checkIsHuawei() {
    final SharedPreferences settings = this.getSharedPreferences(PRIVATE_PREF, MODE_PRIVATE);
    final boolean skip = settings.getBoolean("skipProtectedAppsMessage", false);
    if (!skip) {
      final SharedPreferences.Editor editor = settings.edit();
      Intent intent = new Intent();
      intent.setClassName("com.huawei.systemmanager",
          "com.huawei.systemmanager.optimize.process.ProtectActivity");
      if (isCallable(intent)) {
        new MaterialDialog.Builder(this)
            .iconRes(R.mipmap.ic_launcher)
            .limitIconToDefaultSize()
            .title(getString(R.string.huawei_description))
            .positiveText(R.string.add).negativeText(R.string.cancel)
            .onPositive(new MaterialDialog.SingleButtonCallback() {
              @Override
              public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                huaweiProtectedApps();
              }

            })
            .onAny(new MaterialDialog.SingleButtonCallback() {
              @Override
              public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // The same editor created before the dialog is reused here; unchecking the box
                // stores false, so the dialog returns on the next launch.
                editor.putBoolean("skipProtectedAppsMessage", dialog.isPromptCheckBoxChecked());
                editor.apply();
              }
            })
            .checkBoxPromptRes(R.string.dont_ask_again, false, null)
            .show();
      } else {
        editor.putBoolean("skipProtectedAppsMessage", true);
        editor.apply();
      }
    }
  }

  private boolean isCallable(Intent intent) {
    // MATCH_DEFAULT_ONLY limits the match to activities that accept the default category, which
    // startActivity would need.
    List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    return list.size() > 0;
  }

  private void huaweiProtectedApps() {
    // The screen is opened through the shell activity manager command rather than startActivity;
    // from API 17 the user serial is appended so it starts for the current user.
    String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      cmd += " --user " + getUserSerial();
    }
    try {
      Runtime.getRuntime().exec(cmd);
    } catch (IOException ignored) {
    }
  }

  /**
   * Reaches Process.myUserHandle and UserManager.getSerialNumberForUser through reflection and
   * returns an empty string when the service is missing, the serial is null or any reflective step
   * fails.
   */
  private String getUserSerial() {
    Object userManager = getSystemService(Context.USER_SERVICE);
    if (userManager == null) return "";

    try {
      Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
      Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
      Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
      Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
      if (userSerial != null) {
        return String.valueOf(userSerial);
      } else {
        return "";
      }
    } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) {
    }
    return "";
  }
}
