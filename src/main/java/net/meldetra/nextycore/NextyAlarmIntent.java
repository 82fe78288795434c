package net.meldetra.nextycore;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;

/**
 * Alarm receiver that forwards each repeating alarm to the service as NEXTY_SERVICE_MSG_SCAN_ALARM;
 * state is static because the system creates a new receiver instance per broadcast.
 */
public class NextyAlarmIntent extends BroadcastReceiver {
    
    private static Messenger mNextyServiceMessenger = null;
    private static PowerManager.WakeLock mWakeLock = null; 
    private static boolean mStateAwake = false;
    private static AlarmManager mAlarmManager = null;
    private static PendingIntent mPendingIntent = null;
    
    private boolean mDebug = util.debugSwitch();
    private Context mContext = null;

    public void setMessenger(Messenger nextyServiceMessenger) {
       mNextyServiceMessenger = nextyServiceMessenger;
    }

    public void setStayAwake(boolean stayAwake) {
    	mStateAwake = stayAwake;
    }

    public boolean getStayAwake() {
    	return mStateAwake;
    }

    @Override
    public void onReceive(Context context, Intent intent) {  
    	// called when an alarm triggers
    	
    	if (mDebug) {
    		System.out.println("NextyAlarmIntent: onReceive");
    	}
    
   		// With stay-awake on, a partial wake lock is taken and held until releaseWakeLock() is
   		// called; a second alarm before that releases the first lock and takes a new one.
   		if (mStateAwake) {
		   releaseWakeLock();

		   // create a WakeLock 
 	       PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);    	
	       mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");

	       // hold
	       mWakeLock.acquire();
    	}      	 

		// send something to NextyService
       if (mNextyServiceMessenger != null) {
          // Nothing is sent if no messenger has been set.
          Message msg = Message.obtain(null, NextyService.NEXTY_SERVICE_MSG_SCAN_ALARM, 0, 0);
          try {
         	 mNextyServiceMessenger.send(msg);
          } catch (RemoteException e) {
         	 e.printStackTrace();
          }
       }
    }

   // to be called after this is now finished to close WakeLock again
    public static void releaseWakeLock() {
   	   // Safe to call repeatedly; the reference is cleared so a second call does nothing.
   	   if (mWakeLock != null) {
          mWakeLock.release();
          mWakeLock = null;
       }    	
    }

    /**
     * Must be called before resetTime() or close(), which depend on mContext and mAlarmManager set
     * here. First fire is 1 s from now, then every seconds; e.g. 30 gives a 30000 ms interval.
     */
    public void createAlarm(Context context, long seconds) {
        if (mDebug) {
           System.out.println("NextyAlarmIntent: createAlarm: seconds=" + seconds);
        }

        mContext = context;

        mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);    	

        Intent i = new Intent(mContext, NextyAlarmIntent.class);    	
        // Same request code 0 and intent as in resetTime() and close(), so they all match this one
        // PendingIntent.
        mPendingIntent = PendingIntent.getBroadcast(mContext, 0, i, 0);
        
        int alarmType;
        // Wakeup alarms fire while the device sleeps; plain ELAPSED_REALTIME waits until it is
        // awake anyway.
        if (mStateAwake) {
        	// ELAPSED_REALTIME_WAKEUP     
        	alarmType =  AlarmManager.ELAPSED_REALTIME_WAKEUP;
        } else {
        	// ELAPSED_REALTIME     
        	alarmType =  AlarmManager.ELAPSED_REALTIME;
        }
        
        mAlarmManager.setRepeating(alarmType,
     		                       SystemClock.elapsedRealtime() + 1000,
        	                       seconds*1000,
                                   mPendingIntent);
    }

    public void resetTime(long seconds) {
        if (mDebug) {
           System.out.println("NextyAlarmIntent: resetTime: seconds=" + seconds);
        }

        int alarmType;
        if (mStateAwake) {
        	// ELAPSED_REALTIME_WAKEUP
        	alarmType =  AlarmManager.ELAPSED_REALTIME_WAKEUP;
        } else {
        	alarmType =  AlarmManager.ELAPSED_REALTIME;
        }

        Intent i = new Intent(mContext, NextyAlarmIntent.class);        
        mPendingIntent = PendingIntent.getBroadcast(mContext, 0, i, 0);

        // Replaces the existing alarm, since the PendingIntent matches; the first fire is one full
        // interval away, e.g. 30 s for seconds=30.
        mAlarmManager.setRepeating(alarmType,
                                   SystemClock.elapsedRealtime() + seconds * 1000,
                                   seconds * 1000,
                                   mPendingIntent);
    }

    
    public void close() {
        if (mDebug) {
       	   System.out.println("NextyAlarmIntent: close");
        }

        Intent intent = new Intent(mContext, NextyAlarmIntent.class);     
     	// Rebuilding an equal PendingIntent is enough for cancel() to match the alarm set earlier.
     	PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent, 0);

     	// cancel the alarm
     	mAlarmManager.cancel(sender);
    }
}
