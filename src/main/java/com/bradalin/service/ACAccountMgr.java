/*
 * Declares the sign-in check that ACAccountManager answers from stored preferences.
 */
package com.bradalin.service;

public interface ACAccountMgr {
    /**
     * @return whether a user is signed in on this app
     */
    boolean isLogin();
}
