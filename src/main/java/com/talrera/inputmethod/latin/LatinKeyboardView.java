/*
 * The keyboard view the service shows. It adds long-press actions, shift lock on the letters and
 * '+' on the phone keyboard's 0, and lets the switcher lock shift on the shown keyboard. The phone
 * keyboard must be handed in through setPhoneKeyboard, because it is recognised by identity.
 */
package com.talrera.inputmethod.latin;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.util.AttributeSet;

public class LatinKeyboardView extends LatinKeyboardBaseView {
    private Keyboard mPhoneKeyboard;

    public LatinKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LatinKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPhoneKeyboard(LatinKeyboard phoneKeyboard) {
        this.mPhoneKeyboard = phoneKeyboard;
    }

    /**
     * A long press on the phone keyboard's 0 types '+'; on the letters' shift key it locks shift.
     */
    @Override
    protected boolean onLongPress(Keyboard.Key key) {
        // Returning true stops KeyboardView's own long-press handling for these keys.
        if ((key.codes[0] == Keyboard.KEYCODE_SHIFT) && KeyboardSwitcher.getInstance().isAlphabetMode()) {
            KeyboardSwitcher.getInstance().setShifted(true);
            KeyboardSwitcher.getInstance().setShiftLocked(true);
            return true;
        }
        if ((key.codes[0] == '0') && (getKeyboard() == this.mPhoneKeyboard)) {
            // The '+' goes out with null key codes; LatinIME.onKey reads only the primary code.
            getOnKeyboardActionListener().onKey('+', null);
            return true;
        }
        return super.onLongPress(key);
    }

    public void setShiftLocked(boolean shiftLocked) {
        if (getKeyboard() instanceof LatinKeyboard) {
            ((LatinKeyboard) getKeyboard()).setShiftLocked(shiftLocked);
            // The icons changed, so every key is redrawn.
            invalidateAllKeys();
        }
    }
}
