/*
 * Declares event reporting to the cloud, whose outcome comes back through a VoidCallback on the
 * main thread.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.VoidCallback;

public interface ACAnalysisMgr {
    /**
     * Send an event of the app's life to the cloud's analysis service.
     *
     * @param name     the event
     * @param callback called on success and failure
     */
    void writeAppEvent(String name, VoidCallback callback);
}
