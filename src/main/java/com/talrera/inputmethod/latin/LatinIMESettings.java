/*
 * Shows the preferences defined in the prefs XML; the keyboard reads them back through the default
 * shared preferences.
 */
package com.talrera.inputmethod.latin;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class LatinIMESettings extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);
    }
}
