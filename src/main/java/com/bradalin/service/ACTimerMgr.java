package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;

import java.util.List;

/**
 * Timer manager, allowing developers to create/modify/open/close/delete/list tasks.
 */
public interface ACTimerMgr {
    /**
     * add a scheduled/interval task with data point operations
     * @param opType           the type of the task
     * @param deviceId         device id
     * @param intervalCnt      interval of task execution
     * @param taskName         task name
     * @param timing           timing of task execution
     * @param regulation       regulation of task execution
     * @param operation        operation of the task
     * @param payloadCallback  a callback which will be called on success and failure
     */
    void addTask(ACTimerTask.OP_TYPE opType, long deviceId, String intervalCnt, String taskName, String timing,
                 String regulation, ACDeviceMsg operation, PayloadCallback<ACTimerTask> payloadCallback);

    /**
     * add a timer task with a device message, marshalled by the marshaller bound through bindMgr
     * @param deviceId         device id
     * @param name             task name
     * @param timePoint        timing of task execution
     * @param timeCycle        regulation of task execution
     * @param description      task description
     * @param operation        operation of the task
     * @param voidCallback     a callback which will be called on success and failure
     */
    void addTask(long deviceId, String name, String timePoint, String timeCycle, String description,
                 ACDeviceMsg operation, VoidCallback voidCallback);

    /**
     * add a timer task with a key/value device message
     * @param deviceId         device id
     * @param name             task name
     * @param timePoint        timing of task execution
     * @param timeCycle        regulation of task execution
     * @param description      task description
     * @param operation        operation of the task
     * @param voidCallback     a callback which will be called on success and failure
     */
    void addTask(long deviceId, String name, String timePoint, String timeCycle, String description,
                 ACKLVDeviceMsg operation, VoidCallback voidCallback);

    /**
     * modify a scheduled/interval task with data point operations
     * @param deviceId         device id
     * @param taskId           the id of the task to be modified
     * @param name             task name
     * @param timePoint        timing of task execution
     * @param timeCycle        regulation of task execution
     * @param description      task description
     * @param operation        operation of the task
     * @param voidCallback     a callback which will be called on success and failure
     */
    void modifyTask(long deviceId, long taskId, String name, String timePoint, String timeCycle,
                    String description, ACDeviceMsg operation, VoidCallback voidCallback);

    /**
     * modify a timer task with a key/value device message
     * @param deviceId         device id
     * @param taskId           the id of the task to be modified
     * @param name             task name
     * @param timePoint        timing of task execution
     * @param timeCycle        regulation of task execution
     * @param description      task description
     * @param operation        operation of the task
     * @param voidCallback     a callback which will be called on success and failure
     */
    void modifyTask(long deviceId, long taskId, String name, String timePoint, String timeCycle,
                    String description, ACKLVDeviceMsg operation, VoidCallback voidCallback);

    /**
     * Open the task with the specified task id
     * @param deviceId  device id to which this task belongs
     * @param taskId    task id
     * @param voidCallback     a callback which will be called on success and failure
     */
    void openTask(long deviceId, long taskId, VoidCallback voidCallback);

    /**
     * Close the task with the specified task id
     * @param deviceId  device id to which this task belongs
     * @param taskId    task id
     * @param voidCallback     a callback which will be called on success and failure
     */
    void closeTask(long deviceId, long taskId, VoidCallback voidCallback);

    /**
     * Delete the task with the specified task id
     * @param deviceId  device id to which this task belongs
     * @param taskId    task id
     * @param voidCallback     a callback which will be called on success and failure
     */
    void deleteTask(long deviceId, long taskId, VoidCallback voidCallback);

    /**
     * List all the timer tasks of a device
     * @param deviceId        device id
     * @param payloadCallback a callback which will be called on success and failure
     */
    void listTasks(long deviceId, PayloadCallback<List<ACTimerTask>> payloadCallback);
}
