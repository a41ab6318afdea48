/*
 * Stores each UUID as its 36-character text in one VARCHAR column, reading it back through
 * UUID.fromString and writing it through toString. UUID is immutable, so the caching and copy
 * hooks hand back the same object rather than copying it.
 */
package com.dalralin.backup.server.om.uuid;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

/**
 * Hibernate mapping of {@link UUID} to one VARCHAR column (its text form). It is registered for the
 * UUID class by {@link com.dalralin.backup.server.om.EntityManagerFacade#open}, so ids and references
 * need no annotation.
 */
public class UUIDType implements UserType {

    @Override
    public int[] sqlTypes() {
        return new int[] { Types.VARCHAR };
    }

    @Override
    public Class<?> returnedClass() {
        return UUID.class;
    }

    @Override
    public boolean equals(Object x, Object y) {
        return x == null ? y == null : x.equals(y);
    }

    @Override
    public int hashCode(Object x) {
        return x.hashCode();
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner)
            throws SQLException {
        String s = rs.getString(names[0]);
        // A SQL NULL gives null, and so does blank text; text that is not a UUID makes fromString
        // throw UUIDFormatException.
        return s == null ? null : UUID.fromString(s);
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
            throws SQLException {
        if (value == null) {
            st.setNull(index, Types.VARCHAR);
        } else {
            st.setString(index, value.toString());
        }
    }

    @Override
    public Object deepCopy(Object value) {
        // UUID has only final fields, so Hibernate can share one instance between the entity and
        // its snapshot, which matches isMutable returning false.
        return value;
    }

    @Override
    public boolean isMutable() {
        return false;
    }

    @Override
    public Serializable disassemble(Object value) {
        // UUID implements Serializable, so the value itself can go into the cache as it is.
        return (Serializable) value;
    }

    @Override
    public Object assemble(Serializable cached, Object owner) {
        return cached;
    }

    @Override
    public Object replace(Object original, Object target, Object owner) {
        return original;
    }
}
