/*
 * Exercises the timer manager against the RouterStub's timer-task service. setUp signs in user 42
 * and points AC at a new router. It also installs a marshaller that turns the String content of an
 * ACDeviceMsg into bytes, while the messages built by klv are key-length-value messages. Tasks are
 * added through the manager's several addTask forms, then read back with list, which gives them in
 * the order they were added. succeeds and fails wrap the calls that answer through a VoidCallback.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bradalin.service.ACKLVDeviceMsg;
import com.bradalin.service.ACKLVDeviceMsgMarshaller;
import com.bradalin.service.ACTimerMgr;
import com.bradalin.service.ACTimerTask;
import com.bradalin.stubs.RouterStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ACTimerTest {
    /**
     * list(DEVICE + 1) stays empty, which shows that tasks are kept per device.
     */
    private static final long DEVICE = 11;
    private Application app;
    private RouterStub router;
    /**
     * This timer is built when the test instance is constructed, before setUp runs. It stamps
     * "Asia/Tokyo" on the tasks it adds, while AC.timerMgr() with no argument stamps the default
     * zone.
     */
    private final ACTimerMgr timer = AC.timerMgr(TimeZone.getTimeZone("Asia/Tokyo"));
    /**
     * The content is a String, so the marshaller installed in setUp can turn it into bytes.
     */
    private final ACDeviceMsg on = new ACDeviceMsg(68, "on");

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        router = new RouterStub();
        AC.init(app, "demo", 7);
        AC.setRouterAddress(router.getAddress());
        ACCloudTest.signIn(app, 42);
        // The cast assumes String content; callsAreCheckedBeforeAnyRequest swaps in a null
        // marshaller and then one that throws.
        AC.bindMgr().setDeviceMsgMarshaller(msg -> ((String) msg.getContent()).getBytes());
    }

    @After
    public void tearDown() {
        router.close();
    }

    /**
     * It waits for the list and fails the test if the call fails.
     */
    private List<ACTimerTask> list(long deviceId) {
        Capture<List<ACTimerTask>> tasks = new Capture<>();
        timer.listTasks(deviceId, tasks);
        return tasks.succeeded();
    }

    private static ACKLVDeviceMsg klv(String value) {
        ACKLVDeviceMsg msg = new ACKLVDeviceMsg(69);
        // The value is stored under key 1 of a message with code 69.
        msg.put(1, value.getBytes());
        return msg;
    }

    private void succeeds(java.util.function.Consumer<Capture<Void>> call) {
        Capture<Void> done = new Capture<>();
        call.accept(done);
        done.succeeded();
    }

    @Test
    public void addTaskInEachFormShowsInTheDevicesList() {
        // This form answers through a VoidCallback.
        succeeds(done -> timer.addTask(DEVICE, "wake", "2026-12-15 07:00:00", "day", "lamp on", on, done));
        // This form, from a manager built without a zone, records TimeZone.getDefault(), as the
        // check on tasks.get(1) shows.
        succeeds(done -> AC.timerMgr().addTask(DEVICE, "sleep", "2026-12-15 23:00:00", "week", "lamp off", klv("off"), done));
        Capture<ACTimerTask> added = new Capture<>();
        // The OP_TYPE form hands back the new task. Here it carries the type INTERVAL, user 42
        // from setUp and status 1, the status that openTask restores.
        timer.addTask(ACTimerTask.OP_TYPE.INTERVAL, DEVICE, "30", "water", "", "min", on, added);
        ACTimerTask interval = added.succeeded();
        assertEquals("INTERVAL", interval.getTaskType());
        assertEquals("water", interval.getName());
        assertEquals(42, interval.getUserId());
        assertEquals(1, interval.getStatus());

        List<ACTimerTask> tasks = list(DEVICE);
        assertEquals(3, tasks.size());
        ACTimerTask wake = tasks.get(0);
        assertEquals("wake", wake.getName());
        assertEquals("2026-12-15 07:00:00", wake.getTimePoint());
        assertEquals("day", wake.getTimeCycle());
        assertEquals("lamp on", wake.getDescription());
        assertEquals("Asia/Tokyo", wake.getTimeZone());
        assertEquals(TimeZone.getDefault().getID(), tasks.get(1).getTimeZone());
        assertEquals("lamp off", tasks.get(1).getDescription());
        assertEquals(interval.getTaskId(), tasks.get(2).getTaskId());
        assertEquals("min", tasks.get(2).getTimeCycle());
        // The next device id has no tasks.
        assertTrue(list(DEVICE + 1).isEmpty());
    }

    @Test
    public void modifyOpenCloseAndDeleteChangeTheListedTask() {
        succeeds(done -> timer.addTask(DEVICE, "wake", "07:00", "day", "lamp on", on, done));
        succeeds(done -> timer.addTask(DEVICE, "sleep", "23:00", "day", "lamp off", on, done));
        // Tasks are listed in the order they were added, so index 0 is wake and index 1 is sleep.
        long wake = list(DEVICE).get(0).getTaskId();
        long sleep = list(DEVICE).get(1).getTaskId();

        succeeds(done -> timer.modifyTask(DEVICE, wake, "wake up", "06:30", "week", "lamp bright", on, done));
        // modifyTask accepts either kind of message.
        succeeds(done -> timer.modifyTask(DEVICE, sleep, "sleep late", "23:30", "week", "lamp dim", klv("dim"), done));
        // Closing a task sets its status to 0; opening it later brings back 1.
        succeeds(done -> timer.closeTask(DEVICE, wake, done));
        List<ACTimerTask> tasks = list(DEVICE);
        assertEquals("wake up", tasks.get(0).getName());
        assertEquals("06:30", tasks.get(0).getTimePoint());
        assertEquals("week", tasks.get(0).getTimeCycle());
        assertEquals("lamp bright", tasks.get(0).getDescription());
        assertEquals(0, tasks.get(0).getStatus());
        assertEquals("sleep late", tasks.get(1).getName());
        assertEquals("lamp dim", tasks.get(1).getDescription());

        succeeds(done -> timer.openTask(DEVICE, wake, done));
        assertEquals(1, list(DEVICE).get(0).getStatus());
        succeeds(done -> timer.deleteTask(DEVICE, wake, done));
        // After the delete, only sleep remains.
        assertEquals(List.of(sleep), ids(list(DEVICE)));
    }

    private static List<Long> ids(List<ACTimerTask> tasks) {
        List<Long> ids = new ArrayList<>();
        for (ACTimerTask task : tasks) {
            ids.add(task.getTaskId());
        }
        return ids;
    }

    private static void fails(int code, java.util.function.Consumer<Capture<Void>> call) {
        Capture<Void> done = new Capture<>();
        call.accept(done);
        done.failedWith(code);
    }

    @Test
    public void callsAreCheckedBeforeAnyRequest() {
        // A device id of 0, an empty time cycle and a task id of 0 are each rejected with
        // INVALID_PARAMETERS.
        fails(ACException.INVALID_PARAMETERS, done -> timer.addTask(0, "wake", "07:00", "day", "lamp", on, done));
        fails(ACException.INVALID_PARAMETERS, done -> timer.modifyTask(DEVICE, 1, "wake", "07:00", "", "lamp", klv("x"), done));
        fails(ACException.INVALID_PARAMETERS, done -> timer.deleteTask(DEVICE, 0, done));

        // Without a marshaller, both addTask forms fail with MARSHALLER_EMPTY when given a plain
        // ACDeviceMsg.
        AC.bindMgr().setDeviceMsgMarshaller(null);
        fails(ACException.MARSHALLER_EMPTY, done -> timer.addTask(DEVICE, "wake", "07:00", "day", "lamp", on, done));
        Capture<ACTimerTask> noMarshaller = new Capture<>();
        timer.addTask(ACTimerTask.OP_TYPE.SCHEDULED, DEVICE, "", "wake", "07:00", "day", on, noMarshaller);
        noMarshaller.failedWith(ACException.MARSHALLER_EMPTY);
        // A marshaller that throws turns into MARSHAL_ERROR.
        AC.bindMgr().setDeviceMsgMarshaller(msg -> {
            throw new IllegalStateException("cannot marshal");
        });
        fails(ACException.MARSHAL_ERROR, done -> timer.modifyTask(DEVICE, 1, "wake", "07:00", "day", "lamp", on, done));

        fails(RouterStub.NO_SUCH_TASK, done -> timer.openTask(DEVICE, 99, done));
        // The throwing marshaller is still installed, yet this KLV call reaches the router and
        // gets its NO_SUCH_TASK, so KLV messages do not pass through the bind manager's
        // marshaller.
        fails(RouterStub.NO_SUCH_TASK, done -> timer.modifyTask(DEVICE, 99, "wake", "07:00", "day", "lamp", klv("x"), done));

        // Clearing the preferences removes the user id 42 stored in setUp, so closing and listing
        // tasks fail with NO_LOGIN.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        fails(ACException.NO_LOGIN, done -> timer.closeTask(DEVICE, 1, done));
        Capture<List<ACTimerTask>> signedOut = new Capture<>();
        timer.listTasks(DEVICE, signedOut);
        signedOut.failedWith(ACException.NO_LOGIN);
    }

    @Test
    public void klvMessagesAreWrittenAsKeyLengthValue() throws Exception {
        ACKLVDeviceMsg msg = new ACKLVDeviceMsg(69);
        msg.put(1, new byte[]{9});
        msg.put(258, "ab".getBytes());
        // Each entry is a two-byte big-endian key, a two-byte length and the value, in the order
        // they were put. Key 258 becomes 1, 2 and the length 2 becomes 0, 2. The message code 69
        // does not appear in the bytes.
        assertArrayEquals(new byte[]{0, 1, 0, 1, 9, 1, 2, 0, 2, 'a', 'b'}, ACKLVDeviceMsgMarshaller.marshal(msg));
    }
}
