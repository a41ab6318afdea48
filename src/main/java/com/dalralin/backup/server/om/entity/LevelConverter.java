/*
 * Converts java.util.logging levels to and from their names for a string column, passing null
 * through in both directions; Level.parse rejects unknown names with IllegalArgumentException.
 */
package com.dalralin.backup.server.om.entity;

import java.util.logging.Level;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Stores a log level as its name.
 */
@Converter
public class LevelConverter implements AttributeConverter<Level, String> {

    @Override
    public String convertToDatabaseColumn(Level level) {
        return level == null ? null : level.getName();
    }

    @Override
    public Level convertToEntityAttribute(String name) {
        return name == null ? null : Level.parse(name);
    }
}
