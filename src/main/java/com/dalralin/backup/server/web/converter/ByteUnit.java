package com.dalralin.backup.server.web.converter;

/**
 * Binary byte units, as offered in the quota and size unit comboboxes.
 */
public enum ByteUnit {
    BYTES("B", 1L),
    KILOBYTES("KB", 1L << 10),
    MEGABYTES("MB", 1L << 20),
    GIGABYTES("GB", 1L << 30),
    TERABYTES("TB", 1L << 40),
    PETABYTES("PB", 1L << 50);

    private final String label;
    private final Long numberOfBytes;

    private ByteUnit(String label, Long numberOfBytes) {
        this.label = label;
        this.numberOfBytes = numberOfBytes;
    }

    public String getLabel() {
        return label;
    }

    public Long getNumberOfBytes() {
        return numberOfBytes;
    }

    /**
     * @return the unit with this label ("KB") or name ("KILOBYTES"), any case
     */
    public static ByteUnit fromLabel(String label) {
        for (ByteUnit unit : values()) {
            if (unit.label.equalsIgnoreCase(label) || unit.name().equalsIgnoreCase(label)) {
                return unit;
            }
        }
        throw new IllegalArgumentException("unknown byte unit: " + label);
    }

    @Override
    public String toString() {
        return label;
    }
}
