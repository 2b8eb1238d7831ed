/*
 * Checks action and config calls against a StubDoor whose id and mac match DOOR, so the calls
 * connect without a search. Answers come from the door's notified reply. The door's received list
 * shows exactly which commands were written and in what order. The last test covers pause, resume
 * and destroy.
 */
package org.apache.cordova.busll.ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DoorCommandTest {
    private static final String DOOR = "{\"id\":\"door-1\",\"mac\":\"AA:BB:CC:00:00:01\",\"jog\":\"J1\",\"open\":\"O1\",\"close\":\"C1\",\"reset\":\"R1\"}";
    private final CordovaHost host = new CordovaHost(true);
    /**
     * Same id and mac as DOOR, so the plugin's connection reaches this door.
     */
    private final StubDoor door = new StubDoor("door-1", "AA:BB:CC:00:00:01", -40);

    private String action(String cmd, String device) {
        return host.answer(host.exec("action", "[\"" + cmd + "\"," + device + "]"));
    }

    private String config(String cmd, String param) {
        return host.answer(host.exec("config", "[\"" + cmd + "\"," + DOOR + ",\"" + param + "\"]"));
    }

    @Test
    public void actionWritesTheDoorsOwnCommandAndAnswersItsReply() {
        assertEquals("OK: 点动成功", action("jog", DOOR));
        assertEquals("OK: 常开成功", action("open", DOOR));
        assertEquals("OK: 常闭成功", action("close", DOOR));
        assertEquals("OK: 重置成功", action("reset", DOOR));
        // Each action writes the door's own text unchanged, in call order.
        assertEquals(List.of("J1", "O1", "C1", "R1"), door.received);
    }

    @Test
    public void configWritesTheNewPasswordOrIntervalAndAnswers() {
        assertEquals("OK: 点动密码修改成功", config("jog", "12345"));
        assertEquals("OK: 常开密码修改成功", config("open", "abcde"));
        assertEquals("OK: 常闭密码修改成功", config("close", "ABCDE"));
        assertEquals("OK: 点动时长设置成功", config("interval", "3"));
        assertEquals("OK: 点动时长设置成功", config("interval", "120"));
        // Traced from the answers: jog+"C"+param+"$", open+"A"+param+"$", close+"B"+param+"$". A
        // one-digit interval becomes "RLOFF"+n, and a three-digit one "RLDD"+n+"#", so "3" gives
        // RLOFF3 and "120" gives RLDD120#.
        assertEquals(List.of("J1C12345$", "O1Aabcde$", "C1BABCDE$", "RLOFF3", "RLDD120#"), door.received);
    }

    @Test
    public void commandErrors() {
        // No device argument at all.
        assertEquals("ERROR: 未指定蓝牙门禁", host.answer(host.exec("action", "[\"jog\"]")));
        // The door has no reset text, and an unknown command "fly" gets the same answer.
        assertEquals("ERROR: 无权执行该动作", action("reset", "{\"id\":\"door-1\",\"mac\":\"AA:BB:CC:00:00:01\",\"jog\":\"J1\"}"));
        assertEquals("ERROR: 无权执行该动作", action("fly", DOOR));

        // a door that never answers keeps the plugin busy until the connection period is over, then the call fails
        String silentDoor = "[\"jog\",{\"id\":\"door-8\",\"mac\":\"AA:BB:CC:00:00:08\",\"jog\":\"J8\"}]";
        // No StubDoor has mac ...08, so this call never gets a reply.
        host.exec("action", silentDoor);
        assertEquals("ERROR: 正忙,请稍候再试", action("jog", DOOR));
        // After the period passes, a new call is accepted, and it fails only when its own period
        // passes.
        host.runTimers(10);
        String silent = host.exec("action", silentDoor);
        host.runTimers(10);
        assertEquals("ERROR: 蓝牙门禁开启失败", host.answer(silent));

        // a wrong parameter sends nothing, not even the command left from the failed call
        assertEquals("ERROR: 参数错误,请输入5个可见字符", config("jog", "1234"));
        // The interval takes 1 or 3 digits, so "12" is refused.
        assertEquals("ERROR: 参数错误,输入字符数0-9或000-999", config("interval", "12"));
        assertEquals("OK: 点动成功", action("jog", DOOR));
        // received holds only J1, so neither refused config call nor a command left from door-8's
        // call reached door-1.
        assertEquals(List.of("J1"), door.received);
    }

    @Test
    public void pauseStopsTheRepliesResumeBringsThemBackDestroyUnbinds() {
        host.pluginManager.onPause(false);
        // While paused, the call gets no answer.
        assertNull(action("jog", DOOR));
        // Lets the paused call's delayed tasks run before the next call.
        host.runTimers(10);
        host.pluginManager.onResume(false);
        assertEquals("OK: 点动成功", action("jog", DOOR));
        // There is a single J1 and the resumed call answered, so the paused call wrote nothing to
        // the door.
        assertEquals(List.of("J1"), door.received);

        host.pluginManager.onDestroy();
        // onDestroy unbinds the plugin's one service connection.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
