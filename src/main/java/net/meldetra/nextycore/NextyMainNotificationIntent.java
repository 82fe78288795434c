package net.meldetra.nextycore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * handle notification intent
 */
public class NextyMainNotificationIntent extends Activity
{

	/**
	 * Senders must put the section as an int and the id as a long; those are the getters used in
	 * onNewIntent.
	 */
	public static final String ARG_SECTION_NUMBER = "section_number"; //arg for intent extras
	public static final String ARG_NEXTY_ID = "nexty_id"; //arg for intent extras
	
	/**
	 * Message.what for the receiver; the data bundle holds the original extras.
	 */
	public static final int NEXTY_MAIN_SHOW_CHAT = 10; // message to show a chat received in extras/args

	private boolean mDebug = util.debugSwitch();
	
	// messenger to communicate with MainActivity
	private static Messenger mMessenger = null;
	
	/**
	 * save messenger to communicate with MainActivity
	 * @param _messenger  messenger that receives the notification messages
	 */
	public static void setNextyMessenger(Messenger _messenger)
	{	mMessenger = _messenger;
	}  //setNextyMessenger
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// onNewIntent runs only for later intents to an existing instance, so the launching intent
		// is passed here by hand.
		onNewIntent(getIntent()); // handle the launching intent like a new one
	}
	
	@Override
	public void onNewIntent(Intent _intent)
	{
		// print debug info for extras
		Bundle extras = _intent.getExtras();
	    if (extras != null) 
	    {
	    	// A missing key reads as 0.
	    	int iSection = extras.getInt(NextyMainNotificationIntent.ARG_SECTION_NUMBER);
	    	long nextyId = extras.getLong(NextyMainNotificationIntent.ARG_NEXTY_ID);
	    	
	    	if (mDebug)
	    		System.out.println("NextyMain: NextyMainNotificationIntent: onNewIntent: iSection=" + iSection + " nextyId=" + nextyId);
	    			
	    	// This stays null until setNextyMessenger is called. Without it the intent is dropped.
	    	if (mMessenger != null)  //assume already retrieved and saved by MainActivity
	    	{
	    		// send message "show chat" and arguments
	    		Message msg = Message.obtain(null, NEXTY_MAIN_SHOW_CHAT, 0, 0);
	    		msg.setData(extras);
	    		
				try {
					mMessenger.send(msg);
				} catch (RemoteException e) {
					System.out.println("NextyMain: NextyMainNotificationIntent: ERROR: send:" + e.getMessage());
				}
		    }
	    	else  //cannot establish communication with MainActivity
	    		System.out.println("NextyMain: NextyMainNotificationIntent: ERROR: mMessenger=null");
	    }
	    else
	    	if (mDebug)
	    		System.out.println("NextyMain: NextyMainNotificationIntent: onNewIntent: extras=null");
	    
		// The activity closes on every path, whether or not the message was sent.
		finish();
	}  //onNewIntent


}  //class NextyMainNotificationIntent
