/*
 * Holds the device-message marshaller that the app sets; nothing else in this class reads or
 * changes it.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACBindMgr;
import com.bradalin.service.ACDeviceMsgMarshaller;

public class ACBindManager implements ACBindMgr {
    /**
     * Null until setDeviceMsgMarshaller is called; the getter returns whatever was last set, null
     * included.
     */
    private ACDeviceMsgMarshaller marshaller;

    @Override
    public ACDeviceMsgMarshaller getDeviceMsgMarshaller() {
        return marshaller;
    }

    @Override
    public void setDeviceMsgMarshaller(ACDeviceMsgMarshaller marshaller) {
        this.marshaller = marshaller;
    }
}
