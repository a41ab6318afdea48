/*
 * Keeps running totals of bytes and units with the start and end times. Each sample closes a
 * measuring period: it turns the bytes and units since the last sample into per-second rates and
 * folds them into the minimum and maximum. add calls sample by itself once a second has passed,
 * and end samples once more before stamping the end, so the last partial period counts. Before the
 * first sample, the minimum and maximum read as the overall average.
 */
package com.dalralin.backup.server.task;

import java.io.Serializable;

/**
 * Measures a transfer: totals since its start, and the rate of the last period with its minimum and maximum.
 * Call sample() about once a second while the transfer runs.
 */
public class Throughput implements Serializable {

    static final long serialVersionUID = 1L;

    private long startMillis;
    private long endMillis;
    private long bytes;
    private long units;
    private long lastSampleMillis;
    private long lastSampleBytes;
    private long lastSampleUnits;
    private long lastPeriodBytes;
    private long lastPeriodBytesPerSecond;
    private long lastPeriodUnitsPerSecond;
    private Long minBytesPerSecond;
    private Long maxBytesPerSecond;
    private Long minUnitsPerSecond;
    private Long maxUnitsPerSecond;

    public void start() {
        startMillis = System.currentTimeMillis();
        // The first period is measured from the start.
        lastSampleMillis = startMillis;
    }

    public void end() {
        // Closes the last partial period before endMillis is set, so its rate is kept.
        sample();
        endMillis = System.currentTimeMillis();
    }

    public boolean isStarted() {
        return startMillis > 0;
    }

    public boolean isEnded() {
        return endMillis > 0;
    }

    /** Counts bytes and units (blocks, pages or objects) moved. */
    public void add(long moreBytes, long moreUnits) {
        bytes += moreBytes;
        units += moreUnits;
        // The check runs only when something is added, so a stalled transfer needs sample() to be
        // called from outside to record its low rate.
        if (System.currentTimeMillis() - lastSampleMillis >= 1000) {
            sample();
        }
    }

    /** Closes a measuring period. */
    public void sample() {
        long now = System.currentTimeMillis();
        long millis = now - lastSampleMillis;
        // Zero elapsed time would divide by zero, and before start there is no period to close.
        if (millis <= 0 || startMillis == 0) {
            return;
        }
        lastPeriodBytes = bytes - lastSampleBytes;
        // For example, 3,000,000 bytes over 1500 ms gives 2,000,000 bytes per second; integer
        // division truncates.
        lastPeriodBytesPerSecond = lastPeriodBytes * 1000 / millis;
        lastPeriodUnitsPerSecond = (units - lastSampleUnits) * 1000 / millis;
        minBytesPerSecond = minBytesPerSecond == null ? lastPeriodBytesPerSecond
                : Math.min(minBytesPerSecond, lastPeriodBytesPerSecond);
        maxBytesPerSecond = maxBytesPerSecond == null ? lastPeriodBytesPerSecond
                : Math.max(maxBytesPerSecond, lastPeriodBytesPerSecond);
        minUnitsPerSecond = minUnitsPerSecond == null ? lastPeriodUnitsPerSecond
                : Math.min(minUnitsPerSecond, lastPeriodUnitsPerSecond);
        maxUnitsPerSecond = maxUnitsPerSecond == null ? lastPeriodUnitsPerSecond
                : Math.max(maxUnitsPerSecond, lastPeriodUnitsPerSecond);
        // The new baseline makes the next period count only what came after this sample.
        lastSampleMillis = now;
        lastSampleBytes = bytes;
        lastSampleUnits = units;
    }

    /** Milliseconds from start to end (or now), 0 before the start. */
    public long getElapsedMillis() {
        if (startMillis == 0) {
            return 0;
        }
        return (endMillis > 0 ? endMillis : System.currentTimeMillis()) - startMillis;
    }

    public long getBytes() {
        return bytes;
    }

    public long getUnits() {
        return units;
    }

    public long getBytesPerSecond() {
        long millis = getElapsedMillis();
        // With no time elapsed, the raw total is returned instead of dividing by zero.
        return millis <= 0 ? bytes : bytes * 1000 / millis;
    }

    public long getUnitsPerSecond() {
        long millis = getElapsedMillis();
        return millis <= 0 ? units : units * 1000 / millis;
    }

    public long getLastPeriodBytes() {
        return lastPeriodBytes;
    }

    public long getLastPeriodBytesPerSecond() {
        return lastPeriodBytesPerSecond;
    }

    public long getLastPeriodUnitsPerSecond() {
        return lastPeriodUnitsPerSecond;
    }

    public long getMinBytesPerSecond() {
        return minBytesPerSecond == null ? getBytesPerSecond() : minBytesPerSecond;
    }

    public long getMaxBytesPerSecond() {
        return maxBytesPerSecond == null ? getBytesPerSecond() : maxBytesPerSecond;
    }

    public long getMinUnitsPerSecond() {
        return minUnitsPerSecond == null ? getUnitsPerSecond() : minUnitsPerSecond;
    }

    public long getMaxUnitsPerSecond() {
        return maxUnitsPerSecond == null ? getUnitsPerSecond() : maxUnitsPerSecond;
    }
}
