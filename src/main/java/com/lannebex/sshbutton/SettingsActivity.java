package com.lannebex.sshbutton;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // sshtimeout, read by WidgetProvider
        addPreferencesFromResource(R.xml.settingspreferences);
    }
}
