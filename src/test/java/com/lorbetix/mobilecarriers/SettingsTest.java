/*
 * Opens ActivityPreference once for each settings screen name and checks which preferences it
 * shows. It also follows the look screen's preview entry through ToastActivity to the card
 * service. open() passes the screen's string under the extra keyed by R.string.XML and reads the
 * resulting PreferenceScreen from the activity's preferenceFragment field. keys() flattens that
 * screen to one string, so a whole screen can be compared in a single assertion.
 */
package com.lorbetix.mobilecarriers;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-rRU")
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private PreferenceScreen open(int menu) {
        // Both the extra's key and its value are string resources, so the test and the activity
        // must read the same ones.
        Intent intent = new Intent(app, ActivityPreference.class).putExtra(app.getString(R.string.XML), app.getString(menu));
        ActivityPreference activity = Robolectric.buildActivity(ActivityPreference.class, intent).setup().get();
        return ((PreferenceFragment) activity.preferenceFragment).getPreferenceScreen();
    }

    private String keys(PreferenceScreen screen) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) keys.add(screen.getPreference(i).getKey());
        // List.toString gives "[a, b]", and a preference with no key prints as null, as in the
        // look screen's first entry.
        return keys.toString();
    }

    @Test
    public void eachScreenOpensWithItsPreferences() {
        assertEquals("[incoming, outcoming, show_friends, show_until_end, toast_time_outcoming]", keys(open(R.string.menu_settings_need_to_show)));
        // The leading null is the keyless preview entry that cardPreviewShowsWelcomeCard opens
        // through getPreference(0).
        assertEquals("[null, move_while_calling, full_weight, diff_set_call, full_weight_ish, icon_available, background_available, "
                + "pref_size_msg, pref_style_msg, diff_set_add_text, pref_size_msg_add, pref_style_msg_add]", keys(open(R.string.menu_settings_look)));
        assertEquals("[show_short_numbers, region_code]", keys(open(R.string.menu_settings_short_numbers)));
        assertEquals("[add_info, fields]", keys(open(R.string.menu_settings_add_info)));
        // The MNP screen is checked only by its count of top-level preferences.
        assertEquals(1, open(R.string.menu_settings_mnp).getPreferenceCount());
        assertEquals("[b_mode, block_private_calls, block_notification]", keys(open(R.string.menu_settings_block)));

        PreferenceScreen accept = open(R.string.menu_settings_accept_call);
        assertEquals("[ask, ask_short, ask_8800, regions, carriers]", keys(accept));
        // The choices come from the numbers_9 table.
        List<CharSequence> carriers = Arrays.asList(((MultiSelectListPreference) accept.findPreference("carriers")).getEntries());
        // The accept-call screen's carrier choice is expected to offer exactly five entries.
        assertEquals(5, carriers.size());
        assertTrue(carriers.contains("ПАО \"МегаФон\""));
        List<CharSequence> regions = Arrays.asList(((MultiSelectListPreference) accept.findPreference("regions")).getEntryValues());
        // The stored region values must be these three, in this order.
        assertEquals(Arrays.asList("Российская Федерация", "г. Москва и Московская область", "г. Санкт-Петербург и Ленинградская область"), regions);
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void otherLanguagesAskWithoutRegions() {
        assertEquals("[ask, ask_short, carriers]", keys(open(R.string.menu_settings_accept_call)));
    }

    @Test
    public void cardPreviewShowsWelcomeCard() {
        Intent preview = open(R.string.menu_settings_look).getPreference(0).getIntent();
        assertEquals(ToastActivity.class.getName(), preview.getComponent().getClassName());

        // Without overlay access the preview offers the permission instead.
        ToastActivity asking = Robolectric.buildActivity(ToastActivity.class, preview).setup().get();
        assertNotNull(ShadowDialog.getLatestDialog());
        // Without overlay permission, the activity must stay open with its dialog and start no
        // service.
        assertTrue(!asking.isFinishing() && shadowOf(app).getNextStartedService() == null);

        ShadowSettings.setCanDrawOverlays(true);
        ToastActivity shown = Robolectric.buildActivity(ToastActivity.class, preview).setup().get();
        // With the permission granted, the activity is expected to finish at once after starting a
        // service, whose intent is taken next.
        assertTrue(shown.isFinishing());
        ServiceController<MyServiceCardView> card = Robolectric.buildService(MyServiceCardView.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ShadowWindowManagerImpl wm = Shadow.extract(card.get().getSystemService(Context.WINDOW_SERVICE));
        // The last view added to the window manager is taken as the card.
        View view = wm.getViews().get(wm.getViews().size() - 1);
        assertEquals(app.getString(R.string.welcome_message), ((TextView) view.findViewById(R.id.message_info)).getText().toString());
        card.destroy();
    }
}
