/*
 * Drives Wi-Fi provisioning of a device and then waits for the device to announce itself. The
 * constructor picks a vendor module by device type. startAbleLink builds a Handler on the calling
 * thread, then runs Receive on a new thread, which starts that module with the SSID and password
 * and listens on a UDP port for 64-byte announcements. Announcements in the app's major domain are
 * posted to the Handler as what 1 with an ACDeviceBind, and failures as what 0 with an
 * ACException, so callbacks run on the caller's thread. stopAbleLink closes the socket and stops
 * every module that was started, and each new start calls it first to tear down the previous link.
 */
package com.bradalin.cloudservice;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.MARVELL.xmitterTask;
import com.MURATA.UdpCallBackIf;
import com.MURATA.smartConfig;
import com.MX.FirstTimeConfig2;
import com.bradalin.service.ACDeviceBind;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMessageHead;
import com.bradalin.utils.LogUtil;
import com.example.smartlinklib.ModuleInfo;
import com.example.smartlinklib.SmartLinkManipulator;
import com.winnermicro.smartconfig.ConfigType;
import com.winnermicro.smartconfig.ISmartConfig;
import com.winnermicro.smartconfig.SmartConfigFactory;
import com.wukoon.api.Sniffer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import mediatek.android.IoTManager.IoTManagerNative;

import yhq.jad.easysdk.EasySdk;

public class ACDeviceActivator
{
    public static final String TAG = "ACDeviceActivator";
    /**
     * Worker thread, its Runnable and the Handler of the latest startAbleLink call; each call
     * replaces all three, and stopAbleLink uses connection only to check that a run was started.
     */
    Thread connection;
    Receive receive;
    Handler handler;
    /**
     * Chosen once in the constructor; run and stopAbleLink branch on it for modules that are not
     * held in a field (HF and MURATA) or that need a type check (MARVELL).
     */
    private int deviceType;
    private IoTManagerNative IoTManager;
    /**
     * Set by Receive once at least one device was reported in list mode, so the final receive
     * timeout then ends the run without an error; it is cleared at the start of every run.
     */
    private boolean flag = false;
    /**
     * True from the start of a link until stopAbleLink; startAbleLink reads it to tear down a
     * running link before starting another.
     */
    private boolean isAbleLink =false;
    /**
     * Vendor module objects; only the one matching deviceType is created (sm at run time for HF),
     * and stopAbleLink stops those that are non-null.
     */
    SmartLinkManipulator sm;
    Sniffer sniffer;
    xmitterTask xmitter;
    FirstTimeConfig2 firstConfig2;
    ISmartConfig iSmartConfig;
    EasySdk sdk;

    // Auth mode
    private byte AuthModeOpen = 0;
    /**
     * getAuthMode returns one of these codes and run passes it only to the MTK module; the other
     * modules never see it.
     */
    private byte AuthModeShared = 1;
    private byte AuthModeAutoSwitch = 2;
    private byte AuthModeWPA = 3;
    private byte AuthModeWPAPSK = 4;
    private byte AuthModeWPANone = 5;
    private byte AuthModeWPA2 = 6;
    private byte AuthModeWPA2PSK = 7;
    private byte AuthModeWPA1WPA2 = 8;
    private byte AuthModeWPA1PSKWPA2PSK = 9;
    
    /**
     * Filled by getSSID and getAuthMode; mWifiManager is assigned only in getSSID, so getSSID must
     * run before getAuthMode, which the MTK path of run calls.
     */
    private String mConnectedSsid;
    private WifiManager mWifiManager;
    private String mAuthString;
    private byte mAuthMode;

    /**
     * An activator that sets up no vendor module.
     */
    public ACDeviceActivator()
    {
        this(AC.DEVICE_ANDROID);
    }

