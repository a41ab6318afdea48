/*
 * Stores a Task subclass as its fully qualified name and loads it back through Task's class loader
 * without running its static initializers. An unknown name raises IllegalStateException, and a
 * class that is not a Task fails in asSubclass with ClassCastException. Renaming or moving a task
 * class therefore makes rows holding the old name unreadable.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.task.Task;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Stores a task class as its class name.
 */
@Converter
public class TaskClassConverter implements AttributeConverter<Class<? extends Task>, String> {

    @Override
    public String convertToDatabaseColumn(Class<? extends Task> cls) {
        return cls == null ? null : cls.getName();
    }

    @Override
    public Class<? extends Task> convertToEntityAttribute(String name) {
        if (name == null) {
            return null;
        }
        try {
            return Class.forName(name, false, Task.class.getClassLoader()).asSubclass(Task.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("unknown task class " + name, e);
        }
    }
}
