/*
 * An immutable record of one device timer task, with plain getters. All times, the zone and the
 * cycle are kept as text exactly as given, with no parsing or checks.
 */
package com.bradalin.service;

/**
 * A timer task of a device, as the timer service keeps it.
 */
public class ACTimerTask {
    /**
     * The kind of a task: run at scheduled times, or at an interval.
     */
    public enum OP_TYPE {
        /**
         * Plain constants; nothing in this class links them to the taskType string.
         */
        SCHEDULED, INTERVAL
    }

    private final long taskId;
    private final String taskType;
    private final long userId;
    private final String nickName;
    private final String name;
    private final String description;
    private final String timeZone;
    private final String timePoint;
    private final String timeCycle;
    /**
     * Creation and change times are strings, so they compare as text, not as points in time.
     */
    private final String createTime;
    private final String modifyTime;
    /**
     * An integer code kept as given; its values are not checked here.
     */
    private final int status;

    /**
     * Arguments are stored in the order the fields are declared; several Strings sit next to each
     * other, so swapping two of them still compiles without any error.
     */
    public ACTimerTask(long taskId, String taskType, long userId, String nickName, String name, String description,
                       String timeZone, String timePoint, String timeCycle, String createTime, String modifyTime, int status) {
        this.taskId = taskId;
        this.taskType = taskType;
        this.userId = userId;
        this.nickName = nickName;
        this.name = name;
        this.description = description;
        this.timeZone = timeZone;
        this.timePoint = timePoint;
        this.timeCycle = timeCycle;
        this.createTime = createTime;
        this.modifyTime = modifyTime;
        this.status = status;
    }

    public long getTaskId() {
        return taskId;
    }

    public String getTaskType() {
        return taskType;
    }

    public long getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getTimePoint() {
        return timePoint;
    }

    public String getTimeCycle() {
        return timeCycle;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public int getStatus() {
        return status;
    }
}
