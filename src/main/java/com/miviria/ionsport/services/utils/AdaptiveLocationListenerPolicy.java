package com.miviria.ionsport.services.utils;

/**
 * Asks for fixes as often as the minimum interval while moving, and less often, up to the maximum,
 * the longer no movement is seen: half the idle time, within those bounds.
 */
public class AdaptiveLocationListenerPolicy implements LocationListenerPolicy {
    private final long minInterval;
    private final long maxInterval;
    private final int minDistance;
    private long idleTime = 0;

    public AdaptiveLocationListenerPolicy(long minInterval, long maxInterval, int minDistance) {
        this.minInterval = minInterval;
        this.maxInterval = maxInterval;
        this.minDistance = minDistance;
    }

    @Override
    public long getDesiredPollingInterval() {
        return Math.max(minInterval, Math.min(maxInterval, idleTime / 2));
    }

    @Override
    public int getMinDistance() {
        return minDistance;
    }

    @Override
    public void updateIdleTime(long idleTimeInMs) {
        idleTime = idleTimeInMs;
    }
}
