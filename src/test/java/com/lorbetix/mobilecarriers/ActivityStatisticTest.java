/*
 * Robolectric tests of ActivityStatistic's pie chart and list, fed by two fake content providers
 * registered under the call-log and contacts authorities. Tests fill the static calls and contacts
 * lists; setUp clears them, registers the providers and grants the permissions, and start builds
 * the activity and waits until the chart shows its centre text and the orientation is unlocked.
 * The providers also assert the exact selection, arguments and sort order the activity queries
 * with. pie and rows turn chart entries and list rows into strings that the assertions compare.
 */
package com.lorbetix.mobilecarriers;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.support.v7.widget.RecyclerView;
import android.telephony.SubscriptionManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-rRU")
public class ActivityStatisticTest {
    /**
     * Two timestamps in milliseconds that fall in different months, so the month spinner has two
     * entries.
     */
    static final long MARCH = 1710500000000L, FEBRUARY = 1707560000000L; // 2024-03-15, 2024-02-10
    /**
     * Rows the providers serve, kept static because the providers are built from their classes and
     * read the lists from here; setUp clears both lists before each test.
     */
    static final List<Object[]> calls = new ArrayList<>(), contacts = new ArrayList<>();
    static final String MTS = "ПАО \"МТС\"", MEGAFON = "ПАО \"МегаФон\"";

    static String sim; // subscription id of the calls added next

    /** The host's call log: rows number, type, date, cached name, duration, country, SIM. */
    public static class CallLogProvider extends TestProvider {
        /**
         * Answers two queries: with a projection it returns the SIM id of every call that has one,
         * after asserting the selection and sort; without a projection it returns every stored
         * call, unfiltered by month or type.
         */
        @Override
        public Cursor query(Uri uri, String[] p, String sel, String[] args, String sort) {
            assertEquals(CallLog.Calls.CONTENT_URI, uri);
            if (p != null) { // the SIMs the calls were made on
                assertEquals("subscription_id IS NOT NULL|subscription_id ASC", sel + "|" + sort);
                MatrixCursor c = new MatrixCursor(p);
                for (Object[] row : calls) if (row[6] != null) c.addRow(new Object[]{row[6]});
                return c;
            }
            // Call types are passed as 2 then 1, outgoing and then incoming, with the newest date
            // first.
            assertEquals("type IN (?,?)|2,1|date DESC", sel + "|" + String.join(",", args) + "|" + sort);
            // The column order matches the row arrays that call() builds.
            MatrixCursor c = new MatrixCursor(new String[]{"number", "type", "date", "name", "duration", "countryiso", "subscription_id"});
            for (Object[] row : calls) c.addRow(row);
            return c;
        }
    }

    /** The host's contacts: phone rows of the data table. */
    public static class ContactsProvider extends TestProvider {
        @Override
        public Cursor query(Uri uri, String[] p, String sel, String[] args, String sort) {
            assertEquals(Data.CONTENT_URI, uri);
            assertEquals("mimetype in (?)|" + Phone.CONTENT_ITEM_TYPE, sel + "|" + args[0]);
            // The values are placed by position in the activity's projection: mimetype, contact
            // id, name, number, type 2 (mobile), then null.
            MatrixCursor c = new MatrixCursor(p);
            for (Object[] row : contacts) c.addRow(new Object[]{Phone.CONTENT_ITEM_TYPE, row[0], row[1], row[2], 2, null});
            return c;
        }
    }

    /**
     * A base class with the write and type methods stubbed, so subclasses only answer query.
     */
    public abstract static class TestProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Adds a call under the current sim value, with a fixed cached name and country.
     */
    static void call(String number, int type, long date, int duration) {
        calls.add(new Object[]{number, type, date, "Абонент", duration, "RU", sim});
    }

