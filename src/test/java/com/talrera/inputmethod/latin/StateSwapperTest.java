/*
 * Checks StateSwapper, which steps through a fixed array of values and moves to a named value on
 * toggle. A code given first to the constructor steps to the next value, and steps and indices
 * wrap at both ends. DualStateSwapper holds one swapper per row of values, and the one shown
 * follows the outer swapper's index.
 */
package com.talrera.inputmethod.latin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StateSwapperTest {
    private static StateSwapper<Integer> layouts() {
        // With -6 as the stepping code, the values -7, -8, -9, and index 0 so that -7 is current.
        return new StateSwapper<Integer>(-6, new Integer[]{-7, -8, -9}, 0);
    }

    @Test
    public void toggleRefusesTheCurrentAndUnknownValuesAndWraps() {
        StateSwapper<Integer> swapper = layouts();
        // A toggle to the current value or to one not in the array changes nothing and answers
        // false.
        assertFalse(swapper.toggle(-7));
        assertFalse(swapper.toggle(-3));
        assertEquals(Integer.valueOf(-7), swapper.getCurrent());
        assertTrue(swapper.toggle(-9));
        // -6 steps from -9 past the end back to -7, and another -6 goes on to -8.
        assertTrue(swapper.toggle(-6));
        assertEquals(Integer.valueOf(-7), swapper.getCurrent());
        assertTrue(swapper.toggle(-6));
        assertEquals(Integer.valueOf(-8), swapper.getCurrent());
    }

    @Test
    public void stepsAndSetCurrentWrap() {
        StateSwapper<Integer> swapper = layouts();
        // Decrementing from index 0 wraps to the last value, -9.
        swapper.decrement();
        assertEquals(Integer.valueOf(-9), swapper.getCurrent());
        swapper.increment();
        assertEquals(Integer.valueOf(-7), swapper.getCurrent());
        // setCurrent wraps its index and returns the new value: 3 becomes 0 and -1 becomes 2.
        assertEquals(Integer.valueOf(-7), swapper.setCurrent(3));
        assertEquals(Integer.valueOf(-9), swapper.setCurrent(-1));
        assertEquals(2, swapper.getCurrentIndex());
    }

    @Test
    public void dualSwapperHoldsASwapperPerRow() {
        StateSwapper<Integer>.DualStateSwapper<Integer> dual = layouts().new DualStateSwapper<Integer>(
                new Integer[][]{{0}, {0}, {0, 1}}, -6, -10);
        // Index 2 picks the row with values 0 and 1, and there -10 moves the current value from 0
        // to 1.
        StateSwapper<Integer> oneHanded = dual.mSwapper.setCurrent(2);
        assertTrue(oneHanded.toggle(-10));
        assertEquals(Integer.valueOf(1), oneHanded.getCurrent());
    }
}
