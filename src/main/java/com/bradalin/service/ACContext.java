/*
 * Sender identity for a cloud request, fixed at construction except for the access mode, which can
 * be set later.
 */
package com.bradalin.service;

/**
 * Who sends a request to the cloud: the app's major domain, the sub-domain of the service, the
 * signed-in user and the access mode.
 */
public class ACContext {
    private final String majorDomain;
    private final String subDomain;
    /**
     * Holds -1 when ACMsg builds the context while no user id is stored.
     */
    private final long userId;
    /**
     * Null until setAccessMode is called; ACServiceClient then sends the context without an
     * accessMode key.
     */
    private String accessMode;

    public ACContext(String majorDomain, String subDomain, long userId) {
        this.majorDomain = majorDomain;
        this.subDomain = subDomain;
        this.userId = userId;
    }

    public String getMajorDomain() {
        return majorDomain;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public long getUserId() {
        return userId;
    }

    public String getAccessMode() {
        return accessMode;
    }

    public void setAccessMode(String accessMode) {
        this.accessMode = accessMode;
    }
}
