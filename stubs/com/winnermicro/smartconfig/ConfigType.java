/*
 * Stand-in for the vendor's kinds of Wi-Fi set-up of WinnerMicro devices (device type 6).
 */
package com.winnermicro.smartconfig;

public enum ConfigType {
    UDP
}
