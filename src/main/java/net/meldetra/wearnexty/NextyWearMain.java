package net.meldetra.wearnexty;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.Locale;

import net.meldetra.nextycore.NextyDBManager;
import net.meldetra.nextycore.NextyMainNotificationIntent;
import net.meldetra.nextycore.NextyService;
import net.meldetra.nextycore.util;

/**
 * Main activity for GUI.
 */
public class NextyWearMain extends Activity
    implements NextyWearMainListFragment.Callbacks
{
  private boolean mDebug = util.debugSwitch();

  // switch on to avoid message that no bluetooth is available on device
  private boolean mDontDisplayNoBTDialog = false;

  // Switch to enforce English language
  private boolean mForceToEnglish = false;

  /**
   * Static and shared. onCreate hands this same instance to the list, chat and profile fragments
   * and activities, and closeAll closes it on destroy.
   */
  private static NextyDBManager mDBManager = new NextyDBManager();

  /**
   * Static, so the discoverable request is made at most once per process even if the activity is
   * recreated. closeAll reads it to decide whether to restore the timeout.
   */
  private static boolean mDiscoverableTimeoutEndless = false;

  // Private message types from services to the main
  public final static int NEXTY_MAIN_SHOW_CHAT = 10;

  // Arg for connecting to nexty buddy
  public final static String ARG_NEXTY_ID = "nexty_id";

  // Nexty service
  private static boolean mNextyServiceBound = false;
  /**
   * These binding fields are static so the static inform* methods can reach the service. They
   * outlive a single activity instance, so a recreated activity sees the previous binding state.
   */
  private static NextyService mNextyService = null;

  // Messenger to send messages to Nexty service
  private static Messenger mNextyServiceMessenger = null;

  // Default bluetooth adapter
  private BluetoothAdapter mBluetoothAdapter = null;

  /**
   * Records whether Bluetooth was already on at startup. closeAll turns Bluetooth off only when
   * this activity was the one that enabled it.
   */
  private boolean mBluetoothWasOnBefore = false;

  // Messenger
  private Messenger mMessenger = null;

  @Override
  protected void onDestroy()
  {
    if (mDebug) System.out.println("NextyMain: onDestroy");

    super.onDestroy();

    // Bye-bye service
    stopService();

    // Bye-bye database
    closeAll();
  }

  private void stopService()
  {
    if (mDebug) System.out.println("NextyMain: stopService");

    // Unbinding happens only while bound, because unbindService on an unregistered connection
    // throws. The service is stopped either way, since bindService was combined with an explicit
    // stop here.
    if (mNextyServiceBound)
    {
      // Unbind service from activity
      unbindService(mConnection);

      mNextyServiceBound = false;
    }

    // Stop Nexty service
    Intent service = new Intent(this, NextyService.class);
    stopService(service);
  }

  private void closeAll()
  {
    if (mDebug) System.out.println("NextyMain: closeAll");

    // Record closing state in DB
    mDBManager.setAllNextiesOffline();

    // Bye bye my database
    mDBManager.close();

    // Recover timeout, while Bluetooth is still on
    if (mDiscoverableTimeoutEndless)
    {
      try
      {
        // setDiscoverableTimeout is looked up by reflection because it is not public API. Any
        // failure is swallowed, so the timeout may stay endless.
        Class<?> bclass = Class.forName("android.bluetooth.BluetoothAdapter");

        // Now fetch the hidden API - setDiscoverableTimeout
        Method setDiscoverableTimeout = bclass.getMethod("setDiscoverableTimeout",
            new Class[] { int.class });

        // Now set the timeout!
        setDiscoverableTimeout.invoke(mBluetoothAdapter, 120);
      }
      catch (Exception e)
      {
        // Could not recover timeout - Yieks!
      }
    }

    // Bluetooth was not on before - turn it off again
    if (mBluetoothWasOnBefore == false && mBluetoothAdapter != null
        && mBluetoothAdapter.isEnabled() == true)
    {
      mBluetoothAdapter.disable();
    }
  }

  @Override
  protected void onResume()
  {
    if (mDebug) System.out.println("NextyMain: onResume");

    // Inform service about resume
    informServiceAboutRestartProtocol();

    super.onResume();
  }

  @Override
  protected void onPause()
  {
    if (mDebug) System.out.println("NextyMain: onPause");

    super.onPause();
  }

  @Override
  protected void onStart()
  {
    if (mDebug) System.out.println("NextyMain: onStart");

    // Start Bluetooth
    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() == false)
    {
      mBluetoothAdapter.enable();
    }

    super.onStart();
  }

  @Override
  protected void onStop()
  {
    if (mDebug) System.out.println("NextyMain: onStop");

    super.onStop();
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    if (mForceToEnglish)
    {
      // Force English locale
      Configuration config = new Configuration(getResources().getConfiguration());
      config.locale = Locale.ENGLISH;
      getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    // Keep db open meanwhile
    mDBManager.setContext(getApplication());
    NextyWearMainListFragment.setDBManager(mDBManager);
    NextyWearChatFragment.setDBManager(mDBManager);
    NextyWearChatActivity.setDBManager(mDBManager);
    NextyWearProfileActivity.setDBManager(mDBManager);
    NextyWearProfileFragment.setDBManager(mDBManager);
    // The DB is opened after all components hold the shared manager and before any read. The
    // offline reset and key generation below both depend on it being open.
    mDBManager.open();

    // Make sure all Nexties are offline
    mDBManager.setAllNextiesOffline();

    // Generate Keys - make sure - we need this ASAP
    mDBManager.generateKeys();

    // Show the nexty_main fragment layout
    // Set the GUI
    setContentView(R.layout.nexty_wear_main_list);

    ///////////////////////
    // Init GUI elements //
    ///////////////////////

    // Controls Hidden Switch
    boolean status = mDBManager.getMyHidden();
    Switch switchHidden = (Switch) findViewById(R.id.switchHidden);
    switchHidden.setChecked(status);

    // Locate me switch
    status = mDBManager.getMyLocateMe();
    Switch switchLocateMe = (Switch) findViewById(R.id.switchLocateMe);
    switchLocateMe.setChecked(status);

    // Stay awake switch
    status = mDBManager.getMyStayAwake();
    Switch switchStayAwake = (Switch) findViewById(R.id.switchStayAwake);
    switchStayAwake.setChecked(status);

    // Start bluetooth service if not yet started
    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    if (mBluetoothAdapter != null)
    {
      // An adapter that is already enabled is left as it is, and its original state is remembered
      // for shutdown.
      if (!mBluetoothAdapter.isEnabled())
        mBluetoothAdapter.enable();
      else
        mBluetoothWasOnBefore = true;

      // Wait for bluetooth to start, retry up to 10 times
      int bluetoothTimeoutCounter = 10;
      // Polls at most 10 times with a 500 ms sleep, so onCreate blocks the UI thread for up to
      // about 5 seconds. If the adapter is still not STATE_ON after that, startup carries on
      // regardless.
      while (bluetoothTimeoutCounter-- > 0
          && mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON)
      {
        // The counter is post-decremented in the loop test, so it reads 9 only on the first pass.
        // The toast is therefore shown once, and only if Bluetooth was not already on.
        if (bluetoothTimeoutCounter == 9)
        {
          // Given some feedback to user
          Toast toast = Toast.makeText(getApplication(),
              getResources().getString(R.string.waiting_for_bluetooth), Toast.LENGTH_LONG);
          toast.show();
        }

        // Wait a bit before trying again
        try
        {
          // Take a short nap
          Thread.sleep(500L, 0);
        }
        catch (Exception e)
        {
        }
      }

      // Configure endless discoverability
      if (!mDiscoverableTimeoutEndless)
      {
        // Make phone discoverable endless
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // A duration of 0 asks for discoverability with no timeout. closeAll later resets the
        // timeout to 120 seconds through reflection when this flag is set.
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
        startActivity(discoverableIntent);

        // Remember
        mDiscoverableTimeoutEndless = true;
      }

      // Bind to the Nexty service
      Intent intent = new Intent(this, NextyService.class);

      // Access to it's functions
      bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

    }

    else
    {
      if (mDontDisplayNoBTDialog == false)
      {
        // Inform user and exit
        // Define Dialog
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.nexty_wear_no_bluetooth_dialog);
        dialog.setTitle(getResources().getString(R.string.header_no_bluetooth));
        // Touching outside the dialog cannot dismiss it, so the only way out is the button, which
        // finishes the activity.
        dialog.setCanceledOnTouchOutside(false);

        // Dialog text
        TextView textView = (TextView) dialog.findViewById(R.id.textNoBluetooth);

        // Dialog button
        Button declineButton = (Button) dialog.findViewById(R.id.buttonDismissNoBluetooth);

        // Dismiss button
        declineButton.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            // Dialog and exit
            dialog.dismiss();

            finish();
          }
        });

        // now that the dialog is set up, it's time to show it
        dialog.show();
      }
    }
  }

  /* The main callback we get from within the list fragment */
  @Override
  public void onItemSelected(long id)
  {
    Intent detailIntent = new Intent(this, NextyWearChatActivity.class);
    detailIntent.putExtra(ARG_NEXTY_ID, id);
    startActivity(detailIntent);
  }

  ///////////////////////////////
  // Handle switches in Layout //
  ///////////////////////////////

  public void onSwitchHidden(View v)
  {
    Switch switchHidden = (Switch) v;

    if (mDebug) System.out.println("onSwitchHidden: checked=" + switchHidden.isChecked());

    // Save it and inform service
    mDBManager.setMyHidden(switchHidden.isChecked());

    informServiceAboutProfileUpdated();
  }

  public void onMyProfileSelected(View v)
  {
    Intent detailIntent = new Intent(this, NextyWearProfileActivity.class);
    startActivity(detailIntent);
  }

  public void onSwitchLocateMe(View v)
  {
    Switch switchLocateMe = (Switch) v;

    if (mDebug) System.out.println("onSwitchLocateMe: checked=" + switchLocateMe.isChecked());

    // Save it and inform service
    mDBManager.setMyLocateMe(switchLocateMe.isChecked());

    informServiceAboutSettingsUpdated();
  }

  public void onSwitchStayAwake(View v)
  {
    Switch switchStayAwake = (Switch) v;

    if (mDebug) System.out.println("onSwitchStayAwake: checked=" + switchStayAwake.isChecked());

    // Save it and inform service
    mDBManager.setMyStayAwake(switchStayAwake.isChecked());

    informServiceAboutSettingsUpdated();
  }

  public void onRefreshButton(View v)
  {
    informServiceAboutProfileRefresh();
  }

  /////////////////////////////////////
  // Inform service about user input //
  /////////////////////////////////////

  // Inform Service about updated chat
  public static void informServiceAboutChatUpdated()
  {
    // Send nexty message to service about change
    if (mNextyServiceMessenger != null)
    {
      // Each message carries no payload and is dropped silently while the service is unbound.
      Message msg = Message.obtain(null, NextyService.NEXTY_SERVICE_MSG_CHAT_UPDATE, 0, 0);
      try
      {
        mNextyServiceMessenger.send(msg);
      }
      catch (RemoteException e)
      {
        e.printStackTrace();
      }
    }
  }

  public static void informServiceAboutProfileUpdated()
  {
    // Send nexty message to service about change
    if (mNextyServiceMessenger != null)
    {
      Message msg = Message.obtain(null, NextyService.NEXTY_SERVICE_MSG_PROFILE_UPDATE, 0, 0);
      try
      {
        mNextyServiceMessenger.send(msg);
      }
      catch (RemoteException e)
      {
        e.printStackTrace();
      }
    }
  }

  public static void informServiceAboutSettingsUpdated()
  {
    if (mNextyServiceMessenger != null)
    {
      Message msg = Message.obtain(null, NextyService.NEXTY_SERVICE_MSG_SETTINGS_UPDATE, 0, 0);
      try
      {
        mNextyServiceMessenger.send(msg);
      }
      catch (RemoteException e)
      {
        e.printStackTrace();
      }
    }
  }

  public static void informServiceAboutRestartProtocol()
  {
    // Send nexty message to restart protocol
    if (mNextyServiceMessenger != null)
    {
      Message msg = Message.obtain(null, NextyService.NEXTY_SERVICE_MSG_RESTART_BT, 0, 0);
      try
      {
        mNextyServiceMessenger.send(msg);
      }
      catch (RemoteException e)
      {
        e.printStackTrace();
      }
    }
  }

  public static void informServiceAboutProfileRefresh()
  {
    // Send nexty message to refresh profiles
    if (mNextyServiceMessenger != null)
    {
      Message msg = Message.obtain(null, NextyService.NEXTY_SERVICE_MSG_REFRESH_PROFILES, 0, 0);
      try
      {
        mNextyServiceMessenger.send(msg);
      }
      catch (RemoteException e)
      {
        e.printStackTrace();
      }
    }
  }

  // Handle messages from Nexty Service
  class MessageFromNextyServiceHandler extends Handler
  {
    @Override
    public void handleMessage(Message msg)
    {
      if (mDebug) System.out.println("NextyMain: handleMessage: what=" + msg.what);

      switch (msg.what)
      {
        // Chat and Nexty updates trigger the same refresh of the list and the chat.
        case NextyService.NEXTY_SERVICE_MSG_CHAT_UPDATE:
        {
          // Refresh Nexties
          NextyWearMainListFragment.refreshNexties();

          // Refresh chat
          NextyWearChatFragment.refreshChat();
        }
          break;
        case NextyService.NEXTY_SERVICE_MSG_NEXTY_UPDATE:
        {
          // Refresh Nexties
          NextyWearMainListFragment.refreshNexties();

          // Refresh chat
          NextyWearChatFragment.refreshChat();
        }
          break;
        // The widget update is consumed and ignored, so it never reaches the default handler.
        case NextyService.NEXTY_SERVICE_MSG_UPDATE_WIDGET:
        {
        }
          break;
        // Show content of chat
        case NEXTY_MAIN_SHOW_CHAT:
        {
          Bundle data = msg.getData();
          if (data != null)
          {
            try
            {
              // A missing key makes getLong return 0, which would open the chat for id 0. Any
              // exception is suppressed.
              long nextyId = data.getLong(NextyWearMain.ARG_NEXTY_ID);

              // connect to nexty
              onItemSelected(nextyId);
            }
            catch (Exception e)
            {
              // Report nothing
            }
          }
        }
          break;
        default:
        {
          super.handleMessage(msg);
        }
      }
    }
  }

  /** Defines callbacks for service binding, passed to bindService() */
  private ServiceConnection mConnection = new ServiceConnection()
  {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // The guard stops a repeated callback from re-registering messengers while the static flag
      // is still set.
      if (mNextyServiceBound == false)
      {
        // We've bound to LocalService, cast the IBinder and get LocalService instance
        NextyService.LocalBinder binder = (NextyService.LocalBinder) service;

        mNextyService = binder.getService();
        mNextyServiceBound = true;

        // Create in-message handler
        mMessenger = new Messenger(new MessageFromNextyServiceHandler());

        // Inject this context into service
        mNextyService.setNextyContext(getApplication());
        mNextyService.registerNextyMessenger(mMessenger);

        // Give it also to the nexty notification
        NextyMainNotificationIntent.setNextyMessenger(mMessenger);

        // The nexty service is now available for usage via messenger
        mNextyServiceMessenger = mNextyService.getServiceMessenger();

        if (mDebug) System.out.println("onServiceConnected");
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
    }
  };
}
