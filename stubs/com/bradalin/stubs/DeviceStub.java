/*
 * Stand-in for one Wi-Fi device of the app, which is not rebuilt; tests and tries start and close it
 * on this machine. Its 64-byte frame holds an ACMessageHead, the major domain id (6 bytes), the
 * sub-domain id (2 bytes), the physical id (16 characters) and the bind code (32 bytes).
 * - announce() sends that frame to UDP port 8689 at the address it was given, as a device does once a
 *   vendor module gave it the Wi-Fi;
 * - it answers a discovery frame on UDP port 9689 with that frame, to the sender;
 * - on TCP port 9689 it reads one ACMessage frame with its AES key and answers with a frame under its
 *   key that carries the request's payload back with REPLY_CODE.
 */
package com.bradalin.stubs;

import com.bradalin.cloudservice.ACDeviceLocalManager;
import com.bradalin.service.ACMessage;
import com.bradalin.service.ACMessageHead;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class DeviceStub implements Closeable {
    public static final int ANNOUNCE_CODE = 2;
    public static final int REPLY_CODE = 102;
    public static final int ANNOUNCE_PORT = 8689;

    private final byte[] frame;
    private final byte[] aesKey;
    private final InetAddress announceTo;
    private DatagramSocket udp;
    private ServerSocket tcp;

    public DeviceStub(long majorDomainId, int subDomainId, String physicalId, String bindCode, byte[] aesKey, InetAddress announceTo) {
        frame = ByteBuffer.allocate(64).put(new ACMessageHead(ANNOUNCE_CODE, 56).toBytes())
                .putLong(majorDomainId << 16 | subDomainId)
                .put(Arrays.copyOf(physicalId.getBytes(), 16))
                .put(Arrays.copyOf(bindCode.getBytes(), 32)).array();
        this.aesKey = aesKey;
        this.announceTo = announceTo;
    }

    /**
     * Opens the device's ports. Several devices may run at once on this machine: the ports are shared.
     */
    public DeviceStub start() throws IOException {
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(ACDeviceLocalManager.DEVICE_PORT));
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.setOption(StandardSocketOptions.SO_REUSEPORT, true);
        tcp.bind(new InetSocketAddress(ACDeviceLocalManager.DEVICE_PORT));
        daemon(new Runnable() {
            @Override
            public void run() {
                answerDiscovery();
            }
        });
        daemon(new Runnable() {
            @Override
            public void run() {
                answerControl();
            }
        });
        return this;
    }

    public void announce() throws IOException {
        DatagramSocket socket = new DatagramSocket();
        socket.send(new DatagramPacket(frame, frame.length, announceTo, ANNOUNCE_PORT));
        socket.close();
    }

    @Override
    public void close() throws IOException {
        udp.close();
        tcp.close();
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[64];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            while (true) {
                udp.receive(packet);
                if (packet.getLength() >= ACMessageHead.SIZE
                        && ACMessageHead.getZMessageHead(buffer).getMsgCode() == ACDeviceLocalManager.FIND_DEVICE_CODE) {
                    udp.send(new DatagramPacket(frame, frame.length, packet.getSocketAddress()));
                }
            }
        } catch (IOException closed) {
            // close() ends the device
        }
    }

    private void answerControl() {
        ACMessage key = new ACMessage(0, new byte[0]);
        key.setAesKey(aesKey);
        while (!tcp.isClosed()) {
            try (Socket socket = tcp.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] request = new byte[ACMessageHead.SIZE];
                in.readFully(request);
                request = Arrays.copyOf(request, ACMessageHead.SIZE + ACMessageHead.getZMessageHead(request).getPayloadLength());
                in.readFully(request, ACMessageHead.SIZE, request.length - ACMessageHead.SIZE);
                ACMessage reply = new ACMessage(REPLY_CODE, key.getTCPZMessage(request).getPayload());
                reply.setAesKey(aesKey);
                socket.getOutputStream().write(reply.getTCPBytes());
            } catch (Exception e) {
                if (!tcp.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }
}
