/*
 * Builds one host per test on Robolectric. The real service's binder is registered with the shadow
 * application, and the web view's sendPluginResult is overridden to store each result under its
 * callback id. exec numbers the callback ids and idles the main looper, so immediate answers can
 * be read through answer. runTimers advances the plugin's own Handler looper for delayed results.
 */
package org.apache.cordova.busll.ac;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.busll.ac.service.BluetoothLeService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The Cordova app's part under Robolectric: a plain Activity, Cordova's own interface, web view and
 * PluginManager with the feature of plugin.xml (loaded at start), and the real BluetoothLeService handed to bindService. */
public class CordovaHost {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Single thread, so a test can submit an empty task and wait on it to know that earlier work
     * the plugin queued here has finished, as SearchTest does.
     */
    public final ExecutorService threadPool = Executors.newSingleThreadExecutor();
    public final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity, threadPool);
    public final PluginManager pluginManager;
    /**
     * Holds the latest result per callback id; a later result for the same id replaces the earlier
     * one.
     */
    private final Map<String, PluginResult> results = new ConcurrentHashMap<>();
    /**
     * Makes each exec's callback id unique: AccessControl1, AccessControl2 and so on.
     */
    private int calls;

    /** With permitted, location permission is granted and Bluetooth is on. */
    public CordovaHost(boolean permitted) {
        Application app = RuntimeEnvironment.getApplication();
        if (permitted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        }
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        // Any bindService to BluetoothLeService then gets this instance's binder, so the plugin
        // drives the real service, and Robolectric's Bluetooth shadows carry that to StubDoor.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        CordovaPreferences preferences = new CordovaPreferences();
        CordovaWebViewImpl webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, preferences)) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.put(callbackId, result);
            }
        };
        // Because the plugin starts during construction, PermissionTest can read its permission
        // request right after new CordovaHost(false).
        webView.init(cordova, List.of(new PluginEntry("AccessControl", "org.apache.cordova.busll.ac.AccessControl", true)), preferences);
        // Lets CordovaInterfaceImpl route permission and activity results to the plugin manager,
        // which PermissionTest relies on.
        cordova.onCordovaInit(webView.getPluginManager());
        pluginManager = webView.getPluginManager();
        // Runs the main-looper work the plugin posted while starting.
        idle();
    }

    /** Calls the plugin as the JavaScript bridge does; returns the callback id that its answer comes under. */
    public String exec(String action, String rawArgs) {
        String callbackId = "AccessControl" + ++calls;
        pluginManager.exec("AccessControl", action, callbackId, rawArgs);
        // Runs the main-looper work this call posted, so an immediate answer is ready; answers
        // that wait on a timer still need runTimers.
        idle();
        return callbackId;
    }

    /** The plugin's answer: "OK: message" or "ERROR: message", null while there is none. */
    public String answer(String callbackId) {
        PluginResult result = results.get(callbackId);
        // getStatus returns an int, hence the comparison against the enum's ordinal.
        return result == null ? null : (result.getStatus() == PluginResult.Status.OK.ordinal() ? "OK: " : "ERROR: ") + result.getStrMessage();
    }

    /** Runs the plugin's delayed tasks (scan and connection stops) due within the next seconds. */
    public void runTimers(int seconds) {
        // Reaches the plugin's private Handler by the field name mHandler, so renaming that field
        // breaks every caller of runTimers.
        Handler handler = ReflectionHelpers.getField(pluginManager.getPlugin("AccessControl"), "mHandler");
        shadowOf(handler.getLooper()).idleFor(Duration.ofSeconds(seconds));
        // Idles the main looper as well, for work posted there by the delayed tasks.
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
