/*
 * A manager interface with no methods; ACPushManager implements it.
 */
package com.bradalin.service;

public interface ACPushMgr {
}
