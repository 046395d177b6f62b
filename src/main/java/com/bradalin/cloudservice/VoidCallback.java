/*
 * Like PayloadCallback, but for calls whose success carries no value.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACException;

/**
 * The outcome of a call that gives back nothing, reported on the main thread.
 */
public interface VoidCallback {
    void success();

    void error(ACException e);
}
