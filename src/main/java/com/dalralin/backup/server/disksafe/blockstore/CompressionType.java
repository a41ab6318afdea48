package com.dalralin.backup.server.disksafe.blockstore;

/**
 * How the blocks of a disk safe are compressed (java.util.zip for ZLIB).
 */
public enum CompressionType {
    NONE,
    ZLIB
}
