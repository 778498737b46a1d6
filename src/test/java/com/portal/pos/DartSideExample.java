/*
 * Plays the Dart side against MainActivity under Robolectric, so channel traffic can be scripted
 * from a JSON file without a Flutter engine. run() starts the activity and registers a listener on
 * every channel in CHANNELS to catch what MainActivity invokes toward Dart, then runs each step. A
 * channel step goes through reply, with its arguments built by fromJson. After each step the main
 * looper is idled before anything is printed. reply and CHANNELS are reused by the channel tests
 * in this package.
 */
package com.portal.pos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Toast;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The start: does the app's (Dart side's) part. It starts MainActivity, runs the steps of the JSON file
 * named by -Dcalls (channel calls, scanner broadcasts, key presses, the library's sample receipt) and prints one line a step, then what
 * MainActivity sent to the app, the toasts it showed and the broadcasts it sent during that step.
 */
@RunWith(RobolectricTestRunner.class)
public class DartSideExample {
    /**
     * The four channels MainActivity serves; run listens on each of them, and the tests use the
     * same list to check that unknown methods answer not implemented.
     */
    static final String[] CHANNELS = {
        "com.portal.pos_printer/print", "com.portal.pos/scanner",
        "device_name_channel", "com.example.portal_pos/device_serial"
    };

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) {
            throw new IllegalArgumentException("name a calls file: -Dcalls=FILE");
        }
        // The file is read whole as UTF-8 and must be one JSON array of step objects; a parse
        // error fails the run before MainActivity starts.
        JSONArray steps = new JSONArray(new String(Files.readAllBytes(Paths.get(calls)), StandardCharsets.UTF_8));
        Application application = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so configureFlutterEngine
        // has run and the channels have handlers before the first step.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        List<String> sentToApp = new ArrayList<>();
        for (String channel : CHANNELS) {
            // The messenger keeps one listener per channel name, so a second listen on the same
            // name would replace this one; each captured line is channel, method and arguments.
            messenger.listen(channel, call -> sentToApp.add(channel + " " + call.method + " " + call.arguments));
        }

        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            // Counted before the step so that only the toasts and broadcasts this step added are
            // printed, via the subList calls below.
            int toasts = shadowOf(application).getShownToasts().size();
            int broadcasts = shadowOf(application).getBroadcastIntents().size();
            String line;
            // The step kind is picked by which key is present, in this order: channel, broadcast,
            // example, else key; a step with none of these fails at getInt("key").
            if (step.has("channel")) {
                // A step without arguments makes opt return null, which fromJson passes through,
                // so the handler sees null arguments.
                line = reply(messenger, step.getString("channel"), step.getString("method"),
                        fromJson(step.opt("arguments")));
            } else if (step.has("broadcast")) {
                Intent intent = new Intent(step.getString("broadcast"));
                JSONObject extras = step.optJSONObject("extras");
                if (extras != null) {
                    for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        // Every extra is put as a String read through getString, so a receiver
                        // reading typed extras gets text.
                        intent.putExtra(key, extras.getString(key));
                    }
                }
                application.sendBroadcast(intent);
                // The step's own broadcast is counted here so that it is not printed back as one
                // MainActivity sent.
                broadcasts++;
                line = "delivered";
            } else if (step.has("example")) {
                // The library's sample class is package-private to com.utils.
                Constructor<?> example = Class.forName("com.utils.PrintUtilExample").getDeclaredConstructor();
                // getMethod finds only public methods, so printSampleGeorgianReceipt must be
                // public; setAccessible is still needed because its class is not.
                Method print = example.getDeclaringClass().getMethod("printSampleGeorgianReceipt", OutputStream.class);
                example.setAccessible(true);
                print.setAccessible(true);
                // The receipt bytes go to the path given as the step's example value, and the
                // stream is closed even if invoke throws.
                try (OutputStream out = new FileOutputStream(step.getString("example"))) {
                    print.invoke(example.newInstance(), out);
                }
                line = "printed";
            } else {
                int code = step.getInt("key");
                // Only ACTION_DOWN is dispatched; the boolean is whether MainActivity consumed it.
                line = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)) ? "consumed" : "passed on";
            }
            // Runs the main looper's queued work so that receivers, posted tasks and toasts from
            // this step finish before the output is read.
            shadowOf(Looper.getMainLooper()).idle();
            // org.json escapes slashes in toString, so they are unescaped to print channel names
            // as written.
            System.out.println(step.toString().replace("\\/", "/") + " -> " + line);
            for (String sent : sentToApp) {
                System.out.println("  to app: " + sent);
            }
            // Cleared every step so that each invoke is listed under the step that caused it.
            sentToApp.clear();
            List<Toast> shown = shadowOf(application).getShownToasts();
            for (Toast toast : shown.subList(toasts, shown.size())) {
                // The toast's text is read from its shadow's text field by reflection.
                System.out.println("  toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
            }
            List<Intent> sent = shadowOf(application).getBroadcastIntents();
            for (Intent intent : sent.subList(broadcasts, sent.size())) {
                System.out.println("  broadcast: " + intent.getAction() + " " + intent.getExtras());
            }
        }
        // Destroying the activity after the last step runs MainActivity's teardown.
        controller.destroy();
    }

    /** Calls a method on a channel as the app does; the reply is the success value, the error, or not implemented. */
    static String reply(BinaryMessenger messenger, String channel, String method, Object arguments) {
        // A one-element array lets the anonymous Result store the outcome; it stays "no reply" if
        // nothing answers during send.
        String[] reply = {"no reply"};
        messenger.send(channel, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                // The result is printed through its toString, so a Map shows as {success=true,
                // message=...}.
                reply[0] = "success " + result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // errorDetails is dropped; only the code and message appear.
                reply[0] = "error " + errorCode + " " + errorMessage;
            }

            @Override
            public void notImplemented() {
                reply[0] = "not implemented";
            }
        });
        // Read right after send, so only replies made before send returns are seen; the messenger
        // used here answers synchronously, while a reply posted later would be missed.
        return reply[0];
    }

    /** JSON objects become Maps, arrays Lists, and {"bytes": PATH} the bytes of that file. */
    static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            // Only an object whose single key is bytes becomes a byte[] read from that path;
            // {"bytes": "a.png", "x": 1} stays a Map.
            if (object.length() == 1 && object.has("bytes")) {
                return Files.readAllBytes(Paths.get(object.getString("bytes")));
            }
            // A HashMap, so the order of the JSON keys is not kept.
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(fromJson(((JSONArray) value).get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null; strings, numbers and booleans pass through as
        // org.json parsed them.
        return value == JSONObject.NULL ? null : value;
    }
}
