/*
 * Reports sign-in from the user id stored in shared preferences, with no call to the cloud; any id
 * above zero counts as signed in.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACAccountMgr;
import com.bradalin.utils.PreferencesUtils;

public class ACAccountManager implements ACAccountMgr {
    /**
     * Reads the stored user id as AC.sendToService does: a missing id reads as -1, and only an id
     * above 0 is a signed-in user.
     */
    @Override
    public boolean isLogin() {
        return PreferencesUtils.getLong(AC.context, AC.USER_ID_KEY, -1) > 0;
    }
}
