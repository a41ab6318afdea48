/*
 * Carries five size counters of a disk safe, all 0 when built empty. The page getters return the
 * block counters under a second name, so the page and block views always agree.
 */
package com.dalralin.backup.server.disksafe.metadata;

import java.io.Serializable;

/**
 * Sizes of a disk safe: the whole folder, its blocks (pages), and the blocks no recovery point uses any more
 * (free pages, reclaimed by a vacuum).
 */
public class DiskSafeSizeStats implements Serializable {

    static final long serialVersionUID = 1L;

    private Long bytesOnDisk = 0L;
    private Long blockBytesInDiskSafe = 0L;
    private Long blocksInDiskSafe = 0L;
    private Long totalFreePages = 0L;
    private Long totalFreePagesBytes = 0L;

    public DiskSafeSizeStats() {
    }

    /**
     * Mind the argument order: blocks comes before blockBytes, unlike the field order, so swapping
     * them mixes a count with a byte size without any error.
     */
    public DiskSafeSizeStats(long bytesOnDisk, long blocks, long blockBytes, long freeBlocks, long freeBlockBytes) {
        this.bytesOnDisk = bytesOnDisk;
        this.blocksInDiskSafe = blocks;
        this.blockBytesInDiskSafe = blockBytes;
        this.totalFreePages = freeBlocks;
        this.totalFreePagesBytes = freeBlockBytes;
    }

    public Long getBytesOnDisk() {
        return bytesOnDisk;
    }

    public Long getBlockBytesInDiskSafe() {
        return blockBytesInDiskSafe;
    }

    public Long getBlocksInDiskSafe() {
        return blocksInDiskSafe;
    }

    public Long getTotalFreePages() {
        return totalFreePages;
    }

    public Long getTotalFreePagesBytes() {
        return totalFreePagesBytes;
    }

    /**
     * Same value as getBlocksInDiskSafe: a page here is a stored block, so a caller asking for
     * pages gets the block count.
     */
    public Long getTotalPageCount() {
        return blocksInDiskSafe;
    }

    public Long getTotalPageBytes() {
        return blockBytesInDiskSafe;
    }
}
