/*
 * Drives the input method end to end through KeyboardHost, which starts it on a fake text field of
 * a given kind and editor action, then taps or touches keys and reads the field text and the shown
 * key rows. The tests cover typing, per-field keyboards, the enter key's action, shift and its
 * lock, the symbols keyboard, theme, voice, auto-completion, rebuilding, feedback and the GC retry
 * helper. KeyboardSwitcher is one shared instance, so a call on it changes the keyboard of the
 * host already started, without a new start. Long presses rely on idling the paused main looper
 * past the press timer.
 */
package com.talrera.inputmethod.latin;

import static com.talrera.inputmethod.latin.KeyboardHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LatinIMETest {
    /**
     * Gives the drawable resource id that the key's icon was loaded from, so a check can name the
     * expected icon without comparing pixels.
     */
    private static int icon(Keyboard.Key key) {
        return shadowOf(key.icon).getCreatedFromResId();
    }

    /**
     * A token holds no space, so the space key is written by its code 32, and the enter key by 10.
     */
    private static void taps(KeyboardHost host, String keys) {
        for (String token : keys.split(" ")) {
            host.tap(token);
        }
    }

    @Test
    public void typesLettersDeletesAndEnters() throws Exception {
        KeyboardHost host = start("text", EditorInfo.IME_ACTION_NONE);
        // h and i are typed, j is typed and then deleted by -5, and 10 adds a newline, which
        // leaves "hi\n".
        taps(host, "h i j -5 10");
        assertEquals("hi\n", host.edit.getText().toString());

        host = start("text", EditorInfo.IME_ACTION_GO);
        List<Integer> actions = new ArrayList<>();
        host.edit.setOnEditorActionListener((v, action, event) -> actions.add(action));
        // With an action set on the field, the enter key sends IME_ACTION_GO to the listener and
        // adds no text.
        taps(host, "Go");
        assertEquals(List.of(EditorInfo.IME_ACTION_GO), actions);
        assertEquals("", host.edit.getText().toString());
    }

    @Test
    public void eachFieldGetsItsKeyboard() throws Exception {
        KeyboardHost url = start("url", 0);
        url.tap(".com");
        assertEquals(".com", url.edit.getText().toString());
        assertTrue(start("email", 0).rows().contains("\n@\n"));
        KeyboardHost host = start("text", 0);
        assertFalse(host.rows().contains("@"));
        // Focus moves on to an email field.
        KeyboardSwitcher.getInstance().setKeyboardMode(KeyboardSwitcher.MODE_EMAIL, 0, false);
        assertTrue(host.rows().contains("\n@\n"));
        // Keys of a row are apart by spaces and rows by newlines, so the phone keypad is checked
        // as its first four rows.
        assertTrue(start("phone", 0).rows().startsWith("1 2 3\n4 5 6\n7 8 9\n* 0 #"));

        KeyboardHost number = start("number", 0);
        // A digit and a space keep the number keyboard up, where on the text symbols the space
        // after a symbol goes back to letters.
        taps(number, "1 32");
        assertTrue(number.rows().startsWith("1 2 3 4 5 6 7 8 9 0"));
    }

    @Test
    public void enterShowsTheFieldsAction() throws Exception {
        KeyboardHost host = start("text", EditorInfo.IME_ACTION_SEND);
        assertEquals("Send", host.key("10").label.toString());
        // Focus moves on to a field with another action.
        KeyboardSwitcher.getInstance().setKeyboardMode(KeyboardSwitcher.MODE_TEXT, EditorInfo.IME_ACTION_GO, false);
        assertEquals("Go", host.key("10").label.toString());
        Keyboard.Key search = start("text", EditorInfo.IME_ACTION_SEARCH).key("10");
        assertNull(search.label);
        assertEquals(R.drawable.sym_bkeyboard_search, icon(search));
        assertEquals(R.drawable.sym_bkeyboard_return, icon(start("text", EditorInfo.IME_ACTION_NONE).key("10")));
    }

    @Test
    public void shiftTypesOneCapitalAndLocksOnALongPress() throws Exception {
        KeyboardHost host = start("text", 0);
        taps(host, "-1 Q w");
        // Holding shift down for a second runs the long-press timer on the paused looper, and that
        // press locks shift.
        host.touch(MotionEvent.ACTION_DOWN, host.key("-1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.touch(MotionEvent.ACTION_UP, host.key("-1"));
        taps(host, "Q W");
        assertTrue(((LatinKeyboard) host.keyboard()).isShiftLocked());
        assertTrue(host.key("-1").on);
        assertEquals(R.drawable.sym_bkeyboard_shift_locked, icon(host.key("-1")));
        // A tap releases the lock; the next shift capitalises one letter again.
        taps(host, "-1 q -1 Q w");
        // Traced: Q (one capital) w, then Q W while locked, q after the unlocking tap, then Q w
        // after one more shift.
        assertEquals("QwQWqQw", host.edit.getText().toString());
        assertEquals(R.drawable.sym_bkeyboard_shift, icon(host.key("-1")));
    }

    @Test
    public void symbolsReturnAfterASymbolAndSpace() throws Exception {
        KeyboardHost host = start("text", 0);
        // A space typed right after switching comes before any symbol, so the symbols stay up.
        taps(host, "?123 32");
        assertTrue(host.rows().contains("ABC"));
        // A symbol and then a space go back to letters, which gives the field " . " in all.
        taps(host, ". 32");
        assertTrue(host.rows().contains("?123"));
        assertEquals(" . ", host.edit.getText().toString());
        // Switching there and back by the keys themselves also ends on letters.
        taps(host, "?123 ABC");
        assertTrue(host.rows().contains("?123"));
    }

    /**
     * The multitouch feature is set before start, so the host is started on a device that reports
     * distinct multitouch. The mode key is then held without release, and the symbols show while
     * it is down.
     */
    private static KeyboardHost pressModeKeyWithDistinctMultitouch() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT, true);
        KeyboardHost host = start("text", 0);
        host.touch(MotionEvent.ACTION_DOWN, host.key("?123"));
        assertTrue(host.rows().contains("ABC"));
        return host;
    }

    @Test
    public void modeKeySwitchesMomentarilyChordsAndCancels() throws Exception {
        // Tapped: the symbols stay until a symbol and a space.
        KeyboardHost host = pressModeKeyWithDistinctMultitouch();
        // After the switch, the finger rests on the ABC key at the mode key's place, and its
        // release counts as a plain tap.
        host.touch(MotionEvent.ACTION_UP, host.key("ABC"));
        taps(host, "1 2");
        assertTrue(host.rows().contains("ABC"));
        taps(host, "32");
        assertTrue(host.rows().contains("?123"));
        assertEquals("12 ", host.edit.getText().toString());

        // Slid from the mode key to a symbol and released: back to letters. (A longer upward slide
        // is a stroke for the gesture overlay, which cancels the touch.)
        host = pressModeKeyWithDistinctMultitouch();
        host.touch(MotionEvent.ACTION_MOVE, host.key("!"));
        host.touch(MotionEvent.ACTION_UP, host.key("!"));
        assertTrue(host.rows().contains("?123"));
        assertEquals("!", host.edit.getText().toString());

        // A symbol typed with a second finger while the mode key is held: back on its release.
        host = pressModeKeyWithDistinctMultitouch();
        // A second pointer with id 1 goes down while pointer 0 holds the mode key, which makes the
        // press a chord.
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(),
                new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        long now = SystemClock.uptimeMillis();
        // The pointer index 1 shifted into the action marks the second pointer as the one going
        // down.
        host.view().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The symbol is sent straight to onKey and the symbols stay up, since the mode key is
        // still held.
        host.ime.onKey('1', null);
        assertTrue(host.rows().contains("ABC"));
        // Only the mode key's release takes the keyboard back to letters.
        host.ime.onRelease(Keyboard.KEYCODE_MODE_CHANGE);
        assertTrue(host.rows().contains("?123"));

        host = pressModeKeyWithDistinctMultitouch();
        // A cancelled touch, as the gesture overlay sends, also goes back to letters.
        host.touch(MotionEvent.ACTION_CANCEL, host.key("ABC"));
        assertTrue(host.rows().contains("?123"));
    }

    @Test
    public void themeFollowsThePreference() throws Exception {
        KeyboardHost host = start("text", 0);
        // The test expects each theme change to apply to the running host at once, with no new
        // start.
        PreferenceManager.getDefaultSharedPreferences(host.ime).edit().putString("key_layout_mode", "0").commit();
        assertEquals(0, host.view().getSymbolColorScheme());
        assertEquals(R.drawable.sym_keyboard_delete, icon(host.key("-5")));
        PreferenceManager.getDefaultSharedPreferences(host.ime).edit().putString("key_layout_mode", "1").commit();
        assertEquals(R.drawable.sym_bkeyboard_delete, icon(host.key("-5")));
        assertEquals(0xFFD0D0D0, ((ColorDrawable) host.view().getBackground()).getColor());
        // Past the end of the themes: the default, input_stone_bold.
        PreferenceManager.getDefaultSharedPreferences(host.ime).edit().putString("key_layout_mode", "9").commit();
        assertEquals(0xFFB0A690, ((ColorDrawable) host.view().getBackground()).getColor());
        // A key still types after the themes change, so the rebuilt keyboard stays wired to the
        // field.
        host.tap("a");
        assertEquals("a", host.edit.getText().toString());
    }

    @Test
    public void voiceKeyGoesOnTheSymbolsOrTheMainKeyboard() throws Exception {
        KeyboardHost host = start("text", 0);
        // With false as the second argument the mic sits on the symbols, and the letters' mode key
        // shows the 123-with-mic icon.
        KeyboardSwitcher.getInstance().setVoiceMode(true, false);
        assertEquals(R.drawable.sym_bkeyboard_123_mic, icon(host.key("-2")));
        taps(host, "-2");
        // On the symbols, the key with code -101 carries the mic icon.
        assertEquals(R.drawable.sym_bkeyboard_mic, icon(host.key("-101")));
        taps(host, "ABC");
        // Back on the letters, the comma key keeps its comma and is not replaced by the mic.
        assertEquals(",", host.key(",").label);
        assertEquals(R.drawable.sym_bkeyboard_123_mic, icon(host.key("-2")));

        // With true the mic moves to the main keyboard, and the mode key goes back to its plain
        // ?123 label.
        KeyboardSwitcher.getInstance().setVoiceMode(true, true);
        taps(host, "-2 -2");
        assertEquals(R.drawable.sym_bkeyboard_mic, icon(host.key("-101")));
        assertEquals("?123", host.key("-2").label);
    }

    @Test
    public void autoCompletionLightsTheSpaceKey() throws Exception {
        KeyboardHost host = start("text", 0);
        // The space key shows the lit icon while auto-completion is on, and the plain one once it
        // is off.
        KeyboardSwitcher.getInstance().onAutoCompletionStateChanged(true);
        assertEquals(R.drawable.sym_keyboard_space_led, icon(host.key("32")));
        KeyboardSwitcher.getInstance().onAutoCompletionStateChanged(false);
        assertEquals(R.drawable.sym_bkeyboard_space, icon(host.key("32")));
    }

    @Test
    public void makeKeyboardsKeepsOrClearsByWidthAndForce() throws Exception {
        KeyboardHost host = start("text", 0);
        Keyboard letters = host.keyboard();
        // Unforced at an unchanged width, makeKeyboards keeps the built keyboards. Going to the
        // symbols and back reloads the letters, which are the same instance.
        KeyboardSwitcher.getInstance().makeKeyboards(false);
        taps(host, "?123 ABC");
        assertSame(letters, host.keyboard());
        // Forcing drops the built keyboards, so the letters come back as a new instance.
        KeyboardSwitcher.getInstance().makeKeyboards(true);
        taps(host, "?123 ABC");
        assertNotSame(letters, host.keyboard());

        letters = host.keyboard();
        // A new screen width also rebuilds without force, and the new letters are about 480 wide,
        // within 10.
        RuntimeEnvironment.setQualifiers("+w480dp");
        KeyboardSwitcher.getInstance().makeKeyboards(false);
        taps(host, "?123 ABC");
        assertNotSame(letters, host.keyboard());
        assertEquals(480, host.keyboard().getMinWidth(), 10);
    }

    @Test
    public void feedbackOnPressButNotWhileSliding() throws Exception {
        KeyboardHost host = start("text", 0);
        // Pressing a key gives the keyboard-tap haptic and asks for vibrate and sound feedback.
        host.touch(MotionEvent.ACTION_DOWN, host.key("q"));
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(host.view()).lastHapticFeedbackPerformed());
        assertTrue(KeyboardSwitcher.getInstance().isVibrateAndSoundFeedbackRequired());
        // Sliding onto another key turns that feedback off until the finger lifts.
        host.touch(MotionEvent.ACTION_MOVE, host.key("w"));
        assertFalse(KeyboardSwitcher.getInstance().isVibrateAndSoundFeedbackRequired());
        host.touch(MotionEvent.ACTION_UP, host.key("w"));
        assertTrue(KeyboardSwitcher.getInstance().isVibrateAndSoundFeedbackRequired());
    }

    @Test
    public void longPressOnThePhoneZeroTypesPlus() throws Exception {
        KeyboardHost host = start("phone", 0);
        // Focus moves on to another phone field, with the keypad already shown.
        KeyboardSwitcher.getInstance().setKeyboardMode(KeyboardSwitcher.MODE_PHONE, 0, false);
        host.touch(MotionEvent.ACTION_DOWN, host.key("0"));
        // One second on the paused looper is long enough for the long-press timer, so the zero
        // types "+" and not "0".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.touch(MotionEvent.ACTION_UP, host.key("0"));
        assertEquals("+", host.edit.getText().toString());
    }

    /** Inflating the view tries again while GCUtils answers true. */
    @Test
    public void gcUtilsGivesUpAfterItsTries() {
        LatinIMEUtil.GCUtils gc = LatinIMEUtil.GCUtils.getInstance();
        gc.reset();
        OutOfMemoryError error = new OutOfMemoryError();
        // After reset, two calls answer true and the third answers false. So with this error the
        // inflation is tried again at most twice.
        assertTrue(gc.tryGCOrWait("test", error));
        assertTrue(gc.tryGCOrWait("test", error));
        assertFalse(gc.tryGCOrWait("test", error));
        // reset starts the count again, so the next call answers true once more.
        gc.reset();
        assertTrue(gc.tryGCOrWait("test", error));
    }
}
