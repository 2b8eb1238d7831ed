/*
 * Runs one pass over the plugin with two doors and prints each answer. It does search and searchs
 * with both doors advertising, then open and a 5-second interval on door-1, then what door-1
 * received.
 */
package org.apache.cordova.busll.ac;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the Cordova app's part with two stand-in doors, printing each answer of the plugin. Not a test. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() {
        CordovaHost host = new CordovaHost(true);
        StubDoor near = new StubDoor("door-1", "AA:BB:CC:00:00:01", -45);
        StubDoor far = new StubDoor("door-2", "AA:BB:CC:00:00:02", -80);
        String doors = "[{\"id\":\"door-1\",\"jog\":\"J1\",\"open\":\"O1\",\"close\":\"C1\",\"reset\":\"R1\"},"
                + "{\"id\":\"door-2\",\"jog\":\"J2\",\"open\":\"O2\",\"close\":\"C2\",\"reset\":\"R2\"}]";
        for (String action : new String[]{"search", "searchs"}) {
            String id = host.exec(action, "[2," + doors + "]");
            // The advertisements come after exec, while that call's scan is running;
            // StubDoor.advertise reaches only scans that are running at the time.
            far.advertise();
            near.advertise();
            // Two seconds covers the scan period set by the leading 2.
            host.runTimers(2);
            System.out.println(action + " -> " + host.answer(id));
        }
        String door = "{\"id\":\"door-1\",\"mac\":\"AA:BB:CC:00:00:01\",\"jog\":\"J1\",\"open\":\"O1\",\"close\":\"C1\",\"reset\":\"R1\"}";
        System.out.println("action open -> " + host.answer(host.exec("action", "[\"open\"," + door + "]")));
        // A one-digit interval, which the config rules turn into RLOFF5.
        System.out.println("config interval 5 -> " + host.answer(host.exec("config", "[\"interval\"," + door + ",\"5\"]")));
        System.out.println("door-1 received " + near.received);
    }
}
