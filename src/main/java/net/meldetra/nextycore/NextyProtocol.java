/*
 * Carries Nexty chat, profile, public-key and acknowledgement records over Bluetooth, with a
 * routing fallback for peers that cannot be reached directly. Each outgoing record is
 * Java-serialized into a MessageHeader payload, encrypted with the peer's stored public key (chat
 * and profile only), and guarded by a CRC32 of that payload. The header itself is serialized and
 * handed to NextyBluetooth; if the direct send fails, it is passed to NextyRouting. Incoming bytes
 * from the Bluetooth callbacks go through onReceivedBytes, which checks the checksum, dispatches
 * on the message type, and updates the database and the UI. setDBManager and setNextyService must
 * be called before start, setBluetoothAdapter or any send, because every path dereferences both.
 */
package net.meldetra.nextycore;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.database.Cursor;
import android.location.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.zip.CRC32;

import net.meldetra.nexty.ChatAckMessage;
import net.meldetra.nexty.ChatMessage;
import net.meldetra.nexty.MessageHeader;
import net.meldetra.nexty.ProfileMessage;
import net.meldetra.nexty.PublicKeyMessage;

public class NextyProtocol
{
	private static final boolean mLocalLoopback = false;
	
	//
	// make this a class of it's own?
	//
	public static final int MESSAGE_NOT_SENT = 0;
	/**
	 * Result codes of sendChatMessage; sendAllChatMessages turns each into a chat status or a
	 * routing-counter change in the database.
	 */
	public static final int MESSAGE_SENT = 1;
	public static final int MESSAGE_ROUTED = 2;
	public static final int MESSAGE_ERROR = 3;
	
	/**
	 * Wire type codes stored in MessageHeader.mMessageType; onReceivedBytes has no default case,
	 * so a header with any other code is dropped without output.
	 */
	private static final int MSG_TYPE_CHAT_MESSAGE = 1;
	private static final int MSG_TYPE_PROFILE_MESSAGE = 2;
	private static final int MSG_TYPE_PUBLIC_KEY_MESSAGE = 3;
	private static final int MSG_TYPE_CHAT_ACK_MESSAGE = 4;
	private static final int MSG_TYPE_ROUTED_PROFILE_MESSAGE = 5;		// forwarded MSG_TYPE_PROFILE_MESSAGE, limited by TTL; answered with own profile
	private static final int MSG_TYPE_ANSWER_PROFILE_MESSAGE = 6;		// same as MSG_TYPE_ROUTED_PROFILE_MESSAGE but without forwarding of the answer
	
	/**
	 * Gates every console trace; error lines are printed regardless of this flag.
	 */
	private boolean mDebug = util.debugSwitch();
	
	private NextyDBManager mDBManager = null;
	private NextyService mNextyService = null;
	/**
	 * Wired to mBT, mDBManager and this protocol only in start(), so routing calls before start()
	 * use an unconfigured instance.
	 */
	private NextyRouting mNextyRouting = new NextyRouting();
	
	/**
	 * Stored with every profile added from a profile message; both stay null until setMyLocation
	 * is called.
	 */
	private Location mLocation = null;
	
	private String mCurrentStreet = null;
	
	private NextyBluetooth mBT = new NextyBluetooth();
	
	public void setDBManager(NextyDBManager obj)
	{
		mDBManager = obj;
	}
	
	public void setNextyService(NextyService obj)
	{
		mNextyService = obj;
	}

	/**
	 * Used only for debug output; codes outside the six types give "MSG_TYPE_unknown".
	 */
	private String messageTypeToString(int messageType)
	{
		String result = "MSG_TYPE_unknown";
		
		switch(messageType)
		{
		case MSG_TYPE_CHAT_MESSAGE:
			result = "MSG_TYPE_CHAT_MESSAGE";
			break;
		case MSG_TYPE_PROFILE_MESSAGE:
			result = "MSG_TYPE_PROFILE_MESSAGE";
			break;
		case MSG_TYPE_PUBLIC_KEY_MESSAGE:
			result = "MSG_TYPE_PUBLIC_KEY_MESSAGE";
			break;
		case MSG_TYPE_CHAT_ACK_MESSAGE:
			result = "MSG_TYPE_CHAT_ACK_MESSAGE";
			break;
		case MSG_TYPE_ROUTED_PROFILE_MESSAGE:
			result = "MSG_TYPE_ROUTED_PROFILE_MESSAGE";
			break;
		case MSG_TYPE_ANSWER_PROFILE_MESSAGE:
			result = "MSG_TYPE_ANSWER_PROFILE_MESSAGE";
			break;
		default:
			break;
		}
		
		return result;
	}
	
