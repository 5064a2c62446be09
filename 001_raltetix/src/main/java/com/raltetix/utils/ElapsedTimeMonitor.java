package com.raltetix.utils;

import java.util.concurrent.TimeUnit;

/**
 * Measures the elapsed execution time of any part of the code.
 *
 * The code to measure can be executed repeatedly, so both single runs and loop cycles can be measured:
 *
 *    ElapsedTimeMonitor etm = new ElapsedTimeMonitor();
 *    etm.setTimeUnit(TimeUnit.MICROSECONDS);
 *    etm.startMeasuring();
 *    // Code to measure goes here.
 *    etm.stopMeasuring();
 *
 * A time unit must be set with setTimeUnit() before any time value is read.
 */
public class ElapsedTimeMonitor
{
    private long cumulativeTime_ = 0;
    private int samplesNumber_ = 0;
    /**
     * -1 marks "no sample yet" for max and min, and getters called before any sample convert that
     * -1.
     */
    private long maxTime_ = -1;
    private long minTime_ = -1;
    private long startTime_;
    boolean measuring_ = false;
    private TimeUnit timeUnit_;

    /**
     * Starts a measurement. It shall be followed by a corresponding stopMeasuring().
     */
    public void startMeasuring()
    {
        // Calling this again before stopMeasuring restarts the interval; only one measurement can
        // be open at a time.
        startTime_ = System.nanoTime();
        measuring_ = true;
    }

    /**
     * Ends a measurement. It is silently ignored if there is no corresponding started measurement.
     */
    public void stopMeasuring()
    {
        if (measuring_)
        {
            long elapsed = System.nanoTime() - startTime_;
            cumulativeTime_ += elapsed;
            ++samplesNumber_;
            maxTime_ = Math.max(maxTime_, elapsed);
            // A non-negative minTime_ means a sample exists; otherwise the first elapsed value
            // becomes the minimum.
            minTime_ = minTime_ >= 0 ? Math.min(minTime_, elapsed) : elapsed;
            measuring_ = false;
        }
    }

    /**
     * Gets the cumulated time of all measurements.
     * @return Total time, in the configured time unit.
     */
    public long getCumulativeTime()
    {
        // The conversion truncates. timeUnit_ must be set first, here and in the other getters, or
        // they throw NullPointerException.
        return timeUnit_.convert(cumulativeTime_, TimeUnit.NANOSECONDS);
    }

    /**
     * Gets the max elapsed time of all measurements.
     * @return Max time elapsed by any measurement, in the configured time unit.
     */
    public long getMaxTime()
    {
        return timeUnit_.convert(maxTime_, TimeUnit.NANOSECONDS);
    }

    /**
     * Gets the min elapsed time of all measurements.
     * @return Min time elapsed by any measurement, in the configured time unit.
     */
    public long getMinTime()
    {
        return timeUnit_.convert(minTime_, TimeUnit.NANOSECONDS);
    }

    /**
     * Gets number of measurements performed.
     * @return Number of measurements performed.
     */
    public int getSamplesNumber()
    {
        return samplesNumber_;
    }

    /**
     * Gets the average elapsed time of the measurements.
     * @return Average time elapsed by measurements, in the configured time unit.
     */
    public double getAverageTime()
    {
        // This divides the already truncated total, so 2500 ns over 2 samples in MICROSECONDS
        // gives 1.0, not 1.25. With no samples the result is NaN.
        return (double)getCumulativeTime() / samplesNumber_;
    }

    /**
     * Resets monitor internal state.
     */
    public void reset()
    {
        // measuring_ is left as it is, so a measurement open during reset still counts when
        // stopped.
        cumulativeTime_ = 0;
        maxTime_ = minTime_ = -1;
        samplesNumber_ = 0;
    }

    /**
     * Sets the time unit of measurements.
     * @param aTimeUnit the TimeUnit used by all measurement conversions done by this monitor.
     */
    public void setTimeUnit(final TimeUnit aTimeUnit)
    {
        timeUnit_ = aTimeUnit;
    }
}
