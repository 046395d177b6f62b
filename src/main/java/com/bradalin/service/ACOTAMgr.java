/*
 * A manager interface with no methods; ACOTAManager implements it.
 */
package com.bradalin.service;

public interface ACOTAMgr {
}