	public void setMyLocation(Location loc, String currentStreet)
	{
		mLocation = loc;
		mCurrentStreet = currentStreet;
	}

	/**
	 * The adapter is handed to mBT before the address check, so it is set even when this returns
	 * false. Only a non-null address is stored in the database, and that needs mDBManager to be
	 * set already.
	 */
	public boolean setBluetoothAdapter(BluetoothAdapter bta)
	{
		mBT.setBluetoothAdapter(bta);
		
		String address = bta.getAddress();
		
		if (address == null)
		{
			return(false);
		}
		else
		{
			// store BD address in database
			mDBManager.setMyBDAddress(bta.getAddress());
			
			return(true);
		}
	}

	public void setContext(Service ctx)
	{
		mBT.setContext(ctx);
	}
	
	/**
	 * Set on the callback thread and cleared by the sender thread, so a second
	 * onSendAllUnsentMessages while a sender is still running returns at once. Direct calls of
	 * sendAllChatMessages, such as the one in onReceivedBytes, do not check or set it.
	 */
	private boolean mSenderThreadRunning = false;
	
	// start nexty protocol: registering bluetooth callbacks
	public void start()
	{
		// register for callbacks for other parts of program
		NextyBluetoothCallbacks callbacks = new NextyBluetoothCallbacks()
		{
			@Override
			public void onDeviceConnected(BTDevice dev)
			{
				if (mDebug)
					System.out.println("NextyProtocol: onDeviceConnected: " + dev.mName + " " + dev.mBDAddress);
				
				// Every new connection starts the handshake with our public key; the peer stores
				// it and answers with an initial profile that it can encrypt to us.
				sendMyPublicKey(dev.mBDAddress);
			}
			
			@Override
			public void onDeviceDisconnected(BTDevice dev)
			{
				if (mDebug)
					System.out.println("NextyProtocol: onDeviceDisconnected: " + dev.mName + " " + dev.mBDAddress);

				// nexty went offline: clear its status flags
				long nextyId = mDBManager.getNextyId(dev.mBDAddress);
				
				// getNextyId yields -1 for an address with no stored nexty; then nothing is
				// changed and the UI is not told.
				if (nextyId != -1)
				{
					mDBManager.removeStatusFromNexty(nextyId, NextyDBManager.NEXTY_STATUS_ONLINE | NextyDBManager.NEXTY_STATUS_REACHABLE);
					mNextyService.sendMessageToNextyMain(NextyService.NEXTY_SERVICE_MSG_NEXTY_UPDATE);
				}
			}

			// a remote nexty has sent a message
			@Override
			public void onReceiveMessage(BTDevice dev, final byte[] rawMessage)
			{
				if (mDebug)
					System.out.println("NextyProtocol: onReceiveMessage: " + dev.mName + " " + dev.mBDAddress);
				
				// hand over messages to protocol handling
				onReceivedBytes(dev.mBDAddress, rawMessage);
			}
			
			@Override
			public void onSendAllUnsentMessages()
			{
				// are we already running?
				if (mSenderThreadRunning)
					return;
				
				// Set before the thread starts, so the guard already holds when the next callback
				// arrives.
				mSenderThreadRunning = true;	// we are running
				
				if (mDebug)
					System.out.println("NextyProtocol: onSendAllUnsentMessages");

				// send all unsent messages in DB in a separate thread
				Thread sender = new Thread()
				{
					public void run()
					{
						sendAllChatMessages();
						
						mSenderThreadRunning = false;	// done
					}
				};
				
				sender.start();
			};
		};
		
		// Callbacks are registered before mBT.start() so the Bluetooth layer has them from its
		// first event.
		mBT.registerCallbacks(callbacks);

		// start bluetooth
		mBT.start();
		
		// Routing receives the current mDBManager reference here, so setDBManager must already
		// have been called.
		mNextyRouting.setBT(mBT);
		mNextyRouting.setDBManager(mDBManager);
		mNextyRouting.setNextyProtocol(this);
	}
	
	// shutdown protocol
	public void close()
	{
		mBT.close();
	}

	public void forceProtocolRestart()
	{
		// Only asks mBT to restart; no protocol state in this class is reset.
		if (mBT != null)
		{
			mBT.setForceProtocolRestart();
		}
	}
	
