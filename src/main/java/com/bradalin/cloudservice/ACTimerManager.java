/*
 * Each method is a client call to the "zc-timer-task" service that adds, modifies, starts, stops,
 * deletes or lists a device's timer tasks. A call first validates its arguments and then checks
 * login, and the add and modify calls that take an ACDeviceMsg also check for a bound marshaller.
 * It then fills an ACMsg with an operation name and keyed fields, attaches a marshalled device
 * message for add and modify, and sends it through ACServiceClient. The listener turns an error
 * reply into an ACException and hands back a success result otherwise. Add and modify share the
 * timeZone field, and toTimerTask decodes task objects from replies.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bradalin.service.ACKLVDeviceMsg;
import com.bradalin.service.ACKLVDeviceMsgMarshaller;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACTimerMgr;
import com.bradalin.service.ACTimerTask;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Client for the "zc-timer-task" service. Every method reports its outcome only through the
 * callback and returns right after the first error, so a caller gets exactly one callback per
 * call. Requests run on AsyncTask.THREAD_POOL_EXECUTOR rather than the default serial executor, so
 * they don't wait behind other AsyncTasks in the app.
 */
public class ACTimerManager implements ACTimerMgr {

    /**
     * Its ID is sent with every add and modify request, so the server reads timePoint in this
     * zone.
     */
    private TimeZone timeZone;

    public ACTimerManager() {
        // Captured once, so a later change to the device's default zone does not affect this
        // instance.
        timeZone = TimeZone.getDefault();
    }

