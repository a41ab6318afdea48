package com.dalralin.backup.server.om.task;

/**
 * How often a scheduled task runs; the declaration order is the order shown in the UI.
 */
public enum FrequencyType {
    NOW,
    MINUTELY,
    HOURLY,
    DAILY,
    WEEKLY,
    MONTHLY,
    YEARLY
}
