/*
 * Runs search and searchs with three doors advertising during the scan. Only listed doors count,
 * the answer comes only after the scan period, and each found door is returned with its mac. It
 * also covers the pre-API-21 scan path and the errors for an empty list, no door found and
 * Bluetooth off.
 */
package org.apache.cordova.busll.ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * The list names the doors the user may open. The leading 2 pairs with the answer appearing
     * only in the second second of search().
     */
    private static final String DOORS = "[2,[{\"id\":\"door-1\",\"jog\":\"J1\"},{\"id\":\"door-2\",\"jog\":\"J2\"}]]";
    private static final String NEAREST = "{\"id\":\"door-1\",\"jog\":\"J1\",\"mac\":\"AA:BB:CC:00:00:01\"}";
    private static final String FAR = "{\"id\":\"door-2\",\"jog\":\"J2\",\"mac\":\"AA:BB:CC:00:00:02\"}";
    private CordovaHost host = new CordovaHost(true);
    private final StubDoor near = new StubDoor("door-1", "AA:BB:CC:00:00:01", -40);
    private final StubDoor far = new StubDoor("door-2", "AA:BB:CC:00:00:02", -70);
    /**
     * Strongest signal but not in DOORS, so it must appear in no answer.
     */
    private final StubDoor unlisted = new StubDoor("door-9", "AA:BB:CC:00:00:09", -10);

    private String search(String action) throws Exception {
        String id = host.exec(action, DOORS);
        // far advertises first, so a nearest-first order must come from rssi, not arrival.
        far.advertise();
        near.advertise();
        unlisted.advertise();
        // Waiting on an empty task returns only after all tasks queued before it in the
        // single-thread pool have finished.
        host.threadPool.submit(() -> { }).get();
        host.runTimers(1);
        // No answer one second in; by the end of the second second the scan period is over.
        assertNull(host.answer(id));
        host.runTimers(1);
        return host.answer(id);
    }

    @Test
    public void searchAnswersTheNearestListedDoorWithItsMacAfterTheScanPeriod() throws Exception {
        assertEquals("OK: " + NEAREST, search("search"));
    }

    @Test
    public void searchsAnswersEveryListedDoorFoundNearestFirst() throws Exception {
        // searchs answers a JSON array, ordered by signal strength.
        assertEquals("OK: [" + NEAREST + "," + FAR + "]", search("searchs"));
    }

    @Test
    public void legacyScanFindsTheDoorThroughItsAdvertisementBytes() throws Exception {
        // Lowers SDK_INT before building a new host, so the plugin takes the legacy onLeScan path
        // and must find the door from the raw advertisement bytes.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            host = new CordovaHost(true);
            assertEquals("OK: " + NEAREST, search("search"));
        } finally {
            // Restored, so later tests in the same run see the normal SDK level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    @Test
    public void searchErrors() {
        assertEquals("ERROR: 没有任何可以开的门禁，请联系物业。", host.answer(host.exec("search", "[2,[]]")));

        String id = host.exec("search", DOORS);
        // Nothing advertises, so the full period passes without a find.
        host.runTimers(2);
        assertEquals("ERROR: 未找到门禁", host.answer(id));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With Bluetooth off, the call fails at once.
        assertEquals("ERROR: 扫描蓝牙需要定位权限，请先授予定位权限并且打开蓝牙。", host.answer(host.exec("searchs", DOORS)));
        // The failure also asks the system to turn Bluetooth on.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(host.activity).getNextStartedActivityForResult().intent.getAction());
    }
}
