/*
 * Robolectric tests, run under a Russian locale, of what happens around a call. Each test sends
 * phone-state or outgoing-call broadcasts to the application, builds MyServiceCardView from the
 * service intent the broadcast queued, and inspects the last view added to that service's window
 * manager as the card. A fake contacts provider, registered in setUp, supplies one known number so
 * the contact-based block modes can be checked. Preferences written before each broadcast drive
 * the ask, exemption and block decisions. setUp and tearDown both leave the phone idle, and
 * tearDown destroys any remaining card, so no call state carries into the next test.
 */
package com.lorbetix.mobilecarriers;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-rRU")
public class CallCardTest {
    /**
     * All broadcasts, resolver inserts and queries of started services and activities go through
     * this one application object.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default preferences hold "ask", "regions", "carriers", "b_mode" and "block_private_calls";
     * the list switch lives in the separate "PREFERENCE" file instead.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Controller of the most recent card; tearDown destroys it only when it is non-null.
     */
    private ServiceController<MyServiceCardView> card;

    /** The host's contacts: one contact, "Иван", at +79031234567. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Builds a cursor with _id, number and display_name, and adds the single row only when the
         * URI's last segment equals "+79031234567" exactly; every other lookup gets an empty
         * cursor, which reads as "not a contact".
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "number", "display_name"});
            if (uri.getLastPathSegment().equals("+79031234567")) c.addRow(new Object[]{1, "+79031234567", "Иван"});
            return c;
        }
        /**
         * The remaining operations do nothing, so the code under test can only read this provider.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // The card is drawn as an overlay window, so overlay drawing and the phone and contacts
        // permissions are granted before any broadcast.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        // Registers Contacts under the "com.android.contacts" authority, so the app's contact
        // lookups resolve to the fake provider.
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.contacts";
        Robolectric.buildContentProvider(Contacts.class).create(info);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "");
    }

    @After
    public void tearDown() {
        if (card != null) card.destroy();
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "");
    }

    /**
     * Idling the main looper runs every receiver before this returns; without it,
     * getNextStartedService would still be empty when a test reads it.
     */
    private void phoneState(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra("incoming_number", number));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends an ordered broadcast whose initial result data is the number, and reads that data in a
     * final receiver that runs after the app's receivers. A null result means a receiver cancelled
     * the call, and the unchanged number means it passed. "unset" remains only if the final
     * receiver never ran.
     */
    private String outgoing(String number) {
        final String[] result = {"unset"};
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                null, new BroadcastReceiver() {
                    @Override public void onReceive(Context c, Intent i) { result[0] = getResultData(); }
                }, null, Activity.RESULT_OK, number, null);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    /** Starts the service the receiver asked for and returns the card it put on the window. */
    private View startedCard() {
        // Takes the queued intent off the list, so each call consumes exactly one started service.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        card = Robolectric.buildService(MyServiceCardView.class, started).create().startCommand(0, 1);
        ShadowWindowManagerImpl wm = Shadow.extract(card.get().getSystemService(Context.WINDOW_SERVICE));
        // Earlier cards can still be listed, so the newest view, the last one in the list, is
        // taken as the card.
        return wm.getViews().get(wm.getViews().size() - 1);
    }