	public int scan()
	{
		// Returns mBT's scan result unchanged.
		return(mBT.scan());
	}
	
	// convert object to byte[]
	public byte[] messageToBytes(Object obj)
    {
        // On a serialization error the stack trace is printed and whatever bytes were written up
        // to then are returned instead of null.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        
        try
        {
	    	ObjectOutputStream out = new ObjectOutputStream(bos);
	
	    	out.writeObject(obj);
			// Closing flushes the ObjectOutputStream's internal buffer into bos; without it
			// toByteArray could miss the end of the object.
			out.close();
        }
        catch(Exception ex)
        {
			ex.printStackTrace();
        }
        
        return(bos.toByteArray());
    }
    
	private long calcCheckSum(byte b[])
	{
		// The CRC32 value is unsigned 32-bit, held in a long from 0 to 4294967295; the array must
		// be non-null.
		CRC32 cs = new CRC32();
		
		cs.reset();
		cs.update(b);
		
		return(cs.getValue());
	}
	
	// returns MESSAGE_SENT, MESSAGE_ROUTED, MESSAGE_NOT_SENT or MESSAGE_ERROR
	private int sendChatMessage(ChatMessage chatMessage, boolean doNotRoute)
	{
		// The outcome depends on doNotRoute and the peer's online flag. With doNotRoute true the
		// message is only sent directly: MESSAGE_SENT or MESSAGE_NOT_SENT, never routed. With
		// doNotRoute false and the peer online, a failed direct send falls back to routing. With
		// the peer offline it goes straight to routing with no Bluetooth attempt. Example:
		// routingCounter 2 gives doNotRoute false; an offline peer and a stored route give
		// MESSAGE_ROUTED.
		MessageHeader mh = new MessageHeader();
		
		// chat message
		mh.mMessageType = MSG_TYPE_CHAT_MESSAGE;

		// target is remote device
		mh.mTargetBDAddress = chatMessage.mNextyBDAddress;
		
		// source is local device
		mh.mSourceBDAddress = mDBManager.getMyBDAddress();

		// encrypt
		mh.mPayload = NextyCypher.encrypt(mDBManager.getNextyPublicKey(chatMessage.mNextyId), false, messageToBytes(chatMessage));
		
		// The payload was encrypted with the peer's stored public key; mProtocolVersion is not set
		// on this header.
		int result = MESSAGE_ERROR;
		
		// A null payload means encryption gave nothing back, so neither Bluetooth nor routing is
		// tried.
		if (mh.mPayload == null)
		{
			System.out.println("NextyProtocol: sendChatMessage: ERROR: encryption failed");
			
			return(MESSAGE_ERROR);
		}
		else
		{
			// The checksum covers the encrypted bytes, which is exactly what the receiver
			// recomputes over before it decrypts.
			mh.mPayloadCheckSum = calcCheckSum(mh.mPayload);
			
			if ((doNotRoute) || (mDBManager.isNextyOnline(chatMessage.mNextyId)))
			{
				// encode message
				byte[] rawMessage = messageToBytes(mh);
				
				boolean messageSent = mBT.sendMessage(mh.mTargetBDAddress, rawMessage);
				
				// A failed send under doNotRoute is reported as MESSAGE_NOT_SENT rather than being
				// routed.
				if ((doNotRoute) || (messageSent))
				{
					if (messageSent)
						result = MESSAGE_SENT;
					else
						result = MESSAGE_NOT_SENT;
				}
				else
				{
					boolean wasStored = mNextyRouting.routeRawMessage(mDBManager.getMyBDAddress(), mh);
					
					if (wasStored)
						result = MESSAGE_ROUTED;
					else
						result = MESSAGE_NOT_SENT;
				}
			}
			else
			{
				// nexty is not online: hand message over to routing
				boolean wasStored = mNextyRouting.routeRawMessage(mDBManager.getMyBDAddress(), mh);
				
				if (wasStored)
					result = MESSAGE_ROUTED;
				else
					result = MESSAGE_NOT_SENT;
			}
		}
		
		return(result);
	}
	
