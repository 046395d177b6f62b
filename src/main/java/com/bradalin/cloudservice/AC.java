package com.bradalin.cloudservice;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bradalin.common.ACConfiguration;
import com.bradalin.common.ACConstant;
import com.bradalin.service.ACAccountMgr;
import com.bradalin.service.ACAnalysisMgr;
import com.bradalin.service.ACBindMgr;
import com.bradalin.service.ACContext;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACException;
import com.bradalin.service.ACFileMgr;
import com.bradalin.service.ACGroupMgr;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACNotificationMgr;
import com.bradalin.service.ACOTAMgr;
import com.bradalin.service.ACPushMgr;
import com.bradalin.service.ACService;
import com.bradalin.service.ACTimerMgr;
import com.bradalin.utils.ACUtils;
import com.bradalin.utils.LogUtil;
import com.bradalin.utils.PreferencesUtils;

import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Support manager
 */
public class AC {

    /**
     * Register the applition
     *
     * @param app         The application
     * @param MajorDomain The appId application apply for
     * @param MajorDomainId The MajorDomainId application apply for
     */
    public static void init(Application app, String MajorDomain, long MajorDomainId) {
        init(app, MajorDomain, MajorDomainId, PRODUCTION_MODE);
    }

    /**
     * Register the applition
     *
     * @param app         The application
     * @param MajorDomain The appId application apply for
     * @param MajorDomainId The MajorDomainId application apply for
     * @param mode        The environment. 1) {@link #TEST_MODE} test environment
     *                    2) {@link #PRODUCTION_MODE} production environment
     */
    public static void init(Application app, String MajorDomain, long MajorDomainId, int mode) {
        init(app, MajorDomain, MajorDomainId, mode, REGIONAL_CHINA);
    }

