/*
 * Shows the device call log as a scrolling list, with consecutive calls from the same number on
 * the same SIM shown as one row, and ad rows mixed in. Loading starts only after the permission
 * helper reports that call-log access is granted. Each load clears the shared item list and runs a
 * background task that reads the log newest first. For each call it resolves a contact name, a
 * number label, a carrier string and a merged flag, caching these per number. When the task ends,
 * ads are inserted into the same list and a new adapter is attached to show it. Choosing a
 * different row limit in the menu saves it to preferences and starts a fresh load.
 */
package com.lorbetix.mobilecarriers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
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
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fastaccess.permission.base.PermissionHelper;
import com.fastaccess.permission.base.callback.OnPermissionCallback;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;

/**
 * The activity is its own permission callback, so every path that loads the list starts in one of
 * the callback methods below.
 */
public class ActivityCallLog extends AppCompatActivity implements OnPermissionCallback {
    /**
     * The one list behind the screen, in display order, holding call rows and ad objects. The
     * background task fills it while no adapter is attached; once the task finishes it is handed
     * to a new adapter.
     */
    private List<Object> mRecyclerViewItems = new ArrayList<>();
    /**
     * The whole permission flow uses this one permission; the tap-to-call check tests
     * CALL_PHONE itself.
     */
    final String PERMISSION_READ_CALL_LOG = Manifest.permission.READ_CALL_LOG;
    /**
     * Created in onCreate; the result hooks below must forward to it so its callbacks reach this
     * activity.
     */
    PermissionHelper permissionHelper;
    /**
     * Preference key for the row limit: 0 means no limit, and 50 is the default wherever it is
     * read. The menu offers 0, 25, 50 and 100.
     */
    final String COUNT_CALL_LOG = "COUNT_CALL_LOG";
    /**
     * Default shared preferences, read for the row limit and the short-number settings during
     * loading.
     */
    SharedPreferences prefs;
    /**
     * Gets a new adapter after each finished load and is set to no adapter while a load runs.
     */
    RecyclerView recyclerView;

    /**
     * Position of the first native express ad in the RecyclerView.
     */
    static final int START_AD_POSITION = 5;

