/*
 * Stand-in for the vendor's Wi-Fi set-up module of RAK devices (device type 7), which is not served by
 * any registry. It only prints what it is handed: the password and the SSID, split at the zero byte.
 */
package yhq.jad.easysdk;

public class EasySdk {
    public void Start(byte[] pskData, int length) {
        String data = new String(pskData, 0, length);
        int zero = data.indexOf('\0');
        System.out.println("EasySdk start: password=" + data.substring(0, zero) + " ssid=" + data.substring(zero + 1));
    }

    public void Stop() {
        System.out.println("EasySdk stop");
    }
}
