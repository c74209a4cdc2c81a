/*
 * Turns cumulative packet counters from remote audio and video statistics into a quality score of
 * up to 100. Each call to calculate compares the new totals with those kept from the previous
 * call, so the score reflects only packets since the last sample; an instance therefore holds
 * state for one call's streams. The received percentages of the two streams are combined according
 * to which directions can receive, then mapped through a curve that drops steeply for small
 * losses.
 */
package com.jaltatia.vivaldi.internal;

import android.util.Log;

import org.acbrtc.StatsReport;

/**
 * Responsible for calculating call quality based on the percentage of packets
 * received by up to two media streams
 */
class CallQualityCalculator {

    /**
     * Totals from the previous sample; each new sample is measured against them.
     */
    private int previousAudioReceived;

    private int previousAudioLost;

    private int previousVideoReceived;

    private int previousVideoLost;

    /**
     * The directions decide which streams count toward the score; a stream whose direction cannot
     * receive counts as fully received.
     */
    public CallQualityCalculator(MediaDirection audioDir, MediaDirection videoDir) {
        this.audioDirection = audioDir;
        this.videoDirection = videoDir;
    }

    /*
     * Media Direction enum flags
     */
    private final MediaDirection audioDirection;

    private final MediaDirection videoDirection;

    /*
     * Call quality
     */
    private int quality;

    /**
     * Calculates a call quality score based on the percentage of packets
     * received by up to two media streams
     * 
     * @param remoteAudioStats
     *            statistics of the remote audio stream, may be null
     * @param remoteVideoStats
     *            statistics of the remote video stream, may be null
     * @return an integer up to 100 where a higher value is a better call
     *         quality score, or -1 if the calculation fails
     */
    public int calculate(StatsReport[] remoteAudioStats, StatsReport[] remoteVideoStats) {

        // With both reports present, the average uses only the streams whose direction can
        // receive, and if neither can, the video branch returns 100. With one report, its
        // percentage is used directly whatever the other direction is, and with none the average
        // stays 0.
        int currentAudioPercentage = 0, currentVideoPercentage = 0, average = 0;
        if (remoteAudioStats != null && remoteVideoStats != null) {
            currentAudioPercentage = audioPercentage(remoteAudioStats);
            currentVideoPercentage = videoPercentage(remoteVideoStats);
            if (audioDirection.canReceive() && videoDirection.canReceive()) {
                average = (currentAudioPercentage + currentVideoPercentage) / 2;
            }
            else if (audioDirection.canReceive()) {
                average = currentAudioPercentage;
            }
            else {
                average = currentVideoPercentage;
            }
        }
        else if (remoteAudioStats != null) {
            currentAudioPercentage = audioPercentage(remoteAudioStats);
            average = currentAudioPercentage;
        }
        else if (remoteVideoStats != null) {
            currentVideoPercentage = videoPercentage(remoteVideoStats);
            average = currentVideoPercentage;
        }

        try {
            // Examples: unreceived 0 gives 100; 10 gives 100 - 950/20 = 53; 100 gives 100 -
            // 9500/110 = 14. So 10 percent loss already halves the score, and no reports at all
            // score 14.
            int unreceived = 100 - average;
            quality = 100 - (unreceived * 95) / (unreceived + 10);
        }
        catch (ArithmeticException e) {
            Log.d("CallQualityCalculator", "CallQualityCalculator quality calculation failed averagePercentage=" + average
                    + " audio=" + remoteAudioStats + " video=" + remoteVideoStats);
            quality = -1;
        }

        Log.d("CallQualityCalculator", "CallQualityCalculator audio packets received=" + currentAudioPercentage
                + " video packets received=" + currentVideoPercentage + " quality=" + quality);

        return quality;
    }

