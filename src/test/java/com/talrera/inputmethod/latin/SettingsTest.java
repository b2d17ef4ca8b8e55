/*
 * Checks the settings screen and the settings key. Preferences are written straight into the
 * default shared preferences of the running input method, and the host's keyboard is expected to
 * follow at once. The fake list of enabled input methods decides the settings key's automatic
 * mode, and tapping the key starts the settings activity.
 */
package com.talrera.inputmethod.latin;

import static com.talrera.inputmethod.latin.KeyboardHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The stored value is the text of the given string resource, not its id.
     */
    static void setSettingsKey(KeyboardHost host, int mode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.ime);
        prefs.edit().putString("settings_key", host.ime.getString(mode)).commit();
    }

    /**
     * Fills the input method manager's enabled list with count fake entries, which the automatic
     * settings-key mode reads.
     */
    private static void enableInputMethods(int count) {
        List<InputMethodInfo> methods = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            methods.add(new InputMethodInfo("com.example", "Ime" + i, "Ime" + i, null));
        }
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setEnabledInputMethodInfoList(methods);
    }

    @Test
    public void settingsScreenShowsItsPreferencesAndSetsTheTheme() throws Exception {
        KeyboardHost host = start("text", 0);
        LatinIMESettings settings = Robolectric.setupActivity(LatinIMESettings.class);
        // Five preferences: the four checked by key, and the theme list set just below.
        assertEquals(5, settings.getPreferenceScreen().getPreferenceCount());
        for (String key : new String[]{"settings_key", "lock_keyboard_mode_change", "disable_gestures", "popup_on"}) {
            assertEquals(key, settings.findPreference(key).getKey());
        }
        ((ListPreference) settings.findPreference("key_layout_mode")).setValue("1");
        assertEquals(0xFFD0D0D0, ((ColorDrawable) host.view().getBackground()).getColor());
    }

    @Test
    public void settingsKeyFollowsItsPreferenceAtOnce() throws Exception {
        KeyboardHost host = start("email", 0);
        assertFalse(host.rows().contains("-100"));
        setSettingsKey(host, R.string.settings_key_mode_always_show);
        assertTrue(host.rows().contains("-100 @"));
        enableInputMethods(1);
        // In automatic mode the key is hidden with one enabled input method and shown with two.
        // Traced: auto with one hides it, hide with two hides it, and auto with two shows it next
        // to @.
        setSettingsKey(host, R.string.settings_key_mode_auto);
        assertFalse(host.rows().contains("-100"));
        setSettingsKey(host, R.string.settings_key_mode_always_hide);
        enableInputMethods(2);
        assertFalse(host.rows().contains("-100"));
        setSettingsKey(host, R.string.settings_key_mode_auto);
        assertTrue(host.rows().contains("-100 @"));
    }

    @Test
    public void settingsKeyOpensTheSettings() throws Exception {
        KeyboardHost host = start("text", 0);
        setSettingsKey(host, R.string.settings_key_mode_always_show);
        host.tap("-100");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LatinIMESettings.class.getName(), intent.getComponent().getClassName());
        // A new task is needed because the activity is started from the input method and not from
        // an activity.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
