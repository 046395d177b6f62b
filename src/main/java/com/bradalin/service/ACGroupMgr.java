/*
 * A manager interface with no methods; ACGroupManager implements it.
 */
package com.bradalin.service;

public interface ACGroupMgr {
}