    /**
     * Assumes the id names a TextView; any other view type fails with a ClassCastException.
     */
    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * First a number that is only in the range database: the card shows "carrier\r\nregion", no
     * mark image, and no buttons for an incoming call. Then the same carrier is stored as a ported
     * record for a second number, and the card shows the mark image.
     */
    @Test
    public void incomingCallShowsCardWithCarrierRegionAndPortedMark() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+79161234567");
        View view = startedCard();
        assertEquals("ПАО \"МТС\"\r\nг. Москва и Московская область", text(view, R.id.message_info));
        assertNull(((ImageView) view.findViewById(R.id.mnp_bdpn)).getDrawable());
        assertEquals(View.GONE, view.findViewById(R.id.layout_buttons).getVisibility());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "");
        card.destroy();

        ContentValues ported = new ContentValues();
        ported.put("name", "Иван");
        // Stored as plain digits while the call arrives as "+79251234567", so the lookup matches
        // on digits without the plus.
        ported.put("number", "79251234567");
        ported.put("carrier", "ПАО \"МТС\"");
        ported.put("region", "г. Москва и Московская область");
        app.getContentResolver().insert(CarriersDescriptor.def.CONTENT_URI_MNP, ported);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+79251234567");
        view = startedCard();
        assertEquals("ПАО \"МТС\"\r\nг. Москва и Московская область", text(view, R.id.message_info));
        assertNotNull(((ImageView) view.findViewById(R.id.mnp_bdpn)).getDrawable());
    }

    /**
     * With "ask" on, an outgoing call is held (null result) and the card shows buttons. "No" only
     * closes the card. "Yes" places exactly one ACTION_CALL. An exempt region or carrier lets the
     * call through without a card prompt.
     */
    @Test
    public void outgoingCallWithAskIsCancelledUnlessExempt() {
        prefs.edit().putBoolean("ask", true).apply();
        assertNull(outgoing("+79161234567"));
        View view = startedCard();
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_buttons).getVisibility());
        view.findViewById(R.id.button_no).performClick();
        card.destroy();
        assertNull(outgoing("+79161234567"));
        startedCard().findViewById(R.id.button_yes).performClick();
        assertEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity()); // one call, not two
        card.destroy();

        // "Москва" is only part of the region text "г. Москва и Московская область", yet the call
        // passes, so a region matches on part of its text.
        prefs.edit().putStringSet("regions", new HashSet<>(Arrays.asList("Москва"))).apply();
        assertEquals("+79161234567", outgoing("+79161234567"));
        assertEquals(View.GONE, startedCard().findViewById(R.id.layout_buttons).getVisibility());
        card.destroy();

        // The entry is the lower-case form of the +7925 range's carrier (see DataLayerTest), so
        // the +7916 call is still held while +7925 passes: the carrier comparison ignores case.
        prefs.edit().remove("regions").putStringSet("carriers", new HashSet<>(Arrays.asList("пао \"мегафон\""))).apply();
        assertNull(outgoing("+79161234567"));
        card.destroy();
        // No card is built after the cancelled call, so the controller is cleared and tearDown
        // skips it; the service that call queued is discarded unread.
        card = null;
        shadowOf(app).clearStartedServices();
        assertEquals("+79251234567", outgoing("+79251234567"));
    }

    /**
     * Creates the receiver and feeds it one idle state change directly, before handleBlockedCall
     * is called on it without the broadcast queue.
     */
    private ReceiverHandleCall receiver() {
        ReceiverHandleCall r = new ReceiverHandleCall();
        r.onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        return r;
    }

    /**
     * "date" holds the number, a newline and the nickname "ник"; "description" holds the resource
     * string that names the list. The black entry "+7916" is only a prefix, yet "+79161234567" is
     * blocked in black-list mode, so entries match on the number's beginning.
     */
    private void list(int description, String number) {
        ContentValues v = new ContentValues();
        v.put("date", number + "\nник");
        v.put("description", app.getString(description));
        app.getContentResolver().insert(CarriersDescriptor.def.CONTENT_URI_CHECK, v);
    }

    @Test
    public void blockModesDecideByListsAndContacts() {
        ReceiverHandleCall r = receiver();
        list(R.string.BLACKLISTNUMBERS, "+7916");
        list(R.string.WHITELISTNUMBERS, "+79251234567");
        String black = "+79161234567", white = "+79251234567", contact = "+79031234567", other = "+79771234567";
        // The list switch in "PREFERENCE" is still unset, so even a listed number is not blocked.
        assertFalse("list switched off", r.handleBlockedCall(black));
        app.getSharedPreferences("PREFERENCE", 0).edit().putBoolean("black_list_enabled", true).apply();
        // mode -> expected for black, white, contact, other, private
        Object[][] modes = {
                {R.string.block_black_list, "TFFFF"},
                {R.string.allow_only_white_list, "TFTTF"},
                {R.string.allow_white_list_and_contacts, "TFFTF"},
                {R.string.allow_only_contacts, "TTFTF"},
                {R.string.block_all_calls, "TTTTT"},
                {R.string.block_black_list_but_allow_white_list_and_contacts, "TFFTF"},
        };
        // The same receiver instance sees every mode, so it must read "b_mode" again on each call.
        // The five letters are built in the order black, white, contact, other, private ("").
        for (Object[] m : modes) {
            prefs.edit().putString("b_mode", app.getString((Integer) m[0])).apply();
            String got = "";
            for (String n : new String[]{black, white, contact, other, ""}) got += r.handleBlockedCall(n) ? "T" : "F";
            // The mode's text is the assertion message, so a failure names the mode that differs.
            assertEquals(app.getString((Integer) m[0]), m[1], got);
        }
        // In black-list mode a private call was "F"; turning on block_private_calls makes the
        // empty number blocked.
        prefs.edit().putString("b_mode", app.getString(R.string.block_black_list)).putBoolean("block_private_calls", true).apply();
        assertTrue(r.handleBlockedCall(""));

        // A blocked incoming call shows no card.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, black);
        // The black number is blocked while ringing, and no card service is queued.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void blockedCallIsLoggedNotifiedAndShownInBlocker() {
        // Android 15 has no endCall, so disconnectCall fails; drive the step that follows it.
        receiver().writeLog("+79161234567");
        // The block notification is read back by id 1, and its title is R.string.blocked formatted
        // with the number.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.blocked, "+79161234567"),
                shadowOf(shadowOf(nm).getNotification(1)).getContentTitle().toString());
        list(R.string.BLACKLISTNUMBERS, "+79161234567");

        // The blocker screen lists list entries first, shown as "list name: nickname", and the log
        // entry after them, so two rows appear.
        ActivityBlocker blocker = Robolectric.buildActivity(ActivityBlocker.class).setup().get();
        ListView lv = (ListView) blocker.findViewById(R.id.list_blocker);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals(app.getString(R.string.black_list) + ": ник", ((java.util.Map) lv.getAdapter().getItem(0)).get("text"));
        assertTrue(((java.util.Map) lv.getAdapter().getItem(1)).get("text").toString().startsWith(app.getString(R.string.block_log)));
        // Clicking row 1, the log entry, opens a confirm dialog. Confirming deletes the entry from
        // the list and from the LOG_BLOCK table.
        lv.performItemClick(null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, lv.getAdapter().getCount());
        Cursor c = app.getContentResolver().query(CarriersDescriptor.def.CONTENT_URI_LOG_BLOCK, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();

        shadowOf(blocker).clickMenuItem(R.id.menu_settings_block);
        // The settings menu starts an activity whose extra, keyed by R.string.XML, carries the
        // menu_settings_block text.
        Intent next = shadowOf(blocker).getNextStartedActivity();
        assertEquals(app.getString(R.string.menu_settings_block), next.getStringExtra(app.getString(R.string.XML)));
    }

    @Test
    public void cardChecksPortingOnlineAndStoresTheNewCarrier() throws Exception {
        // Port 0 lets the stub server take any free port. The URL built from that port reaches the
        // app through the "mnp.api.url" system property, and the account values are written to
        // "PREFERENCE" first.
        com.sun.net.httpserver.HttpServer server = stubserver.LookupServer.start(0, "stubs/server/data.properties");
        System.setProperty("mnp.api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/s/");
        app.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putString(app.getString(R.string.SLA), "demo")
                .putString(app.getString(R.string.UID), "1001").putString(app.getString(R.string.SECRET), "local-secret").apply();
        try {
            phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+79161112233");
            final View view = startedCard();
            // The online check finishes off the main thread, so the test polls until the card text
            // changes and then checks that the result was stored under the digits without a plus.
            TestUtil.waitFor(() -> text(view, R.id.message_info).startsWith("МегаФон"));
            assertEquals("МегаФон", Functions.getDataInBDPN("79161112233"));
            assertNotNull(((ImageView) view.findViewById(R.id.mnp_bdpn)).getDrawable());
            phoneState(TelephonyManager.EXTRA_STATE_IDLE, "");
            card.destroy();
            // "8 925 111-22-33" must reduce to 79251112233, the key the stored carrier is read
            // back under.
            outgoing("8 925 111-22-33"); // dialled in the national form, ported on the server
            final View dialled = startedCard();
            TestUtil.waitFor(() -> text(dialled, R.id.message_info).startsWith("Tele2"));
            assertEquals("Tele2", Functions.getDataInBDPN("79251112233"));
            card.destroy();

            // Checked as not ported ten days ago, ported since: the old mark goes.
            ContentValues unported = new ContentValues();
            unported.put("number", "79031112233");
            // 10 × 86,400,000 ms = 864,000,000 ms before now, written in Functions.FulldateFormat.
            unported.put("date", Functions.FulldateFormat.format(new java.util.Date(System.currentTimeMillis() - 10 * 86400000L)));
            app.getContentResolver().insert(CarriersDescriptor.def.CONTENT_URI_UNMIGRATED_NUMBERS, unported);
            phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+79031112233");
            startedCard();
            TestUtil.waitFor(() -> Functions.getDataInBDPN("79031112233").equals("МТС"));
            assertEquals("", Functions.getDataInCheckedUnmigratedNumbers("79031112233"));
        } finally {
            server.stop(0);
            System.clearProperty("mnp.api.url");
        }
    }
}
