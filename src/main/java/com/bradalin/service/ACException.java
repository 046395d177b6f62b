/*
 * An exception that carries an integer error code beside its message, so callers can branch on the
 * code.
 */
package com.bradalin.service;

/**
 * An error of a call, with its error code. The codes below are the SDK's own; an error that the
 * cloud answers keeps the cloud's code.
 */
public class ACException extends Exception {
    public static final int INTERNAL_ERROR = 1000;
    public static final int INVALID_PARAMETERS = 1001;
    public static final int NO_LOGIN = 1002;
    public static final int NO_NETWORK_AVAILABLE = 1003;
    public static final int TIMEOUT = 1004;
    public static final int MARSHALLER_EMPTY = 1005;
    public static final int MARSHAL_ERROR = 1006;
    public static final int INVALID_PAYLOAD = 1007;
    public static final int LOCAL_DEVICE_OFFLINE = 1008;

    private final int errorCode;

    public ACException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Uses the cause's toString as the message, so the text names the cause's class; a null cause
     * throws NullPointerException here.
     */
    public ACException(int errorCode, Exception cause) {
        super(cause.toString(), cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
