/*
 * Collects, for one device in one backup run, stage timestamps, block counters and a Throughput,
 * and derives from them the progress, rates and times the pages show. The backup task calls the
 * package-private stage methods in order: startDevice, startSnapshot, startExcludes,
 * startTransfer, then addBlock for each block read with sample between calls, then endTransfer,
 * and finally end with the final state. end closes whatever stage is still open. The getters only
 * read these fields, so they can be called at any point, and a zero timestamp means that stage was
 * not reached.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.blockstore.BlockStore;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.FileSystemProperties;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership.BackupType;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;

import java.io.Serializable;

/**
 * What happened in the backup of one device: its stages (snapshot, excludes, transfer) and their times, the
 * blocks read (processed) out of those to read, the new blocks stored (deltas) and their bytes, and the
 * throughput. Blocks are those of the disk safe's block store; the device copy shown carries that block size.
 */
public class DataProtectionPolicyDeviceStats implements Serializable {

    static final long serialVersionUID = 1L;

    private final Device device;
    /**
     * Stays WAITING through startDevice; only startSnapshot moves it on.
     */
    private DataProtectionPolicyDeviceState state = DataProtectionPolicyDeviceState.WAITING;
    private BackupType backupType;
    private long deviceStart;
    private long deviceEnd;
    private long snapshotStart;
    private long snapshotEnd;
    private long excludesStart;
    private long excludesEnd;
    private long blocksToProcess;
    private long blocksProcessed;
    private long newBlocks;
    private long newUnCompressedBytes;
    private long storedBytes;
    private final Throughput transfer = new Throughput();

    public DataProtectionPolicyDeviceStats(Device storedDevice) {
        // The block-scaled properties below are set on the object copy() returns, not on
        // storedDevice.
        this.device = storedDevice.copy();
        FileSystemProperties fsp = storedDevice.getLastFileSystemProperties();
        if (fsp != null) {
            // The scale is how many file system blocks make one block store block. For example,
            // with a store block 8 times the file system block, 8000 file system blocks become
            // 1000. Integer division truncates, and when the file system block is larger than the
            // store block the quotient 0 is raised to 1, which leaves the counts unchanged.
            long scale = Math.max(1, BlockStore.BLOCK_SIZE / Math.max(1, fsp.getBlockSize()));
            FileSystemProperties blocks = new FileSystemProperties();
            blocks.setBlockSize((long) BlockStore.BLOCK_SIZE);
            blocks.setNumberOfBlocks(fsp.getNumberOfBlocks() / scale);
            blocks.setAllocatedBlocks(fsp.getAllocatedBlocks() / scale);
            blocks.setFreeBlocks(fsp.getFreeBlocks() / scale);
            blocks.setMountPoints(fsp.getMountPointsList());
            device.setLastFileSystemProperties(blocks);
        }
    }

    private static Long elapsed(long start, long end, TaskExecutionContext ctx) {
        // A stage never started reads 0, and a closed stage gives its length. An open stage runs
        // to the run's completion time once the context has one, so it stops growing after the run
        // ends; otherwise it runs to now.
        if (start == 0) {
            return 0L;
        }
        if (end > 0) {
            return end - start;
        }
        if (ctx != null && ctx.getCompletionTime() != null) {
            return Math.max(0, ctx.getCompletionTime().getTime() - start);
        }
        return System.currentTimeMillis() - start;
    }

    // ----- stages, as the backup task moves on

    void startDevice(BackupType backupType) {
        this.backupType = backupType;
        deviceStart = System.currentTimeMillis();
    }

    void startSnapshot() {
        state = DataProtectionPolicyDeviceState.SNAPSHOT;
        snapshotStart = System.currentTimeMillis();
    }

    void startExcludes() {
        snapshotEnd = System.currentTimeMillis();
        state = DataProtectionPolicyDeviceState.EXCLUDES;
        // The excludes stage starts at the same instant the snapshot ends, so the two times leave
        // no gap.
        excludesStart = snapshotEnd;
    }

    void startTransfer(long blocksToProcess) {
        excludesEnd = System.currentTimeMillis();
        state = DataProtectionPolicyDeviceState.TRANSFER;
        this.blocksToProcess = blocksToProcess;
        transfer.start();
    }

    /** Counts a block read; stored is the bytes written for it, or -1 when it was already in the disk safe. */
    void addBlock(int length, long stored) {
        blocksProcessed++;
        transfer.add(length, 1);
        // Blocks already in the disk safe still count as read and toward the transfer rate, but
        // only new ones add to the delta counts and bytes.
        if (stored >= 0) {
            newBlocks++;
            newUnCompressedBytes += length;
            storedBytes += stored;
        }
    }

    void sample() {
        if (transfer.isStarted() && !transfer.isEnded()) {
            transfer.sample();
        }
    }

    void endTransfer() {
        transfer.end();
        state = DataProtectionPolicyDeviceState.TRANSFER_ENDED;
    }

