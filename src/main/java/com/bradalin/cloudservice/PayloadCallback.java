/*
 * A callback pair for calls with a result; one of the two is called for each finished call.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACException;

/**
 * The outcome of a call that gives back a result, reported on the main thread.
 */
public interface PayloadCallback<T> {
    void success(T result);

    void error(ACException e);
}
