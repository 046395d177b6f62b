/*
 * Callback for services the app writes; it fills the reply it is given from the request.
 */
package com.bradalin.service;

/**
 * A service written by the app; in test mode it answers each request sent to the service of its name.
 */
public interface ACService {
    void handleMsg(ACMsg req, ACMsg resp);
}
