/*
 * Keyboard loaded from XML that remembers its enter, space and voice keys and the mode key's
 * label, and sets the function key icons from its own state. Every setter stores its state and
 * then calls updateIcons, which recomputes all the icons from scratch, taking white or black
 * drawables according to mIsBlack, so setters can be called in any order. Shift lock takes effect
 * only after enableShiftLock and only on a keyboard that has a shift key.
 */
package com.talrera.inputmethod.latin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.EditorInfo;

public class LatinKeyboard extends Keyboard {
    /**
     * Key codes as they appear in the layout XML: 10 and 32 are the newline and space characters,
     * and the negative values mark keys that type nothing.
     */
    public static final int KEYCODE_ENTER = 10;
    public static final int KEYCODE_SPACE = 32;
    public static final int KEYCODE_SETTINGS = -100;
    public static final int KEYCODE_VOICE = -101;

    private final Context mContext;
    private Key mEnterKey;
    private Key mSpaceKey;
    private Key mVoiceKey;
    private CharSequence mModeLabel;
    private boolean mSearch;
    private boolean mShiftLockEnabled;
    private boolean mShiftLocked;
    private boolean mHasVoiceButton;
    private boolean mHasVoice;
    private boolean mIsAutoCompletion;
    private boolean mIsBlack;
    private LanguageSwitcher mLanguageSwitcher;

    public LatinKeyboard(Context context, int xml, int mode) {
        super(context, xml, mode);
        this.mContext = context;
        // Only the first code of each key is compared; if two keys share a code, the later one is
        // kept.
        for (Key key : getKeys()) {
            switch (key.codes[0]) {
                case KEYCODE_ENTER:
                    this.mEnterKey = key;
                    break;
                case KEYCODE_SPACE:
                    this.mSpaceKey = key;
                    break;
                case KEYCODE_VOICE:
                    this.mVoiceKey = key;
                    break;
                case KEYCODE_MODE_CHANGE:
                    // The XML label is kept so that updateIcons can restore it whenever the mode
                    // key loses its icon.
                    this.mModeLabel = key.label;
                    break;
            }
        }
    }

    public void setImeOptions(Resources res, int mode, int options) {
        // A keyboard without an enter key keeps no action state at all, not even mSearch.
        if (this.mEnterKey == null) {
            return;
        }
        // IME_ACTION_GO, NEXT, DONE and SEND get a text label. SEARCH gets no label and sets
        // mSearch, so updateIcons shows the search icon; any other action clears the label and
        // shows the return icon.
        int action = options & EditorInfo.IME_MASK_ACTION;
        int label = 0;
        switch (action) {
            case EditorInfo.IME_ACTION_GO:
                label = R.string.label_go_key;
                break;
            case EditorInfo.IME_ACTION_NEXT:
                label = R.string.label_next_key;
                break;
            case EditorInfo.IME_ACTION_DONE:
                label = R.string.label_done_key;
                break;
            case EditorInfo.IME_ACTION_SEND:
                label = R.string.label_send_key;
                break;
        }
        this.mSearch = action == EditorInfo.IME_ACTION_SEARCH;
        // A null label lets updateIcons draw an icon, and a label removes the icon.
        this.mEnterKey.label = label == 0 ? null : res.getText(label);
        updateIcons();
    }

    public void setColorOfSymbolIcons(boolean isAutoCompletion, boolean isBlack) {
        this.mIsAutoCompletion = isAutoCompletion;
        this.mIsBlack = isBlack;
        updateIcons();
    }

    /**
     * The voice key is the mic when the keyboard has the voice button, else a comma.
     */
    public void setVoiceMode(boolean hasVoiceButton, boolean hasVoice) {
        this.mHasVoiceButton = hasVoiceButton;
        this.mHasVoice = hasVoice;
        if (this.mVoiceKey != null) {
            // The code decides what a press sends. The icon is cleared because updateIcons sets
            // the mic icon only for KEYCODE_VOICE, so the comma key keeps no stale mic.
            this.mVoiceKey.codes = new int[]{hasVoiceButton ? KEYCODE_VOICE : ','};
            this.mVoiceKey.label = hasVoiceButton ? null : ",";
            this.mVoiceKey.icon = null;
        }
        updateIcons();
    }

