package net.meldetra.nextycore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * One remote Bluetooth peer: owns its client socket, a reader thread, a ping thread and a connect
 * thread, all stopped by the shared mStopThreads flag.
 */
class BTDevice {    
	// constants
	private static final int PING_INTERVAL_SEC        = 60; // seconds to wait until next ping will be sent
	/**
	 * With a 60 s interval, a peer is dropped when the counter exceeds 3, i.e. after about four
	 * pings in a row with no ping coming back.
	 */
	private static final int PING_SUPERVISION_BORDER  = 3; // if ping was not received in the last X cycles, we escalate it
	
	// application settings
	private boolean       mDebug = util.debugSwitch();    	 // show a lot of debug-messages
	private boolean       mDoConnectInParallel = true;       // connect to the devices in parallel? (could be useful to switch off)
	public BluetoothSocket mClientSocket = null;             // the socket that we'll use for sending/receiving data
	public String         mBDAddress = null;                 // Bluetooth-Address of this device
	public String         mName = null;                      // init in a new Thread

	public boolean        mConnected = false;
	
	// hold object of the NextyBluetooth-Thread that we need to send the results back to
	private NextyBluetoothCallbacks mCallbacks = null;

	// private
	private volatile boolean mStopThreads = false;              // when set the threads will stop and disconnect
	private boolean       mReaderStarted = false;               // only allow one startReader at a time
	private boolean       mConnectThreadStarted = false;        // only allow one connect thread at a time
	private BTDevice      mBTDeviceThis = null;                 // this object
	private NextyBluetooth mNextyBluetoothThis = null;          // the object that holds this object
	private BluetoothAdapter mBluetoothAdapter = null;          // the Bluetooth Adapter that we want to use
	private int           mReceivedPingSupervision = 0;
	public int	          mConnectFailedCounter = 0;            // if this counter goes over a special value, we 
	                                                            // restart the BT-Server-Socket
	final int             BTDEVICE_MAX_CONNECTION_FAILED_UNTIL_SERVER_SOCKET_RESTART = 5;
	
	/**
	 * Frame layout: 1 byte MAGIC_1, 4 byte big-endian length, 4 byte MAGIC_2, then payload. The
	 * reader below must match this exactly.
	 */
	final byte  NEXTY_MAGIC_1 = (byte)0xDE;
	final int   NEXTY_MAGIC_2 = 0x4367EDAF;

	// static
	private static Object mConnectThreadSync = new Object();

	// Constructor
    public BTDevice(NextyBluetooth nextyBluetooth,  NextyBluetoothCallbacks callbacks, BluetoothAdapter btAdapter) {
       // save objects	
       mBTDeviceThis = this;
       mNextyBluetoothThis = nextyBluetooth;
       mCallbacks = callbacks;
       mBluetoothAdapter = btAdapter;
    }
    

    /**
     * Frames and sends one message; returns false on no socket, write error or stop. An empty
     * array is sent as a ping frame (length 0).
     */
    public boolean writeBlocking(byte[] message) {
		// get Bluetooth output stream for writing
		OutputStream outStream = null;

		if (mClientSocket != null) {
			try {
			    outStream = mClientSocket.getOutputStream();
			} catch (Exception e) {
	            mClientSocket = null;

				if (mDebug) {
					System.out.println("NextyBluetooth: ERROR: getOutputStream: " + e.getMessage());			
				}
			}
		}

		boolean did_write = false;
		
		if (mClientSocket == null) {
		   // was previously disconnected
		   setConnected(false);
		} else {
           // Header is 9 bytes; e.g. a 100 byte message becomes a 109 byte frame. ByteBuffer
           // writes the ints big-endian, matching getInt() in the reader.
           ByteBuffer magicAndHeaderByteBuffer = ByteBuffer.allocate(1+4+4+message.length);
           magicAndHeaderByteBuffer.put(0, NEXTY_MAGIC_1);
           magicAndHeaderByteBuffer.putInt(1, message.length);
           magicAndHeaderByteBuffer.putInt(5, NEXTY_MAGIC_2);
           ((Buffer) magicAndHeaderByteBuffer).position(9);
           magicAndHeaderByteBuffer.put(message);
           ((Buffer) magicAndHeaderByteBuffer).position(0);

           // we have to wait for device discovery to end 
           while(mStopThreads == false && mBluetoothAdapter.isDiscovering() == true) {
              try {
                 Thread.sleep(200, 0);
              } catch (Exception e) {              
              }
           }

           if (mStopThreads == false) {
      			try {
      				if (mDebug) {
      					System.out.println("NextyBluetooth: write: length=" + message.length);
      				}
                      
      				// array() returns the whole backing array regardless of position, so the frame
      				// goes out in one write.
      				outStream.write(magicAndHeaderByteBuffer.array());                               
      				did_write = true;
      			} catch (Exception e) {
      				System.out.println("NextyBluetooth: ERROR: write(): " + e.getMessage());
      				setConnected(false);
      			}
           }

		}
        
		return did_write;
    }

