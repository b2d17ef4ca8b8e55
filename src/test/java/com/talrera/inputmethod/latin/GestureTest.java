/*
 * Robolectric tests that draw strokes over the keyboard as a series of touch events and check the
 * layout after each one. Each stroke is stored as corner points; draw shrinks, moves and bends it
 * before turning it into about ten touch points per side, so recognition must cope with a hand's
 * variation. Unknown strokes and the disable_gestures preference must leave the layout as it is,
 * while taps still type.
 */
package com.talrera.inputmethod.latin;

import static com.talrera.inputmethod.latin.KeyboardHost.start;
import static com.talrera.inputmethod.latin.LayoutTest.layout;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {
    /** The stroke stored under each name in res/raw/gestures, as the corners of a line. */
    static final float[] FULL = {100, 20, 100, 140, 220, 140};
    static final float[] ONE_HANDED = {100, 20, 220, 20, 130, 140};
    static final float[] SPLIT = {100, 20, 160, 140, 220, 20};
    static final float[] LEFT = {220, 20, 130, 80, 220, 140};
    static final float[] RIGHT = {100, 20, 190, 80, 100, 140};
    static final float[] SWAP = {100, 20, 220, 20, 100, 140, 220, 140};
    static final float[] NOTHING = {100, 140, 100, 20, 220, 20};

    /** The points of a stroke, ten along each side. */
    static float[] points(float[] corners) {
        // FULL has three corners, so the array holds (3 - 1) * 20 + 2 = 42 floats, which is 21
        // points: ten along each side plus the end corner.
        float[] points = new float[(corners.length / 2 - 1) * 20 + 2];
        for (int i = 0; i < points.length / 2; i++) {
            // min keeps the last point on the last side. For three corners, i = 20 gives side 1
            // and t = 1, which lands exactly on the end corner.
            int side = Math.min(i / 10, corners.length / 2 - 2);
            float t = (i - side * 10) / 10f;
            points[2 * i] = corners[2 * side] + (corners[2 * side + 2] - corners[2 * side]) * t;
            points[2 * i + 1] = corners[2 * side + 1] + (corners[2 * side + 3] - corners[2 * side + 1]) * t;
        }
        return points;
    }

    /** Draws a stroke as a hand would: a little smaller, elsewhere and bent. */
    static void draw(KeyboardHost host, float[] corners) {
        float[] hand = corners.clone();
        for (int i = 0; i < hand.length; i++) {
            // Scales by 0.9 and moves by 7, so a corner at (100, 20) becomes (97, 25).
            hand[i] = hand[i] * 0.9f + 7;
        }
        // Moving only the second corner's x by 3 bends the stroke, so it no longer has the stored
        // shape exactly.
        hand[2] += 3;
        float[] points = points(hand);
        for (int i = 0; i < points.length; i += 2) {
            // The first point presses, the last lifts and the rest move, with 5 ms of clock
            // between points.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            host.touch(action, points[i], points[i + 1]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        // Two seconds of idle clock let work delayed by the stroke run before the layout is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void strokesChangeTheLayout() throws Exception {
        KeyboardHost host = start("text", 0);
        draw(host, FULL);
        assertEquals("full", layout(host));
        draw(host, ONE_HANDED);
        assertEquals("onehand", layout(host));
        draw(host, SWAP);
        assertEquals("swapped", layout(host));
        draw(host, SPLIT);
        assertEquals("split", layout(host));
        draw(host, RIGHT);
        assertEquals("full", layout(host));
        draw(host, LEFT);
        assertEquals("split", layout(host));
        assertEquals("", host.edit.getText().toString());
    }

    @Test
    public void strokesChangeNothingWhenDisabledOrUnknown() throws Exception {
        KeyboardHost host = start("text", 0);
        // The unknown stroke leaves the starting split layout as it was.
        draw(host, NOTHING);
        assertEquals("split", layout(host));
        PreferenceManager.getDefaultSharedPreferences(host.ime).edit().putBoolean("disable_gestures", true).commit();
        // The preference outlives the restart, so the new service sees gestures disabled, and a
        // tap still types.
        host = start("text", 0);
        draw(host, FULL);
        assertEquals("split", layout(host));
        host.tap("q");
        assertEquals("q", host.edit.getText().toString());
    }
}
