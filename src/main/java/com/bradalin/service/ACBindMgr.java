/*
 * Declares the getter and setter for the app's device-message marshaller, which ACBindManager
 * keeps.
 */
package com.bradalin.service;

public interface ACBindMgr {
    /**
     * @return the marshaller that turns {@link ACDeviceMsg}s into bytes, or null when none is set
     */
    ACDeviceMsgMarshaller getDeviceMsgMarshaller();

    void setDeviceMsgMarshaller(ACDeviceMsgMarshaller marshaller);
}
