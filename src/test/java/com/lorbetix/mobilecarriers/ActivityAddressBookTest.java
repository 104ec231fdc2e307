/*
 * Robolectric tests, in the Russian locale, of the address book screen over fake contacts from
 * SystemData. They cover name order, expanding a contact into its number with carrier text and
 * icon, calling, collapsing, search and the account filter dialog. They also check how a refused
 * permission is handled by the address book and by the call log.
 */
package com.lorbetix.mobilecarriers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-rRU")
public class ActivityAddressBookTest {
    private ActivityAddressBook activity;
    private AnimatedExpandableListView list;

    @Before
    public void setUp() {
        // Each test starts from a newly installed fake store of four contacts, added out of
        // alphabetical order so that the expected order must come from the screen's own sorting.
        SystemData.install();
        SystemData.contact(1, "com.google", "Борис", "+79161234567");
        SystemData.contact(2, "com.google", "анна", "+79251234567");
        // A null account type keeps this contact out of the account dialog, which lists only
        // Google and Whatsapp after the all-accounts item.
        SystemData.contact(4, null, "Дима", "+79771234567"); // kept on the phone only
        SystemData.contact(3, "com.whatsapp", "Вера", "+79031234567");
    }

    private void open() {
        // The permission is granted before the activity is built so that it loads contacts instead
        // of asking; refusedPermissionClosesOrExplains builds it without this.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity = Robolectric.buildActivity(ActivityAddressBook.class).setup().get();
        list = (AnimatedExpandableListView) activity.findViewById(R.id.animatedListview_new);
    }

    private List<String> shown(int count) throws Exception {
        // Loading is asynchronous, so this waits until the adapter has exactly count groups and at
        // least count rows are laid out; rows without a name view, such as expanded number rows,
        // are skipped.
        TestUtil.waitFor(() -> list.getExpandableListAdapter() != null
                && list.getExpandableListAdapter().getGroupCount() == count && list.getChildCount() >= count);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.name);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    @Test
    public void listsContactsAndExpandsOneIntoItsNumbers() throws Exception {
        open();
        // The lowercase "анна" comes first, so the expected order ignores letter case.
        assertEquals(List.of("анна", "Борис", "Вера", "Дима"), shown(4));

        // Expanding group 0 inserts its single number row at index 1, so the list then has 5 rows.
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestUtil.waitFor(() -> list.getChildCount() == 5);
        assertEquals("+79251234567", ((TextView) list.getChildAt(1).findViewById(R.id.ab_number)).getText().toString());
        // The +7925 number is expected to map to МегаФон in both the carrier text and the icon
        // resource.
        assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.ab_carrier)).getText().toString().startsWith("ПАО \"МегаФон\""));
        ImageView icon = (ImageView) list.getChildAt(1).findViewById(R.id.ab_icon);
        assertEquals(R.drawable.icon_megafon, shadowOf(icon.getBackground()).getCreatedFromResId());
        // Tapping a number offers a call, which dials it when calls are allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        // The started intent carries the number unchanged, with its plus sign, as a tel: URI.
        assertEquals("tel:+79251234567", shadowOf(activity).getNextStartedActivity().getDataString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        // The 400 ms let the collapse animation finish before the expanded state is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(list.isGroupExpanded(0));
    }

    @Test
    public void searchFiltersByNameAndAccountsDialogByAccountType() throws Exception {
        open();
        shown(4);
        shadowOf(activity).clickMenuItem(R.id.action_search);
        EditText search = (EditText) activity.getSupportActionBar().getCustomView().findViewById(R.id.edtSearch);
        // "ори" is a substring of "Борис" only, so one group remains.
        search.setText("ори");
        assertEquals(List.of("Борис"), shown(1));
        // Turning search off again restores all four contacts.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        shown(4);

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(List.of("Все аккаунты", "Google", "Whatsapp"), texts(dialog.getItems()));
        // Index 0 is all accounts and index 2 is Whatsapp; with both checked, only the Whatsapp
        // contact Вера is expected.
        dialog.setSelectedIndices(new Integer[]{0, 2});
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(List.of("Вера"), shown(1));
    }

    private static List<String> texts(List<CharSequence> items) {
        List<String> out = new ArrayList<>();
        for (CharSequence c : items) out.add(c.toString());
        return out;
    }

    @Test
    public void refusedPermissionClosesOrExplains() {
        // Refused but askable again: the screen closes.
        Activity book = Robolectric.buildActivity(ActivityAddressBook.class).setup().get();
        shadowOf(book.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        // -1 is PackageManager.PERMISSION_DENIED.
        book.onRequestPermissionsResult(shadowOf(book).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{-1});
        assertTrue(book.isFinishing());
        // Refused for good: the call log explains where to allow it and closes on OK.
        Activity calls = Robolectric.buildActivity(ActivityCallLog.class).setup().get();
        // This class never grants READ_CALL_LOG, so the screen asked for it at start; with no
        // rationale set, the refusal is handled as final.
        calls.onRequestPermissionsResult(shadowOf(calls).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_CALL_LOG}, new int[]{-1});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(calls.getString(R.string.access_phone_from_settings), shadowOf(dialog).getMessage().toString());
        // The screen stays open until OK is pressed, and the main looper must run before finishing
        // shows.
        assertFalse(calls.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isFinishing());
    }
}
