/*
 * Keeps and shows a local list of phone numbers found to have moved to another carrier, and
 * refreshes it by checking numbers from the contacts or the call log against a remote bulk
 * service. A menu choice stores the source in KEY and asks PermissionHelper for access. Its
 * callbacks lead to startIntent, which starts checkForMigratedNumbers at once while free attempts
 * remain, or otherwise offers a rewarded ad whose reward starts the same task. The task sends
 * numbers in blocks of 256, compares each answer with the carrier from the local range table, and
 * moves each number between the migrated and unmigrated tables. Each change ends in
 * fillMnpListView, whose loadMnpNumbers task rebuilds the shared item list, adds ads and attaches
 * SimpleRecyclerAdapter.
 */
package com.lorbetix.mobilecarriers;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.fastaccess.permission.base.PermissionHelper;
import com.fastaccess.permission.base.callback.OnPermissionCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ActivityCheckMnp extends AppCompatActivity implements OnPermissionCallback, RewardedVideoAdListener {

    /**
     * Permission names kept as fields so they can be passed to PermissionHelper, compared with the
     * names its callbacks return, and used as switch labels, which works because they are constant
     * strings.
     */
    final String PERMISSION_CALL_PHONE = Manifest.permission.CALL_PHONE;
    final String PERMISSION_READ_CALL_LOG = Manifest.permission.READ_CALL_LOG;
    final String PERMISSION_READ_CONTACTS = Manifest.permission.READ_CONTACTS;
    /**
     * One HTTP client shared by every instance of this screen and passed to performPostCall for
     * each bulk request, so connections can be reused across blocks.
     */
    private static OkHttpClient clientMedia24 = new OkHttpClient();
    RecyclerView recyclerView;
    RewardedVideoAd mAd;
    PermissionHelper permissionHelper;
    /**
     * Ad unit id chosen in onCreate and reused both for initialisation and for every later loadAd
     * call from the limit dialog.
     */
    String AdId;

    /**
     * Indeterminate dialog shown while a rewarded ad loads; it is created anew on each request and
     * closed by the load or failure callbacks.
     */
    private ProgressDialog adProgressDialog;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Backing list for the RecyclerView, shared by reference with SimpleRecyclerAdapter; it holds
     * ItemMnpLog rows and, after AdUtil runs, ad entries at fixed positions.
     */
    private List<Object> mRecyclerViewItems = new ArrayList<>();
    /**
     * Number of consecutive empty carrier lookups after which the task stops starting new
     * per-number lookups for the rest of its run.
     */
    private final int POROG = 5;
    /**
     * Permission chosen in start_check. It is static and is read later by onNoPermissionNeeded and
     * startCheckAfterAd to decide between contacts and call log, so start_check must run before
     * either of them.
     */
    private static String KEY;
    /**
     * Preferences file shared with the background task: free attempts, the service switch, carrier
     * mapping and request credentials are all read from it.
     */
    private static SharedPreferences sharedPref;
    /**
     * Guards the ad path so a check starts at most once per shown ad: cleared when an ad is about
     * to show, set by the first of onRewarded or onRewardedVideoAdLeftApplication to fire.
     */
    private static boolean isAdViewedCompletly = false;

    /**
     * Ad placement used twice: passed to AdUtil when ads are inserted and used by getItemViewType
     * to find them, so both must stay in step. Ads sit at 1, 26, 51 and so on.
     */
    static final int START_AD_POSITION = 1;
    static final int ITEMS_PER_AD = 25;

    /**
     * Sets up theme, rewarded ad, toolbar and list, then starts the first load of stored migrated
     * numbers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout is inflated with it.
        setTheme(Functions.getMyTheme(this));
        setContentView(R.layout.activity_check_numbers_new);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // In developer mode a fixed ad unit string is used; otherwise the id comes from string
        // resources.
        if(ActivityMainDrawer.DEVELOPER_MODE){
            AdId = "ca-app-pub-3940256099942544/5224354917";
        }else {
            AdId = getString(R.string.my_id_rewarded);
        }
        // The rewarded ad instance is created once per activity and this activity receives all its
        // callbacks; lifecycle calls are forwarded to it in onResume, onPause and onDestroy.
        MobileAds.initialize(this, AdId);
        mAd = MobileAds.getRewardedVideoAdInstance(this);
        mAd.setRewardedVideoAdListener(this);
        Toolbar toolbar = findViewById(R.id.quickreturn_toolbar_check_mnp);
        SharedPreferences preferences = this.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        // With the "theme" preference unset or false the toolbar popup gets the light menu style.
        boolean theme = preferences.getBoolean("theme", false);
        if(!theme) toolbar.setPopupTheme(R.style.PopupMenuLight);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.setTitle(getString(R.string.BDPN));
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // The static preference reference is refreshed on every creation so the task and
        // startIntent read the current file.
        sharedPref = this.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        recyclerView = findViewById(R.id.quickreturn_list_check_mnp);
        // Fixed size is allowed because item changes never resize the RecyclerView itself; the
        // list is swapped by replacing the adapter.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        permissionHelper = PermissionHelper.getInstance(this);
        // Fills the list from the local table right away; nothing is checked over the network
        // until the user picks a source.
        fillMnpListView();
    }

    /**
     * Inflates the screen menu and redraws its first item with a white delete icon sized for the
     * action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_check_mnp, menu);
        // The icon is set by index, so the delete action must stay the first item in the menu
        // resource.
        menu.getItem(0).setIcon(// del
                new IconicsDrawable(context())
                        .icon(GoogleMaterial.Icon.gmd_delete)
                        .color(Color.WHITE)
                        .sizeDp(Functions.DP_IN_ACTION_BAR)
        );
        return true;
    }

    /**
     * Home closes the screen, the two check items start the permission flow, the entered-number
     * item opens the search screen, and delete asks before clearing the table.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                supportFinishAfterTransition();
                return true;
            // Contacts and call log share one flow; only the permission name differs, and it later
            // decides which source the task reads.
            case R.id.check_address_book:
                start_check(PERMISSION_READ_CONTACTS);
                return true;
            case R.id.check_call_log:
                start_check(PERMISSION_READ_CALL_LOG);
                return true;
            case R.id.check_entered_number:
                startActivity(new Intent(context(), ActivitySearch.class));
                return true;
            // One listener serves both buttons of the confirmation dialog and tells them apart by
            // the button constant.
            case R.id.action_delete_mnp:
                DialogInterface.OnClickListener dialogWindow = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case Dialog.BUTTON_POSITIVE:
                                // Deletes every stored migrated row whose number is not 0, then
                                // reloads so the list shows the empty table.
                                getContentResolver().delete(CarriersDescriptor.def.CONTENT_URI_MNP, "[number] != 0", null);
                                fillMnpListView();
                                Toast.makeText(context(), getString(R.string.completed), Toast.LENGTH_SHORT).show();
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                Toast.makeText(context(), getString(R.string.canceled), Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                };
                new AlertDialog.Builder(context())
                        .setMessage(getString(R.string.clear_bdpn))
                        .setPositiveButton(getString(R.string.yes), dialogWindow)
                        .setNegativeButton(getString(R.string.cancel), dialogWindow)
                        .show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    //проверка
    private void start_check(String permission){
        // Stored before the request because some PermissionHelper callbacks, such as
        // onNoPermissionNeeded, carry no permission name.
        KEY = permission;
        // With forced accepting off, a refusal ends in onPermissionDeclined or
        // onPermissionReallyDeclined rather than being asked again right away.
        permissionHelper.setForceAccepting(false).request(permission);
    }
    //заполнение MNP списка
    private void fillMnpListView(){
        // The list is emptied and the adapter detached before the background load refills the same
        // list, so the RecyclerView never reads it while it is being filled.
        mRecyclerViewItems.clear();
        recyclerView.setAdapter(null);
        new loadMnpNumbers().execute();
    }

    /**
     * Forwards the result so PermissionHelper can re-check permissions after the user returns from
     * another screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        permissionHelper.onActivityForResult(requestCode);
    }

    /**
     * Forwards the system permission answer to PermissionHelper, which then calls one of the
     * OnPermissionCallback methods below.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //обратные вызовы для рекламы
    @Override
    public void onRewardedVideoAdClosed() {
        // If the ad closes before a reward or app exit started the check, only a toast explains
        // that the check needs the full ad.
        if(!isAdViewedCompletly){
            Toast.makeText(this, "Для выполнения проверки необходимо дождаться окончания рекламы", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Leaving the app through the ad is treated like a reward and also starts the check.
     */
    @Override
    public void onRewardedVideoAdLeftApplication() {
        startCheckAfterAd();
    }

    /**
     * Closes the waiting dialog and tells the user to try again; no check is started.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        dismissAdProgressDialog();
        Toast.makeText(this, "Не удалось загрузить рекламу, попробуйте позже", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the ad only when it reports loaded, and clears the guard first so the following reward
     * can start exactly one check.
     */
    @Override
    public void onRewardedVideoAdLoaded() {
        if(mAd.isLoaded()){
            dismissAdProgressDialog();
            isAdViewedCompletly = false;
            mAd.show();
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    /**
     * The reward callback starts the check; the guard in startCheckAfterAd keeps a second trigger
     * from the same ad from running it again.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {
        startCheckAfterAd();
    }

    /**
     * Runs the check without consulting free attempts. On success onPostExecute still decrements
     * FREE_ATTEMPT, which stays at 0 because it is only lowered while non-zero.
     */
    private void startCheckAfterAd() {
        //проверка реально ли просмотрена реклама
        if(!isAdViewedCompletly) {
            Toast.makeText(this, "Проверка запущена", Toast.LENGTH_SHORT).show();
            isAdViewedCompletly = true;
            // KEY decides the source: true reads contacts, any other stored permission reads the
            // call log. KEY must have been set by start_check.
            boolean b = KEY.equals(PERMISSION_READ_CONTACTS);
            new checkForMigratedNumbers(b).execute();
        }
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    /**
     * Closes the ad waiting dialog if shown; errors from dismissing, for example after the window
     * is gone, are ignored.
     */
    private void dismissAdProgressDialog() {
        try {
            if(adProgressDialog!=null && adProgressDialog.isShowing()){
                adProgressDialog.dismiss();
            }
        }catch (Exception ignored){}
    }

    /**
     * A new dialog replaces the field each time; it stays up until the ad loads or fails to load.
     */
    private void showAdProgressDialog() {
        adProgressDialog = new ProgressDialog(context());
        adProgressDialog.setIndeterminate(true);
        adProgressDialog.setTitle("Подождите");
        adProgressDialog.setMessage("Загрузка рекламного ролика...");
        adProgressDialog.show();
    }

    //проверка количества оставшихся бесплатных попыток для обычной версии
    public void startIntent(final String permission){
        // With the service switch turned off in preferences only a toast is shown; a missing value
        // counts as on.
        if(sharedPref.getBoolean(getString(R.string.ENABLED_MEDIA24), true)) {//если проверка включена
            // Free checks start at 3 when never stored; onPostExecute lowers the stored count
            // after each completed check.
            int attemp = sharedPref.getInt("FREE_ATTEMPT", 3);
            if (attemp != 0) {//allow check
                boolean b = permission.equals(PERMISSION_READ_CONTACTS);
                new checkForMigratedNumbers(b).execute();
            } else {
                // With no attempts left the user chooses between watching an ad, doing nothing, or
                // opening the store page of another app.
                MaterialDialog md = new MaterialDialog.Builder(this)
                        .title("Ограничение")
                        .content("Вы израсходавали все проверки в обычной версии программы. Чтобы завершить проверку посмотрите рекламу или скачайте PRO версию.")
                        .positiveText("Посмотреть рекламу")
                        .neutralText("Не надо")
                        .negativeText("PRO версия")
                        .stackingBehavior(StackingBehavior.ADAPTIVE)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            // Requests an ad and shows a waiting dialog; onRewardedVideoAdLoaded
                            // or onRewardedVideoAdFailedToLoad later closes it.
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                //load ad
                                mAd.loadAd(AdId, new AdRequest.Builder().build());
                                //start progress dialog
                                showAdProgressDialog();
                            }
                        })
                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            // Opens the store page through a market URI; this needs an app that
                            // handles it on the device.
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=com.example.mobilecarrierspro"));
                                startActivity(intent);
                            }
                        })
                        .show();
            }
        }else {//если выключена
            // Shown when the service switch is off.
            Toast.makeText(context(), "Not available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Granting continues with the first granted name, which is the single permission start_check
     * requested.
     */
    @Override
    //if permission granted
    public void onPermissionGranted(@NonNull String[] permissionName) {
        startIntent(permissionName[0]);
    }

    /**
     * Called when access was already held before the request; continues the same way as a fresh
     * grant.
     */
    @Override
    //if permission pre-granted
    public void onPermissionPreGranted(@NonNull String permissionsName) {
        startIntent(permissionsName);
    }

    /**
     * Shows a toast naming the refused source; with an empty name array a general message is shown
     * instead.
     */
    @Override
    //if permission denied
    public void onPermissionDeclined(@NonNull String[] permissionName) {
        if(permissionName.length !=0){
            switch (permissionName[0]){
                case PERMISSION_READ_CONTACTS:
                    Toast.makeText(context(), getString(R.string.access_contacts_for_continue), Toast.LENGTH_SHORT).show();
                    break;
                case PERMISSION_READ_CALL_LOG:
                    Toast.makeText(context(), getString(R.string.access_phone_for_continue), Toast.LENGTH_SHORT).show();
                    break;
            }
        }else {
            Toast.makeText(context(), getString(R.string.access_for_continue), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a rationale dialog whose OK asks again through requestAfterExplanation.
     */
    @Override
    // Android M Permission check
    public void onPermissionNeedExplanation(@NonNull String permissionName) {
        switch (permissionName){
            case PERMISSION_READ_CONTACTS:
                showAlertDialog(getString(R.string.access_phone), getString(R.string.access_contacts_for_continue), permissionName, false);
                break;
            case PERMISSION_READ_CALL_LOG:
                showAlertDialog(getString(R.string.access_phone), getString(R.string.access_phone_for_continue), permissionName, false);
                break;
        }
    }

    /**
     * For a permanent refusal the dialog is shown with onlySettings set, so OK only closes it and
     * nothing is requested again.
     */
    @Override
    // Android M Permission declined permanently
    public void onPermissionReallyDeclined(@NonNull String permissionName) {
        switch (permissionName){
            case PERMISSION_READ_CONTACTS:
                showAlertDialog(getString(R.string.no_access), getString(R.string.access_contacts_from_settings), permissionName, true);
                break;
            case PERMISSION_READ_CALL_LOG:
                showAlertDialog(getString(R.string.no_access), getString(R.string.access_phone_from_settings), permissionName, true);
                break;
        }
    }

    // No runtime permission needed
    @Override
    public void onNoPermissionNeeded() {
        // No runtime check is needed, so the permission stored by start_check is used directly.
        startIntent(KEY);
    }

    /**
     * Builds a non-cancelable dialog with a single OK button; when onlySettings is false that
     * button repeats the permission request.
     */
    private void showAlertDialog(String title, String message, final String permissionName, final boolean onlySettings) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!onlySettings) {
                            permissionHelper.requestAfterExplanation(permissionName);
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * One stored migrated number as read from the local table; the fields are final and set once
     * in the constructor.
     */
    class ItemMnpLog {
        private final String name;
        private final String number;
        private final String carrier;
        private final String region;

        ItemMnpLog(String name, String number, String carrier, String region) {
            this.name = name;
            this.number = number;
            this.carrier = carrier;
            this.region = region;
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

        public String getRegion() {
            return region;
        }
    }

    /**
     * Background check of one source: reads numbers, asks the bulk service in blocks, resolves
     * carrier names and rewrites the migrated and unmigrated tables, showing progress in a
     * horizontal dialog.
     */
    private class checkForMigratedNumbers extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog progressDialog;
        /**
         * True checks contacts, false checks the call log; it also selects the progress and
         * completion texts.
         */
        private boolean currentMode;
        /**
         * Set when a request fails or an answer cannot be read; it stops the block loop and
         * decides between the success and failure messages.
         */
        private boolean failed_flag = false;

        private checkForMigratedNumbers(boolean currentMode) {
            this.currentMode = currentMode;
        }

        @Override
        protected void onPreExecute() {
            // Locks the current orientation while the task runs so the screen does not rotate into
            // a new activity instance; onPostExecute and onCancelled release the lock.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            String text;
            if(currentMode){
                text = getString(R.string.checking_contacts);
            }else {
                text = getString(R.string.checking_call_log);}

            show_progress_dialog(text);
        }
        /**
         * Replaces any open dialog with a new non-cancelable one whose only button cancels the
         * task.
         */
        void show_progress_dialog(String title){
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            progressDialog = new ProgressDialog(context());
            // Keeps the screen on because a check of a long list can take many network round
            // trips.
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(title);
            progressDialog.setProgress(0);
            // The cancel button only flags the task; doInBackground checks isCancelled between
            // steps and then onCancelled runs instead of onPostExecute.
            progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkForMigratedNumbers.this.cancel(true);//isCancelled() через cancel()
                }
            });
            progressDialog.show();
        }
        /**
         * Releases the orientation lock, closes the dialog, reports the outcome and reloads the
         * list in every case.
         */
        @Override
        protected void onPostExecute(Void _void) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ignored) {}
            }
            if (!failed_flag) {// не было ошибок
                String text;
                if(currentMode){
                    text = getString(R.string.checking_contacts_completed);
                }else {
                    text = getString(R.string.checking_call_log_completed);
                }
                Toast.makeText(context(), text, Toast.LENGTH_SHORT).show();
                // Only a run without failure consumes a free attempt, and the count never goes
                // below 0. An empty source list or an early return also counts as completed.
                int free_attemps = sharedPref.getInt("FREE_ATTEMPT", 3);
                if(free_attemps != 0) free_attemps--;
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("FREE_ATTEMPT", free_attemps);
                editor.apply();
            } else {
                Toast.makeText(context(), getString(R.string.operation_can_not_be_completed), Toast.LENGTH_SHORT).show();
            }
            // The list is reloaded even after a failure, because blocks processed before the
            // failure have already changed the tables.
            fillMnpListView();// перезаполнить список
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }
        /**
         * Releases the orientation lock and reloads, since numbers handled before the cancel are
         * already written.
         */
        @Override
        protected void onCancelled() {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            Toast.makeText(context(), getString(R.string.operation_aborted), Toast.LENGTH_SHORT).show();
            fillMnpListView();
        }
        /**
         * Collects unique mobile numbers, sends them in blocks of 256, then for each answer
         * updates the tables and advances the progress bar.
         */
        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<String> my_list = new ArrayList<>();//определить список
            if(currentMode) {
                Cursor cursor = null;
                try {
                    String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
                    // Contacts are read sorted by number; only the number column is needed.
                    cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, ContactsContract.CommonDataKinds.Phone.NUMBER);
                    while (cursor != null && cursor.moveToNext()) {//перемещаться можеться пока не конец данных
                        String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        number = Functions.normalizeNumber(number);
                        // Only normalised 12-character numbers beginning with +79 are kept, stored
                        // without the plus and once each, so +79 followed by nine digits becomes
                        // an 11-character entry starting with 79.
                        if (number.length() == 12 && number.startsWith("+79") && !my_list.contains(number.substring(1))) {
                            my_list.add(number.substring(1));
                        }
                    }
                } finally {
                    if(cursor != null) cursor.close();
                }
            }else {
                Cursor cursor = null;
                try {
                    String[] projection = {CallLog.Calls.NUMBER};
                    // The call log is read sorted by number and filtered and deduplicated the same
                    // way as contacts.
                    cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null, CallLog.Calls.NUMBER + " ASC");
                    while (cursor != null && cursor.moveToNext()) {//перемещаться можеться пока не конец данных
                        String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                        number = Functions.normalizeNumber(number);
                        if (number.length() == 12 && number.startsWith("+79")) {
                            if (!my_list.contains(number.substring(1))) {
                                my_list.add(number.substring(1));
                            }
                        }
                    }
                } finally {
                    if(cursor != null) cursor.close();
                }
            }
            //если список не пуст - запросить работу с сетью
            if(my_list.size() !=0) {
                // The bar counts numbers, not blocks, so its maximum is the list size.
                int size = my_list.size();
                // Example: 600 numbers give 600/256+1 = 3 blocks holding 256, 256 and 88 numbers.
                int blocks = size/256+1;
                progressDialog.setMax(size);
                Map<String, String> results = new HashMap<>();//результаты проверок оператора сотовой связи
                // Stored carrier mapping in JSON; its "response" object maps service carrier codes
                // to names. If it cannot be parsed it is left null and names are looked up
                // instead.
                String mapping_carriers = sharedPref.getString(getString(R.string.CARRIER_MAPPING), "");//массив измененных операторов
                JsonObject json_from_mapping_carriers = null;
                if(!mapping_carriers.equals("")){//если сопоставление операторов сохранено
                    try {
                        JsonObject json = new JsonParser().parse(mapping_carriers).getAsJsonObject();
                        JsonElement response = json.get("response");
                        json_from_mapping_carriers = response.getAsJsonObject();
                    }catch (Exception ignored){}
                }

                // The device id is passed to the query builder with each block request.
                String device_android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);//получить android_id
                int counter = 0;
                // Counts consecutive empty carrier lookups; checkErrorsCount resets it on any
                // non-empty answer.
                int errors_count = 0;
                // Each block is built, sent and processed before the next one, so a failure in a
                // later block leaves earlier results in place.
                for(int k = 0; k < blocks; k++){
                    if (isCancelled()) break;
                    int max_iters = 0;//сколько сейчас максимум итераций
                    String numbers = "";
                    for (int i = 0;  i < 256; i++) {
                        if (isCancelled()) break;
                        // The global index is k*256+i; the loop stops at the list end, so the last
                        // block may be short and max_iters holds its real length.
                        int index = k * 256 + i;
                        if(index >= size) break;
                        max_iters++;
                        // Builds a comma-separated list of quoted numbers; the first entry has no
                        // leading comma.
                        if (i == 0) numbers = "\"" + my_list.get(index) + "\"";
                        else numbers +=  ",\"" + my_list.get(index) + "\"";
                    }
                    String my_data;
                    { // тело запроса
                        // Example body for two numbers: {"size":2,"numbers":["79…","79…"]}. size
                        // equals the count placed in the block.
                        my_data = "{\"size\":" + String.valueOf(max_iters) + ",\"numbers\":[" + numbers + "]}";
                        try {
                            // Base64 with DEFAULT flags, which inserts line breaks; the encoded
                            // text is used both for the query and as the POST field.
                            my_data =  Base64.encodeToString(my_data.getBytes("UTF-8"), Base64.DEFAULT); // Base64 закодированные данные
                        } catch (UnsupportedEncodingException e) {
                            return null;
                        }
                    }
                    String field_sla = sharedPref.getString(getString(R.string.SLA), "");
                    String field_uid = sharedPref.getString(getString(R.string.UID), "");
                    String field_secret = sharedPref.getString(getString(R.string.SECRET), "");
                    // The query URL is built from the encoded body, the stored SLA, UID and SECRET
                    // values and the device id.
                    String url = Functions.build_bulk_query(my_data, field_sla, field_uid, field_secret, device_android_id);
                    // An empty URL skips only this block; its numbers are not checked and the
                    // progress bar does not advance for them.
                    if(url.equals("")) {
                        //failed request
                        continue;
                    }

                    // Runs on the task thread; performPostCall returns the body or
                    // Functions.FAILED.
                    String json_answer =  performPostCall(url, my_data, clientMedia24);//запрос

                    // A failed request marks the run failed and stops all later blocks.
                    if(json_answer.equals(Functions.FAILED)){//если запрос не удался
                        failed_flag = true;//нет соединения
                        break;
                    }
                    JsonArray nums = null;
                    JsonObject json;//json answer
                    try {
                        json = new JsonParser().parse(json_answer).getAsJsonObject();
                        JsonElement response = json.get("response");
                        JsonElement code = response.getAsJsonObject().get("code");
                        // Only a numeric 200 passes, because toString on a JSON string keeps its
                        // quotes. Any other code, or a missing key causing an exception, marks the
                        // run failed.
                        if(code.toString().equals("200")) {
                            JsonElement data = response.getAsJsonObject().get("data");
                            JsonElement mnp = data.getAsJsonObject().get("mnp");
                            JsonElement bulk = mnp.getAsJsonObject().get("bulk");
                            // The answer array is read in the same order as the numbers sent, so
                            // element i belongs to list entry k*256+i.
                            nums = bulk.getAsJsonArray();
                        }else {//failed
                            failed_flag = true;
                            break;
                        }
                    } catch (Exception e) {
                        failed_flag = true;
                        break;
                    }
                    for(int i = 0; i < nums.size(); i++){//проверка результатов
                        if(isCancelled()) break;
                        // Quotes are stripped so string and numeric codes compare the same way;
                        // "0" means the number was not ported.
                        String mnp_carrier = nums.get(i).toString().replace("\"", "");
                        String number = my_list.get(k * 256 + i);
                        String number_bdpn = Functions.getDataInBDPN(number);
                        // Empty strings from these lookups mean the number is not yet in the
                        // migrated or unmigrated table; the handlers use that to choose update or
                        // insert.
                        String unmigrated_number_data = Functions.getDataInCheckedUnmigratedNumbers(number);
//в зависимости от того что вернулось - поставить в бд
                        if(mnp_carrier.equals("0")){// не мигрировавший
                            // An unported number is removed from the migrated table if present and
                            // recorded or refreshed in the unmigrated table.
                            handleUnmigratedNumber(number_bdpn, unmigrated_number_data, number);
                        }else {// мигрировавший или операторы и домашние регионы изменились
                            String region = "";
                            //данный оператор
                            String carrier = "";
                            Cursor cursor = null;
                            try {
                                String[] projection = {
                                        "carrier",
                                        "region"
                                };
                                // Finds the range row whose first and last bounds contain the
                                // number, giving the carrier and region of its original
                                // allocation. With no match both stay empty.
                                cursor = getContentResolver().query(CarriersDescriptor.def.CONTENT_URI_9,
                                        projection,
                                        "[first] <= (?) and [last] >= (?)",
                                        new String[]{number, number},
                                        null);

                                if (cursor != null && cursor.moveToNext()) {
                                    carrier = cursor.getString(cursor.getColumnIndex("carrier"));
                                    region = cursor.getString(cursor.getColumnIndex("region"));
                                }
                            } finally {
                                if(cursor != null) cursor.close();
                            }

                            // The name defaults to a resource text and is replaced by the contact
                            // name when the number is found in contacts.
                            String name = getString(R.string.neizvestno);
                            String tel_check = Functions.getContactName("+" + number, context());
                            if(!tel_check.equals("NO_CONTACT_INFORMATION")){//если это номер есть в контактах
                                name = tel_check;
                            }

                            String carrier_data = "";

                            // The stored mapping is tried first, then names already found in this
                            // run, and only then a network lookup.
                            if(json_from_mapping_carriers != null) {
                                if (json_from_mapping_carriers.get(mnp_carrier) != null) {
                                    carrier_data = json_from_mapping_carriers.get(mnp_carrier).toString().replace("\"", "");
                                }
                            }
                            if(carrier_data.equals("")) {
                                if (results.get(mnp_carrier) != null) {
                                    carrier_data = results.get(mnp_carrier).toString();//получить ранее готовый результат
                                } else {//запроса ещё не было
                                    // Per-number lookups stop once POROG (5) lookups in a row came
                                    // back empty; after that only the mapping and cached names can
                                    // name a carrier.
                                    if(errors_count < POROG){
                                        Map<String, Object> request_params = new HashMap<>();
                                        request_params.put("NUMBER", "+" + number);
                                        request_params.put("CONTEXT", context());
                                        // The lookup runs on its own thread, but join waits for it
                                        // at once, so numbers are still handled one at a time.
                                        Thread thread = new ThreadGetMnpNumber(request_params);
                                        thread.start();//проверка оператора (запросом к серверу)
                                        try {
                                            thread.join();//поток отработал и стал доступный
                                        } catch (InterruptedException ignored) {}
                                        Functions.ListModel data = ((ThreadGetMnpNumber) thread).getData();

                                        // Example: four empty answers leave the count at 4; a
                                        // fifth makes 5 and stops lookups, while any non-empty
                                        // answer before that resets it to 0.
                                        errors_count = checkErrorsCount(data.getCarrier(), errors_count);

                                        // Only a real name is cached for the carrier code and
                                        // reported as an analytics event with the code, the number
                                        // and the name.
                                        if(!data.getCarrier().equals(getString(R.string.unknown)) && !data.getCarrier().equals("")){//если оператор получен
                                            results.put(mnp_carrier, data.getCarrier());
                                            carrier_data = data.getCarrier();
                                            //отправить firebase пакет
                                            Bundle bundle = new Bundle();
                                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, mnp_carrier);
                                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, number);
                                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, data.getCarrier());
                                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                        }
                                    }
                                }
                            }

                            // With no carrier name found the number is left unchanged in both
                            // tables.
                            if (!carrier_data.equals("")) {
                                // A case-insensitive containment match between the range carrier
                                // and the service carrier is treated as not ported, even when the
                                // service returned a code.
                                if (carrier.toLowerCase(Locale.getDefault()).contains(carrier_data.toLowerCase(Locale.getDefault()))) {
                                    //оператор не изменился
                                    handleUnmigratedNumber(number_bdpn, unmigrated_number_data, number);
                                } else {//был перенесен
                                    handleMigratedNumber(number_bdpn, unmigrated_number_data, number, name, carrier_data, region);
                                }
                            }
                        }
                        // Advances once per answer handled; skipped or failed blocks do not move
                        // it.
                        progressDialog.setProgress(++counter);
                    }
                }
            }
            return null;
        }

        /**
         * Moves a number into the migrated table: drops any unmigrated row, then updates the
         * existing migrated row or inserts a new one with name, carrier and region.
         */
        private void handleMigratedNumber(String number_bdpn, String unmigrated_number_data, String number, String name, String carrier_data, String region) {
            if(!unmigrated_number_data.equals("")){//все удалить из непереносимых номеров
                getContentResolver().delete(CarriersDescriptor.def.CONTENT_URI_UNMIGRATED_NUMBERS, "[number] = (?)", new String[]{number});
            }
            // A non-empty lookup means a migrated row already exists, so it is updated instead of
            // duplicated.
            if (!number_bdpn.equals("")) {//уже в перенесенных
                ContentValues contentValues = new ContentValues();
                contentValues.put("name", name);
                contentValues.put("number", number);
                contentValues.put("carrier", carrier_data);
                contentValues.put("region", region);
                getContentResolver().update(CarriersDescriptor.def.CONTENT_URI_MNP, contentValues, "[number] = (?)", new String[]{number});
            } else {//числится как обычный
                ContentValues contentValues = new ContentValues();
                contentValues.put("name", name);
                contentValues.put("number", number);
                contentValues.put("carrier", carrier_data);
                contentValues.put("region", region);
                getContentResolver().insert(CarriersDescriptor.def.CONTENT_URI_MNP, contentValues);
            }
        }

        /**
         * Moves a number into the unmigrated table: drops any migrated row, then updates or
         * inserts the unmigrated row with the current check date.
         */
        private void handleUnmigratedNumber(String number_bdpn, String unmigrated_number_data, String number) {
            if(!number_bdpn.equals("")){//все удалить из переносимых номеров
                getContentResolver().delete(CarriersDescriptor.def.CONTENT_URI_MNP, "[number] = (?)", new String[]{number});
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("number", number);
            // The date records when the number was last confirmed unported; an existing row gets
            // the new date.
            String date = Functions.FulldateFormat.format(new Date());
            contentValues.put("date", date);// дата обновления
            if (!unmigrated_number_data.equals("")) {
                getContentResolver().update(CarriersDescriptor.def.CONTENT_URI_UNMIGRATED_NUMBERS, contentValues, "[number] = (?)", new String[]{number});
            } else {
                getContentResolver().insert(CarriersDescriptor.def.CONTENT_URI_UNMIGRATED_NUMBERS, contentValues);
            }
        }

        /**
         * Returns 0 after a non-empty answer and the previous count plus one after an empty one.
         */
        private Integer checkErrorsCount(String ans, int errors_count){
            Integer res = errors_count;
            if(!ans.equals("")) {
                res = 0;//обнулить счетчик при удачном получении информации
            } else {
                res++;
            }
            return res;
        }
    }

    //POST-запрос, возвращает тело ответа или FAILED
    private String performPostCall(String requestURL, String data, OkHttpClient clientMedia24) {
        // Posts data as the form field "body" and returns the response text only for HTTP 200 with
        // a body; other codes and IO errors give Functions.FAILED.
        String response = Functions.FAILED;
        try {
            // A null argument gets a new client for this call only; the static field is not
            // changed.
            if(clientMedia24 == null) clientMedia24 = new OkHttpClient();
            FormBody formBody = new FormBody.Builder()
                    .add("body", data)
                    .build();
            Request request = new Request.Builder()
                    .url(requestURL)
                    .addHeader("Content-type", "application/x-www-form-urlencoded")
                    .method("POST", formBody)
                    .build();
            Response response_tmp = clientMedia24.newCall(request).execute();
            // Responses with other codes are closed without reading so their connection is
            // released.
            if(response_tmp.code() == 200){
                ResponseBody body = response_tmp.body();
                if (body != null) {
                    response = body.string();
                }
            } else response_tmp.close();
        } catch (IOException e) {
        }
        return response;
    }

    /**
     * Loads every stored migrated row into the shared list off the main thread, sorts it, adds ads
     * and attaches a new adapter.
     */
    private class loadMnpNumbers extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog progressDialog;
        @Override
        protected Void doInBackground(Void... params) {
            Cursor cursor = null;
            try {
                String[] projection = {
                        "number",
                        "carrier",
                        "region",
                        "name"
                };
                // Reads all rows of the migrated table with no filter; ordering comes from the
                // sort below.
                cursor = getContentResolver().query(CarriersDescriptor.def.CONTENT_URI_MNP,
                        projection,
                        null,
                        null,
                        null);

                while (cursor != null && cursor.moveToNext()) {
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    String carrier = cursor.getString(cursor.getColumnIndex("carrier"));
                    String region = cursor.getString(cursor.getColumnIndex("region"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    ItemMnpLog item = new ItemMnpLog(name, number, carrier, region);
                    mRecyclerViewItems.add(item);
                }
                //сортируем по операторам
                Collections.sort(mRecyclerViewItems, new Comparator<Object>() {
                    // Sorts by carrier, ignoring case. The cast holds because ads are added only
                    // later, in onPostExecute.
                    public int compare(Object one, Object two) {
                        ItemMnpLog one2 = (ItemMnpLog) one;// ClassCastException
                        ItemMnpLog two2 = (ItemMnpLog) two;
                        String carrier1 = one2.carrier;
                        String carrier2 = two2.carrier;
                        return carrier1.compareToIgnoreCase(carrier2);
                    }
                });

            } finally {
                if(cursor != null) cursor.close();
            }
            return null;
        }

        /**
         * Shows the loading dialog before the table is read.
         */
        @Override
        protected void onPreExecute() {
            show_progress_dialog(getString(R.string.wait), getString(R.string.data_loading));
        }

        void show_progress_dialog(String title, String message) {
            // The dialog is shown only while the activity is alive, since a finished activity has
            // no window to show it in.
            if(!Functions.isActivityFinishedOrDestroyed(context())) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                progressDialog = new ProgressDialog(context());
                progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setTitle(title);
                progressDialog.setMessage(message);
                progressDialog.setProgress(0);
                progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadMnpNumbers.this.cancel(true);//isCancelled() через cancel()
                    }
                });
                progressDialog.show();
            }
        }

        /**
         * Runs on the main thread: closes the dialog, inserts ads at the fixed positions, then
         * gives the finished list to a new adapter.
         */
        @Override
        protected void onPostExecute(Void _void) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // AdUtil adds ad entries into the same list, starting at START_AD_POSITION and every
            // ITEMS_PER_AD rows.
            AdUtil.addNativeExpressAds(context(), START_AD_POSITION, ITEMS_PER_AD, mRecyclerViewItems, recyclerView);
            SimpleRecyclerAdapter simpleRecyclerAdapter = new SimpleRecyclerAdapter(mRecyclerViewItems);
            recyclerView.setAdapter(simpleRecyclerAdapter);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }
    }
    /**
     * Shows the shared list, mixing number cards with native ad containers at the fixed ad
     * positions.
     */
    public class SimpleRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int MENU_ITEM_VIEW_TYPE = 0;
        private static final int AD_VIEW_TYPE = 1;
        private final List<Object> mRecyclerViewItems;
        SimpleRecyclerAdapter(List<Object> recyclerViewItems){
            this.mRecyclerViewItems = recyclerViewItems;
        }

        @Override
        public int getItemViewType(int position) {
            // Example: position 0 gives -1 % 25 = -1, a number card; positions 1 and 26 give 0, ad
            // slots.
            return ((position - START_AD_POSITION) % ITEMS_PER_AD == 0) ? AD_VIEW_TYPE : MENU_ITEM_VIEW_TYPE;
        }

        @Override
        public int getItemCount() {
            return mRecyclerViewItems.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any type other than the card type gets an ad container.
            if (viewType != MENU_ITEM_VIEW_TYPE){
                View ad_view = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_express_ad_container, parent, false);
                return new NativeExpressAdViewHolder(ad_view);
            }
            View itemView =  LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerlist_item_mnp, parent, false);
            return new MnpViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            int viewType = getItemViewType(position);
            switch (viewType) {
                case AD_VIEW_TYPE:
                    // fall through
                default:
                    // The AdViewHolder recycled by the RecyclerView may be a different
                    // instance than the one used previously for this position. Clear the
                    // AdViewHolder of any subviews in case it has a different
                    // AdView associated with it, and make sure the AdView for this position doesn't
                    // already have a parent of a different recycled AdViewHolder.
                    NativeExpressAdViewHolder holder_ad = (NativeExpressAdViewHolder) viewHolder;
                    // A recycled container may still hold another ad view, so it is emptied before
                    // the ad for this position is added.
                    ViewGroup adCardView = (ViewGroup) holder_ad.itemView;
                    if (adCardView.getChildCount() > 0) {
                        adCardView.removeAllViews();
                    }
                    // Add the Native Express ad to the native express ad view.
                    adCardView.addView(AdUtil.getNativeExpressAdView(mRecyclerViewItems.get(position)));
                    break;
                case MENU_ITEM_VIEW_TYPE:
                    MnpViewHolder holder = (MnpViewHolder) viewHolder;
                    // Fills the card from the item and draws the carrier icon, using a placeholder
                    // when the carrier has no icon.
                    final ItemMnpLog item = (ItemMnpLog) mRecyclerViewItems.get(position);
                    holder.fio.setText(item.getName());
                    holder.number.setText(item.getNumber());
                    holder.carrier.setText(item.getCarrier());
                    holder.region.setText(item.getRegion());
                    // Functions returns R.drawable.empty when it has no icon for the carrier, and
                    // that case is replaced by R.drawable.empty_icon.
                    int resId = Functions.returnIconCarrier(item.getCarrier(), ActivityCheckMnp.this.context());
                    if(resId == R.drawable.empty){
                        holder.icon.setImageResource(R.drawable.empty_icon);
                    }else {
                        holder.icon.setImageResource(resId);
                    }
                    //корзина для удаления
                    holder.delete.setImageDrawable(
                            new IconicsDrawable(context())
                                    .icon(GoogleMaterial.Icon.gmd_delete)
                                    .color(Functions.getThemeColor(context(), false))
                                    .sizeDp(Functions.DP_DELETE)
                    );
                    // The delete button asks first; confirming removes that number from the
                    // migrated table and reloads the whole list.
                    holder.delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //итак спросить удалить ли?
                            DialogInterface.OnClickListener dialogWindow = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    switch (whichButton) {
                                        case Dialog.BUTTON_POSITIVE:
                                            //удаление
                                            getContentResolver().delete(CarriersDescriptor.def.CONTENT_URI_MNP, "[number] = (?)", new String[]{item.getNumber()});
                                            //Обновления списка
                                            fillMnpListView();
                                            // The full reload rebuilds the list and adapter, so ad
                                            // positions stay correct after a row is removed.
                                            Toast.makeText(ActivityCheckMnp.this.context(), getString(R.string.note_deleted), Toast.LENGTH_SHORT).show();
                                            break;
                                        case Dialog.BUTTON_NEGATIVE:
                                            break;
                                    }
                                }
                            };
                            // The confirmation message includes the number being deleted.
                            new AlertDialog.Builder(ActivityCheckMnp.this)
                                    .setMessage(getString(R.string.delete_note, item.getNumber()))
                                    .setPositiveButton(getString(R.string.yes), dialogWindow)
                                    .setNegativeButton(getString(R.string.cancel), dialogWindow)
                                    .show();
                        }
                    });
                    break;
            }
        }

        private class NativeExpressAdViewHolder extends RecyclerView.ViewHolder {
            NativeExpressAdViewHolder(View view) {
                super(view);
            }
        }
        /**
         * Holds the card views; a click on the card shows the number with a call action.
         */
        class MnpViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            CardView cardItemLayout;
            TextView fio;
            TextView number;
            TextView carrier;
            TextView region;
            ImageView icon;
            ImageButton delete;
            MnpViewHolder(View v) {
                super(v);
                // The holder itself listens for card clicks and looks the item up by adapter
                // position when clicked.
                v.setOnClickListener(this);
                cardItemLayout = v.findViewById(R.id.cardlist_item_mnp);
                fio = v.findViewById(R.id.fio_new);
                number = v.findViewById(R.id.telephone_number_new);
                carrier = v.findViewById(R.id.carrier_localDB_new);
                region = v.findViewById(R.id.region_localDB_new);
                icon = v.findViewById(R.id.icon_local_db_new);
                delete = v.findViewById(R.id.button_mnp_delete);
            }

            @Override
            public void onClick(View v) {
                // The item at this position is cast to ItemMnpLog, so only card rows may reach
                // this handler.
                int position = getAdapterPosition();
                ItemMnpLog item = (ItemMnpLog) mRecyclerViewItems.get(position);
                final String number = item.getNumber();
                Snackbar.make(cardItemLayout, "+" + number, Snackbar.LENGTH_LONG)
                        .setAction(context().getString(R.string.call), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The call starts only if CALL_PHONE is already granted; otherwise
                                // the action does nothing and no permission is requested.
                                if(permissionHelper.isPermissionGranted(PERMISSION_CALL_PHONE)) {
                                    Intent intent = new Intent(Intent.ACTION_CALL);
                                    intent.setData(Uri.parse("tel:+" + number));
                                    startActivity(intent);
                                }

                            }
                        }).setActionTextColor(Color.WHITE)
                        .show();
            }
        }
    }

    /**
     * Forwards resume to the rewarded ad before the activity resumes.
     */
    @Override
    public void onResume() {
        mAd.resume(this);
        super.onResume();
    }

    /**
     * Forwards pause to the rewarded ad before the activity pauses.
     */
    @Override
    public void onPause() {
        mAd.pause(this);
        super.onPause();
    }

    /**
     * Releases the rewarded ad before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        mAd.destroy(this);
        super.onDestroy();
    }

    /**
     * Returns this activity, so the inner task and adapter classes can reach it as a Context
     * without qualifying this.
     */
    private Context context(){
        return ActivityCheckMnp.this;
    }
}