    // ========================================================================
    // reader-thread
    // ========================================================================    
    public void startReader()  {
    	
    	// start reader only one time
    	if (mReaderStarted == false) {
    		// Guarded only by a plain flag, so this is not protected against two threads calling
    		// at once.
    		mReaderStarted = true;
    	} else {
    		return;
    	}
     
		// Thread: receiver    	
    	Thread ReaderThread = new Thread() {
    		public void run() {        	
    			InputStream inStream = null;

    			// Parser states: 0 waits for MAGIC_1, 1 collects the 4 length bytes, 2 collects
    			// and checks the 4 MAGIC_2 bytes and then reads the payload directly.
    			int state = 0;
    			int len = 0;
    			int buf_len = 0;
    			int rd_len = 0;
    			byte[] len_bytes = new byte[4];
    			byte[] buf = null;

    			if (mClientSocket != null) {
    				try {
    					inStream = mClientSocket.getInputStream();
    				} catch (Exception e) {
    					mClientSocket = null;

    					System.out.println("NextyBluetooth: ReaderThread: ERROR: finished on getInputStream() error: " + e.getMessage());
    				}
    			}

    			if (mClientSocket != null) {
    				int byteRead = 0;

    				if (mDebug) {
    					System.out.println("NextyBluetooth: ReaderThread: running");
    				}

    				// exited when mStopThreads is set by stopThreads() or on a stream error
    				while (mStopThreads == false) {
						// Polls available() every 500 ms rather than blocking in read(), so a set
						// mStopThreads is seen within half a second.
						while (mStopThreads == false) {
					    	// wait for data
					    	int bytes;
					    	try {
					    		bytes = inStream.available();
	
					    		if (bytes > 0) {
					    			break;
					    		}
					    	} catch (Exception e) {
					    		System.out.println("NextyBluetooth: ReaderThread: ERROR: available(): " + e.getMessage());
					    		setConnected(false);
					    		return;
					    	}
					    	
					    	// sleep and wait if we don't have data anyway
					    	if (mStopThreads == false) {
						    	try {
						    	    sleep(500, 0);
						    	} catch (Exception e) {
           							// nothing special here
						    	}
					    	}
						}	    			

    					// mStopThreads still false? than we're ready to proceed
						if (mStopThreads) {
	    					break;
						}
							
						try {
							byteRead = inStream.read();
						} catch (Exception e) {
   					    	System.out.println("NextyBluetooth: ReaderThread: ERROR: read(): " + e.getMessage());

   					    	// exit
    						setConnected(false);
    						return;
						}

    					// simple state machine for reading out message
    					byte inByte = (byte)byteRead;

    					switch(state) {
    					   case 0:
    						   // wait for first magic byte
    						   if (inByte == NEXTY_MAGIC_1) {
    							   state = 1;
    							   rd_len = 0;
    						   }

    						   break;

    					   case 1:
   							   // buffer length
    						   len_bytes[rd_len++] = inByte;

    						   if (rd_len == 4) {
    							   len = ByteBuffer.wrap(len_bytes).getInt();

    							   // Negative or over 1 MiB (1048576) lengths are treated as
    							   // garbage and the parser resyncs on the next MAGIC_1 byte.
    							   if (len < 0 || len > (1024*1024)) {
    								   // length too long
    								   state = 0;
    								   rd_len = 0;
    							   } else {
    								   // valid range
    								   state = 2;
    								   rd_len = 0;
    							   }
    						   }

    						   break;

    					   case 2:
         						// wait for second magic byte
    						    rd_len++;
       
    							len_bytes[rd_len-1] = inByte;    					        
    					        if (rd_len == 4) {                
                        	        int recvMagic = ByteBuffer.wrap(len_bytes).getInt();                                        
                                    if (recvMagic == NEXTY_MAGIC_2) {
	                                   if (len > 0) { 
	                                	   // allocate the buffer and read out the message
	                                	   buf_len = 0;
	                                	   buf = new byte[len];
	        
	         							   // read() may return fewer bytes than asked, so the
	         							   // payload is accumulated until len bytes have arrived.
	         							   do {
	                     							try {
											    		  rd_len = inStream.read(buf, buf_len, len-buf_len);
	                     							} catch (Exception e) {
	             					    				  System.out.println("NextyBluetooth: ReaderThread: ERROR: read(message):" + e.getMessage());
	                     				    		
	                     					    		// exit 
	                     				    		  	  setConnected(false);
														  return;
													} 

	         									    // End of stream leaves buf_len short of len, which
	         									    // suppresses the callback below.
	         									    if (rd_len == -1) {
	         										    // stream was closed
	         									    	break;
	         									    }

	         									    buf_len += rd_len;
	                                	   } while (buf_len != len);
      
	         							   if (mDebug) {
	         								  System.out.println("NextyBluetooth: ReaderThread: read length=" + buf_len + " wanted=" + len);
	         							   }
            					        
	         							   // send it back over callback
	         							   if (mCallbacks != null && buf_len == len) {
	         								  mCallbacks.onReceiveMessage(mBTDeviceThis, buf);
	         							   }
            					
	         							   buf = null;
	         							   state = 0; // back to wait 
	         							   rd_len = 0;
	                                   } else {
	                                	   // this is a ping, let's reset the supervision                                
	                                       if (mDebug) {
	                                  	       System.out.println("NextyBluetooth: ReaderThread: ping");
	                                       }
	                                       // A zero-length frame is a ping; receiving one resets
	                                       // the counter the ping thread raises each cycle.
	                                       rd_len = 0;
	                                       state = 0;
	                                       synchronized (mBTDeviceThis) {
	                                           mReceivedPingSupervision = 0;
	                                       }
	                                   }                                
                                    } else {
                                       // start over
                                       rd_len = 0;
       	    						   state = 0;
                                    }
                    
                                    // allow to read out new message
                                    rd_len = 0;
                                    state = 0;
                                }
                                break;                   

        					// State 3 is never assigned anywhere, so this case is not reached.
        					case 3:
        				        // next characters in message
        				        buf[rd_len++] = inByte;                               

        				        if (rd_len == len) {
          				    	   // end of buffer reached, let's do something with this
        				    	   if (mCallbacks != null) {
          					          mCallbacks.onReceiveMessage(mBTDeviceThis, buf);
        				    	   }

        				    	   buf = null;

        				    	   state = 0; // back to wait 
        				    	   rd_len = 0;
        				        }
        				        break;
    					}
    				}

			    	setConnected(false);

					if (mDebug) {
						System.out.println("NextyBluetooth: ReaderThread: stoppped");
					}
    			} else {
			    	setConnected(false);
    			}
    		}
    	};
    	
    	ReaderThread.start();

    	// =======================================================================
    	// Ping-Thread (for checking if the connection is still alive)
		// Thread: PingThread 
    	// =======================================================================
    	Thread PingThread = new Thread() {
    		public void run() {        	
    			int iSeconds;
	            while (mStopThreads == false) {
		            // wait one minute
	            	try {
	            		// Counts from 60 down to 0 inclusive, so one cycle sleeps about 61
	            		// seconds; it checks mStopThreads each second.
	            		for (iSeconds=PING_INTERVAL_SEC; (iSeconds >= 0) && (mStopThreads == false); iSeconds--) {
	             		    sleep(1000);
	            		}
	            	} catch (Exception e) {
	                    // in the exception case, we just stop waiting
	            	}

            	    if (mStopThreads == true) {
            		   break;
            	    }

					// try to write a ping
					// write with zero length
					byte[] zbuf = new byte[0];
					// A failed write means the link is gone; setConnected(false) here also removes
					// the device.
					if (writeBlocking(zbuf) == false) {
						// ping failed? this was a connection drop then disconnect
					    if (mDebug) {
						   System.out.println("NextyBluetooth: PingThread: ping failed: disconnected: " + mName);
					    }

					    // throw a disconnect 
					    setConnected(false);
					    break;
					} else {
						// ping was working, but was it received? otherwise escalate this
                        synchronized (mBTDeviceThis) {
                            mReceivedPingSupervision++;
                        }

						if (mReceivedPingSupervision > PING_SUPERVISION_BORDER) {
							// ping was NOT received in the last cycles, disconnect
						    if (mDebug) {
							   System.out.println("NextyBluetooth: PingThread: did not received ping: disconnected: " + mName);
						    }

						    // throw a disconnect
						    setConnected(false);
						    break;
						} else {
						    // send also all current unsent messages
						    if (mCallbacks != null) {
						  	   // Each successful ping also triggers a retry of unsent messages,
						  	   // roughly once per minute.
						  	   mCallbacks.onSendAllUnsentMessages();
						    }						    
						}
					}
	            }        	 
            }
    	};
    	
    	PingThread.start();
        
    }
    
