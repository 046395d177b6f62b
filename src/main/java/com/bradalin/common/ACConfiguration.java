/*
 * Holds the cloud destination as static state shared by the whole process: mode and region pick a
 * default router, and an address that is set overrides both.
 */
package com.bradalin.common;

import com.bradalin.cloudservice.AC;

/**
 * Where the SDK's cloud calls go: the mode and region that AC.init sets, and the router address.
 */
public class ACConfiguration {
    /**
     * The default router of each region ({@link AC#REGIONAL_CHINA}, {@link AC#REGIONAL_SOUTHEAST_ASIA},
     * {@link AC#REGIONAL_EAST_CHINA}) in each mode ({@link AC#TEST_MODE}, {@link AC#PRODUCTION_MODE}).
     * They are placeholders: an app sets its router with AC.setRouterAddress.
     */
    private static final String[][] DEFAULT_ROUTERS = {
            {"http://test.router.cn.example.com", "http://router.cn.example.com"},
            {"http://test.router.sea.example.com", "http://router.sea.example.com"},
            {"http://test.router.ecn.example.com", "http://router.ecn.example.com"},
    };

    /**
     * Both are used as array indexes in getRouterAddr, so they must be valid indexes of
     * DEFAULT_ROUTERS, or that call throws ArrayIndexOutOfBoundsException.
     */
    private static int mode = AC.PRODUCTION_MODE;
    private static int regional = AC.REGIONAL_CHINA;
    /**
     * Null until set; setting it back to null returns to the defaults of the region and mode.
     */
    private static String routerAddr;

    public static int getMode() {
        return mode;
    }

    public static void setMode(int mode) {
        ACConfiguration.mode = mode;
    }

    public static void setRegional(int regional) {
        ACConfiguration.regional = regional;
    }

    public static void setRouterAddr(String routerAddr) {
        ACConfiguration.routerAddr = routerAddr;
    }

    /**
     * @return the address set with {@link #setRouterAddr}, or else the default router of the region
     * and mode that were set
     */
    public static String getRouterAddr() {
        return routerAddr != null ? routerAddr : DEFAULT_ROUTERS[regional][mode];
    }
}
