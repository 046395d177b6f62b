/*
 * Implements a manager interface that declares no methods, so it holds nothing.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACFileMgr;

public class ACFileManager implements ACFileMgr {
}
