/*
 * Robolectric tests of the launcher activity under ru-RU qualifiers, each run against a local stub
 * HTTP server that setUp starts and tearDown stops. The server's address reaches the code under
 * test through two system properties, one for remote config and one for the database archive.
 * Helpers carry the shared steps: startReturning starts the activity as a returning user, drawer
 * reads the private drawer field by reflection, next pops the next started activity, and complete
 * plays the download manager's part by writing an archive to the requested destination and
 * broadcasting completion. The tests cover the first run, drawer navigation, the side effects of
 * each switch, the database update, an empty archive and boot-time wake-up.
 */
package com.lorbetix.mobilecarriers;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MenuItem;
import android.widget.TextView;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.SwitchDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.obletia.service.ObletiaService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import stubserver.LookupServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher screen: first run, drawer items and switches, the database update; wake-up. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-rRU")
public class ActivityMainDrawerTest {
    /**
     * The runtime permissions that startReturning grants up front, so a returning start has every
     * one of them before the activity is built.
     */
    private static final String[] ALL = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * The Robolectric application; its shadow records started activities and services, granted
     * permissions and registered receivers, which the tests read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened under the name the activity itself exposes, so the flags a test writes or asserts
     * here are the activity's own preferences.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(ActivityMainDrawer.PRIVATE_PREF, Context.MODE_PRIVATE);
    /**
     * A fresh server is started before each test and stopped after it, so no test sees another's
     * requests.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The served database version, 55, is above the installed 54, so the update action shows.
        server = LookupServer.start(0, "stubs/server/data.properties");
        // The port is read back from the bound address, so both URLs point at whatever port the
        // server actually got.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("firebase.remoteconfig.url", base + "/remote-config");
        System.setProperty("db.zip.url", base + "/carriers_db.zip");
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
        // Clearing both properties keeps one test's stub address from reaching the next test.
        System.clearProperty("firebase.remoteconfig.url");
        System.clearProperty("db.zip.url");
    }

    /**
     * Pops the next activity the given one started; it returns null once none are queued, and
     * callers check for that.
     */
    private Intent next(ActivityMainDrawer drawer) {
        return shadowOf(drawer).getNextStartedActivity();
    }

    /**
     * The drawer is read from the activity's private field by reflection, because the tests call
     * its click and checked-change listeners directly.
     */
    private static Drawer drawer(ActivityMainDrawer activity) throws Exception {
        Field field = ActivityMainDrawer.class.getDeclaredField("drawer");
        field.setAccessible(true);
        return (Drawer) field.get(activity);
    }

    /**
     * The first-time flag is stored as the string false, every permission is granted and overlay
     * drawing is allowed, all before setup runs the full create, start and resume sequence.
     */
    private ActivityMainDrawer startReturning() {
        prefs.edit().putString(ActivityMainDrawer.PREF_USER_FIRST_TIME, "false").apply();
        shadowOf(app).grantPermissions(ALL);
        ShadowSettings.setCanDrawOverlays(true);
        return Robolectric.buildActivity(ActivityMainDrawer.class).setup().get();
    }

    /**
     * The update item lives in the elevated toolbar's menu; tests read its visibility to see
     * whether a newer database was offered.
     */
    private static MenuItem updateAction(ActivityMainDrawer drawer) {
        return ((android.support.v7.widget.Toolbar) drawer.findViewById(R.id.toolbar_elevated)).getMenu().findItem(R.id.action_update);
    }