    @Before
    public void setUp() {
        calls.clear();
        sim = null;
        contacts.clear();
        // Registering the providers in setUp gives each test fresh instances bound to the two
        // authorities.
        register(CallLogProvider.class, CallLog.AUTHORITY);
        register(ContactsProvider.class, "com.android.contacts");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * The ProviderInfo carries the authority, and create registers the provider for it with the
     * content resolver.
     */
    static void register(Class<? extends ContentProvider> cls, String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        Robolectric.buildContentProvider(cls).create(info);
    }

    /**
     * Gives one label=value; pair per entry, in entry order, with each value cut to an int.
     */
    static String pie(PieChart chart) {
        StringBuilder s = new StringBuilder();
        for (PieEntry e : chart.getData().dataSet.entries) s.append(e.getLabel()).append('=').append((int) e.getY()).append(';');
        return s.toString();
    }

    /** The texts of the given views in each row the list shows (ad rows have none). */
    @SuppressWarnings("unchecked")
    static List<String> rows(RecyclerView rv, int... ids) {
        List<String> out = new ArrayList<>();
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = rv.getAdapter();
        // A new holder is created and bound for every position instead of reading attached views,
        // so rows off screen count too; ids missing from a row are skipped and rows with no text
        // at all are dropped.
        for (int i = 0; i < a.getItemCount(); i++) {
            RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            StringBuilder s = new StringBuilder();
            for (int id : ids) if (h.itemView.findViewById(id) != null)
                s.append(s.length() > 0 ? " | " : "").append(((TextView) h.itemView.findViewById(id)).getText());
            if (s.length() > 0) out.add(s.toString());
        }
        return out;
    }

    static ActivityStatistic start() throws Exception {
        ActivityStatistic a = Robolectric.buildActivity(ActivityStatistic.class).setup().get();
        PieChart chart = a.findViewById(R.id.chart_statistic);
        // Both conditions must hold: the centre text is set and the load has unlocked the
        // orientation.
        TestUtil.waitFor(() -> chart.getCenterText().length() > 0 && loaded(a));
        return a;
    }

    /** A load locks the orientation until its result is shown. */
    static boolean loaded(ActivityStatistic a) {
        return a.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    @Test
    public void callLogPieHasOneSlicePerCarrierForMonthAndDirection() throws Exception {
        call("+79161234567", CallLog.Calls.OUTGOING_TYPE, MARCH, 300);
        call("+79251234567", CallLog.Calls.OUTGOING_TYPE, MARCH - 1000, 200);
        call("+79167654321", CallLog.Calls.OUTGOING_TYPE, MARCH - 2000, 100);
        call("+79031234567", CallLog.Calls.OUTGOING_TYPE, MARCH - 3000, 10); // under 5%: others
        call("+74951234567", CallLog.Calls.OUTGOING_TYPE, MARCH - 4000, 0); // no time: no slice
        call("+79991234567", CallLog.Calls.INCOMING_TYPE, MARCH - 5000, 45);
        call("+79161234567", CallLog.Calls.INCOMING_TYPE, MARCH - 6000, 90);
        // This is the only call in the earlier month, so it appears only after the month spinner
        // moves.
        call("+79771234567", CallLog.Calls.OUTGOING_TYPE, FEBRUARY, 60);
        ActivityStatistic a = start();
        PieChart chart = a.findViewById(R.id.chart_statistic);
        // In the latest month's outgoing calls, 300+100=400 s go to one carrier and 200 to
        // another, while 10 s share 10/610 of the total and fall into others.
        assertEquals(MTS + "=400;" + MEGAFON + "=200;Другие=10;", pie(chart));
        // 400 s is shown as 6 мин 40 сек, and 200 s as 3 мин 20 сек.
        assertEquals(Arrays.asList(MTS + " | 6 мин 40 сек", MEGAFON + " | 3 мин 20 сек", "Другие | 10 сек"),
                rows(a.recyclerView, R.id.statistic_carrier, R.id.statistic_duration));
        // Two months are offered, one for each month that has calls.
        assertEquals(2, a.spinner_month.getCount());

        // A tap on a summary row selects its slice: that carrier's calls, longest first.
        a.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(Arrays.asList("+79161234567 | 5 мин 0 сек | " + MTS + "\r\nг. Москва и Московская область",
                "+79167654321 | 1 мин 40 сек | " + MTS + "\r\nг. Москва и Московская область"),
                rows(a.recyclerView, R.id.phone_calls_new, R.id.duration_call_new, R.id.tv_info_call_log));
        // Entry index 2 is the others slice, and selecting it lists the calls folded into it.
        chart.highlightValue(2, 0, true); // the others slice lists the carriers folded into it
        assertEquals(Arrays.asList("+79031234567 | 10 сек"), rows(a.recyclerView, R.id.phone_calls_new, R.id.duration_call_new));
        // An x of -1 clears the highlight.
        chart.highlightValue(-1, 0, true); // nothing selected: the summary again
        assertEquals(3, rows(a.recyclerView, R.id.statistic_carrier).size());

        // Selection changes post work to the main looper, so it is idled before the chart is read.
        a.spinner_month.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tele2=60;", pie(chart));
        // Position 1 switches to incoming calls: 90 s and 45 s; the 45 s call is a third of the
        // total and keeps its own slice.
        a.spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MTS + "=90;ООО \"Скартел\" (Yota)=45;", pie(chart));
        assertEquals(Arrays.asList(MTS + " | 1 мин 30 сек", "ООО \"Скартел\" (Yota) | 45 сек"),
                rows(a.recyclerView, R.id.statistic_carrier, R.id.statistic_duration));
    }

    @Test
    public void twoSimsGiveOnePiePerSim() throws Exception {
        SubscriptionManager sm = RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class);
        // Two active subscriptions, with ids 1 and 2, in slots 0 and 1; sim sets the
        // subscription_id of the calls that follow.
        shadowOf(sm).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setIccId("8970101").setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setIccId("8970102").setSimSlotIndex(1).buildSubscriptionInfo());
        sim = "1";
        call("+79161234567", CallLog.Calls.OUTGOING_TYPE, MARCH, 100);
        sim = "2";
        call("+79251234567", CallLog.Calls.OUTGOING_TYPE, MARCH, 50);
        ActivityStatistic a = start();
        PieChart chart = a.findViewById(R.id.chart_statistic);
        // With two SIMs the spinner is visible and starts on the first, whose only call is the 100
        // s one.
        assertEquals(android.view.View.VISIBLE, a.spinner_sim_slot.getVisibility());
        assertEquals("SIM 1", a.spinner_sim_slot.getSelectedItem());
        assertEquals(MTS + "=100;", pie(chart));
        a.spinner_sim_slot.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MEGAFON + "=50;", pie(chart));
    }

    @Test
    public void addressBookPieCountsContactNumbersPerCarrier() throws Exception {
        contacts.add(new Object[]{1L, "Борис", "+79161111111"});
        contacts.add(new Object[]{1L, "Борис", "8 (916) 222-22-22"});
        contacts.add(new Object[]{2L, "Анна", "+79162222222"}); // the same number again counts once
        contacts.add(new Object[]{2L, "Анна", "+79251111111"});
        // A service code has no carrier and gives no slice.
        contacts.add(new Object[]{3L, "Вера", "*100#"});
        ActivityStatistic a = start();
        // Position 2 is the address book; it starts a new load, so the wait is repeated for its
        // data.
        a.spinner.setSelection(2);
        PieChart chart = a.findViewById(R.id.chart_statistic);
        TestUtil.waitFor(() -> chart.getData() != null && loaded(a));
        // There are three numbers in the 916 range but only two distinct ones, because 8 (916)
        // 222-22-22 and +79162222222 are the same number, which gives counts of 2 and 1.
        assertEquals(MTS + "=2;" + MEGAFON + "=1;", pie(chart));
        assertEquals(Arrays.asList(MTS + " | Номеров: 2", MEGAFON + " | Номеров: 1"),
                rows(a.recyclerView, R.id.statistic_carrier, R.id.statistic_duration));
        chart.highlightValue(0, 0, true);
        // The slice lists Борис's two rows; Анна's copy of the shared number is not listed again.
        assertEquals(Arrays.asList("Борис | +79161111111", "Борис | 8 (916) 222-22-22"),
                rows(a.recyclerView, R.id.cached_name_stat_ab, R.id.number_stat_ab));
    }

    @Test
    public void nothingToCountClearsChartAndList() throws Exception {
        call("+79161234567", CallLog.Calls.INCOMING_TYPE, MARCH, 30); // no outgoing calls
        ActivityStatistic a = start();
        PieChart chart = a.findViewById(R.id.chart_statistic);
        // Outgoing calls are the default view and there are none, so the chart data and the list
        // adapter stay null while the centre text names the direction.
        assertNull(chart.getData());
        assertNull(a.recyclerView.getAdapter());
        assertEquals("Исходящие", chart.getCenterText().toString());
    }
}
