/*
 * Robolectric tests of the number-porting check screen against a local LookupServer stub that
 * answers lookups and remote config from a properties file. Fake contacts and calls from
 * SystemData feed the checks. Results are read back from the MNP and unmigrated-number tables
 * through the content resolver, together with the numbers the list shows, the FREE_ATTEMPT counter
 * and toasts. Further tests cover a refused request, the limit dialog at zero free runs, and
 * deleting rows.
 */
package com.lorbetix.mobilecarriers;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.LookupServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-rRU")
public class ActivityCheckMnpTest {
    private static HttpServer server;
    private static String api;
    private Application app;
    private SharedPreferences prefs;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build the base URL; one
        // stub serves the whole class.
        server = LookupServer.start(0, "stubs/server/data.properties");
        api = "http://127.0.0.1:" + server.getAddress().getPort();
        // The remote config URL is set once, while mnp.api.url is set in setUp because one test
        // points it at another server.
        System.setProperty("firebase.remoteconfig.url", api + "/remote-config");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        // Set again before each test because
        // refusedRequestKeepsFreeRunsAndZeroRunsShowLimitWithoutRequest redirects it to a counting
        // server.
        System.setProperty("mnp.api.url", api + "/s/");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
        SystemData.install(); // contacts and call log: some numbers ported on the server, some not
        // Вера's number has spaces and dashes, and Глеб's is not a +7 number; the first test
        // expects Глеб in neither table.
        String[][] contacts = {{"Анна", "+79161112233"}, {"Борис", "+79251112233"}, {"Вера", "+7 916 555-00-00"}, {"Глеб", "+380671234567"}};
        for (int i = 0; i < contacts.length; i++) SystemData.contact(i, "a", contacts[i][0], contacts[i][1]);
        // 89161112233 is Анна's number in 8-prefixed form, and +79035550000 is called twice.
        for (String n : new String[]{"+79031112233", "89161112233", "+79035550000", "+79035550000"}) {
            SystemData.db.execSQL("insert into calls(number) values(?)", new Object[]{n});
        }
        // The tests read and set FREE_ATTEMPT, the carrier mapping and the secret in this
        // preferences file.
        prefs = app.getSharedPreferences("PREFERENCE", 0);
    }

    @After
    public void tearDown() {
        // setUp installs a new SystemData for every test, so its database is closed here each
        // time.
        SystemData.db.close();
    }

    /** Starts the screen and stores the server's remote config the way ActivityMainDrawer.fetchConfig does. */
    private ActivityCheckMnp start() throws Exception {
        final ActivityCheckMnp a = Robolectric.setupActivity(ActivityCheckMnp.class);
        TestUtil.storeRemoteConfig(a);
        // The list adapter is set asynchronously, so tests begin only once shown() returns a list.
        TestUtil.waitFor(() -> shown(a) != null);
        return a;
    }

    /** Numbers the list shows, in order; null while the list is being refilled. */
    private static List<String> shown(ActivityCheckMnp a) {
        RecyclerView rv = a.findViewById(R.id.quickreturn_list_check_mnp);
        if (rv.getAdapter() == null) return null;
        // A fixed measure and layout of 1000 by 4000 px makes the RecyclerView create its rows
        // without a window, so every row of these short lists is a child.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 4000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.telephone_number_new);
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    private List<String> rows(Uri uri, String... columns) {
        List<String> out = new ArrayList<>();
        // Rows are ordered by number so that assertions do not depend on insert order; columns are
        // joined with single spaces.
        try (Cursor c = app.getContentResolver().query(uri, columns, null, null, "number")) {
            while (c.moveToNext()) {
                StringBuilder s = new StringBuilder();
                for (int i = 0; i < columns.length; i++) s.append(i == 0 ? "" : " ").append(c.getString(i));
                out.add(s.toString());
            }
        }
        return out;
    }

    private void runCheck(ActivityCheckMnp a, int item, int doneText) throws Exception {
        // Clearing toasts first keeps an earlier toast from ending the wait; the second wait lets
        // the list refill after the check.
        ShadowToast.reset();
        shadowOf(a).clickMenuItem(item);
        String expected = a.getString(doneText);
        TestUtil.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        TestUtil.waitFor(() -> shown(a) != null);
    }

    @Test
    public void contactsCheckStoresPortedWithMappedCarrierAndName() throws Exception {
        ActivityCheckMnp a = start();
        runCheck(a, R.id.check_address_book, R.string.checking_contacts_completed);
        // Анна and Борис are ported and stored with carrier, contact name and region; Вера's
        // number, normalised to 79165550000, is stored as not ported.
        assertEquals(Arrays.asList("79161112233 МегаФон Анна г. Москва и Московская область", "79251112233 Tele2 Борис г. Москва и Московская область"),
                rows(CarriersDescriptor.def.CONTENT_URI_MNP, "number", "carrier", "name", "region"));
        assertEquals(Arrays.asList("79165550000"), rows(CarriersDescriptor.def.CONTENT_URI_UNMIGRATED_NUMBERS, "number"));
        // The list is in carrier order, so Tele2 comes before МегаФон although the table is read
        // in number order.
        assertEquals(Arrays.asList("79251112233", "79161112233"), shown(a)); // sorted by carrier
        // getInt falls back to 3, and one successful check is expected to leave 2.
        assertEquals(2, prefs.getInt("FREE_ATTEMPT", 3));
    }

    @Test
    public void callLogCheckWithoutMappingUsesSingleLookup() throws Exception {
        ActivityCheckMnp a = start();
        // The empty mapping is stored after start(), so it replaces the one taken from the remote
        // config.
        prefs.edit().putString(app.getString(R.string.CARRIER_MAPPING), "").apply();
        runCheck(a, R.id.check_call_log, R.string.checking_call_log_completed);
        // 89161112233 is stored as 79161112233 with Анна's name, while 79031112233 matches no
        // contact and gets "неизвестно".
        assertEquals(Arrays.asList("79031112233 МТС неизвестно", "79161112233 МегаФон Анна"),
                rows(CarriersDescriptor.def.CONTENT_URI_MNP, "number", "carrier", "name"));
        // The two calls to 79035550000 give a single row.
        assertEquals(Arrays.asList("79035550000"), rows(CarriersDescriptor.def.CONTENT_URI_UNMIGRATED_NUMBERS, "number"));
        assertEquals(Arrays.asList("79161112233", "79031112233"), shown(a));
    }

    @Test
    public void refusedRequestKeepsFreeRunsAndZeroRunsShowLimitWithoutRequest() throws Exception {
        ActivityCheckMnp a = start();
        // With one free run left and a wrong secret, the server refuses the request.
        prefs.edit().putInt("FREE_ATTEMPT", 1).putString(app.getString(R.string.SECRET), "wrong").apply();
        runCheck(a, R.id.check_address_book, R.string.operation_can_not_be_completed);
        // A refused request neither uses up the free run nor stores any number.
        assertEquals(1, prefs.getInt("FREE_ATTEMPT", 3));
        assertEquals(0, rows(CarriersDescriptor.def.CONTENT_URI_UNMIGRATED_NUMBERS, "number").size());

        // At zero free runs no lookup may be sent, which a counting server that answers 500 proves
        // by replacing the API URL.
        prefs.edit().putInt("FREE_ATTEMPT", 0).putString(app.getString(R.string.SECRET), "local-secret").apply();
        final AtomicInteger hits = new AtomicInteger();
        HttpServer counter = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        counter.createContext("/", ex -> { hits.incrementAndGet(); ex.sendResponseHeaders(500, -1); ex.close(); });
        counter.start();
        System.setProperty("mnp.api.url", "http://127.0.0.1:" + counter.getAddress().getPort() + "/s/");
        try {
            shadowOf(a).clickMenuItem(R.id.check_call_log);
            MaterialDialog limit = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals("Ограничение", limit.getTitleView().getText().toString());
            // Confirming the limit dialog tries to load an ad, which fails in the test, as the
            // toast shows.
            limit.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick(); // the ad never loads
            TestUtil.waitFor(() -> "Не удалось загрузить рекламу, попробуйте позже".equals(ShadowToast.getTextOfLatestToast()));
            // No hit on the counter shows that no lookup was sent, and the free runs stay at zero.
            assertEquals(0, hits.get());
            assertEquals(0, prefs.getInt("FREE_ATTEMPT", 3));
        } finally {
            // Stops the counting server even if an assertion fails; setUp restores the URL for the
            // next test.
            counter.stop(0);
        }
    }

    @Test
    public void deleteOneAndClearRefreshTheList() throws Exception {
        // Rows are put straight into the MNP table, so no lookup is needed; the carrier follows
        // from the 7916 prefix.
        for (String n : new String[]{"79161112233", "79251112233"}) {
            ContentValues v = new ContentValues();
            v.put("number", n);
            v.put("carrier", n.startsWith("7916") ? "МегаФон" : "Tele2");
            v.put("name", "x");
            v.put("region", "");
            app.getContentResolver().insert(CarriersDescriptor.def.CONTENT_URI_MNP, v);
        }
        ActivityCheckMnp a = start();
        RecyclerView rv = a.findViewById(R.id.quickreturn_list_check_mnp);
        assertEquals(Arrays.asList("79251112233", "79161112233"), shown(a));
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Row 0 is the Tele2 number, and its snackbar action calls the stored number with a plus
        // added.
        rv.getChildAt(0).performClick(); // a row offers to call its number
        TestUtil.waitFor(() -> a.findViewById(android.support.design.R.id.snackbar_action) != null);
        a.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:+79251112233", call.getAction() + " " + call.getData());
        // Deleting one row after confirming leaves only 79161112233, in the list and in the table.
        rv.getChildAt(0).findViewById(R.id.button_mnp_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.waitFor(() -> Arrays.asList("79161112233").equals(shown(a)));
        assertEquals(Arrays.asList("79161112233"), rows(CarriersDescriptor.def.CONTENT_URI_MNP, "number"));

        // Clearing all rows, once confirmed, empties both the list and the table.
        shadowOf(a).clickMenuItem(R.id.action_delete_mnp);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.waitFor(() -> Arrays.asList().equals(shown(a)));
        assertEquals(0, rows(CarriersDescriptor.def.CONTENT_URI_MNP, "number").size());

        // Checking a typed number opens ActivitySearch.
        shadowOf(a).clickMenuItem(R.id.check_entered_number);
        assertEquals(ActivitySearch.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
