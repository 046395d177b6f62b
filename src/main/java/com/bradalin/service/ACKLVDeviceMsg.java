/*
 * Collects key/value pairs for a device message, keeping the order they were put in.
 */
package com.bradalin.service;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message to a device: its code and key/value pairs, marshalled by {@link ACKLVDeviceMsgMarshaller}.
 */
public class ACKLVDeviceMsg {
    private final int code;
    /**
     * Package-private so the marshaller can read it; putting a key again replaces its value but
     * keeps its first position.
     */
    final Map<Integer, byte[]> values = new LinkedHashMap<Integer, byte[]>();

    public ACKLVDeviceMsg(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void put(int key, byte[] value) {
        values.put(key, value);
    }
}
