/*
 * Shows one settings screen chosen by the caller: onCreate reads a string extra, compares it with
 * a set of menu string resources, and puts the matching PreferenceFragment subclass into the
 * activity's content area. Each nested fragment only inflates its own preference XML in onCreate,
 * and the accept-call fragment picks between two XML resources by the current locale's language.
 */
package com.lorbetix.mobilecarriers;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import java.util.Locale;

public class ActivityPreference extends PreferenceActivity {
    /**
     * Stays null when the extra matches none of the menu strings; no fragment is then added and
     * the activity shows no preferences.
     */
    Fragment preferenceFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window and the preference views are built
        // with it.
        setTheme(Functions.getMyTheme(this));
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The extra's key is itself a string resource, so the caller must use the same key and
        // pass one of the menu_settings_* values.
        String xml = intent.getStringExtra(getString(R.string.XML));


        if (xml.equals(getString(R.string.menu_settings_need_to_show))) {
            preferenceFragment = new MyPreferenceFragment_need_to_show();
        }

        if (xml.equals(getString(R.string.menu_settings_look))) {
            preferenceFragment = new MyPreferenceFragment_look();
        }

        if (xml.equals(getString(R.string.menu_settings_accept_call))) {
            preferenceFragment = new MyPreferenceFragment_accept_call();
        }

        if (xml.equals(getString(R.string.menu_settings_short_numbers))){
            preferenceFragment = new MyPreferenceFragment_short_numbers();
        }

        if (xml.equals(getString(R.string.menu_settings_add_info))){
            preferenceFragment = new MyPreferenceFragment_add_info();

        }

        if (xml.equals(getString(R.string.menu_settings_mnp))) {
            preferenceFragment = new MyPreferenceFragment_mnp();
        }

        if(xml.equals(getString(R.string.menu_settings_block))) {
            preferenceFragment = new MyPreferenceFragment_block();
        }


        if (preferenceFragment != null) {
            // Replacing on android.R.id.content puts the fragment into the activity's root view,
            // so no layout file is needed.
            getFragmentManager().beginTransaction().replace(android.R.id.content, preferenceFragment).commit();
        }

    }

    public static class MyPreferenceFragment_need_to_show extends PreferenceFragment//need_to_show
    {
        @Override
        public void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_need_to_show);

        }
    }
    public static class MyPreferenceFragment_look extends PreferenceFragment//look
    {
        @Override
        public void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_look);

        }
    }
    public static class MyPreferenceFragment_accept_call extends PreferenceFragment//accept_call
    {
        @Override
        public void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // The language from Functions.getCurrentLocale is lower-cased, and only exactly "ru"
            // selects settings_accept_call; any other language, e.g. "en" or "uk", gets
            // settings_accept_call_ino.
            String language = Functions.getCurrentLocale(getActivity())
                                                .getLanguage()
                                                .toLowerCase(Locale.getDefault());

            if(language.equals("ru")) {
                addPreferencesFromResource(R.xml.settings_accept_call);
            }
            else {
                addPreferencesFromResource(R.xml.settings_accept_call_ino);
            }
        }
    }
    public static class MyPreferenceFragment_short_numbers extends PreferenceFragment
    {
        @Override
        public void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_short_numbers);
        }
    }

    public static class MyPreferenceFragment_add_info extends PreferenceFragment
    {
        @Override
        public void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_add_info);
        }
    }

    public static class MyPreferenceFragment_mnp extends PreferenceFragment
    {
        @Override
        public void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_mnp);
        }
    }
    public static class MyPreferenceFragment_block extends PreferenceFragment
    {
        @Override
        public void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_block);
        }
    }
}