    @Test
    public void firstRunGoesThroughIntroAndPermissionsToRemoteConfig() throws Exception {
        // WORKING is set before the first start, and the service check at the end of this test
        // expects ServiceOfWorking among the started services.
        prefs.edit().putBoolean(ActivityMainDrawer.WORKING, true).apply();
        // No first-time flag is stored yet, so this start is treated as the first run and the next
        // started activity must be the intro.
        ActivityMainDrawer drawer = Robolectric.buildActivity(ActivityMainDrawer.class).setup().get();
        Intent intro = next(drawer);
        assertEquals(ActivityIntro.class.getName(), intro.getComponent().getClassName());

        // The intro is built from the exact intent the activity sent; clicking done must store the
        // first-time flag as false and lead on to the permission screen.
        Robolectric.buildActivity(ActivityIntro.class, intro).setup().get().findViewById(R.id.btnIntroDone).performClick();
        assertEquals("false", prefs.getString(ActivityMainDrawer.PREF_USER_FIRST_TIME, null));
        Intent permission = next(drawer);
        assertEquals(ActivityPermission.class.getName(), permission.getComponent().getClassName());
        // The permission intent carries the overlay-access extra set to true.
        assertTrue(permission.getBooleanExtra(ActivityMainDrawer.PERMISSION_OVERLAY_ACCESS, false));

        // Each access button asks for its access and hides once it is granted.
        ActivityPermission screen = Robolectric.buildActivity(ActivityPermission.class, permission).setup().get();
        // The grant is made on the application before the result callback runs, so any permission
        // check made inside the callback already sees it as granted.
        for (int button : new int[]{R.id.btnPermissionPhone, R.id.btnPermissionLocation}) {
            screen.findViewById(button).performClick();
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            shadowOf(app).grantPermissions(request.requestedPermissions);
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            assertEquals(android.view.View.GONE, screen.findViewById(button).getVisibility());
        }
        // The overlay button requests no runtime permission; it opens the system overlay settings
        // screen instead.
        screen.findViewById(R.id.btnPermissionOverlay).performClick();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen).getNextStartedActivity().getAction());
        screen.findViewById(R.id.btnPermissionContinue).performClick();

        // Continue leads to the remote-config fetch from the stub; waitFor polls until the SLA
        // preference holds the served value.
        TestUtil.waitFor(() -> "demo".equals(prefs.getString(app.getString(R.string.SLA), null)));
        assertEquals("local-secret", prefs.getString(app.getString(R.string.SECRET), null));
        assertTrue(updateAction(drawer).isVisible());
        List<String> started = new ArrayList<>();
        // Drains every queued service start, recording the short class name and the CMD extra; a
        // start with no CMD extra shows as null.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getShortClassName() + " " + i.getStringExtra("CMD"));
        }
        assertTrue(started.toString(), started.contains(".ServiceOfWorking null"));
        assertTrue(started.toString(), started.contains(".ServiceClientObletia START_FOREGROUND"));

        // Started again while the server is unreachable, the app keeps the values of the last fetch.
        System.clearProperty("firebase.remoteconfig.url");
        // The remote-config singleton is reset through its static instance field, so the next
        // start builds a new one while no URL property is set.
        Field instance = FirebaseRemoteConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // SLA is removed first, so the wait below only passes if the new start writes it again
        // from the values kept from the last fetch.
        prefs.edit().remove(app.getString(R.string.SLA)).apply();
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(ActivityMainDrawer.class).setup();
        TestUtil.waitFor(() -> "demo".equals(prefs.getString(app.getString(R.string.SLA), null)));
    }

    @Test
    public void eachDrawerItemOpensItsScreen() throws Exception {
        ActivityMainDrawer activity = startReturning();
        Drawer drawer = drawer(activity);
        // Top-level items plus one level of sub-items are collected; deeper nesting is not walked.
        List<IDrawerItem> items = new ArrayList<>(drawer.getDrawerItems());
        for (IDrawerItem item : drawer.getDrawerItems()) {
            if (item.getSubItems() != null) items.addAll(item.getSubItems());
        }
        List<String> opened = new ArrayList<>();
        for (IDrawerItem item : items) {
            // && binds tighter than ||, so an item is skipped when it has no name, or when it is a
            // switch whose identifier is not 80.
            if (!(item instanceof Nameable) || item instanceof SwitchDrawerItem && ((SwitchDrawerItem) item).getIdentifier() != 80) continue;
            // The listener gets a null view and position 0, so only the item itself is supplied.
            drawer.getOnDrawerItemClickListener().onItemClick(null, 0, item);
            Intent intent = next(activity);
            // Items that start nothing, or that start an intent with no component, are left out of
            // the list.
            if (intent == null || intent.getComponent() == null) continue;
            opened.add(intent.getComponent().getShortClassName());
            // Each opened screen is also built through setup with the intent it was given, so an
            // exception while it starts fails the test.
            Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class), intent).setup();
        }
        // The expected list follows the drawer's item order; five of the items open
        // ActivityPreference.
        assertEquals("[.ActivitySearch, .ActivityAddressBook, .ActivityCallLog, .ActivitySmsNew, .ActivityCheckMnp, "
                + ".ActivityStatistic, .ActivityBlocker, .ActivityPreference, .ActivityPreference, .ActivityPreference, "
                + ".ActivityPreference, .ActivityPreference]", opened.toString());

        // Item 150 opens no activity; it shows a dialog, recognised by the title view the
        // material-dialogs layout provides.
        drawer.getOnDrawerItemClickListener().onItemClick(null, 0, drawer.getDrawerItem(150));
        Dialog pro = ShadowDialog.getLatestDialog();
        assertTrue(pro.isShowing());
        assertTrue(pro.findViewById(com.afollestad.materialdialogs.R.id.md_title) != null);
    }

    /**
     * Flips a switch by calling its checked-change listener with a null button, so no view has to
     * be attached or bound.
     */
    private static void toggle(Drawer drawer, long id, boolean on) {
        IDrawerItem item = drawer.getDrawerItem(id);
        ((SwitchDrawerItem) item).getOnCheckedChangeListener().onCheckedChanged(item, null, on);
    }

    @Test
    public void switchesStoreTheirFlagsAndStartTheirServices() throws Exception {
        ActivityMainDrawer activity = startReturning();
        Drawer drawer = drawer(activity);
        while (shadowOf(app).getNextStartedService() != null) ;
        toggle(drawer, 80, true);
        assertTrue(prefs.getBoolean(ActivityMainDrawer.BLACK_LIST_ENABLED, false));

        // Switch 112 starts ServiceOfWorking, which is then created and given one start command
        // with no flags and start id 1.
        toggle(drawer, 112, true);
        Intent working = shadowOf(app).getNextStartedService();
        assertEquals(ServiceOfWorking.class.getName(), working.getComponent().getClassName());
        ServiceOfWorking service = Robolectric.buildService(ServiceOfWorking.class, working).create().startCommand(0, 1).get();
        // This service posts its foreground notification with id 100; the client service below
        // uses 101.
        assertEquals(100, shadowOf(service).getLastForegroundNotificationId());
        ActivityWorkingNotification screen = Robolectric.buildActivity(ActivityWorkingNotification.class).setup().get();
        assertEquals(app.getString(R.string.warning_ok), ((TextView) screen.findViewById(R.id.notification_colored_text)).getText().toString());

        // The network statistics service positions with the mode from the settings.
        ObletiaService positioning = Robolectric.buildService(ObletiaService.class).create().get();
        // Binding to ObletiaService is answered with the real service's binder, so the client can
        // connect in-process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ObletiaService.class),
                positioning.onBind(new Intent(app, ObletiaService.class)));
        // The high mode is stored before the toggle, and the wait below expects a listener on the
        // GPS provider.
        prefs.edit().putString(ServiceClientObletia.MODE, app.getString(R.string.mode_high)).apply();
        toggle(drawer, 90, true);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("START_FOREGROUND", start.getStringExtra("CMD"));
        // The client runs its START_FOREGROUND command; location registration is waited for
        // instead of asserted at once.
        ServiceClientObletia client = Robolectric.buildService(ServiceClientObletia.class, start).create().startCommand(0, 1).get();
        TestUtil.waitFor(() -> !shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(101, shadowOf(client).getLastForegroundNotificationId());
        // The wake-up alarm first fires five minutes on, not at once.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // Robolectric's clock does not move on its own, so elapsedRealtime here still equals the
        // time the alarm was scheduled from, and the trigger must be exactly 300000 ms later.
        assertEquals(SystemClock.elapsedRealtime() + 300000, alarm.getTriggerAtMs());

        while (shadowOf(app).getNextStartedService() != null) ;
        toggle(drawer, 90, false);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("STOP", stop.getStringExtra("CMD"));
        // The stop intent is delivered with start id 2, after the earlier 1; the client must then
        // stop itself and clear the location flag.
        client.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(client).isStoppedBySelf());
        assertFalse(prefs.getBoolean(ActivityMainDrawer.OBLETIA_LOCATION, true));

        // Switch 110 finishes this activity and starts a new one; that new instance is built from
        // the started intent and checked for the dark theme.
        toggle(drawer, 110, true);
        assertTrue(activity.isFinishing());
        ActivityMainDrawer dark = Robolectric.buildActivity(ActivityMainDrawer.class, next(activity)).setup().get();
        assertEquals(R.style.MyThemeDark, (int) shadowOf(dark).callGetThemeResId());
        // The slider background is compared as a solid colour with the drawer library's dark
        // background colour.
        assertEquals(app.getResources().getColor(com.mikepenz.materialdrawer.R.color.material_drawer_dark_background),
                ((ColorDrawable) drawer(dark).getSlider().getBackground()).getColor());
    }

    /** Does the download manager's part: saves what the archive stream holds where the request asked. */
    private void complete(ActivityMainDrawer activity, InputStream archive) throws Exception {
        // Works on the first request queued with the download manager, so askForUpdate must have
        // run before this.
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        // try-with-resources closes the caller's stream, and REPLACE_EXISTING overwrites a
        // destination file that already exists.
        try (InputStream in = archive) {
            Files.copy(in, new File(shadowOf(request).getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The status is set before the broadcast, so a status query made on receipt already finds
        // the download successful.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
    }

    /**
     * Selects the update action, confirms the dialog with its positive button, then idles the main
     * looper so the work those clicks posted runs.
     */
    private void askForUpdate(ActivityMainDrawer activity) {
        activity.onOptionsItemSelected(updateAction(activity));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void databaseUpdateDownloadsUnpacksAndSwaps() throws Exception {
        // The installed file is marked, so that a lookup tells it from the served one.
        ContentValues old = new ContentValues();
        // The carrier is rewritten on every row at CONTENT_URI_9, since the selection is null.
        old.put("carrier", "Старый");
        app.getContentResolver().update(CarriersDescriptor.def.CONTENT_URI_9, old, null, null);
        ActivityMainDrawer activity = startReturning();
        // The SLA preference shows that the remote-config fetch has finished and the update check
        // has its data.
        TestUtil.waitFor(() -> prefs.contains(app.getString(R.string.SLA)));
        assertTrue(updateAction(activity).isVisible());
        // Invalidating and idling makes the menu get rebuilt; the assertion after it shows that
        // the action stays visible through a rebuild.
        activity.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(updateAction(activity).isVisible());

        askForUpdate(activity);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one download request is queued, and its URI is the archive URL that setUp
        // published.
        assertEquals(1, shadowOf(manager).getRequestCount());
        String address = shadowOf(shadowOf(manager).getRequest(0)).getUri().toString();
        assertEquals(System.getProperty("db.zip.url"), address);
        // The archive is read from the stub server and handed to complete as the download's
        // contents.
        complete(activity, new URL(address).openStream());
        // Waits until the stored database version reaches 55, the served version.
        TestUtil.waitFor(() -> prefs.getInt(app.getString(R.string.VER_DB), 0) == 55);
        assertEquals(app.getString(R.string.updated_successfull), ShadowToast.getTextOfLatestToast());
        // No receiver for download completion remains registered once the update has been handled.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
        // The lookup now returns the served file's carrier, not the marked value written at the
        // start of the test.
        assertTrue(Functions.queryFromMainDB(app, "+79161234567").get("NumberInfo").toString().startsWith("ПАО \"МТС\""));
        assertFalse(updateAction(activity).isVisible());
        // Drawer item 15's name ends with the new version number.
        assertTrue(((Nameable) drawer(activity).getDrawerItem(15)).getName().getText().toString().endsWith(" 55"));
    }

    @Test
    public void emptyArchiveReportsItsError() throws Exception {
        ActivityMainDrawer activity = startReturning();
        askForUpdate(activity);
        // Closing a ZipOutputStream that has no entries gives the bytes of an empty archive.
        ByteArrayOutputStream empty = new ByteArrayOutputStream();
        new ZipOutputStream(empty).close();
        complete(activity, new ByteArrayInputStream(empty.toByteArray()));
        // The test passes once the latest toast shows the empty-archive message.
        TestUtil.waitFor(() -> app.getString(R.string.filename_in_archive_is_empty).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void wakeUpStartsOnlyTheServicesWhoseFlagsAreSet() {
        // Only WORKING is set, so only ServiceOfWorking may start after boot.
        prefs.edit().putBoolean(ActivityMainDrawer.WORKING, true).apply();
        // Idling the main looper delivers the boot broadcast to the app's receiver before the
        // started services are read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(ServiceOfWorking.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Null means that no second service was started.
        assertNull(shadowOf(app).getNextStartedService());

        // The flags are swapped, so now only the location flag is set.
        prefs.edit().putBoolean(ActivityMainDrawer.WORKING, false).putBoolean(ActivityMainDrawer.OBLETIA_LOCATION, true).apply();
        // The receiver is called directly with an empty intent; here the stored flags alone decide
        // what starts.
        new WakeUpReceiver().onReceive(app, new Intent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceClientObletia.class.getName(), started.getComponent().getClassName());
        assertEquals("START_FOREGROUND", started.getStringExtra("CMD"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
