/*
 * Pairs a message code with content of any type; nothing here looks at the content, which is left
 * to the marshaller.
 */
package com.bradalin.service;

/**
 * A message to a device: its code and a content that the app's {@link ACDeviceMsgMarshaller} turns
 * into bytes.
 */
public class ACDeviceMsg {
    private final int code;
    private final Object content;

    public ACDeviceMsg(int code, Object content) {
        this.code = code;
        this.content = content;
    }

    public int getCode() {
        return code;
    }

    public Object getContent() {
        return content;
    }
}
