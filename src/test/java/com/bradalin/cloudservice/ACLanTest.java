package com.bradalin.cloudservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bradalin.common.ACConstant;
import com.bradalin.service.ACDeviceBind;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMessage;
import com.bradalin.service.ACMessageHead;
import com.bradalin.stubs.DeviceStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ACLanTest {
    /**
     * This is the domain id given to AC.init. Devices built with MAJOR + 1 belong to another
     * domain, and every search must leave them out.
     */
    private static final long MAJOR = 0x123456789AL;
    /**
     * This is 16 ASCII characters, so 16 bytes. It is the key handed to each device, to
     * ACDeviceNoNetControl and to the hand-made reply frames.
     */
    private static final String KEY = "0123456789abcdef";
    /**
     * Devices are told the phone is at this address, and direct control connects to this host.
     */
    private static final InetAddress PHONE = InetAddress.getLoopbackAddress();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AC.init(app, "demo", MAJOR);
        // Wi-Fi reports as connected for every test; findLocalDeviceNeedsWifi overrides this with
        // DISCONNECTED.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = app.getSystemService(WifiManager.class);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F; // 127.0.0.1, first byte lowest
        dhcp.netmask = 0x000000FF;   // 255.0.0.0
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(wifi).setConnectionInfo(info);
    }

    private static DeviceStub device(long major, String physicalId) throws Exception {
        // Every device has sub domain 3 and the bind code "bind-" plus its physical id. start()
        // gives back the started device, so it can be opened in try-with-resources.
        return new DeviceStub(major, 3, physicalId, "bind-" + physicalId, KEY.getBytes(), PHONE).start();
    }

    /** Announces the devices, in turn, until the callback was called that many times. */
    private static void announceUntil(Capture<?> capture, int calls, DeviceStub... devices) throws Exception {
        // The deadline is ten seconds, the same limit Capture.idleUntil uses.
        long end = System.currentTimeMillis() + 10000;
        // Every round announces all the devices again and then pumps the main looper, so a
        // callback posted there can run before calls is checked.
        while (capture.calls < calls && System.currentTimeMillis() < end) {
            for (DeviceStub device : devices) {
                device.announce();
            }
            // This condition is already true, so the call only idles the main looper twice and
            // returns.
            Capture.idleUntil(() -> true);
            Thread.sleep(20);
        }
        // The count must match exactly, so a callback that comes once too often fails as well as
        // one that never comes.
        assertEquals(calls, capture.calls);
    }

    @Test
    public void findLocalDeviceNeedsWifi() {
        // A stale entry is put in first, to show that the list of found devices is emptied even
        // when the search fails for lack of Wi-Fi.
        ACConstant.deviceFinds.add(new ACDeviceFind("OLD0000000000000", "127.0.0.1", 1));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        Capture<List<ACDeviceFind>> found = new Capture<>();
        AC.findLocalDevice(500, found);
        found.failedWith(ACException.NO_NETWORK_AVAILABLE);
        assertTrue(ACConstant.deviceFinds.isEmpty());
    }

    @Test
    public void findLocalDeviceFindsEachDeviceOfTheDomainOnce() throws Exception {
        // Four devices announce, but only two count: a and aAgain share one physical id and are
        // listed once, and other belongs to another domain.
        try (DeviceStub a = device(MAJOR, "DEVICE0000000001"); DeviceStub aAgain = device(MAJOR, "DEVICE0000000001");
             DeviceStub b = device(MAJOR, "DEVICE0000000002"); DeviceStub other = device(MAJOR + 1, "DEVICE0000000003")) {
            Capture<List<ACDeviceFind>> found = new Capture<>();
            AC.findLocalDevice(1000, found);
            Set<String> ids = new HashSet<>();
            for (ACDeviceFind device : found.succeeded()) {
                ids.add(device.getPhysicalDeviceId());
                assertEquals(3, device.getSubDomainId());
            }
            assertEquals(2, found.result.size());
            assertEquals(Set.of("DEVICE0000000001", "DEVICE0000000002"), ids);
            // ACConstant.deviceFinds holds as many entries as the result handed to the callback.
            assertEquals(found.result.size(), ACConstant.deviceFinds.size());
        }
    }

    @Test
    public void getSSIDDropsTheQuotes() {
        // The SSID "home" from setUp comes back unchanged.
        assertEquals("home", AC.deviceActivator().getSSID());
    }

    @Test
    public void startAbleLinkWaitsForTheDeviceWithThatId() throws Exception {
        // Each device differs from the wanted one in one way: otherDomain has the right id in the
        // wrong domain, and otherId has the right domain with the wrong id. Only wanted completes
        // the bind.
        try (DeviceStub otherDomain = device(MAJOR + 1, "DEVICE0000000001"); DeviceStub otherId = device(MAJOR, "DEVICE0000000009");
             DeviceStub wanted = device(MAJOR, "DEVICE0000000001")) {
            ACDeviceActivator activator = AC.deviceActivator();
            Capture<ACDeviceBind> bound = new Capture<>();
            activator.startAbleLink(activator.getSSID(), "secret", "DEVICE0000000001", 5000, bound);
            announceUntil(bound, 1, otherDomain, otherId, wanted);
            assertEquals("DEVICE0000000001", bound.succeeded().getPhysicalDeviceId());
            // After a successful bind the activator no longer reports that AbleLink is running.
            assertFalse(activator.isAbleLink());
        }
        // The devices are closed by now, so this 200 ms run hears nothing and fails with TIMEOUT.
        Capture<ACDeviceBind> none = new Capture<>();
        AC.deviceActivator().startAbleLink("home", "secret", "DEVICE0000000001", 200, none);
        none.failedWith(ACException.TIMEOUT);
    }

    @Test
    public void startAbleLinkListsEachDeviceOfTheDomainAsItAnnounces() throws Exception {
        try (DeviceStub first = device(MAJOR, "DEVICE0000000001"); DeviceStub second = device(MAJOR, "DEVICE0000000002");
             DeviceStub other = device(MAJOR + 1, "DEVICE0000000003")) {
            ACDeviceActivator activator = AC.deviceActivator();
            Capture<List<ACDeviceBind>> bound = new Capture<>();
            // The form without a physical id calls back again each time a new device of the domain
            // announces. The list it hands over holds the devices in the order they were first
            // heard.
            activator.startAbleLink(activator.getSSID(), "secret", 5000, bound);
            announceUntil(bound, 1, other, first);
            // first is announced again in this round, but announceUntil requires exactly two
            // calls, so a device that was already listed does not trigger another callback.
            announceUntil(bound, 2, other, first, second);
            List<String> ids = new ArrayList<>();
            for (ACDeviceBind device : bound.succeeded()) {
                ids.add(device.getPhysicalDeviceId());
            }
            assertEquals(List.of("DEVICE0000000001", "DEVICE0000000002"), ids);
            activator.stopAbleLink();
            // A later run on the same activator that finds nothing still times out.
            Capture<List<ACDeviceBind>> again = new Capture<>();
            // Reusing an activator after stopAbleLink still arms the timeout.
            activator.startAbleLink(activator.getSSID(), "secret", 200, again);
            again.failedWith(ACException.TIMEOUT);
        }
    }

    /**
     * System.out is put back in finally, so a failing run does not leave the output redirected.
     * The stream flushes automatically, so every println is in the buffer when the text is read.
     */
    private static String printed(Runnable run) {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            run.run();
        } finally {
            System.setOut(original);
        }
        return out.toString();
    }

    @Test
    public void stopAbleLinkStopsTheModuleAndTheSocket() throws Exception {
        // For this device type, stopAbleLink prints "Sniffer stop", which is how the test sees
        // that the module was stopped.
        ACDeviceActivator activator = AC.deviceActivator(AC.DEVICE_QCA4004);
        Capture<ACDeviceBind> bound = new Capture<>();
        activator.startAbleLink(activator.getSSID(), "secret", "DEVICE0000000001", 300, bound);
        assertTrue(activator.isAbleLink());
        // This gives the set-up time to start before it is stopped.
        Thread.sleep(100);
        assertTrue(printed(activator::stopAbleLink).contains("Sniffer stop"));
        assertFalse(activator.isAbleLink());
        // The wait is longer than the 300 ms timeout. No callback may come, so stopping also ends
        // the pending timeout.
        Thread.sleep(600);
        Capture.idleUntil(() -> true);
        assertEquals("no timeout once the socket is closed", 0, bound.calls);
    }

    @Test
    public void eachDeviceTypeHandsTheWifiToItsVendorModule() {
        // A scan result for "home", with WPA2-PSK capabilities, is in place before any activator
        // starts.
        ScanResult home = new ScanResult();
        home.SSID = "home";
        home.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(List.of(home));
        // The index is the device type passed to AC.deviceActivator. Each line is the start line
        // its vendor module must print, with the password "pw" plus the type.
        String[] expected = {
                "IoTManagerNative start: ssid=home password=pw0 authMode=7",
                "SmartLinkManipulator start: ssid=home password=pw1",
                "FirstTimeConfig2 start: ssid=home password=pw2",
                "xmitterTask start: passphrase=pw3",
                "Sniffer start: ssid=home password=pw4",
                "smartConfig start: ssid=home password=pw5",
                "start: ssid=\"home\" password=pw6",
                "EasySdk start: password=pw7 ssid=home",
        };
        for (int type = 0; type < expected.length; type++) {
            // The loop variable changes on each pass, so a final copy is made for the lambda to
            // capture.
            final int deviceType = type;
            String out = printed(() -> {
                ACDeviceActivator activator = AC.deviceActivator(deviceType);
                Capture<ACDeviceBind> bound = new Capture<>();
                // No device announces here, so every run ends with TIMEOUT after 200 ms. Because
                // failedWith waits inside printed, everything the module prints before then is
                // caught.
                activator.startAbleLink(activator.getSSID(), "pw" + deviceType, "DEVICE0000000001", 200, bound);
                bound.failedWith(ACException.TIMEOUT);
            });
            // On failure, the message shows the type and everything that was printed.
            assertTrue(type + ": " + out, out.contains(expected[type]));
        }
    }

    private static Message control(ACMessage request) {
        List<Message> received = new ArrayList<>();
        // The handler is bound to the main looper, which idleUntil pumps, so handleMessage runs on
        // the test thread.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message, because the looper recycles the original
                // after handleMessage returns.
                received.add(Message.obtain(msg));
            }
        };
        // The control runs on its own thread, as a Runnable. Its result is one message: what 1
        // with the reply ACMessage as obj, or what 0 with an ACException, as the tests below
        // check.
        new Thread(new ACDeviceNoNetControl(KEY, PHONE.getHostAddress(), request, 1000, handler)).start();
        Capture.idleUntil(() -> !received.isEmpty());
        return received.get(0);
    }

    @Test
    public void noNetControlTalksToTheDeviceDirectly() throws Exception {
        try (DeviceStub device = device(MAJOR, "DEVICE0000000001")) {
            Message reply = control(new ACMessage(7, "on".getBytes()));
            // The device answers with DeviceStub.REPLY_CODE and echoes the payload "on".
            assertEquals(1, reply.what);
            assertEquals(DeviceStub.REPLY_CODE, ((ACMessage) reply.obj).getCode());
            assertArrayEquals("on".getBytes(), ((ACMessage) reply.obj).getPayload());
        }
        // The device is closed by now, so the same request fails with LOCAL_DEVICE_OFFLINE.
        Message offline = control(new ACMessage(7, "on".getBytes()));
        assertEquals(0, offline.what);
        assertEquals(ACException.LOCAL_DEVICE_OFFLINE, ((ACException) offline.obj).getErrorCode());
    }

    /** Serves one control request on TCP 9689 with a reply written in these parts, then runs it. */
    private static Message controlAgainst(byte[]... parts) throws Exception {
        try (ServerSocket server = new ServerSocket()) {
            // Reuse is set before bind, so the port can be bound again soon after an earlier test
            // closed it.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(PHONE, 9689));
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    // The request is read, up to 64 bytes, and ignored; the reply is fixed by
                    // parts.
                    socket.getInputStream().read(new byte[64]);
                    for (byte[] part : parts) {
                        socket.getOutputStream().write(part);
                        // The 200 ms pause makes each part arrive on its own, so the control has
                        // to read on until the frame is whole.
                        Thread.sleep(200);
                    }
                } catch (Exception e) {
                    // An exception here only ends the server thread; the test then sees an error
                    // result or a timeout.
                    throw new RuntimeException(e);
                }
            }).start();
            // The server socket is closed once control has returned with the first message.
            return control(new ACMessage(7, "on".getBytes()));
        }
    }

    @Test
    public void noNetControlReadsTheWholeReply() throws Exception {
        ACMessage sent = new ACMessage(DeviceStub.REPLY_CODE, "on".getBytes());
        sent.setAesKey(KEY.getBytes());
        byte[] frame = sent.getTCPBytes();
        // The frame is split right after its header, so the header and the encrypted body arrive
        // 200 ms apart, yet the payload still comes back whole.
        Message reply = controlAgainst(Arrays.copyOf(frame, ACMessageHead.SIZE), Arrays.copyOfRange(frame, ACMessageHead.SIZE, frame.length));
        assertEquals(1, reply.what);
        assertArrayEquals("on".getBytes(), ((ACMessage) reply.obj).getPayload());

        // The header announces a 5-byte payload, and five zero bytes follow it. Five bytes cannot
        // be a whole number of 16-byte AES blocks, so the reply is rejected as INVALID_PAYLOAD.
        byte[] brokenBlocks = new byte[ACMessageHead.SIZE + 5];
        System.arraycopy(new ACMessageHead(DeviceStub.REPLY_CODE, 5).toBytes(), 0, brokenBlocks, 0, ACMessageHead.SIZE);
        Message rejected = controlAgainst(brokenBlocks);
        assertEquals(0, rejected.what);
        assertEquals(ACException.INVALID_PAYLOAD, ((ACException) rejected.obj).getErrorCode());
    }
}
