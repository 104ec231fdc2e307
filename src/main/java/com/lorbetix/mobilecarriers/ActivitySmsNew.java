/*
 * Lists incoming SMS messages with each sender's contact name, carrier and a mark for numbers
 * flagged as merged, with native ads mixed in. onCreate asks for READ_SMS through
 * PermissionHelper; the callbacks that report access call fillSmsListview, and a refusal closes
 * the activity. fillSmsListview empties the shared mRecyclerViewItems list and runs prepareSms,
 * which reads the inbox on a worker thread, resolves names and carriers through per-number caches
 * and appends ItemSmsLog rows. onPostExecute then adds ads to that list and attaches
 * SimpleRecyclerSMSAdapter over it. The message limit is stored under COUNT_SMS_LOG and changed
 * from the options menu.
 */
package com.lorbetix.mobilecarriers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fastaccess.permission.base.PermissionHelper;
import com.fastaccess.permission.base.callback.OnPermissionCallback;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivitySmsNew extends AppCompatActivity implements OnPermissionCallback {

    RecyclerView recyclerView;
    SimpleRecyclerSMSAdapter adapter;
    SharedPreferences prefs;
    ActionBar action;
    PermissionHelper permissionHelper;

    /**
     * The number of list items between native ads.
     */
    static final int ITEMS_PER_AD = 25;
    /**
     * The first native ad position in the list.
     */
    static final int START_AD_POSITION = 4;
    /**
     * Compared against the permission names the helper callbacks report, to decide which request
     * they answer.
     */
    final String PERMISSION_READ_SMS = android.Manifest.permission.READ_SMS;
    /**
     * Preference key for the message limit; the menu stores 25, 50, 100, or 0 meaning no limit,
     * and reads default to 50.
     */
    final String COUNT_SMS_LOG = "COUNT_SMS_LOG";
    /**
     * The {@link ArrayList} that holds the SMS items and native express ads.
     */
    private List<Object> mRecyclerViewItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(Functions.getMyTheme(this));
        setContentView(R.layout.activity_sms_new);


        Toolbar toolbar = findViewById(R.id.quickreturn_toolbar_sms);

        // The "theme" flag lives in a separate private preference file named "PREFERENCE", not in
        // the default preferences held by prefs; when it is false the toolbar's overflow popup
        // uses the light style.
        boolean theme = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("theme", false);

        if (!theme) {
            toolbar.setPopupTheme(R.style.PopupMenuLight);
        }

        setSupportActionBar(toolbar);

        action = getSupportActionBar();
        if (action != null) {
            action.setDisplayHomeAsUpEnabled(true);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);


        recyclerView = findViewById(R.id.quickreturn_list_sms);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //Добавляем в вид рецикла разделитель элементов
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        // The answer arrives through this class's OnPermissionCallback methods, which is where
        // loading starts; onCreate itself reads nothing from the inbox.
        permissionHelper = PermissionHelper.getInstance(this);
        permissionHelper.setForceAccepting(false).request(PERMISSION_READ_SMS);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        menu.findItem(R.id.settings_sms)
                .setIcon(new IconicsDrawable(this)
                                 .icon(GoogleMaterial.Icon.gmd_settings)
                                 .color(Color.WHITE)
                                 .sizeDp(Functions.DP_IN_ACTION_BAR));

        MenuItem mi;
        // Checks the menu item matching the stored limit; a stored value other than 0, 25, 50 or
        // 100 leaves all four unchecked, and a missing key checks count_50.
        int current_count_state = prefs.getInt(COUNT_SMS_LOG, 50);
        switch (current_count_state) {
            case 0: //ALL
                mi = menu.findItem(R.id.count_all);
                if (!mi.isChecked()) {
                    mi.setChecked(true);
                }
                break;
            case 25:
                mi = menu.findItem(R.id.count_25);
                if (!mi.isChecked()) {
                    mi.setChecked(true);
                }
                break;
            case 50:
                mi = menu.findItem(R.id.count_50);
                if (!mi.isChecked()) {
                    mi.setChecked(true);
                }
                break;
            case 100:
                mi = menu.findItem(R.id.count_100);
                if (!mi.isChecked()) {
                    mi.setChecked(true);
                }
                break;
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sms, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // -1 means no reload: it stays -1 for an already checked limit item and for unrelated
        // items, and Home returns before the reload check.
        int count = -1;
        switch (id) {
            case R.id.count_50:
                if (!item.isChecked()) {
                    count = 50;
                    item.setChecked(true);
                }
                break;
            case R.id.count_100:
                if (!item.isChecked()) {
                    count = 100;
                    item.setChecked(true);
                }
                break;
            case R.id.count_all:
                if (!item.isChecked()) {
                    count = 0;
                    item.setChecked(true);
                }
                break;
            case R.id.count_25:
                if (!item.isChecked()) {
                    count = 25;
                    item.setChecked(true);
                }
                break;
            case android.R.id.home:
                supportFinishAfterTransition();
                return true;

            default:
                break;
        }
        //проверка на то, что пользователь несколько раз подряд выбирает один и тот же пункт меню не заставляем перечитывать данные
        if (count != -1 && count != prefs.getInt(COUNT_SMS_LOG, 50)) {
            // The new limit is saved before the reload because prepareSms reads COUNT_SMS_LOG from
            // prefs when it runs; e.g. choosing count_100 after 50 stores 100 and the next load
            // stops after 100 accepted rows.
            prefs.edit().putInt(COUNT_SMS_LOG, count).apply();
            fillSmsListview();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both this and the permission result are handed to PermissionHelper, which turns them
        // into the OnPermissionCallback calls below.
        permissionHelper.onActivityForResult(requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void onPermissionGranted(@NonNull String[] permissions) {
        // Only the first name is checked, matching the single permission requested in onCreate.
        if (permissions[0].equals(PERMISSION_READ_SMS))
            fillSmsListview();

    }

    @Override
    public void onPermissionPreGranted(@NonNull String permissionsName) {
        if (permissionsName.equals(PERMISSION_READ_SMS)) {
            fillSmsListview();
        }
    }

    @Override
    public void onPermissionDeclined(@NonNull String[] permissionsName) {
        // The toast shows for any declined request, but the activity closes only when READ_SMS is
        // the first declined name, since the list cannot load without it.
        Toast.makeText(context(), getString(R.string.access_message_for_continue), Toast.LENGTH_SHORT).show();
        if (permissionsName[0].equals(PERMISSION_READ_SMS))
            finish();
    }

    @Override
    public void onPermissionNeedExplanation(@NonNull String permission) {

        int explanation = -1;
        // The case label is tested first and equals then confirms the name, so explanation becomes
        // 0 only for READ_SMS; any other permission gets no dialog and no follow-up request.
        switch (permission.hashCode()) {
            case -2062386608:
                if (permission.equals(PERMISSION_READ_SMS))
                    explanation = 0;
                break;
        }


        if (explanation == 0) {
            showAlertDialog(getString(R.string.access_message), getString(R.string.access_message_for_continue), permission, false);
        }
    }

    @Override
    public void onPermissionReallyDeclined(@NonNull String permission) {

        // Reached when the user has refused for good; pressing OK in this dialog finishes the
        // activity.
        String title = getString(R.string.no_access);

        if (permission.equals(PERMISSION_READ_SMS)) {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(getString(R.string.access_message_from_settings))
                    .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).create()
                    .show();
        }

    }

    /**
     * Non-cancelable, so the user must press OK; with toSetting false that press calls
     * requestAfterExplanation to ask again, with toSetting true it only closes the dialog. The one
     * caller here passes false.
     */
    private void showAlertDialog(String title, String message, final String permission, final boolean toSetting) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!toSetting) {
                            permissionHelper.requestAfterExplanation(permission);
                        }
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onNoPermissionNeeded() {
        // Called when the platform has no runtime permission to grant, so the inbox is read
        // directly.
        fillSmsListview();
    }

    private void fillSmsListview() {
        if (!mRecyclerViewItems.isEmpty()) //Если не пустой очищаем
            mRecyclerViewItems.clear();
        // Detaching the adapter first stops the RecyclerView from drawing rows from the list while
        // prepareSms refills it on a worker thread; a new adapter is attached in onPostExecute.
        recyclerView.setAdapter(null);
        // A new task object each time, since an AsyncTask instance can be executed only once.
        new prepareSms().execute();
    }

    /**
     * Immutable row for one message: carrier text, number, contact name (empty when unknown),
     * message body, formatted date, and whether the number was flagged as merged.
     */
    private class ItemSmsLog {

        private final String carrier, number, name, text, time;
        private final boolean isMergedNumber;

        ItemSmsLog(String carrier, String number, String name, String text, String time, boolean isMergedNumber) {
            this.carrier = carrier;
            this.number = number;
            this.name = name;
            this.text = text;
            this.time = time;
            this.isMergedNumber = isMergedNumber;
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

        public String getText() {
            return text;
        }

        public String getTime() {
            return time;
        }

        boolean getIsMergedNumber() {
            return isMergedNumber;
        }
    }
    /**
     * Cached result of one carrier lookup, so a sender seen again in the same load reuses it
     * instead of starting another lookup thread.
     */
    private class NumberInfo {

        private final String carrier;
        private final boolean isMerged;

        NumberInfo(String carrier, boolean isMerged) {
            this.carrier = carrier;
            this.isMerged = isMerged;
        }


        public String getCarrier() {
            return carrier;
        }

        public boolean getIsMerged() {
            return isMerged;
        }
    }
    /**
     * Returns the activity itself, for use inside inner classes where this would mean the inner
     * object.
     */
    private Context context() {
        return this;
    }
    private class prepareSms extends AsyncTask<Void, Integer, Void> {

        /**
         * Created in onPreExecute and advanced from onProgressUpdate; its maximum is the total
         * inbox row count, though the loop may stop earlier.
         */
        private ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Void... params) {

            // Both caches live for one run: contact names are keyed by the address as read,
            // carrier results by the normalized number.
            Map<String, String> tempMapForContacts = new HashMap<>();
            Map<String, NumberInfo> tempMapForNumbers = new HashMap<>();

            Uri inboxURI = Uri.parse("content://sms/inbox");

            Cursor c = null;
            try {// Читаем сообщения пользователя из папки Входящие
                // 0 means no limit; any positive value caps how many accepted rows are added.
                int count_sms = prefs.getInt(COUNT_SMS_LOG, 50);
                String columns[] = {"_id", "address", "date", "body"};
                // Rows come newest first, so a limit keeps the most recent messages.
                c = getContentResolver().query(inboxURI, columns, null, null, "date DESC");
                if (c != null) {
                    progressDialog.setMax(c.getCount());

                    int i = 0;
                    // The loop ends at the end of the cursor, when Cancel was pressed, or once i
                    // reaches the limit; i counts only rows that pass the length check, so skipped
                    // addresses do not use up the limit.
                    while (c.moveToNext() &&
                            !isCancelled() &&
                            (count_sms == 0 || i < count_sms)) {
                        // For every SMS message in the loop, extract the information we need with the following listed lines
                        String num = c.getString(c.getColumnIndex("address"));

                        // Keeps addresses with at least six digit or dot characters after
                        // everything else is dropped; e.g. "+7 (912) 345" keeps "7912345" (7
                        // characters) and is listed, while "900" or an alphabetic sender name
                        // yields fewer than six and is skipped.
                        if ((num != null) &&
                                (num.replaceAll("[^\\d.]", "").length() >= 6)) {

                            String datestring = c.getString(c.getColumnIndex("date"));
                            String msg = c.getString(c.getColumnIndex("body"));
                            // The date column holds epoch milliseconds as text, parsed to a long
                            // before formatting with Functions.FulldateFormat.
                            Date date = new Date(Long.valueOf(datestring));
                            String fulldate = Functions.FulldateFormat.format(date);

                            String carrier;
                            String contact_name;

                            //Ищем контакт в списке контактов
                            if (tempMapForContacts.get(num) != null) {
                                contact_name = tempMapForContacts.get(num);
                            } else {
                                contact_name = Functions.getContactName(num, context());
                                // The marker string from getContactName becomes "" so the adapter
                                // shows the unknown-name text.
                                if (contact_name.equals("NO_CONTACT_INFORMATION")) {
                                    contact_name = "";
                                }
                                tempMapForContacts.put(num, contact_name);
                            }

                            boolean isMerged;

                            if (tempMapForNumbers.get(num) != null) {
                                NumberInfo ni = tempMapForNumbers.get(num);
                                carrier = ni.getCarrier();
                                isMerged = ni.getIsMerged();
                            } else { //Узнаем кому принадлежит номер
                                Map<String, Object> inputData = new HashMap<>();
                                // From here on the row shows the value returned by
                                // Functions.normalizeNumber rather than the raw address.
                                num = Functions.normalizeNumber(num);

                                inputData.put("NUMBER", num);
                                inputData.put("CONTEXT", context());

                                // The lookup thread is started and joined at once, so this worker
                                // waits for each result and rows keep inbox order.
                                ThreadGetDataByNumber threadGetData = new ThreadGetDataByNumber(inputData);
                                threadGetData.start();
                                try {
                                    threadGetData.join();//ожидание завершения потока
                                } catch (InterruptedException e) {
                                }
                                Map<String, Object> outData = threadGetData.getData();

                                // A trailing "\r\n " is removed from the carrier text before it is
                                // cached and shown.
                                carrier = outData.get("NumberInfo").toString();
                                if (carrier.endsWith("\r\n ")) {
                                    carrier = carrier.replace("\r\n ", "");
                                }
                                //This number has been merged?
                                if (outData.get("MNP_DB") != null &&
                                        Integer.valueOf(outData.get("MNP_DB").toString()) == 1) {
                                    isMerged = true;
                                } else {
                                    isMerged = false;
                                }

                                tempMapForNumbers.put(num, new NumberInfo(carrier, isMerged));
                            }

                            ItemSmsLog item = new ItemSmsLog(carrier, num, contact_name, msg, fulldate, isMerged);
                            mRecyclerViewItems.add(item);

                            // Progress reports accepted rows, not the cursor position, so the bar
                            // may stop short of its maximum when rows are skipped or the limit
                            // ends the loop.
                            publishProgress(++i);
                        }
                    }
                }

            } finally {
                // Closed in finally so an exception or cancellation inside the loop still releases
                // the cursor.
                if (c != null) {
                    c.close();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            show_progress_dialog(getString(R.string.wait), getString(R.string.data_loading));

        }

        void show_progress_dialog(String title, String message) {
            // A dialog still showing from an earlier call is dismissed before the reference is
            // replaced.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            progressDialog = new ProgressDialog(ActivitySmsNew.this);
            // Keeps the screen on while a long inbox read is running.
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.setProgress(0);
            // cancel(true) asks the worker to stop; the loop also polls isCancelled on each row,
            // and by AsyncTask's rules onPostExecute is then skipped, so no adapter is attached
            // for that run.
            progressDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    cancel(true);
                }
            });
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            // Ads go into the same list the rows were added to, before the adapter wraps it, so
            // adapter positions include them.
            AdUtil.addNativeExpressAds(context(), START_AD_POSITION, ITEMS_PER_AD, mRecyclerViewItems, recyclerView);
            adapter = new SimpleRecyclerSMSAdapter(mRecyclerViewItems);
            recyclerView.setAdapter(adapter);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }
    }

    private class SimpleRecyclerSMSAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int MENU_ITEM_VIEW_TYPE = 0;
        private static final int AD_VIEW_TYPE = 1;

        /**
         * The list of Native Express ads and SMS items.
         */
        private final List<Object> mRecyclerViewItems;

        /**
         * Provide a suitable constructor (depends on the kind of dataset)
         */
        SimpleRecyclerSMSAdapter(List<Object> recyclerViewItems) {
            this.mRecyclerViewItems = recyclerViewItems;
        }

        @Override
        public int getItemViewType(int position) {

            // Rows at START_AD_POSITION and every ITEMS_PER_AD after it are ads: with 4 and 25,
            // positions 4, 29 and 54 give (position - 4) % 25 == 0. Positions 0 to 3 give -4 to
            // -1, not 0, so they stay message rows.
            return (position - START_AD_POSITION) % ITEMS_PER_AD == 0 ? AD_VIEW_TYPE : MENU_ITEM_VIEW_TYPE;
        }


        @Override
        public int getItemCount() {
            return mRecyclerViewItems.size();
        }

        // Create new views
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            // The ad case falls into default, so any view type other than MENU_ITEM_VIEW_TYPE gets
            // the ad container.
            switch (viewType) {
                case AD_VIEW_TYPE:
                    // fall through
                default:
                    // Create a new mHolderView for ad.

                    View nativeExpressLayoutView =
                            LayoutInflater.from(parent.getContext())
                                    .inflate(R.layout.native_express_ad_container, parent, false);
                    return new NativeExpressAdViewHolder(nativeExpressLayoutView);

                case MENU_ITEM_VIEW_TYPE:
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerlist_item_sms, parent, false);
                    //Выбор класса ViewHolder'a манипулировать данными
                    return new SmsViewHolder(v);
            }
        }

        Object getItem(int position) {
            return mRecyclerViewItems.get(position);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Get element from your dataset at this position and replace the contents of the view
            // with that element
            switch (getItemViewType(position)) {
                case AD_VIEW_TYPE:
                    // fall through
                default:
                    NativeExpressAdViewHolder nativeExpressHolder =
                            (NativeExpressAdViewHolder) holder;
                    ViewGroup adCardView = (ViewGroup) nativeExpressHolder.itemView;


                    // A recycled holder may still hold the ad view from an earlier position, so it
                    // is emptied before this position's ad is added.
                    if (adCardView.getChildCount() > 0) {
                        adCardView.removeAllViews();
                    }

                    // Add the Native Express ad to the native express ad view.
                    adCardView.addView(AdUtil.getNativeExpressAdView(mRecyclerViewItems.get(position)));
                    break;
                case MENU_ITEM_VIEW_TYPE:
                    SmsViewHolder menuItemHolder = (SmsViewHolder) holder;
                    ItemSmsLog data = (ItemSmsLog) mRecyclerViewItems.get(position);
                    menuItemHolder.date.setText(data.getTime());
                    menuItemHolder.text.setText(data.getText());

                    String name = data.getName(); //Пытаемся найти в списке контактов
                    menuItemHolder.number.setText(data.getNumber());
                    // An empty name, set when no contact matched, shows the neizvestno string
                    // instead.
                    if (name == null || name.isEmpty()) {
                        menuItemHolder.name.setText(getString(R.string.neizvestno));
                    } else {
                        menuItemHolder.name.setText(name);
                    }

                    String carrier = data.getCarrier();
                    menuItemHolder.carrier.setText(carrier);


                    //Выбор иконки
                    menuItemHolder.icon.setImageResource(Functions.returnIconCarrier(carrier, context()));

                    //показываем картинку что номер продан
                    if (data.getIsMergedNumber()) {
                        // A merged number shows the user-secret icon tinted with the theme color
                        // and makes fake_view visible; the else branch sets an empty drawable and
                        // GONE so a recycled row does not keep an earlier row's mark.
                        menuItemHolder.spy.setImageDrawable(
                                new IconicsDrawable(context())
                                        .icon(FontAwesome.Icon.faw_user_secret)
                                        .color(Functions.getThemeColor(context(), false))
                                        .sizeDp(Functions.DP_SPY_SIZE));

                        menuItemHolder.fake_view.setVisibility(View.VISIBLE);
                    } else {
                        menuItemHolder.spy.setImageDrawable(ContextCompat.getDrawable(context(), R.drawable.empty));
                        menuItemHolder.fake_view.setVisibility(View.GONE);
                    }
                    break;
            }
        }


        private class NativeExpressAdViewHolder extends RecyclerView.ViewHolder {

            NativeExpressAdViewHolder(View view) {
                super(view);
            }
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one mHolderView per item, and
        // you provide access to all the mHolderView for a data item in a mHolderView holder
        class SmsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            CardView cardItemLayout;

            TextView
                    number,
                    name,
                    date,
                    text,
                    carrier;
            ImageView
                    icon,
                    spy;
            View fake_view;


            // Clicks on the item offer a call only when the phone state permission is granted
            SmsViewHolder(View vi) {
                super(vi);
                // Below Android M, or without READ_PHONE_STATE, no listener is set at all, so
                // tapping a row does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    vi.setOnClickListener(this);
                }


                //InitData
                cardItemLayout = vi.findViewById(R.id.cardlist_item_sms);
                number = vi.findViewById(R.id.sms_number_new);
                name = vi.findViewById(R.id.sms_name);
                date = vi.findViewById(R.id.sms_date_new);
                text = vi.findViewById(R.id.sms_text_new);
                carrier = vi.findViewById(R.id.tv_info_sms_log);
                icon = vi.findViewById(R.id.icon_carrier_sms_log);

                spy = vi.findViewById(R.id.ab_spy);
                fake_view = vi.findViewById(R.id.ab_fake_view);

            }

            @Override
            public void onClick(View v) {
                // The position is read at click time, so the number matches the row as currently
                // bound.
                int position = this.getAdapterPosition();
                final String tempDataNumberClick = ((ItemSmsLog) mRecyclerViewItems.get(position)).getNumber();

                Snackbar.make(cardItemLayout, tempDataNumberClick, Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.call), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // ACTION_CALL places the call directly rather than opening the
                                // dialer, using the number shown in the row.
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse("tel:" + tempDataNumberClick));
                                startActivity(callIntent);
                            }
                        })
                        .setActionTextColor(Color.WHITE)
                        .show();
            }
        }
    }


}
