package com.dalralin.backup.server.disksafe.blockstore;

/**
 * How the blocks of a disk safe are encrypted. Only NONE is supported.
 */
public enum EncryptionType {
    NONE
}
