/*
 * A single-method hook that the app implements; it may throw any exception while marshalling.
 */
package com.bradalin.service;

/**
 * Turns the app's {@link ACDeviceMsg}s into the bytes that its devices read; written by the app and
 * set through {@link ACBindMgr#setDeviceMsgMarshaller}.
 */
public interface ACDeviceMsgMarshaller {
    byte[] marshal(ACDeviceMsg msg) throws Exception;
}
