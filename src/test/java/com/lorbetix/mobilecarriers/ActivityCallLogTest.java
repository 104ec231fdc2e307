/*
 * Robolectric tests of the call log screen over fake rows inserted into SystemData's calls table.
 * They cover grouping of consecutive calls by number, the carrier text of each row, ad rows placed
 * among the groups, and the group limit chosen in the menu. They also cover the popup menu of each
 * number: black and white lists, copying and the porting check.
 */
package com.lorbetix.mobilecarriers;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.NativeExpressAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-rRU")
public class ActivityCallLogTest {
    private ActivityCallLog activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        SystemData.install();
        // Call log access is granted up front so that the screen loads rows instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
    }

    private static void call(String number, int type, long date) {
        // Each row sets only number, type and date; date is in ms, and the tests expect newer
        // calls to be listed first.
        SystemData.db.execSQL("insert into calls(number, type, date) values(?,?,?)", new Object[]{number, type, date});
    }

    private View row(int count, int position) throws Exception {
        // Scrolling first makes the RecyclerView bind the wanted position, so rows off screen such
        // as position 5 can be fetched; the wait covers the asynchronous load.
        list.scrollToPosition(position);
        TestUtil.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count
                && list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void open() {
        activity = Robolectric.buildActivity(ActivityCallLog.class).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.quickreturn_list_call_log_new);
    }

    @Test
    public void groupsConsecutiveCallsAndLimitReloads() throws Exception {
        long now = System.currentTimeMillis();
        // Three calls of types 1, 2 and 3 to one number, at now-1 to now-3, form a single group
        // shown with " (3)".
        for (int t = 1; t <= 3; t++) call("+79251234567", t, now - t);
        call("9031234567", 1, now - 10); // national form: the row's country makes it +7 903...
        // Fifty numbers from +79161234510 to +79161234559, one call each and all older than the
        // rest, make groups 3 to 52, so there are 52 groups in all.
        for (int i = 10; i < 60; i++) call("+791612345" + i, 2, now - 100 - i);
        open();
        // No stored limit: 50 of the 52 groups, as the menu ticks, and ad rows at 5 and 30.
        View first = row(52, 0);
        assertEquals("+79251234567", text(first, R.id.phone_calls_new));
        assertEquals(" (3)", text(first, R.id.calls_count));
        assertTrue(text(first, R.id.tv_info_call_log).startsWith("ПАО \"МегаФон\""));
        // Row 1 is the national-form 903 number, expected as ВымпелКом, and row 2 is the first
        // 7916 number, expected as МТС.
        assertTrue(text(row(52, 1), R.id.tv_info_call_log).startsWith("ПАО \"ВымпелКом\""));
        assertTrue(text(row(52, 2), R.id.tv_info_call_log).startsWith("ПАО \"МТС\""));
        // Position 5 holds an ad container, not a call group.
        assertTrue(((ViewGroup) row(52, 5)).getChildAt(0) instanceof NativeExpressAdView);

        shadowOf(activity).clickMenuItem(R.id.count_25);
        // The second ad would need position 30, which is past the 26 items.
        row(26, 0); // 25 groups, an ad at 5
        shadowOf(activity).clickMenuItem(R.id.count_all);
        row(54, 0); // 52 groups, ads at 5 and 30
    }

    @Test
    public void numberMenuListsCopiesAndOffersPortingCheck() throws Exception {
        long now = System.currentTimeMillis();
        call("+79251234567", 1, now - 1);
        call("+74951234567", 1, now - 2);
        open();
        // Row 0 is the newer call, +79251234567, and its button opens that number's popup menu.
        View menuButton = row(2, 0).findViewById(R.id.button_add_to_black_list);

        assertEquals(List.of("Добавить в черный список", "Добавить в белый список", "Копировать", "Проверить перенос номера"), openMenu(menuButton));
        click(0);
        // An empty nickname is stored as "неизвестно", the same text the dialog prefills.
        input("");
        // stored() returns each entry as the number and the nickname joined by a newline.
        assertEquals(List.of("+79251234567\nнеизвестно"), stored("BLACKLISTNUMBERS"));
        openMenu(menuButton);
        click(1);
        input("Друг");
        assertEquals(List.of("+79251234567\nДруг"), stored("WHITELISTNUMBERS"));
        assertEquals(List.of("Удалить из черного списка", "Удалить из белого списка", "Копировать", "Проверить перенос номера"), openMenu(menuButton));
        // After both adds, the first two items become removal entries that act without a dialog;
        // both clicks go to the same popup.
        click(0);
        click(1);
        assertEquals(List.of(), stored("BLACKLISTNUMBERS"));
        assertEquals(List.of(), stored("WHITELISTNUMBERS"));

        // Copy puts the number on the clipboard with its plus, while the porting check passes it
        // to ActivitySearch without the plus.
        click(2);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+79251234567", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(3);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivitySearch.class.getName(), search.getComponent().getClassName());
        assertEquals("79251234567", search.getStringExtra(Functions.NUMBER));

        // A landline gets no porting check.
        assertEquals(3, openMenu(row(2, 1).findViewById(R.id.button_add_to_black_list)).size());
    }

    /**
     * Clicks the button and returns the titles of the latest PopupMenu, which later click() calls
     * then act on.
     */
    private static List<String> openMenu(View button) {
        button.performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    private static void click(int index) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().getItem(index);
        // Calls the click listener directly, so the popup need not be shown and stays the latest
        // one.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    private static void input(String nickname) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Every add dialog is expected to prefill "неизвестно" before the nickname is typed.
        assertEquals("неизвестно", dialog.getInputEditText().getText().toString());
        dialog.getInputEditText().setText(nickname);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static List<String> stored(String list) {
        List<String> out = new ArrayList<>();
        // List entries live under CONTENT_URI_CHECK, selected by list name in description, with
        // the entry text in the "date" column.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CarriersDescriptor.def.CONTENT_URI_CHECK,
                new String[]{"date"}, "[description]=(?)", new String[]{list}, null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }
}
