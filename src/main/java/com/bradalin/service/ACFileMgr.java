/*
 * A manager interface with no methods; ACFileManager implements it.
 */
package com.bradalin.service;

public interface ACFileMgr {
}
