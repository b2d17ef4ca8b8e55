/*
 * Extends KeyboardView: sends swipes to one listener, reads a symbol colour scheme from the view's
 * XML attributes, and keeps touch state that KeyboardView does not expose. onTouchEvent lets
 * KeyboardView handle each event first, then finds the key under the point itself to track
 * pointers down and whether the finger left its first key. It also tells an extended listener
 * about cancels, and it replays the release of a mode key press that switched the keyboard during
 * the touch. Callers read getPointerCount and isInSlidingKeyInput while the next event is handled.
 */
package com.talrera.inputmethod.latin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LatinKeyboardBaseView extends KeyboardView {
    public interface SwipeListener {
        void swipeLeft();

        void swipeRight();

        void swipeUp();

        void swipeDown();
    }

    /**
     * Listeners that implement this also hear onCancel when a touch is cancelled; plain
     * KeyboardView listeners do not.
     */
    public interface OnKeyboardActionListener extends KeyboardView.OnKeyboardActionListener {
        void onCancel();
    }

    private final int mSymbolColorScheme;
    private SwipeListener mSwipeListener;
    private int mPointerCount;
    private Keyboard.Key mDownKey;
    private boolean mInSlidingKeyInput;
    private boolean mHandOnRelease;

    public LatinKeyboardBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mSymbolColorScheme = readSymbolColorScheme(context, attrs, 0);
    }

    public LatinKeyboardBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mSymbolColorScheme = readSymbolColorScheme(context, attrs, defStyle);
    }

    private static int readSymbolColorScheme(Context context, AttributeSet attrs, int defStyle) {
        // The scheme is 0 when the attribute is unset; the typed array is recycled as soon as the
        // value is read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LatinKeyboardBaseView, defStyle, 0);
        int scheme = a.getInt(R.styleable.LatinKeyboardBaseView_symbolColorScheme, 0);
        a.recycle();
        return scheme;
    }

    public int getSymbolColorScheme() {
        return this.mSymbolColorScheme;
    }

    /**
     * Only one listener is held, and null stops swipes from going anywhere.
     */
    public void setMainSwipeListener(SwipeListener listener) {
        this.mSwipeListener = listener;
    }

    @Override
    protected void swipeLeft() {
        if (this.mSwipeListener != null) {
            this.mSwipeListener.swipeLeft();
        }
    }

    @Override
    protected void swipeRight() {
        if (this.mSwipeListener != null) {
            this.mSwipeListener.swipeRight();
        }
    }

    @Override
    protected void swipeUp() {
        if (this.mSwipeListener != null) {
            this.mSwipeListener.swipeUp();
        }
    }

    @Override
    protected void swipeDown() {
        if (this.mSwipeListener != null) {
            this.mSwipeListener.swipeDown();
        }
    }

    public boolean hasDistinctMultitouch() {
        // Asks the package manager on every call, and the answer describes the device, not the
        // current touch.
        return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT);
    }

    /**
     * The number of pointers down after the last event, read while the next one is handled.
     */
    public int getPointerCount() {
        return this.mPointerCount;
    }

    /**
     * True while the pointer that went down on one key is over another, until it is lifted.
     */
    public boolean isInSlidingKeyInput() {
        return this.mInSlidingKeyInput;
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        int action = me.getActionMasked();
        // The cancel reaches the listener before KeyboardView sees it.
        if ((action == MotionEvent.ACTION_CANCEL) && (getOnKeyboardActionListener() instanceof OnKeyboardActionListener)) {
            ((OnKeyboardActionListener) getOnKeyboardActionListener()).onCancel();
        }
        Keyboard keyboard = getKeyboard();
        // The pressed key and the keyboard are read before super runs, because a mode key press
        // can switch the keyboard inside super.
        Keyboard.Key pressed = action == MotionEvent.ACTION_DOWN ? keyAt((int) me.getX(), (int) me.getY()) : null;
        boolean result = super.onTouchEvent(me);
        // This lookup runs after super, on whichever keyboard is shown now.
        Keyboard.Key key = keyAt((int) me.getX(), (int) me.getY());
        if (action == MotionEvent.ACTION_DOWN) {
            this.mDownKey = key;
            // KeyboardView drops the rest of a touch once the keyboard is switched during it, so
            // the release of a mode key press that switched it is handed on here.
            this.mHandOnRelease = (pressed != null) && (pressed.codes[0] == Keyboard.KEYCODE_MODE_CHANGE)
                    && (getKeyboard() != keyboard);
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // Once a second finger is down, the first finger's release is not replayed.
            this.mHandOnRelease = false;
        }
        if ((action == MotionEvent.ACTION_UP) && this.mHandOnRelease && (key != null)) {
            // The key under the lifting point, on the keyboard now shown, gets onKey and then
            // onRelease, the order KeyboardView itself uses.
            getOnKeyboardActionListener().onKey(key.codes[0], key.codes);
            getOnKeyboardActionListener().onRelease(key.codes[0]);
        }
        if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
            this.mInSlidingKeyInput = false;
            this.mPointerCount = 0;
        } else {
            if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_MOVE)) {
                // Sliding means the key under the finger differs from the key that went down, and
                // moving off every key (null) counts as well.
                this.mInSlidingKeyInput = key != this.mDownKey;
            }
            // The lifted pointer is still in a POINTER_UP event, so two pointers minus one leaves
            // 1; UP and CANCEL always reset the count to 0.
            this.mPointerCount = me.getPointerCount() - (action == MotionEvent.ACTION_POINTER_UP ? 1 : 0);
        }
        return result;
    }

    /**
     * Key positions exclude the view's padding, so it is subtracted. The first key that contains
     * the point wins, and the result is null off the keys or without a keyboard.
     */
    private Keyboard.Key keyAt(int x, int y) {
        if (getKeyboard() != null) {
            for (Keyboard.Key key : getKeyboard().getKeys()) {
                if (key.isInside(x - getPaddingLeft(), y - getPaddingTop())) {
                    return key;
                }
            }
        }
        return null;
    }
}
