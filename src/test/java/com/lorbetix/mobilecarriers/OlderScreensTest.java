/*
 * Checks the older screens and the call receiver under the Russian locale. CallLogActivity reads
 * rows from a local call-log provider, FromContactActivity lists the numbers passed in its intent,
 * and CallReceiver handles outgoing and ringing calls. Each check reads the carrier and region
 * text the app produces, either from adapter rows or from the latest toast, whose lines are joined
 * with "\r\n".
 */
package com.lorbetix.mobilecarriers;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-rRU")
public class OlderScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Carrier and region text expected for the Moscow numbers; the call-log toast prefixes it with
     * the number and a line break.
     */
    private static final String MTS = "ПАО \"МТС\"\r\nг. Москва и Московская область";

    /** The host's call log: two calls. */
    public static class CallLog extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores selection and sort, and uses the caller's projection as the column names.
         * MatrixCursor.addRow throws unless that projection has exactly six columns, and the
         * values are taken in the order the activity asks for them.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[]{1, "89161234567", 1, "Иван", 65, 1700000000000L});
            c.addRow(new Object[]{2, "+380671234567", 3, null, 0, 1690000000000L});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private String toastText() {
        // Assumes a toast was shown and that its view is a TextView. With no toast getLatestToast
        // gives null, and a custom toast layout would fail the cast.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void callLogListsCallsAndTapShowsCarrierToast() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "call_log";
        // "call_log" is the authority of the platform call log, so the activity's queries reach
        // CallLog instead of a real provider.
        Robolectric.buildContentProvider(CallLog.class).create(info);
        CallLogActivity activity = Robolectric.buildActivity(CallLogActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listView_call_log);
        assertEquals(2, list.getAdapter().getCount());
        // The second row's null cached_name must come out as the placeholder text, not null.
        assertEquals("Нет имени", ((Map) list.getAdapter().getItem(1)).get("cached_name"));
        // Arguments are the view, the position and the id; position 0 is the first row, so the
        // first toast is for the first number.
        list.performItemClick(null, 0, 0);
        assertEquals("89161234567\r\n" + MTS, toastText());
        list.performItemClick(null, 1, 1);
        // For the number with a foreign prefix, the toast's third line is the country instead of a
        // region.
        assertEquals("+380671234567\r\nКиївстар\r\nУкраина", toastText());
    }

    @Test
    public void fromContactListsNumbersWithCarriers() {
        // Three numbers in different formats. The spaced and bracketed form and the +7 form must
        // both resolve; the five-digit one must give "..." with the no-data text.
        Intent intent = new Intent(app, FromContactActivity.class).putExtra("NAME", "Иван")
                .putExtra("CONTACT_LIST_ARRAY", new String[]{"8 (925) 123-45-67", "+74951234567", "12345"});
        FromContactActivity activity = Robolectric.buildActivity(FromContactActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listView_from_contact);
        String[][] rows = {{"ПАО \"МегаФон\"", "г. Москва и Московская область"}, {"ПАО \"МГТС\"", "г. Москва"}, {"...", "Нет данных"}};
        for (int i = 0; i < rows.length; i++) {
            Map row = (Map) list.getAdapter().getItem(i);
            assertEquals(rows[i][0], row.get("carrier"));
            assertEquals(rows[i][1], row.get("region"));
        }
        // The title is expected to come from the NAME extra.
        assertEquals("Иван", activity.getTitle().toString());
    }

    @Test
    public void callReceiverShowsItsToast() {
        CallReceiver receiver = new CallReceiver();
        // An outgoing-call broadcast carries the dialled number; its toast holds only carrier and
        // region, without the number.
        receiver.onReceive(app, new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "+79161234567"));
        // The toast is read only after the main looper has run what onReceive queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MTS, toastText());
        receiver.onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+73431234567"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ПАО \"Ростелеком\"\r\nСвердловская область", toastText());
        // Sent last with no assertion, so the test only requires that the idle-state broadcast is
        // handled without throwing.
        receiver.onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
    }
}
