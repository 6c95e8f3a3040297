/*
 * The start: runs the real Main under Robolectric and drives it with typed steps from standard
 * input, printing the screen after each one. Steps: click TEXT, type HINT=TEXT, back, chord
 * (Ctrl+Alt+Shift+H), longpress (the site line), wait (background work), finished (the WebView
 * page finished loading), checked (the page calls DratedorTV.checked()). Not a test: the tests
 * use its steps to drive Main the same way.
 */
package net.dratedor.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Start {
    Main main;
    String script;

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test public void drive() throws Exception {
        launch();
        System.out.println(screen());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = input.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            try { step(line.trim()); } catch (Exception e) { System.out.println("! " + e.getMessage()); }
            System.out.println(screen());
        }
    }

    Main launch() {
        main = Robolectric.buildActivity(Main.class).setup().get();
        return main;
    }

    void step(String line) throws Exception {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "click": view(Button.class, rest).performClick(); break;
            case "type": {
                String[] pair = rest.split("=", 2);
                ((EditText) view(EditText.class, pair[0])).setText(pair[1]);
                break;
            }
            case "back": main.onBackPressed(); break;
            case "chord":
                for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    main.dispatchKeyEvent(new KeyEvent(0, 0, action, KeyEvent.KEYCODE_H, 0,
                            KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_ON | KeyEvent.META_SHIFT_ON));
                }
                break;
            case "longpress": view(TextView.class, "Gabinet").performLongClick(); break;
            case "wait": main.pool.submit(() -> { }).get(); break;
            case "finished": web().getWebViewClient().onPageFinished(main.web,
                    web().getLastLoadDataWithBaseURL().baseUrl); break;
            case "checked": {
                Object bridge = web().getJavascriptInterface("DratedorTV");
                Method checked = bridge.getClass().getMethod("checked");
                checked.setAccessible(true);
                checked.invoke(bridge);
                break;
            }
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the steps, then gives the screen. */
    String steps(String... steps) throws Exception {
        for (String step : steps) step(step);
        return screen();
    }

    ShadowWebView web() {
        if (main.web == null) throw new IllegalStateException("no page is shown");
        return shadowOf(main.web);
    }

    /** The first view of the kind on the page whose text, or hint for a field, contains the words. */
    View view(Class<? extends TextView> kind, String words) {
        for (View view : views()) {
            if (!kind.isInstance(view)) continue;
            TextView text = (TextView) view;
            String shown = String.valueOf(view instanceof EditText ? text.getHint() : text.getText());
            if (shown.contains(words)) return view;
        }
        throw new IllegalArgumentException("not on the screen: " + words);
    }

    List<View> views() {
        List<View> all = new ArrayList<>();
        if (main.web == null && main.page != null) {
            for (int i = 0; i < main.page.getChildCount(); i++) all.add(main.page.getChildAt(i));
        }
        return all;
    }

    /** The screen as text: labels, the title after #, buttons in brackets, fields, page and intents. */
    String screen() {
        StringBuilder out = new StringBuilder();
        if (main.isFinishing()) out.append("(finished)\n");
        for (View view : views()) {
            TextView text = (TextView) view;
            if (view instanceof EditText) {
                out.append("field ").append(text.getHint()).append(": ").append(text.getText());
                if (text.getError() != null) out.append("  ! ").append(text.getError());
            } else if (view instanceof Button) {
                out.append("[").append(text.getText()).append("]").append(view.isEnabled() ? "" : " (off)");
            } else {
                out.append(text.getTypeface() == Typeface.DEFAULT_BOLD ? "# " : "").append(text.getText());
            }
            out.append('\n');
        }
        if (main.web != null) {
            ShadowWebView.LoadDataWithBaseURL page = web().getLastLoadDataWithBaseURL();
            out.append("page ").append(page.baseUrl).append(", ").append(page.data.length())
                    .append(" chars of HTML\n");
            String last = web().getLastEvaluatedJavascript();
            if (last != null && !last.equals(script)) out.append("script ").append(last).append('\n');
            script = last;
        }
        for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; ) {
            out.append("intent ").append(intent.getAction()).append(' ').append(intent.getData()).append('\n');
        }
        return out.toString();
    }
}
