/*
 * Sends app events to the analysis service as a named cloud request, and turns its outcome into
 * VoidCallback calls on the main thread.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACAnalysisMgr;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;

/**
 * Client for the "zc-analysis" service, which records the app's events. It needs no sign-in, since
 * the app's start is written before any.
 */
public class ACAnalysisManager implements ACAnalysisMgr {
    public static final String TAG = "ACAnalysisManager";

    @Override
    public void writeAppEvent(String name, final VoidCallback callback) {
        ACMsg req = ACMsg.getACMsg("");
        req.setName("writeAppEvent");
        req.put("name", name);
        // Runs on the shared thread pool rather than AsyncTask's default serial executor, so this
        // request does not wait behind other tasks.
        new ACServiceClient("zc-analysis", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                // A reply named as an error still arrives through finish, so it is turned into an
                // ACException that carries the cloud's code and text.
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                } else {
                    callback.success();
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
