/*
 * Encodes and decodes the fixed head of device frames with ByteBuffer, which uses big-endian order
 * by default.
 */
package com.bradalin.service;

import java.nio.ByteBuffer;

/**
 * The 8-byte head that starts every frame between the app and a device, in network byte order:
 * version (2 bytes), message code (2 bytes), length of the payload that follows (4 bytes).
 */
public class ACMessageHead {
    public static final int SIZE = 8;
    public static final int VERSION = 1;

    private final int version;
    private final int msgCode;
    private final int payloadLength;

    public ACMessageHead(int msgCode, int payloadLength) {
        // Every head built for sending carries VERSION.
        this(VERSION, msgCode, payloadLength);
    }

    private ACMessageHead(int version, int msgCode, int payloadLength) {
        this.version = version;
        this.msgCode = msgCode;
        this.payloadLength = payloadLength;
    }

    /**
     * Reads the head at the start of a frame.
     */
    public static ACMessageHead getZMessageHead(byte[] frame) {
        ByteBuffer buffer = ByteBuffer.wrap(frame);
        // Java evaluates the arguments left to right, so the reads follow wire order. Version and
        // code are read unsigned, so 0xFFFF reads as 65535, while the length stays a signed int. A
        // frame shorter than 8 bytes throws BufferUnderflowException.
        return new ACMessageHead(buffer.getShort() & 0xFFFF, buffer.getShort() & 0xFFFF, buffer.getInt());
    }

    public byte[] toBytes() {
        // A version or code above 65535 loses its high bits in the cast to short.
        return ByteBuffer.allocate(SIZE).putShort((short) version).putShort((short) msgCode).putInt(payloadLength).array();
    }

    public int getMsgCode() {
        return msgCode;
    }

    public int getPayloadLength() {
        return payloadLength;
    }

    @Override
    public String toString() {
        return "ACMessageHead{version=" + version + ", msgCode=" + msgCode + ", payloadLength=" + payloadLength + "}";
    }
}
