/*
 * Runs the input method service. It builds the keyboard view through the process-wide
 * KeyboardSwitcher and wraps that view in a gesture overlay whose gesture listener is the same
 * switcher. It also picks a keyboard mode from each field's input type. Key events from the view
 * arrive as onPress, then onKey, then onRelease; onKey writes to the current input connection and
 * then always reports the code to the switcher. onCreate must run first, because it sets up the
 * switcher singleton that every other method reads. A mode change key acts in onPress when touches
 * are tracked distinctly, and in onKey otherwise.
 */
package com.talrera.inputmethod.latin;

import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class LatinIME extends InputMethodService implements LatinKeyboardBaseView.OnKeyboardActionListener {
    /**
     * Bound to the main looper, so work posted to it runs on the UI thread whichever thread posts
     * it.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper());
    private KeyboardSwitcher mKeyboardSwitcher;

    @Override
    public void onCreate() {
        super.onCreate();
        // init binds the process-wide switcher to this service; getInstance is read only after
        // that.
        KeyboardSwitcher.init(this);
        this.mKeyboardSwitcher = KeyboardSwitcher.getInstance();
        this.mKeyboardSwitcher.setLanguageSwitcher(new LanguageSwitcher(this));
    }

    @Override
    public View onCreateInputView() {
        // The rebuilt view goes through inGestureView, so strokes are drawn and recognised over
        // the keys.
        this.mKeyboardSwitcher.recreateInputView();
        return inGestureView(this.mKeyboardSwitcher.getInputView());
    }

    /**
     * KeyboardSwitcher hands over the keyboard view here after it rebuilt it.
     */
    @Override
    public void setInputView(View view) {
        // Only keyboard views are wrapped, and inGestureView reuses an overlay the view already
        // sits in, so a view handed back here is never wrapped twice.
        super.setInputView(view instanceof LatinKeyboardView ? inGestureView(view) : view);
    }

    // Shows the keyboard view inside the overlay that the gestures are drawn on.
    private View inGestureView(View keyboardView) {
        // Returning the existing parent matters because ViewGroup.addView throws when the child
        // already has a parent.
        if (keyboardView.getParent() instanceof GestureOverlayView) {
            return (View) keyboardView.getParent();
        }
        GestureOverlayView overlay = (GestureOverlayView) getLayoutInflater().inflate(R.layout.gesture_view, null);
        overlay.addView(keyboardView);
        // Strokes drawn on the overlay go to the switcher, not to this service.
        overlay.addOnGesturePerformedListener(this.mKeyboardSwitcher);
        return overlay;
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);
        // The keyboards are made before the mode is set. The mode comes from the field's input
        // type, and imeOptions carry the field's enter key action.
        this.mKeyboardSwitcher.makeKeyboards(false);
        this.mKeyboardSwitcher.setKeyboardMode(modeOf(attribute.inputType), attribute.imeOptions, false);
    }

    /**
     * The type class is checked first and the text variation second. For example,
     * TYPE_CLASS_NUMBER gives MODE_SYMBOLS, while TYPE_CLASS_TEXT combined with
     * TYPE_TEXT_VARIATION_EMAIL_ADDRESS falls through to the variation switch and gives
     * MODE_EMAIL; anything else gives MODE_TEXT.
     */
    private static int modeOf(int inputType) {
        switch (inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_NUMBER:
            case InputType.TYPE_CLASS_DATETIME:
                return KeyboardSwitcher.MODE_SYMBOLS;
            case InputType.TYPE_CLASS_PHONE:
                return KeyboardSwitcher.MODE_PHONE;
        }
        switch (inputType & InputType.TYPE_MASK_VARIATION) {
            case InputType.TYPE_TEXT_VARIATION_URI:
                return KeyboardSwitcher.MODE_URL;
            case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                return KeyboardSwitcher.MODE_EMAIL;
            case InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE:
                return KeyboardSwitcher.MODE_IM;
            case InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT:
                return KeyboardSwitcher.MODE_WEB;
        }
        return KeyboardSwitcher.MODE_TEXT;
    }

    /**
     * The full display width in pixels, read anew on each call.
     */
    public int getMaxWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Reads the popup_on preference; the resource default applies when the user never set it.
     */
    public boolean getPopupOn() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("popup_on", getResources().getBoolean(R.bool.default_popup_preview));
    }

    public void changeKeyboardMode() {
        this.mKeyboardSwitcher.toggleSymbols();
    }

    /**
     * Handles the function keys first and commits any other non-negative code as one character.
     * The code then reaches the switcher in every case.
     */
    public void onKey(int primaryCode, int[] keyCodes) {
        InputConnection ic = getCurrentInputConnection();
        switch (primaryCode) {
            // Removes one character before the cursor and nothing after it.
            case Keyboard.KEYCODE_DELETE:
                if (ic != null) {
                    ic.deleteSurroundingText(1, 0);
                }
                break;
            case Keyboard.KEYCODE_SHIFT:
                // A tap on the locked shift key releases it to small letters.
                if (isShiftLocked()) {
                    this.mKeyboardSwitcher.setShiftLocked(false);
                    this.mKeyboardSwitcher.setShifted(false);
                } else {
                    // Without the lock, shift simply toggles between one capital and small
                    // letters.
                    this.mKeyboardSwitcher.toggleShift();
                }
                break;
            case Keyboard.KEYCODE_MODE_CHANGE:
                // With distinct multitouch the switch already happened in onPress.
                if (!this.mKeyboardSwitcher.hasDistinctMultitouch()) {
                    changeKeyboardMode();
                }
                break;
            case KeyboardSwitcher.KEYBOARDLAYOUT_TOGGLE:
            case KeyboardSwitcher.KEYBOARDLAYOUT_QWERTY:
            case KeyboardSwitcher.KEYBOARDLAYOUT_FULL:
            case KeyboardSwitcher.KEYBOARDLAYOUT_SINGLE:
            case KeyboardSwitcher.KEYBOARDSUBLAYOUT_TOGGLE:
                // The layout codes go to the switcher unchanged, and the switcher decides what
                // each one means.
                this.mKeyboardSwitcher.setLayoutMode(primaryCode);
                break;
            case LatinKeyboard.KEYCODE_SETTINGS:
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // service rather than from an activity.
                startActivity(new Intent(this, LatinIMESettings.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case LatinKeyboard.KEYCODE_ENTER:
                // A field that names an action other than none or unspecified gets that action,
                // for example IME_ACTION_SEND sends; otherwise enter commits a newline.
                int action = getCurrentInputEditorInfo().imeOptions & EditorInfo.IME_MASK_ACTION;
                if ((ic != null) && (action != EditorInfo.IME_ACTION_NONE) && (action != EditorInfo.IME_ACTION_UNSPECIFIED)) {
                    ic.performEditorAction(action);
                } else if (ic != null) {
                    ic.commitText("\n", 1);
                }
                break;
            default:
                // Negative codes that no case above handles are not typed but are still reported
                // to the switcher. For example, code 97 commits "a".
                if ((primaryCode >= 0) && (ic != null)) {
                    ic.commitText(String.valueOf((char) primaryCode), 1);
                    // Shift without the lock capitalises one letter.
                    if (this.mKeyboardSwitcher.isAlphabetMode() && this.mKeyboardSwitcher.getInputView().isShifted()
                            && !isShiftLocked()) {
                        this.mKeyboardSwitcher.setShifted(false);
                    }
                }
        }
        // Runs after the connection is updated, for every code, including codes ignored above.
        this.mKeyboardSwitcher.onKey(primaryCode);
    }

    private boolean isShiftLocked() {
        // Reads the lock state from the keyboard shown now, so it follows every keyboard switch.
        return ((LatinKeyboard) this.mKeyboardSwitcher.getInputView().getKeyboard()).isShiftLocked();
    }

    public void onText(CharSequence text) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.commitText(text, 1);
        }
    }

    public void onPress(int primaryCode) {
        // A single switcher flag gates both the haptic tap and the key click sound.
        if (this.mKeyboardSwitcher.isVibrateAndSoundFeedbackRequired()) {
            this.mKeyboardSwitcher.getInputView().performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            ((AudioManager) getSystemService(AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
        }
        // Switching on press lets another finger type on the new keyboard while the mode key is
        // held. onRelease toggles back when the switcher then reports its chording state.
        if ((primaryCode == Keyboard.KEYCODE_MODE_CHANGE) && this.mKeyboardSwitcher.hasDistinctMultitouch()) {
            changeKeyboardMode();
            this.mKeyboardSwitcher.setAutoModeSwitchStateMomentary();
        }
    }

    public void onRelease(int primaryCode) {
        if ((primaryCode == Keyboard.KEYCODE_MODE_CHANGE) && this.mKeyboardSwitcher.isInChordingAutoModeSwitchState()) {
            changeKeyboardMode();
        }
    }

    public void onCancel() {
        // A cancelled touch is passed on so the switcher can drop any state held for the press.
        this.mKeyboardSwitcher.onCancelInput();
    }

    // Swipes reach the switcher through the view's main swipe listener.
    public void swipeLeft() {
    }

    public void swipeRight() {
    }

    public void swipeDown() {
    }

    public void swipeUp() {
    }
}