    /**
     * Creates only the module for the given type; HF and MURATA get nothing here, since HF fetches
     * its SmartLinkManipulator in run and MURATA uses static smartConfig calls. The WM module is
     * made for UDP and needs AC.context to be set before this constructor runs.
     */
    public ACDeviceActivator(int deviceType)
    {
        this.deviceType = deviceType;
        switch (deviceType)
        {
            case AC.DEVICE_MTK:
                IoTManager = new IoTManagerNative();
                break;
            case AC.DEVICE_MX:
                firstConfig2 = new FirstTimeConfig2();
                break;
            case AC.DEVICE_MARVELL:
                xmitter = new xmitterTask();
                break;
            case AC.DEVICE_QCA4004:
                sniffer = Sniffer.getInstance();
                break;
            case AC.DEVICE_WM:
                SmartConfigFactory factory = new SmartConfigFactory();
                iSmartConfig = factory.createSmartConfig(ConfigType.UDP,AC.context);
                break;
            case AC.DEVICE_RAK:
                sdk=new EasySdk();
                break;
            default:
                break;
        }
    }
    
    /**
     * Returns the SSID of the current connection without the double quotes Android puts around it,
     * so a quoted home becomes home. When Wi-Fi is off it returns the value cached by the last
     * call, which is null if none succeeded; it also caches mWifiManager for getAuthMode.
     */
    public String getSSID()
    {
        mWifiManager = (WifiManager) AC.context.getSystemService(Context.WIFI_SERVICE);
        if (mWifiManager.isWifiEnabled())
        {
            mConnectedSsid = mWifiManager.getConnectionInfo().getSSID();
            int iLen = mConnectedSsid.length();
            if (mConnectedSsid.startsWith("\"") && mConnectedSsid.endsWith("\"")){
                mConnectedSsid = mConnectedSsid.substring(1, iLen - 1);
            }
        }
        return mConnectedSsid;
    }
    /**
     * Maps the scan entry whose SSID matches to a mode code and a text form, checking WEP first,
     * then PSK, then EAP, and otherwise open. For capabilities [WPA-PSK-CCMP][WPA2-PSK-CCMP] both
     * PSK flags are true, giving code 9. If no entry matches, the mode from the previous call
     * (initially AuthModeOpen) is returned; an open match does not break, so a later entry with
     * the same SSID can replace it.
     */
    private byte getAuthMode(String SSID)
    {
        List<ScanResult> ScanResultlist  = mWifiManager.getScanResults();
        int len = ScanResultlist.size();
        for (int i = 0; i < len; i++)
        {
            ScanResult AccessPoint = ScanResultlist.get(i);
            if(AccessPoint.SSID.equals(SSID))
            {
                boolean WpaPsk = AccessPoint.capabilities.contains("WPA-PSK");
                boolean Wpa2Psk = AccessPoint.capabilities.contains("WPA2-PSK");
                boolean Wpa = AccessPoint.capabilities.contains("WPA-EAP");
                boolean Wpa2 = AccessPoint.capabilities.contains("WPA2-EAP");
                
                // WEP is tested before anything else, so a WEP network is reported with the open
                // code and the text OPEN-WEP.
                if (AccessPoint.capabilities.contains("WEP"))
                {
                    mAuthString = "OPEN-WEP";
                    mAuthMode = AuthModeOpen;
                    break;
                }
            
                if (WpaPsk && Wpa2Psk){
                    mAuthString = "WPA-PSK WPA2-PSK";
                    mAuthMode = AuthModeWPA1PSKWPA2PSK;
                    break;
                }
                else if (Wpa2Psk)
                {
                    mAuthString = "WPA2-PSK";
                    mAuthMode = AuthModeWPA2PSK;
                    break;
                }
                else if (WpaPsk)
                {
                    mAuthString = "WPA-PSK";
                    mAuthMode = AuthModeWPAPSK;
                    break;
                }

                if (Wpa && Wpa2)
                {
                    mAuthString = "WPA-EAP WPA2-EAP";
                    mAuthMode = AuthModeWPA1WPA2;
                    break;
                }
                else if (Wpa2)
                {
                    mAuthString = "WPA2-EAP";
                    mAuthMode = AuthModeWPA2;
                    break;
                }
                else if (Wpa)
                {
                    mAuthString = "WPA-EAP";
                    mAuthMode = AuthModeWPA;
                    break;
                }

                mAuthString = "OPEN";
                mAuthMode = AuthModeOpen;
            }           
                
        }               

        return mAuthMode;
    }
    public boolean isAbleLink()
    {
        return isAbleLink;
    }

