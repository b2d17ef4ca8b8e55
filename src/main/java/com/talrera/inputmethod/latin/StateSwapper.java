/*
 * Cycles through a list of values, keeping a current index and the value at that index. A toggle
 * code moves to the next entry, and any other code that matches an entry jumps straight to it.
 * Every index change goes through updateState, which brings the index back into range and
 * refreshes the current value.
 */
package com.talrera.inputmethod.latin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StateSwapper<T> {
    private T mToggleValue;
    private List<T> mPossibleValues;
    private T mCurrentState;
    private int mCurrentIdx;

    /**
     * Starts with an empty growable list and no current value. Entries come from addValue, and
     * getCurrent returns null until updateState first runs.
     */
    private StateSwapper(T toggleValue, int currentIndex) {
        mToggleValue = toggleValue;
        mCurrentIdx = currentIndex;
        mPossibleValues = new ArrayList<T>();
    }

    public StateSwapper(T toggleValue, T[] possibleValues, int currentIndex) {
        this(toggleValue, currentIndex);
        // Arrays.asList gives a fixed-size list over the array, so addValue is only called on
        // swappers built with the private constructor.
        mPossibleValues = Arrays.asList(possibleValues);
        mCurrentState = mPossibleValues.get(currentIndex);
    }

    private void addValue(T value) {
        mPossibleValues.add(value);
    }

    public boolean toggle(T primaryCode) {
        // Matching uses ==, so primaryCode must be the same instance as an entry or as the toggle
        // value, not just an equal one.
        if (mCurrentState == primaryCode) {
            // We are trying to toggle to the same value.
            return false;
        }
        KeyboardSwitcher.Log("Received PC: " + primaryCode);
        KeyboardSwitcher.Log("Current mode: " + mCurrentState);
        KeyboardSwitcher.Log("Toggle value: " + mToggleValue);

        if (mToggleValue == primaryCode) {
            mCurrentIdx++;
            // This logs the value from before updateState applies the new index.
            KeyboardSwitcher.Log("Toggle Layout Mode: " + mCurrentState);

        } else {
            // Manual selection of a keyboard.
            boolean found = false;
            int idx = 0;
            for (T v : mPossibleValues) {
                KeyboardSwitcher.Log("Acceptable entry " + v + "==" + primaryCode + "?");
                if (v == primaryCode) {
                    found = true;
                    break;
                }
                idx++;
            }
            if (!found) {
                // We have set a primary code that isnt valid in this state.
                return false;
            }
            mCurrentIdx = idx;
        }
        return updateState();
    }

    private boolean updateState() {
        // The index is set to an end of the list rather than wrapped by modulo. With 3 entries, 3
        // or 5 becomes 0, and -1 or -4 becomes 2.
        if (mCurrentIdx < 0) {
            mCurrentIdx = mPossibleValues.size() - 1;
        }
        if (mCurrentIdx >= mPossibleValues.size()) {
            mCurrentIdx = 0;
        }
        mCurrentState = mPossibleValues.get(mCurrentIdx);
        KeyboardSwitcher.Log("Switching to KBD: " + mCurrentState);

        return true;
    }

    public T getCurrent() {
        return mCurrentState;
    }

    public void increment() {
        mCurrentIdx++;
        updateState();
    }

    public void decrement() {
        mCurrentIdx--;
        updateState();
    }

    public void toggle() {
        increment();
    }

    public T setCurrent(int kbdIndex) {
        mCurrentIdx = kbdIndex;
        updateState();
        return getCurrent();
    }

    public int getCurrentIndex() {
        return mCurrentIdx;
    }

    public class DualStateSwapper<U> {
        StateSwapper<StateSwapper<U>> mSwapper;

        public DualStateSwapper(U[][] values, U primaryToggleValue, U secondaryToggleValue) {
            // The outer swapper has no toggle value and starts at index 0. Each row becomes an
            // inner swapper toggled by secondaryToggleValue, also starting at its first entry.
            mSwapper = new StateSwapper<StateSwapper<U>>(null, 0);
            for (U[] v : values) {
                mSwapper.addValue(new StateSwapper<U>(secondaryToggleValue, v, 0));
            }
        }
    }

}
