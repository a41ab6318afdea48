package com.dalralin.backup.server.om.uuid;

import java.io.Serializable;

/**
 * Immutable 128-bit identifier of the persisted entities. Its text form is the one of
 * {@link java.util.UUID}, so {@link #toString()} and {@link #fromString(String)} round trip.
 * It is mapped as a single column by {@link UUIDType}.
 */
public final class UUID implements Serializable, Comparable<UUID> {
    private static final long serialVersionUID = 1L;

    private final long mostSigBits;
    private final long leastSigBits;

    public UUID(long mostSigBits, long leastSigBits) {
        this.mostSigBits = mostSigBits;
        this.leastSigBits = leastSigBits;
    }

    /** @return a new random (version 4) id */
    public static UUID randomUUID() {
        java.util.UUID u = java.util.UUID.randomUUID();
        return new UUID(u.getMostSignificantBits(), u.getLeastSignificantBits());
    }

    /**
     * Parses the text form.
     * @return the id, or null for a null or blank string
     * @throws UUIDFormatException if the text is not a UUID
     */
    public static UUID fromString(String s) {
        if (s == null || s.trim().length() == 0) {
            return null;
        }
        String t = s.trim();
        if (t.length() != 36) {
            throw new UUIDFormatException(s);
        }
        try {
            java.util.UUID u = java.util.UUID.fromString(t);
            return new UUID(u.getMostSignificantBits(), u.getLeastSignificantBits());
        } catch (IllegalArgumentException e) {
            throw new UUIDFormatException(s);
        }
    }

    public long getMostSignificantBits() {
        return mostSigBits;
    }

    public long getLeastSignificantBits() {
        return leastSigBits;
    }

    @Override
    public String toString() {
        return new java.util.UUID(mostSigBits, leastSigBits).toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UUID)) {
            return false;
        }
        UUID other = (UUID) o;
        return mostSigBits == other.mostSigBits && leastSigBits == other.leastSigBits;
    }

    @Override
    public int hashCode() {
        long x = mostSigBits ^ leastSigBits;
        return (int) (x >> 32) ^ (int) x;
    }

    @Override
    public int compareTo(UUID o) {
        int c = Long.compare(mostSigBits, o.mostSigBits);
        return c != 0 ? c : Long.compare(leastSigBits, o.leastSigBits);
    }
}