    /**
     * Register the applition
     *
     * @param app         The application
     * @param MajorDomain The appId application apply for
     * @param MajorDomainId The MajorDomainId application apply for
     * @param mode        The environment. 1) {@link #TEST_MODE} test environment
     *                    2) {@link #PRODUCTION_MODE} production environment
     * @param regional    The region that server located. 1) {@link #REGIONAL_CHINA}
     *                    <br/> 2) {@link #REGIONAL_SOUTHEAST_ASIA}
     *                    <br/> 3) {@link #REGIONAL_EAST_CHINA}
     */
    public static void init(Application app, String MajorDomain, long MajorDomainId, int mode, int regional) {
        // Every later call reads this static context, including the login check in sendToService,
        // so init must run before any other method here.
        context = app.getApplicationContext();
        majorDomain = MajorDomain;
        majorDomainId= MajorDomainId;
        ACConfiguration.setMode(mode);
        ACConfiguration.setRegional(regional);
        // Starts a LAN scan at startup with INIT_APP_DEFAULT_TIMEOUT; both outcomes are ignored,
        // including the no-wifi error.
        findLocalDevice(INIT_APP_DEFAULT_TIMEOUT, new PayloadCallback<List<ACDeviceFind>>() {
            @Override
            public void success(List<ACDeviceFind> result) {
            }

            @Override
            public void error(ACException exception) {

            }
        });
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // isCreate becomes false only after the start event is written, so a failed write
                // makes the next resume try "start" again.
                if (isCreate) {
                    analysisMgr().writeAppEvent(APP_START, new VoidCallback() {
                        @Override
                        public void success() {
                            isCreate = false;
                        }

                        @Override
                        public void error(ACException exception) {
                            LogUtil.d(ACAnalysisManager.TAG, "write app-start event failed:" + exception.getErrorCode() + "-->" + exception.getMessage());
                        }
                    });
                    isActive = true;
                } else if (!isActive && !isCreate) {
                    analysisMgr().writeAppEvent(APP_RESUME, new VoidCallback() {
                        @Override
                        public void success() {
                        }

                        @Override
                        public void error(ACException exception) {
                            LogUtil.d(ACAnalysisManager.TAG, "write app-resume event failed:" + exception.getErrorCode() + "-->" + exception.getMessage());
                        }
                    });
                    // isActive is set whether or not the write succeeds, so a failed resume event
                    // is not retried.
                    isActive = true;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Stopping one activity while another is still visible must not count as going to
                // the background, so the whole app's foreground state is checked.
                if (!ACUtils.isAppOnForeground()) {
                    analysisMgr().writeAppEvent(APP_BACKGROUND, new VoidCallback() {
                        @Override
                        public void success() {
                        }

                        @Override
                        public void error(ACException exception) {
                            LogUtil.d(ACAnalysisManager.TAG, "write app-background event failed:" + exception.getErrorCode() + "-->" + exception.getMessage());
                        }
                    });
                    isActive = false;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

    }

    /**
     * Set the cloud router address
     *
     * @param ROUTER_ADDR The cloud route address
     */
    public static void setRouterAddress(String ROUTER_ADDR) {
        ACConfiguration.setRouterAddr(ROUTER_ADDR);
    }

    /**
     * 设置服务器所在地区
     *
     * @param regional The region that server located. 1) {@link #REGIONAL_CHINA}
     *                 <br/> 2) {@link #REGIONAL_SOUTHEAST_ASIA}
     *                 <br/> 3) {@link #REGIONAL_EAST_CHINA}
     */
    public static void setRegional(int regional) {
        ACConfiguration.setRegional(regional);
    }

    /**
     * Send request to the specified service
     *
     * @param subDomain The subDomain where the service identified by name is registered
     * @param name     Service name
     * @param version  Service version
     * @param req      Request data includes method name and parameters
     * @param callback Used to process response data
     */
    public static void sendToService(String subDomain, String name, int version, ACMsg req, PayloadCallback<ACMsg> callback) {
        // name and callback must not be null; an empty name, a version of 0 or less, or a null
        // request fails through the callback without any network call.
        if (name.length() <= 0 || version <= 0 || req == null) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        // A missing stored user id reads as -1, so any value of 0 or below is treated as not
        // logged in.
        if (PreferencesUtils.getLong(context, USER_ID_KEY, -1) <= 0) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        // In test mode a registered stub answers the request, before its context is set, in place
        // of the network.
        if (ACConfiguration.getMode() == TEST_MODE && serviceStubs != null) {
            ACService stub = serviceStubs.get(name);
            if (stub != null) {
                ACMsg resp = new ACMsg();
                stub.handleMsg(req, resp);
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                } else {
                    callback.success(resp);
                }
                return;
            }
        }
        req.setContext(subDomain);
        // Runs on the shared thread pool, so several requests can be in flight at once.
        new ACServiceClient(name, version, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                // A reply that carries an error becomes an ACException built from its error code
                // and "error" field; only clean replies reach success.
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                } else {
                    callback.success(resp);
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same flow as sendToService but with no login check; the request context is built from
     * majorDomain and subDomain with id 0 and access mode "1".
     */
    public static void sendToServiceWithoutSign(String subDomain, String name, int version, ACMsg req, PayloadCallback<ACMsg> callback) {
        if (name.length() <= 0 || version <= 0 || req == null) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (ACConfiguration.getMode() == TEST_MODE && serviceStubs != null) {
            ACService stub = serviceStubs.get(name);
            if (stub != null) {
                ACMsg resp = new ACMsg();
                stub.handleMsg(req, resp);
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                } else {
                    callback.success(resp);
                }
                return;
            }
        }
        // This local variable hides the static context field within this method.
        ACContext context = new ACContext(majorDomain, subDomain, 0);
        context.setAccessMode("1");
        req.setContext(context);
        new ACServiceClient(name, version, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                } else {
                    callback.success(resp);
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Find products on a local LAN.
     *
     * @param timeout  Broadcast timeout
     * @param callback Used to process broadcast information.Success is specific the Device information under the LAN.
     */
    public static void findLocalDevice(int timeout, PayloadCallback<List<ACDeviceFind>> callback) {
        //before searched the device you need to connect to the network
        if (ACUtils.isWifiConnected()) {
            ACDeviceLocalManager.findDevice(timeout, callback);
        } else {
            // Without wifi, clears the previously found devices before reporting
            // NO_NETWORK_AVAILABLE.
            if (ACConstant.deviceFinds != null) {
                ACConstant.deviceFinds.clear();
            }
            callback.error(new ACException(ACException.NO_NETWORK_AVAILABLE, "no wifi connect"));
        }
    }

    /**
     * Account Manager
     *
     * @return {@link ACAccountMgr}
     */
    public static ACAccountMgr accountMgr() {
        // Created on the first call and the same instance is returned afterwards; the other
        // manager getters below work the same way.
        if (accountMgr == null) {
            accountMgr = new ACAccountManager();
        }
        return accountMgr;
    }

    /**
     * Device Activator
     *
     * @return {@link ACDeviceActivator}
     */
    public static ACDeviceActivator deviceActivator() {
        // Unlike the managers, a new activator is returned on each call.
        return new ACDeviceActivator();
    }

    public static ACDeviceActivator deviceActivator(int deviceType) {
        return new ACDeviceActivator(deviceType);
    }

    /**
     * Binding Manager
     *
     * @return {@link ACBindMgr}
     */
    public static ACBindMgr bindMgr() {
        if (bindMgr == null) {
            bindMgr = new ACBindManager();
        }
        return bindMgr;
    }

    /**
     * Group Manager
     *
     * @return {@link ACGroupMgr}
     */
    public static ACGroupMgr groupMgr() {
        if (groupMgr == null) {
            groupMgr = new ACGroupManager();
        }
        return groupMgr;
    }

    /**
     * Notification Manager
     *
     * @return {@link ACNotificationMgr}
     */
    public static ACNotificationMgr notificationMgr() {
        if (notificationMgr == null) {
            notificationMgr = new ACNotificationManager();
        }
        return notificationMgr;
    }

    /**
     * Push Manager
     *
     * @return {@link ACPushMgr}
     */
    public static ACPushMgr pushMgr() {
        if (pushMgr == null) {
            pushMgr = new ACPushManager();
        }
        return pushMgr;
    }

    /**
     * Timer Manager
     *
     * @return {@link ACTimerMgr}
     */
    public static ACTimerMgr timerMgr() {
        // A new timer manager is returned on each call.
        return new ACTimerManager();
    }

    public static ACTimerMgr timerMgr(TimeZone timeZone) {
        return new ACTimerManager(timeZone);
    }

    /**
     * OTA(Over-The-Air) Manager
     *
     * @return {@link ACOTAMgr}
     */
    public static ACOTAMgr otaMgr() {
        if (otaMgr == null) {
            otaMgr = new ACOTAManager();
        }
        return otaMgr;
    }

    /**
     * File Management
     *
     * @return {@link ACFileMgr}
     */
    public static ACFileMgr fileMgr() {
        if (fileMgr == null) {
            fileMgr = new ACFileManager();
        }
        return fileMgr;
    }

    public static ACAnalysisMgr analysisMgr() {
        if (analysisMgr == null) {
            analysisMgr = new ACAnalysisManager();
        }
        return analysisMgr;
    }

    /**
     * add service stub for testing in test mode
     */
    public static void addServiceStub(String name, ACService stub) {
        // A null stub is ignored; a stub added under a name already present replaces the earlier
        // one.
        if (stub == null) {
            return;
        }
        if (serviceStubs == null) {
            serviceStubs = new HashMap<String, ACService>();
        }
        serviceStubs.put(name, stub);
    }

    public static final int REGIONAL_CHINA = 0;
    public static final int REGIONAL_SOUTHEAST_ASIA = 1;
    public static final int REGIONAL_EAST_CHINA = 2;

    public static final int TEST_MODE = 0;
    public static final int PRODUCTION_MODE = 1;
    public static final int DEVICE_ANDROID = -1;
    public static final int DEVICE_MTK = 0;
    public static final int DEVICE_HF = 1;
    public static final int DEVICE_MX = 2;
    public static final int DEVICE_MARVELL = 3;
    public static final int DEVICE_QCA4004 = 4;
    public static final int DEVICE_MURATA = 5;
    public static final int DEVICE_WM = 6;
    public static final int DEVICE_RAK = 7;
    public static final int DEVICE_TI = 8;
    public static final int DEVICE_ESP8266 = 9;
    /**
     * These timeouts are not final, so an app can change them; INIT_APP_DEFAULT_TIMEOUT only
     * affects init calls made after the change.
     */
    public static int DEVICE_ACTIVATOR_DEFAULT_TIMEOUT = 60000;
    public static int FIND_DEVICE_DEFAULT_TIMEOUT = 3000;
    public static int SEND_TO_LOCAL_DEVICE_DEFAULT_TIMEOUT = 1000;
    public static int INIT_APP_DEFAULT_TIMEOUT = 2000;
    public static final int ONLY_LOCAL = 1;
    public static final int ONLY_CLOUD = 2;
    public static final int LOCAL_FIRST = 3;
    public static final int CLOUD_FIRST = 4;
    public static Context context;
    /**
     * The shared preference that holds the signed-in user's id.
     */
    public static final String USER_ID_KEY = "ablecloud_private_userId";
    public static String majorDomain;

    private static HashMap<String, ACService> serviceStubs;
    private static ACAccountMgr accountMgr;
    private static ACGroupMgr groupMgr;
    private static ACBindMgr bindMgr;
    private static ACOTAMgr otaMgr;
    private static ACFileMgr fileMgr;
    private static ACPushMgr pushMgr;
    private static ACNotificationMgr notificationMgr;
    private static ACAnalysisMgr analysisMgr;
    public static long majorDomainId;
    private final static String APP_START = "start";
    private final static String APP_BACKGROUND = "background";
    private final static String APP_RESUME = "resume";
    /**
     * true until the first start event is written; isActive is set true when a start or resume
     * event is sent, and false when the app goes to the background.
     */
    private static boolean isCreate = true;
    private static boolean isActive;

}