    /**
     * Links one device: the callback fires once, with the first announcement whose major domain
     * and physical id both match, or with an error. The Handler binds to the calling thread's
     * Looper, so this must be called on a thread that has one, and the callback runs there;
     * timeout is the UDP receive timeout in milliseconds.
     */
    public void startAbleLink(String SSID, String password, final String physicalId, int timeout, final PayloadCallback<ACDeviceBind> callback)
    {
        Log.d(TAG, "Smart connection with : ssid = " + SSID);
        if (isAbleLink)
        {
            stopAbleLink();
        }
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Stopping first means the socket and vendor module are shut down before the
                // caller learns the result, for success and error alike.
                stopAbleLink();
                switch (msg.what)
                {
                    case 0:
                        callback.error((ACException) msg.obj);
                        break;
                    case 1:
                        callback.success((ACDeviceBind) msg.obj);
                        break;
                }
            }
        };
        // The physicalId constructor puts Receive in matching mode, where other devices are
        // ignored.
        receive = new Receive(physicalId, timeout, SSID, password);
        connection = new Thread(receive);
        connection.start();
        isAbleLink = true;
    }

    /**
     * Links any number of devices: each new device in the domain is added to one list and the
     * whole list is passed to callback.success, so the callback can fire many times. The link
     * keeps running after a success and ends only on an error, a receive timeout or stopAbleLink.
     */
    public void startAbleLink(String SSID, String password, int timeout, final PayloadCallback<List<ACDeviceBind>> callback)
    {
        Log.d(TAG, "Smart connection with : ssid = " + SSID);
        if (isAbleLink)
        {
            stopAbleLink();
        }
        final List<ACDeviceBind> deviceList = new ArrayList<ACDeviceBind>();
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 0:
                        stopAbleLink();
                        callback.error((ACException) msg.obj);
                        break;
                    case 1:
                        ACDeviceBind deviceBind = (ACDeviceBind) msg.obj;
                        LogUtil.d(TAG, "Receive device:" + deviceBind.toString());
                        // Devices may announce more than once, so a physical id already in the
                        // list is dropped without calling the callback again.
                        for (ACDeviceBind device : deviceList)
                        {
                            if (device.getPhysicalDeviceId().equals(deviceBind.getPhysicalDeviceId()))
                            {
                                return;
                            }
                        }
                        deviceList.add(deviceBind);
                        callback.success(deviceList);
                        break;
                }
            }
        };
        receive = new Receive(timeout, SSID, password);
        connection = new Thread(receive);
        connection.start();
        isAbleLink = true;
    }

    /**
     * Closes the socket first, which makes a blocked receive in Receive throw a SocketException
     * that run treats as a quiet stop, then stops each vendor module this activator created; any
     * error from closing the socket is ignored.
     */
    public void stopAbleLink()
    {
        LogUtil.d(TAG, "stopAbleLink");
        isAbleLink = false;
        if (connection != null)
        {
            try
            {
                receive.closeSocket();
            }
            catch (Exception e)
            {
            }
        }
        if (IoTManager != null)
        {
            IoTManager.StopSmartConnection();
        }
        // HF and MURATA are keyed on deviceType because they are not created in the constructor;
        // sm is still null if run never reached the HF start.
        if (deviceType == AC.DEVICE_HF && sm != null){
            sm.StopConnection();
        }
        if (sniffer != null){
            sniffer.stopSniffer();
        }
        if(deviceType == AC.DEVICE_MURATA){
            smartConfig.stopConfig();
        }
        if(deviceType == AC.DEVICE_MARVELL){
            xmitter.cancel(true);
        }
        if(firstConfig2 != null){
            try {
                firstConfig2.stopTransmitting();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(iSmartConfig != null){
            iSmartConfig.stopConfig();
        }
        if(sdk != null){
             sdk.Stop();
        }
    }

    /**
     * Runs one link on the worker thread: starts the vendor module for deviceType, then receives
     * announcements until it returns, times out or the socket is closed. Results go to the outer
     * handler field, so that field must be set before the thread starts, as startAbleLink does.
     */
    class Receive implements Runnable
    {
        /**
         * Fixed UDP port the devices send their announcements to.
         */
        private int SERVERPORT = 8689;
        /**
         * True only for the physicalId constructor: report the single matching device and return;
         * false reports every device in the domain.
         */
        private boolean isMatching;
        /**
         * Milliseconds for the socket receive timeout, also passed to the MX module.
         */
        private int TimeOut;
        private String physicalId;
        DatagramSocket datagramSocket = null;
        private String SSID;
        private String Password;
        
        public Receive(int TimeOut, String SSID,String Password)
        {
            this.TimeOut = TimeOut;
            this.SSID =  SSID;
            this.Password = Password;
            isMatching = false;
        }

        public Receive(String physicalId, int TimeOut,String SSID,String Password)
        {
            this.TimeOut = TimeOut;
            this.physicalId = physicalId;
            this.SSID =  SSID;
            this.Password = Password;
            isMatching = true;
        }

        @Override
        public void run()
        {
            // Cleared on every run so devices found by an earlier link cannot suppress this run's
            // timeout error.
            flag = false;
            try
            {
                LogUtil.d(TAG, "startAbleLink...");
                if (IoTManager!= null){
                    // The MTK module also needs the auth mode of the SSID taken from the latest
                    // scan results.
                    IoTManager.StartSmartConnection(SSID, Password, getAuthMode(SSID));
                }
                if (deviceType == AC.DEVICE_HF)
                {
                    sm = SmartLinkManipulator.getInstence(AC.context);
                    sm.setConnection(SSID, Password);
                    // The HF and MURATA callbacks only log progress; a device is still reported
                    // only through the UDP announcement received below.
                    sm.Startconnection(new SmartLinkManipulator.ConnectCallBack()
                    {
                        @Override
                        public void onConnectTimeOut()
                        {
                            LogUtil.d(TAG, "C:配置超时");
                        }

                        @Override
                        public void onConnect(ModuleInfo mi)
                        {
                            LogUtil.d(TAG, "C: 发现设备-->" + mi.getMid() + "  mac:" + mi.getMac() + "  IP:" + mi.getModuleIP());
                        }

                        @Override
                        public void onConnectOk()
                        {
                            LogUtil.d(TAG, "C: 配置完成");
                        }
                    });
                }
                else if (deviceType == AC.DEVICE_MURATA){
                        smartConfig.startConfig(AC.context, SSID, Password, new UdpCallBackIf()
                        {
                            @Override
                            public void udp_appConfigAck(int receiveData)
                            {
                                if (receiveData > 0)
                                {
                                    LogUtil.d(TAG, "C: 配置完成");
                                }
                                else
                                {
                                    LogUtil.d(TAG, "C: 配置超时");
                                }
                            }
                        });
                }
                else if (deviceType == AC.DEVICE_MARVELL){
                    // The Marvell transmitter gets the password as bytes, its CRC32 truncated to
                    // an int and its length in chars.
                    CRC32 crc32 = new CRC32();
                    crc32.reset();
                    crc32.update(Password.getBytes());
                    xmitter.setPassCRC((int)crc32.getValue());
                    xmitter.setPassphrase(Password.getBytes());
                    xmitter.setPassLen(Password.length());
                    
                    // The BSSID of the connected access point, such as 0a:1b:2c:3d:4e:5f, is split
                    // on colons and each pair parsed as hex into one char, giving 10 for 0a.
                    char mac[] = new char[6];
                    WifiManager wifiMgr = (WifiManager) AC.context.getSystemService(Context.WIFI_SERVICE); 
                    WifiInfo wifiInf = wifiMgr.getConnectionInfo();
                    String[] mac_sa = wifiInf.getBSSID().split(":");
                    Log.d("MRVL", wifiInf.getBSSID());

                    for (int i = 0; i < 6; i++)
                    {
                        mac[i] = (char)Integer.parseInt(mac_sa[i], 16);
                    }
                    
                    xmitter.setMac(mac);
                    xmitter.resetStateMachine();
                    xmitter.execute("");
                }
                if(sniffer != null){
                    sniffer.startSniffer(SSID, Password);
                }
                
                if(firstConfig2 != null){
                    firstConfig2.setParams(SSID, Password, TimeOut);
                    firstConfig2.transmitSettings();
                }
                
                // For WM, if a saved network with this SSID exists (saved SSIDs are stored in
                // quotes, hence the format), it is enabled with the others disabled before the
                // password-only broadcast starts.
                if(iSmartConfig != null){
                    WifiManager wifiManager=(WifiManager)(AC.context.getSystemService(Context.WIFI_SERVICE));
                    if (wifiManager.isWifiEnabled() && Password!=null) {
                        String ssidf = String.format("\"%s\"", SSID);
                        int nId = -1;
                         for (WifiConfiguration wifiConf : wifiManager.getConfiguredNetworks()) {
                            if (wifiConf.SSID.equals(ssidf)) { // 添加过这个AP
                                nId = wifiConf.networkId;
                                break;
                            }
                            }
                         if (nId >= 0)
                            wifiManager.enableNetwork(nId, true);
                    }
                    iSmartConfig.startConfig(Password);
                }
                
                if(sdk != null){
                    // password and SSID separated by a zero byte
                    byte[] psk_data = (Password+"0"+SSID).getBytes();
                    // For password ab and SSID net the buffer holds a, b, a zero byte, n, e, t,
                    // six bytes in all, and that length is passed to Start.
                    psk_data[Password.length()]=0;
                    sdk.Start(psk_data,psk_data.length);
                }
                LogUtil.d(TAG, "C: Connecting...");
                // The socket is made once per Receive; closeSocket and the SocketException handler
                // use this field to tell a closed socket from one never opened.
                if (datagramSocket == null)
                {
                    // Created unbound so SO_REUSEADDR can be set before bind, letting a new link
                    // bind the port while an earlier socket on it is still being released.
                    datagramSocket = new DatagramSocket(null);
                    datagramSocket.setReuseAddress(true);
                    datagramSocket.bind(new InetSocketAddress(SERVERPORT));
                }
                // The timeout applies to each receive call, so the link lasts until no
                // announcement has arrived for TimeOut milliseconds; 0 would wait forever.
                datagramSocket.setSoTimeout(TimeOut);
                // Each announcement fills a fixed 64-byte frame read from its start by
                // ACMessageHead: the domain at offsets 8 to 15, a 16-byte physical id at 16 and a
                // 32-byte bind code at 32. The same buffer is reused for every packet.
                byte[] payload =new byte[64];
                DatagramPacket headPacket = new DatagramPacket(payload,payload.length);
                while(true)
                {
                    LogUtil.d(TAG,"C: Receiving...");
                    datagramSocket.receive(headPacket);
                    ACMessageHead messageHead = ACMessageHead.getZMessageHead(payload);
                    LogUtil.d(TAG,"C: Received:\n" + messageHead.toString());
                    byte[] bDomainId = new byte[8];
                    System.arraycopy(payload, 8, bDomainId, 0,8);
                    // Bytes 8 to 13 form a 48-bit big-endian major domain and bytes 14 and 15 a
                    // 16-bit sub-domain; bytes 0,0,0,0,1,2 give 258 and 0,3 give 3.
                    long majorDomainId = ((long) (bDomainId[0] & 0xFF) << 40) + ((long) (bDomainId[1] & 0xFF) << 32) + ((long) (bDomainId[2] & 0xFF) << 24) + ((bDomainId[3] & 0xFF) << 16) + ((bDomainId[4] & 0xFF) << 8) + (bDomainId[5] & 0xFF);
                    long subDomainId = ((bDomainId[6] & 0xFF) << 8) + (bDomainId[7] & 0xFF);
                    LogUtil.d(TAG,"C: majorDomainId:" + majorDomainId +"   subDomainId:"+subDomainId);
                    byte[] bDeviceId = new byte[16];
                    System.arraycopy(payload, 16, bDeviceId, 0,16);
                    // All 16 bytes become the id, padding included, so the match below needs
                    // physicalId to equal the full decoded text of all 16 bytes.
                    String physicalDeviceId = new String(bDeviceId);
                    LogUtil.d(TAG,"C: physicalDeviceId:" + physicalDeviceId);
                    byte[] bBindCode = new byte[32];
                    System.arraycopy(payload, 32, bBindCode, 0,32);
                    // The bind code is only logged; ACDeviceBind gets the sub-domain and physical
                    // id.
                    String bindCode = new String(bBindCode);
                    LogUtil.d(TAG,"C: bindCode:" + bindCode);
                    Message msg = handler.obtainMessage();
                    msg.what =1;
                    // In matching mode, packets from other domains or other devices are skipped
                    // and the loop waits for the next one; in list mode every packet of this
                    // domain is posted and flag is set.
                    if (isMatching && majorDomainId == AC.majorDomainId){
                        if (physicalDeviceId.equals(physicalId)){
                            msg.obj =new ACDeviceBind(subDomainId,physicalDeviceId);
                            handler.sendMessage(msg);
                            return;
                        }
                    }
                    else if(majorDomainId == AC.majorDomainId){
                        flag = true;
                        msg.obj =new ACDeviceBind(subDomainId,physicalDeviceId);
                        handler.sendMessage(msg);
                    }
                }
            }
            catch (SocketTimeoutException e)
            {
                // A timeout after at least one device was posted in list mode is the normal end
                // and sends nothing.
                if (!flag)
                {
                    Message msg = handler.obtainMessage();
                    msg.what = 0;
                    msg.obj = new ACException(ACException.TIMEOUT,"time out");
                    handler.sendMessage(msg);
                }
            }
            catch (SocketException e){
                Log.d(TAG, e.toString());
                // A socket that stopAbleLink closed ends the run quietly; any other failure, such as
                // a port that can't be bound, ends the link with an error.
                if (datagramSocket == null || !datagramSocket.isClosed())
                {
                    Message msg = handler.obtainMessage();
                    msg.what = 0;
                    msg.obj = new ACException(ACException.INTERNAL_ERROR,e.toString());
                    handler.sendMessage(msg);
                }
            }
            catch (Exception e)
            {
                // Any other failure, such as a vendor module start throwing, ends the link with
                // INTERNAL_ERROR.
                Message msg = handler.obtainMessage();
                msg.what = 0;
                msg.obj = new ACException(ACException.INTERNAL_ERROR,e.toString());
                handler.sendMessage(msg);
            }
            
        }
        
        /**
         * Called from stopAbleLink on another thread; closing the socket unblocks receive with a
         * SocketException.
         */
        public void closeSocket(){
            if (datagramSocket != null)
            {
                Log.d(TAG,"C: Socket close.");
                datagramSocket.close();
            }
        }
    }
}
