/*
 * Process-wide holder of the last LAN search result, replaced with a fresh copy by each successful
 * findDevice.
 */
package com.bradalin.common;

import com.bradalin.service.ACDeviceFind;

import java.util.ArrayList;
import java.util.List;

public class ACConstant {
    /**
     * The devices that the last LAN search found.
     */
    public static List<ACDeviceFind> deviceFinds = new ArrayList<ACDeviceFind>();
}
