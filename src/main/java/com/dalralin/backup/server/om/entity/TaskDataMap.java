package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A copy of the data of a task instance or run, key to value.
 */
public class TaskDataMap extends HashMap<String, Serializable> {
    private static final long serialVersionUID = 1L;

    public Serializable getSerializable(String key) {
        return get(key);
    }
}
