/*
 * Exercises AC, the cloud entry point, against a RouterStub router. Before each test, setUp
 * initialises AC for domain "demo" with id 7 and then points it at a new router, which tearDown
 * closes. Results of asynchronous calls come back through Capture, which runs the Robolectric main
 * looper until the callback is called. The lifecycle events and app events that AC writes are read
 * back from router.events. Sign-in is simulated by writing a user id to the default shared
 * preferences; ACTimerTest does this through signIn as well.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.preference.PreferenceManager;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.stubs.RouterStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ACCloudTest {
    private Application app;
    /**
     * A new router is made for each test, so events never carry over from one test to the next.
     */
    private RouterStub router;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        router = new RouterStub();
        // This three-argument form leaves AC in PRODUCTION_MODE, as the first test checks;
        // aServiceStubAnswersInTestModeOnly calls init again to switch to TEST_MODE.
        AC.init(app, "demo", 7);
        // Every cloud call in a test goes to this router until setRouterAddress is called again.
        AC.setRouterAddress(router.getAddress());
    }

    @After
    public void tearDown() {
        router.close();
    }

    /**
     * It is package-private and static so that ACTimerTest can sign in the same way. commit()
     * writes synchronously, so the next AC call already sees the id. An id of 0 still counts as
     * signed out: sendToService answers NO_LOGIN and isLogin gives false.
     */
    static void signIn(Application app, long userId) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(AC.USER_ID_KEY, userId).commit();
    }

    /**
     * The lifecycle test sets this before each transition. Stopping an activity while the process
     * reports cached importance writes "background"; stopping it while the process reports
     * foreground importance writes nothing.
     */
    private void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // This replaces the whole process list with the single entry for this app.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    /**
     * Each event must also carry "demo" as its sender, the domain that setUp passes to init. The
     * router adds events from its own thread, so the list is read under its lock.
     */
    private List<String> eventNames(RouterStub router) {
        List<String> names = new ArrayList<>();
        synchronized (router.events) {
            for (RouterStub.Event event : router.events) {
                assertEquals("demo", event.sender);
                names.add(event.name);
            }
        }
        return names;
    }

    @Test
    public void initStoresTheAppAndWritesItsLifeToTheRouter() {
        assertEquals("demo", AC.majorDomain);
        assertEquals(7, AC.majorDomainId);
        assertEquals(AC.PRODUCTION_MODE, ACConfiguration.getMode());

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // The start event is written asynchronously, so the test waits for it. settle then lets
        // any other request still in flight finish, so a stray event would show in the assertion.
        Capture.idleUntil(() -> router.events.size() == 1);
        Capture.settle();
        // A second activity opened on start is not a resume.
        Robolectric.buildActivity(Activity.class).setup();
        Capture.settle();
        assertEquals(List.of("start"), eventNames(router));

        // Marking the process cached before the stop is what makes this stop count as going to the
        // background.
        setForeground(false);
        activity.pause().stop();
        Capture.idleUntil(() -> router.events.size() == 2);

        // The process is foreground again before the restart, so the resume is written: three
        // events in all.
        setForeground(true);
        activity.restart().resume();
        Capture.idleUntil(() -> router.events.size() == 3);

        // Another activity taking over keeps the app in the foreground: no event.
        activity.pause().stop();
        // settle drains any request in flight, so a stray fourth event would be caught by the
        // assertion below.
        Capture.settle();
        assertEquals(List.of("start", "background", "resume"), eventNames(router));
    }

    @Test
    public void laterCallsReachTheRouterThatWasSet() throws Exception {
        // try-with-resources closes the second router when the block ends; the first router is
        // closed in tearDown.
        try (RouterStub other = new RouterStub()) {
            Capture<Void> first = new Capture<>();
            AC.analysisMgr().writeAppEvent("first", first);
            // The test waits for the first write before switching routers, so the switch cannot
            // overtake a request that is still in flight.
            first.succeeded();
            AC.setRouterAddress(other.getAddress());
            Capture<Void> second = new Capture<>();
            AC.analysisMgr().writeAppEvent("second", second);
            second.succeeded();
            assertEquals(List.of("first"), eventNames(router));
            assertEquals(List.of("second"), eventNames(other));
        }
        // With the explicit address cleared, the region decides getRouterAddr: China and Southeast
        // Asia give different addresses.
        AC.setRouterAddress(null);
        AC.setRegional(AC.REGIONAL_CHINA);
        String china = ACConfiguration.getRouterAddr();
        AC.setRegional(AC.REGIONAL_SOUTHEAST_ASIA);
        assertNotEquals(china, ACConfiguration.getRouterAddr());
    }

    @Test
    public void sendToServiceChecksItsCallBeforeSending() {
        // The test is still signed out here, yet the first three calls fail with
        // INVALID_PARAMETERS rather than NO_LOGIN, so the arguments are checked before the login.
        // An empty name, a version of 0 and a null request are each rejected.
        Capture<ACMsg> noName = new Capture<>();
        AC.sendToService("sub", "", 1, new ACMsg(), noName);
        noName.failedWith(ACException.INVALID_PARAMETERS);
        Capture<ACMsg> noVersion = new Capture<>();
        AC.sendToService("sub", "svc", 0, new ACMsg(), noVersion);
        noVersion.failedWith(ACException.INVALID_PARAMETERS);
        Capture<ACMsg> noRequest = new Capture<>();
        AC.sendToService("sub", "svc", 1, null, noRequest);
        noRequest.failedWith(ACException.INVALID_PARAMETERS);

        // No user id is stored yet. Then an id of 0 is stored, which fails the same way.
        Capture<ACMsg> signedOut = new Capture<>();
        AC.sendToService("sub", "svc", 1, new ACMsg(), signedOut);
        signedOut.failedWith(ACException.NO_LOGIN);
        signIn(app, 0);
        Capture<ACMsg> userZero = new Capture<>();
        AC.sendToService("sub", "svc", 1, new ACMsg(), userZero);
        userZero.failedWith(ACException.NO_LOGIN);
    }

    @Test
    public void sendToServiceHandsOnTheReplyOrItsError() {
        signIn(app, 42);
        ACMsg req = new ACMsg();
        req.setName("echo");
        req.put("colour", "red");
        Capture<ACMsg> reply = new Capture<>();
        // The router's echo returns the request's fields, so the reply carries "red" back.
        AC.sendToService("sub", "svc", 1, req, reply);
        assertEquals("red", reply.succeeded().getString("colour"));
        // sendToService fills the context of the caller's own ACMsg with the stored user id and
        // the sub domain.
        assertEquals(42, req.getContext().getUserId());
        assertEquals("sub", req.getContext().getSubDomain());

        ACMsg unknownTask = new ACMsg();
        unknownTask.setName("startTask");
        unknownTask.put("deviceId", 1L);
        unknownTask.put("taskId", 99L);
        Capture<ACMsg> error = new Capture<>();
        AC.sendToService("sub", "zc-timer-task", 1, unknownTask, error);
        // The router's error code and its text, which names task 99, reach the callback unchanged.
        assertTrue(error.failedWith(RouterStub.NO_SUCH_TASK).contains("no task 99"));

        // Nothing is expected to listen on port 1 of localhost, so the failed connection is
        // reported as INTERNAL_ERROR.
        AC.setRouterAddress("http://localhost:1");
        Capture<ACMsg> unreachable = new Capture<>();
        AC.sendToService("sub", "svc", 1, req, unreachable);
        unreachable.failedWith(ACException.INTERNAL_ERROR);
    }

    @Test
    public void sendToServiceWithoutSignSendsAsNobody() {
        ACMsg req = new ACMsg();
        req.setName("echo");
        req.put("colour", "blue");
        Capture<ACMsg> reply = new Capture<>();
        // No sign-in happened in this test, yet the call succeeds.
        AC.sendToServiceWithoutSign("sub", "svc", 1, req, reply);
        assertEquals("blue", reply.succeeded().getString("colour"));
        // The unsigned call fills the context with user 0, access mode "1" and the major domain
        // from init.
        assertEquals(0, req.getContext().getUserId());
        assertEquals("1", req.getContext().getAccessMode());
        assertEquals("demo", req.getContext().getMajorDomain());
    }

    @Test
    public void aServiceStubAnswersInTestModeOnly() {
        signIn(app, 42);
        List<ACMsg> seen = new ArrayList<>();
        // The stub answers by prefixing the request's colour with "stub ", so an answer from the
        // stub can be told apart from the router's echo.
        AC.addServiceStub("svc", (req, resp) -> {
            seen.add(req);
            resp.put("colour", "stub " + req.getString("colour"));
        });
        ACMsg req = new ACMsg();
        req.setName("echo");
        req.put("colour", "green");
        Capture<ACMsg> production = new Capture<>();
        AC.sendToService("sub", "svc", 1, req, production);
        // In production mode the router answers, and the stub is never called.
        production.succeeded();
        assertTrue(seen.isEmpty());

        // Calling init again keeps the stub that was added earlier. Both the signed and the
        // unsigned call then reach the stub, each with the same req, which is why seen lists it
        // twice.
        AC.init(app, "demo", 7, AC.TEST_MODE);
        Capture<ACMsg> test = new Capture<>();
        AC.sendToService("sub", "svc", 1, req, test);
        assertEquals("stub green", test.succeeded().getString("colour"));
        Capture<ACMsg> unsigned = new Capture<>();
        AC.sendToServiceWithoutSign("sub", "svc", 1, req, unsigned);
        assertEquals("stub green", unsigned.succeeded().getString("colour"));
        assertEquals(List.of(req, req), seen);
    }

    @Test
    public void managersAreKeptWhereACKeepsThem() {
        // These eight managers are the same instance on every call.
        assertSame(AC.accountMgr(), AC.accountMgr());
        assertSame(AC.bindMgr(), AC.bindMgr());
        assertSame(AC.analysisMgr(), AC.analysisMgr());
        assertSame(AC.groupMgr(), AC.groupMgr());
        assertSame(AC.notificationMgr(), AC.notificationMgr());
        assertSame(AC.pushMgr(), AC.pushMgr());
        assertSame(AC.otaMgr(), AC.otaMgr());
        assertSame(AC.fileMgr(), AC.fileMgr());
        // deviceActivator and timerMgr build a new object on each call.
        assertNotSame(AC.deviceActivator(), AC.deviceActivator());
        assertNotSame(AC.timerMgr(), AC.timerMgr());

        // isLogin follows the stored id: false when there is none, false for 0, true for 5.
        assertFalse(AC.accountMgr().isLogin());
        signIn(app, 0);
        assertFalse(AC.accountMgr().isLogin());
        signIn(app, 5);
        assertTrue(AC.accountMgr().isLogin());
    }
}