	// convert byte[] into original object
	private Serializable bytesToMessage(byte[] rawMessage)
	{
		// Returns null for null input, for any stream error, and for any record rejected by
		// resolveClass; callers cast the result to the type they expect.
		Serializable obj = null;
		
		if (rawMessage == null)
		{
			return(null);
		}
		else
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(rawMessage);
			ObjectInputStream in = null;
			
			try
			{
				// only the wire records and their byte arrays are read
				in = new ObjectInputStream(bis)
				{
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
					{
						// Called for each class descriptor in the stream, including field and
						// array classes, before any instance is built. A rejection throws
						// InvalidClassException, which the catch below turns into null. String
						// values are serialized without a class descriptor and do not pass through
						// here.
						if (!desc.getName().startsWith("net.meldetra.nexty.") && !desc.getName().equals("[B"))
							throw new InvalidClassException(desc.getName(), "not a Nexty record");
						
						return(super.resolveClass(desc));
					}
				};
				obj = (Serializable)in.readObject();
			}
			catch(Exception ex)
			{
				System.out.println("NextyProtocol: bytesToMessage ERROR: " + ex.getMessage());
				ex.printStackTrace();
				
				obj = null;
			}
			
			// Closing is kept apart from reading, so a failure while closing cannot discard an
			// object that was already read.
			try
			{
			    if (in != null)
			        in.close();
			}
			catch (Exception ex)
			{
			}
		}
	    
