/*
 * Checks the keyboard layouts (split, full, one-handed and its swapped side) and how a layout is
 * chosen: by the layout key, by key codes sent straight to onKey, by horizontal swipes, and by the
 * last layout used at start. It also checks the lock and the gesture preferences. Each check tells
 * the layout by the first key's share of the input method's maximum width and by that key's place,
 * which the layout helper derives. A preference is set and then a new host is started, so the new
 * host runs with the setting.
 */
package com.talrera.inputmethod.latin;

import static com.talrera.inputmethod.latin.KeyboardHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class LayoutTest {
    /** The layout shown, told by the width and place of the first key. */
    static String layout(KeyboardHost host) {
        // The share is whole percent by integer division. For example, a first key 97 wide in a
        // maximum width of 1080 gives 9700 / 1080 = 8, which is "split".
        Keyboard.Key first = host.keyboard().getKeys().get(0);
        int percent = first.width * 100 / host.ime.getMaxWidth();
        // Both one-handed forms fall under 8 percent, and they are told apart only by whether the
        // first key starts past x = 0.
        return percent >= 9 ? "full" : percent == 8 ? "split" : first.x > 0 ? "swapped" : "onehand";
    }

    private static void setPreference(KeyboardHost host, String key) {
        PreferenceManager.getDefaultSharedPreferences(host.ime).edit().putBoolean(key, true).commit();
    }

    /** Each word on a key is narrower than the key, at the size the view draws it, and so is each icon. */
    private static void assertLabelsFit(KeyboardHost host) throws Exception {
        // The view's private label text size is read by reflection, so each label is measured at
        // the size the view draws it.
        Field size = KeyboardView.class.getDeclaredField("mLabelTextSize");
        size.setAccessible(true);
        Paint paint = new Paint();
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(size.getInt(host.view()));
        for (Keyboard.Key key : host.keyboard().getKeys()) {
            // Labels of a single character are skipped, and longer ones must measure under the key
            // width less 2.
            if ((key.label != null) && (key.label.length() > 1)) {
                assertTrue(key.label.toString(), paint.measureText(key.label.toString()) < key.width - 2);
            }
            assertTrue(KeyboardHost.label(key), (key.icon == null) || (key.icon.getIntrinsicWidth() <= key.width));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void layoutKeyCyclesOnLettersAndSymbols() throws Exception {
        KeyboardHost host = start("text", EditorInfo.IME_ACTION_NONE);
        // The settings key is always shown, so its key is on every layout checked for fit.
        SettingsTest.setSettingsKey(host, R.string.settings_key_mode_always_show);
        // The mic on the symbols, and its sign on the letters' mode key.
        KeyboardSwitcher.getInstance().setVoiceMode(true, false);
        for (int page = 0; page < 2; page++) {
            // Three taps on Layout step split, full, one-handed and back to split, on the letters
            // and then, after -2, on the symbols.
            for (String layout : new String[]{"split", "full", "onehand"}) {
                assertEquals(layout, layout(host));
                assertLabelsFit(host);
                host.tap("Layout");
            }
            assertEquals("split", layout(host));
            // The second -2 brings back the letters, so the later tap on "a" types a letter.
            host.tap("-2");
        }
        host.ime.onKey(KeyboardSwitcher.KEYBOARDLAYOUT_SINGLE, null);
        assertEquals("onehand", layout(host));
        host.ime.onKey(KeyboardSwitcher.KEYBOARDLAYOUT_FULL, null);
        assertEquals("full", layout(host));
        host.ime.onKey(KeyboardSwitcher.KEYBOARDLAYOUT_QWERTY, null);
        assertEquals("split", layout(host));
        host.tap("a");
        assertEquals("a", host.edit.getText().toString());
    }

    @Test
    public void swapKeySwapsOnlyTheOneHandedSides() throws Exception {
        KeyboardHost host = start("text", 0);
        // The sublayout toggle changes nothing on split or full, and only the one-handed layout
        // swaps sides.
        host.ime.onKey(KeyboardSwitcher.KEYBOARDSUBLAYOUT_TOGGLE, null);
        assertEquals("split", layout(host));
        host.ime.onKey(KeyboardSwitcher.KEYBOARDLAYOUT_FULL, null);
        host.ime.onKey(KeyboardSwitcher.KEYBOARDSUBLAYOUT_TOGGLE, null);
        assertEquals("full", layout(host));
        host.ime.onKey(KeyboardSwitcher.KEYBOARDLAYOUT_SINGLE, null);
        host.tap("Swap");
        assertEquals("swapped", layout(host));
        // A phone field, and its symbols, on the swapped side.
        KeyboardSwitcher.getInstance().setKeyboardMode(KeyboardSwitcher.MODE_PHONE, 0, false);
        assertTrue(host.rows().startsWith("1 2 3"));
        host.tap("*#(");
        // The phone keypad and its symbols keep the swapped side. Their rows start with "1 2 3"
        // and "( ) N".
        assertTrue(host.rows().startsWith("( ) N"));
        KeyboardSwitcher.getInstance().setKeyboardMode(KeyboardSwitcher.MODE_TEXT, 0, false);
        host.tap("Swap");
        assertEquals("onehand", layout(host));
    }

    @Test
    public void lockBlocksTheLayoutChangeButNotTheSwap() throws Exception {
        KeyboardHost host = start("text", 0);
        // One-handed is chosen before the lock is set. The new start then runs locked with that
        // layout.
        host.ime.onKey(KeyboardSwitcher.KEYBOARDLAYOUT_SINGLE, null);
        setPreference(host, "lock_keyboard_mode_change");
        host = start("text", 0);
        // Neither the Layout key nor a layout code gets past the lock, but Swap still works.
        host.tap("Layout");
        host.ime.onKey(KeyboardSwitcher.KEYBOARDLAYOUT_QWERTY, null);
        assertEquals("onehand", layout(host));
        host.tap("Swap");
        assertEquals("swapped", layout(host));
    }

    private static void swipe(KeyboardHost host, float fromX, float toX) {
        float y = host.key("a").y;
        // The swipe runs along the row of "a" in ten moves 3 ms apart, the last being the release.
        // Each step drifts one pixel down, and from 10 to 310 each step covers 30.
        host.touch(MotionEvent.ACTION_DOWN, fromX, y);
        for (int step = 1; step <= 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3));
            host.touch(step < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, fromX + (toX - fromX) * step / 10, y + step);
        }
    }

    @Test
    public void swipesStepTheLayoutUnlessGesturesAreDisabled() throws Exception {
        KeyboardHost host = start("text", 0);
        // From the starting split, a rightward swipe goes to full, and two leftward swipes go back
        // through split to one-handed. No swipe types any text.
        swipe(host, 10, 310);
        assertEquals("full", layout(host));
        swipe(host, 310, 10);
        swipe(host, 310, 10);
        assertEquals("onehand", layout(host));
        assertEquals("", host.edit.getText().toString());

        setPreference(host, "disable_gestures");
        host = start("text", 0);
        // The layout stays one-handed because a new start shows the last layout used, and with
        // gestures off the swipe does not change it.
        swipe(host, 10, 310);
        assertEquals("onehand", layout(host));
    }

    @Test
    public void newStartShowsTheLastLayout() throws Exception {
        start("text", 0).tap("Layout");
        // Tapping Layout on the first host moves split to full, and the layout is still full on
        // the next start.
        assertEquals("full", layout(start("text", 0)));
    }

    @Test
    public void voiceOnSymbolsGoesOnTheFullLayoutsSymbols() throws Exception {
        KeyboardHost host = start("text", 0);
        host.ime.onKey(KeyboardSwitcher.KEYBOARDLAYOUT_FULL, null);
        KeyboardSwitcher.getInstance().setVoiceMode(true, false);
        host.tap("-2");
        // On the full layout's symbols, the key with code -101 sends the voice code.
        assertEquals(LatinKeyboard.KEYCODE_VOICE, host.key("-101").codes[0]);
        host.tap("ABC");
        assertFalse(host.rows().contains("-101"));
        assertTrue(host.rows().contains(","));
        assertEquals("full", layout(host));
    }
}
