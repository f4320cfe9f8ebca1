/*
 * Declares polling interval, minimum distance, and idle-time updates for location listening.
 */
package com.miviria.ionsport.services.utils;

public interface LocationListenerPolicy {
    public long getDesiredPollingInterval();

    public int getMinDistance();

    public void updateIdleTime(long idleTimeInMs);
}
