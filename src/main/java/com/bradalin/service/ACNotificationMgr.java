/*
 * A manager interface with no methods; ACNotificationManager implements it.
 */
package com.bradalin.service;

public interface ACNotificationMgr {
}