    /**
     * There is one native express ad every ITEMS_PER_AD items in the RecyclerView.
     */
    static final int ITEMS_PER_AD = 25;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme comes from Functions.getMyTheme before the layout is inflated, so the inflated
        // views use that theme.
        super.onCreate(savedInstanceState);
        setTheme(Functions.getMyTheme(this));
        setContentView(R.layout.activity_call_log_new);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Toolbar toolbar = findViewById(R.id.quickreturn_toolbar_call_log_new);
        // The theme flag is kept in a separate private preferences file named "PREFERENCE", not in
        // the default preferences used elsewhere. When the flag is false or missing, the toolbar
        // popup gets the light menu style.
        SharedPreferences sPref = getSharedPreferences("PREFERENCE",Context.MODE_PRIVATE);
        boolean theme = sPref.getBoolean("theme", false);
        if (!theme) {
            toolbar.setPopupTheme(R.style.PopupMenuLight);
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.quickreturn_list_call_log_new);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Rows are separated by the divider decoration; the layout manager gives a plain vertical
        // list.
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration( this));

        // This request starts the only route into loading. The helper answers through
        // onPermissionGranted, onPermissionPreGranted, onNoPermissionNeeded or one of the declined
        // or explanation callbacks.
        permissionHelper = PermissionHelper.getInstance(this);
        permissionHelper.setForceAccepting(false).request(PERMISSION_READ_CALL_LOG);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the menu item that matches the stored limit. A stored value other than 0, 25, 50
        // or 100 leaves every limit item as it is.
        int get_lim = prefs.getInt(COUNT_CALL_LOG, 50);
        switch(get_lim){
            case 0:
                MenuItem item_all = menu.findItem(R.id.count_all);
                if (!item_all.isChecked()) item_all.setChecked(true);
                break;
            case 25:
                MenuItem item_25 = menu.findItem(R.id.count_25);
                if (!item_25.isChecked()) item_25.setChecked(true);
                break;
            case 50:
                MenuItem item_50 = menu.findItem(R.id.count_50);
                if (!item_50.isChecked()) item_50.setChecked(true);
                break;
            case 100:
                MenuItem item_100 = menu.findItem(R.id.count_100);
                if (!item_100.isChecked()) item_100.setChecked(true);
                break;
        }
        // The settings icon is set to a white drawable each time the menu is prepared.
        menu.findItem(R.id.settings_call_log).setIcon(
                new IconicsDrawable(context())
                        .icon(GoogleMaterial.Icon.gmd_settings)
                        .color(Color.WHITE)
                        .sizeDp(Functions.DP_IN_ACTION_BAR));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_call_log, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // -1 means "no new limit". It stays -1 for the home button, for other items, and when the
        // tapped limit item is already checked.
        int new_get_lim = -1;
        switch (item.getItemId()) {
            case android.R.id.home:
                supportFinishAfterTransition();
                return true;
            case R.id.count_all:
                if (!item.isChecked()) {
                    item.setChecked(true);
                    new_get_lim = 0;
                }
                break;
            case R.id.count_25:
                if (!item.isChecked()) {
                    item.setChecked(true);
                    new_get_lim = 25;
                }
                break;
            case R.id.count_50:
                if (!item.isChecked()) {
                    item.setChecked(true);
                    new_get_lim = 50;
                }
                break;
            case R.id.count_100:
                if (!item.isChecked()) {
                    item.setChecked(true);
                    new_get_lim = 100;
                }
                break;
        }
        if (new_get_lim != -1) {
            int get_lim = prefs.getInt(COUNT_CALL_LOG, 50);
            // Reloads only when the value really changes. For example, with 50 stored, tapping the
            // 25 item saves 25 and reloads, while tapping 50 again does nothing.
            if(new_get_lim != get_lim){
                prefs.edit().putInt(COUNT_CALL_LOG, new_get_lim).apply();
                FillCallLogListView();
            }
        }
        // Limit items are not reported as consumed here; the result comes from the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code is forwarded, so the permission helper can go on with its flow
        // after an activity it started returns.
        permissionHelper.onActivityForResult(requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards the system result so the helper can call back into the OnPermissionCallback
        // methods of this activity.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionGranted(@NonNull String[] permissionName) {
        // Only the first granted name is checked; a grant for call-log access starts the load.
        if (permissionName[0].equals(PERMISSION_READ_CALL_LOG)) {
            FillCallLogListView();
        }
    }

    @Override
    public void onPermissionPreGranted(@NonNull String permissionsName) {
        // Reached when access was already granted before the request, so the list loads without
        // any dialog.
        if (permissionsName.equals(PERMISSION_READ_CALL_LOG)) {
            FillCallLogListView();
        }
    }

    @Override
    public void onPermissionDeclined(@NonNull String[] permissionName) {
        // The toast is shown for any declined permission, but the activity closes only when
        // call-log access is the one declined.
        Toast.makeText(this, getString(R.string.access_phone_for_continue), Toast.LENGTH_SHORT).show();
        if (permissionName[0].equals(PERMISSION_READ_CALL_LOG)) {
            finish();
        }
    }

    @Override
    public void onPermissionNeedExplanation(@NonNull String permissionName) {
        if (permissionName.equals(PERMISSION_READ_CALL_LOG)) {
            // Shows the explanation with only_message false, so pressing OK asks for the
            // permission again.
            showAlertDialog(getString(R.string.access_phone), getString(R.string.access_phone_for_continue), permissionName, false);
        }
    }

    @Override
    public void onPermissionReallyDeclined(@NonNull String permissionName) {
        String title = getString(R.string.no_access);
        switch (permissionName) {
            case PERMISSION_READ_CALL_LOG:
                // Once access is refused for good, the only button closes the activity, since the
                // list cannot load without this permission.
                new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(getString(R.string.access_phone_from_settings))
                        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCallLog.this.finish();
                            }
                        })
                        .create().show();
                break;
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, so the user must press OK. With
     * only_message false, OK makes the helper request the permission again; with true, OK just
     * closes the dialog.
     */
    private void showAlertDialog(String title, String message, String permissionname, boolean only_message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!only_message) {
                            permissionHelper.requestAfterExplanation(permissionname);
                        }
                    }
                });
        builder.create().show();
    }

    @Override
    public void onNoPermissionNeeded() {
        // The platform needs no runtime grant, so loading starts straight away.
        FillCallLogListView();
    }

    /**
     * One list row. It stands for either a single call or a run of consecutive calls from one
     * number on one SIM. Count, number type and call types can change after creation because the
     * loader updates the last row while it merges later calls into it.
     */
    private class ItemCallLog {
        private final String carrier;
        private final String number;
        private final String name;
        private String numberType;
        private String time;
        private int count ;
        private final int simIconType;
        private final boolean isMergedNumber;
        /**
         * Replaced by the list passed to the constructor. While merging, the loader adds to that
         * list in place, so it holds the types of the run with the newest call first.
         */
        List<Integer> callTypelist = new ArrayList<>();

        ItemCallLog(String carrier, String phone_number, String cached_name, String numberType, String time, boolean isMergedNumber, List<Integer> callTypelist, int simIconType, int count) {
            this.carrier = carrier;
            this.number = phone_number;
            this.name = cached_name;
            // A null label becomes "", because binding calls equals on this value to decide
            // whether the date gets a separating comma.
            this.numberType = numberType == null ? "" : numberType;
            this.time = time;
            this.simIconType = simIconType;
            this.callTypelist = callTypelist;
            this.isMergedNumber = isMergedNumber;
            this.count = count;
        }

        public String getCarrier() {
            return carrier;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public String getNumberType() {
            return numberType;
        }

        public String getTime() {
            return time;
        }

        public int getCount() {
            return count;
        }

        public int getSimIconType() {
            return simIconType;
        }

        boolean getIsMergedNumber() {
            return isMergedNumber;
        }

        List<Integer> getCallTypeList() {
            return callTypelist;
        }

        public void setCallTypeList(List<Integer> list) { this.callTypelist = list; }

        public void setNumberType(String numberType) { this.numberType = numberType; }

        public void setCount(int count) { this.count = count; }
    }

    /**
     * Cached carrier lookup for one raw number string, so each distinct number goes through the
     * lookup thread only once per load.
     */
    private class NumberInfo{
        private final String carrier;
        private final boolean isMerged;

        NumberInfo(String carrier, boolean isMerged){
            this.carrier = carrier;
            this.isMerged = isMerged;
        }

        public String getCarrier() {
            return carrier;
        }

        public boolean getIsMerged(){
            return isMerged;
        }
    }

    /**
     * The type of each position is worked out from its index alone. Rows are cast to ItemCallLog,
     * and every other object is passed to AdUtil as an ad.
     */
    public class SimpleRecyclerCallLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int MENU_ITEM_VIEW_TYPE = 0;
        private static final int AD_VIEW_TYPE = 1;
        /**
         * The same list object the activity owns; the adapter does not copy it.
         */
        private final List<Object> mRecyclerViewItems;

        SimpleRecyclerCallLogAdapter(List<Object> recyclerViewItems) {
            this.mRecyclerViewItems = recyclerViewItems;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 5 and every 25th one after it (30, 55, ...) are ads. For position 30, (30 -
            // 5) % 25 is 0, so it is an ad. For positions 0 to 4 the result is negative, never 0,
            // so they are always call rows. The list's ad objects therefore have to sit at exactly
            // these indices.
            return (position - START_AD_POSITION) % ITEMS_PER_AD == 0 ? AD_VIEW_TYPE : MENU_ITEM_VIEW_TYPE;
        }

        @Override
        public int getItemCount() {
            return mRecyclerViewItems.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            RecyclerView.ViewHolder holder;
            // Any type that is not a call row falls through to the ad container layout.
            switch (type) {
                case MENU_ITEM_VIEW_TYPE:
                    View menuItemLayoutView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.recyclerlist_item_call_log_new, parent, false);
                    holder = new CallLogViewHolder(menuItemLayoutView);
                    break;
                case AD_VIEW_TYPE:
                default:
                    View linearLayoutView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.native_express_ad_container, parent, false);
                    holder = new NativeExpressAdViewHolder(linearLayoutView);
                    break;
            }
            return holder;
        }

        /**
         * Slot numbers 0, 1 and 2 map to box icons showing 1, 2 and 3 in the theme colour; any
         * other number gives the empty drawable.
         */
        Drawable getSimIcon (int simSlotNumber){
            Drawable simIcon;
            switch(simSlotNumber){
                case 0:
                    simIcon = new IconicsDrawable(context())
                            .icon(CommunityMaterial.Icon.cmd_numeric_1_box)
                            .color(Functions.getThemeColor(context(), false))
                            .sizeDp(Functions.DP_SIM_AND_TYPE_CALL);
                    break;
                case 1:
                    simIcon = new IconicsDrawable(context())
                            .icon(CommunityMaterial.Icon.cmd_numeric_2_box)
                            .color(Functions.getThemeColor(context(), false))
                            .sizeDp(Functions.DP_SIM_AND_TYPE_CALL);
                    break;
                case 2:
                    simIcon = new IconicsDrawable(context())
                            .icon(CommunityMaterial.Icon.cmd_numeric_3_box)
                            .color(Functions.getThemeColor(context(), false))
                            .sizeDp(Functions.DP_SIM_AND_TYPE_CALL);
                    break;
                default:
                    simIcon = ContextCompat.getDrawable(context(), R.drawable.empty);
                    break;
            }
            return simIcon;
        }

        /**
         * Any call type other than the CallLog.Calls constants below draws the empty drawable.
         */
        public void drawCallType(int callType, ImageView view) {
            // Each known type gets its own icon and colour, sized with
            // Functions.TYPE_CALL_IN_CALL_LOG. Incoming, voicemail and answered-elsewhere are
            // blue, outgoing is green, and missed, rejected and blocked are red.
            Drawable cType;
            switch(callType){
                case CallLog.Calls.INCOMING_TYPE:
                    cType = new IconicsDrawable(context())
                            .icon(GoogleMaterial.Icon.gmd_call_received)
                            .color(ContextCompat.getColor(context(), R.color.blue))
                            .sizeDp(Functions.TYPE_CALL_IN_CALL_LOG);
                    break;
                case CallLog.Calls.OUTGOING_TYPE:
                    cType = new IconicsDrawable(context())
                            .icon(GoogleMaterial.Icon.gmd_call_made)
                            .color(ContextCompat.getColor(context(), R.color.green))
                            .sizeDp(Functions.TYPE_CALL_IN_CALL_LOG);
                    break;
                case CallLog.Calls.MISSED_TYPE:
                    cType = new IconicsDrawable(context())
                            .icon(GoogleMaterial.Icon.gmd_call_missed)
                            .color(ContextCompat.getColor(context(), R.color.red))
                            .sizeDp(Functions.TYPE_CALL_IN_CALL_LOG);
                    break;
                case CallLog.Calls.VOICEMAIL_TYPE:
                    cType = new IconicsDrawable(context())
                            .icon(GoogleMaterial.Icon.gmd_voicemail)
                            .color(ContextCompat.getColor(context(), R.color.blue))
                            .sizeDp(Functions.TYPE_CALL_IN_CALL_LOG);
                    break;
                case CallLog.Calls.REJECTED_TYPE:
                    cType = new IconicsDrawable(context())
                            .icon(GoogleMaterial.Icon.gmd_block)
                            .color(ContextCompat.getColor(context(), R.color.red))
                            .sizeDp(Functions.TYPE_CALL_IN_CALL_LOG);
                    break;
                case CallLog.Calls.BLOCKED_TYPE:
                    cType = new IconicsDrawable(context())
                            .icon(GoogleMaterial.Icon.gmd_redo)
                            .color(ContextCompat.getColor(context(), R.color.red))
                            .sizeDp(Functions.TYPE_CALL_IN_CALL_LOG);
                    break;
                case CallLog.Calls.ANSWERED_EXTERNALLY_TYPE:
                    cType = new IconicsDrawable(context())
                            .icon(GoogleMaterial.Icon.gmd_headset_mic)
                            .color(ContextCompat.getColor(context(), R.color.blue))
                            .sizeDp(Functions.TYPE_CALL_IN_CALL_LOG);
                    break;
                default:
                    cType = ContextCompat.getDrawable(context(), R.drawable.empty);
                    break;
            }
            view.setImageDrawable(cType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // The branch is chosen by the index, as in getItemViewType, so it always matches the
            // holder class made in onCreateViewHolder.
            int viewType = getItemViewType(position);
            switch (viewType) {
                // Ad positions and any unexpected type share the ad branch below.
                case AD_VIEW_TYPE:
                    // fall through
                default:
                    NativeExpressAdViewHolder nativeExpressHolder =
                            (NativeExpressAdViewHolder) holder;
                    ViewGroup nativeExpressADLayout = (ViewGroup)nativeExpressHolder.itemView;
                    // Old children are removed before the position's ad view is added, for the
                    // reasons given below.
                    if (nativeExpressADLayout.getChildCount() > 0){
                        nativeExpressADLayout.removeAllViews();
                    }

                    // The AdViewHolder recycled by the RecyclerView may be a different
                    // instance than the one used previously for this position. Clear the
                    // AdViewHolder of any subviews in case it has a different
                    // AdView associated with it, and make sure the AdView for this position doesn't
                    // already have a parent of a different recycled AdViewHolder.
                    nativeExpressADLayout.addView(AdUtil.getNativeExpressAdView(mRecyclerViewItems.get(position)));
                    break;
                case MENU_ITEM_VIEW_TYPE:
                    final CallLogViewHolder callLogViewHolder = (CallLogViewHolder) holder;
                    final ItemCallLog menuItem = (ItemCallLog) mRecyclerViewItems.get(position);


                    // All three type icons are cleared first because holders are reused. Without
                    // this, a row with one call would still show the second and third icons of a
                    // longer row bound to the same holder before.
                    callLogViewHolder.callType1.setImageDrawable(ContextCompat.getDrawable(context(), R.drawable.empty));
                    callLogViewHolder.callType2.setImageDrawable(ContextCompat.getDrawable(context(), R.drawable.empty));
                    callLogViewHolder.callType3.setImageDrawable(ContextCompat.getDrawable(context(), R.drawable.empty));
                    List<Integer> callTypeList = menuItem.getCallTypeList();
                    // At most three types are drawn, taken in list order, which is newest first. A
                    // row of five calls shows only its three most recent types.
                    if (callTypeList.size() > 0) drawCallType(callTypeList.get(0), callLogViewHolder.callType1);
                    if (callTypeList.size() > 1) drawCallType(callTypeList.get(1), callLogViewHolder.callType2);
                    if (callTypeList.size() > 2) drawCallType(callTypeList.get(2), callLogViewHolder.callType3);

                    // Hidden by default so a reused holder does not keep an earlier row's SIM
                    // icon. It is shown only for slot values 0 to 2.
                    callLogViewHolder.sim.setVisibility(View.GONE);
                    Drawable simIcon;
                    int simIconType = menuItem.getSimIconType();
                    switch (simIconType){
                        case 0:
                        case 1:
                        case 2:
                            simIcon = getSimIcon(simIconType);
                            callLogViewHolder.sim.setVisibility(View.VISIBLE);
                            callLogViewHolder.sim.setImageDrawable(simIcon);
                            break;
                    }
                    // A grouped row shows its size in brackets, so a run of three calls shows "
                    // (3)". A single call shows nothing.
                    if (menuItem.getCount() != 1) {
                        callLogViewHolder.count.setText(" (" + String.valueOf(menuItem.getCount()) + ")");
                    } else {
                        callLogViewHolder.count.setText("");
                    }

                    callLogViewHolder.name.setText(menuItem.getName());
                    callLogViewHolder.number.setText(menuItem.getNumber());
                    String numberType = menuItem.getNumberType();
                    callLogViewHolder.numberType.setText(numberType);
                    // The comma is added after the time only when a number label follows, so a row
                    // with no label shows the time alone.
                    callLogViewHolder.date.setText(menuItem.getTime() + ((numberType.equals("")) ? "" : ", "));

                    String carrier = menuItem.getCarrier();
                    callLogViewHolder.carrier.setText(carrier);
                    // The carrier text is mapped to an icon resource. When there is no match, the
                    // empty drawable is swapped for the empty_icon placeholder.
                    int icon = Functions.returnIconCarrier(carrier, context());
                    if (icon == R.drawable.empty) icon = R.drawable.empty_icon;
                    callLogViewHolder.icon.setImageResource(icon);

                    callLogViewHolder.blist.setImageDrawable(new IconicsDrawable(context())
                            .icon(GoogleMaterial.Icon.gmd_perm_data_setting)
                            .color(Functions.getThemeColor(context(), false))
                            .sizeDp(Functions.DP_PHONE));
                    // A new listener is set on each bind so that it captures this row's number and
                    // not a number left from an earlier use of the holder.
                    callLogViewHolder.blist.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Functions.show_menu(menuItem.getNumber(), v, context());
                        }
                    });

                    // Rows whose lookup set the merged flag get the extra icon and have fake_view
                    // shown; all other rows clear both, which again matters for reused holders.
                    if (menuItem.getIsMergedNumber()){
                        callLogViewHolder.spy.setImageDrawable(new IconicsDrawable(context())
                                .icon(FontAwesome.Icon.faw_user_secret)
                                .color(Functions.getThemeColor(context(), false))
                                .sizeDp(Functions.DP_SPY_SIZE));
                        callLogViewHolder.fake_view.setVisibility(View.VISIBLE);
                    } else {
                        callLogViewHolder.spy.setImageDrawable(ContextCompat.getDrawable(context(), R.drawable.empty));
                        callLogViewHolder.fake_view.setVisibility(View.GONE);
                    }
                    break;

            }
        }

        private class NativeExpressAdViewHolder extends RecyclerView.ViewHolder {
            NativeExpressAdViewHolder(View view) {
                super(view);
            }
        }

        /**
         * The whole row view is the click target. The position is read when the row is tapped, not
         * when it is bound.
         */
        private class CallLogViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            CardView cardItemLayout;
            ImageView icon, spy, sim, callType1, callType2, callType3;
            View fake_view;
            TextView name, number, date, carrier, numberType, count;
            ImageButton blist;

            CallLogViewHolder(View view) {
                super(view);
                view.setOnClickListener(this);
                cardItemLayout = view.findViewById(R.id.cardlist_item_call_log);
                blist = view.findViewById(R.id.button_add_to_black_list);
                callType1 = view.findViewById(R.id.type_call_new1);
                callType2 = view.findViewById(R.id.type_call_new2);
                callType3 = view.findViewById(R.id.type_call_new3);
                icon = view.findViewById(R.id.icon_carrier_call_log);
                sim = view.findViewById(R.id.call_log_sim);
                name = view.findViewById(R.id.cached_name_call_new);
                number = view.findViewById(R.id.phone_calls_new);
                numberType = view.findViewById(R.id.numberType);
                date = view.findViewById(R.id.date_call_new);
                carrier = view.findViewById(R.id.tv_info_call_log);
                spy = view.findViewById(R.id.ab_spy);
                fake_view = view.findViewById(R.id.ab_fake_view);
                count = view.findViewById(R.id.calls_count);


            }

            @Override
            public void onClick(View view) {
                // Only checks whether calling is allowed. Without that permission a tap does
                // nothing; it never asks for it.
                if (permissionHelper.isPermissionGranted(Manifest.permission.CALL_PHONE)) {
                    // getAdapterPosition gives the row's current index. The cast holds because
                    // only call-row holders have this listener.
                    final String number = ((ItemCallLog) mRecyclerViewItems.get(this.getAdapterPosition())).getNumber();
                    Snackbar.make(cardItemLayout, number, Snackbar.LENGTH_LONG)
                            .setAction(context().getString(R.string.call), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_CALL);
                                    // ACTION_CALL with a tel: URI starts the call directly, with
                                    // no dialer screen to confirm it first. The number shown in
                                    // the row is used unchanged.
                                    intent.setData(Uri.parse("tel:" + number));
                                    context().startActivity(intent);
                                }
                            }).setActionTextColor(Color.WHITE).show();
                }
            }

        }
    }

    /**
     * Runs the whole load. In the background it reads SIM data, then the call log; on the UI
     * thread it locks orientation, shows progress and finally attaches the adapter. As an inner
     * class it reads and writes the activity's list, preferences and recycler view directly.
     */
    @SuppressLint("StaticFieldLeak")
    private class loadCallLog extends AsyncTask <Void, Integer, Void>{
        /**
         * Created in onPreExecute before doInBackground starts, so the background step can set its
         * maximum and the updates can move it.
         */
        private ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Void... params) {
            // Both caches last for one load only. arrMapNames maps a normalized number to a
            // contact name; numbersInfo maps the raw number string to its carrier result.
            Map<String, Object> arrMapNames = new HashMap<> ();
            Map<String, NumberInfo> numbersInfo = new HashMap<> ();
            List<Functions.SimInfo> SIMCARDSList = new ArrayList<> ();
            List<String> subscriptionIds = new ArrayList<> ();
            // Progress counter that publishProgress reports. With a limit set it counts rows; with
            // no limit it counts calls, so it matches the maximum set below either way.
            int num = 0;
            final Uri URICALLLOG = CallLog.Calls.CONTENT_URI;
            Cursor cursor = null;
            String number, result, carrier, sorted = CallLog.Calls.DATE + " DESC";
            int limit;

            // SubscriptionManager is queried only from API 22. Any exception, including a null
            // subscription list, leaves SIMCARDSList and subscriptionIds as far as they got,
            // possibly empty.
            if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
                try {
                    List<SubscriptionInfo> simInfoList = SubscriptionManager.from(context()).getActiveSubscriptionInfoList();
                    int simCount = simInfoList.size();
                    for (int i = 0; i < simCount; i++) {
                        String simID = simInfoList.get(i).getIccId();
                        SIMCARDSList.add(new Functions.SimInfo(i, simID));
                    }

                    // Subscription ids are collected from the log only when more than one SIM is
                    // active. They are distinct, in ascending order, and also stop early if the
                    // task is cancelled.
                    if (SIMCARDSList.size() > 1){
                        Cursor cursorSimCounts = null;
                        try {
                            cursorSimCounts = getContentResolver().query(URICALLLOG, new String[] { "subscription_id" }, "subscription_id IS NOT NULL", null, "subscription_id ASC");
                            if (cursorSimCounts != null) {
                                while (cursorSimCounts.moveToNext() && !isCancelled()) {
                                    String simId = cursorSimCounts.getString(cursorSimCounts.getColumnIndex("subscription_id"));

                                    // An id is added only once. A one-character id is kept only if
                                    // it is a digit, so "1" is kept and "a" is dropped, while any
                                    // longer id is kept.
                                    if (!subscriptionIds.contains(simId) && (simId.length() != 1 || simId.matches("[0-9]+"))) {
                                        subscriptionIds.add(simId);
                                    }
                                }
                            }
                        } finally {
                            if (cursorSimCounts != null) {
                                cursorSimCounts.close();
                            }
                        }
                    }
                } catch (Exception ignored) {
                }

            }

            // Map from a number, as a long made only of digits, to its label. When it is null,
            // every row gets an empty label.
            final LongSparseArray<ClassNumberTypes> longSparse = Functions.getNumbersType(context());
            try {
                // Read once per load, so a limit change during the load applies only to the next
                // one.
                limit = prefs.getInt(COUNT_CALL_LOG, 50);
                cursor = getContentResolver().query(
                        URICALLLOG, null,
                        null, null, sorted);

                if (cursor != null) {
                    // With no limit the bar runs to the number of log entries. Otherwise it runs
                    // to the row limit, which matches num counting rows in that case.
                    if (limit == 0) {
                        progressDialog.setMax(cursor.getCount());
                    } else {
                        progressDialog.setMax(limit);
                    }
                    ItemCallLog menuItem = null;
                    int count = 1;
                    // Stops at the end of the log, on cancel, or once the list holds limit rows.
                    // With a limit of 25, the scan stops as soon as the 25th row exists, so later
                    // calls that would have merged into that row are not read.
                    while (cursor.moveToNext() && !isCancelled() && !(limit != 0 && mRecyclerViewItems.size() >= limit)) {
                        // The item built from the previous call. The merge check below compares
                        // against it, not against an older row.
                        ItemCallLog prevMenuItem = menuItem;
                        number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                        // Missing or empty numbers all get the same localized private label, so
                        // private calls that follow one another merge into one row.
                        if (number == null || number.equals("")) {
                            number = getString(R.string.private_number);
                        }
                        String callType = cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE));
                        long dateLong = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                        Date callDate = (new Date(dateLong));
                        String date;
                        // Today's calls show only the time, other calls in the current calendar
                        // week show the day name, and older calls show the date.
                        if (DateUtils.isToday(dateLong)) {
                            date = Functions.onlyTimeFormat.format(callDate);
                        }else if (isDateInCurrentWeek(callDate)){
                            date = Functions.onlyNameOfDayFormat.format(callDate);
                        }else{
                            date = Functions.onlyDateFormat.format(callDate);
                        }
                        // The SIM slot for this entry comes from the active-SIM list and the ids
                        // collected above; rows only draw an icon for 0, 1 or 2.
                        int simIconType = Functions.getSimSlotNumber(SIMCARDSList, cursor, subscriptionIds);
                        // The normalized form is used for the label and name lookups. The raw
                        // number stays the one used for display, grouping and the carrier cache.
                        result = Functions.normalizeNumber(number);
                        String numberTypes = "";
                        if (longSparse != null) {
                            // Only digits are kept before the lookup, so "+1 555-0100" becomes
                            // 15550100. Anything that isLong rejects gets no label.
                            String number_clear = result.replaceAll("[^0-9]", "");
                            if (Functions.isLong(number_clear)) {
                                ClassNumberTypes classNumberTypes = longSparse.get(Long.parseLong(number_clear));
                                if (classNumberTypes != null) {
                                    numberTypes = classNumberTypes.getLabel();
                                }
                            }
                        }
                        String name;
                        // Names are cached by the normalized number, so each number reaches the
                        // contacts lookup only once. The "NO_CONTACT_INFORMATION" result is stored
                        // as "", which also stops later lookups for that number.
                        if (arrMapNames.get(result) != null) {
                            name = arrMapNames.get(result).toString();
                        } else {
                            name = Functions.getContactName(result, context());
                            if (name.equals("NO_CONTACT_INFORMATION")) {
                                name = "";
                            }
                            arrMapNames.put(result, name);
                        }

                        // The country prefix is applied only to numbers without "+", and after the
                        // name lookup. On API 21 and later it uses the country ISO stored with
                        // this call; before that it uses the current network country.
                        if (!result.startsWith("+")) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                String concutry = cursor.getString(cursor.getColumnIndex(CallLog.Calls.COUNTRY_ISO));
                                result = Functions.normalizeNumberUsingIso(result, concutry);
                            } else {
                                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                String countryCode = tm.getNetworkCountryIso();
                                result = Functions.normalizeNumberUsingIso(result, countryCode);
                            }
                        }

                        // Both short-number settings are read again for every call and passed to
                        // Functions.CheckShortNumber together with the number.
                        Boolean show_short_numbers = prefs.getBoolean("show_short_numbers", false);
                        result = Functions.CheckShortNumber(
                                result,
                                show_short_numbers,
                                prefs.getString("region_code", ""));

                        boolean isMerged;
                        // Keyed by the raw number, so two spellings of the same number are looked
                        // up separately.
                        if (numbersInfo.get(number) != null){
                            NumberInfo numberInfo = numbersInfo.get(number);
                            carrier = numberInfo.getCarrier();
                            isMerged = numberInfo.getIsMerged();
                        } else {
                            Map<String, Object> map = new HashMap<>();
                            map.put("NUMBER", result);
                            map.put("CONTEXT", context());
                            // The lookup runs on its own thread, but join blocks right away, so
                            // lookups still happen one after another on this background thread. An
                            // interrupted join is ignored, and the result is read anyway.
                            ThreadGetDataByNumber threadGetData = new ThreadGetDataByNumber(map);
                            threadGetData.start();
                            try {
                                threadGetData.join();
                            } catch (InterruptedException ignored) {}

                            map = threadGetData.getData();
                            // replace removes every occurrence of "\r\n " in the text, not only
                            // the one at the end that the check looks for.
                            carrier = map.get("NumberInfo").toString();
                            if (carrier.endsWith("\r\n ")) carrier = carrier.replace("\r\n ", "");
                            // Merged only when MNP_DB is present and its value is 1; a missing
                            // entry gives false.
                            isMerged =
                                    map.get("MNP_DB") != null &&
                                            Integer.valueOf(map.get("MNP_DB").toString()) == 1;
                            numbersInfo.put(number, new NumberInfo(carrier, isMerged));
                        }
                        // A type that does not parse leaves the list empty, so that call adds no
                        // icon to its row.
                        List<Integer> callTypeList = new ArrayList<>();
                        try {
                            callTypeList.add(Integer.parseInt(callType));
                        } catch (NumberFormatException ignored) {}
                        menuItem = new ItemCallLog(carrier, number, name, numberTypes, date, isMerged, callTypeList, simIconType, 1);

                        // The first call always opens a row and resets the run count.
                        if (prevMenuItem == null) {
                            mRecyclerViewItems.add(menuItem);
                            count = 1;
                        } else {
                            // Consecutive calls of the same number on the same SIM are grouped into one item
                            if (prevMenuItem.getNumber().equals(menuItem.getNumber()) && prevMenuItem.getSimIconType() == menuItem.getSimIconType()){
                                count += 1;
                                // The row being extended is always the last one added, since
                                // merging only happens with the call just before.
                                ItemCallLog lastItem = (ItemCallLog) mRecyclerViewItems.get(mRecyclerViewItems.size()-1);
                                // The label is overwritten with this call's label, so the row
                                // shows the label of its oldest call.
                                lastItem.setNumberType(numberTypes);
                                lastItem.setCount(count);
                                List<Integer> prevCallTypeList = lastItem.getCallTypeList();
                                // The type is appended in place, so the list keeps growing past
                                // three even though only three icons are drawn.
                                if (menuItem.getCallTypeList().size() != 0){
                                    prevCallTypeList.add(menuItem.getCallTypeList().get(0));
                                }
                                lastItem.setCallTypeList(prevCallTypeList);
                                // With a limit set, a merged call undoes the increment below, so
                                // progress counts rows. For example, calls A, A, B give num 1, 1,
                                // 2. With no limit every call counts, which matches a maximum
                                // equal to the log size.
                                if (limit != 0){
                                    num -= 1;
                                }
                            } else {
                                mRecyclerViewItems.add(menuItem);
                                count = 1;
                            }
                        }

                        num += 1;
                        publishProgress(num);
                    }
                }
            } finally {
                // The log cursor is closed whether the loop ends normally, on cancel or by an
                // exception.
                if (cursor != null) {
                    cursor.close();
                }
            }

            return null;
        }

        /**
         * A dialog still showing is dismissed first so that only one stays on screen. The dialog
         * cannot be cancelled by back, so its Cancel button is the only way to stop the load.
         */
        void show_progress_dialog(String title, String msg){
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(context());
            // Keeps the screen on while the dialog is showing, so a long load is not cut off by
            // the screen timing out.
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(title);
            progressDialog.setMessage(msg);
            progressDialog.setProgress(0);
            progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // cancel(true) marks the task as cancelled, which the loop checks, and
                            // interrupts the worker thread. onCancelled then runs instead of
                            // onPostExecute.
                            loadCallLog.this.cancel(true);
                        }
                    });
            progressDialog.show();
        }

        @Override
        protected void onPreExecute() {
            // Locks the current orientation, allowing only its sensor flip, until onPostExecute or
            // onCancelled sets it back to unspecified.
            if (getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
            show_progress_dialog(getString(R.string.wait), getString(R.string.data_loading));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            setRequestedOrientation(SCREEN_ORIENTATION_UNSPECIFIED);
            if (progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            // Ads are inserted into the finished list first, and only then is the adapter created.
            // The positions used here are the same constants getItemViewType uses to find ads.
            AdUtil.addNativeExpressAds(context(), START_AD_POSITION, ITEMS_PER_AD, mRecyclerViewItems, recyclerView);
            // Attach the adapter to the recycler view.
            SimpleRecyclerCallLogAdapter mSimpleRecyclerCallLogAdapter =
                    new SimpleRecyclerCallLogAdapter(mRecyclerViewItems);
            recyclerView.setAdapter(mSimpleRecyclerCallLogAdapter);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread with the latest num sent by publishProgress.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onCancelled() {
            // After a cancel no adapter is attached, because onPostExecute does not run, so the
            // list view stays empty even though rows may already have been loaded.
            setRequestedOrientation(SCREEN_ORIENTATION_UNSPECIFIED);
            Toast.makeText(context(), getString(R.string.operation_aborted), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Compares WEEK_OF_YEAR and YEAR from the default Calendar, so where a week starts follows the
     * device locale's rules.
     */
    public static boolean isDateInCurrentWeek(Date date) {
        Calendar calendar = Calendar.getInstance();
        int currentWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        int currentYear = calendar.get(Calendar.YEAR);
        Calendar targetCalendar = Calendar.getInstance();
        targetCalendar.setTime(date);
        int targetWeek = targetCalendar.get(Calendar.WEEK_OF_YEAR);
        int targetYear = targetCalendar.get(Calendar.YEAR);

        return currentWeek == targetWeek && currentYear == targetYear;
    }

    /**
     * Clearing the list and removing the adapter before starting means no adapter reads the list
     * while the background task writes to it. Each call starts a new task.
     */
    private void FillCallLogListView() {
        mRecyclerViewItems.clear();
        recyclerView.setAdapter(null);
        new loadCallLog().execute();
    }

    /**
     * Returns the activity itself, so inner classes can use it as a Context where this would mean
     * the inner object.
     */
    private Context context(){
        return this;
    }
}
