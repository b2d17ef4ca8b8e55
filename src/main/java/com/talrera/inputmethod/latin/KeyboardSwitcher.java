/*
 * Keeps one shared instance that picks, builds, caches and attaches keyboards for the input method
 * service, and reacts to layout preferences, gestures and swipes. init must run first: it stores
 * the service, restores the saved theme and layout position, reads the settings-key preferences
 * and loads the gesture library. setLanguageSwitcher then supplies the locale that getKeyboard
 * uses while it builds keyboards. Every switch passes through getKeyboardId(mode, imeOptions,
 * isSymbols), which picks an XML resource from three-level tables by shift state, layout and
 * sublayout, and then through setKeyboard, which fetches or builds the keyboard through a
 * soft-reference cache and hands it to the view. A small state machine driven by toggleSymbols,
 * onKey and onCancelInput decides when the service is asked to change keyboard mode again.
 */
package com.talrera.inputmethod.latin;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.InflateException;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * Receives preference changes once init registers it, swipe callbacks once changeLatinKeyboardView
 * sets it on a new view, and recognised gestures through onGesturePerformed.
 */
public class KeyboardSwitcher
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        GestureOverlayView.OnGesturePerformedListener, LatinKeyboardBaseView.SwipeListener {
    private static final String TAG = "OpenSplitKeyboard:KeyboardSwitcher";
    /**
     * Created when the class loads with an empty cache; every other field stays at its default
     * until init and setLanguageSwitcher fill it.
     */
    private static final KeyboardSwitcher sInstance = new KeyboardSwitcher();
    /**
     * While false, all three Log helpers print nothing, including the stack trace that setKeyboard
     * builds on each switch.
     */
    private static boolean showlog = false;
    /**
     * Indexed by the layout id held in the key_layout_mode preference; changeLatinKeyboardView
     * replaces an index of 6 or more with DEFAULT_LAYOUT_ID.
     */
    private static final int[] THEMES = new int[]{R.layout.input_holo, R.layout.input_basic,
            R.layout.input_basic_highcontrast, R.layout.input_stone_normal, R.layout.input_stone_bold,
            R.layout.input_gingerbread};

    /**
     * Every keyboard table is indexed [0 unshifted or 1 shifted][layout index from
     * getLmIndex][sublayout index]. Here every slot holds the same XML, so shifting or changing
     * layout in phone mode yields an equal id and no switch.
     */
    private static final int[][][] KBD_PHONE = new int[][][]{new int[][]{new int[]{R.xml.kbd_phone},
            new int[]{R.xml.kbd_phone}, new int[]{R.xml.kbd_phone, R.xml.kbd_phone}},
            new int[][]{new int[]{R.xml.kbd_phone}, new int[]{R.xml.kbd_phone},
                    new int[]{R.xml.kbd_phone, R.xml.kbd_phone}}};
    private static final int[][][] KBD_PHONE_SYMBOLS = new int[][][]{
            new int[][]{new int[]{R.xml.kbd_phone_symbols}, new int[]{R.xml.kbd_phone_symbols},
                    new int[]{R.xml.kbd_phone_symbols, R.xml.kbd_phone_symbols}},
            new int[][]{new int[]{R.xml.kbd_phone_symbols}, new int[]{R.xml.kbd_phone_symbols},
                    new int[]{R.xml.kbd_phone_symbols, R.xml.kbd_phone_symbols}}};
    /**
     * Example: shifted, one-handed layout (index 2), swapped sublayout (index 1) selects
     * KBD_SYMBOLS[1][2][1], which is kbd_symbols_onehand_shift_swapped.
     */
    private static final int[][][] KBD_SYMBOLS = new int[][][]{
            new int[][]{new int[]{R.xml.kbd_symbols}, new int[]{R.xml.kbd_symbols_full},
                    new int[]{R.xml.kbd_symbols_onehand, R.xml.kbd_symbols_onehand_swapped}},
            new int[][]{new int[]{R.xml.kbd_symbols_shift}, new int[]{R.xml.kbd_symbols_full_shift},
                    new int[]{R.xml.kbd_symbols_onehand_shift, R.xml.kbd_symbols_onehand_shift_swapped}}};
    /**
     * Only the third layout has two sublayout entries, matching the single two-state swapper at
     * index 2 of mSublayoutMode.
     */
    private static final int[][][] KBD_QWERTY = new int[][][]{
            new int[][]{new int[]{R.xml.kbd_qwerty}, new int[]{R.xml.kbd_qwerty_full},
                    new int[]{R.xml.kbd_qwerty_onehand, R.xml.kbd_qwerty_onehand_swapped}},
            new int[][]{new int[]{R.xml.kbd_qwerty_shifted}, new int[]{R.xml.kbd_qwerty_full_shifted},
                    new int[]{R.xml.kbd_qwerty_onehand_shifted, R.xml.kbd_qwerty_onehand_shifted_swapped}}};
    /**
     * States of the automatic return from symbols and from a momentary mode switch; toggleSymbols,
     * onKey, onCancelInput and setAutoModeSwitchStateMomentary move between them, and
     * setKeyboardMode resets to alpha.
     */
    private static final int AUTO_MODE_SWITCH_STATE_ALPHA = 0;
    private static final int AUTO_MODE_SWITCH_STATE_SYMBOL = 2;
    private static final int AUTO_MODE_SWITCH_STATE_SYMBOL_BEGIN = 1;
    private static final int AUTO_MODE_SWITCH_STATE_MOMENTARY = 3;
    private static final int AUTO_MODE_SWITCH_STATE_CHORDING = 4;
    /**
     * Compared with the view's getSymbolColorScheme by isBlackSym.
     */
    private static final int CHAR_THEME_COLOR_WHITE = 0;
    private static final int CHAR_THEME_COLOR_BLACK = 1;
    /**
     * Resource ids of strings; updateSettingsKeyState compares the stored preference text with the
     * resolved strings, not with these ids.
     */
    private static final int DEFAULT_SETTINGS_KEY_MODE = R.string.settings_key_mode_auto;
    private static final int SETTINGS_KEY_MODE_AUTO = R.string.settings_key_mode_auto;
    private static final int SETTINGS_KEY_MODE_ALWAYS_SHOW = R.string.settings_key_mode_always_show;
    public static final int SWAPPABLE_LEFT = 0;
    public static final int SWAPPABLE_RIGHT = 1;
    /**
     * Modes that isAlphabetMode accepts; the symbols modes and mode 0, given to ids built by the
     * two-argument constructor, are absent, so those keyboards report false.
     */
    private static final int[] ALPHABET_MODES = new int[]{R.id.mode_normal, R.id.mode_url, R.id.mode_email, R.id.mode_im,
            R.id.mode_webentry, R.id.mode_normal_with_settings_key, R.id.mode_url_with_settings_key,
            R.id.mode_email_with_settings_key, R.id.mode_im_with_settings_key, R.id.mode_webentry_with_settings_key};
    /**
     * Holds the layout codes -7, -8 and -9 and reacts to the toggle code -6. getCurrent gives the
     * code, which getLmIndex turns into a table index, while getCurrentIndex is what setKeyboard
     * saves to preferences.
     */
    private StateSwapper<Integer> mLayoutMode = new StateSwapper<Integer>(KEYBOARDLAYOUT_TOGGLE,
            new Integer[]{KEYBOARDLAYOUT_QWERTY, KEYBOARDLAYOUT_FULL, KEYBOARDLAYOUT_SINGLE}, 0);
    /**
     * One swapper per layout index. The first two have a single state 0 and toggle code -1; only
     * the third has the two states 0 and 1, switched by KEYBOARDSUBLAYOUT_TOGGLE.
     */
    private StateSwapper<Integer>[] mSublayoutMode = new StateSwapper[]{
            new StateSwapper<Integer>(-1, new Integer[]{0}, 0),
            new StateSwapper<Integer>(-1, new Integer[]{0}, 0),
            new StateSwapper<Integer>(KEYBOARDSUBLAYOUT_TOGGLE, new Integer[]{0, 1}, 0)};
    /**
     * Soft references let the garbage collector drop keyboards under memory pressure; getKeyboard
     * rebuilds any entry whose referent has been cleared.
     */
    private final HashMap<KeyboardId, SoftReference<LatinKeyboard>> mKeyboards;
    private boolean mHasVoice;
    private boolean mVoiceOnPrimary;
    private KeyboardId mSymbolsId;
    private KeyboardId mSymbolsShiftedId;
    private LanguageSwitcher mLanguageSwitcher;
    private Locale mInputLocale;
    /**
     * Width seen by the last makeKeyboards call; a change empties the cache.
     */
    private int mLastDisplayWidth;
    private LatinIME mInputMethodService;
    private boolean mIsAutoCompletionActive;
    private LatinKeyboardView mInputView;
    private int mLayoutId;
    /**
     * Last mode given to the private setKeyboardMode, reused by every later rebuild of the id.
     */
    private int mMode = 0;
    /**
     * Boxed so isShifted and toggleShift can treat null as unshifted; it feeds both the table
     * choice and the shift flag of each new id.
     */
    private Boolean mShifted = false;
    private boolean mIsSymbols;
    private boolean mPreferSymbols;
    /**
     * Id last attached to the view. Setting it to null makes the next setKeyboard attach a
     * keyboard even for an equal id.
     */
    private KeyboardId mCurrentKeyboard;
    private int mImeOptions;
    private int mAutoModeSwitchState = AUTO_MODE_SWITCH_STATE_ALPHA;
    private boolean mHasSettingsKey;
    /**
     * Read by updateSettingsKeyState; unboxed in setLayoutMode, so that method needs init to have
     * run first.
     */
    private Boolean mLock;
    /**
     * Read by updateSettingsKeyState; when true, onGesturePerformed, swipeLeft and swipeRight do
     * nothing.
     */
    private Boolean mDisableGestures;
    private GestureLibrary mGestureLibrary;
    public static final int KEYBOARDMODE_NORMAL = R.id.mode_normal;
    public static final int KEYBOARDMODE_URL = R.id.mode_url;
    public static final int KEYBOARDMODE_EMAIL = R.id.mode_email;
    public static final int KEYBOARDMODE_IM = R.id.mode_im;
    public static final int KEYBOARDMODE_WEB = R.id.mode_webentry;
    public static final int KEYBOARDMODE_SYMBOLS = R.id.mode_symbols;
    public static final int KEYBOARDMODE_NORMAL_WITH_SETTINGS_KEY = R.id.mode_normal_with_settings_key;
    public static final int KEYBOARDMODE_URL_WITH_SETTINGS_KEY = R.id.mode_url_with_settings_key;
    public static final int KEYBOARDMODE_EMAIL_WITH_SETTINGS_KEY = R.id.mode_email_with_settings_key;
    public static final int KEYBOARDMODE_IM_WITH_SETTINGS_KEY = R.id.mode_im_with_settings_key;
    public static final int KEYBOARDMODE_WEB_WITH_SETTINGS_KEY = R.id.mode_webentry_with_settings_key;
    public static final int KEYBOARDMODE_SYMBOLS_WITH_SETTINGS_KEY = R.id.mode_symbols_with_settings_key;

    /**
     * Layout codes are negative; setLayoutMode passes its primaryCode to the swappers, which
     * compare it with the toggle codes, and getLmIndex turns the current code into a table index.
     */
    public static final int KEYBOARDLAYOUT_QWERTY = -7;
    public static final int KEYBOARDLAYOUT_FULL = -8;
    public static final int KEYBOARDLAYOUT_SINGLE = -9;
    public static final int KEYBOARDLAYOUT_TOGGLE = -6;
    public static final int KEYBOARDSUBLAYOUT_TOGGLE = -10;
    /**
     * The largest code is -7 and the smallest -9; getLmIndex and calculateId both use MAX as the
     * offset.
     */
    public static final int KEYBOARDLAYOUT_MAX = KEYBOARDLAYOUT_QWERTY;
    public static final int KEYBOARDLAYOUT_MIN = KEYBOARDLAYOUT_SINGLE;
    /**
     * The value is a theme index stored as a string and parsed with Integer.parseInt.
     */
    public static final String PREF_KEYBOARD_LAYOUT = "key_layout_mode";
    /**
     * Inputs of setKeyboardMode; the public overload turns MODE_SYMBOLS into MODE_TEXT with the
     * symbols keyboard preferred.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_TEXT = 1;
    public static final int MODE_SYMBOLS = 2;
    public static final int MODE_PHONE = 3;
    public static final int MODE_URL = 4;
    public static final int MODE_EMAIL = 5;
    public static final int MODE_IM = 6;
    public static final int MODE_WEB = 7;

    /**
     * Parsed to 4, which selects THEMES[4].
     */
    public static final String DEFAULT_LAYOUT_ID = "4";

    /**
     * Cache key for built keyboards. The shift flag is stored but left out of equals and hashCode,
     * so a shifted and an unshifted id with the same XML find the same cached keyboard and count
     * as no change in setKeyboard.
     */
    private static class KeyboardId {
        public final int mXml;
        private boolean mIsShiftedKeyboard;
        public final int mKeyboardMode;
        public final boolean mEnableShiftLock;
        public final boolean mHasVoice;
        /**
         * Computed once in the constructor from the four fields that equals compares.
         */
        private final int mHashCode;

        public KeyboardId(int xml, int mode, boolean enableShiftLock, boolean hasVoice, boolean isShiftedKeyboard) {
            this.mXml = xml;
            this.mKeyboardMode = mode;
            this.mEnableShiftLock = enableShiftLock;
            this.mHasVoice = hasVoice;
            this.mHashCode = Arrays.hashCode(
                    new Object[]{xml, mode, enableShiftLock, hasVoice});
            this.mIsShiftedKeyboard = isShiftedKeyboard;
        }

        /**
         * Gives mode 0 and no shift lock; getKeyboardId uses it only for phone keyboards.
         */
        public KeyboardId(int xml, boolean hasVoice, boolean isShiftedKeyboard) {
            this(xml, 0, false, hasVoice, isShiftedKeyboard);
        }

        public boolean isShifted() {
            return this.mIsShiftedKeyboard;
        }

        public boolean equals(Object other) {
            return (other instanceof KeyboardId) && equals((KeyboardId) other);
        }

        /**
         * Example: ids for kbd_phone, mode 0, no shift lock and no voice are equal whether one is
         * shifted and the other not.
         */
        private boolean equals(KeyboardId other) {
            return (other.mXml == this.mXml) && (other.mKeyboardMode == this.mKeyboardMode)
                    && (other.mEnableShiftLock == this.mEnableShiftLock) && (other.mHasVoice == this.mHasVoice);
        }

        public int hashCode() {
            return this.mHashCode;
        }

        public int getKeyboardId() {
            return this.mXml;
        }
    }

    /**
     * Returns the one shared instance; it is usable only after init has run.
     */
    public static KeyboardSwitcher getInstance() {
        return sInstance;
    }

    private KeyboardSwitcher() {
        this.mKeyboards = new HashMap<KeyboardId, SoftReference<LatinKeyboard>>();
    }

    /**
     * Order matters: the service is stored first because updateSettingsKeyState reads its
     * resources, and the settings-key state is read before the symbol ids because their mode
     * depends on mHasSettingsKey.
     */
    public static void init(LatinIME ims) {
        sInstance.mInputMethodService = ims;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ims);
        // The pref holds a number as a string. A value that is not numeric makes Integer.parseInt
        // throw NumberFormatException.
        sInstance.mLayoutId = Integer.parseInt(prefs.getString(PREF_KEYBOARD_LAYOUT, DEFAULT_LAYOUT_ID));
        // Restores the layout position that setKeyboard saves on every switch; the stored value is
        // an index into mLayoutMode, not a layout code.
        sInstance.setLayoutModeIndex(prefs.getInt("startup_keyboard_selection", 0));
        sInstance.updateSettingsKeyState(prefs);
        prefs.registerOnSharedPreferenceChangeListener(sInstance);
        sInstance.mGestureLibrary = GestureLibraries.fromRawResource(ims, R.raw.gestures);
        sInstance.mGestureLibrary.load();
        // Built here without a voice key; makeKeyboards rebuilds both ids with the current voice
        // flags.
        sInstance.mSymbolsId = sInstance.makeSymbolsId(false);
        sInstance.mSymbolsShiftedId = sInstance.makeSymbolsShiftedId(false);
    }

    /**
     * Must be called before any keyboard is built, because getKeyboard reads both the switcher and
     * the input locale taken here.
     */
    public void setLanguageSwitcher(LanguageSwitcher languageSwitcher) {
        this.mLanguageSwitcher = languageSwitcher;
        this.mInputLocale = this.mLanguageSwitcher.getInputLocale();
    }

    /**
     * Uses the current shift state to pick between the unshifted and shifted symbols XML for the
     * current layout and sublayout.
     */
    private KeyboardId makeSymbolsId(boolean hasVoice) {
        return new KeyboardId(getKeyboardId(KBD_SYMBOLS),
                this.mHasSettingsKey ? R.id.mode_symbols_with_settings_key : R.id.mode_symbols, false, hasVoice,
                this.mShifted);
    }

    /**
     * Always takes the shifted symbols XML, while the stored shift flag still follows mShifted.
     */
    private KeyboardId makeSymbolsShiftedId(boolean hasVoice) {
        return new KeyboardId(getKeyboardId(true, KBD_SYMBOLS),
                this.mHasSettingsKey ? R.id.mode_symbols_with_settings_key : R.id.mode_symbols, false, hasVoice,
                this.mShifted);
    }

    /**
     * Besides returning the id, records it as current, so a later setKeyboard with an equal id
     * attaches nothing.
     */
    private KeyboardId makeKeyboardShiftedId(boolean hasVoice) {
        int id = getKeyboardId(true, KBD_QWERTY);

        this.mCurrentKeyboard = new KeyboardId(id,
                this.mHasSettingsKey ? R.id.mode_symbols_with_settings_key : R.id.mode_symbols, false, hasVoice,
                this.mShifted);
        return this.mCurrentKeyboard;
    }

    private int getKeyboardId(int[][][] kbdSet) {
        return getKeyboardId(isShifted(), kbdSet);
    }

    /**
     * Example: unshifted, layout code -9 (index 2), sublayout 1 selects KBD_QWERTY[0][2][1], which
     * is kbd_qwerty_onehand_swapped.
     */
    private int getKeyboardId(boolean shifted, int[][][] kbdSet) {
        Log("Getting keyboard. Shifted? " + (shifted ? "yes" : "no"));

        return kbdSet[(!shifted ? 0 : 1)][getLmIndex()][this.mSublayoutMode[getLmIndex()].getCurrent()];
    }

    // Maps the layout codes -7, -8, -9 to the indexes 0, 1, 2.
    private int getLmIndex() {
        return this.mLayoutMode.getCurrent() * -1 + KEYBOARDLAYOUT_MAX;
    }

    /**
     * Symbol ids get a voice key only when voice is enabled and not on the primary keyboard,
     * matching hasVoiceButton(true).
     */
    public void makeKeyboards(boolean forceCreate) {
        this.mSymbolsId = makeSymbolsId(this.mHasVoice && !this.mVoiceOnPrimary);
        this.mSymbolsShiftedId = makeSymbolsShiftedId(this.mHasVoice && !this.mVoiceOnPrimary);
        // With forceCreate the cache is emptied at once and the width check below only records a
        // new width; without it the cache is emptied only when the width changed.
        if (forceCreate) {
            this.mKeyboards.clear();
        }
        int displayWidth = this.mInputMethodService.getMaxWidth();
        if (displayWidth == this.mLastDisplayWidth) {
            return;
        }
        this.mLastDisplayWidth = displayWidth;
        if (!forceCreate) {
            this.mKeyboards.clear();
        }
    }

    /**
     * Ids include the voice flag, so cached keyboards built with other flags are dropped when
     * either flag changes.
     */
    public void setVoiceMode(boolean enableVoice, boolean voiceOnPrimary) {
        if ((enableVoice != this.mHasVoice) || (voiceOnPrimary != this.mVoiceOnPrimary)) {
            this.mKeyboards.clear();
            // The keyboard shown was built with the old flags, so setKeyboardMode below attaches a new one.
            this.mCurrentKeyboard = null;
        }
        // Both fields are set before the call below, so the nested setKeyboardMode sees
        // enableVoice equal to mHasVoice and does not call back into this method.
        this.mHasVoice = enableVoice;
        this.mVoiceOnPrimary = voiceOnPrimary;
        setKeyboardMode(this.mMode, this.mImeOptions, this.mHasVoice, this.mIsSymbols);
    }

    /**
     * Example: with voice enabled and voiceOnPrimary false, only the symbols keyboard gets the
     * voice key; with voiceOnPrimary true, only the alphabet keyboard does.
     */
    private boolean hasVoiceButton(boolean isSymbols) {
        return (this.mHasVoice) && (isSymbols != this.mVoiceOnPrimary);
    }

    /**
     * Public entry point: each call restarts the automatic switch state at alpha, and a request
     * for MODE_SYMBOLS becomes the text mode with the symbols keyboard shown.
     */
    public void setKeyboardMode(int mode, int imeOptions, boolean enableVoice) {
        this.mAutoModeSwitchState = AUTO_MODE_SWITCH_STATE_ALPHA;
        this.mPreferSymbols = (mode == MODE_SYMBOLS);
        if (mode == MODE_SYMBOLS) {
            mode = MODE_TEXT;
        }
        // A failure while building or attaching the keyboard is logged with the mode, options and
        // symbols flag instead of being thrown to the service.
        try {
            setKeyboardMode(mode, imeOptions, enableVoice, this.mPreferSymbols);
        } catch (RuntimeException e) {
            LatinImeLogger.logOnException(
                    mode + "," + imeOptions + "," + this.mPreferSymbols,
                    e);
        }
    }

    private void setKeyboardMode(int mode, int imeOptions, boolean enableVoice, boolean isSymbols) {
        // Without a view nothing is recorded, so mode, options and symbols flag keep their old
        // values until a view exists.
        if (this.mInputView == null) {
            return;
        }
        this.mMode = mode;
        // The id leaves out the options that the enter key shows, so new options attach the keyboard anew.
        if (imeOptions != this.mImeOptions) {
            this.mCurrentKeyboard = null;
        }
        this.mImeOptions = imeOptions;
        if (enableVoice != this.mHasVoice) {
            setVoiceMode(enableVoice, this.mVoiceOnPrimary);
        }
        this.mIsSymbols = isSymbols;
        this.mInputView.setPreviewEnabled(this.mInputMethodService.getPopupOn());
        // The id depends on mHasSettingsKey as read before this call; the refresh at the end
        // affects only later ids.
        KeyboardId id = getKeyboardId(mode, imeOptions, isSymbols);
        setKeyboard(id);
        if (mode == MODE_PHONE) {
            // setKeyboard gives null when the id is unchanged, so the view is handed the keyboard it shows.
            this.mInputView.setPhoneKeyboard((LatinKeyboard) this.mInputView.getKeyboard());
        }
        updateSettingsKeyState(PreferenceManager.getDefaultSharedPreferences(this.mInputMethodService));
    }

    /**
     * Returns the cached keyboard for the id or builds one; it never returns null.
     */
    private LatinKeyboard getKeyboard(KeyboardId id) {
        SoftReference<LatinKeyboard> ref = this.mKeyboards.get(id);
        LatinKeyboard keyboard;
        if (ref == null) {
            keyboard = null;
        } else {
            keyboard = ref.get();
        }
        if (keyboard == null) {
            // The resources' locale is switched to the input locale while the keyboard XML is
            // loaded, so locale-dependent key labels follow the input language, and is put back
            // afterwards.
            Resources orig = this.mInputMethodService.getResources();
            Configuration conf = orig.getConfiguration();
            Locale saveLocale = conf.locale;
            conf.locale = this.mInputLocale;
            orig.updateConfiguration(conf, null);

            keyboard = new LatinKeyboard(this.mInputMethodService, id.mXml, id.mKeyboardMode);

            keyboard.setVoiceMode(id.mHasVoice,
                    this.mHasVoice);
            keyboard.setLanguageSwitcher(this.mLanguageSwitcher, this.mIsAutoCompletionActive, isBlackSym());
            if (id.mEnableShiftLock) {
                keyboard.enableShiftLock();
            }
            // Stored under the id as given, so an id that differs only in shift state later finds
            // this same keyboard.
            this.mKeyboards.put(id, new SoftReference<LatinKeyboard>(keyboard));

            conf.locale = saveLocale;
            orig.updateConfiguration(conf, null);

            // Applied only to a newly built keyboard; setKeyboard applies mShifted again after
            // attaching.
            keyboard.setShifted(id.isShifted());
            keyboard.setShiftLocked(keyboard.isShiftLocked());
        }
        return keyboard;
    }

    /**
     * Builds the id for a mode from the shift state, layout and sublayout current at the time of
     * the call. getCharColorId is called for its result only, which is not kept.
     */
    private KeyboardId getKeyboardId(int mode, int imeOptions, boolean isSymbols) {
        boolean hasVoice = hasVoiceButton(isSymbols);
        getCharColorId();
        if (isSymbols) {
            if (mode == MODE_PHONE) {
                return new KeyboardId(getKeyboardId(KBD_PHONE_SYMBOLS), hasVoice, this.mShifted);
            } else {
                return new KeyboardId(getKeyboardId(KBD_SYMBOLS),
                        this.mHasSettingsKey ? R.id.mode_symbols_with_settings_key : R.id.mode_symbols, false, hasVoice,
                        this.mShifted);
            }
        }
        int keyboardRowsResId = getKeyboardId(KBD_QWERTY);
        switch (mode) {
            // A missing mode is logged as a warning and then falls through to build the text
            // keyboard.
            case MODE_NONE:
                LatinImeLogger.logOnWarning("getKeyboardId:" + mode + "," + imeOptions + "," + isSymbols);
            case MODE_TEXT:
                return new KeyboardId(keyboardRowsResId,
                        this.mHasSettingsKey ? R.id.mode_normal_with_settings_key : R.id.mode_normal, true, hasVoice,
                        this.mShifted);
            case MODE_SYMBOLS:
                return new KeyboardId(getKeyboardId(KBD_SYMBOLS),
                        this.mHasSettingsKey ? R.id.mode_symbols_with_settings_key : R.id.mode_symbols, false, hasVoice,
                        this.mShifted);
            case MODE_PHONE:
                return new KeyboardId(getKeyboardId(KBD_PHONE), hasVoice, this.mShifted);
            case MODE_URL:
                return new KeyboardId(keyboardRowsResId,
                        this.mHasSettingsKey ? R.id.mode_url_with_settings_key : R.id.mode_url, true, hasVoice,
                        this.mShifted);
            case MODE_EMAIL:
                return new KeyboardId(keyboardRowsResId,
                        this.mHasSettingsKey ? R.id.mode_email_with_settings_key : R.id.mode_email, true, hasVoice,
                        this.mShifted);
            case MODE_IM:
                return new KeyboardId(keyboardRowsResId,
                        this.mHasSettingsKey ? R.id.mode_im_with_settings_key : R.id.mode_im, true, hasVoice,
                        this.mShifted);
            case MODE_WEB:
                return new KeyboardId(keyboardRowsResId,
                        this.mHasSettingsKey ? R.id.mode_webentry_with_settings_key : R.id.mode_webentry, true,
                        hasVoice, this.mShifted);
        }
        // Any other mode gives null, and setKeyboard does nothing for a null id.
        return null;
    }

    /**
     * Applies the same formula as getLmIndex: -8 gives 8 - 7 = 1.
     */
    private int calculateId(int id) {
        Log("ID: " + id);
        Log("-1 * id +  -7");
        return -1 * id + KEYBOARDLAYOUT_MAX;
    }

    /**
     * Treats a null mShifted as unshifted.
     */
    private boolean isShifted() {
        return (this.mShifted != null) && (this.mShifted);
    }

    public int getKeyboardMode() {
        return this.mMode;
    }

    /**
     * Decided by the current id's mode; with no keyboard attached yet the answer is false.
     */
    public boolean isAlphabetMode() {
        if (this.mCurrentKeyboard != null) {
            int currentMode = this.mCurrentKeyboard.mKeyboardMode;
            for (int mode : ALPHABET_MODES) {
                if (currentMode == mode) {
                    Log("It's an alphabet mode.");
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Writes at debug level only while showlog is true.
     */
    public static void Log(String string) {
        if (showlog) {
            Log.d("OpenSplitKeyboard", string);
        }
    }

    public static void Log(Exception e) {
        Log("", e);
    }

    public static void Log(String msg, Exception e) {
        if (showlog) {
            Log.e("OpenSplitKeyboard", msg, e);
        }
    }

    /**
     * Rebuilds the id with the new shift state. For text keyboards the shifted XML differs, so the
     * id differs and the view is switched and shifted; in phone mode both states share one XML, so
     * setKeyboard returns null and the view's shift state is left alone.
     */
    public void setShifted(boolean shifted) {
        Log("Setting shifted to: " + (shifted ? "shifted." : "not shifted."));
        if (this.mInputView == null) {
            return;
        }
        this.mShifted = shifted;
        KeyboardId kbd = getKeyboardId(this.mMode, this.mImeOptions, this.mIsSymbols);
        if (setKeyboard(kbd) != null) {
            Log("  Switching keyboards.");
            this.mInputView.setShifted(shifted);
        }
    }

    /**
     * Takes a position in the swapper's list (0 to 2), not a layout code.
     */
    private void setLayoutModeIndex(int kbdIndex) {
        this.mLayoutMode.setCurrent(kbdIndex);
    }

    /**
     * Returns the keyboard it attached, or null when the id was null or equal to the current one.
     */
    private LatinKeyboard setKeyboard(KeyboardId kbd) {
        LatinKeyboard keyboard = null;
        if (kbd != null) {
            Log("BEGIN SET KEYBOARD");
            // A switch happens only when the id differs from the current one (XML, mode, shift lock
            // or voice). An id that differs only in shift state is ignored and null is returned.
            if ((this.mCurrentKeyboard == null) || (!this.mCurrentKeyboard.equals(kbd))) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.mInputMethodService);
                // Saved on every switch so that init can restore the same layout position next
                // time.
                prefs.edit().putInt("startup_keyboard_selection", this.mLayoutMode.getCurrentIndex()).apply();
                Log("KeyboardId: " + kbd.getKeyboardId());
                // The exception is never thrown; it only carries the caller's stack trace into the
                // log.
                Log("Stack trace: ", new Exception());
                keyboard = getKeyboard(kbd);
                if (keyboard != null) {
                    keyboard.setImeOptions(this.mInputMethodService.getResources(), this.mMode, this.mImeOptions);
                    keyboard.setColorOfSymbolIcons(this.mIsAutoCompletionActive, isBlackSym());
                    this.mInputView.setKeyboard(keyboard);
                }
                // Recorded even when no keyboard was attached, so an equal id next time is
                // skipped.
                this.mCurrentKeyboard = kbd;
                keyboard.setShifted(this.mShifted);
            }
            Log("END SET KEYBOARD");
        }
        return keyboard;
    }

    /**
     * Stores the lock state in mShifted and passes it to the view without rebuilding the id, so
     * the XML choice changes only at the next switch.
     */
    public void setShiftLocked(boolean shiftLocked) {
        if (this.mInputView != null) {
            this.mShifted = shiftLocked;
            this.mInputView.setShiftLocked(shiftLocked);
        }
    }

    /**
     * A null state becomes false; otherwise the state is flipped and applied through setShifted.
     */
    public void toggleShift() {
        this.mShifted = (this.mShifted != null) && (!this.mShifted);
        setShifted(this.mShifted);
    }

    /**
     * Ends a momentary switch when input is cancelled with a single pointer down; with more
     * pointers the state is kept.
     */
    public void onCancelInput() {
        if ((this.mAutoModeSwitchState == AUTO_MODE_SWITCH_STATE_MOMENTARY) && (getPointerCount() == 1)) {
            this.mInputMethodService.changeKeyboardMode();
        }
    }

    /**
     * After the flip, entering symbols that the field did not ask for arms the automatic return;
     * leaving symbols, or symbols requested through MODE_SYMBOLS, resets the state to alpha.
     */
    public void toggleSymbols() {
        setKeyboardMode(this.mMode, this.mImeOptions, this.mHasVoice, !this.mIsSymbols);
        if ((this.mIsSymbols) && (!this.mPreferSymbols)) {
            this.mAutoModeSwitchState = AUTO_MODE_SWITCH_STATE_SYMBOL_BEGIN;
        } else {
            this.mAutoModeSwitchState = AUTO_MODE_SWITCH_STATE_ALPHA;
        }
    }

    /**
     * False when no view exists.
     */
    public boolean hasDistinctMultitouch() {
        return (this.mInputView != null) && (this.mInputView.hasDistinctMultitouch());
    }

    public void setAutoModeSwitchStateMomentary() {
        this.mAutoModeSwitchState = AUTO_MODE_SWITCH_STATE_MOMENTARY;
    }

    public boolean isInMomentaryAutoModeSwitchState() {
        return this.mAutoModeSwitchState == AUTO_MODE_SWITCH_STATE_MOMENTARY;
    }

    public boolean isInChordingAutoModeSwitchState() {
        return this.mAutoModeSwitchState == AUTO_MODE_SWITCH_STATE_CHORDING;
    }

    /**
     * No feedback is needed while the view reports sliding key input or when there is no view.
     */
    public boolean isVibrateAndSoundFeedbackRequired() {
        return (this.mInputView != null) && (!this.mInputView.isInSlidingKeyInput());
    }

    /**
     * Reports 0 without a view, which never equals 1 in the pointer checks.
     */
    private int getPointerCount() {
        return this.mInputView == null ? 0 : this.mInputView.getPointerCount();
    }

    /**
     * Example: after toggleSymbols into unrequested symbols the state is SYMBOL_BEGIN; typing '1'
     * moves it to SYMBOL, and a following space or enter asks the service to change keyboard mode.
     */
    public void onKey(int key) {
        switch (this.mAutoModeSwitchState) {
            case AUTO_MODE_SWITCH_STATE_SYMBOL_BEGIN:
                // Space, enter and negative key codes leave the state at SYMBOL_BEGIN, so an
                // immediate space does not trigger the return.
                if ((key == LatinKeyboard.KEYCODE_SPACE) || (key == LatinKeyboard.KEYCODE_ENTER) || (key < 0)) {
                    break;
                }
                this.mAutoModeSwitchState = AUTO_MODE_SWITCH_STATE_SYMBOL;

                break;
            case AUTO_MODE_SWITCH_STATE_SYMBOL:
                if ((key == LatinKeyboard.KEYCODE_ENTER) || (key == LatinKeyboard.KEYCODE_SPACE)) {
                    this.mInputMethodService.changeKeyboardMode();
                }
                break;
            case AUTO_MODE_SWITCH_STATE_MOMENTARY:
                // The mode-change key ends the momentary state: in symbols it arms the automatic
                // return, otherwise it returns to alpha.
                if (key == LatinKeyboard.KEYCODE_MODE_CHANGE) {
                    if (this.mIsSymbols) {
                        this.mAutoModeSwitchState = AUTO_MODE_SWITCH_STATE_SYMBOL_BEGIN;
                    } else {
                        this.mAutoModeSwitchState = AUTO_MODE_SWITCH_STATE_ALPHA;
                    }
                } else if (getPointerCount() == 1) {
                    this.mInputMethodService.changeKeyboardMode();
                } else {
                    this.mAutoModeSwitchState = AUTO_MODE_SWITCH_STATE_CHORDING;
                }
                break;
        }
    }

    public LatinKeyboardView getInputView() {
        return this.mInputView;
    }

    /**
     * Forces a fresh view even when the theme index is unchanged.
     */
    public void recreateInputView() {
        changeLatinKeyboardView(this.mLayoutId, true);
    }

    /**
     * Inflates a new themed view when the theme changed, no view exists or a reset is forced, and
     * in every case posts a task that hands the current view to the service.
     */
    private void changeLatinKeyboardView(int newLayout, boolean forceReset) {
        if ((this.mLayoutId != newLayout) || (this.mInputView == null) || (forceReset)) {
            if (this.mInputView != null) {
                this.mInputView.closing();
            }
            // Example: an index of 6 or more has no theme entry and is replaced by 4.
            if (THEMES.length <= newLayout) {
                newLayout = Integer.parseInt(DEFAULT_LAYOUT_ID);
            }
            // The GC helper is reset before the loop; each failure below asks it whether to try
            // again, and the loop ends after at most five attempts or once inflation succeeds.
            LatinIMEUtil.GCUtils.getInstance().reset();
            boolean tryGC = true;
            for (int i = 0; (i < 5) && (tryGC); i++) {
                try {
                    this.mInputView = (LatinKeyboardView) this.mInputMethodService.getLayoutInflater()
                            .inflate(THEMES[newLayout], null);

                    this.mInputView.setMainSwipeListener(this);

                    // With no keyboard attached yet the id stays null and setKeyboard below
                    // attaches nothing.
                    KeyboardId kbd = this.mCurrentKeyboard == null ? null
                            : getKeyboardId(this.mMode, this.mImeOptions, this.mIsSymbols);
                    // Clearing the current id first forces setKeyboard to attach a keyboard to the
                    // new view, because setKeyboard skips the switch when the id is unchanged.
                    this.mCurrentKeyboard = null;
                    setKeyboard(kbd);

                    tryGC = false;
                } catch (OutOfMemoryError e) {
                    tryGC = LatinIMEUtil.GCUtils.getInstance()
                            .tryGCOrWait(this.mLayoutId + "," + newLayout, e);
                } catch (InflateException e) {
                    tryGC = LatinIMEUtil.GCUtils.getInstance()
                            .tryGCOrWait(this.mLayoutId + "," + newLayout, e);
                }
            }
            // Runs after the loop, so it acts on whichever view the last successful inflation left
            // in the field.
            this.mInputView.setOnKeyboardActionListener(this.mInputMethodService);
            // The layout id saved here is the index after the range check.
            this.mLayoutId = newLayout;
        }
        // Posted to the service's handler, so setting the input view and updating its visibility
        // happen later on that handler's thread, whether or not a new view was inflated.
        this.mInputMethodService.mHandler.post(new Runnable() {
            public void run() {
                if (KeyboardSwitcher.this.mInputView != null) {
                    KeyboardSwitcher.this.mInputMethodService.setInputView(KeyboardSwitcher.this.mInputView);
                }
                KeyboardSwitcher.this.mInputMethodService.updateInputViewShown();
            }
        });
    }

    /**
     * A theme change rebuilds the view only when the index differs from the current one; a
     * settings-key change re-reads the flags and always rebuilds it.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (PREF_KEYBOARD_LAYOUT.equals(key)) {
            changeLatinKeyboardView(Integer.parseInt(sharedPreferences.getString(key, DEFAULT_LAYOUT_ID)), false);
        } else if ("settings_key".equals(key)) {
            updateSettingsKeyState(sharedPreferences);
            recreateInputView();
        }
    }

    /**
     * False when no view exists; it then selects white symbol icons.
     */
    public boolean isBlackSym() {
        return (this.mInputView != null) && (this.mInputView.getSymbolColorScheme() == CHAR_THEME_COLOR_BLACK);
    }

    private int getCharColorId() {
        return isBlackSym() ? CHAR_THEME_COLOR_BLACK : CHAR_THEME_COLOR_WHITE;
    }

    /**
     * Only a real change updates the flag and repaints, and only the key that the keyboard's
     * onAutoCompletionStateChanged returns is invalidated.
     */
    public void onAutoCompletionStateChanged(boolean isAutoCompletion) {
        if (isAutoCompletion != this.mIsAutoCompletionActive) {
            LatinKeyboardView keyboardView = getInputView();
            this.mIsAutoCompletionActive = isAutoCompletion;
            keyboardView.invalidateKey(
                    ((LatinKeyboard) keyboardView.getKeyboard()).onAutoCompletionStateChanged(isAutoCompletion));
        }
    }

    /**
     * Also refreshes the keyboard-lock and gesture flags from the same preferences.
     */
    private void updateSettingsKeyState(SharedPreferences prefs) {
        Resources resources = this.mInputMethodService.getResources();
        String settingsKeyMode = prefs.getString("settings_key", resources.getString(DEFAULT_SETTINGS_KEY_MODE));

        this.mLock = prefs.getBoolean("lock_keyboard_mode_change", false);
        this.mDisableGestures = prefs.getBoolean("disable_gestures", false);
        // The settings key shows when the preference is "always show", or when it is "auto" and
        // more than one input method is enabled; any other value hides it.
        if ((settingsKeyMode.equals(resources.getString(SETTINGS_KEY_MODE_ALWAYS_SHOW))) || ((settingsKeyMode.equals(
                resources.getString(SETTINGS_KEY_MODE_AUTO))) && (
                LatinIMEUtil.hasMultipleEnabledIMEs(this.mInputMethodService)))) {
            this.mHasSettingsKey = true;
        } else {
            this.mHasSettingsKey = false;
        }
    }

    /**
     * Returns true when a swapper reports that it handled the code, after switching to the
     * keyboard for the new layout or sublayout.
     */
    public boolean setLayoutMode(int primaryCode) {
        boolean retval = false;
        // The lock only blocks the main layout toggle; the sublayout can still be toggled.
        if (((!this.mLock) && (this.mLayoutMode.toggle(primaryCode))) ||
                (this.mSublayoutMode[getLmIndex()].toggle(primaryCode))) {
            setKeyboard(getKeyboardId(this.mMode, this.mImeOptions, this.mIsSymbols));
            retval = true;
        }
        return retval;
    }

    /**
     * Takes the first prediction from the gesture library and acts on it only when its score is
     * above 1.0 and gestures are not disabled.
     */
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        if (!this.mDisableGestures) {
            ArrayList<Prediction> predictions = this.mGestureLibrary.recognize(gesture);
            if (predictions.size() > 0) {
                Prediction prediction = predictions.get(0);

                if (prediction.score > 1.0D) {
                    Log("Gesture recognized as: " + prediction.name);
                    Log(this.mInputView.getResources().getString(R.string.gesture_full_keyboard));
                    // The three layout gestures pass a layout code to setLayoutMode, so they
                    // respect the lock setting.
                    if (prediction.name.equals(this.mInputView.getResources().getString(R.string.gesture_full_keyboard))) {
                        setLayoutMode(KEYBOARDLAYOUT_FULL);
                    } else if (prediction.name.equals(
                            this.mInputView.getResources().getString(R.string.gesture_one_handed_keyboard))) {
                        setLayoutMode(KEYBOARDLAYOUT_SINGLE);
                    } else if (prediction.name.equals(
                            this.mInputView.getResources().getString(R.string.gesture_split_keyboard))) {
                        setLayoutMode(KEYBOARDLAYOUT_QWERTY);
                    } else if (prediction.name.equals(
                            this.mInputView.getResources().getString(R.string.gesture_toggle_kbd_left))) {
                        toggleKeyboardLeft();
                    } else if (prediction.name.equals(
                            this.mInputView.getResources().getString(R.string.gesture_toggle_kbd_right))) {
                        toggleKeyboardRight();
                    } else if (prediction.name.equals(
                            this.mInputView.getResources().getString(R.string.gesture_toggle_sub_kbd))) {
                        // Toggles the sublayout of the current layout without a key code, then
                        // rebuilds the id so the new sublayout's XML is attached.
                        this.mSublayoutMode[getLmIndex()].toggle();
                        setKeyboard(getKeyboardId(this.mMode, this.mImeOptions, this.mIsSymbols));
                    }
                } else {
                    Log("Inaccurate gesture, best guess: " + prediction.name + " (" + prediction.score + ")");
                }
            }
        }
    }

    /**
     * Moves forward through the three layouts in the swapper and attaches the matching keyboard;
     * the lock setting is not consulted.
     */
    public void toggleKeyboardRight() {
        if (this.mLayoutMode != null) {
            this.mLayoutMode.increment();
            setKeyboard(getKeyboardId(this.mMode, this.mImeOptions, this.mIsSymbols));
        }
    }

    /**
     * Moves backward through the three layouts in the swapper and attaches the matching keyboard;
     * the lock setting is not consulted.
     */
    public void toggleKeyboardLeft() {
        if (this.mLayoutMode != null) {
            this.mLayoutMode.decrement();
            setKeyboard(getKeyboardId(this.mMode, this.mImeOptions, this.mIsSymbols));
        }
    }

    /**
     * Ignored while gestures are disabled.
     */
    public void swipeLeft() {
        if (!this.mDisableGestures) {
            toggleKeyboardLeft();
        }
    }

    /**
     * Ignored while gestures are disabled.
     */
    public void swipeRight() {
        if (!this.mDisableGestures) {
            toggleKeyboardRight();
        }
    }

    /**
     * Vertical swipes have no effect.
     */
    public void swipeUp() {
    }

    public void swipeDown() {
    }
}
