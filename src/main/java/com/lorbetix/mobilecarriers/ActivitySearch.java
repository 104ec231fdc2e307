/*
 * search reads the field, clears the previous result, normalizes the number with the network
 * country ISO and the short-number preferences, then starts LookUp. LookUp runs
 * ThreadGetDataByNumber and fills carrier, region, icon and the ported mark; for a number of the
 * form +79 plus nine digits it chains CheckMnp. CheckMnp runs ThreadGetMnpNumber, records the
 * outcome through the provider in the ported or the unmigrated table, and sets the status line.
 * Both tasks skip the UI once the activity is finishing.
 */
package com.lorbetix.mobilecarriers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Looks up a typed, pasted or handed-over number: carrier, region and icon from the local
 * database, and for a +79 mobile number the carrier that serves it now.
 */
public class ActivitySearch extends AppCompatActivity {
    /**
     * Default preferences, read for show_short_numbers and region_code.
     */
    private SharedPreferences prefs;
    private MonitoringEditText edtNumber;
    private ImageView imgCarrier;
    private TextView txtCarrier, txtRegion, txtPorted, txtMnp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(Functions.getMyTheme(this));
        setContentView(R.layout.activity_search);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Toolbar toolbar = findViewById(R.id.toolbar_search);
        // The light popup theme applies when the "theme" flag in the PREFERENCE file is false or
        // absent.
        if (!getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("theme", false)) {
            toolbar.setPopupTheme(R.style.PopupMenuLight);
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        edtNumber = findViewById(R.id.edtNumber);
        imgCarrier = findViewById(R.id.imgCarrier);
        txtCarrier = findViewById(R.id.txtCarrier);
        txtRegion = findViewById(R.id.txtRegion);
        txtPorted = findViewById(R.id.txtPorted);
        txtMnp = findViewById(R.id.txtMnp);

        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        edtNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        edtNumber.setOnPasteListener(new MonitoringEditText.OnPasteListener() {
            @Override
            public void onPaste() {
                search();
            }
        });

        // The number menu hands the number over without its "+".
        String number = getIntent().getStringExtra(Functions.NUMBER);
        if (number != null) {
            // Example: the extra "79001234567" becomes "+79001234567" and is searched at once.
            edtNumber.setText("+" + number);
            search();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void search() {
        // A null Editable counts as empty; trimming drops stray spaces around a pasted number.
        String text = edtNumber.getText() == null ? "" : edtNumber.getText().toString().trim();
        // Old results are cleared before the empty check, so an empty search also blanks the
        // previous answer.
        txtCarrier.setText("");
        txtRegion.setText("");
        txtMnp.setText("");
        txtPorted.setVisibility(View.GONE);
        imgCarrier.setImageDrawable(null);
        if (text.equals("")) {
            Toast.makeText(this, getString(R.string.enter_number), Toast.LENGTH_SHORT).show();
            return;
        }
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The raw text is normalized first, then with the current network's country ISO, and
        // CheckShortNumber then applies the show_short_numbers and region_code preferences.
        String number = Functions.normalizeNumberUsingIso(Functions.normalizeNumber(text), tm.getNetworkCountryIso());
        number = Functions.CheckShortNumber(number, prefs.getBoolean("show_short_numbers", false), prefs.getString("region_code", ""));
        // true lets this lookup start the online check.
        new LookUp(number, true).execute();
    }

    private class LookUp extends AsyncTask<Void, Void, Map<String, Object>> {
        private final String number;
        /**
         * false for the re-run after CheckMnp finds the number not ported, so that LookUp starts
         * no second CheckMnp.
         */
        private final boolean check;

        LookUp(String number, boolean check) {
            this.number = number;
            this.check = check;
        }

        @Override
        protected Map<String, Object> doInBackground(Void... voids) {
            Map<String, Object> input = new HashMap<>();
            input.put("NUMBER", number);
            input.put("CONTEXT", getApplicationContext());
            ThreadGetDataByNumber thread = new ThreadGetDataByNumber(input);
            thread.start();
            try {
                // doInBackground already runs off the main thread, so waiting here on join does
                // not block the UI.
                thread.join();
            } catch (InterruptedException ignored) {
            }
            return thread.getData();
        }

        @Override
        protected void onPostExecute(Map<String, Object> data) {
            // Results that arrive while the screen is closing are dropped.
            if (isFinishing()) return;
            // Example: "Carrier\r\nRegion" gives info[0] "Carrier" and info[1] "Region"; with no
            // CRLF the region is empty, and the limit of 2 keeps any later CRLF inside the region.
            String[] info = String.valueOf(data.get("NumberInfo")).split("\r\n", 2);
            txtCarrier.setText(info[0]);
            txtRegion.setText(info.length > 1 ? info[1] : "");
            int icon = Functions.returnIconCarrier(info[0], ActivitySearch.this);
            // The generic icon stands in when returnIconCarrier gives the empty drawable.
            imgCarrier.setImageResource(icon == R.drawable.empty ? R.drawable.empty_icon : icon);
            // The ported mark shows only when MNP_DB is the Integer 1; another value or a missing
            // key hides it.
            txtPorted.setVisibility(Integer.valueOf(1).equals(data.get("MNP_DB")) ? View.VISIBLE : View.GONE);
            // Example: +79001234567 matches (12 characters); +7495... or a shorter number does
            // not.
            if (check && number.matches("\\+79\\d{9}")) {
                txtMnp.setText(getString(R.string.mnp_checking_progress));
                new CheckMnp(number).execute();
            }
        }
    }

    /**
     * Asks the online lookup who serves the number now and stores the outcome: a ported number in
     * the ported list, any other in the checked numbers, both keyed without "+".
     */
    private class CheckMnp extends AsyncTask<Void, Void, Functions.ListModel> {
        private final String number;

        CheckMnp(String number) {
            this.number = number;
        }

        @Override
        protected Functions.ListModel doInBackground(Void... voids) {
            Map<String, Object> input = new HashMap<>();
            input.put("NUMBER", number);
            input.put("CONTEXT", getApplicationContext());
            ThreadGetMnpNumber thread = new ThreadGetMnpNumber(input);
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException ignored) {
            }
            Functions.ListModel mnpdata = thread.getData();
            // An empty or unknown carrier returns at once, so a failed check stores nothing.
            if (mnpdata.getCarrier().equals("") || mnpdata.getCarrier().equals(getString(R.string.unknown))) {
                return mnpdata;
            }
            // Keys drop the leading "+": +79001234567 is stored as 79001234567.
            String key = number.substring(1);
            // An empty result means no row yet, which picks insert over update in the matching
            // table below.
            String inBdpn = Functions.getDataInBDPN(key);
            String unmigrated = Functions.getDataInCheckedUnmigratedNumbers(key);
            // A ported number is deleted from the unmigrated table and inserted or updated in the
            // ported table; an unported one is deleted from the ported table and inserted or
            // updated in the unmigrated table.
            if (mnpdata.checkIsMigrated()) {
                if (!unmigrated.equals("")) {
                    getContentResolver().delete(CarriersDescriptor.def.CONTENT_URI_UNMIGRATED_NUMBERS, "[number] = (?)", new String[]{key});
                }
                String name = Functions.getContactName(number, ActivitySearch.this);
                ContentValues values = new ContentValues();
                // A number with no contact is saved under the placeholder name.
                values.put("name", name.equals(Functions.NO_CONTACT_INFORMATION) ? getString(R.string.neizvestno) : name);
                values.put("number", key);
                values.put("carrier", mnpdata.getCarrier());
                values.put("region", mnpdata.getRegion());
                if (inBdpn.equals("")) {
                    getContentResolver().insert(CarriersDescriptor.def.CONTENT_URI_MNP, values);
                } else {
                    getContentResolver().update(CarriersDescriptor.def.CONTENT_URI_MNP, values, "[number] = (?)", new String[]{key});
                }
            } else {
                if (!inBdpn.equals("")) {
                    getContentResolver().delete(CarriersDescriptor.def.CONTENT_URI_MNP, "[number] = (?)", new String[]{key});
                }
                ContentValues values = new ContentValues();
                values.put("number", key);
                // Stamps when the number was last found unported; an update refreshes the stamp.
                values.put("date", Functions.FulldateFormat.format(new Date()));
                if (unmigrated.equals("")) {
                    getContentResolver().insert(CarriersDescriptor.def.CONTENT_URI_UNMIGRATED_NUMBERS, values);
                } else {
                    getContentResolver().update(CarriersDescriptor.def.CONTENT_URI_UNMIGRATED_NUMBERS, values, "[number] = (?)", new String[]{key});
                }
            }
            return mnpdata;
        }

        @Override
        protected void onPostExecute(Functions.ListModel mnpdata) {
            if (isFinishing()) return;
            // The same failure test as in doInBackground.
            if (mnpdata.getCarrier().equals("") || mnpdata.getCarrier().equals(getString(R.string.unknown))) {
                txtMnp.setText(getString(R.string.mnp_carrier_not_found));
            } else if (mnpdata.checkIsMigrated()) {
                txtMnp.setText(getString(R.string.mnp_current_carrier, mnpdata.getCarrier()));
                // The mark is shown even when the local lookup had not marked the number as
                // ported.
                txtPorted.setVisibility(View.VISIBLE);
            } else {
                txtMnp.setText(getString(R.string.mnp_not_ported));
                // The stale ported row is gone: draw the number's own range again.
                if (txtPorted.getVisibility() == View.VISIBLE) new LookUp(number, false).execute();
            }
        }
    }
}