    public void setLanguageSwitcher(LanguageSwitcher languageSwitcher, boolean isAutoCompletion, boolean isBlackSym) {
        this.mLanguageSwitcher = languageSwitcher;
        // The switcher is stored, and the symbol colours are set in the same call.
        setColorOfSymbolIcons(isAutoCompletion, isBlackSym);
    }

    public void enableShiftLock() {
        this.mShiftLockEnabled = true;
    }

    /**
     * Ignored unless enableShiftLock ran and getShiftKeyIndex finds a shift key. The key stays lit
     * while the keyboard is shifted, even after the lock is released.
     */
    public void setShiftLocked(boolean shiftLocked) {
        int index = getShiftKeyIndex();
        if (this.mShiftLockEnabled && index >= 0) {
            this.mShiftLocked = shiftLocked;
            getKeys().get(index).on = shiftLocked || isShifted();
            updateIcons();
        }
    }

    public boolean isShiftLocked() {
        return this.mShiftLocked;
    }

    /**
     * Returns the index of the space key, whose icon shows whether auto-completion is on.
     */
    public int onAutoCompletionStateChanged(boolean isAutoCompletion) {
        this.mIsAutoCompletion = isAutoCompletion;
        updateIcons();
        // -1 when the keyboard has no space key.
        return getKeys().indexOf(this.mSpaceKey);
    }

    private Drawable icon(int white, int black) {
        // Loads the drawable without a theme, taking the black one when the black scheme is set.
        return this.mContext.getResources().getDrawable(this.mIsBlack ? black : white, null);
    }

    private void updateIcons() {
        for (Key key : getKeys()) {
            // Keys whose first code is not listed keep whatever icon they have.
            switch (key.codes[0]) {
                case KEYCODE_SHIFT:
                    key.icon = this.mShiftLocked
                            ? icon(R.drawable.sym_keyboard_shift_locked, R.drawable.sym_bkeyboard_shift_locked)
                            : icon(R.drawable.sym_keyboard_shift, R.drawable.sym_bkeyboard_shift);
                    break;
                case KEYCODE_DELETE:
                    key.icon = icon(R.drawable.sym_keyboard_delete, R.drawable.sym_bkeyboard_delete);
                    break;
                case KEYCODE_ENTER:
                    // A label always wins over an icon; without a label, search fields get the
                    // search icon and all others the return icon.
                    key.icon = key.label != null ? null : this.mSearch
                            ? icon(R.drawable.sym_keyboard_search, R.drawable.sym_bkeyboard_search)
                            : icon(R.drawable.sym_keyboard_return, R.drawable.sym_bkeyboard_return);
                    break;
                case KEYCODE_SPACE:
                    // The auto-completion icon uses the same drawable in both colour schemes.
                    key.icon = this.mIsAutoCompletion
                            ? icon(R.drawable.sym_keyboard_space_led, R.drawable.sym_keyboard_space_led)
                            : icon(R.drawable.sym_keyboard_space, R.drawable.sym_bkeyboard_space);
                    break;
                case KEYCODE_SETTINGS:
                    key.icon = icon(R.drawable.sym_keyboard_settings, R.drawable.sym_bkeyboard_settings);
                    break;
                case KEYCODE_VOICE:
                    key.icon = icon(R.drawable.sym_keyboard_mic, R.drawable.sym_bkeyboard_mic);
                    break;
                case KEYCODE_MODE_CHANGE:
                    // The combined 123 and mic icon appears only when voice is available but has
                    // no key of its own. Otherwise the saved mode label comes back; for example,
                    // hasVoice true with hasVoiceButton false gives the icon and a null label.
                    key.icon = this.mHasVoice && !this.mHasVoiceButton
                            ? icon(R.drawable.sym_keyboard_123_mic, R.drawable.sym_bkeyboard_123_mic) : null;
                    key.label = key.icon == null ? this.mModeLabel : null;
                    break;
            }
        }
    }
}
