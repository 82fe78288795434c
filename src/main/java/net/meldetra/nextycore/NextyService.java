package net.meldetra.nextycore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Background service that owns the database, protocol, Bluetooth start-up, location lookup and
 * scan alarms. Messages posted to mMessenger drive the periodic work, and some of them hand that
 * work to short-lived threads.
 */
public class NextyService extends Service {
    /**
     * debug switch
     */
    private boolean mDebug = util.debugSwitch();

    /**
     * instance of database management
     */
    private NextyDBManager mDBManager = new NextyDBManager();

    /**
     * service running flag
     */
    private static boolean mServiceRunning = false;

    /**
     * time delta after which a location counts as significantly newer or older
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * chat change update message from nexty main activity
     */
    public static final int NEXTY_SERVICE_MSG_CHAT_UPDATE = 1;

    /**
     * nexty change update message from nexty main activity
     */
    public static final int NEXTY_SERVICE_MSG_NEXTY_UPDATE = 2;

    /**
     * profile change update message from nexty main activity
     */
    public static final int NEXTY_SERVICE_MSG_PROFILE_UPDATE = 3;

    /**
     * position change update message from nexty main activity
     */
    public static final int NEXTY_SERVICE_MSG_POSITION_UPDATE = 4;

    /**
     * setting change update message from nexty main activity
     */
    public static final int NEXTY_SERVICE_MSG_SETTINGS_UPDATE = 5;

    /**
     * notification for bluetooth scan wanted
     */
    public static final int NEXTY_SERVICE_MSG_SCAN_ALARM = 6;

    /**
     * force bluetooth restart
     */
    public static final int NEXTY_SERVICE_MSG_RESTART_BT = 7;

    /**
     * force back refresh of Nexty profiles
     */
    public static final int NEXTY_SERVICE_MSG_REFRESH_PROFILES = 8;

    /**
     * force update the status of the widget
     */
    public static final int NEXTY_SERVICE_MSG_UPDATE_WIDGET = 9;

    /**
     * binder instance to connect to this service
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * instance of message handler to nexty main activity
     */
    private Messenger mNextyMessenger = null;

    /**
     * instance of message handler from nexty main activity
     */
    private Messenger mMessenger = null;

    /**
     * instances of Nexty protocol class
     */
    private NextyProtocol mProtocol = null;

    /**
     * instance of bluetooth adapter
     */
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * instance of context to nexty main activity
     */
    private Context mNextyContext = null;

    /**
     * instance of context of nexty service
     */
    private Context mNextyServiceContext = null;

    /**
     * instance for wake up intent message
     */
    private NextyAlarmIntent mAlarmIntent = null;

    /**
     * running state of scan thread
     */
    private boolean mScanThreadRunning = false;

    /**
     * running state of profile refresh thread
     */
    private boolean mProfileRefreshRunning = false;

    /**
     * minimum scan cycle time measured in seconds
     */
    private final int MIN_SCAN_INTERVAL_SEC = 30;

    /**
     * location manager for network locations
     */
    LocationManager mNetworkLocationManager = null;

    /**
     * location manager for gps locations
     */
    LocationManager mGPSLocationManager = null;

    /**
     * current location of device
     */
    Location mLocation = null;

    /**
     * geocoder to find current street name
     */
    Geocoder mGeocoder = null;
    private String mCurrentStreet = null;

    /**
     * geolocation update timer
     */
    private Timer mGeolocationTimer = null;

    /**
     * trigger to calculating street names
     */
    private boolean mCalculatingStreetName = false;

