/*
 * A host built without location permission makes the plugin ask for it at start. The test checks
 * that the request includes coarse location and that the user's answer is shown as a toast. After
 * the grant, a search runs and reports that nothing was found. With Bluetooth off, a search starts
 * the system's enable-Bluetooth request, and its result is toasted too.
 */
package org.apache.cordova.busll.ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    @Test
    public void initializeAsksForLocationAndToastsTheAnswerThenTheGrantedPluginSearches() throws Exception {
        // The first round denies and the second grants; each round builds a new host, so a fresh
        // request is made at start.
        int[][] answers = {{PackageManager.PERMISSION_DENIED}, {PackageManager.PERMISSION_GRANTED}};
        String[] toasts = {"安卓6.0及以上扫描蓝牙需要定位权限。授予该权限方可进行蓝牙操作。", "安卓6.0及以上扫描蓝牙需要定位权限。感谢你授予权限"};
        CordovaHost host = null;
        for (int i = 0; i < answers.length; i++) {
            host = new CordovaHost(false);
            ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
            assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_COARSE_LOCATION));
            // Answers the way the system would, through CordovaInterfaceImpl, which passes the
            // result to the plugin by request code.
            host.cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, answers[i]);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        // The simulated answer changed nothing in the shadow app, so the permission is granted
        // there before the search.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String id = host.exec("search", "[1,[{\"id\":\"door-1\"}]]");
        // No door advertises; the leading 1, against 2 in SearchTest, matches an answer due after
        // one second instead of two.
        host.runTimers(1);
        assertEquals("ERROR: 未找到门禁", host.answer(id));
    }

    @Test
    public void bluetoothOnRequestAnswerIsToasted() {
        CordovaHost host = new CordovaHost(true);
        // Bluetooth is switched off after construction, so only the search meets it off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        int[] results = {Activity.RESULT_OK, Activity.RESULT_CANCELED};
        String[] toasts = {"打开蓝牙成功。", "拒绝打开蓝牙,将无法打开门禁。"};
        for (int i = 0; i < results.length; i++) {
            host.exec("search", "[1,[{\"id\":\"door-1\"}]]");
            // Each search starts the enable request again, and its request code routes the
            // simulated answer back to the plugin.
            host.cordova.onActivityResult(shadowOf(host.activity).getNextStartedActivityForResult().requestCode, results[i], null);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
    }
}
