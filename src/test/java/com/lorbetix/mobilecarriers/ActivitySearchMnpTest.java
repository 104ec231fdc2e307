/*
 * Robolectric tests of the online number-porting check in ActivitySearch, with one stub server
 * shared by the whole class and reached through system properties for remote config and the
 * porting API. Each test starts the activity and has TestUtil store the remote-config values, then
 * types a number, presses search and waits for the porting text to settle. It then reads the
 * provider tables to see which rows were kept, added or removed.
 */
package com.lorbetix.mobilecarriers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import stubserver.LookupServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The online porting check of ActivitySearch against stubs/server, configured through remote config. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-rRU")
public class ActivitySearchMnpTest {
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port is read back from the server's address right after start, so the URLs follow
        // whatever port it bound.
        server = LookupServer.start(0, "stubs/server/data.properties");
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("firebase.remoteconfig.url", base + "/remote-config");
        System.setProperty("mnp.api.url", base + "/s/");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * The remote-config values are stored before the activity is returned, so every search a test
     * makes already has them.
     */
    private ActivitySearch startConfigured() throws Exception {
        ActivitySearch activity = Robolectric.buildActivity(ActivitySearch.class).setup().get();
        TestUtil.storeRemoteConfig(activity);
        return activity;
    }

    /**
     * Fills the number field and clicks search, then waits until the porting text is non-empty and
     * no longer the progress message, so the returned text is the final result.
     */
    private String check(final ActivitySearch activity, String number) throws Exception {
        final TextView mnp = (TextView) activity.findViewById(R.id.txtMnp);
        ((TextView) activity.findViewById(R.id.edtNumber)).setText(number);
        activity.findViewById(R.id.btnSearch).performClick();
        TestUtil.waitFor(() -> mnp.getText().length() > 0
                && !mnp.getText().toString().equals(activity.getString(R.string.mnp_checking_progress)));
        return mnp.getText().toString();
    }

    /**
     * Returns one column of the first row whose number equals the argument; it returns null when
     * no cursor or no row comes back, and try-with-resources closes the cursor.
     */
    private String stored(ActivitySearch activity, android.net.Uri uri, String column, String number) {
        try (Cursor c = activity.getContentResolver().query(uri, null, "[number] = (?)", new String[]{number}, null)) {
            return c != null && c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        }
    }

    @Test
    public void portedNumberShowsCurrentCarrierAndIsStored() throws Exception {
        ActivitySearch activity = startConfigured();
        // The stored number is kept as digits only, without the leading plus.
        assertEquals("Сейчас обслуживает: МегаФон", check(activity, "+79161112233"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtPorted).getVisibility());
        assertEquals("МегаФон", stored(activity, CarriersDescriptor.def.CONTENT_URI_MNP, "carrier", "79161112233"));

        // Two lookups made at once each ask for and keep their own number.
        java.util.Map<String, Object> a = new java.util.HashMap<>(), b = new java.util.HashMap<>();
        a.put("CONTEXT", activity);
        a.put("NUMBER", "+79161112233");
        b.put("CONTEXT", activity);
        b.put("NUMBER", "+79251112233");
        // Both lookups run on the test thread one after the other through run rather than start;
        // each keeps its own result in getData.
        ThreadGetMnpNumber first = new ThreadGetMnpNumber(a), second = new ThreadGetMnpNumber(b);
        first.run();
        second.run();
        // getRange holds the number that was looked up, so each thread's result names its own
        // number and carrier.
        assertEquals("79161112233 МегаФон", first.getData().getRange() + " " + first.getData().getCarrier());
        assertEquals("79251112233 Tele2", second.getData().getRange() + " " + second.getData().getCarrier());
    }

    @Test
    public void numberNotPortedIsRecordedAsChecked() throws Exception {
        ActivitySearch activity = startConfigured();
        ContentValues stale = new ContentValues(); // a ported row the server no longer confirms
        stale.put("number", "79031234567");
        stale.put("carrier", "Tele2");
        stale.put("region", "Санкт-Петербург");
        activity.getContentResolver().insert(CarriersDescriptor.def.CONTENT_URI_MNP, stale);
        // The server reports this number as not ported, so the message says so.
        assertEquals(activity.getString(R.string.mnp_not_ported), check(activity, "+79031234567"));
        TextView carrier = (TextView) activity.findViewById(R.id.txtCarrier);
        // The carrier text is waited on separately, because it is set apart from the porting text.
        TestUtil.waitFor(() -> carrier.getText().toString().equals("ПАО \"ВымпелКом\" (Билайн)"));
        assertEquals("г. Москва и Московская область", ((TextView) activity.findViewById(R.id.txtRegion)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.txtPorted).getVisibility());
        assertEquals(R.drawable.icon_beeline, shadowOf(((ImageView) activity.findViewById(R.id.imgCarrier)).getDrawable()).getCreatedFromResId());
        // The number is recorded with a date in the unmigrated table, and the stale ported row
        // inserted above is gone.
        assertTrue(stored(activity, CarriersDescriptor.def.CONTENT_URI_UNMIGRATED_NUMBERS, "date", "79031234567") != null);
        assertEquals(null, stored(activity, CarriersDescriptor.def.CONTENT_URI_MNP, "carrier", "79031234567"));
    }

    @Test
    public void wrongSecretIsRefusedAndNoCarrierFound() throws Exception {
        ActivitySearch activity = startConfigured();
        // The stored secret is overwritten after config was stored, so the request carries a value
        // the stub refuses.
        activity.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                .putString(activity.getString(R.string.SECRET), "wrong-secret").apply();
        assertEquals(activity.getString(R.string.mnp_carrier_not_found), check(activity, "+79161112233"));
        assertEquals(null, stored(activity, CarriersDescriptor.def.CONTENT_URI_MNP, "carrier", "79161112233"));
    }
}
