/*
 * Stand-in for the vendor's Wi-Fi set-up module of MX devices (device type 2), which is not served by
 * any registry. It only prints what it is handed.
 */
package com.MX;

public class FirstTimeConfig2 {
    private String ssid;
    private String password;
    private int timeout;

    public void setParams(String ssid, String password, int timeout) {
        this.ssid = ssid;
        this.password = password;
        this.timeout = timeout;
    }

    public void transmitSettings() {
        System.out.println("FirstTimeConfig2 start: ssid=" + ssid + " password=" + password + " timeout=" + timeout);
    }

    public void stopTransmitting() {
        System.out.println("FirstTimeConfig2 stop");
    }
}
