/*
 * Shows how outgoing call time, incoming call time or address-book contacts divide among mobile
 * carriers, as a half-ring pie chart and a list. The toolbar spinner picks the section. The first
 * time, a permission request leads to a background task that reads the call log or contacts,
 * resolves each number's carrier and builds list_call_log (type, SIM slot, month, carrier, call)
 * or list_ab (carrier, contact). paintPie condenses that data into _list_for_pie, folding carriers
 * under porog percent into Others and flagging them, and fillRecyclerView lists the same totals.
 * Tapping a slice or row shows that carrier's single calls or contacts.
 */
package com.lorbetix.mobilecarriers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArraySet;
import android.support.v4.util.LongSparseArray;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fastaccess.permission.base.PermissionHelper;
import com.fastaccess.permission.base.callback.OnPermissionCallback;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ActivityStatistic extends AppCompatActivity implements OnPermissionCallback {
    /**
     * Permission names matched in the permission callbacks. The switch statements can use them as
     * case labels because a final String field set from a literal is a compile-time constant.
     */
    final String PERMISSION_READ_CALL_LOG = "android.permission.READ_CALL_LOG";
    final String PERMISSION_READ_CONTACTS = "android.permission.READ_CONTACTS";
    /**
     * Keys of the per-row maps built by getDataForSelectedValue and read by the two detail
     * adapters. A bound row calls toString on each value it reads, so a map missing one of those
     * keys fails there.
     */
    final String ATTRIBUTE_NAME_NUMBER = "number";
    final String ATTRIBUTE_NAME_CACHED_NAME = "cached_name";
    final String ATTRIBUTE_NAME_DATE = "date";
    final String ATTRIBUTE_NAME_DURATION = "cached_duration";
    final String ATTRIBUTE_NAME_CARRIER = "carrier";
    /**
     * Preference key for splitting calls by SIM slot. Every read defaults it to true, and the
     * separate-SIMs menu item toggles it.
     */
    final String SEPARATE_SIM = "SEPARATE_SIM";
    PermissionHelper permissionHelper;
    SharedPreferences prefs;
    /**
     * Localized title of the active section, equal to one of the three STRING_ values below. It
     * decides which loader runs after a permission grant and whether the pie center shows seconds
     * or a contact total. It stays null until the toolbar spinner first reports a selection.
     */
    private String KEY_WORD;
    /**
     * Static, and filled from resources in onCreate, so every comparison against KEY_WORD follows
     * the device language.
     */
    private static String STRING_OUTGOING_DURATION;
    private static String STRING_INCOMING_DURATION;
    private static String STRING_ADDRESS_BOOK;
    /**
     * Active SIM subscriptions as last counted by loadStatisticCallLog, set back to 1 when calls
     * cannot be told apart by subscription id. Only a value above 1 makes the SIM spinner visible.
     */
    private static int countSim;
    /**
     * Call data grouped as type, SIM slot, month, carrier, then single calls. It stays null until
     * the first call-log load, and the section listener uses that null to decide whether to ask
     * for permission first.
     */
    ArrayList<TYPE_CALL> list_call_log;
    /**
     * Contacts grouped by carrier label. It stays null until the first address-book load and is
     * replaced by each new one.
     */
    ArrayList<INFO_AB> list_ab;
    /**
     * Rows behind the pie on screen, in slice order: largest first, Others last. Both a tapped
     * slice index and a tapped list row are resolved back through this list, so it must match the
     * chart being shown.
     */
    ArrayList<Functions.statistic> _list_for_pie;
    /**
     * spinner is the section chooser in the toolbar. The other two filter the call tree by slot
     * and month and are hidden for the address book.
     */
    Spinner spinner_month, spinner_sim_slot, spinner;
    RecyclerView recyclerView;
    private PieChart mChart;
    /**
     * Items of the summary list: ItemStatistic rows plus whatever AdUtil inserts. Both prepare
     * methods append to this same list, and SimpleRecyclerAdapter reads it.
     */
    private List<Object> mRecyclerViewItems = new ArrayList<>();
    /**
     * Both the ad insertion call and SimpleRecyclerAdapter.getItemViewType read these two values,
     * so list items and ad slots stay at the same positions.
     */
    static final int ITEMS_PER_AD = 15;
    static final int START_AD_POSITION = 2;

    /**
     * Share of the total, in percent, below which a carrier is folded into Others. Example: totals
     * 120, 70, 6 and 4 sum to 200, the threshold is 200 * 5 / 100 = 10, so 6 and 4 join Others.
     */
    int porog = 5;

    /**
     * Builds the toolbar with the section spinner and wires the chart and list, but reads no data
     * itself. A Spinner reports its initial selection after layout, so the section listener also
     * runs once at start and begins the first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView, so the inflated layout uses it.
        setTheme(Functions.getMyTheme(this));
        setContentView(R.layout.activity_statistic);

        // Section titles used as KEY_WORD values. They are refreshed on every creation, so a
        // language change takes effect.
        STRING_OUTGOING_DURATION = getString(R.string.OUTGOING_CALL);
        STRING_INCOMING_DURATION = getString(R.string.INCOMING_CALL);
        STRING_ADDRESS_BOOK = getString(R.string.ADDRESS_BOOK);
        prefs = PreferenceManager.getDefaultSharedPreferences(context());

        permissionHelper = PermissionHelper.getInstance(this);

        Toolbar toolbar = findViewById(R.id.toolbar_elevated);
        // A false or missing theme flag in the PREFERENCE file gives the toolbar the light popup
        // menu.
        if (!(ActivityStatistic.this.getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("theme",
                false)))
            toolbar.setPopupTheme(R.style.PopupMenuLight);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowCustomEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            // The same flag picks the custom toolbar layout. The section spinner is looked up
            // inside this view, so both layouts need an R.id.toolbar_spinner.
            ab.setCustomView(ActivityStatistic.this.getSharedPreferences("PREFERENCE", MODE_PRIVATE)
                    .getBoolean("theme", false) ? R.layout.toolbar_spinner : R.layout.toolbar_spinner_light);
        }

        // Fixed size is set because the list's own size does not change with its contents. The
        // adapter is swapped often, never edited in place.
        recyclerView = findViewById(R.id.recyclerView_statistic);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));

        spinner_sim_slot = findViewById(R.id.spinner_sim_statistic);
        spinner_month = findViewById(R.id.spinner_monts_statistic);

        // Titles appear in this order in the spinner. The listeners match the selection by its
        // text, not by its position.
        List<String> section_titles = new ArrayList<>();
        section_titles.add(getString(R.string.spinner_out_call_duration));
        section_titles.add(getString(R.string.spinner_in_call_duration));
        section_titles.add(getString(R.string.spinner_ab));
        spinner = ab.getCustomView().findViewById(R.id.toolbar_spinner);
        MySpinnerAdapter adapter = new MySpinnerAdapter();
        adapter.addItems(section_titles);
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
        // Only the first use of each data source triggers a load. While the matching list is still
        // null, a permission request starts, and the grant callback runs the loader that later
        // draws. Otherwise the cached data is redrawn at once. KEY_WORD is set first because the
        // permission callbacks read it to pick the loader.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (spinner.getSelectedItem() != null) {
                    String which_call_log = spinner.getSelectedItem().toString();

                    if (which_call_log.equals(getString(R.string.spinner_out_call_duration))) {
                        KEY_WORD = STRING_OUTGOING_DURATION;
                        if (list_call_log == null) permissionHelper.setForceAccepting(false).request(
                                PERMISSION_READ_CALL_LOG);
                        else handleCallLogSwitch(CallLog.Calls.OUTGOING_TYPE);
                    }
                    if (which_call_log.equals(getString(R.string.spinner_in_call_duration))) {
                        KEY_WORD = STRING_INCOMING_DURATION;
                        if (list_call_log == null) permissionHelper.setForceAccepting(false).request(
                                PERMISSION_READ_CALL_LOG);
                        else handleCallLogSwitch(CallLog.Calls.INCOMING_TYPE);
                    }
                    // The address-book view has no SIM or month filter, so both spinners are
                    // hidden before the chart and list are drawn from list_ab.
                    if (which_call_log.equals(getString(R.string.spinner_ab))) {
                        KEY_WORD = STRING_ADDRESS_BOOK;
                        if (list_ab == null) permissionHelper.setForceAccepting(false).request(
                                PERMISSION_READ_CONTACTS);
                        else {
                            make_spinners_invisible();
                            paintPie(KEY_WORD, getDataAB());
                            fillRecyclerView(true);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mChart = findViewById(R.id.chart_statistic);
        // A tapped slice replaces the summary list with detail rows for that carrier. Clearing the
        // selection brings the summary back.
        mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                if (e != null) {
                    if (!spinner.getSelectedItem().toString().equals(getString(R.string.spinner_ab))) {
                        // h.getX() is the slice index. It is a valid index into _list_for_pie
                        // because getDataCallLog and getDataAB build the pie entries in that
                        // list's order.
                        final ArrayList<Map<String, Object>> data = getDataForSelectedValue((int) h.getX(), false);
                        final SimpleRecyclerAdapter2 adapter = new SimpleRecyclerAdapter2(data);
                        recyclerView.setAdapter(adapter);
                    } else {
                        final ArrayList<Map<String, Object>> data = getDataForSelectedValue((int) h.getX(), true);
                        final SimpleRecyclerAdapterAB adapter = new SimpleRecyclerAdapterAB(data);
                        recyclerView.setAdapter(adapter);
                    }
                }
            }

            // Rebuilds the summary for the current section, so ads and carrier totals return after
            // a detail view.
            @Override
            public void onNothingSelected() {
                if (spinner.getSelectedItem().toString().equals(getString(R.string.spinner_ab))) {
                    fillRecyclerView(true);
                } else fillRecyclerView(false);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // All three lists are Parcelable trees. Keeping them lets a recreated activity redraw
        // without reading the call log or contacts again.
        savedInstanceState.putParcelableArrayList("list_call_log", list_call_log);
        savedInstanceState.putParcelableArrayList("list_ab", list_ab);
        savedInstanceState.putParcelableArrayList("_list_for_pie", _list_for_pie);
        savedInstanceState.putString("KEY_WORD", KEY_WORD);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs before the spinner reports its selection after layout, so the section listener
        // finds these lists non-null and skips the permission request. KEY_WORD is overwritten
        // again by that listener.
        this.list_call_log = savedInstanceState.getParcelableArrayList("list_call_log");
        this.list_ab = savedInstanceState.getParcelableArrayList("list_ab");
        this._list_for_pie = savedInstanceState.getParcelableArrayList("_list_for_pie");
        this.KEY_WORD = savedInstanceState.getString("KEY_WORD");
    }

    /**
     * Rebuilds the SIM and month spinners for the given call type, then draws the chart and list
     * for their current selection. If either spinner is empty, it draws a blank chart with only
     * the section title. It runs after a call-log load and when the user switches between outgoing
     * and incoming.
     */
    void handleCallLogSwitch(int type_call) {
        fill_spinners(type_call);
        // An empty spinner means the type has no calls at all, or none in the chosen slot, so
        // there is no bucket to draw.
        if (spinner_sim_slot.getSelectedItem() == null || spinner_month.getSelectedItem() == null) {
            mChart.setCenterText(generateCenterSpannableText(KEY_WORD));
            mChart.setData(null);
            mChart.invalidate();
            recyclerView.setAdapter(null);
            spinner_month.setVisibility(View.GONE);
        } else {
            paintPie(KEY_WORD, getDataCallLog(type_call, getSlotNumberByName(spinner_sim_slot.getSelectedItem()
                    .toString()), spinner_month.getSelectedItem().toString()));
            fillRecyclerView(false);
        }
    }


    /**
     * where is the pie entry index into _list_for_pie, and is_ab true means the address book
     * section. For the others slice, the rows of every carrier flagged less_5_percent are merged
     * together.
     */
    public ArrayList<Map<String, Object>> getDataForSelectedValue(int where, boolean is_ab) {
        // Every row is a map keyed by the ATTRIBUTE_NAME_ constants. For the Others slice, the
        // flags were set by the last doing_with_list or doing_with_list_ab call, so the slice must
        // come from the chart currently shown.
        ArrayList<Map<String, Object>> data = new ArrayList<>();

        if (is_ab) {
            // Matching is by label text: a slice label is either the carrier label it was built
            // from or the localized Others string.
            String carrier = _list_for_pie.get(where).getCarrier();
            if (!carrier.equals(getString(R.string.OTHERS))) {
                int carrierPos = getCarrierPosAB(carrier);
                if (carrierPos != -1) {
                    for (int j = 0; j < list_ab.get(carrierPos).list_detailed_info.size(); j++) {
                        Map<String, Object> map = new HashMap<>();
                        map.put(ATTRIBUTE_NAME_CACHED_NAME, list_ab.get(carrierPos).list_detailed_info.get(j).name);
                        map.put(ATTRIBUTE_NAME_CARRIER, list_ab.get(carrierPos).list_detailed_info.get(j).full_carrier);
                        map.put(ATTRIBUTE_NAME_NUMBER, list_ab.get(carrierPos).list_detailed_info.get(j).number);
                        data.add(map);
                    }
                }
            } else {
                for (int j = 0; j < list_ab.size(); j++) {
                    if (list_ab.get(j).less_5_percent == 1)
                        for (int h = 0; h < list_ab.get(j).list_detailed_info.size(); h++) {
                            Map<String, Object> map = new HashMap<>();
                            map.put(ATTRIBUTE_NAME_CACHED_NAME, list_ab.get(j).list_detailed_info.get(h).name);
                            map.put(ATTRIBUTE_NAME_CARRIER, list_ab.get(j).list_detailed_info.get(h).full_carrier);
                            map.put(ATTRIBUTE_NAME_NUMBER, list_ab.get(j).list_detailed_info.get(h).number);
                            data.add(map);
                        }
                }
            }

            // Contacts are sorted by name with String.compareTo, which is case-sensitive. A row
            // with a null name compares equal to every other row.
            Collections.sort(data, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                    Object o1properties = o1.get(ATTRIBUTE_NAME_CACHED_NAME);
                    Object o2properties = o2.get(ATTRIBUTE_NAME_CACHED_NAME);

                    int result = 0;
                    if (o1properties != null && o2properties != null)
                        result = o1properties.toString().compareTo(o2properties.toString());
                    return result;
                }
            });

        } else {
            // The call type follows the toolbar spinner. Any title other than the outgoing one is
            // treated as incoming.
            final String which_call_log = spinner.getSelectedItem().toString();
            int type_call;
            if (which_call_log.equals(getString(R.string.spinner_out_call_duration))) type_call = CallLog.Calls.OUTGOING_TYPE;
            else type_call = CallLog.Calls.INCOMING_TYPE;

            String carrier = _list_for_pie.get(where).getCarrier();
            // Each level of the tree is found by a linear search. A miss at any level leaves the
            // result empty rather than failing.
            int type_pos = getTypePosition(type_call);
            if (type_pos != -1) {
                int sim_pos = getSimSlotPosition(type_pos, getSlotNumberByName(spinner_sim_slot.getSelectedItem()
                        .toString()));
                if (sim_pos != -1) {
                    int month_pos = getMonthPosition(type_pos, sim_pos, spinner_month.getSelectedItem().toString());
                    if (month_pos != -1) {
                        if (!carrier.equals(getString(R.string.OTHERS))) {
                            int carrierPos = getCarrierPosition(type_pos, sim_pos, month_pos, carrier);
                            if (carrierPos != -1) {
                                for (int j = 0; j < list_call_log.get(type_pos).list_sim.get(sim_pos).list_month
                                        .get(month_pos).list_info.get(carrierPos).list_detailed_info.size(); j++) {
                                    // Zero-second calls are left out of the detail rows, just as
                                    // doing_with_list drops carriers whose total is zero.
                                    if (list_call_log.get(type_pos).list_sim.get(sim_pos).list_month
                                            .get(month_pos).list_info
                                            .get(carrierPos).list_detailed_info.get(j).duration != 0) {
                                        Map<String, Object> map = new HashMap<>();
                                        map.put(ATTRIBUTE_NAME_CARRIER, list_call_log.get(type_pos).list_sim.get(sim_pos).list_month.get(month_pos).list_info
                                                .get(carrierPos).list_detailed_info.get(j).full_carrier);
                                        map.put(ATTRIBUTE_NAME_DURATION, list_call_log.get(type_pos).list_sim.get(sim_pos).list_month.get(month_pos).list_info
                                                .get(carrierPos).list_detailed_info.get(j).duration);
                                        // The date is stored already formatted, so the detail
                                        // adapter only prints it.
                                        map.put(ATTRIBUTE_NAME_DATE, Functions.FulldateFormat.
                                                format(list_call_log.get(type_pos).list_sim.get(sim_pos).list_month.get(month_pos).list_info
                                                        .get(carrierPos).list_detailed_info.get(j).dateTime));
                                        map.put(ATTRIBUTE_NAME_CACHED_NAME, list_call_log.get(type_pos).list_sim.get(sim_pos).list_month.get(month_pos).list_info
                                                .get(carrierPos).list_detailed_info.get(j).name);
                                        map.put(ATTRIBUTE_NAME_NUMBER, list_call_log.get(type_pos).list_sim.get(sim_pos).list_month.get(month_pos).list_info
                                                .get(carrierPos).list_detailed_info.get(j).number);
                                        data.add(map);
                                    }
                                }
                            }
                        } else {
                            // Walks every carrier in the bucket and gathers the calls of those
                            // flagged as folded into Others.
                            for (int h = 0; h < list_call_log.get(type_pos).list_sim.get(sim_pos).list_month
                                    .get(month_pos).list_info.size(); h++) {
                                if (list_call_log.get(type_pos).list_sim.get(sim_pos).list_month
                                        .get(month_pos).list_info
                                        .get(h).less_5_percent == 1) {
                                    for (int j = 0; j < list_call_log.get(type_pos).list_sim.get(sim_pos).list_month
                                            .get(month_pos).list_info
                                            .get(h).list_detailed_info.size(); j++) {
                                        if (list_call_log.get(type_pos).list_sim.get(sim_pos).list_month
                                                .get(month_pos).list_info.get(h)
                                                .list_detailed_info.get(j).duration != 0) {
                                            Map<String, Object> map = new HashMap<>();
                                            map.put(ATTRIBUTE_NAME_CARRIER, list_call_log.get(type_pos).list_sim.get(sim_pos).list_month
                                                    .get(month_pos).list_info.get(h)
                                                    .list_detailed_info.get(j).full_carrier);
                                            map.put(ATTRIBUTE_NAME_DURATION, list_call_log.get(type_pos).list_sim.get(sim_pos).list_month
                                                    .get(month_pos).list_info.get(h)
                                                    .list_detailed_info.get(j).duration);
                                            map.put(ATTRIBUTE_NAME_DATE, Functions.FulldateFormat.
                                                    format(list_call_log.get(type_pos).list_sim.get(sim_pos).list_month
                                                            .get(month_pos).list_info.get(h)
                                                            .list_detailed_info.get(j).dateTime));
                                            map.put(ATTRIBUTE_NAME_CACHED_NAME, list_call_log.get(type_pos).list_sim.get(sim_pos).list_month
                                                    .get(month_pos).list_info.get(h)
                                                    .list_detailed_info.get(j).name);
                                            map.put(ATTRIBUTE_NAME_NUMBER, list_call_log.get(type_pos).list_sim.get(sim_pos).list_month
                                                    .get(month_pos).list_info.get(h)
                                                    .list_detailed_info.get(j).number);
                                            data.add(map);
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Sorts longest call first. The map holds Objects, so each duration is read back
            // through toString and parsed.
            Collections.sort(data, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                    int o1properties = Integer.valueOf(o1.get(ATTRIBUTE_NAME_DURATION).toString());
                    int o2properties = Integer.valueOf(o2.get(ATTRIBUTE_NAME_DURATION).toString());

                    return o2properties - o1properties;
                }
            });
        }
        return data;
    }

    /**
     * Rebuilds the summary list from scratch. The shared list is cleared and the adapter detached
     * before a prepare method appends to it, so rows from the previous section never mix in.
     */
    void fillRecyclerView(boolean is_ab) {
        mRecyclerViewItems.clear();
        recyclerView.setAdapter(null);

        if (is_ab) {
            mRecyclerViewItems = prepareAddressBookDataForAdapter();
            // Ads are added only after the prepare method has sorted the rows, because its
            // comparator casts every element to ItemStatistic.
            AdUtil.addNativeExpressAds(context(),
                    START_AD_POSITION,
                    ITEMS_PER_AD,
                    mRecyclerViewItems,
                    recyclerView);
            SimpleRecyclerAdapter adapter = new SimpleRecyclerAdapter(mRecyclerViewItems, true);
            recyclerView.setAdapter(adapter);
        } else {
            // Without both a slot and a month selected there is no bucket to list, so the list
            // stays empty.
            if (spinner_sim_slot.getSelectedItem() != null && spinner_month.getSelectedItem() != null) {
                mRecyclerViewItems = prepareCallLogDataForAdapter();
                AdUtil.addNativeExpressAds(context(),
                        START_AD_POSITION,
                        ITEMS_PER_AD,
                        mRecyclerViewItems,
                        recyclerView);
                SimpleRecyclerAdapter adapter = new SimpleRecyclerAdapter(mRecyclerViewItems, false);
                recyclerView.setAdapter(adapter);
            }
        }
    }

    /**
     * Appends one row per unflagged carrier with its contact count, sorted largest first, then a
     * final Others row summing every flagged carrier. It depends on getDataAB having set the
     * flags. Example: counts 40, 25, 3 and 2 sum to 70, giving a threshold of 3.5, so the rows are
     * 40, 25 and Others 5.
     */
    public List<Object> prepareAddressBookDataForAdapter() {
        int others = 0;
        for (int i = 0; i < list_ab.size(); i++) {
            if (list_ab.get(i).less_5_percent == 0) {
                ItemStatistic itemStatistic = new ItemStatistic(list_ab.get(i).carrier, list_ab.get(i).list_detailed_info.size());
                mRecyclerViewItems.add(itemStatistic);
            } else others += list_ab.get(i).list_detailed_info.size();
        }

        Collections.sort(mRecyclerViewItems, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                return ((ItemStatistic) o2).getBody() - ((ItemStatistic) o1).getBody();
            }
        });
        // Others is added after sorting so it is always last, as in the pie.
        if (others != 0) {
            ItemStatistic itemStatistic = new ItemStatistic(getString(R.string.OTHERS), others);
            mRecyclerViewItems.add(itemStatistic);
        }
        return mRecyclerViewItems;
    }

    /**
     * The address-book section has no slots or months to filter by.
     */
    void make_spinners_invisible() {
        spinner_month.setVisibility(View.GONE);
        spinner_sim_slot.setVisibility(View.GONE);
    }

    /**
     * Same as the address-book version, but for the call bucket picked by the three spinners. Rows
     * carry total seconds, carriers with a zero total are skipped entirely, and flagged carriers
     * are summed into Others.
     */
    public List<Object> prepareCallLogDataForAdapter() {
        String which_call_log = spinner.getSelectedItem().toString();
        // Stays 0 when the section is neither call title. The tree only holds outgoing and
        // incoming types, so getTypePosition then finds nothing and the list stays empty.
        int type_call = 0;
        if (which_call_log.equals(getString(R.string.spinner_out_call_duration))) type_call = CallLog.Calls.OUTGOING_TYPE;
        if (spinner.getSelectedItem().toString().equals(getString(R.string.spinner_in_call_duration)))
            type_call = CallLog.Calls.INCOMING_TYPE;
        int slot_number = getSlotNumberByName(spinner_sim_slot.getSelectedItem().toString());
        String month_name = spinner_month.getSelectedItem().toString();

        int others = 0;
        int type_pos = getTypePosition(type_call);
        if (type_pos != -1) {
            int sim_pos = getSimSlotPosition(type_pos, slot_number);
            if (sim_pos != -1) {
                int month_pos = getMonthPosition(type_pos, sim_pos, month_name);
                if (month_pos != -1) {
                    int size = list_call_log.get(type_pos).list_sim.get(sim_pos).list_month.get(month_pos).list_info.size();
                    for (int i = 0; i < size; i++) {
                        // The zero check mirrors doing_with_list, which drops zero totals before
                        // setting flags. A zero-total carrier is never flagged, so without this
                        // check it would get a 0-second row.
                        if (list_call_log.get(type_pos).list_sim.get(sim_pos).list_month.get(month_pos).list_info.get(i).duration_all != 0) {
                            if (list_call_log.get(type_pos).list_sim.get(sim_pos).list_month.get(month_pos).list_info.get(i).less_5_percent == 0) {
                                ItemStatistic itemStatistic = new ItemStatistic(list_call_log.get(type_pos).list_sim.get(sim_pos).list_month.get(month_pos).list_info.get(i).carrier, list_call_log.get(type_pos).list_sim.get(sim_pos).list_month.get(month_pos).list_info.get(i).duration_all);
                                mRecyclerViewItems.add(itemStatistic);
                            } else
                                others += list_call_log.get(type_pos).list_sim.get(sim_pos).list_month.get(month_pos).list_info.get(i).duration_all;
                        }
                    }
                    // Sorts largest total first, before the Others row and any ads exist, because
                    // the cast requires every element to be an ItemStatistic.
                    Collections.sort(mRecyclerViewItems, new Comparator<Object>() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return ((ItemStatistic) o2).getBody() - ((ItemStatistic) o1).getBody();
                        }
                    });
                    if (others != 0) {
                        ItemStatistic itemStatistic = new ItemStatistic(getString(R.string.OTHERS), others);
                        mRecyclerViewItems.add(itemStatistic);
                    }

                }
            }
        }
        return mRecyclerViewItems;

    }

    /**
     * The settings item is shown only when READ_PHONE_STATE is granted, the API level is above
     * Lollipop and more than one subscription is active. In that case the separate-SIMs check box
     * mirrors the stored preference.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean show = false;
        // SubscriptionManager.from and getActiveSubscriptionInfoList need API 22, hence the check
        // for a level above Lollipop.
        if (permissionHelper.isPermissionGranted("android.permission.READ_PHONE_STATE") && android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            SubscriptionManager manager = SubscriptionManager.from(context());
            List<SubscriptionInfo> subscriptionInfoList = manager.getActiveSubscriptionInfoList();
            if (subscriptionInfoList != null && subscriptionInfoList.size() > 1) show = true;
        }

        MenuItem menuItem = menu.findItem(R.id.stat_settings);
        menuItem.setIcon(new IconicsDrawable(context()).icon(GoogleMaterial.Icon.gmd_settings).color(Color.WHITE).sizeDp(Functions.DP_IN_ACTION_BAR));
        if (show) {
            MenuItem item = menu.findItem(R.id.separate_sims);
            item.setChecked(prefs.getBoolean(SEPARATE_SIM, true));
        } else
            menuItem.setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_stat, menu);
        return true;
    }

    /**
     * Handles the separate-SIMs toggle and Up navigation. Anything else goes to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.separate_sims:
                // The address book has no SIM split, so the toggle only shows a toast there and
                // the preference stays as it was.
                if (KEY_WORD != null && KEY_WORD.equals(STRING_ADDRESS_BOOK)) {
                    Toast.makeText(context(), getString(R.string.canceled), Toast.LENGTH_SHORT).show();
                } else {
                    boolean check_current = prefs.getBoolean(SEPARATE_SIM, true);
                    if (item.isChecked()) {
                        // The preference is written only when it differs from the new state, while
                        // the visible check mark always flips.
                        if (check_current) prefs.edit().putBoolean(SEPARATE_SIM, false).apply();
                        item.setChecked(false);
                    } else {
                        if (!check_current) prefs.edit().putBoolean(SEPARATE_SIM, true).apply();
                        item.setChecked(true);
                    }
                    // Reloads the current call section in the background, so the tree is rebuilt
                    // with or without per-slot buckets.
                    if (KEY_WORD != null) {
                        if (KEY_WORD.equals(STRING_OUTGOING_DURATION))
                            new loadStatisticCallLog(CallLog.Calls.OUTGOING_TYPE).execute();
                        if (KEY_WORD.equals(STRING_INCOMING_DURATION))
                            new loadStatisticCallLog(CallLog.Calls.INCOMING_TYPE).execute();
                    }
                }
                return true;
            // Up finishes the activity with any return transition, instead of starting the parent
            // again.
            case android.R.id.home:
                supportFinishAfterTransition();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Both system callbacks are forwarded so the permission helper can report the outcome through
     * the OnPermissionCallback methods below.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        permissionHelper.onActivityForResult(requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // FastPermission lib callbacks
    @Override
    public void onPermissionGranted(@NonNull String[] permissionName) {
        // Only the first granted name is handled, because every request made here asks for one
        // permission.
        havePermission(permissionName[0]);
    }

    @Override
    public void onPermissionPreGranted(@NonNull String permissionsName) {
        havePermission(permissionsName);
    }

    /**
     * Starts the loader for the permission that was granted. The call-log loader takes its call
     * type from KEY_WORD, so KEY_WORD must already be set by the section spinner.
     */
    public void havePermission(String permissionName) {
        switch (permissionName) {
            case PERMISSION_READ_CALL_LOG:
                if (KEY_WORD != null) {
                    if (KEY_WORD.equals(STRING_OUTGOING_DURATION))
                        new loadStatisticCallLog(CallLog.Calls.OUTGOING_TYPE).execute();
                    if (KEY_WORD.equals(STRING_INCOMING_DURATION))
                        new loadStatisticCallLog(CallLog.Calls.INCOMING_TYPE).execute();
                }
                break;
            case PERMISSION_READ_CONTACTS:
                new loadStatisticAB().execute();
                break;
        }
    }

    /**
     * A plain decline only shows a toast. Picking the section again asks again, because its data
     * list is still null.
     */
    @Override
    public void onPermissionDeclined(@NonNull String[] permissionName) {
        switch (permissionName[0]) {
            case PERMISSION_READ_CONTACTS:
                Toast.makeText(this, getString(R.string.access_contacts_for_continue), Toast.LENGTH_SHORT).show();
                break;
            case PERMISSION_READ_CALL_LOG:
                Toast.makeText(this, getString(R.string.access_phone_for_continue), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Shows a dialog whose OK button repeats the request once the reason has been given.
     */
    @Override
    public void onPermissionNeedExplanation(@NonNull String permissionName) {
        switch (permissionName) {
            case PERMISSION_READ_CONTACTS:
                showAlertDialog(getString(R.string.access_contacts), getString(R.string.access_contacts_for_continue), permissionName, false);
                break;
            case PERMISSION_READ_CALL_LOG:
                showAlertDialog(getString(R.string.access_phone), getString(R.string.access_phone_for_continue), permissionName, false);
                break;
        }
    }

    /**
     * Here the dialog only points to the system settings, and OK makes no new request.
     */
    @Override
    public void onPermissionReallyDeclined(@NonNull String permissionName) {
        switch (permissionName) {
            case PERMISSION_READ_CONTACTS:
                showAlertDialog(getString(R.string.no_access), getString(R.string.access_contacts_from_settings), permissionName, true);
                break;
            case PERMISSION_READ_CALL_LOG:
                showAlertDialog(getString(R.string.no_access), getString(R.string.access_phone_from_settings), permissionName, true);
                break;
        }
    }

    /**
     * The dialog cannot be cancelled, so it closes only through OK. only_message decides whether
     * OK asks for the permission again or just closes.
     */
    private void showAlertDialog(String title, String message, final String permission, final boolean only_message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!only_message) permissionHelper.requestAfterExplanation(permission);
                    }
                })
                .create()
                .show();
    }

    /**
     * Loads whichever section is selected: the address book directly, or the call type named by
     * KEY_WORD.
     */
    @Override
    public void onNoPermissionNeeded() {
        if (spinner.getSelectedItem().toString().equals(getString(R.string.spinner_ab))) {
            new loadStatisticAB().execute();
        } else {
            if (KEY_WORD != null) {
                if (KEY_WORD.equals(STRING_OUTGOING_DURATION))
                    new loadStatisticCallLog(CallLog.Calls.OUTGOING_TYPE).execute();
                if (KEY_WORD.equals(STRING_INCOMING_DURATION))
                    new loadStatisticCallLog(CallLog.Calls.INCOMING_TYPE).execute();
            }
        }
    }

    //Функция вызываться сервисом AsynkTasks и когда нужно переключить между входящими и исходящими звонками
    public void fill_spinners(final int type_call) {
        // A type absent from list_call_log, meaning no calls of that kind, clears both spinners.
        // handleCallLogSwitch then treats the empty spinners as nothing to show.
        int pos_type = getTypePosition(type_call);
        if (pos_type != -1) {
            get_sim_slots_and_set_adapter(pos_type);
            get_months_for_sim_slot_and_set_adapter(pos_type);
        } else {
            spinner_month.setAdapter(null);
            spinner_sim_slot.setAdapter(null);
        }
    }

    /**
     * Turns a SIM spinner label back into a slot index. Unknown labels, including the Error label
     * from getSimNameBySlotNumber, fall back to slot 0. Example: SIM 2 gives 1.
     */
    int getSlotNumberByName(String name) {
        int slot = 0;
        switch (name) {
            case "SIM 1":
                slot = 0;
                break;
            case "SIM 2":
                slot = 1;
                break;
            case "SIM 3":
                slot = 2;
                break;
        }
        return slot;
    }


    /**
     * Fills the SIM spinner with one label per slot present for this call type, in the order the
     * slots were first met while loading. Choosing another SIM later refills the months and
     * redraws.
     */
    void get_sim_slots_and_set_adapter(final int pos_type) {
        // Visibility depends on the subscription count from the last load, not on how many slots
        // the tree holds.
        if (countSim > 1) spinner_sim_slot.setVisibility(View.VISIBLE);
        else spinner_sim_slot.setVisibility(View.GONE);

        List<String> list = new ArrayList<>();
        int size = list_call_log.get(pos_type).list_sim.size();
        for (int i = 0; i < size; i++)
            list.add(getSimNameBySlotNumber(list_call_log.get(pos_type).list_sim.get(i).slot_number));


        ArrayAdapter<String> dataAdapterSim =
                new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        dataAdapterSim.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        // The listener is removed while the adapter and selection change, so these calls do not
        // reach a stale listener. setSelection with animate false picks slot 0 before the new
        // listener is attached.
        spinner_sim_slot.setOnItemSelectedListener(null);
        spinner_sim_slot.setAdapter(dataAdapterSim);
        spinner_sim_slot.setSelection(0, false);
        spinner_sim_slot.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (spinner_sim_slot.getSelectedItem() != null) {
                    // Months differ per slot, so they are refreshed before drawing. The refresh
                    // selects the first month.
                    get_months_for_sim_slot_and_set_adapter(pos_type);

                    if (spinner.getSelectedItem().toString().equals(getString(R.string.spinner_out_call_duration))) {
                        paintPie(STRING_OUTGOING_DURATION, getDataCallLog(CallLog.Calls.OUTGOING_TYPE,
                                getSlotNumberByName(spinner_sim_slot.getSelectedItem().toString()), spinner_month
                                        .getSelectedItem().toString()));
                        fillRecyclerView(false);
                    }
                    if (spinner.getSelectedItem().toString().equals(getString(R.string.spinner_in_call_duration))) {
                        paintPie(STRING_INCOMING_DURATION, getDataCallLog(CallLog.Calls.INCOMING_TYPE, getSlotNumberByName
                                        (spinner_sim_slot.getSelectedItem()
                                                .toString()), spinner_month
                                .getSelectedItem().toString()));
                        fillRecyclerView(false);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Finds the slot chosen in the SIM spinner and lists its months. The call log is read newest
     * first and months are appended as met, so the latest month is at the top and becomes the
     * default. If the slot is not found, the month spinner keeps its old adapter.
     */
    void get_months_for_sim_slot_and_set_adapter(int pos_type) {
        int pos_sim = -1;
        for (int i = 0; i < list_call_log.get(pos_type).list_sim.size(); i++) {
            if (list_call_log.get(pos_type).list_sim.get(i).slot_number == getSlotNumberByName(spinner_sim_slot.getSelectedItem().toString())) {
                pos_sim = i;
                break;
            }
        }
        if (pos_sim != -1) {
            spinner_month.setVisibility(View.VISIBLE);
            List<String> list = new ArrayList<>();
            int size = list_call_log.get(pos_type).list_sim.get(pos_sim).list_month.size();
            for (int i = 0; i < size; i++)
                list.add(list_call_log.get(pos_type).list_sim.get(pos_sim).list_month.get(i).month);

            ArrayAdapter<String> dataAdapterMonth = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                    list);
            dataAdapterMonth.setDropDownViewResource
                    (android.R.layout.simple_spinner_dropdown_item);
            spinner_month.setOnItemSelectedListener(null);
            spinner_month.setAdapter(dataAdapterMonth);
            spinner_month.setSelection(0, false);
            // The listener is attached after the new selection is set, for the same reason as with
            // the SIM spinner.
            spinner_month.setOnItemSelectedListener(listener_for_spinner_month);
        }
    }

    /**
     * Shared month listener. It redraws the chart and summary for the new month with the current
     * section and slot.
     */
    AdapterView.OnItemSelectedListener listener_for_spinner_month = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (spinner_month.getSelectedItem() != null) {
                if (spinner.getSelectedItem().toString().equals(getString(R.string.spinner_out_call_duration))) {
                    paintPie(STRING_OUTGOING_DURATION, getDataCallLog(CallLog.Calls.OUTGOING_TYPE,
                            getSlotNumberByName(spinner_sim_slot.getSelectedItem().toString()), spinner_month
                                    .getSelectedItem().toString()));
                    fillRecyclerView(false);
                }
                if (spinner.getSelectedItem().toString().equals(getString(R.string.spinner_in_call_duration))) {
                    paintPie(STRING_INCOMING_DURATION, getDataCallLog(CallLog.Calls.INCOMING_TYPE, getSlotNumberByName(spinner_sim_slot.getSelectedItem().toString()), spinner_month
                            .getSelectedItem().toString()));
                    fillRecyclerView(false);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Pulls the chart's bottom edge below its parent by 30% of the display height, using a
     * negative margin. Example: a 2000-pixel display gives yloc 600 and a bottom margin of -600.
     * It is used together with the half-ring chart set up in paintPie.
     */
    private void moveOffScreen() {
        Double d = 0.30;

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int yloc = (int) (size.y * d);

        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mChart.getLayoutParams();
        rlp.setMargins(0, 0, 0, -yloc);
        mChart.setLayoutParams(rlp);
    }

    /**
     * Draws the entries as a half ring, with the section title and a total in the center. The
     * total is the sum of the slice values: a contact count for the address book, otherwise
     * seconds shown as minutes and seconds. Example: 125 gives 2 min 5 sec, and 45 gives 45 sec.
     */
    private void paintPie(String what_title, ArrayList<PieEntry> data) {
        String count_all = "";
        if (KEY_WORD != null) {
            int full = 0;
            // Compound += into an int casts the float result back to int after each step. The
            // slice values come from int counts here, so nothing is lost.
            for (int i = 0; i < data.size(); i++) full += data.get(i).getY();

            if (KEY_WORD.equals(STRING_ADDRESS_BOOK))
                count_all = "\n" + getString(R.string.total) + " " + String.valueOf(full) + "\n";
            else {
                if (full < 60)
                    count_all = "\n" + String.valueOf(full) + " " + getString(R.string.sec) + "\n";
                else {
                    int min = full / 60;
                    int sec = full % 60;
                    count_all = "\n" + String.valueOf(min) + " " + getString(R.string.min) + " " + String.valueOf(sec)
                            + " " + getString(R.string.sec) + "\n";
                }
            }
        }

        // Chart settings are applied again on every draw, so a theme or section change is always
        // reflected.
        moveOffScreen();
        mChart.setUsePercentValues(true);
        mChart.getDescription().setEnabled(false);
        mChart.setCenterText(generateCenterSpannableText(what_title + count_all));
        mChart.setDrawHoleEnabled(true);
        int background = Functions.getStatisticBackgroundColor(context());
        mChart.setBackgroundColor(background);
        mChart.setHoleColor(background);
        mChart.setTransparentCircleColor(background);
        mChart.getLegend().setTextColor(Functions.getThemeColor(context(), false));
        mChart.setTransparentCircleAlpha(110);
        mChart.setHoleRadius(58f);
        mChart.setTransparentCircleRadius(61f);
        mChart.setDrawCenterText(true);
        mChart.setRotationEnabled(false);
        mChart.setHighlightPerTapEnabled(true);
        // A maximum angle of 180 combined with a start rotation of 180 draws a half ring that
        // opens from the left.
        mChart.setMaxAngle(180f);
        mChart.setRotationAngle(180f);
        mChart.setCenterTextOffset(0, -20);

        setData(data);
        mChart.animateY(500, Easing.EasingOption.EaseInOutQuad);

        Legend l = mChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);

        l.setDrawInside(false);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0f);
        l.setYOffset(0f);


        mChart.setEntryLabelColor(Functions.getThemeColor(this, false));
        mChart.setEntryLabelTextSize(12f);
        // Clears the touch listener's last highlight as well as the chart's. A tap on the same
        // slice index after a redraw then counts as a new selection rather than a deselection.
        mChart.getOnTouchListener().setLastHighlighted(null);
        mChart.highlightValues(null);

    }

    /**
     * Rebuilds _list_for_pie from list_ab, one count per carrier, and condenses it with
     * doing_with_list_ab. Each row becomes a slice labelled with its carrier. It returns no
     * entries while nothing has been loaded.
     */
    private ArrayList<PieEntry> getDataAB() {
        ArrayList<PieEntry> entries = new ArrayList<>();
        if (list_ab != null) {
            _list_for_pie = getListForAB();
            _list_for_pie = doing_with_list_ab(_list_for_pie);
            int size = _list_for_pie.size();
            for (int i = 0; i < size; i++) {
                entries.add(new PieEntry(_list_for_pie.get(i).getCount(), _list_for_pie.get(i).getCarrier()));
            }
        }
        return entries;
    }

    /**
     * Same as getDataAB for the chosen call bucket. The same type, slot and month are passed to
     * doing_with_list, so the flags land on the bucket that was counted.
     */
    private ArrayList<PieEntry> getDataCallLog(int type_call, int sim_slot_number, String month_name) {
        ArrayList<PieEntry> entries = new ArrayList<>();

        if (list_call_log != null) {
            _list_for_pie = getStatisticList(type_call, sim_slot_number, month_name);
            _list_for_pie = doing_with_list(_list_for_pie, type_call, sim_slot_number, month_name);
            int size = _list_for_pie.size();
            for (int i = 0; i < size; i++) {
                entries.add(new PieEntry(_list_for_pie.get(i).getCount(), _list_for_pie.get(i).getCarrier()));
            }
        }
        return entries;
    }

    /**
     * Slices cycle through the material colors. Values are shown as percents because paintPie
     * turned on percent values.
     */
    private void setData(ArrayList<PieEntry> entries) {
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);
        dataSet.setColors(ColorTemplate.MATERIAL_COLORS);

        PieData data = new PieData(dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Functions.getThemeColor(this, false));
        mChart.setData(data);

        mChart.invalidate();
    }


    /**
     * One row per carrier in list_ab, counting its contacts.
     */
    ArrayList<Functions.statistic> getListForAB() {
        ArrayList<Functions.statistic> list_stat = new ArrayList<>();
        int size = list_ab.size();
        for (int i = 0; i < size; i++) {
            list_stat.add(new Functions.statistic(list_ab.get(i).carrier, list_ab.get(i).list_detailed_info.size()));
        }
        return list_stat;
    }

    /**
     * One row per carrier in the chosen type, slot and month bucket, holding that carrier's total
     * seconds. The list is empty when any level is missing.
     */
    ArrayList<Functions.statistic> getStatisticList(int type_call, int sim_slot_number, String month_name) {
        ArrayList<Functions.statistic> list_stat = new ArrayList<>();
        int type_pos = getTypePosition(type_call);
        if (type_pos != -1) {
            int sim_pos = getSimSlotPosition(type_pos, sim_slot_number);
            if (sim_pos != -1) {
                int month_pos = getMonthPosition(type_pos, sim_pos, month_name);
                if (month_pos != -1) {
                    int size = list_call_log.get(type_pos).list_sim.get(sim_pos).list_month.get(month_pos).list_info
                            .size();
                    for (int i = 0; i < size; i++)
                        list_stat.add(new Functions.statistic(list_call_log.get(type_pos).list_sim.get(sim_pos).list_month
                                .get(month_pos).list_info.get(i).carrier, list_call_log.get(type_pos).list_sim.get(sim_pos)
                                .list_month.get(month_pos).list_info.get(i).duration_all));
                }
            }
        }
        return list_stat;
    }

    /**
     * Linear search for a call type. It also guards the whole tree by returning -1 while
     * list_call_log is null.
     */
    public int getTypePosition(int type_call) {
        if (list_call_log == null) return -1;
        for (int i = 0; i < list_call_log.size(); i++) if (list_call_log.get(i).type_call == type_call) return i;
        return -1;
    }


    //здесь возвращается позиция sim_slot
    public int getSimSlotPosition(int pos_type, int sim_slot_number) {
        // Callers must pass a position from getTypePosition, because list_call_log is not checked
        // for null here.
        for (int i = 0; i < list_call_log.get(pos_type).list_sim.size(); i++)
            if (list_call_log.get(pos_type).list_sim.get(i).slot_number == sim_slot_number) return i;
        return -1;
    }

    /**
     * Month labels are compared exactly, so the label must come from the same locale that built
     * the tree.
     */
    public int getMonthPosition(int pos_type, int pos_sim, String month_name) {
        for (int i = 0; i < list_call_log.get(pos_type).list_sim.get(pos_sim).list_month.size(); i++) {
            if (list_call_log.get(pos_type).list_sim.get(pos_sim).list_month.get(i).month.equals(month_name)) return i;
        }
        return -1;
    }

    /**
     * Exact match on the carrier label, returning the first hit. Labels are unique in list_ab,
     * because new entries are added only when this returns -1.
     */
    public int getCarrierPosAB(String carrier) {
        if (list_ab != null) {
            int size = list_ab.size();
            for (int i = 0; i < size; i++) {
                if (list_ab.get(i).carrier.equals(carrier)) return i;
            }
        }
        return -1;
    }

    /**
     * Inverse of getSlotNumberByName for slots 0 to 2. Any other slot gets the label Error, which
     * maps back to slot 0.
     */
    String getSimNameBySlotNumber(int slot_number) {
        String name = "Error";
        switch (slot_number) {
            case 0:
                name = "SIM 1";
                break;
            case 1:
                name = "SIM 2";
                break;
            case 2:
                name = "SIM 3";
                break;
        }
        return name;
    }

    /**
     * Exact, case-sensitive match on the short carrier label produced by returnCarrierForStatistic
     * while loading.
     */
    public int getCarrierPosition(int pos_type, int pos_sim, int pos_month, String carr) {
        for (int i = 0; i < list_call_log.get(pos_type).list_sim.get(pos_sim).list_month.get(pos_month).list_info.size(); i++)
            if (list_call_log.get(pos_type).list_sim.get(pos_sim).list_month.get(pos_month).list_info.get(i).carrier.equals(carr))
                return i;

        return -1;
    }

    /**
     * Condenses the per-carrier counts. Carriers below porog percent of the total are removed,
     * flagged in list_ab and summed into one Others row, which is appended after the rest are
     * sorted largest first. Example: 50, 30, 15, 3 and 2 sum to 100, giving a threshold of 5.0, so
     * the result is 50, 30, 15 and Others 5.
     */
    private ArrayList<Functions.statistic> doing_with_list_ab(ArrayList<Functions.statistic> data) {
        int full = 0;
        for (int i = 0; i < data.size(); i++) {
            full += data.get(i).getCount();
        }

        // The division is done in double so small totals keep their fraction. A total of 30 gives
        // 1.5, so a carrier with 1 goes to Others and one with 2 stays.
        double threshold = (full * porog) / (double) 100;

        ArrayList<Functions.statistic> to_others = new ArrayList<>();
        int others = 0;
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getCount() < threshold) {
                others += data.get(i).getCount();
                to_others.add(data.get(i));
                // Flags every list_ab entry with this label, so the Others detail view and the
                // summary can find its contacts.
                for (int h = 0; h < list_ab.size(); h++) {
                    if (list_ab.get(h).carrier.equals(data.get(i).getCarrier()))
                        list_ab.get(h).less_5_percent = 1;
                }
            }
        }

        // to_others holds the very objects taken from data, so removeAll finds them even if
        // statistic compares by identity.
        if (to_others.size() != 0) data.removeAll(to_others);

        // Integer.compareTo with the arguments swapped sorts in descending order.
        Collections.sort(data, new Comparator<Functions.statistic>() {
            @Override
            public int compare(Functions.statistic o1, Functions.statistic o2) {
                return Integer.valueOf(o2.getCount()).compareTo(o1.getCount());
            }
        });
        // Others is appended after sorting so it remains the last slice, whatever its size.
        if (others != 0) data.add(new Functions.statistic(getString(R.string.OTHERS), others));

        return data;
    }

    /**
     * Applies the same condensing to a call bucket. Zero-total carriers are dropped first, so they
     * neither count toward the total nor show up as empty members of Others. The flags go on the
     * INFO entries of the bucket named by type, slot and month, which must match the bucket
     * getStatisticList used.
     */
    private ArrayList<Functions.statistic> doing_with_list(ArrayList<Functions.statistic> data, int type_call, int slot_number,
                                                           String month_name) {
        ArrayList<Functions.statistic> _for_delete = new ArrayList<>();
        for (Functions.statistic item : data) {
            if (item.getCount() == 0) _for_delete.add(item);
        }
        // After this step a bucket whose carriers all total zero yields an empty pie.
        if (_for_delete.size() != 0) data.removeAll(_for_delete);

        int full = 0;
        for (int i = 0; i < data.size(); i++) {
            full += data.get(i).getCount();
        }
        // Example: carrier totals of 300 and 10 seconds give 310 * 5 / 100 = 15.5, so the
        // 10-second carrier joins Others.
        double threshold = (full * porog) / (double) 100;
        ArrayList<Functions.statistic> to_others = new ArrayList<>();
        int others = 0;
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getCount() < threshold) {
                others += data.get(i).getCount();
                to_others.add(data.get(i));
                // The bucket is looked up again for each small carrier. The inner loop stops at
                // the first matching label, since labels are unique within a bucket.
                int type_pos = getTypePosition(type_call);
                if (type_pos != -1) {
                    int sim_pos = getSimSlotPosition(type_pos, slot_number);
                    if (sim_pos != -1) {
                        int month_pos = getMonthPosition(type_pos, sim_pos, month_name);
                        if (month_pos != -1) {
                            int size = list_call_log.get(type_pos).list_sim.get(sim_pos).list_month.get(month_pos).list_info
                                    .size();
                            for (int h = 0; h < size; h++) {
                                if (list_call_log.get(type_pos).list_sim.get(sim_pos).list_month.get(month_pos).list_info
                                        .get(h).carrier.equals(data.get(i).getCarrier())) {
                                    list_call_log.get(type_pos).list_sim.get(sim_pos).list_month.get(month_pos).list_info
                                            .get(h).less_5_percent = 1;
                                    break;
                                }

                            }
                        }
                    }
                }
            }

        }

        if (to_others.size() != 0) data.removeAll(to_others);

        Collections.sort(data, new Comparator<Functions.statistic>() {
            @Override
            public int compare(Functions.statistic o1, Functions.statistic o2) {
                return Integer.valueOf(o2.getCount()).compareTo(o1.getCount());
            }
        });
        if (others != 0) data.add(new Functions.statistic(getString(R.string.OTHERS), others));

        return data;
    }


    /**
     * Makes the whole text 1.5 times larger and gives it the theme's text color. The line breaks
     * added by paintPie put the total on its own line.
     */
    private SpannableString generateCenterSpannableText(String text) {

        SpannableString s = new SpannableString(text);
        s.setSpan(new RelativeSizeSpan(1.5f), 0, s.length(), 0);
        s.setSpan(new ForegroundColorSpan(Functions.getThemeColor(context(), false)), 0, s.length(), Spanned
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /**
     * Gives inner classes and listeners the activity as a Context without a qualified this.
     */
    private Context context() {
        return this;
    }

    /**
     * Reads every outgoing and incoming call, newest first, and rebuilds list_call_log on a
     * background thread. It then calls handleCallLogSwitch for TYPE on the UI thread. TYPE only
     * chooses what is drawn afterwards; both call types are always loaded.
     */
    private class loadStatisticCallLog extends AsyncTask<Void, Integer, Void> {

        /**
         * Per-load caches keyed by the raw number: names holds the resolved contact name and
         * carriers the full carrier text. Each number is therefore looked up at most once per
         * load, unless its lookup gave no data.
         */
        Map<String, Object> names = new HashMap<>();
        Map<String, Object> carriers = new HashMap<>();

        /**
         * The call type drawn once the load finishes.
         */
        private int TYPE;
        private ProgressDialog progressDialog;

        loadStatisticCallLog(int type) {
            TYPE = type;
        }

        /**
         * Locks the current orientation so a rotation does not recreate the activity while the
         * task and its dialog refer to it. Every end path sets the orientation back to
         * unspecified.
         */
        @Override
        protected void onPreExecute() {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

            show_progress_dialog(getString(R.string.wait), getString(R.string.analyze_statictic));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The tree is replaced before reading starts, so a cancelled run leaves whatever had
            // been built so far.
            list_call_log = new ArrayList<>();

            List<Functions.SimInfo> simInfoList = new ArrayList<>();
            List<String> subscriptionNumbers = new ArrayList<>();

            // Starts at one slot. Only the SIM-splitting branch below can raise it.
            countSim = 1;

            // Splitting needs the preference on and an API level above Lollipop, where
            // SubscriptionManager is available. Any exception inside is swallowed, and the finally
            // step still falls back to one slot when no subscription ids were found.
            if (prefs.getBoolean(SEPARATE_SIM, true) && android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                try {
                    // получаем iccid
                    SubscriptionManager subscriptionManager = SubscriptionManager.from(context());
                    List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                    // Each active subscription is paired with its slot index i and its ICC id, so
                    // that Functions.getSimSlotNumber can map each call to a slot.
                    countSim = subscriptionInfoList.size(); // получаем количество действующих slot
                    for (int i = 0; i < countSim; i++) {
                        // получаем iccId
                        String iccId = subscriptionInfoList.get(i).getIccId();
                        simInfoList.add(new Functions.SimInfo(i, iccId));
                    }

                    // The call log is scanned for subscription ids only when more than one SIM is
                    // active. With one SIM every call belongs to slot 0 anyway.
                    if (countSim > 1) {

                        Cursor cursor = null;
                        try {
                            // Collects each distinct subscription_id in the call log, in ascending
                            // order. Ids longer than one character are kept without any check on
                            // their content.
                            String[] columns = {"subscription_id"};
                            // получаем все записи subscription id
                            cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
                                    columns, "subscription_id IS NOT NULL",
                                    null, "subscription_id ASC");

                            if (cursor != null) {
                                while (cursor.moveToNext()) {
                                    if (isCancelled()) break;
                                    String subId = cursor.getString(cursor.getColumnIndex("subscription_id"));
                                    // односимвольные subscription id берутся, только если это цифра
                                    if (!subscriptionNumbers.contains(subId)
                                            && (subId.length() != 1 || subId.matches("[0-9]+"))) {
                                        subscriptionNumbers.add(subId);
                                    }
                                }
                            }
                        } finally {
                            if (cursor != null) cursor.close();
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    // без subscription id звонки по SIM не разделить
                    if (countSim > 1 && subscriptionNumbers.size() == 0)
                        countSim = 1;
                }
            }

            Cursor managedCursor = null;
            try {
                // Reads only outgoing and incoming calls, passed as selection arguments rather
                // than built into the SQL text. The newest-first order means slots and months are
                // created in order of latest use.
                String[] types = {
                        String.valueOf(CallLog.Calls.OUTGOING_TYPE),
                        String.valueOf(CallLog.Calls.INCOMING_TYPE)
                };
                String queryConditions = CallLog.Calls.TYPE +
                        " IN (" + makePlaceholders(types.length) + ")";
                managedCursor = context().getContentResolver().query(CallLog.Calls.CONTENT_URI, null,
                        queryConditions, types,
                        CallLog.Calls.DATE + " DESC");

                if (managedCursor != null) {
                    int duration = 0;
                    String number;
                    Date callDayTime;

                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

                    // Progress advances only for calls stored in the tree. Skipped calls do not
                    // count, so the bar can stop short of its maximum.
                    progressDialog.setMax(managedCursor.getCount());
                    int ii = 0;
                    while (managedCursor.moveToNext()) {
                        if (this.isCancelled()) {
                            break;
                        }
                        String for_add_year = "";

                        // Calls with a null or empty number are skipped and do not advance the
                        // progress.
                        if (!((number = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.NUMBER))) == null || number.
                                equals(""))) {

                            int type_call_log = Integer.parseInt(managedCursor.getString(managedCursor.getColumnIndex
                                    (CallLog.Calls.TYPE)));


                            // MM is parsed and reformatted as LLLL, the stand-alone month name in
                            // the default locale, and the four-digit year is appended. The result
                            // is both the grouping key and the month spinner label, so the same
                            // month in different years stays separate.
                            callDayTime = new Date(Long.valueOf(managedCursor.getString(managedCursor.getColumnIndex
                                    (CallLog.Calls.DATE))));
                            for_add_year = (String) DateFormat.format("yyyy", callDayTime);
                            String month = (String) DateFormat.format("MM", callDayTime);
                            SimpleDateFormat inFormat = new SimpleDateFormat("MM", Locale.getDefault());
                            SimpleDateFormat outFormat = new SimpleDateFormat("LLLL", Locale.getDefault());

                            String goalMonth;
                            try {
                                goalMonth = outFormat.format(inFormat.parse(month));
                            } catch (ParseException e) {
                                goalMonth = null;
                                e.printStackTrace();
                            }
                            goalMonth += " " + for_add_year;

                            // A blank cached name falls back to a contact lookup, and failing that
                            // to the unknown-name string. The result is cached per number.
                            String _cached_name = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                            String cached_name;
                            if (_cached_name != null && !_cached_name.trim().equals(""))
                                cached_name = _cached_name;
                            else {
                                if (names.get(number) == null) {
                                    String name = getString(R.string.neizvestno);
                                    String _name = Functions.getContactName(number, ActivityStatistic.this);
                                    if (!_name.equals("NO_CONTACT_INFORMATION"))
                                        name = _name;

                                    names.put(number, name);
                                    cached_name = name;
                                } else cached_name = names.get(number).toString();
                            }


                            // The call log stores the duration in seconds, and every total and
                            // label in this class assumes seconds.
                            duration = Integer.parseInt(managedCursor.getString(managedCursor
                                    .getColumnIndex(CallLog.Calls.DURATION)));

                            // A result of -2 skips the call entirely and -1 files it under slot 0.
                            // Other negative values pass through unchanged.
                            int simSlotNumber = Functions.getSimSlotNumber(simInfoList, managedCursor, subscriptionNumbers);
                            if (simSlotNumber < 0) {
                                switch (simSlotNumber) {
                                    case -2:
                                        continue;
                                    case -1:
                                        simSlotNumber = 0;
                                        break;
                                }
                            }

                            String full_carrier;
                            String carrier;
                            // Each number's carrier is resolved once. The number is normalized and
                            // given a country: from the network ISO below Lollipop, or from the
                            // call's own COUNTRY_ISO column from Lollipop on. It then passes
                            // through CheckShortNumber with the short-number preferences and is
                            // looked up on a helper thread.
                            if (carriers.get(number) == null) {
                                String _normal_number = Functions.normalizeNumber(number);
                                String normal_number;
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    String countryCodeValue = telephonyManager.getNetworkCountryIso();
                                    normal_number = Functions
                                            .normalizeNumberUsingIso(_normal_number, countryCodeValue);
                                } else {
                                    String countryCodeValue = managedCursor
                                            .getString(managedCursor.getColumnIndex(CallLog.Calls.COUNTRY_ISO));
                                    normal_number = Functions
                                            .normalizeNumberUsingIso(_normal_number, countryCodeValue);
                                }

                                String __normal_number = Functions.CheckShortNumber(normal_number, prefs.getBoolean("show_short_numbers",
                                        false), prefs.getString("region_code", ""));

                                Map<String, Object> toThread = new HashMap<>();
                                toThread.put("NUMBER", __normal_number);
                                toThread.put("CONTEXT", ActivityStatistic.this);
                                final ThreadGetDataByNumber threadForData = new ThreadGetDataByNumber(toThread);

                                // start followed by join runs the lookup to completion before
                                // continuing, so the loop stays sequential. An interrupt from a
                                // cancel ends the wait early and is ignored.
                                threadForData.start();
                                try {
                                    threadForData.join();
                                } catch (InterruptedException ignored) {
                                }
                                // The lookup result is expected to hold a NumberInfo entry, which
                                // becomes the full carrier text.
                                Map<String, Object> mapThread = threadForData.getData();
                                full_carrier = mapThread.get("NumberInfo").toString();
                                // A no-data answer skips the call and is not cached, so later
                                // calls from the same number are looked up again.
                                if (full_carrier.equals(getString(R.string.no_data))) continue;

                                // For multi-line answers only the first line, normalized by
                                // returnCarrierForStatistic, becomes the grouping label. The full
                                // text is kept for the detail rows.
                                if (full_carrier.contains("\r\n")) {
                                    String[] final_Carriers = full_carrier.split("\r\n");
                                    carrier = returnCarrierForStatistic(final_Carriers[0]);
                                } else carrier = full_carrier;
                                carriers.put(number, full_carrier);
                            } else {
                                full_carrier = carriers.get(number).toString();
                                if (full_carrier.contains("\r\n")) {
                                    String[] final_Carriers = full_carrier.split("\r\n");
                                    carrier = returnCarrierForStatistic(final_Carriers[0]);
                                } else carrier = full_carrier;

                            }

                            // Finds or creates each level of the tree for this call. Each
                            // insert_new_ method builds the missing level and every level below it
                            // around this one call. For an existing carrier, the duration is added
                            // to duration_all and the call is appended.
                            int type_pos = getTypePosition(type_call_log);
                            if (type_pos == -1) { // если это новый TYPE
                                insert_new_type_item(type_call_log, cached_name, number, duration, callDayTime,
                                        carrier, goalMonth, simSlotNumber, full_carrier);
                            } else {
                                int sim_pos = getSimSlotPosition(type_pos, simSlotNumber);
                                if (sim_pos == -1) { // если новый слот
                                    insert_new_sim_item(type_pos, cached_name, number, duration, callDayTime, carrier,
                                            goalMonth, simSlotNumber, full_carrier);
                                } else {
                                    int month_pos = getMonthPosition(type_pos, sim_pos, goalMonth);
                                    if (month_pos == -1) { // если месяца еще нет в записях

                                        insert_new_month_item(type_pos, sim_pos, cached_name, number, duration, callDayTime, carrier,
                                                goalMonth, full_carrier);
                                    } else {
                                        int carrier_pos = getCarrierPosition(type_pos, sim_pos, month_pos, carrier);
                                        if (carrier_pos == -1) { // новый оператор
                                            insert_new_carrier_item(type_pos, sim_pos, month_pos, cached_name, number, duration,
                                                    callDayTime, carrier, full_carrier);
                                        } else {
                                            // Теперь можно спокойно загрузить данные, докидывая их в имеющуюся "базу"

                                            // общая информация по опператору
                                            list_call_log.get(type_pos).list_sim.get(sim_pos).list_month.get(month_pos).list_info.get(carrier_pos).duration_all += duration;
                                            // детализированая информация по звонку
                                            insert_new_detailed_info(type_pos, sim_pos, month_pos, carrier_pos, cached_name, number,
                                                    duration, callDayTime, full_carrier);
                                        }
                                    }
                                }
                            }
                        } else continue;
                        // Runs only for calls that reached the tree, because every skip above
                        // leaves through continue.
                        publishProgress(++ii);
                    }
                }
            } finally {
                if (managedCursor != null) managedCursor.close();
            }
            return null;
        }

        /**
         * Builds the IN-list placeholders: 2 gives ?,?. len must be at least 1, since 0 would
         * request a negative StringBuilder capacity and throw.
         */
        String makePlaceholders(int len) {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }

        /**
         * Creates a new call type holding one slot, month, carrier and call. The INFO starts
         * unflagged, with duration_all equal to this call's duration.
         */
        void insert_new_type_item(int type, String cached_name, String number, int duration, Date dateTime,
                                  String carrier, String month, int slot_number, String full_carrier) {
            DETAILED_INFO detailed_info = new DETAILED_INFO(cached_name, number, full_carrier, duration, dateTime);
            ArrayList<DETAILED_INFO> list_detailed_info = new ArrayList<>();
            list_detailed_info.add(detailed_info);

            INFO info = new INFO(carrier, 0, duration, list_detailed_info);
            ArrayList<INFO> list_info = new ArrayList<>();
            list_info.add(info);

            MONTH month_item = new MONTH(month, list_info);
            ArrayList<MONTH> list_month = new ArrayList<>();
            list_month.add(month_item);

            SIM sim = new SIM(slot_number, list_month);
            ArrayList<SIM> list_sim = new ArrayList<>();
            list_sim.add(sim);

            TYPE_CALL type_call_item = new TYPE_CALL(type, list_sim);
            list_call_log.add(type_call_item);

        }

        /**
         * Adds a new slot to an existing type, with one month, carrier and call.
         */
        void insert_new_sim_item(int type_pos, String cached_name, String number, int duration, Date dateTime, String carrier,
                                 String month, int slot_number, String full_carrier) {
            DETAILED_INFO detailed_info = new DETAILED_INFO(cached_name, number, full_carrier, duration, dateTime);
            ArrayList<DETAILED_INFO> list_detailed_info = new ArrayList<>();
            list_detailed_info.add(detailed_info);

            INFO info = new INFO(carrier, 0, duration, list_detailed_info);
            ArrayList<INFO> list_info = new ArrayList<>();
            list_info.add(info);

            MONTH month_item = new MONTH(month, list_info);
            ArrayList<MONTH> list_month = new ArrayList<>();
            list_month.add(month_item);

            SIM sim = new SIM(slot_number, list_month);
            list_call_log.get(type_pos).list_sim.add(sim);
        }

        /**
         * Adds a month to an existing slot. Months end up in the order first met, which is newest
         * first.
         */
        void insert_new_month_item(int type_pos, int sim_pos, String cached_name, String number, int duration, Date dateTime, String carrier,
                                   String month, String full_carrier) {
            DETAILED_INFO detailed_info = new DETAILED_INFO(cached_name, number, full_carrier, duration, dateTime);
            ArrayList<DETAILED_INFO> list_detailed_info = new ArrayList<>();
            list_detailed_info.add(detailed_info);

            INFO info = new INFO(carrier, 0, duration, list_detailed_info);
            ArrayList<INFO> list_info = new ArrayList<>();
            list_info.add(info);

            MONTH month_item = new MONTH(month, list_info);
            list_call_log.get(type_pos).list_sim.get(sim_pos).list_month.add(month_item);
        }


        /**
         * Adds a carrier to an existing month, unflagged, with this call's duration as its total.
         */
        void insert_new_carrier_item(int type_pos, int sim_pos, int month_pos, String cached_name, String number, int duration,
                                     Date dateTime, String carrier, String full_carrier) {
            DETAILED_INFO detailed_info = new DETAILED_INFO(cached_name, number, full_carrier, duration, dateTime);
            ArrayList<DETAILED_INFO> list_detailed_info = new ArrayList<>();
            list_detailed_info.add(detailed_info);

            INFO info = new INFO(carrier, 0, duration, list_detailed_info);
            list_call_log.get(type_pos).list_sim.get(sim_pos).list_month.get(month_pos).list_info.add(info);
        }

        /**
         * Appends a call to an existing carrier. The caller adds the duration to duration_all
         * separately.
         */
        void insert_new_detailed_info(int type_pos, int sim_pos, int month_pos, int carrier_pos, String cached_name,
                                      String number, int duration, Date dateTime, String full_carrier) {
            DETAILED_INFO detailed_info = new DETAILED_INFO(cached_name, number, full_carrier, duration, dateTime);
            list_call_log.get(type_pos).list_sim.get(sim_pos).list_month.get(month_pos).list_info.get(carrier_pos)
                    .list_detailed_info.add(detailed_info);
        }


        /**
         * Runs on the UI thread with the count published after each stored call.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        /**
         * Not called for a cancelled task. A cancel only reaches onCancelled, which resets the
         * orientation.
         */
        @Override
        protected void onPostExecute(Void result) {
            //Функцию выполнится когда будет известен результат
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

            if (list_call_log != null) handleCallLogSwitch(TYPE);
        }

        /**
         * Reached after the dialog's cancel button. The chart and list keep whatever they showed
         * before.
         */
        @Override
        protected void onCancelled() {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        /**
         * Maps a few known carrier spellings to one fixed label, by exact lowercase match or by
         * substring, so variants group into a single slice. Other names pass through unchanged.
         */
        String returnCarrierForStatistic(String carrier_) {
            String carrier;
            if (carrier_.toLowerCase(Locale.getDefault()).equals("мегафон")) carrier = "МегаФон";
            else if (carrier_.contains("Tele2")) carrier = "Tele2";
            else if (carrier_.contains("СМАРТС")) carrier = "СМАРТС";
            else carrier = carrier_;

            return carrier;
        }

        /**
         * Replaces any dialog still showing. It cannot be dismissed by back or by an outside tap;
         * its neutral button shows a toast and cancels the task with interruption.
         */
        public void show_progress_dialog(String title, String message) {
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

            progressDialog = new ProgressDialog(ActivityStatistic.this);
            if (progressDialog.getWindow() != null) progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);

            progressDialog.setProgress(0);

            // The orientation is released right away, since a cancelled task never reaches
            // onPostExecute.
            progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel), new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(ActivityStatistic.this, getString(R.string.operation_aborted), Toast.LENGTH_SHORT).show();
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                            loadStatisticCallLog.this.cancel(true);
                        }
                    });

            progressDialog.show();
        }
    }

    /**
     * Reads the phone numbers of all contacts through Functions.getNumbers, resolves the carrier
     * of each distinct normalized number and rebuilds list_ab. It then draws the address-book
     * chart and summary.
     */
    private class loadStatisticAB extends AsyncTask<Void, Integer, Void> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

            show_progress_dialog(getString(R.string.wait), getString(R.string.analyze_statictic));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());

            // The list is replaced at the start, so a cancelled run leaves a partial list behind.
            list_ab = new ArrayList<>();

            final Set<String> groups_id = new ArraySet<>();
            groups_id.add(getString(R.string.all_account_tag));
            // The all-accounts tag and an empty filter request every contact.
            LongSparseArray<ClassContactNumbersInfo> list = Functions.getNumbers(context(), "", groups_id);

            // Progress counts contacts, not numbers, and is published once per contact.
            progressDialog.setMax(list.size());

            final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            String number, cached_name;
            List<String> already_exists = new ArrayList<>();
            int ii = 0;
            for (int i = 0; i < list.size(); i++) {
                for (int j = 0; j < list.valueAt(i).phones_data.size(); j++) {
                    number = list.valueAt(i).phones_data.get(j).getNumber();
                    cached_name = list.valueAt(i).name;
                    // Numbers starting with * are skipped, as are normalized numbers shorter than
                    // five characters or exactly five starting with 0. Example: 1234 and 01234 are
                    // dropped, 12345 is kept.
                    if (number != null && !number.startsWith("*")) {
                        String normal_number = Functions.normalizeNumber(number);
                        if (!(normal_number.length() < 5 || (normal_number.length() == 5 && normal_number.startsWith(("0"))))) {
                            // The country always comes from the network ISO here, unlike the
                            // call-log loader.
                            String countryCodeValue = telephonyManager.getNetworkCountryIso();
                            String _normal_number = Functions.CheckShortNumber(Functions.normalizeNumberUsingIso(normal_number, countryCodeValue), prefs.getBoolean("show_short_numbers",
                                    false), prefs.getString("region_code", ""));
                            // Duplicates are detected on the fully normalized number, across all
                            // contacts, so each number is counted once and keeps the first contact
                            // name met.
                            if (!already_exists.contains(_normal_number)) {
                                already_exists.add(_normal_number);
                                String full_carrier, carrier;


                                // The lookup runs on a helper thread joined at once, so contacts
                                // are processed one at a time.
                                Map<String, Object> toThread = new HashMap<>();
                                toThread.put("NUMBER", _normal_number);
                                toThread.put("CONTEXT", ActivityStatistic.this);
                                final ThreadGetDataByNumber threadForData = new ThreadGetDataByNumber(toThread);
                                threadForData.start();
                                try {
                                    threadForData.join();
                                } catch (InterruptedException ignored) {
                                }
                                Map<String, Object> mapThread = threadForData.getData();
                                full_carrier = mapThread.get("NumberInfo").toString();

                                // An answer ending in CR LF and a space has every such sequence
                                // removed and is used whole as the label. Other multi-line answers
                                // use their normalized first line.
                                if (full_carrier.endsWith("\r\n ")) {
                                    full_carrier = full_carrier.replace("\r\n ", "");
                                    carrier = full_carrier;
                                } else if (full_carrier.contains("\r\n")) {
                                    String[] final_Carriers = full_carrier.split("\r\n");
                                    carrier = returnCarrierForStatistic(final_Carriers[0]);
                                } else carrier = full_carrier;


                                // An unseen label starts a new carrier entry, and a known one
                                // gains a contact.
                                int carrierPos = getCarrierPosAB(carrier);
                                if (carrierPos == -1) {
                                    insert_new_carrier_item(cached_name, number, full_carrier, carrier);
                                } else {
                                    insert_new_detailed_info_ab(carrierPos, cached_name, number, full_carrier);
                                }
                            }
                        }
                    }
                }
                publishProgress(++ii);
            }
            return null;
        }

        /**
         * The new INFO_AB starts unflagged. doing_with_list_ab sets the flag when the chart is
         * drawn.
         */
        void insert_new_carrier_item(String cached_name, String number, String full_carrier, String carrier) {

            DETAILED_INFO_AB detailed_info = new DETAILED_INFO_AB(cached_name, number, full_carrier);
            List<DETAILED_INFO_AB> list_detailed_info = new ArrayList<>();
            list_detailed_info.add(detailed_info);

            INFO_AB info = new INFO_AB(carrier, 0, list_detailed_info);
            list_ab.add(info);
        }

        /**
         * Adds a contact to an existing carrier entry. The contact count is the size of this list.
         */
        void insert_new_detailed_info_ab(int carrier_pos, String cached_name,
                                         String number, String full_carrier) {
            DETAILED_INFO_AB detailed_info = new DETAILED_INFO_AB(cached_name, number, full_carrier);
            list_ab.get(carrier_pos).list_detailed_info.add(detailed_info);
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        /**
         * Hides the SIM and month spinners, which do not apply to contacts, then draws.
         */
        @Override
        protected void onPostExecute(Void result) {
            //Функцию выполнится когда будет известен результат
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

            if (list_ab != null) {
                make_spinners_invisible();

                paintPie(STRING_ADDRESS_BOOK, getDataAB());
                fillRecyclerView(true);
            }
        }

        /**
         * Reached instead of onPostExecute after the dialog's cancel button.
         */
        @Override
        protected void onCancelled() {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            Toast.makeText(ActivityStatistic.this, getString(R.string.operation_aborted), Toast.LENGTH_SHORT).show();
        }

        /**
         * Same normalization as in loadStatisticCallLog, so labels in both sections group the same
         * way.
         */
        String returnCarrierForStatistic(String carrier_) {
            String carrier;
            if (carrier_.toLowerCase(Locale.getDefault()).equals("мегафон")) carrier = "МегаФон";
            else if (carrier_.contains("Tele2")) carrier = "Tele2";
            else if (carrier_.contains("СМАРТС")) carrier = "СМАРТС";
            else carrier = carrier_;

            return carrier;
        }

        /**
         * Same dialog as in the call-log loader, except that cancelling it cancels this task.
         */
        public void show_progress_dialog(String title, String message) {
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

            progressDialog = new ProgressDialog(ActivityStatistic.this);
            if (progressDialog.getWindow() != null) progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);

            progressDialog.setProgress(0);

            progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel), new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(ActivityStatistic.this, getString(R.string.operation_aborted), Toast.LENGTH_SHORT).show();
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                            loadStatisticAB.this.cancel(true);
                        }
                    });

            progressDialog.show();
        }
    }


    /**
     * Top level of the call tree: one entry per call type. Its Parcel constructor reads fields in
     * the order writeToParcel writes them, and fills the list made by the field initializer, which
     * runs before the constructor body.
     */
    public static class TYPE_CALL implements Parcelable {
        List<SIM> list_sim = new ArrayList<>();
        int type_call;

        TYPE_CALL(int type_call, List<SIM> list_sim) {
            this.type_call = type_call;
            this.list_sim = list_sim;
        }

        /**
         * readTypedList fills the list from the initializer. Changing the read order would break
         * restoring the instance state.
         */
        private TYPE_CALL(Parcel parcel) {
            type_call = parcel.readInt();
            parcel.readTypedList(list_sim, SIM.CREATOR);
        }

        public static final Creator<TYPE_CALL> CREATOR = new Creator<TYPE_CALL>() {
            @Override
            public TYPE_CALL createFromParcel(Parcel parcel) {
                return new TYPE_CALL(parcel);
            }

            @Override
            public TYPE_CALL[] newArray(int size) {
                return new TYPE_CALL[size];
            }
        };

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(type_call);
            parcel.writeTypedList(list_sim);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * One SIM slot within a call type, holding its months in the order first met.
     */
    public static class SIM implements Parcelable {
        List<MONTH> list_month = new ArrayList<>();
        int slot_number;

        SIM(int slot_number, List<MONTH> list_month) {
            this.slot_number = slot_number;
            this.list_month = list_month;
        }

        private SIM(Parcel parcel) {
            slot_number = parcel.readInt();
            parcel.readTypedList(list_month, MONTH.CREATOR);
        }

        public static final Creator<SIM> CREATOR = new Creator<SIM>() {
            @Override
            public SIM createFromParcel(Parcel parcel) {
                return new SIM(parcel);
            }

            @Override
            public SIM[] newArray(int size) {
                return new SIM[size];
            }
        };

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(slot_number);
            parcel.writeTypedList(list_month);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * One month bucket, keyed by the localized month-and-year label.
     */
    public static class MONTH implements Parcelable {
        List<INFO> list_info = new ArrayList<>();
        String month;

        MONTH(String month, List<INFO> list_info) {
            this.month = month;
            this.list_info = list_info;
        }

        private MONTH(Parcel parcel) {
            month = parcel.readString();
            parcel.readTypedList(list_info, INFO.CREATOR);
        }

        public static final Creator<MONTH> CREATOR = new Creator<MONTH>() {
            @Override
            public MONTH createFromParcel(Parcel parcel) {
                return new MONTH(parcel);
            }

            @Override
            public MONTH[] newArray(int size) {
                return new MONTH[size];
            }
        };

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(month);
            parcel.writeTypedList(list_info);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * One carrier bucket in a month. duration_all is the running sum of its calls' seconds.
     * less_5_percent is 1 once doing_with_list has folded the bucket into Others.
     */
    public static class INFO implements Parcelable {
        List<DETAILED_INFO> list_detailed_info = new ArrayList<>();
        String carrier;
        int duration_all;
        int less_5_percent;

        INFO(String carrier, int less_5_percent, int duration_all, List<DETAILED_INFO> list_detailed_info) {
            this.carrier = carrier;
            this.less_5_percent = less_5_percent;
            this.duration_all = duration_all;
            this.list_detailed_info = list_detailed_info;
        }

        private INFO(Parcel parcel) { // deserialization objects
            carrier = parcel.readString();
            less_5_percent = parcel.readInt();
            duration_all = parcel.readInt();
            parcel.readTypedList(list_detailed_info, DETAILED_INFO.CREATOR);
        }

        public static final Creator<INFO> CREATOR = new Creator<INFO>() {
            @Override
            public INFO createFromParcel(Parcel parcel) {
                return new INFO(parcel);
            }

            @Override
            public INFO[] newArray(int size) {
                return new INFO[size];
            }
        };

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(carrier);
            parcel.writeInt(less_5_percent);
            parcel.writeInt(duration_all);
            parcel.writeTypedList(list_detailed_info);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * One call. dateTime travels as epoch milliseconds, so it must not be null when written.
     */
    public static class DETAILED_INFO implements Parcelable {
        String name;
        String number;
        String full_carrier;
        int duration;
        Date dateTime;

        DETAILED_INFO(String name, String number, String full_carrier, int duration, Date dateTime) {
            this.name = name;
            this.number = number;
            this.full_carrier = full_carrier;
            this.duration = duration;
            this.dateTime = dateTime;
        }

        /**
         * Reads in the same order as writeToParcel and turns the long back into a Date.
         */
        private DETAILED_INFO(Parcel parcel) {
            name = parcel.readString();
            number = parcel.readString();
            full_carrier = parcel.readString();
            duration = parcel.readInt();
            dateTime = new Date(parcel.readLong());
        }

        public static final Creator<DETAILED_INFO> CREATOR = new Creator<DETAILED_INFO>() {
            @Override
            public DETAILED_INFO createFromParcel(Parcel parcel) {
                return new DETAILED_INFO(parcel);
            }

            @Override
            public DETAILED_INFO[] newArray(int size) {
                return new DETAILED_INFO[size];
            }
        };

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(name);
            parcel.writeString(number);
            parcel.writeString(full_carrier);
            parcel.writeInt(duration);
            parcel.writeLong(dateTime.getTime()); // save in long
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * One carrier in the address book. The contact count is the size of list_detailed_info, and
     * less_5_percent is 1 once it is folded into Others.
     */
    public static class INFO_AB implements Parcelable {
        List<DETAILED_INFO_AB> list_detailed_info = new ArrayList<>();
        String carrier;
        int less_5_percent;

        /**
         * The read order must stay carrier, flag, contacts to match writeToParcel.
         */
        private INFO_AB(Parcel parcel) {
            carrier = parcel.readString();
            less_5_percent = parcel.readInt();
            parcel.readTypedList(list_detailed_info, DETAILED_INFO_AB.CREATOR);
        }

        INFO_AB(String carrier, int less_5_percent, List<DETAILED_INFO_AB> list_detailed_info) {
            this.carrier = carrier;
            this.less_5_percent = less_5_percent;
            this.list_detailed_info = list_detailed_info;
        }

        public static final Creator<INFO_AB> CREATOR = new Creator<INFO_AB>() {
            @Override
            public INFO_AB createFromParcel(Parcel parcel) {
                return new INFO_AB(parcel);
            }

            @Override
            public INFO_AB[] newArray(int size) {
                return new INFO_AB[size];
            }
        };

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(carrier);
            parcel.writeInt(less_5_percent);
            parcel.writeTypedList(list_detailed_info);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * One contact number with its resolved full carrier text.
     */
    public static class DETAILED_INFO_AB implements Parcelable {
        String name;
        String number;
        String full_carrier;

        DETAILED_INFO_AB(String name, String number, String full_carrier) {
            this.name = name;
            this.number = number;
            this.full_carrier = full_carrier;
        }

        private DETAILED_INFO_AB(Parcel parcel) {
            name = parcel.readString();
            number = parcel.readString();
            full_carrier = parcel.readString();
        }

        public static final Creator<DETAILED_INFO_AB> CREATOR = new Creator<DETAILED_INFO_AB>() {
            @Override
            public DETAILED_INFO_AB createFromParcel(Parcel parcel) {
                return new DETAILED_INFO_AB(parcel);
            }

            @Override
            public DETAILED_INFO_AB[] newArray(int size) {
                return new DETAILED_INFO_AB[size];
            }
        };

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(name);
            parcel.writeString(number);
            parcel.writeString(full_carrier);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Adapter for the toolbar section spinner. The closed view and the dropdown rows use separate
     * layouts, and the view tag records which layout a recycled view came from, so one is never
     * reused as the other.
     */
    private class MySpinnerAdapter extends BaseAdapter {
        private List<String> mItems = new ArrayList<>();

        public void clear() {
            mItems.clear();
        }

        void addItems(List<String> list) {
            mItems.addAll(list);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int i) {
            return mItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v;
            // A recycled view is reused only if it was inflated here, which the NON_DROPDOWN tag
            // shows.
            if(view == null || !view.getTag().toString().equals("NON_DROPDOWN")){
                v = getLayoutInflater().inflate(
                        R.layout.toolbar_spinner_item_actionbar, viewGroup, false);
                v.setTag("NON_DROPDOWN");
            }
            else {
                v = view;
            }

            TextView textView = v.findViewById(android.R.id.text1);
            textView.setCompoundDrawablesWithIntrinsicBounds
                    (null, null, new IconicsDrawable(ActivityStatistic.this).
                                    icon(GoogleMaterial.Icon.gmd_arrow_drop_down)
                                    .color(Color.WHITE)
                            .sizeDp(12), null);
            textView.setCompoundDrawablesWithIntrinsicBounds
                    (null, null, new IconicsDrawable(ActivityStatistic.this).
                                    icon(GoogleMaterial.Icon.gmd_arrow_drop_down)
                                    .color(Color.WHITE)
                            .sizeDp(12), null);
            textView.setText(getTitle(i));

            return v;
        }

        @Override
        public View getDropDownView(int i, View view, ViewGroup viewGroup) {
            View v;
            // Same check for dropdown rows, using the DROPDOWN tag.
            if(view == null || !view.getTag().toString().equals("DROPDOWN")){
                v = getLayoutInflater().inflate(
                        R.layout.toolbar_spinner_item_dropdown, viewGroup, false);
                v.setTag("DROPDOWN");
            }
            else {
                v = view;
            }

            TextView textView = v.findViewById(android.R.id.text1);
            textView.setText(getTitle(i));

            return v;
        }

        /**
         * Out-of-range positions give an empty title instead of throwing.
         */
        private String getTitle(int position){
            return position >= 0 && position < mItems.size() ? mItems.get(position) : "";
        }
    }

    /**
     * Summary row. header is the carrier label or Others; body is total seconds for calls, or a
     * contact count for the address book.
     */
    class ItemStatistic{
        private final String header;
        private final int body;

        ItemStatistic(String header, int body) {
            this.header = header;
            this.body = body;
        }

        String getHeader(){
            return header;
        }

        int getBody(){
            return body;
        }
    }

    /**
     * Detail rows for the calls of one slice, built by getDataForSelectedValue. Tapping a row
     * offers to call its number through a snackbar.
     */
    public class SimpleRecyclerAdapter2 extends RecyclerView.Adapter<SimpleRecyclerAdapter2.DurationViewHolder> {

        ArrayList<Map<String, Object>> data;

        SimpleRecyclerAdapter2(ArrayList<Map<String, Object>> data) {
            this.data = data;
        }

        class DurationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            CardView cardItemLayout;
            ImageView image, icon;
            TextView name, number, duration, date, carrier;
            View fake_view;

            DurationViewHolder(View v) {
                super(v);
                v.setOnClickListener(this);
                cardItemLayout = v.findViewById(R.id.cardlist_item_call_log);
                image = v.findViewById(R.id.type_call_new1);
                icon = v.findViewById(R.id.icon_carrier_call_log);
                name = v.findViewById(R.id.cached_name_call_new);
                number = v.findViewById(R.id.phone_calls_new);
                duration = v.findViewById(R.id.duration_call_new);
                date = v.findViewById(R.id.date_call_new);
                carrier = v.findViewById(R.id.tv_info_call_log);
                fake_view = v.findViewById(R.id.ab_fake_view);
            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition indexes the data list directly, which works because no ads
                // are inserted into this list.
                final String number = data.get(getAdapterPosition()).get(ATTRIBUTE_NAME_NUMBER).toString();
                Snackbar.make(cardItemLayout, number, Snackbar.LENGTH_LONG).setAction
                        (getString(R.string.call), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // ACTION_CALL places the call directly instead of opening the
                                // dialer first.
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse("tel:" + number));
                                startActivity(callIntent);
                            }
                        }).setActionTextColor(Color.WHITE).show();
            }
        }


        @Override
        public DurationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.recyclerlist_item_call_log_statistic, viewGroup, false);
            return new DurationViewHolder(v);
        }

        @Override
        public void onBindViewHolder(DurationViewHolder holder, int i) {
            Map<String, Object> map = data.get(i);

            String duration = "";

            try {
                // Uses the same seconds formatting as the pie center: 59 shows as 59 sec and 61 as
                // 1 min 1 sec.
                int _duration = Integer.parseInt
                        (map.get(ATTRIBUTE_NAME_DURATION).toString());
                if (_duration < 60)
                    duration = String.valueOf(_duration) + " " + getString(R.string.sec);
                else {
                    int min = _duration / 60;
                    int sec = _duration % 60;
                    duration = String.valueOf(min) + " " + getString(R.string.min) + " " + String.valueOf
                            (sec) + " " + getString(R.string.sec);
                }
            } catch (NumberFormatException ignored) {
            }

            // The direction icon follows the toolbar spinner at bind time, not the row data.
            if (spinner.getSelectedItem().toString().equals(getString(R.string.spinner_out_call_duration)))
                holder.image.setImageDrawable(new IconicsDrawable(ActivityStatistic.this).
                        icon(GoogleMaterial.Icon.gmd_call_made).color(ContextCompat.getColor(ActivityStatistic.this, R.color.green)).sizeDp(Functions.DP_SIM_AND_TYPE_CALL));
            if (spinner.getSelectedItem().toString().equals(getString(R.string.spinner_in_call_duration)))
                holder.image.setImageDrawable(new IconicsDrawable(ActivityStatistic.this)
                        .icon(GoogleMaterial.Icon.gmd_call_received)
                        .color(ContextCompat.getColor(ActivityStatistic.this, R.color.blue))
                        .sizeDp(Functions.DP_SIM_AND_TYPE_CALL));


            holder.name.setText(map.get(ATTRIBUTE_NAME_CACHED_NAME).toString());
            holder.number.setText(map.get(ATTRIBUTE_NAME_NUMBER).toString());
            holder.duration.setText(duration);
            holder.date.setText(map.get(ATTRIBUTE_NAME_DATE).toString());
            String carrier = map.get(ATTRIBUTE_NAME_CARRIER).toString();
            holder.carrier.setText(carrier);
            holder.icon.setImageResource(Functions.returnIconCarrier(carrier, ActivityStatistic.this
                    .context()));
            // The row layout is shared, and fake_view is hidden for these rows.
            holder.fake_view.setVisibility(View.GONE);

        }

        @Override
        public int getItemCount() {
            return data == null ? 0 : data.size();
        }

    }


    /**
     * Summary list over mRecyclerViewItems, which holds ItemStatistic rows and ad objects. is_ab
     * chooses between showing contact counts and showing durations. Tapping a row highlights the
     * matching slice.
     */
    public class SimpleRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final private List<Object> mRecyclerViewItems;
        boolean is_ab;

        // A menu item view type.
        private static final int MENU_ITEM_VIEW_TYPE = 0;

        // The native ad view type.
        private static final int AD_VIEW_TYPE = 1;

        class DurationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            CardView cardItemLayout;
            ImageView icon;
            TextView carrier, duration_all;

            DurationViewHolder(View v) {
                super(v);
                v.setOnClickListener(this);
                cardItemLayout = v.findViewById(R.id.cardlist_item_carrier_duration);
                icon = v.findViewById(R.id.icon_carrier_duration);
                carrier = v.findViewById(R.id.statistic_carrier);
                duration_all = v.findViewById(R.id.statistic_duration);
            }

            @Override
            public void onClick(View v) {
                // Finds the slice by label in _list_for_pie. highlightValue with callListener true
                // fires the chart listener, which replaces this list with that slice's detail
                // rows.
                String carrier = ((ItemStatistic) mRecyclerViewItems.get(getAdapterPosition())).getHeader();

                for (int i = 0; i < _list_for_pie.size(); i++) {
                    String carr_ = _list_for_pie.get(i).getCarrier();
                    if (carr_.equals(carrier)) {
                        mChart.highlightValue(i, 0, true);
                        break;
                    }
                }
            }
        }

        /**
         * Ad container with no fields of its own. The ad view is attached in onBindViewHolder.
         */
        private class NativeExpressAdViewHolder extends RecyclerView.ViewHolder {

            NativeExpressAdViewHolder(View view) {
                super(view);
            }

        }

        SimpleRecyclerAdapter(List<Object> recyclerViewItems, boolean is_ab) {
            mRecyclerViewItems = recyclerViewItems;
            this.is_ab = is_ab;
        }

        /**
         * Example: positions 2, 17 and 32 are ads. Position 0 gives -2 % 15, which is -2 in Java,
         * so the first two rows are always items.
         */
        @Override
        public int getItemViewType(int position) {
            // An ad is shown at START_AD_POSITION and then after every ITEMS_PER_AD items.
            return ((position - START_AD_POSITION) % ITEMS_PER_AD == 0) ?
                    AD_VIEW_TYPE : MENU_ITEM_VIEW_TYPE;
        }

        @Override
        public int getItemCount() {
            return mRecyclerViewItems.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // Any view type other than the item type gets the ad container layout.
            if (viewType != MENU_ITEM_VIEW_TYPE) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.native_express_ad_container, parent, false);
                return new NativeExpressAdViewHolder(view);
            }
            view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.recyclerlist_carrier_duration, parent, false);
            return new DurationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            if (viewType != MENU_ITEM_VIEW_TYPE) {
                // A recycled container may still hold an earlier ad view, and a view can have only
                // one parent, so the container is emptied before the new ad view is added.
                ViewGroup adContainerView = (ViewGroup) ((NativeExpressAdViewHolder) holder).
                        itemView;
                if (adContainerView.getChildCount() > 0) {
                    adContainerView.removeAllViews();
                }
                adContainerView.addView(AdUtil.getNativeExpressAdView(mRecyclerViewItems.get(position)));
            } else {
                String duration_all = "";
                DurationViewHolder itemHolder = (DurationViewHolder) holder;
                // Every position that is not an ad slot must hold an ItemStatistic, or this cast
                // fails.
                ItemStatistic itemStatistic = (ItemStatistic) mRecyclerViewItems.get(position);
                // Address-book rows show a contact count; call rows show the total as minutes and
                // seconds, formatted like the pie center.
                if (is_ab) {
                    duration_all = getString(R.string.count_users) + " " + itemStatistic.getBody();
                    itemHolder.duration_all.
                            setText(duration_all);
                } else {
                    try {
                        int _duration = itemStatistic.getBody();
                        if (_duration < 60)
                            duration_all = String.valueOf(_duration) + " " + getString(R.string.sec);
                        else {
                            int min = _duration / 60;
                            int sec = _duration % 60;
                            duration_all = String.valueOf(min) + " " + getString(R.string.min) + " "
                                    + String.valueOf(sec) + " " + getString(R.string.sec);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                    itemHolder.duration_all.
                            setText(duration_all);
                }
                String carrier = itemStatistic.getHeader();
                itemHolder.carrier.setText(carrier);
                itemHolder.icon.setImageResource(Functions.returnIconCarrier(carrier, ActivityStatistic.this
                        .context()));

            }
        }
    }

    /**
     * Detail rows for the contacts of one address-book slice. As in the call detail adapter, a tap
     * offers to call the number.
     */
    public class SimpleRecyclerAdapterAB extends RecyclerView.Adapter<SimpleRecyclerAdapterAB.DurationViewHolder> {

        ArrayList<Map<String, Object>> data;

        SimpleRecyclerAdapterAB(ArrayList<Map<String, Object>> data) {
            this.data = data;
        }

        class DurationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            CardView cardItemLayout;
            ImageView icon;
            TextView name, number, carrier;

            DurationViewHolder(View v) {
                super(v);
                v.setOnClickListener(this);
                cardItemLayout = v.findViewById(R.id.cardlist_item_ab_stat);
                icon = v.findViewById(R.id.icon_carrier_stat_ab);
                name = v.findViewById(R.id.cached_name_stat_ab);
                number = v.findViewById(R.id.number_stat_ab);
                carrier = v.findViewById(R.id.carrier_stat_ab);
            }

            @Override
            public void onClick(View v) {
                // The number comes from the row's map, so the call action uses the number as
                // stored in the contact, not the normalized one.
                final String number = data.get(getAdapterPosition()).get(ATTRIBUTE_NAME_NUMBER).toString();
                Snackbar.make(cardItemLayout, number, Snackbar.LENGTH_LONG).setAction
                        (getString(R.string.call), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse("tel:" + number));
                                startActivity(callIntent);
                            }
                        }).setActionTextColor(Color.WHITE).show();
            }
        }


        @Override
        public DurationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.recyclerlist_item_ab_stat, viewGroup, false);
            return new DurationViewHolder(v);
        }

        @Override
        public void onBindViewHolder(DurationViewHolder holder, int i) {
            Map<String, Object> map = data.get(i);

            holder.name.setText(map.get(ATTRIBUTE_NAME_CACHED_NAME).toString());
            holder.number.setText(map.get(ATTRIBUTE_NAME_NUMBER).toString());
            String carrier = map.get(ATTRIBUTE_NAME_CARRIER).toString();
            holder.carrier.setText(carrier);
            holder.icon.setImageResource(Functions.returnIconCarrier(carrier, ActivityStatistic.this));
        }

        @Override
        public int getItemCount() {
            return data == null ? 0 : data.size();
        }

    }
}
