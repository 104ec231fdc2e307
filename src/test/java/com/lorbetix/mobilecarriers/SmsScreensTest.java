/*
 * Checks that both SMS screens list inbox senders with their carriers, using the in-memory
 * SystemData provider filled in setUp. The inbox holds three rows: one sender is a word rather
 * than a number, and one number belongs to a stored contact. assertSenders waits for each screen's
 * list to load and lay out, then expects the same two rows on both screens.
 */
package com.lorbetix.mobilecarriers;

import android.Manifest;
import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.karumi.dexter.DexterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-rRU")
public class SmsScreensTest {

    @Before
    public void setUp() {
        SystemData.install();
        SystemData.contact(1, "com.google", "Вера", "+79031234567");
        // Dates fall by one millisecond per insert, and assertSenders expects the newer number
        // first.
        long now = System.currentTimeMillis();
        String insert = "insert into inbox(address, date, body) values(?,?,?)";
        SystemData.db.execSQL(insert, new Object[]{"+79771234567", now, "Привет"});
        SystemData.db.execSQL(insert, new Object[]{"MTS", now - 1, "Реклама"}); // no number: skipped
        SystemData.db.execSQL(insert, new Object[]{"+79031234567", now - 2, "Ответ"});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
    }

    private static void assertSenders(Activity activity) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.quickreturn_list_sms);
        // The condition also waits for two laid-out children, because
        // findViewHolderForAdapterPosition needs bound rows. Otherwise it would return null and
        // the loop below would throw.
        TestUtil.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        // The sender with no contact must show the placeholder name, and the contact's number must
        // show the stored name. The info text is checked only by its carrier prefix.
        String[][] expected = {{"+79771234567", "неизвестно", "ООО \"Т2 Мобайл\""}, {"+79031234567", "Вера", "ПАО \"ВымпелКом\""}};
        for (int i = 0; i < 2; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(expected[i][0], text(row, R.id.sms_number_new));
            assertEquals(expected[i][1], text(row, R.id.sms_name));
            assertTrue(text(row, R.id.tv_info_sms_log).startsWith(expected[i][2]));
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void newScreenListsSendersWithCarriers() throws Exception {
        assertSenders(Robolectric.buildActivity(ActivitySmsNew.class).setup().get());
    }

    @Test
    @Config(instrumentedPackages = "com.karumi.dexter") // its classes lack stack maps; instrumenting adds them
    public void olderScreenListsSendersWithCarriers() throws Exception {
        ActivitySms activity = Robolectric.buildActivity(ActivitySms.class).setup().get();
        // The permission check runs in the permission library's own screen.
        Robolectric.buildActivity(DexterActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        assertSenders(activity);
    }
}
