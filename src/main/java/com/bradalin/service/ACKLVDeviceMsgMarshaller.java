/*
 * Turns a key/value device message into bytes, writing one pair after another.
 */
package com.bradalin.service;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

public class ACKLVDeviceMsgMarshaller {
    /**
     * Writes each pair in the order it was put: the key and the value's length as two bytes each,
     * then the value.
     */
    public static byte[] marshal(ACKLVDeviceMsg msg) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Map.Entry<Integer, byte[]> pair : msg.values.entrySet()) {
            // Key 3 with value 01 02 becomes 00 03 00 02 01 02; keys and lengths above 65535 lose
            // their high bits, and a message with no pairs gives an empty array.
            out.writeShort(pair.getKey());
            out.writeShort(pair.getValue().length);
            out.write(pair.getValue());
        }
        return bytes.toByteArray();
    }
}
