/*
 * Stand-in for the vendor's description of a module that got the Wi-Fi (HF devices); the stand-in
 * SmartLinkManipulator never reports one.
 */
package com.example.smartlinklib;

public class ModuleInfo {
    private final String mid;
    private final String mac;
    private final String moduleIP;

    public ModuleInfo(String mid, String mac, String moduleIP) {
        this.mid = mid;
        this.mac = mac;
        this.moduleIP = moduleIP;
    }

    public String getMid() {
        return mid;
    }

    public String getMac() {
        return mac;
    }

    public String getModuleIP() {
        return moduleIP;
    }
}
