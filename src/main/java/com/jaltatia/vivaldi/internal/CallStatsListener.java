package com.jaltatia.vivaldi.internal;

/**
 * Interface to be implemented by any entity requiring call statistics callbacks
 */
public interface CallStatsListener {
    /**
     * Either array may be null when that stream has no statistics yet.
     */
    public void onStatisticsAvailable(org.acbrtc.StatsReport[] audioStats, org.acbrtc.StatsReport[] videoStats); 
}
