/*
 * Polls WebRTC statistics for one peer connection's remote stream every five seconds and passes
 * the latest audio and video reports to a CallStatsListener. Each poll runs on a Timer thread and
 * posts a StatsCollector to the main looper, which requests stats for the first remote audio and
 * video tracks. The poll then waits one second for those asynchronous results and delivers
 * whatever arrays are stored at that moment. start and stop bracket the polling, and a shared lock
 * with the running flag keeps listener calls from following stop.
 */
package com.jaltatia.vivaldi.internal;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.acbrtc.AudioTrack;
import org.acbrtc.MediaStream;
import org.acbrtc.PeerConnection;
import org.acbrtc.StatsObserver;
import org.acbrtc.StatsReport;
import org.acbrtc.VideoTrack;

/**
 * Responsible for monitoring WebRTC call statistics for a specific call
 */
public class CallStatisticsMonitor {
    
    /*
     * poll for WebRTC call statistics every 5 seconds
     */
    private static final int STATS_POLL_INTERVAL = 5000;
   
    /**
     * Changed only under the lock; the poll task reads it under the lock, and StatsCollector reads
     * it on the main thread.
     */
    private boolean running;
    
    private TimerTask pollTask;
    private PeerConnection peerConnection;
    private Hashtable<String, MediaStream> activeStreams;
    private CallStatsListener listener;
    private Timer timer;
    /**
     * Guards start, stop and each whole poll, including its one-second wait.
     */
    private Object lock = new Object();

    Context context;
    
    
    CallStatisticsMonitor(PeerConnection peerConnection, 
                          Hashtable<String, MediaStream> activeStreams, 
                          CallStatsListener listener, 
                          Context context) {
        
        // All four arguments are required; a null one throws before any field is set.
        if (peerConnection == null || activeStreams == null || listener == null || context == null) {
            throw new IllegalArgumentException("Constructor arguments cannot be null");
        }
        
        synchronized (lock) {
            this.peerConnection = peerConnection;
            this.activeStreams = activeStreams;
            this.listener = listener;
            this.context = context;            
            this.running = false;
        }
    }
    
    public void start() {
        synchronized (lock) {
            Log.i("CallStatisticsMonitor", "Starting CallStatisticsMonitor");
            timer = new Timer();
            pollTask = new PollTask();
            // The first poll comes after 5 seconds, then one every 5 seconds at a fixed rate.
            timer.scheduleAtFixedRate(pollTask, STATS_POLL_INTERVAL, STATS_POLL_INTERVAL);
            running = true;
            Log.i("CallStatisticsMonitor", "Started CallStatisticsMonitor");
        }
    }
    
    public void stop() {
        // Blocks while a poll is in progress, for up to about its one-second wait, because the
        // poll holds the same lock; once running is false, no later poll calls the listener.
        synchronized (lock) {
            Log.i("CallStatisticsMonitor", "Stopping CallStatisticsMonitor");
            this.running = false;
            this.audioStats = null;
            this.videoStats = null;
            if (pollTask != null) {
                pollTask.cancel();
                pollTask = null;
            }
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
            Log.i("CallStatisticsMonitor", "Stopped CallStatisticsMonitor");
        }
    }
    
    /**
     * Written by getStats callbacks and read by the poll task. Each keeps its last result until
     * new results arrive or stop clears it, so a poll can deliver reports from an earlier round.
     */
    private StatsReport[] audioStats;
    
    private StatsReport[] videoStats;
    
    /**
     * Collects call statistics for a given audio and video MediaStreamTrack
     */
    private class StatsCollector implements Runnable {

        @Override
        public void run() {
            if (!running) {
                Log.i("CallStatisticsMonitor", "Not collecting remote stream call statistics");
                return;
            }
            Log.i("CallStatisticsMonitor", "Collecting remote stream call statistics");
            
            if (activeStreams == null) {
                Log.i("CallStatisticsMonitor", "Not collecting remote stream call statistics as there are no active streams");
                return;
            }

            // Only the stream stored under this key is measured; a missing stream skips the round.
            MediaStream remoteStream = activeStreams.get("remote_media_stream");
            if (remoteStream == null) {
                Log.i("CallStatisticsMonitor", "Not collecting remote stream call statistics as there are no remote streams");
                return;
            }
            
            // Only the first audio track and the first video track are queried; each request
            // completes later through its observer.
            if (!remoteStream.audioTracks.isEmpty()) {
                final AudioTrack remoteAudioTrack = remoteStream.audioTracks.getFirst();
                if (remoteAudioTrack != null) {
                    peerConnection.getStats(new StatsObserver() {
                        @Override
                        public void onComplete(StatsReport[] reports) {
                            audioStats = reports;
                        }
                    }, remoteAudioTrack);
                }
            }

            if (!remoteStream.videoTracks.isEmpty()) {
                final VideoTrack remoteVideoTrack = remoteStream.videoTracks.getFirst();
                if (remoteVideoTrack != null) {
                    peerConnection.getStats(new StatsObserver() {
                        @Override
                        public void onComplete(StatsReport[] reports) {
                            videoStats = reports; 
                        }
                    }, remoteVideoTrack);
                }
            }
            Log.i("CallStatisticsMonitor", "Scheduled collection of remote stream statistics");
        }
    }
    
    private class PollTask extends TimerTask {
        @Override
        public void run() {
            synchronized (lock) {
                // StatsCollector runs on the main looper's thread, not on this timer thread.
                if (running) {
                    //collect the statistics on the main looper
                    new Handler(context.getMainLooper()).post(new StatsCollector());
                    
                    //wait a little to let the StatsCollector do its job
                    try {Thread.sleep(1000);} catch (InterruptedException e) {}
                
                    if (running) {
                        if (listener != null) {
                            listener.onStatisticsAvailable(audioStats, videoStats);
                        }
                    }
                }
            }
        }
    }
}
