/*
 * Adds to the named values what a cloud call needs: the method name, the context, a payload, and
 * an error check on the reply's name.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.AC;
import com.bradalin.utils.PreferencesUtils;

/**
 * A request to a cloud service or its reply: the method's name, the sender's context, the fields,
 * and an optional payload with its format. A reply named {@link #ERR_MSG} is an error, with its
 * code under "errorCode" and its text under "error".
 */
public class ACMsg extends ACObject {
    public static final String ERR_MSG = "$error";

    private String name;
    private ACContext context;
    private byte[] payload;
    private String payloadFormat;

    /**
     * A message sent from the signed-in user, if any, to the service in that sub-domain.
     */
    public static ACMsg getACMsg(String subDomain) {
        ACMsg msg = new ACMsg();
        msg.setContext(subDomain);
        return msg;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ACContext getContext() {
        return context;
    }

    public void setContext(ACContext context) {
        this.context = context;
    }

    public void setContext(String subDomain) {
        // Reads the stored user id only when called, so a message built before sign-in keeps -1
        // even after the user signs in.
        context = new ACContext(AC.majorDomain, subDomain, PreferencesUtils.getLong(AC.context, AC.USER_ID_KEY, -1));
    }

    public byte[] getPayload() {
        return payload;
    }

    public String getPayloadFormat() {
        return payloadFormat;
    }

    public void setPayload(byte[] payload, String format) {
        this.payload = payload;
        // The payload and its format are set together, so ACServiceClient always sends a format
        // with every payload.
        this.payloadFormat = format;
    }

    public boolean isErr() {
        return ERR_MSG.equals(name);
    }

    public int getErrCode() {
        // Throws NullPointerException when errorCode is absent; a value beyond int range loses its
        // high bits.
        return (int) getLong("errorCode");
    }
}
