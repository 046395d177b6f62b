/*
 * Stand-in for the vendor's Wi-Fi set-up module of Marvell devices (device type 3), which is not
 * served by any registry. It prints what it is handed, then waits until it is cancelled.
 */
package com.MARVELL;

import android.os.AsyncTask;

public class xmitterTask extends AsyncTask<String, Void, Void> {
    private int passCRC;
    private byte[] passphrase;
    private int passLen;
    private char[] mac;

    public void setPassCRC(int passCRC) {
        this.passCRC = passCRC;
    }

    public void setPassphrase(byte[] passphrase) {
        this.passphrase = passphrase;
    }

    public void setPassLen(int passLen) {
        this.passLen = passLen;
    }

    public void setMac(char[] mac) {
        this.mac = mac;
    }

    public void resetStateMachine() {
    }

    @Override
    protected Void doInBackground(String... params) {
        StringBuilder bssid = new StringBuilder();
        for (char c : mac) {
            bssid.append(String.format("%02x", (int) c));
        }
        System.out.println("xmitterTask start: passphrase=" + new String(passphrase, 0, passLen)
                + " crc=" + Integer.toHexString(passCRC) + " mac=" + bssid);
        while (!isCancelled()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        System.out.println("xmitterTask stop");
        return null;
    }
}
