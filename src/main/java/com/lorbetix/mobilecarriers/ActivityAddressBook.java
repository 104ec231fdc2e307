/*
 * Shows the device's phone contacts, filtered by saved account types and optional search text, as
 * an expandable list in which each contact's numbers are looked up for carrier details when the
 * contact is first expanded. onCreate asks for READ_CONTACTS, and the permission callbacks either
 * start a load or close the screen. Each load runs a PrepareDataTask whose background step fills
 * contactsById and builds a sorted group list; its UI-thread step hands that list to
 * fill_listview, which installs a fresh ContactsAdapter and a group click handler. The click
 * handler reads contactsById to build child rows lazily. The account picker writes the ACCOUNTS
 * preference set that every later load reads, and the search box starts a new load on every text
 * change.
 */
package com.lorbetix.mobilecarriers;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArraySet;
import android.support.v4.util.LongSparseArray;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fastaccess.permission.base.PermissionHelper;
import com.fastaccess.permission.base.callback.OnPermissionCallback;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own permission callback, so the PermissionHelper result methods below decide whether
 * contacts are loaded or the activity finishes.
 */
public class ActivityAddressBook extends AppCompatActivity implements OnPermissionCallback {
    /**
     * Preference key for a string set of raw account types to include; when absent, the set
     * holding only the all_account_tag string is used instead.
     */
    public static final String ACCOUNTS = "accounts";
    /**
     * Contact id to number data, replaced by each PrepareDataTask in its background step and read
     * by the group click handler through GroupItem.contact_id, so it always reflects the most
     * recently finished load.
     */
    LongSparseArray<ClassContactNumbersInfo> contactsById;
    AnimatedExpandableListView listView;
    /**
     * Holds the last started load; every search change, reload or account change assigns a new
     * task here, and each started task still calls fill_listview when it finishes.
     */
    PrepareDataTask asyncTask;
    Toolbar toolbar;
    ActionBar actionBar;
    SharedPreferences prefs;
    PermissionHelper permissionHelper;
    private MenuItem mSearchAction;
    /**
     * Chooses which branch handleMenuSearch takes: false opens the search box, true closes it.
     */
    private boolean isSearchOpened = false;
    /**
     * Initialised from a compile-time constant, which makes it a constant expression, so it can
     * serve as a case label in the switch statements below.
     */
    final String PERMISSION_READ_CONTACTS = Manifest.permission.READ_CONTACTS;
    /**
     * Read by start_event to pick the work to run when no runtime permission is needed; set once
     * in onCreate.
     */
    private String KEY_WORD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the layout is inflated with the theme chosen
        // by Functions.getMyTheme.
        setTheme(Functions.getMyTheme(this));
        setContentView(R.layout.activity_address_book_new);
        addAD();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        toolbar = findViewById(R.id.toolbar_elevated);
        // The toolbar becomes the action bar only if the layout contains it; actionBar is
        // null-checked here but used without a check in handleMenuSearch.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        listView = findViewById(R.id.animatedListview_new);
        KEY_WORD = PERMISSION_READ_CONTACTS;
        permissionHelper = PermissionHelper.getInstance(this);
        // The request ends in one of the callbacks below: granted, pre-granted or no permission
        // needed start a load; declined finishes; needs explanation shows a dialog that
        // re-requests.
        permissionHelper.setForceAccepting(false).request(PERMISSION_READ_CONTACTS);
    }

    /**
     * Adds the banner only when AdUtil returns a view; a null result leaves the banner layout
     * empty.
     */
    public void addAD() {
        View adView = AdUtil.getAdView(context(), false);
        if (null != adView) {
            RelativeLayout adLayout = findViewById(R.id.banner_layout_address_book_new);
            adLayout.addView(adView);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps the search item in mSearchAction so handleMenuSearch can swap its icon between
        // search and close; this runs after onCreateOptionsMenu has inflated the menu, so findItem
        // finds both items.
        mSearchAction = menu.findItem(R.id.action_search);
        mSearchAction.setIcon(new IconicsDrawable(context())
                .icon(GoogleMaterial.Icon.gmd_search)
                .color(Color.WHITE)
                .sizeDp(Functions.DP_IN_ACTION_BAR));
        menu.findItem(R.id.action_settings)
                .setIcon(new IconicsDrawable(context())
                        .icon(GoogleMaterial.Icon.gmd_settings)
                        .color(Color.WHITE)
                        .sizeDp(Functions.DP_IN_ACTION_BAR));
        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_address_book, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes with any shared-element transition, search toggles the search box, and
        // settings opens the account picker; other ids go to the superclass.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                supportFinishAfterTransition();
                return true;
            case R.id.action_search:
                handleMenuSearch();
                return true;
            case R.id.action_settings:
                show_accounts();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the account picker in two cursor passes: raw contacts give raw contact id to account
     * type, then phone data rows keep only the account types that own at least one phone number.
     * The list is sorted, the all-accounts tag is put first, saved choices are preselected, and
     * the dialog saves the new choice and reloads.
     */
    private void show_accounts() {

        // Keyed by raw contact id so the phone data rows of the second query can be mapped back to
        // their account type.
        LongSparseArray<String> accountMap = new LongSparseArray<>();

        List<String> accountsList = new ArrayList<>();


        Cursor rawContactsCursor = null;
        try {
            ContentResolver cr = getContentResolver();
            rawContactsCursor = cr.query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_TYPE},
                    null,
                    null,
                    null);

            // The null check in the loop condition covers a query that returns no cursor; the
            // finally block below closes the cursor even if reading throws.
            while (rawContactsCursor != null && rawContactsCursor.moveToNext()) {
                Long id = rawContactsCursor.getLong(rawContactsCursor.getColumnIndex(ContactsContract.RawContacts._ID));
                String accountType = rawContactsCursor.getString(rawContactsCursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
                accountMap.put(id, accountType);

                if (!accountsList.contains(accountType)) {
                    accountsList.add(accountType);
                }
            }
        } finally {
            if (rawContactsCursor != null) {
                rawContactsCursor.close();
            }
        }
        Cursor phoneDataCursor = null;

        final List<String> phoneAccountTypes = new ArrayList<>();

        try {
            ContentResolver contentResolver = getContentResolver();

            String[] PHONES_PROJECTION = new String[]{
                    ContactsContract.Data.RAW_CONTACT_ID,
                    ContactsContract.Data.DISPLAY_NAME,
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.Data.HAS_PHONE_NUMBER,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.Data.CONTACT_ID};
            // Selects data rows whose contact has a phone number and whose MIME type is the phone
            // item type, which is bound to the ? placeholder through args.
            String query = ContactsContract.Data.HAS_PHONE_NUMBER + " > 0" +
                    " and " +
                    ContactsContract.Data.MIMETYPE + " in (?)";

            String[] args = new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};


            phoneDataCursor = contentResolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    PHONES_PROJECTION,
                    query,
                    args,
                    null);
            while (phoneDataCursor != null && phoneDataCursor.moveToNext()) {
                Long id = phoneDataCursor.getLong(phoneDataCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                // Raw contacts missing from the first pass, and raw contacts stored with a null
                // account type, both give null here and are skipped, so phoneAccountTypes holds no
                // nulls and each type at most once.
                String accountType = accountMap.get(id);
                if (accountType != null && !phoneAccountTypes.contains(accountType)) {
                    phoneAccountTypes.add(accountType);
                }
            }
        } finally {
            if (phoneDataCursor != null) {
                phoneDataCursor.close();
            }
        }

        try {
            // Sorted case-insensitively, so for example "com.b" comes before "Com.c" regardless of
            // letter case.
            Collections.sort(phoneAccountTypes, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareToIgnoreCase(rhs);
                }
            });
        } catch (Exception e) {

        }

        // The all-accounts tag always sits at index 0, which the dialog callback uses to spot that
        // entry.
        phoneAccountTypes.add(0, getString(R.string.all_account_tag));

        Set<String> defaultSet = new ArraySet<>();
        defaultSet.add(getString(R.string.all_account_tag));
        // Uses the same default as getSavedValues, so a first opening preselects only the
        // all-accounts entry.
        Set<String> savedAccountTypes = prefs.getStringSet(ACCOUNTS, defaultSet);

        List<Integer> mSelectedList = new ArrayList<>();

        // Saved account types that no longer have phone contacts are not in phoneAccountTypes and
        // are left out of the preselection.
        for (String s : savedAccountTypes) {
            if (phoneAccountTypes.contains(s)) {
                // indexOf maps each saved type to its dialog position; the preselected positions
                // follow the saved set's iteration order, not the list order.
                mSelectedList.add(phoneAccountTypes.indexOf(s));
            }
        }
        Integer[] mSelectedIntegers = mSelectedList.toArray(new Integer[mSelectedList.size()]);

        // accountsListNames is built from phoneAccountTypes in the same order, so dialog position
        // i stands for phoneAccountTypes.get(i) in the callback.
        List<String> accountsListNames = new ArrayList<>();
        for (int i = 0; i < phoneAccountTypes.size(); i++) {
            String it = phoneAccountTypes.get(i);
            if (null != it) {
                accountsListNames.add(getOrdinaryAccountName(it));
            }

        }

        new MaterialDialog.Builder(this)
                .title(getString(R.string.accounts))
                .items(accountsListNames)
                .itemsCallbackMultiChoice(mSelectedIntegers, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {

                        // When the all-accounts entry at index 0 is picked together with specific
                        // accounts, it is dropped and a toast says so; for example which = [0, 2,
                        // 3] becomes [2, 3]. Picking only index 0 keeps it, and picking nothing
                        // saves an empty set.
                        if (which.length > 1 && which[0] == 0) {
                            Integer[] temp = new Integer[which.length - 1];
                            System.arraycopy(which, 1, temp, 0, which.length - 1);
                            Toast.makeText(context(), getString(R.string.canceled) + ": " + getString(R.string.all_accounts), Toast.LENGTH_SHORT).show();
                            which = temp;
                        }

                        Set<String> accountsList = new ArraySet<>();

                        for (Integer item : which) {
                            accountsList.add(phoneAccountTypes.get(item));
                        }

                        // apply updates the in-memory preferences at once, so the load started on
                        // the next line already reads the new set through getSavedValues.
                        prefs.edit().putStringSet(ACCOUNTS, accountsList).apply();
                        load_contacts("");
                        return true;


                    }
                })
                .positiveText(R.string.OK)
                .show();
    }


    /**
     * Turns raw account-type identifiers into labels for the picker: the all-accounts tag and the
     * listed local phone types get localized strings, a few known identifiers get fixed labels,
     * and any other identifier is shown unchanged.
     */
    private String getOrdinaryAccountName(String accountName) {
        if (accountName.equals(getString(R.string.all_account_tag))) {
            return getString(R.string.all_accounts);
        } else if (accountName.equals("com.google")) {
            return "Google";
        } else if (accountName.equals("com.osp.app.signin")) {
            return "Samsung account";
        } else if (accountName.equals("com.whatsapp")) {
            return "Whatsapp";
        } else if (accountName.equals("vnd.sec.contact.phone") || accountName.equals("com.android.huawei.phone") || accountName.equals("com.sonyericsson.localcontatcts")) {
            return getString(R.string.phone);
        } else if (accountName.equals("vnd.sec.contact.sim")) {
            return "SIM 1";
        } else if (accountName.equals("vnd.sec.contact.sim2")) {
            return "SIM 2";
        } else if (accountName.equals("vnd.sec.contact.sim3")) {
            return "SIM 3";
        } else if (accountName.equals("com.sonyericsson.sdncontacts")) {
            return "Service Dialing Numbers";
        } else if (accountName.equals("com.android.contacts.sim") || accountName.equals("com.asus.sim")) {
            return "SIM";
        } else if (accountName.equals("com.lge.sync")) {
            return "LG Mobile Sync";
        } else {
            return accountName;
        }
    }

    /**
     * Toggles the search box in the action bar. Closing restores the title, hides the keyboard,
     * puts back the search icon and reloads with no filter; opening installs the custom search
     * view, wires its listeners, shows the keyboard and switches the icon to close.
     */
    protected void handleMenuSearch() {
        if (isSearchOpened) { //test if the search is open

            actionBar.setDisplayShowCustomEnabled(false); //disable a custom view inside the actionbar
            actionBar.setDisplayShowTitleEnabled(true); //show the title in the action bar

            //hides the keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus can be null when no view has focus, in which case there is no window
            // token and the keyboard is left alone.
            View focusedView = getCurrentFocus();
            if (focusedView != null) {
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }

            //add the search icon in the action bar
            mSearchAction.setIcon(new IconicsDrawable(context())
                    .icon(GoogleMaterial.Icon.gmd_search)
                    .color(Color.WHITE)
                    .sizeDp(Functions.DP_IN_ACTION_BAR));

            isSearchOpened = false;
            // Closing the search reloads the full list, so a filtered view does not stay on screen
            // after the box is gone.
            asyncTask = new PrepareDataTask("");
            asyncTask.execute();
        } else { //open the search entry

            actionBar.setDisplayShowCustomEnabled(true); //enable it to display a
            // custom view in the action bar.
            actionBar.setCustomView(R.layout.search_address_book);//add the custom view
            actionBar.setDisplayShowTitleEnabled(false); //hide the title

            EditText edtSearch = actionBar.getCustomView().findViewById(R.id.edtSearch); //the text editor

            //reloads the contacts whenever the search text changes
            edtSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit, including each typed character, starts a separate
                    // PrepareDataTask with its own progress dialog and a new contacts query for
                    // the current text.
                    asyncTask = new PrepareDataTask(s.toString());
                    asyncTask.execute();
                }
            });


            edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // The search key only hides the keyboard; filtering has already happened
                    // through the text watcher.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                        //hide keyboard
                        InputMethodManager inputManager = (InputMethodManager)
                                context().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);


                    }
                    // Returning false leaves the editor action unconsumed, so the default handling
                    // for the action still runs.
                    return false;
                }
            });

            //open keyboard for the edtSearch
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(edtSearch, InputMethodManager.SHOW_IMPLICIT);


            //add the close icon
            mSearchAction.setIcon(new IconicsDrawable(context())
                    .icon(GoogleMaterial.Icon.gmd_close)
                    .color(Color.WHITE)
                    .sizeDp(Functions.DP_IN_ACTION_BAR));

            isSearchOpened = true;
        }
    }


    /**
     * Installs a new adapter over the given items and a group click handler that expands and
     * collapses with animation. On first expansion it fills the group's children from
     * contactsById, with one carrier lookup per distinct normalized number.
     */
    public void fill_listview(final ArrayList<Functions.GroupItem> items, final String search) {
        final ContactsAdapter adapter = new ContactsAdapter(context());
        adapter.setData(items, search);
        listView.setAdapter(adapter);
        // In order to show animations, we need to use a custom click handler
        // for our ExpandableListView.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                        long id) {
                // We call collapseGroupWithAnimation(int) and
                // expandGroupWithAnimation(int) to animate group
                // expansion/collapse.
                if (listView.isGroupExpanded(groupPosition)) {

                    listView.collapseGroupWithAnimation(groupPosition);
                } else {
                    final Functions.GroupItem gr = (Functions.GroupItem) parent.getExpandableListAdapter().getGroup(groupPosition);
                    // Children are built only while the group has none; later expansions reuse
                    // them until a new load creates fresh GroupItems.
                    if (gr.items.isEmpty()) {
                        // If contactsById has no entry for this contact, no children are added and
                        // the group still expands, showing nothing.
                        ClassContactNumbersInfo classContactNumbersInfo = contactsById.get(gr.contact_id);
                        if (classContactNumbersInfo != null) {
                            ArrayList<String> validNumbers = new ArrayList<>();
                            for (int i = 0; i < classContactNumbersInfo.phones_data.size(); i++) {
                                String phone_num = classContactNumbersInfo.phones_data.get(i).getNumber();
                                String phone_num_type = classContactNumbersInfo.phones_data.get(i).getLabel();
                                // The plain normalized number is the key for skipping duplicates,
                                // while clearNumber, normalized with the network country ISO and
                                // the short-number options from prefs, is the value sent to the
                                // lookup.
                                String normalizedNumber = Functions.normalizeNumber(phone_num);
                                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                String clearNumber = Functions.CheckShortNumber(Functions.normalizeNumberUsingIso(normalizedNumber, tm.getNetworkCountryIso()), prefs.getBoolean("show_short_numbers", false), prefs.getString("region_code", ""));
                                // Two stored numbers that normalize to the same string give one
                                // child row, carrying the first one's raw number and label.
                                if (!validNumbers.contains(normalizedNumber)) {
                                    Map<String, Object> data = new HashMap();
                                    data.put("NUMBER", clearNumber);
                                    data.put("CONTEXT", context());
                                    // The lookup runs on its own thread, but the click handler
                                    // joins it at once, so each lookup finishes before the next
                                    // number and the children are complete before the group
                                    // expands.
                                    ThreadGetDataByNumber threadGetDataByNumber = new ThreadGetDataByNumber(data);
                                    threadGetDataByNumber.start();
                                    try {
                                        threadGetDataByNumber.join();
                                    } catch (InterruptedException e1) {

                                    }

                                    Map info = threadGetDataByNumber.getData();
                                    // The carrier text shown in the row comes from the NumberInfo
                                    // entry of the lookup result.
                                    String carrier = info.get("NumberInfo").toString();
                                    validNumbers.add(normalizedNumber);
                                    Functions.ChildItem child_item = new Functions.ChildItem();
                                    child_item.number = phone_num;
                                    child_item.number_type = phone_num_type;
                                    child_item.carrier = carrier;
                                    // An icon lookup that gives the plain empty drawable is
                                    // swapped for the empty_icon placeholder so the row still
                                    // shows an icon.
                                    int icon = Functions.returnIconCarrier(child_item.carrier, context());
                                    if (icon == R.drawable.empty) {
                                        icon = R.drawable.empty_icon;
                                    }
                                    child_item.icon = icon;
                                    // MNP_DB is parsed as an integer: 1 sets the spy flag, any
                                    // other number clears it, and a missing entry leaves the flag
                                    // at its default.
                                    if (info.get("MNP_DB") != null) {
                                        if (Integer.valueOf(info.get("MNP_DB").toString()) == 1)
                                            child_item.spy = true;
                                        else
                                            child_item.spy = false;
                                    }
                                    gr.items.add(child_item);
                                }
                            }
                        }
                        int gi = items.indexOf(gr);
                        items.set(gi, gr);
                    }

                    listView.expandGroupWithAnimation(groupPosition);
                }
                return true;
            }

        });
    }

    /**
     * Reads the selected account types with the same default set as show_accounts; it is called
     * from the background step of PrepareDataTask.
     */
    private Set<String> getSavedValues(Context context, SharedPreferences prefs) {

        Set<String> defaultSet = new ArraySet<>();
        defaultSet.add(context.getString(R.string.all_account_tag));
        return prefs.getStringSet(ACCOUNTS, defaultSet);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded so PermissionHelper can finish a request that went through another screen and
        // then raise its callbacks.
        permissionHelper.onActivityForResult(requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwarded so the system's permission result reaches PermissionHelper, which then calls
        // the OnPermissionCallback methods below.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionGranted(@NonNull String[] permissionName) {
        // Only the first granted name is checked, which is enough here because only READ_CONTACTS
        // is requested.
        if (permissionName.length > 0) {
            switch (permissionName[0]) {
                case PERMISSION_READ_CONTACTS:
                    load_contacts("");
                    break;
            }
        }
    }

    @Override
    public void onPermissionPreGranted(@NonNull String s) {
        switch (s) {
            case PERMISSION_READ_CONTACTS:
                load_contacts("");
                break;
        }
    }

    @Override
    public void onPermissionDeclined(@NonNull String[] permissionName) {
        if (permissionName.length > 0) {
            switch (permissionName[0]) {
                case PERMISSION_READ_CONTACTS:
                    // Without contact access there is nothing to show, so a refusal closes the
                    // screen.
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onPermissionNeedExplanation(@NonNull String permissionName) {
        switch (permissionName) {
            case PERMISSION_READ_CONTACTS:
                // closeActivity is false, so pressing OK asks for the permission again through
                // requestAfterExplanation.
                showAlertDialog(getString(R.string.access_contacts), getString(R.string.access_contacts_for_continue), permissionName, false);
                break;
        }
    }

    @Override
    public void onPermissionReallyDeclined(@NonNull String permissionName) {
        String title = getString(R.string.no_access);
        switch (permissionName) {
            case PERMISSION_READ_CONTACTS:
                // Shown when the permission can no longer be requested from here; the message
                // points to the system settings and OK closes the screen.
                new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(getString(R.string.access_contacts_from_settings))
                        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityAddressBook.this.finish();
                            }
                        }).create().show();
                break;
        }
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out; with closeActivity true, OK just
     * closes the dialog and nothing is requested again.
     */
    private void showAlertDialog(String title, String message, @NonNull final String permissionName, final boolean closeActivity) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!closeActivity) {
                            permissionHelper.requestAfterExplanation(permissionName);
                        }
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onNoPermissionNeeded() {
        // On systems without runtime permissions, loading goes through start_event and KEY_WORD
        // instead of the grant callbacks.
        start_event();
    }

    private void load_contacts(String search) {
        // Each call starts a new task instead of reusing one, because an AsyncTask instance can
        // only be executed once.
        asyncTask = new PrepareDataTask(search);
        asyncTask.execute();
    }

    private void start_event() {
        // The null check is needed because a switch on a null String throws NullPointerException.
        if (KEY_WORD == null) return;
        switch (KEY_WORD) {
            case PERMISSION_READ_CONTACTS:
                load_contacts("");
                break;
        }
    }

    /**
     * Returns the activity itself, so the anonymous and inner classes can get a Context without
     * writing ActivityAddressBook.this.
     */
    private Context context() {
        return this;
    }

    /**
     * View holder stored in each child row's tag so a recycled row skips its findViewById calls.
     */
    private static class ChildHolder {
        TextView number;
        TextView number_type;
        TextView carrier;
        ImageView icon;
        ImageButton blockButton;
        ImageView spy;
    }

    /**
     * View holder for a group row, cached in the row's tag like ChildHolder.
     */
    private static class GroupHolder {
        TextView name;
    }

    /**
     * Reads the list passed to setData by reference, so children that the click handler adds to a
     * GroupItem show up the next time the group is drawn. Child rows come from getRealChildView
     * and getRealChildrenCount, the hooks the animated list uses.
     */
    private class ContactsAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

        private LayoutInflater inflater;

        private List<Functions.GroupItem> items;
        private String search;

        ContactsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void setData(List<Functions.GroupItem> items, String search) {
            this.items = items;
            this.search = search;
        }

        @Override
        public Functions.ChildItem getChild(int groupPosition, int childPosition) {
            return items.get(groupPosition).items.get(childPosition);
        }

        /**
         * Child ids are plain positions within the group.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                     ViewGroup parent) {
            ChildHolder holder;
            final Functions.ChildItem item = getChild(groupPosition, childPosition);
            // A null convertView means no row is available for reuse, so a new one is inflated and
            // its holder is stored in the tag; otherwise the cached holder is reused.
            if (convertView == null) {
                holder = new ChildHolder();
                convertView = inflater.inflate(R.layout.list_item_address_book, parent, false);
                holder.number = convertView.findViewById(R.id.ab_number);
                holder.number_type = convertView.findViewById(R.id.ab_number_type);
                holder.carrier = convertView.findViewById(R.id.ab_carrier);
                holder.icon = convertView.findViewById(R.id.ab_icon);
                holder.spy = convertView.findViewById(R.id.ab_spy);
                holder.blockButton = convertView.findViewById(R.id.ab_menu);
                convertView.setTag(holder);
            } else {
                holder = (ChildHolder) convertView.getTag();
            }
            final String number = item.number;
            // Listeners are set again on every bind because a recycled row may have shown a
            // different number; each listener captures this row's number.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Snackbar.make(toolbar, number, Snackbar.LENGTH_LONG)
                            .setAction(context().getString(R.string.call), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The call is placed only if CALL_PHONE is already
                                    // granted. Otherwise tapping the action does nothing.
                                    if (permissionHelper.isPermissionGranted(Manifest.permission.CALL_PHONE)) {
                                        Intent intentCall = new Intent(Intent.ACTION_CALL);
                                        intentCall.setData(Uri.parse("tel:" + number));
                                        startActivity(intentCall);
                                    }
                                }
                            })
                            .setActionTextColor(Color.WHITE).show();
                }
            });
            holder.number_type.setText(item.number_type);
            holder.number.setText(item.number);
            holder.carrier.setText(item.carrier);
            // The menu button on each row opens Functions.show_menu for that row's number.
            holder.blockButton.setImageDrawable(new IconicsDrawable(context())
                    .icon(GoogleMaterial.Icon.gmd_perm_data_setting)
                    .color(Functions.getThemeColor(context(), false))
                    .sizeDp(Functions.DP_PHONE));
            holder.blockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Functions.show_menu(number, v, context());
                }
            });
            holder.icon.setBackgroundResource(item.icon);

            // Both branches set the spy drawable and the visibility of ab_fake_view, so a recycled
            // row never keeps the marker from the number it showed before.
            if (item.spy) {
                holder.spy.setImageDrawable(new IconicsDrawable(context())
                        .icon(FontAwesome.Icon.faw_user_secret)
                        .color(Functions.getThemeColor(context(), false))
                        .sizeDp(Functions.DP_SPY_SIZE));
                View v = convertView.findViewById(R.id.ab_fake_view);
                v.setVisibility(View.VISIBLE);
            } else {
                // Setting the empty drawable clears any spy icon left in a recycled row.
                holder.spy.setImageDrawable(ContextCompat.getDrawable(context(), R.drawable.empty));
                View v = convertView.findViewById(R.id.ab_fake_view);
                v.setVisibility(View.GONE);

            }
            return convertView;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            // Gives 0 for a group whose children have not been built yet.
            return items.get(groupPosition).items.size();
        }

        @Override
        public Functions.GroupItem getGroup(int groupPosition) {
            return items.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return items.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group ids are plain positions in the current items list.
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            GroupHolder holder;
            Functions.GroupItem item = getGroup(groupPosition);
            if (convertView == null) {
                holder = new GroupHolder();
                convertView = inflater.inflate(R.layout.group_item_address_book, parent, false);
                holder.name = convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (GroupHolder) convertView.getTag();
            }
            // A non-empty search highlights the first occurrence of the lower-cased search text in
            // the lower-cased name. Example: for name "Anna Lee" and search "Lee", the span covers
            // 5..8. If the text is not found, start is -1, setSpan throws, and the catch leaves
            // the name without a highlight.
            if (search.equals("")) {
                holder.name.setText(item.name);
            } else {
                SpannableString ss = new SpannableString(item.name);
                try {
                    String low_case = item.name.toLowerCase(Locale.getDefault());
                    int start = low_case.indexOf(search.toLowerCase(Locale.getDefault()));
                    int end = start + search.length();
                    ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context(), R.color.colorPrimaryDark)), start, end, 0);
                } catch (Exception e) {

                }

                holder.name.setText(ss);
            }
            return convertView;
        }


        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * One contact load for one search string. The background step queries contacts and builds the
     * group list, and the UI-thread steps show a progress dialog before and fill the list after;
     * it writes the activity's contactsById field directly.
     */
    private class PrepareDataTask extends AsyncTask<Void, Void, Void> {
        ArrayList<Functions.GroupItem> items;
        private ProgressDialog progressDialog;
        private String search;

        PrepareDataTask(String search) {
            this.search = search;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Both filtering by search text and by the saved account types happen inside
            // Functions.getNumbers; this step only turns its result into groups.
            contactsById = Functions.getNumbers(context(), search, getSavedValues(context(), prefs));

            items = new ArrayList<>();
            // The LongSparseArray is walked by index, and keyAt gives the contact id that the
            // click handler later uses to find the contact's numbers.
            for (int i = 0; i < contactsById.size(); i++) {

                // New GroupItems start with no children; they are filled on first expansion.
                Functions.GroupItem item = new Functions.GroupItem();
                item.name = contactsById.valueAt(i).name;
                item.contact_id = contactsById.keyAt(i);
                items.add(item);
            }
            Collections.sort(items, new Comparator<Functions.GroupItem>() {
                @Override
                public int compare(Functions.GroupItem obj1, Functions.GroupItem obj2) {
                    // ## Ascending order
                    if (obj1.name != null && obj2.name != null) {
                        // Compares names lower-cased in the default locale, so for example "bob"
                        // sorts before "Carl"; if either name is null the pair counts as equal.
                        return obj1.name.toLowerCase(Locale.getDefault()).compareTo(obj2.name.toLowerCase(Locale.getDefault())); // To compare string values
                    } else {
                        return 0;
                    }
                }
            });
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background step, so the progress dialog is visible
            // while contacts are queried.
            show_progress_dialog();
        }

        void show_progress_dialog() {
            progressDialog = new ProgressDialog(context());
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.contacts_loading));
            // The dialog cannot be cancelled by the user; only onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the background step, so the adapter and click handler
            // are built there, then this task's own dialog is dismissed.
            fill_listview(items, search);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
        }
    }


}
