/*
 * Stand-in for the vendor's callback of the Murata Wi-Fi set-up module.
 */
package com.MURATA;

public interface UdpCallBackIf {
    void udp_appConfigAck(int receiveData);
}
