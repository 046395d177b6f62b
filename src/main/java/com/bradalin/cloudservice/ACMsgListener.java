/*
 * Receives the end of one cloud request on the main thread; error replies from the cloud still
 * come to finish.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;

/**
 * Hears how an {@link ACServiceClient} request ended: the reply, or the failure to get one.
 */
public interface ACMsgListener {
    void finish(ACMsg resp);

    void error(ACException e);
}