    private int audioPercentage(StatsReport[] remoteAudioStats) {

        if (!audioDirection.canReceive()) {
            return 100;
        }

        int packetsReceived = getStatValue(remoteAudioStats, "ssrc", "packetsReceived");
        int packetsLost = getStatValue(remoteAudioStats, "ssrc", "packetsLost");

        // reset the previous received and lost records if the counters were reset, as for video.
        if (isReceivedCounterReset(packetsReceived, previousAudioReceived)) {
            previousAudioReceived = 0;
        }
        if (isLostCounterReset(packetsLost, previousAudioLost)) {
            previousAudioLost = 0;
        }

        // Example: a previous 1000 received and 10 lost, now 1180 and 30, gives 180 and 20 new
        // packets, so 180*100/200 = 90 percent.
        int newAudioRcv = packetsReceived - previousAudioReceived;
        int newAudioLost = packetsLost - previousAudioLost;

        Log.d("CallQualityCalculator", "CQ stats - previous audio packets=" + previousAudioReceived
                + ", previous audio packets lost=" + previousAudioLost);

        previousAudioReceived = packetsReceived;
        previousAudioLost = packetsLost;

        Log.d("CallQualityCalculator", "CQ stats - total audio packets=" + packetsReceived + ", total audio packets lost="
                + packetsLost);
        Log.d("CallQualityCalculator", "CQ stats - new audio packets=" + newAudioRcv + ", new audio packets lost=" + newAudioLost);

        return percentageReceived(newAudioRcv, newAudioLost);
    }

    private int videoPercentage(StatsReport[] remoteVideoStats) {

        if (!videoDirection.canReceive()) {
            return 100;
        }

        int packetsReceived = getStatValue(remoteVideoStats, "ssrc", "packetsReceived");
        int packetsLost = getStatValue(remoteVideoStats, "ssrc", "packetsLost");

        Log.d("CallQualityCalculator", "CQ stats - previous video packets=" + previousVideoReceived + ", previous video packets lost="
                + previousVideoLost);

        // reset the previous received and lost records if the counters were reset.
        if (isReceivedCounterReset(packetsReceived, previousVideoReceived)) {
            previousVideoReceived = 0;
        }
        if (isLostCounterReset(packetsLost, previousVideoLost)) {
            previousVideoLost = 0;
        }

        int newVideoRcv = packetsReceived - previousVideoReceived;
        int newVideoLost = packetsLost - previousVideoLost;

        previousVideoReceived = packetsReceived;
        previousVideoLost = packetsLost;

        Log.d("CallQualityCalculator", "CQ stats - total video packets=" + packetsReceived + ", total video packets lost=" + packetsLost);
        Log.d("CallQualityCalculator", "CQ stats - new video packets=" + newVideoRcv + ", new video packets lost=" + newVideoLost);

        return percentageReceived(newVideoRcv, newVideoLost);
    }

    private boolean isLostCounterReset(int totalPacketsLost, int previousPacketsLost) {
        return totalPacketsLost < previousPacketsLost;
    }

    private boolean isReceivedCounterReset(int totalPacketsReceived, int previousPacketsReceived) {
        return totalPacketsReceived < previousPacketsReceived;
    }

    /**
     * Negative counts give 0. With no loss the result is 100, unless nothing arrived, which gives
     * 0, so an idle stream scores as fully lost.
     */
    private int percentageReceived(int valueReceived, int valueLost) {

        if (valueLost < 0 || valueReceived < 0) {
            return 0;
        }

        if (valueLost == 0) {
            return (valueReceived == 0) ? 0 : 100;
        }

        return (valueReceived * 100) / (valueReceived + valueLost);
    }

    /**
     * Searches the reports whose id contains the given text, in order, for the first value whose
     * name matches without regard to case. It returns 0 when none matches, and Integer.valueOf
     * throws NumberFormatException if the value is not an integer string.
     */
    private int getStatValue(StatsReport[] stats, String id, String name) {
        for (StatsReport stat : stats) {
            if (stat.id.contains(id)) {
                for (StatsReport.Value value : stat.values) {
                    if (value.name.equalsIgnoreCase(name)) {
                        return Integer.valueOf(value.value).intValue();
                    }
                }
            }
        }
        return 0;
    }
}
