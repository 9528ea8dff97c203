/*
 * Drives MainActivity by hand from a file of JSON steps, printing the screen and every script the
 * page receives. main passes its arguments through a system property and runs run() as a JUnit
 * test, so Robolectric hosts the app; it prints failure traces and exits 0 on success and 1
 * otherwise. run() starts the backend and app, then handles each non-blank line as a page load, a
 * tap or a plugin call. After each step it idles the main looper and prints the new scripts. Keys
 * from Capacitor messages are kept so later lines can refer to them as {{key}}.
 */
package com.dalvetor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: MainActivity under Robolectric beside the backend stand-in. Prints the screen, then plays
 * a file of JSON lines as the page would: plugin calls, {"load": url} and {"tap": text} (see README).
 * Arguments: the file, then optionally the release the backend offers (version and download URL).
 */
public class DalvetorStart extends Host {
    /**
     * Maps every key seen in a page message to its string form, with nested objects flattened. A
     * later message overwrites an earlier key. For example, {"data":{"image_url":"u"}} lets a
     * later line use {{image_url}} for u.
     */
    private final Map<String, String> values = new HashMap<>();
    /**
     * The activity whose window is printed and tapped. It starts as MainActivity and becomes
     * AboutActivity when a tap starts that activity.
     */
    private Activity screen;
    /**
     * How many recorded scripts have already been echoed. The list only grows, so each step prints
     * only the new ones.
     */
    private int printed;

    public static void main(String[] args) {
        // JUnitCore builds the test class itself and takes no arguments, so they travel joined by
        // newlines. An argument that contains a newline is split into two.
        System.setProperty("dalvetor.start", String.join("\n", args));
        Result result = JUnitCore.runClasses(DalvetorStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("dalvetor.start").split("\n");
        // A release is offered only when three arguments are given. With two, the second is
        // ignored and no release is offered.
        start(args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        screen = activity;
        show();
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            if (line.isBlank()) continue;
            // Placeholders are replaced in the raw text before parsing, so a step can write
            // {"load": "{{image_url}}"}.
            for (Map.Entry<String, String> value : values.entrySet()) line = line.replace("{{" + value.getKey() + "}}", value.getValue());
            System.out.println("> " + line);
            JSONObject step = new JSONObject(line);
            if (step.has("load")) {
                load(step.getString("load"));
            } else if (step.has("tap")) {
                tap(step.getString("tap"));
            } else {
                JSONObject options = step.optJSONObject("options");
                // Steps without options send an empty object.
                String callbackId = post(step.getString("pluginId"), step.getString("methodName"), options == null ? "{}" : options.toString());
                // For addListener, this only waits until the plugin thread has taken the call.
                // Every other call blocks in answer until its first message arrives, failing after
                // 10 seconds.
                if (step.getString("methodName").equals("addListener")) posted();
                else answer(callbackId);
            }
            idle();
            List<String> scripts = scripts();
            for (; printed < scripts.size(); printed++) {
                String script = scripts.get(printed);
                System.out.println("< " + script);
                // Scripts that are not window.Capacitor.fromNative(...) give null and are printed
                // only.
                JSONObject message = message(script);
                if (message != null) remember(message);
            }
        }
    }

    private void remember(JSONObject answer) {
        // Wraps the keys() iterator as an Iterable so the for-each can walk it.
        for (String key : (Iterable<String>) answer::keys) {
            Object value = answer.opt(key);
            if (value instanceof JSONObject) remember((JSONObject) value);
            else values.put(key, String.valueOf(value));
        }
    }

    private void tap(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Taps inside the latest dialog while it is showing, otherwise in the screen. shown throws
        // AssertionError unless some TextView's text matches exactly.
        shown((dialog != null && dialog.isShowing() ? dialog.getWindow() : screen.getWindow()).getDecorView(), text).performClick();
        idle();
        // Taking the next started intent consumes it, so each intent is printed once.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        if (intent != null) {
            System.out.println("intent started: " + intent.getAction() + " " + intent.getDataString() + " " + intent.getComponent());
            // Only AboutActivity is built. Other intents, such as a download view, are printed and
            // leave the screen unchanged.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(AboutActivity.class.getName())) {
                screen = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
            }
        }
        show();
    }

    private void show() {
        idle();
        print("screen " + screen.getClass().getSimpleName() + ", page " + webView.getUrl() + ":", screen.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) print("dialog:", dialog.getWindow().getDecorView());
    }

    private static void print(String title, View root) {
        System.out.println(title);
        for (TextView view : texts(root)) {
            // Empty views are skipped, and buttons are shown in brackets.
            if (view.length() > 0) System.out.println(view instanceof Button ? "  [" + view.getText() + "]" : "  " + view.getText());
        }
    }
}