    /**
     * A null zone is accepted here, but the add and modify calls call getID() on it while building
     * the request, so they would throw a NullPointerException instead of calling back.
     */
    public ACTimerManager(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Unlike the other add overloads, this one sends the operation type as "taskType" (the enum
     * constant's name()) plus an "intervalCnt" string, and sends no description. On success it
     * returns the task decoded from the reply rather than a bare success.
     */
    @Override
    public void addTask(ACTimerTask.OP_TYPE opType, long deviceId, String intervalCnt, String taskName, String timing, String regulation, final ACDeviceMsg operation, final PayloadCallback<ACTimerTask> callback) {
        if (deviceId <= 0 || timing.length() < 0 || regulation.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        // Login is checked on every call, not once per instance, so logging out between two calls
        // makes the second one fail with NO_LOGIN.
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        if (AC.bindMgr().getDeviceMsgMarshaller() == null) {
            callback.error(new ACException(ACException.MARSHALLER_EMPTY, "marshaller should not be null in production mode"));
            return;
        }
        // The operation name and field keys must match what the timer service reads. Renaming a
        // key changes the request that goes out.
        ACMsg req = ACMsg.getACMsg("");
        req.setName("addTask");
        req.put("deviceId", deviceId);
        req.put("taskType", opType.name());
        req.put("intervalCnt", intervalCnt);
        req.put("timeZone", timeZone.getID());
        req.put("timePoint", timing);
        req.put("timeCycle", regulation);
        req.put("name", taskName);
        req.put("messageCode", operation.getCode());
        try {
            // The device message travels as an opaque octet-stream payload, encoded by whichever
            // marshaller bindMgr holds at the moment of the call.
            req.setPayload(AC.bindMgr().getDeviceMsgMarshaller().marshal(operation), "application/octet-stream");
        } catch (Exception e) {
            callback.error(new ACException(ACException.MARSHAL_ERROR, e));
            return;
        }
        // executeOnExecutor returns at once, so addTask returns before the server answers. finish
        // or error runs later and calls the callback.
        new ACServiceClient("zc-timer-task", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                } else {
                    // The reply itself carries the task fields at its top level, so the whole
                    // ACMsg is decoded. listTasks, by contrast, reads its tasks from a "tasks"
                    // list.
                    callback.success(toTimerTask(resp));
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * name is not checked and may be empty. timePoint, timeCycle and description must be
     * non-empty, and a null among them throws from length() instead of reaching the callback.
     */
    @Override
    public void addTask(long deviceId, String name, String timePoint, String timeCycle, String description, final ACDeviceMsg msg, final VoidCallback callback) {
        // Checks run in this order (parameters, login, marshaller) and all finish before any
        // request is built, so a rejected call never reaches the network.
        if (deviceId <= 0 || timePoint.length() <= 0 || timeCycle.length() <= 0 || description.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        // This overload needs the marshaller bound through bindMgr. The ACKLVDeviceMsg overloads
        // use a static marshaller and skip this check.
        if (AC.bindMgr().getDeviceMsgMarshaller() == null) {
            callback.error(new ACException(ACException.MARSHALLER_EMPTY, "marshaller should not be null in production mode"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        req.setName("addTask");
        req.put("deviceId", deviceId);
        req.put("timeZone", timeZone.getID());
        req.put("timePoint", timePoint);
        req.put("timeCycle", timeCycle);
        req.put("name", name);
        req.put("description", description);
        // The message code is sent as its own field next to the marshalled payload, not only
        // inside it.
        req.put("messageCode", msg.getCode());
        try {
            // Any exception while marshalling becomes MARSHAL_ERROR, and the request is not sent.
            req.setPayload(AC.bindMgr().getDeviceMsgMarshaller().marshal(msg), "application/octet-stream");
        } catch (Exception e) {
            callback.error(new ACException(ACException.MARSHAL_ERROR, e));
            return;
        }
        new ACServiceClient("zc-timer-task", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                // Server-side failures carry their own error code and the "error" string.
                // Transport failures arrive through error() below instead.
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

    /**
     * Builds the same request as the ACDeviceMsg overload. Only the payload encoding differs, so
     * the server gets the same fields whichever message type the caller uses.
     */
    @Override
    public void addTask(long deviceId, String name, String timePoint, String timeCycle, String description, final ACKLVDeviceMsg msg, final VoidCallback callback) {
        if (deviceId <= 0 || timePoint.length() <= 0 || timeCycle.length() <= 0 || description.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        ACMsg req = ACMsg.getACMsg("");
        req.setName("addTask");
        req.put("deviceId", deviceId);
        req.put("timeZone", timeZone.getID());
        req.put("timePoint", timePoint);
        req.put("timeCycle", timeCycle);
        req.put("name", name);
        req.put("description", description);
        req.put("messageCode", msg.getCode());
        try {
            // The static marshaller needs no binding, but a failure here still ends the call with
            // MARSHAL_ERROR before anything is sent.
            req.setPayload(ACKLVDeviceMsgMarshaller.marshal(msg), "application/octet-stream");
        } catch (Exception e) {
            callback.error(new ACException(ACException.MARSHAL_ERROR, e));
            return;
        }
        new ACServiceClient("zc-timer-task", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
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

    /**
     * Beyond addTask's checks, taskId must also be positive. For example, taskId 0 fails with
     * INVALID_PARAMETERS before login is checked. Every schedule field and the payload are sent
     * again, and nothing is read from the stored task first.
     */
    @Override
    public void modifyTask(long deviceId, long taskId, String name, String timePoint, String timeCycle, String description, final ACDeviceMsg msg, final VoidCallback callback) {
        if (deviceId <= 0 || taskId <= 0 || timePoint.length() <= 0 || timeCycle.length() <= 0 || description.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        if (AC.bindMgr().getDeviceMsgMarshaller() == null) {
            callback.error(new ACException(ACException.MARSHALLER_EMPTY, "marshaller should not be null in production mode"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        // The server operation is "modifyTask". Only the added taskId field separates this from
        // the addTask request.
        req.setName("modifyTask");
        req.put("deviceId", deviceId);
        req.put("taskId", taskId);
        req.put("timeZone", timeZone.getID());
        req.put("timePoint", timePoint);
        req.put("timeCycle", timeCycle);
        req.put("name", name);
        req.put("description", description);
        req.put("messageCode", msg.getCode());
        try {
            req.setPayload(AC.bindMgr().getDeviceMsgMarshaller().marshal(msg), "application/octet-stream");
        } catch (Exception e) {
            callback.error(new ACException(ACException.MARSHAL_ERROR, e));
            return;
        }
        new ACServiceClient("zc-timer-task", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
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

    /**
     * Same request as the ACDeviceMsg modifyTask, with the payload encoded by
     * ACKLVDeviceMsgMarshaller. No marshaller check is needed because that marshaller is called
     * statically.
     */
    @Override
    public void modifyTask(long deviceId, long taskId, String name, String timePoint, String timeCycle, String description, final ACKLVDeviceMsg msg, final VoidCallback callback) {
        if (deviceId <= 0 || taskId <= 0 || timePoint.length() <= 0 || timeCycle.length() <= 0 || description.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        req.setName("modifyTask");
        req.put("deviceId", deviceId);
        req.put("taskId", taskId);
        req.put("timeZone", timeZone.getID());
        req.put("timePoint", timePoint);
        req.put("timeCycle", timeCycle);
        req.put("name", name);
        req.put("description", description);
        req.put("messageCode", msg.getCode());
        try {
            req.setPayload(ACKLVDeviceMsgMarshaller.marshal(msg), "application/octet-stream");
        } catch (Exception e) {
            callback.error(new ACException(ACException.MARSHAL_ERROR, e));
            return;
        }
        new ACServiceClient("zc-timer-task", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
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

    /**
     * The server operation is "startTask", not "openTask". No payload is built, so no marshaller
     * check is needed.
     */
    @Override
    public void openTask(long deviceId, long taskId, final VoidCallback callback) {
        if (deviceId <= 0 || taskId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        // Only deviceId and taskId are sent. The schedule stays as stored on the server.
        req.setName("startTask");
        req.put("deviceId", deviceId);
        req.put("taskId", taskId);
        new ACServiceClient("zc-timer-task", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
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

    /**
     * Mirrors openTask but sends the server operation "stopTask". Both IDs must be positive before
     * the login check runs.
     */
    @Override
    public void closeTask(long deviceId, long taskId, final VoidCallback callback) {
        if (deviceId <= 0 || taskId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        req.setName("stopTask");
        req.put("deviceId", deviceId);
        req.put("taskId", taskId);
        new ACServiceClient("zc-timer-task", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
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

    /**
     * Validation matches openTask and closeTask. A non-positive deviceId or taskId is rejected
     * locally, so the service never sees the request.
     */
    @Override
    public void deleteTask(long deviceId, long taskId, final VoidCallback callback) {
        if (deviceId <= 0 || taskId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        // Identified by deviceId and taskId only. No schedule fields or payload are sent.
        req.setName("deleteTask");
        req.put("deviceId", deviceId);
        req.put("taskId", taskId);
        new ACServiceClient("zc-timer-task", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {

            @Override
            public void finish(ACMsg resp) {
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

    /**
     * Only deviceId is validated and sent. The reply is decoded into a list that is never null on
     * success.
     */
    @Override
    public void listTasks(long deviceId, final PayloadCallback<List<ACTimerTask>> callback) {
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        req.setName("listTasks");
        req.put("deviceId", deviceId);
        new ACServiceClient("zc-timer-task", 1, ACConfiguration.getRouterAddr(), req, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                if (resp.isErr()) {
                    callback.error(new ACException(resp.getErrCode(), resp.getString("error")));
                } else {
                    // A response without "tasks" yields an empty list rather than an error.
                    List<ACObject> objects = (List<ACObject>) resp.get("tasks");
                    List<ACTimerTask> timerTasks = new ArrayList<>();
                    if (objects != null) {
                        // Tasks keep the order in which the server listed them.
                        for (ACObject object : objects) {
                            timerTasks.add(toTimerTask(object));
                        }
                    }
                    callback.success(timerTasks);
                }
            }

            @Override
            public void error(ACException e) {
                callback.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads a task as the timer service gives it, in listTasks and in the reply to addTask.
     */
    private static ACTimerTask toTimerTask(ACObject object) {
        long taskId = object.getLong("taskId");
        // For tasks created through the OP_TYPE overload, this is the string that was sent as
        // opType.name().
        String taskType = object.getString("taskType");
        long userId = object.getLong("userId");
        String nickName = object.getString("nickName");
        String name = object.getString("name");
        String description = object.getString("description");
        String timeZone = object.getString("timeZone");
        String timePoint = object.getString("timePoint");
        String timeCycle = object.getString("timeCycle");
        // createTime and modifyTime are kept as the strings the server
        // returned and are not parsed here.
        String createTime = object.getString("createTime");
        String modifyTime = object.getString("modifyTime");
        // Read as a long and narrowed to int for ACTimerTask. A value beyond
        // int range would wrap, for example 2147483648 becomes -2147483648.
        long status = object.getLong("status");
        // Arguments are positional, and several neighbours are Strings. Swapping two of them, such
        // as timePoint and timeCycle, would still compile but would put the values in the wrong
        // fields.
        return new ACTimerTask(taskId, taskType, userId, nickName, name, description, timeZone, timePoint, timeCycle, createTime, modifyTime, (int)status);
    }
}
