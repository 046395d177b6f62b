/*
 * One answer to the LAN search, built by findDevice from the reply frame and the sender's address.
 */
package com.bradalin.service;

/**
 * A device that answered the LAN search.
 */
public class ACDeviceFind {
    private final String physicalDeviceId;
    private final String ip;
    /**
     * Read as an unsigned 16-bit value, so it is always 0 to 65535 when built by findDevice.
     */
    private final long subDomainId;

    public ACDeviceFind(String physicalDeviceId, String ip, long subDomainId) {
        this.physicalDeviceId = physicalDeviceId;
        this.ip = ip;
        this.subDomainId = subDomainId;
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }

    public String getIp() {
        return ip;
    }

    public long getSubDomainId() {
        return subDomainId;
    }
}
