/*
 * Searches the local network for devices. One thread broadcasts a discovery frame that is only a
 * head, gathers the 64-byte answers until the time is spent, and hands the result to the main
 * thread. Answers are filtered by AC.majorDomainId and keyed by physical id. The final list also
 * replaces ACConstant.deviceFinds. The broadcast target is worked out from the Wi-Fi's DHCP info.
 */
package com.bradalin.cloudservice;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.bradalin.common.ACConstant;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMessageHead;
import com.bradalin.utils.LogUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the app's devices on the LAN: a discovery frame broadcast to the devices' UDP port, answered
 * by each device with the 64-byte frame it announces itself with (head, domain ids, physical id,
 * bind code).
 */
public class ACDeviceLocalManager {
    public static final String TAG = "ACDeviceLocalManager";
    /**
     * Message code of the frame that asks the devices to announce themselves.
     */
    public static final int FIND_DEVICE_CODE = 1;
    /**
     * UDP port the discovery broadcast is sent to; answers are read on the same socket that sent
     * it.
     */
    public static final int DEVICE_PORT = 9689;

    /**
     * Off the main thread, collects the answers for timeout ms, keeps the devices of
     * {@link AC#majorDomainId}, one per physical id, and hands them to the callback on the main thread.
     */
    public static void findDevice(final int timeout, final PayloadCallback<List<ACDeviceFind>> callback) {
        // Bound to the main looper, so both callbacks run on the main thread whichever thread does
        // the network work.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Keyed by physical id: a second answer from the same device replaces the first
                // but keeps its place, so the order follows each device's first reply.
                Map<String, ACDeviceFind> found = new LinkedHashMap<String, ACDeviceFind>();
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket();
                    socket.setBroadcast(true);
                    // A head with payload length 0, so the bytes are 00 01 00 01 00 00 00 00
                    // (version 1, code 1, length 0).
                    byte[] discovery = new ACMessageHead(FIND_DEVICE_CODE, 0).toBytes();
                    socket.send(new DatagramPacket(discovery, discovery.length, broadcastAddress(), DEVICE_PORT));
                    byte[] frame = new byte[64];
                    DatagramPacket packet = new DatagramPacket(frame, frame.length);
                    // A fixed deadline, so the whole search lasts about timeout ms however many
                    // answers arrive; each wait gets only the time still left.
                    long end = System.currentTimeMillis() + timeout;
                    // The loop stops before left reaches 0, which matters because a socket timeout
                    // of 0 would block forever; a timeout of 0 or less skips receiving and yields
                    // an empty list.
                    for (long left = timeout; left > 0; left = end - System.currentTimeMillis()) {
                        socket.setSoTimeout((int) left);
                        try {
                            socket.receive(packet);
                        } catch (SocketTimeoutException e) {
                            // Nothing more arrived before the deadline; this ends the search
                            // normally, not as an error.
                            break;
                        }
                        ByteBuffer buffer = ByteBuffer.wrap(frame);
                        // The major domain id is the 6 bytes at 8, the sub-domain id the 2 bytes after it.
                        if (buffer.getLong(8) >>> 16 == AC.majorDomainId) {
                            // Bytes 16 to 31, decoded as text in the platform's default charset.
                            String physicalId = new String(frame, 16, 16);
                            // The sub-domain id is read unsigned, so the bytes 0x80 0x01 give
                            // 32769, not a negative number.
                            found.put(physicalId, new ACDeviceFind(physicalId, packet.getAddress().getHostAddress(), buffer.getShort(14) & 0xFFFF));
                        }
                    }
                    final List<ACDeviceFind> devices = new ArrayList<ACDeviceFind>(found.values());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Stored as a copy, so later changes to the list given to the callback
                            // do not alter the shared one.
                            ACConstant.deviceFinds = new ArrayList<ACDeviceFind>(devices);
                            callback.success(devices);
                        }
                    });
                } catch (final Exception e) {
                    LogUtil.d(TAG, "find device failed:" + e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.error(new ACException(ACException.INTERNAL_ERROR, e));
                        }
                    });
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        }).start();
    }

    /**
     * The LAN's broadcast address from the Wi-Fi's DHCP info, whose addresses hold their first byte
     * lowest.
     */
    private static InetAddress broadcastAddress() throws Exception {
        DhcpInfo dhcp = ((WifiManager) AC.context.getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
        int broadcast = dhcp.ipAddress | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            // Lowest byte first, because the DHCP ints hold the first octet in their lowest byte.
            quads[k] = (byte) (broadcast >> (k * 8));
        }
        return InetAddress.getByAddress(quads);
    }
}
