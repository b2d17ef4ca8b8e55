/*
 * Plays the host app's part for the input method under Robolectric. start resets the switcher
 * singleton, creates the service, attaches its window, connects an EditText and starts input on
 * it. key, tap and touch then find keys by label or code and dispatch touches at key centres to
 * the gesture overlay, so they take the same path as real touches. Every view() call runs pending
 * main-looper work and lays the overlay out at display width, so key positions are current. run is
 * a command-line entry that prints the rows after each tap and saves a PNG of the overlay.
 */
package com.talrera.inputmethod.latin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the host's part for the service (a field, the input view, taps on its keys).
 * mvn -q test -Dtest=KeyboardHost -Dfield=email -Dkeys="h i ?123 1 32 @"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardHost {
    /**
     * The field names accepted by start and by -Dfield; an unknown name fails at setInputType.
     */
    static final Map<String, Integer> FIELDS = Map.of("text", InputType.TYPE_CLASS_TEXT,
            "url", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
            "email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
            "im", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE,
            "web", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT,
            "phone", InputType.TYPE_CLASS_PHONE, "number", InputType.TYPE_CLASS_NUMBER);
    LatinIME ime;
    EditText edit;

    @Test
    public void run() throws Exception {
        // Without system properties, the field is text and nothing is tapped.
        KeyboardHost host = start(System.getProperty("field", "text"), 0);
        System.out.println(host.rows());
        // An empty keys property splits into one empty token, which is skipped.
        for (String token : System.getProperty("keys", "").trim().split("\\s+")) {
            if (!token.isEmpty()) {
                host.tap(token);
                System.out.println("tap " + token + " -> \"" + host.edit.getText() + "\"\n" + host.rows());
            }
        }
        // The parent is drawn, so the PNG shows the overlay as well as the keys.
        View view = (View) host.view().getParent();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/keyboard.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A new start of the service on a field; imeOptions 0 keeps the field's own. */
    static KeyboardHost start(String field, int imeOptions) throws Exception {
        // The switcher is one per process: a test starts from a new one.
        Constructor<KeyboardSwitcher> constructor = KeyboardSwitcher.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        KeyboardSwitcher fresh = constructor.newInstance();
        // Every instance field of the singleton is overwritten with a new instance's value, so
        // code that holds the singleton sees a clean switcher; static fields are left alone.
        for (Field f : KeyboardSwitcher.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(KeyboardSwitcher.getInstance(), f.get(fresh));
            }
        }
        KeyboardHost host = new KeyboardHost();
        // create runs onCreate, which binds the switcher to this service.
        host.ime = Robolectric.buildService(LatinIME.class).create().get();
        // The host shows the service's window, so the views put in it are attached.
        RuntimeEnvironment.getApplication().getSystemService(WindowManager.class)
                .addView(host.ime.getWindow().getWindow().getDecorView(), new WindowManager.LayoutParams());
        // The input view and its overlay exist before input starts, as in a real host.
        host.ime.onCreateInputView();
        host.edit = new EditText(RuntimeEnvironment.getApplication());
        host.edit.setInputType(FIELDS.get(field));
        if (imeOptions != 0) {
            host.edit.setImeOptions(imeOptions);
        }
        EditorInfo info = new EditorInfo();
        // The EditText fills info with its input type and imeOptions, which onStartInputView then
        // reads.
        InputConnection ic = host.edit.onCreateInputConnection(info);
        ((InputMethod) host.ime.onCreateInputMethodInterface()).startInput(ic, info);
        host.ime.onStartInputView(info, false);
        idle();
        return host;
    }

    static void idle() {
        // Runs every task posted to the main looper that is due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The keyboard view shown now, laid out across the display in its gesture overlay. */
    LatinKeyboardView view() {
        idle();
        LatinKeyboardView view = KeyboardSwitcher.getInstance().getInputView();
        View root = (View) view.getParent();
        // The width is exactly the display's, and a height spec of 0 means unspecified, so the
        // overlay takes its natural height.
        root.measure(View.MeasureSpec.makeMeasureSpec(ime.getMaxWidth(), View.MeasureSpec.EXACTLY), 0);
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        return view;
    }

    Keyboard keyboard() {
        return view().getKeyboard();
    }

    /** A key of the shown keyboard: a number of more than one character is a code, else a label. */
    Keyboard.Key key(String token) {
        for (Keyboard.Key key : keyboard().getKeys()) {
            // A number with two or more characters is a code, for example "32" for space or "-5".
            // A single digit such as "1" is matched as a label.
            if (token.length() > 1 && token.matches("-?\\d+") ? key.codes[0] == Integer.parseInt(token) : token.contentEquals(label(key))) {
                return key;
            }
        }
        throw new AssertionError("no key " + token + " in\n" + rows());
    }

    static String label(Keyboard.Key key) {
        // Keys without a label are named by their first code.
        return key.label != null ? key.label.toString() : String.valueOf(key.codes[0]);
    }

    void tap(String token) {
        Keyboard.Key key = key(token);
        touch(MotionEvent.ACTION_DOWN, key);
        touch(MotionEvent.ACTION_UP, key);
    }

    void touch(int action, Keyboard.Key key) {
        // Taps the centre of the key.
        touch(action, key.x + key.width / 2f, key.y + key.height / 2f);
    }

    void touch(int action, float x, float y) {
        View view = view();
        long now = SystemClock.uptimeMillis();
        // Key positions exclude padding, so padding is added back. The event goes to the overlay
        // so it sees the touch the way a real touch arrives.
        MotionEvent event = MotionEvent.obtain(now, now, action, x + view.getPaddingLeft(), y + view.getPaddingTop(), 0);
        ((View) view.getParent()).dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** The shown keyboard, a line a row, a key by its label or else its code. */
    String rows() {
        StringBuilder rows = new StringBuilder();
        int y = -1;
        for (Keyboard.Key key : keyboard().getKeys()) {
            // A new line starts whenever a key's y differs from the previous key's, and keys
            // within a row are separated by a space.
            rows.append(y < 0 ? "" : key.y != y ? "\n" : " ").append(label(key));
            y = key.y;
        }
        return rows.toString();
    }
}