		return(obj);
	}

	// refresh all profiles, new profiles are learnt through onReceivedBytes()
	public void refreshProfiles()
	{
		// The cursor is passed back on each call, starting from null, until the manager returns
		// null.
		Cursor c = null;
		
		while(true)
		{
			c = mDBManager.iterateOnlineNexties(c);
			
			if (c == null)
				break;
			
			String BDAddress = mDBManager.getNextyBDAddress(c);
			
			// The public key is sent first so the peer holds our key; the profile follows as an
			// answer type that the peer does not forward.
			sendMyPublicKey(BDAddress);		// resend public profile key every time
			sendMyProfile(false, BDAddress, false);
		}
	}
	
	// a remote nexty has sent us a message
	public void onReceivedBytes(String BDAddress, byte[] rawMessage)
	{
		// Steps: deserialize the header, check the CRC of the payload, then act on the type; the
		// records for us are decrypted with our private key only after the checksum passes.
		MessageHeader mh = (MessageHeader)bytesToMessage(rawMessage);

		if (mh == null)
		{
			System.out.println("NextyProtocol: onReceivedBytes: ERROR: stream corrupt");
		}
		else
		{
			// The CRC is recomputed over the payload as received; on a mismatch the message is
			// dropped and nothing is routed.
			if (mh.mPayloadCheckSum != calcCheckSum(mh.mPayload))
			{
				System.out.println("NextyProtocol: onReceivedBytes: ERROR: checksum");
				
				return;
			}
			
			if (mh.mProtocolVersion != 1)
			{
			}
			
			switch(mh.mMessageType)
			{
			case MSG_TYPE_CHAT_MESSAGE:
				// did we receive a nexty message for us?
				if (mh.mTargetBDAddress.equals(mDBManager.getMyBDAddress()) == false)
				{
					// not for us: hand it over to routing
					mNextyRouting.routeRawMessage(BDAddress, mh);
				}
				else
				{
					long nextyId = mDBManager.getNextyId(mh.mSourceBDAddress);
					
					if (mDebug) System.out.println("NextyProtocol: MSG_TYPE_CHAT_MESSAGE: nextyId=" + nextyId);
					
					// Chat from a source without a stored nexty is neither decrypted nor
					// acknowledged.
					if (nextyId >= 0)
					{
						// decrypt
						ChatMessage chatMessage = (ChatMessage)bytesToMessage(NextyCypher.decrypt(mDBManager.getMyPrivateKey(), true, mh.mPayload));
						
						// Null here covers both a failed decryption and a rejected payload; either
						// way no acknowledgement is sent.
						if (chatMessage != null)
						{
							boolean messageAdded = mDBManager.addReceivedChatMessage(nextyId, chatMessage);
							
							// The acknowledgement goes out even when the message was already
							// stored, so a resent copy is confirmed again; new-mail status, UI
							// update and notification only follow a new message.
							sendChatAck(mh.mSourceBDAddress, chatMessage.mMessageId);
							
							if (messageAdded)
							{
								mDBManager.addStatusFromNexty(nextyId, NextyDBManager.NEXTY_STATUS_NEW_MAIL);
								mDBManager.addStatusFromNexty(mDBManager.getNextyId(mh.mSourceBDAddress), NextyDBManager.NEXTY_STATUS_REACHABLE);

								// refresh UI
								mNextyService.sendMessageToNextyMain(NextyService.NEXTY_SERVICE_MSG_CHAT_UPDATE);
								
								mNextyService.showNotification(nextyId, chatMessage.mMessage);
							}
							else
							{
								if (mDebug) System.out.println("NextyProtocol: onReceivedBytes: message not added - already in");
							}
						}
					}
				}
				break;
			case MSG_TYPE_PROFILE_MESSAGE:
				// fall through
			case MSG_TYPE_ROUTED_PROFILE_MESSAGE:
				// fall through
			case MSG_TYPE_ANSWER_PROFILE_MESSAGE:
				// All three profile types share this handling; only the reply and the forwarding
				// below depend on the type.
				if (mh.mTargetBDAddress.equals(mDBManager.getMyBDAddress()) == false)
				{
					// no, forward it
					mNextyRouting.routeRawMessage(BDAddress, mh);
				}
				else
				{
					// yes, process it
					
					// decrypt
					ProfileMessage profileMessage = (ProfileMessage)bytesToMessage(NextyCypher.decrypt(mDBManager.getMyPrivateKey(), true, mh.mPayload));
					
					if (profileMessage != null)
					{
						if (mDebug) System.out.println("NextyProtocol: " + messageTypeToString(mh.mMessageType) + ": profile=" + profileMessage.mName);

						// Read before addNewProfile writes the incoming profile, so the flags
						// reflect what was stored before this message.
						int whatHasChanged = mDBManager.getChangedItemsInProfile(mh.mSourceBDAddress, profileMessage);
						
						boolean addProfile = true;
						
						// gho mode: check if this is an already known profile
						if (profileMessage.mHidden != 0)	// was a gho mode nexty?
						{
							// yes this nexty was hidden before
							if (mDBManager.getNextyId(mh.mSourceBDAddress) == -1)	// unknown?
							{
								addProfile = false;
							}
						} 
						
						if (addProfile)
						{
							// add profile to nexty database
							long nextyId = mDBManager.addNewProfile(mh.mSourceBDAddress, profileMessage, mLocation, mCurrentStreet);
							
							// A routed profile is answered with our own profile as an answer type
							// and without routing, so the answer is not forwarded again.
							if (mh.mMessageType == MSG_TYPE_ROUTED_PROFILE_MESSAGE)
							{
								// send our profile as well
								sendMyProfile(false, mh.mSourceBDAddress, true);
							}
							
							// Types PROFILE and ROUTED_PROFILE are passed on;
							// forwardProfileMessage overwrites the TTL, type, target, payload and
							// checksum of mh in place.
							if (mh.mMessageType != MSG_TYPE_ANSWER_PROFILE_MESSAGE)
							{
								// forward profile to other online nexties
								forwardProfileMessage(BDAddress, mh, profileMessage);
							}
							
							// An equality test, so the new-nexty notification only appears when
							// the value is exactly PROFILE_NEW.
							if (whatHasChanged == NextyDBManager.PROFILE_NEW)
							{
								mNextyService.showNotification(nextyId, null);
							}

							String text = null;
							byte[] picture = null;
							
							// bit 1: status text changed
							if ((whatHasChanged & NextyDBManager.PROFILE_TEXT_HAS_CHANGED) != 0)
							{
								text = profileMessage.mText;
							}
							
							// bit 2: picture changed
							if ((whatHasChanged & NextyDBManager.PROFILE_PICTURE_HAS_CHANGED) != 0)
							{
								if (text == null)
									text = mNextyService.getResources().getString(R.string.new_profile_picture);

								picture = profileMessage.mPicture;
							}
							
							if ((text != null) || (picture != null))
							{
								mDBManager.addNewChatPictureMessage(nextyId, false, text, picture);
								
								mNextyService.showNotification(nextyId, profileMessage.mText);
							}

							// send received profile message notification
							mDBManager.addStatusFromNexty(nextyId, NextyDBManager.NEXTY_STATUS_ONLINE);
							// After the UI is told, pending chat messages are sent on this
							// receiving thread, outside the mSenderThreadRunning guard.
							mNextyService.sendMessageToNextyMain(NextyService.NEXTY_SERVICE_MSG_NEXTY_UPDATE);

							// send pending chat messages
							sendAllChatMessages();
						}
					}
				}	// end else
				break;
			case MSG_TYPE_PUBLIC_KEY_MESSAGE:
				// The key payload is plain serialized data, not encrypted, because the sender
				// cannot encrypt to us before we hold its key. The key is stored and we answer
				// with an initial profile, sent only directly.
				PublicKeyMessage publicKeyMessage = (PublicKeyMessage)bytesToMessage(mh.mPayload);
				
				if (publicKeyMessage != null)
				{
					mDBManager.addNewProfile(mh.mSourceBDAddress, publicKeyMessage.mPublicKey);
					
					// send our profile as well
					sendMyProfile(true, mh.mSourceBDAddress, true);
					
					// trigger list refresh
					mNextyService.sendMessageToNextyMain(NextyService.NEXTY_SERVICE_MSG_NEXTY_UPDATE);
				}
				break;
			case MSG_TYPE_CHAT_ACK_MESSAGE:
				if (mDebug) System.out.println("NextyProtocol: MSG_TYPE_CHAT_ACK_MESSAGE");

				// did we receive a nexty message for us?
				if (mh.mTargetBDAddress.equals(mDBManager.getMyBDAddress()) == false)
				{
					// not for us: hand it over to routing
					mNextyRouting.routeRawMessage(BDAddress, mh);
				}
				else
				{
					long nextyId = mDBManager.getNextyId(mh.mSourceBDAddress);
					
					if (mDebug) System.out.println("NextyProtocol: MSG_TYPE_CHAT_ACK_MESSAGE: nextyId=" + nextyId);
					
					if (nextyId >= 0)
					{
						// The acknowledgement payload is plain serialized data; only the message
						// id inside it is used.
						ChatAckMessage ackMessage = (ChatAckMessage)bytesToMessage(mh.mPayload);
						
						// determine message's status
						if (ackMessage != null)
						{
							boolean statusChanged = false;
							
							// determine current message status in DB
							int messageStatus = mDBManager.getChatMessageStatus(nextyId, ackMessage.mMessageId);
							
							// ROUTED is checked first, so a status with both bits becomes
							// ROUTED_ACK; a status with neither bit leaves the database and UI
							// unchanged.
							if ((messageStatus & NextyDBManager.NEXTY_CHAT_STATUS_MESSAGE_ROUTED) != 0)
							{
								// ack for a routed message
								mDBManager.setStatusToChatMessage(ackMessage.mMessageId, nextyId, NextyDBManager.NEXTY_CHAT_STATUS_MESSAGE_ROUTED_ACK);
	
								statusChanged = true;
							}
							else if ((messageStatus & NextyDBManager.NEXTY_CHAT_STATUS_MESSAGE_SENT) != 0)
							{
								// ack for a directly sent message
								mDBManager.setStatusToChatMessage(ackMessage.mMessageId, nextyId, NextyDBManager.NEXTY_CHAT_STATUS_MESSAGE_SENT_ACK);
	
								statusChanged = true;
							}

							// inform UI if there was any change
							if (statusChanged)
							{
								// Reachability is set only when the acknowledgement changed a
								// message status.
								mDBManager.addStatusFromNexty(nextyId, NextyDBManager.NEXTY_STATUS_REACHABLE);
								mNextyService.sendMessageToNextyMain(NextyService.NEXTY_SERVICE_MSG_CHAT_UPDATE);
							}
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Each hop decrements the TTL once for all its copies. Example: a profile arriving with TTL 2
	 * is sent on with 1, the next hop sends it on with 0, and the hop after that stops at this
	 * check. The type is set to ROUTED_PROFILE so each receiver answers with its own profile.
	 */
	public void forwardProfileMessage(String BDAddressToAvoid, MessageHeader mh, ProfileMessage pm)
	{
		if (mh.mTTL == 0)
			return;
		
		mh.mTTL--;
		mh.mMessageType = MSG_TYPE_ROUTED_PROFILE_MESSAGE;
		
		// broadcast profile send
		Cursor c = null;
		
		while(true)
		{
			c = mDBManager.iterateOnlineNexties(c);
			
			if (c == null)
				break;
			
			String BDAddressTo = mDBManager.getNextyBDAddress(c);
			
			// Prefix matches skip the device the header came from and the profile's original
			// source; every other online nexty gets a copy re-encrypted with its own key.
			if ((BDAddressTo.startsWith(BDAddressToAvoid) == false) && (BDAddressTo.startsWith(mh.mSourceBDAddress) == false))
			{
				if (mDebug) System.out.println("NextyProtocol: forwardProfileMessage: forward profile=" + pm.mName + " to=" + BDAddressTo + " mh.mTTL=" + mh.mTTL);
				
				// forward
				mh.mTargetBDAddress = BDAddressTo;
				
				// encrypt
				mh.mPayload = NextyCypher.encrypt(mDBManager.getNextyPublicKey(BDAddressTo), false, messageToBytes(pm));
				
				if (mh.mPayload == null)
				{
					System.out.println("NextyProtocol: sendChatMessage: ERROR: encryption failed");
				}
				else
				{
					mh.mPayloadCheckSum = calcCheckSum(mh.mPayload);
	
					if (mh.mProtocolVersion != 1)
					{
					}
					
					// encode message
					byte[] rawMessage = messageToBytes(mh);
					
					// Send results are ignored here, with no routing fallback; an encryption
					// failure skips only that recipient.
					mBT.sendMessage(mh.mTargetBDAddress, rawMessage);
				}
			}
		}
		
	}
	
	/**
	 * Each unsent message is sent direct-only when its routing counter is 0 or below, and may be
	 * routed otherwise. SENT marks it sent; ROUTED lowers the counter and marks it routed; ERROR
	 * sets the counter to 0; NOT_SENT with a counter of exactly 0 marks routing failed, while a
	 * positive counter leaves the message for a later pass. Example: counter 1, peer offline,
	 * route stored gives ROUTED and counter 0, so the next pass only tries a direct send.
	 */
	public void sendAllChatMessages()
	{
		boolean doneAnything = false;
		
		Cursor c = null;
		
		while(true)
		{
			c = mDBManager.iterateUnsentChatMessages(c);
			
			if (c == null)
				break;

			ChatMessage chatMessage = mDBManager.getChatMessage(c);
			
			int routingCounter = mDBManager.getChatMessageRoutingCounter(c);
			
			if (mDebug) System.out.println("NextyProtocol: sendAllChatMessages: mMessageId=" + chatMessage.mMessageId + " routingCounter=" + routingCounter + " target=" + chatMessage.mNextyBDAddress);

			int sentState = sendChatMessage(chatMessage, (routingCounter <= 0));
			
			if (sentState == MESSAGE_SENT)
			{
				if (mDebug) System.out.println("NextyProtocol: sendAllChatMessages: OK");
				
				// mark message as sent
				mDBManager.setStatusToChatMessage(chatMessage.mMessageId, chatMessage.mNextyId, NextyDBManager.NEXTY_CHAT_STATUS_MESSAGE_SENT);
				
				doneAnything = true;
			}
			else if (sentState == MESSAGE_ROUTED)
			{
				// decrease routing counter
				mDBManager.decreaseChatMessageRoutingCounter(c);
				
				// mark message as routing process
				mDBManager.setStatusToChatMessage(chatMessage.mMessageId, chatMessage.mNextyId, NextyDBManager.NEXTY_CHAT_STATUS_MESSAGE_ROUTED);

				doneAnything = true;
			}
			else if (sentState == MESSAGE_ERROR)
			{
				// avoid resending attempts; 
				mDBManager.setRoutingCounter(chatMessage.mNextyId, chatMessage.mMessageId, 0);
			}
			else
			{
				// sending (not routing) failed; can we decrease the routing counter?
				if (routingCounter == 0)
				{
					// routingCounter already 0, so no other option to deliver the message, so quit it.
					mDBManager.setStatusToChatMessage(chatMessage.mMessageId, chatMessage.mNextyId, NextyDBManager.NEXTY_CHAT_STATUS_MESSAGE_ROUTING_FAILED);
	
					doneAnything = true;
				}
			}

			// if message couldn't be sent, the nexty is also not online
			if (sentState != MESSAGE_SENT)
			{
				mDBManager.removeStatusFromNexty(chatMessage.mNextyId, NextyDBManager.NEXTY_STATUS_ONLINE | NextyDBManager.NEXTY_STATUS_REACHABLE);
				
				doneAnything = true;
			}
		}

		// The UI gets one update after the loop rather than one per message.
		if (doneAnything)
		{
			// send message to UI thread to update lists
			mNextyService.sendMessageToNextyMain(NextyService.NEXTY_SERVICE_MSG_CHAT_UPDATE);			
		}
	}
	
	public void sendProfileUpdateToAll()
	{
		// Goes through all known nexties, online or not, sending initial profiles that are routed
		// when a direct send fails.
		Cursor c = null;
		
		while(true)
		{
			c = mDBManager.iterateAllKnownNexties(c);
			
			if (c == null)
				break;
			
			String BDAddress = mDBManager.getNextyBDAddress(c);
			
			sendMyProfile(true, BDAddress, false);
		}
	}
	
	public void sendMyProfile(boolean isInitial, String BDAddress, boolean doNotRouteMessage)
	{
		// send private nexty profile to nexty
		if (mDebug) System.out.println("NextyProtocol: sendMyProfile: to=" + BDAddress);
		
		// Nothing is sent when there is no own profile or when encryption fails. An initial
		// profile is one that the receiver forwards and stores; an answer profile is stored but
		// not forwarded. A failed direct send is routed unless doNotRouteMessage is true.
		ProfileMessage obj = mDBManager.getMyProfile();
		
		if (obj != null)
		{
			MessageHeader mh = new MessageHeader();
			
			// profile message
			if (isInitial)
				mh.mMessageType = MSG_TYPE_PROFILE_MESSAGE;
			else
				mh.mMessageType = MSG_TYPE_ANSWER_PROFILE_MESSAGE;

			// target is remote device
			mh.mTargetBDAddress = BDAddress;
			
			// source is local device
			mh.mSourceBDAddress = mDBManager.getMyBDAddress();
			
			// encrypt
			mh.mPayload = NextyCypher.encrypt(mDBManager.getNextyPublicKey(BDAddress), false, messageToBytes(obj));
			
			if (mh.mPayload == null)
			{
				System.out.println("NextyProtocol: sendChatMessage: ERROR: encryption failed");
			}
			else
			{
				mh.mPayloadCheckSum = calcCheckSum(mh.mPayload);
				
				mh.mProtocolVersion = 0;
				
				// encode message
				byte[] rawMessage = messageToBytes(mh);
				
				boolean messageSent = mBT.sendMessage(mh.mTargetBDAddress, rawMessage);
					
				if (messageSent == false)
				{
					if (doNotRouteMessage == false)
					{
						// route profile message
						mNextyRouting.routeRawMessage(mh.mTargetBDAddress, mh);
					}
				}
			}
		}
	}
	
	public void sendMyPublicKey(String BDAddress)
	{
		if (mDebug) System.out.println("NextyProtocol: sendMyPublicKey");
		
		// The key travels unencrypted; the send result is ignored and it is never routed. A null
		// own key sends nothing.
		PublicKeyMessage publicKeyMessage = new PublicKeyMessage();
		
		publicKeyMessage.mPublicKey = mDBManager.getMyPublicKey();
		
		if (publicKeyMessage.mPublicKey == null)
		{
			System.out.println("NextyProtocol: sendMyPublicKey: ERROR: mPublicKey=null");
		}
		else
		{
			MessageHeader mh = new MessageHeader();
			
			// public key message
			mh.mMessageType = MSG_TYPE_PUBLIC_KEY_MESSAGE;
			
			// target is remote device
			mh.mTargetBDAddress = BDAddress;
			
			// source is local device
			mh.mSourceBDAddress = mDBManager.getMyBDAddress();
			
			mh.mPayload = messageToBytes(publicKeyMessage);
			mh.mPayloadCheckSum = calcCheckSum(mh.mPayload);
			mh.mProtocolVersion = 0;
			
			// encode message
			byte[] rawMessage = messageToBytes(mh);
			
			mBT.sendMessage(mh.mTargetBDAddress, rawMessage);
		}
	}

	public void sendChatAck(String BDAddress, long messageId)
	{
		// confirm receiving a chat message to remote nexty
		if (mDebug) System.out.println("NextyProtocol: sendChatAck: messageId=" + messageId);
		
		// The acknowledgement payload is not encrypted; if the direct send fails it is handed to
		// routing with our own address as the first argument.
		ChatAckMessage ackMessage = new ChatAckMessage();
		
		ackMessage.mMessageId = messageId;
		
		MessageHeader mh = new MessageHeader();
		
		// message confirmation message
		mh.mMessageType = MSG_TYPE_CHAT_ACK_MESSAGE;
		
		// target is remote device
		mh.mTargetBDAddress = BDAddress;
		
		// source is local device
		mh.mSourceBDAddress = mDBManager.getMyBDAddress();
		
		mh.mPayload = messageToBytes(ackMessage);
		mh.mPayloadCheckSum = calcCheckSum(mh.mPayload);
		mh.mProtocolVersion = 0;
		
		// encode message
		byte[] rawMessage = messageToBytes(mh);
		
		boolean sent = mBT.sendMessage(mh.mTargetBDAddress, rawMessage);
		
		if (sent == false)
		{
			// route chat ack message
			mNextyRouting.routeRawMessage(mDBManager.getMyBDAddress(), mh);
		}
	}
}
