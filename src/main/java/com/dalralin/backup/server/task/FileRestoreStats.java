/*
 * Records one file restore: an optional estimate stage with its start and end times, counts of
 * objects restored and failed, and a Throughput fed with the bytes written. The restore task calls
 * the package-private methods in order: startEstimate and endEstimate, then startTransfer,
 * addBytes, addObject and sample, then endTransfer. The pages read the getters.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.entity.TaskExecutionContext;

import java.io.Serializable;

/**
 * What a file restore did: the estimate (when asked for), the objects restored and failed, the bytes written
 * and the throughput.
 */
public class FileRestoreStats implements Serializable {

    static final long serialVersionUID = 1L;

    /**
     * Both estimate fields stay null until endEstimate, which is how the getters tell that no
     * estimate was made.
     */
    private Long estimatedRestoreSize;
    private Long estimatedObjectCount;
    private Long totalSuccessfulObjectCount = 0L;
    private Long totalFailedObjectCount = 0L;
    private long estimateStart;
    private long estimateEnd;
    private final Throughput transfer = new Throughput();

    public FileRestoreStats() {
    }

    void startEstimate() {
        estimateStart = System.currentTimeMillis();
    }

    void endEstimate(long size, long objectCount) {
        estimateEnd = System.currentTimeMillis();
        estimatedRestoreSize = size;
        estimatedObjectCount = objectCount;
    }

    void startTransfer() {
        transfer.start();
    }

    void endTransfer() {
        // Guarded so that a repeated call neither resamples nor moves the end time.
        if (transfer.isStarted() && !transfer.isEnded()) {
            transfer.end();
        }
    }

    void addBytes(long bytes) {
        // Objects are counted in addObject, not as throughput units, so the unit rates of transfer
        // stay 0 here.
        transfer.add(bytes, 0);
    }

    void addObject(boolean successful) {
        if (successful) {
            totalSuccessfulObjectCount++;
        } else {
            totalFailedObjectCount++;
        }
    }

    void sample() {
        if (transfer.isStarted() && !transfer.isEnded()) {
            transfer.sample();
        }
    }

    /** Bytes of the restore estimated beforehand, or null when not estimated. */
    public Long getEstimatedRestoreSize() {
        return estimatedRestoreSize;
    }

    public Long getEstimatedObjectCount() {
        return estimatedObjectCount;
    }

    public Long getTotalSuccessfulObjectCount() {
        return totalSuccessfulObjectCount;
    }

    public Long getTotalFailedObjectCount() {
        return totalFailedObjectCount;
    }

    public long getTotalBytes() {
        return transfer.getBytes();
    }

    public boolean canEstimateBytesProgress() {
        // A progress fraction needs a positive estimate to divide by, so a null or 0 estimate
        // reports false.
        return estimatedRestoreSize != null && estimatedRestoreSize > 0;
    }

    public long getLastPeriodBytesPerSecond() {
        return transfer.getLastPeriodBytesPerSecond();
    }

    /** The current throughput (the rate of the last period), as getLastPeriodBytesPerSecond. */
    public long getLastPeriodBytes() {
        return transfer.getLastPeriodBytesPerSecond();
    }

    public long getTotalBytesPerSecond() {
        return transfer.getBytesPerSecond();
    }

    public long getMinBytesPerSecond() {
        return transfer.getMinBytesPerSecond();
    }

    public long getMaxBytesPerSecond() {
        return transfer.getMaxBytesPerSecond();
    }

    public Long getTimeElapsedForEstimateMillis(TaskExecutionContext ctx) {
        if (estimateStart == 0) {
            return 0L;
        }
        // Runs to now while the estimate is open; ctx is not used.
        return (estimateEnd > 0 ? estimateEnd : System.currentTimeMillis()) - estimateStart;
    }

    public Long getTimeElapsedForTransferMillis(TaskExecutionContext ctx) {
        // ctx is not used; the time comes from transfer alone and is 0 before startTransfer.
        return transfer.getElapsedMillis();
    }
}
