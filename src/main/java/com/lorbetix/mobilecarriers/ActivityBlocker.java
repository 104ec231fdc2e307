/*
 * Builds one flat list from three sources: black list and white list entries from the check table,
 * then block-log entries, all shown through a two-line SimpleAdapter. Each row map carries the
 * content URI and _id of the row it came from, so the delete dialog removes it from the right
 * table without knowing its section. After a delete, load rebuilds the whole list from the
 * provider.
 */
package com.lorbetix.mobilecarriers;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The blocker screen: the black list and the white list (checkinfo rows whose date holds
 * "number\nnickname") and the block log. Tapping an entry offers to delete it; the menu opens the
 * block settings.
 */
public class ActivityBlocker extends AppCompatActivity {

    /**
     * Row maps in display order; a list position indexes straight into it, so load refills it and
     * resets the adapter together.
     */
    private final List<Map<String, String>> rows = new ArrayList<>();
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the views inflate with it.
        setTheme(Functions.getMyTheme(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocker);
        setSupportActionBar(findViewById(R.id.toolbar_blocker));
        list = findViewById(R.id.list_blocker);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Final so the dialog's delete listener still reaches this row after the click
                // handler has returned.
                final Map<String, String> row = rows.get(position);
                new AlertDialog.Builder(ActivityBlocker.this)
                        .setTitle(R.string.delete_entry)
                        .setMessage(row.get("title"))
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes by _id on the row's own base URI, which the provider
                                // routes to the matching table.
                                getContentResolver().delete(Uri.parse(row.get("uri")), "_id = ?", new String[]{row.get("id")});
                                // Reloading drops the deleted entry and lines list positions up
                                // with rows again.
                                load();
                            }
                        }).show();
            }
        });
        load();
    }

    private void load() {
        // Clearing first keeps repeated loads from appending duplicates.
        rows.clear();
        addList(R.string.BLACKLISTNUMBERS, R.string.black_list);
        addList(R.string.WHITELISTNUMBERS, R.string.white_list);
        // Block-log rows come newest first by _id; the title is the number and the text is the log
        // label, date and contact name.
        Cursor c = getContentResolver().query(CarriersDescriptor.def.CONTENT_URI_LOG_BLOCK,
                new String[]{"_id", "contact_name", "number", "date"}, null, null, "_id DESC");
        try {
            while (c != null && c.moveToNext()) {
                addRow(CarriersDescriptor.def.CONTENT_URI_LOG_BLOCK, c.getString(0), c.getString(2),
                        getString(R.string.block_log) + ": " + c.getString(3) + " " + c.getString(1));
            }
        } finally {
            // Closed in finally so an exception while reading still frees the cursor; c is
            // null-checked because the query may return none.
            if (c != null) c.close();
        }
        list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "text"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    private void addList(int description, int section) {
        Cursor c = getContentResolver().query(CarriersDescriptor.def.CONTENT_URI_CHECK,
                new String[]{"_id", "date"}, "[description]=(?)", new String[]{getString(description)}, null);
        try {
            while (c != null && c.moveToNext()) {
                // Example: a black-list date "79001234567\nwork" gives title 79001234567 and text
                // "<black list>: work"; with no newline the text is the section name alone.
                String[] entry = c.getString(1).split("\n");
                addRow(CarriersDescriptor.def.CONTENT_URI_CHECK, c.getString(0), entry[0],
                        getString(section) + (entry.length > 1 ? ": " + entry[1] : ""));
            }
        } finally {
            if (c != null) c.close();
        }
    }

    private void addRow(Uri uri, String id, String title, String text) {
        Map<String, String> row = new HashMap<>();
        row.put("uri", uri.toString());
        row.put("id", id);
        row.put("title", title);
        row.put("text", text);
        rows.add(row);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_blocker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // ActivityPreference is opened with the block settings string passed as an extra under the
        // XML key.
        if (item.getItemId() == R.id.menu_settings_block) {
            startActivity(new Intent(this, ActivityPreference.class)
                    .putExtra(getString(R.string.XML), getString(R.string.menu_settings_block)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