    void end(DataProtectionPolicyDeviceState endState) {
        long now = System.currentTimeMillis();
        // Each stage that was begun but not closed is closed at the same instant. A device that
        // ends early, for example in ERROR during the snapshot, therefore still shows finite stage
        // times.
        if (snapshotStart > 0 && snapshotEnd == 0) {
            snapshotEnd = now;
        }
        if (excludesStart > 0 && excludesEnd == 0) {
            excludesEnd = now;
        }
        if (transfer.isStarted() && !transfer.isEnded()) {
            transfer.end();
        }
        // A device that never started keeps deviceEnd at 0, so its elapsed time stays 0.
        if (deviceStart > 0) {
            deviceEnd = now;
        }
        state = endState;
    }

    // ----- what the pages show

    public Device getDevice() {
        return device;
    }

    public DataProtectionPolicyDeviceState getState() {
        return state;
    }

    public BackupType getBackupType() {
        return backupType;
    }

    public boolean isRunning() {
        return state == DataProtectionPolicyDeviceState.SNAPSHOT || state == DataProtectionPolicyDeviceState.EXCLUDES
                || state == DataProtectionPolicyDeviceState.TRANSFER
                || state == DataProtectionPolicyDeviceState.TRANSFER_ENDED;
    }

    /** True once the backup of the device began (there are stages to show). */
    public boolean isHasDetails() {
        return backupType != null;
    }

    public boolean isHasStartedSnapshot() {
        return snapshotStart > 0;
    }

    public boolean isHasFinishedSnapshot() {
        return snapshotEnd > 0;
    }

    public boolean isHasStartedExcludes() {
        return excludesStart > 0;
    }

    public boolean isHasFinishedExcludes() {
        return excludesEnd > 0;
    }

    public boolean isHasPerfCountingStarted() {
        return transfer.isStarted();
    }

    public boolean isPerfCountingComplete() {
        return transfer.isEnded();
    }

    public boolean isProgressAvailable() {
        return blocksToProcess > 0 || state == DataProtectionPolicyDeviceState.FINISHED;
    }

    public double getProgressPercent() {
        // With no block count, only FINISHED reads as complete. Otherwise 250 of 1000 blocks gives
        // 0.25, and the cap keeps a count above the estimate at 1.0.
        return blocksToProcess <= 0 ? (state == DataProtectionPolicyDeviceState.FINISHED ? 1.0 : 0.0)
                : Math.min(1.0, (double) blocksProcessed / blocksToProcess);
    }

    public int getProgress() {
        // For example, 0.255 gives 25.5, which rounds to 26.
        return (int) Math.round(getProgressPercent() * 100);
    }

    public Long getProgressBlocksPerSecond() {
        return transfer.isStarted() ? transfer.getUnitsPerSecond() : null;
    }

    public Long getEstimatedTimeRemainingMilis() {
        long left = blocksToProcess - blocksProcessed;
        // With no block read yet there is no rate to extrapolate, so this reads 0; it also reads 0
        // once all blocks are read.
        if (left <= 0 || blocksProcessed == 0) {
            return 0L;
        }
        // Scales the transfer time so far by the ratio of blocks left to blocks done; 60,000 ms
        // for 250 blocks with 750 left gives 180,000 ms.
        return transfer.getElapsedMillis() * left / blocksProcessed;
    }

    public Long getProgressTotalBlocksToProcess() {
        return blocksToProcess;
    }

    public Long getProgressTotalBlocksProcessed() {
        return blocksProcessed;
    }

    /** New blocks stored (the deltas). */
    public Long getTotalBlocks() {
        return newBlocks;
    }

    /** Bytes of the new blocks before compression. */
    public Long getTotalUnCompressedBytes() {
        return newUnCompressedBytes;
    }

    /** Bytes of the new blocks as stored (compressed). */
    public Long getTotalBytes() {
        return storedBytes;
    }

    public Double getCompressionRatio() {
        // With nothing stored the ratio reads 1.0 instead of dividing by zero; 4096 bytes stored
        // as 1024 gives 4.0.
        return storedBytes == 0 ? 1.0 : (double) newUnCompressedBytes / storedBytes;
    }

    public Long getTotalBytesPerSecond() {
        return transfer.getBytesPerSecond();
    }

    public Long getTotalBlocksPerSecond() {
        return transfer.getUnitsPerSecond();
    }

    public Long getLastPeriodBytesPerSecond() {
        return transfer.getLastPeriodBytesPerSecond();
    }

    public Long getLastPeriodBlocksPerSecond() {
        return transfer.getLastPeriodUnitsPerSecond();
    }

    public Long getMaxBytesPerSecond() {
        return transfer.getMaxBytesPerSecond();
    }

    public Long getMaxBlocksPerSecond() {
        return transfer.getMaxUnitsPerSecond();
    }

    public Long getMinBytesPerSecond() {
        return transfer.getMinBytesPerSecond();
    }

    public Long getMinBlocksPerSecond() {
        return transfer.getMinUnitsPerSecond();
    }

    public Long getTimeElapsedForDeviceMilis(TaskExecutionContext ctx) {
        return elapsed(deviceStart, deviceEnd, ctx);
    }

    /** Time spent in the transfer. */
    public Long getTotalTimeMilis() {
        return transfer.getElapsedMillis();
    }

    public Long getTimeElapsedForSnapshotMilis(TaskExecutionContext ctx) {
        return elapsed(snapshotStart, snapshotEnd, ctx);
    }

    public Long getTimeElapsedForExcludesMilis(TaskExecutionContext ctx) {
        return elapsed(excludesStart, excludesEnd, ctx);
    }
}
