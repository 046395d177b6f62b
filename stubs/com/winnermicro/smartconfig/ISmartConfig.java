/*
 * Stand-in for the vendor's Wi-Fi set-up module of WinnerMicro devices (device type 6), which is not
 * served by any registry.
 */
package com.winnermicro.smartconfig;

public interface ISmartConfig {
    void startConfig(String password);

    void stopConfig();
}
