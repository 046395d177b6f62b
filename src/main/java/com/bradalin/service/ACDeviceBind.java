/*
 * Holds what a newly configured device reports for binding: its sub-domain id and its physical id.
 */
package com.bradalin.service;

/**
 * A device that announced itself after it got the Wi-Fi, ready to be bound.
 */
public class ACDeviceBind {
    private final long subDomainId;
    private final String physicalDeviceId;

    public ACDeviceBind(long subDomainId, String physicalDeviceId) {
        this.subDomainId = subDomainId;
        this.physicalDeviceId = physicalDeviceId;
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }

    @Override
    public String toString() {
        // Text for logs, showing both fields exactly as stored.
        return "ACDeviceBind{subDomainId=" + subDomainId + ", physicalDeviceId=" + physicalDeviceId + "}";
    }
}