    /**
     * takes one location update and then disables all location updates
     */
    LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {

            //we only want one location update, to calculate the street name.
            //if we have now a new location, we can stop all other location updates
            if (mNetworkLocationManager != null) {
                if (mDebug) {
                    System.out.println("NextyService: mNetworkLocationManager.removeUpdates");
                }
                mNetworkLocationManager.removeUpdates(locationListener);
            }
            if (mGPSLocationManager != null) {
                if (mDebug) {
                    System.out.println("NextyService: mGPSLocationManager.removeUpdates");
                }
                mGPSLocationManager.removeUpdates(locationListener);
            }

            //update location, when better than old one
            if(isBetterLocation(location, mLocation)){
                if (mDebug) {
                    System.out.println("NextyService: isBetterLocation: location="+location);
                }
                mLocation = location;
                getCurrentStreetAsThread();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    public NextyService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public static boolean isServiceRunning() {
        return mServiceRunning;
    }

    public static void setServiceRunning(boolean state) {
        mServiceRunning = state;
    }

    public void setNextyContext(Context context) {
        mNextyContext = context;
    }

    public void registerNextyMessenger(Messenger messenger) {
        mNextyMessenger = messenger;
    }

    public void sendMessageToNextyMain(int what) {
        if (mNextyMessenger != null) {
            Message msg = Message.obtain(null, what, 0, 0);
            try {
                mNextyMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Any message other than the widget update also triggers a widget update. Excluding the
        // widget message itself stops this call from recursing without end.
        if (what != NEXTY_SERVICE_MSG_UPDATE_WIDGET) {
            updateWidgetFromService();
        }
    } /* end of send back message to nexty main */

    /**
     * This goes through sendMessageToNextyMain, so the widget refresh is delivered as an ordinary
     * message to the main activity's messenger.
     */
    private void updateWidgetFromService() {
        sendMessageToNextyMain(NEXTY_SERVICE_MSG_UPDATE_WIDGET);
    } /* end of update widget status from nexty service */


    /**
     * determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean rtcode = false;

        if (currentBestLocation == null) {
            // A new location is always better than no location
            rtcode = true;
        } else {

            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // TWO_MINUTES is 120000 ms. A fix 150 s newer than the current one counts as
            // significantly newer, and one 150 s older counts as significantly older.
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                rtcode = true;
                // If the new location is more than two minutes older, it must be worse
            } else if (isSignificantlyOlder) {
                rtcode = false;
            } else {

                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    // Inside the two-minute window, a more accurate fix wins even if it is older.
                    rtcode = true;
                } else if (isNewer && !isLessAccurate) {
                    rtcode = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    rtcode = true;
                }
            }
        }

        return rtcode;
    } /* end of determines whether one Location reading is better than the current Location fix */

    /**
     * Checks whether two providers are the same
     *
     * @param provider1 name of first provider
     * @param provider2 name of second provider
     * @return true if same, false if not
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null provider names count as the same provider.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    } /* end of Checks whether two providers are the same */

    /**
     * get the current street name also known as service start or periodically triggered by the locationListener
     */
    private void getCurrentStreetAsThread() {
        // mCalculatingStreetName lets only one geocoder lookup run at a time. Requests that arrive
        // while a lookup is running are dropped rather than queued.
        if (mLocation != null && !mCalculatingStreetName) {
            mCalculatingStreetName = true;

            Thread StreetThread = new Thread() {
                public void run() {

                    List<Address> addresses = null;
                    try {
                        // At most one address is requested. Any geocoder failure is ignored, and
                        // the last known street is kept.
                        addresses = mGeocoder.getFromLocation(
                                mLocation.getLatitude(), mLocation.getLongitude(), 1);
                    } catch (Exception e) {
                    }
                    if (addresses != null && addresses.size() > 0) {
                        mCurrentStreet = addresses.get(0).getAddressLine(0);

                        if (mDebug) {
                            System.out.println("NextyService: getCurrentStreetAsThread=" + mCurrentStreet);
                        }
                    }
                    // The location is sent to the protocol even when the lookup failed, together
                    // with whatever street was found before, which may be null.
                    mProtocol.setMyLocation(mLocation, mCurrentStreet);

                    // The flag is cleared only at the end of the thread, so an exception thrown
                    // before this line would block all later lookups.
                    mCalculatingStreetName = false;
                }
            };
            StreetThread.start();
        }
    } /* end of get the actual calculated street in an own thread */

    @Override
    public void onCreate() {
        super.onCreate();

        if (mDebug) {
            System.out.println("NextyService: start service");
        }

        mNextyServiceContext = this;
        mServiceRunning = true;

        //create database on service start
        mDBManager.setContext(getApplication());
        mDBManager.serviceOpen();

        //create nexty protocol instance
        mProtocol = new NextyProtocol();
        mProtocol.setDBManager(mDBManager);
        mProtocol.setNextyService(this);
        mProtocol.setContext(this);

        // Both fields refer to the same system LocationManager. They are kept separate so that
        // each provider can be disabled on its own by setting its field to null.
        mNetworkLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        mGPSLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        //get last known location
        if (mGPSLocationManager != null) {
            mLocation = mGPSLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        //use network location when gps is not available
        if (mLocation == null && mNetworkLocationManager != null) {
            mLocation = mNetworkLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        //set last know location to geocoder, and get current street on service start
        mGeocoder = new Geocoder(getBaseContext(), Locale.getDefault());

        boolean locateMe = mDBManager.getMyLocateMe();
        if (locateMe) {
            getCurrentStreetAsThread();
            // The street thread has only just started, so this usually hands the protocol the last
            // known location with a null street. The thread sets it again when it finishes.
            mProtocol.setMyLocation(mLocation, mCurrentStreet);
        }

        //try to start bluetooth reception
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth start is tried up to 10 times, one second apart, so onCreate can block for
        // about 10 s. The toast is shown only after the first failure.
        int retry = 10;
        boolean bStartFailed = true;
        while (retry-- > 0 && bStartFailed) {
            bStartFailed = !mProtocol.setBluetoothAdapter(mBluetoothAdapter);
            if (retry == 9 && bStartFailed) {
                //inform as toast, that bluetooth has to be activated
                Toast.makeText(getApplication(), getResources().getString(R.string.waiting_for_bluetooth), Toast.LENGTH_LONG).show();
            }
            //wait for a second if bluetooth is not running to try again
            if (bStartFailed) {
                try {
                    Thread.sleep(1000, 0);
                } catch (Exception e) {
                }
            }
        }
        // The protocol starts even if every Bluetooth attempt failed.
        mProtocol.start();

        //start location updates (if set in profile) after protocol start
        locateMe();

        //show awake info when set it in profile)
        stateAwake();

        //set messenger after service is started
        mMessenger = new Messenger(new MessageFromNextyMainHandler());

        //create scan intent
        mAlarmIntent = new NextyAlarmIntent();
        // The alarm needs the messenger so that its scan alarms arrive as
        // NEXTY_SERVICE_MSG_SCAN_ALARM at the handler.
        mAlarmIntent.setMessenger(mMessenger);

        //set the current awake state from db to the alarm intent and start first interval after service start
        stateAwake();

        //start first scan cycle just after service is up, after the minimum scan interval
        mAlarmIntent.createAlarm(mNextyServiceContext, MIN_SCAN_INTERVAL_SEC);
    } /* end of create used resources on service start */

    /**
     * stateAwake runs twice in onCreate. The second call passes the stay-awake flag to the alarm
     * intent, which was still null during the first call.
     */
    public void stateAwake() {
        boolean status = mDBManager.getMyStayAwake();
        if (mAlarmIntent != null) {
            mAlarmIntent.setStayAwake(status);
        }
        if (status) {
            // a tap opens the app
            Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            Notification notification
                    = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.awake_anim)
                    .setContentText(getString(R.string.always_awake))
                    .setContentIntent(pendingIntent).build();

            // Stay-awake mode turns this into a foreground service with a persistent notification;
            // turning it off removes that notification.
            startForeground(NOTIFICATION_STAY_AWAKE_ID, notification);
        } else {
            stopForeground(true);
        }
    }  /* end of state awake */

    /**
     * locateMe is called on every settings update, each from a thread of its own. The null check
     * on the timer, under this lock, keeps repeated calls from starting a second timer.
     */
    public synchronized void locateMe() {
        boolean status = mDBManager.getMyLocateMe();

        if (status) {
            //start new location timer and send intent message every minute for
            //location update during next scan cycle
            if (mGeolocationTimer == null) {
                mGeolocationTimer = new Timer();
                // The first position request comes 5 s after enabling, then one every 60 s. Each
                // tick posts a message instead of touching the location managers from the timer
                // thread.
                mGeolocationTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        //post timer tick to service messenger
                        if (mMessenger != null) {
                            Message msg = Message.obtain(null, NEXTY_SERVICE_MSG_POSITION_UPDATE, 0, 0);
                            try {
                                mMessenger.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 5 * 1000, 60 * 1000);
            }
        } else {
            //reset location timer which updates every minute looking for a better location
            if (mGeolocationTimer != null) {
                mGeolocationTimer.cancel();
                mGeolocationTimer = null;

                //reset location at protocol instance
                mProtocol.setMyLocation(null, null);
            }
        }
    }  /* end of locate me */

    public Messenger getServiceMessenger() {
        return mMessenger;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (mDebug) {
            System.out.println("NextyService: onUnbind");
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        if (mDebug) {
            System.out.println("NextyService: onDestroy");
        }
        mServiceRunning = false;
        stopForeground(true);

        //alarm intents are no longer needed
        mAlarmIntent.close();

        //close all the used resources in protocol
        mProtocol.close();

        //when service is down, set all nexties offline
        mDBManager.setAllNextiesOffline();

        //close database when service is down
        mDBManager.close();

        //kill geolocation timer
        if (mGeolocationTimer != null) {
            // The timer is cancelled here but the field is not reset to null.
            mGeolocationTimer.cancel();
        }

        //a position request that got no fix yet is dropped
        if (mGPSLocationManager != null) {
            mGPSLocationManager.removeUpdates(locationListener);
        }
        if (mNetworkLocationManager != null) {
            mNetworkLocationManager.removeUpdates(locationListener);
        }

        super.onDestroy();
    }

    /**
     * update settings when service is already running in background
     */
    public void updateSettings() {
        locateMe();
        stateAwake();
    } /* end of update settings when service is already running */

    /**
     * show notification in status bar and play a notify sound, when a new chat message is received from a Nexty
     * @param nextyId nexty who sent the chat message
     * @param text chat message text
     */
    public void showNotification(long nextyId, String text) {

        //show notification only when allowed in nexty profile
        boolean status = mDBManager.getNextyHidden(nextyId);
        if (!status) {
            //filter out other nexties which cant be interested to
            int interestedin = mDBManager.getMyInterestedIn();
            // The interest value is a bit mask, and both bits mean no filtering is done.
            // Otherwise the sender's gender must share a bit with it, or no notification is shown.
            if (interestedin != NextyDBManager.NEXTY_GENDER_BOTH) {
                int gender = mDBManager.getNextyGender(nextyId);
                if ((gender & interestedin) == 0) {
                    return;
                }
            }

            String title = mDBManager.getNextyChatName(nextyId);
            if (title == null || title.length() == 0) {
                title = getResources().getString(R.string.notyfication_no_name);
            }
            // Empty message text is shown as the new-picture string.
            if (text == null || text.length() == 0) {
                text = getResources().getString(R.string.notyfication_new_picture);
            }

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.notification)
                            .setContentTitle(title)
                            .setContentText(text);

            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
            Bitmap image = mDBManager.getNextyProfileImage(nextyId);
            if (image != null) {
                mBuilder.setLargeIcon(image);
            } else {
                mBuilder.setLargeIcon(((BitmapDrawable)getResources().getDrawable(R.drawable.logo)).getBitmap());
            }
            mBuilder.setLights(getResources().getColor(R.color.nextyMainColor), 200, 2500);
            mBuilder.setCategory(Notification.CATEGORY_MESSAGE);
            mBuilder.setAutoCancel(true);

            //opening the chat, if the notification is clicked
            Bundle args = new Bundle();
            // The main activity reads these extras to open the chat section for this Nexty.
            args.putInt(NextyMainNotificationIntent.ARG_SECTION_NUMBER, 3); //chat is section 3
            args.putLong(NextyMainNotificationIntent.ARG_NEXTY_ID, nextyId);
            Intent notificationIntent = new Intent(mNextyContext, NextyMainNotificationIntent.class);
            notificationIntent.putExtras(args);
            notificationIntent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent notificationPendingIntent = PendingIntent.getActivity(mNextyContext, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(notificationPendingIntent);

            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // One fixed id is used, so a new message notification replaces the previous one
            // instead of stacking.
            mNotificationManager.notify(NOTIFICATION_NEW_MESSAGE_ID, mBuilder.build());
        }
    } /* end of show a status bar notification */

    /**
     * handler of our nexty service
     */
    class MessageFromNextyMainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NEXTY_SERVICE_MSG_CHAT_UPDATE: {
                    Thread ChatUpdateThread = new Thread() {
                        public void run() {
                            // Chat and profile sends lock on mProtocol, so two broadcasts from
                            // this handler never run at the same time.
                            synchronized (mProtocol) {
                                //send actual chat list to all online nexties
                                mProtocol.sendAllChatMessages();
                            }
                        }
                    };
                    ChatUpdateThread.start();
                }
                break;

                case NEXTY_SERVICE_MSG_PROFILE_UPDATE: {
                    Thread ProfileUpdateThread = new Thread() {
                        public void run() {
                            synchronized (mProtocol) {
                                //send own profile as broadcast to all client nexties
                                mProtocol.sendProfileUpdateToAll();
                            }
                        }
                    };
                    ProfileUpdateThread.start();
                }
                break;

                case NEXTY_SERVICE_MSG_POSITION_UPDATE: {
                    //reqest updates till next timer message received or a better location is found
                    if (mGPSLocationManager != null) {
                        try {
                            // Updates are requested with 0 ms and 0 m, so the listener fires on
                            // the first fix and then removes itself. A provider that throws is
                            // disabled for the rest of the service's life.
                            mGPSLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                        } catch (Exception e) {
                            //no provider found
                            mGPSLocationManager = null;
                            System.out.println("NextyService: ERROR: no GPS location provider: " + e.getMessage());
                        }
                    }
                    if (mNetworkLocationManager != null) {
                        try {
                            mNetworkLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                        } catch (Exception e) {
                            //no provider found
                            mNetworkLocationManager = null;
                            System.out.println("NextyService: ERROR: no network location provider: " + e.getMessage());
                        }
                    }
                }
                break;

                case NEXTY_SERVICE_MSG_SETTINGS_UPDATE: {
                    Thread SettingsUpdateThread = new Thread() {
                        public void run() {
                            updateSettings();
                        }
                    };
                    SettingsUpdateThread.start();
                }
                break;

                case NEXTY_SERVICE_MSG_SCAN_ALARM: {
                    //scan only when no other scan thread is running
                    if (mScanThreadRunning) {
                        if (mDebug) {
                            System.out.println("NextyService: NEXTY_SERVICE_MSG_SCAN_ALARM: scan thread already running");
                        }
                        NextyAlarmIntent.releaseWakeLock();
                    } else {
                        mScanThreadRunning = true;
                        Thread ScanBluetoothThread = new Thread() {
                            public void run() {

                                //scan after service start, stay awake until the scan cycle is over and then fall asleep
                                int retry = mProtocol.scan();

                                // Each retry reported by the scan adds 4 s to the next interval.
                                // For example, 3 retries give 3*4+30 = 42 s.
                                int timeNextScan = (retry * 4) + MIN_SCAN_INTERVAL_SEC; //add retry * 4 seconds to the minimum scan interval
                                mAlarmIntent.resetTime(timeNextScan);

                                //wait for up to 20 seconds after scan, for all nexties to connect to us
                                final Timer releaseWKTimer = new Timer();
                                // The wake lock is held for 20 s after the scan so that peers have
                                // time to connect. The running flag is cleared right away, not
                                // after those 20 s.
                                releaseWKTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        NextyAlarmIntent.releaseWakeLock();
                                        releaseWKTimer.cancel();  // ends the timer's thread
                                    }
                                }, 20 * 1000);

                                mScanThreadRunning = false;
                            }
                        };
                        ScanBluetoothThread.start();
                    }
                }
                break;

                case NEXTY_SERVICE_MSG_RESTART_BT: {
                    //protocol and bluetooth transmission layer is active
                    if (mProtocol != null) {
                        //force disconnect of all peers and restart scanning
                        mProtocol.forceProtocolRestart();
                    }
                }
                break;

                case NEXTY_SERVICE_MSG_REFRESH_PROFILES: {
                    //protocol and bluetooth transmission layer is active
                    if (mProtocol != null && !mProfileRefreshRunning) {
                        // Repeated refresh requests are ignored until the refresh thread finishes.
                        mProfileRefreshRunning = true;
                        Toast.makeText(getApplication(), getResources().getString(R.string.profile_refresh), Toast.LENGTH_LONG).show();

                        //update own status for all known nexties
                        Thread ProfileRefreshThread = new Thread() {
                            public void run() {
                                mProtocol.refreshProfiles();
                                mProfileRefreshRunning = false;
                            } /* end of run profile refresh in an own thread */
                        };
                        ProfileRefreshThread.start();
                    }
                }
                break;

                default:
                    super.handleMessage(msg);
            }
        } /* end of handle nexty message from nexty service handler */
    } /* end of nexty service handler */

    /**
     * class to connect to the service
     */
    public class LocalBinder extends Binder {
        /**
         * This binder hands in-process clients the service instance itself.
         */
        public NextyService getService() {
        /*
         * Return this instance of the service so clients can call public methods
         */
            return NextyService.this;
        }
    } /* end of class to connect to the service */

    /**
     * notification id for the notification icons (new message and awake)
     */
    private final int NOTIFICATION_NEW_MESSAGE_ID = 1;
    /**
     * The ids must stay different so that the stay-awake notification and the message notification
     * do not replace each other.
     */
    private final int NOTIFICATION_STAY_AWAKE_ID = 2;
} /* end of class NextyService */