    public void removeDevice() {
    	mNextyBluetoothThis.removeDevice(mBTDeviceThis.mBDAddress);
    }
    
    public boolean connectRunning() {
    	return mConnectThreadStarted;
    }
    
    // connect
    public void connect() {
    	
    	if (connectRunning() == true) {
    		// connect thread running
    	    return;
    	}
    	
    	if (mConnected == true) {
    		// already connected
    	    return;
    	}
    	
    	// connect Thread: connect
    	mConnectThreadStarted = true;
    	// mConnectThreadStarted is cleared only when run() ends, so connect() stays a no-op until
    	// then.
    	Thread ConnectThread = new Thread() {
    		public void run() {        	
    			// wait a bit
    			try {
    				Thread.sleep(50, 0);
    			} catch (Exception e) {
    			}

    			if (mDoConnectInParallel == false) {
	    			// allows only one connect at a time
	    			synchronized(mConnectThreadSync) {
	    				DoConnect();
	    			}
    			} else {
    				DoConnect();
    			}
    			
    			mConnectThreadStarted = false;
    		}

    		public void DoConnect() {
    			// connect to peer
    			String lastConnectExceptionString = null;

    			if (mClientSocket != null) {
    				try {
    					if (mDebug) {
    						System.out.println("NextyBluetooth: ConnectThread: call connect(): name=" + mName);
    					}

    					// Blocking call; on success the name is refreshed and the server-socket
    					// restart counter is reset.
    					mClientSocket.connect();

    					// let's get the real name while we are here
    					mName = mClientSocket.getRemoteDevice().getName();
                        // reset the failed connect to server counter
                        mConnectFailedCounter = 0;                        

    					if (mDebug) {
    						System.out.println("NextyBluetooth: ConnectThread: connected!: name=" + mName);
    					}

    					setConnected(true);
    				} catch (Exception e) {
                        // the failed socket is closed before it is dropped
                        try {
                            mClientSocket.close();
                        } catch (Exception e2) {
                        }
                        mClientSocket = null;                       
                        lastConnectExceptionString = e.getMessage();
                        e.printStackTrace();                        
    				}
    			}

    			if (mClientSocket == null) {
    				if (mDebug) {
    					System.out.println("NextyBluetooth: ConnectThread: connected failed: " + mName + ": " + lastConnectExceptionString);
    				}

                    setConnected(false);                    
                    if (lastConnectExceptionString != null) {
                    	// Only failures whose message starts with "read failed" count toward the
                    	// server-socket restart.
                    	if (lastConnectExceptionString.startsWith("read failed")) {
                    	   mConnectFailedCounter++;
                    	   
                           if (mDebug) {
                        	   System.out.println("NextyBluetooth: ConnectThread: mConnectFailedCounter=" + mConnectFailedCounter);
                           }
                    	}
                    }
    			}
    			
                // Restart triggers on the 6th counted failure (counter > 5); closing mServerSocket
                // is left to the owner to react to.
                if (mConnectFailedCounter > BTDEVICE_MAX_CONNECTION_FAILED_UNTIL_SERVER_SOCKET_RESTART) {
                	mConnectFailedCounter = 0;
                	
                	// close the server-socket
                	try {
                        mNextyBluetoothThis.mServerSocket.close();
                        if (mDebug) {
      					   System.out.println("NextyBluetooth: ConnectThread: server socket closed");
      				    }
                	} catch (Exception e) {
                		if (mDebug) {
      					   System.out.println("NextyBluetooth: ConnectThread: ERROR: server socket close");
      				    }
                	}
                }
    		}
			};
		 
			ConnectThread.start();    		
    }
    
    /**
     * true notifies the callback and starts the reader and ping threads once; false always removes
     * this device from its NextyBluetooth owner, even if already disconnected.
     */
    public void setConnected(boolean connected) {
    	mConnected = connected;
    	
		if (mCallbacks != null && mConnected == true) {
		   mCallbacks.onDeviceConnected(mBTDeviceThis);
		   
    	   // start reader-Thread
		   startReader(); 
		}
		
		if (mConnected == false) {
			removeDevice();
		}    		    	
    }
    
    public void stopThreads() {
    	mStopThreads = true;
    }
}
