package com.jaltatia.vivaldi.internal;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Monitors the telephony call state and notifies the listener when a phone call goes off-hook.
 */
public class PhoneStateMonitor {

    private PhoneStateListener phoneStateListener;
    private TelephonyManager tm;
    private PhoneCallListener listener;
    private HandlerThread handlerThread;

    /**
     * Constructor for PhoneStateMonitor.
     * @param context
     * @param listener  
     */
    public PhoneStateMonitor(Context context, PhoneCallListener listener){
        // Uses the application context, so no Activity is held.
        tm = (TelephonyManager)context.getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        this.listener = listener;
    }

    
    /**
     * Starts phone call monitoring.
     */
    public void start(){
        // The listener is created on this thread's looper, so its callbacks run here, off the main
        // thread.
        handlerThread = new HandlerThread("phone-state-thread");
        handlerThread.start();

        Handler phoneStatehandler = new Handler(handlerThread.getLooper());
        phoneStatehandler.post(new Runnable() {
            
            @Override
            public void run() {

                phoneStateListener = new PhoneStateListener(){
                    @Override
                    public void onCallStateChanged(int state, String incomingNumber) {
                        super.onCallStateChanged(state, incomingNumber);
                        
                        // Only OFFHOOK notifies, whether from dialing out or answering; ringing
                        // and idle are ignored.
                        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                            
                            listener.onPhoneCallStarted();
                        }
                    }
                };
                
                tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        });        
    }

    /**
     * Stops phone call monitoring.
     */
    public void stop(){
        // Runs on the monitor's thread after start()'s posted task, so the listener it registered
        // is the one removed, however soon after start() this is called.
        new Handler(handlerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                phoneStateListener = null;
            }
        });
        handlerThread.quitSafely();

        handlerThread = null;
    }
    
}
