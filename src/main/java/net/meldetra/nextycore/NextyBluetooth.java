/*
 * Keeps a list of remote Bluetooth devices for a service and connects to them in two ways: a
 * background thread accepts incoming insecure RFCOMM connections on a fixed service UUID, and
 * repeated scan() calls run discovery. Discovery broadcasts create outgoing sockets, and
 * connections start once discovery finishes. The device array is shared by the receiver, the
 * server thread and callers, and every change to it runs under mBTDeviceSync. Callers set the
 * adapter, service context and callbacks before start(), then call scan() repeatedly; scan()
 * restarts the adapter when discovery stalls or stops answering. close() stops the server thread
 * and the receiver.
 */
package net.meldetra.nextycore;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelFileDescriptor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

public class NextyBluetooth {
    /**
     * Both the listening socket and each outgoing socket use this UUID, so both sides must match
     * it.
     */
    private static final UUID NEXTY_UUID = UUID.fromString("0582c65f-9dd4-4000-96bb-23d539e4c463");
    private static final String NEXTY_BT_NAME = "NextyProtocol";

    private boolean mDebug = util.debugSwitch();

    private BluetoothAdapter mBluetoothAdapter = null;
    private Service mContext = null;

    private NextyBluetoothCallbacks mCallbacks = null;

    public BluetoothServerSocket mServerSocket = null;

    /**
     * Devices keyed by address, at most one entry per address; the array is replaced rather than
     * resized and stays null until the first device is added. Every read and write holds
     * mBTDeviceSync.
     */
    private BTDevice[] mBTDevices = null;
    private Object mBTDeviceSync = new Object();

    /**
     * Volatile because close() sets it on the caller's thread while the server thread polls it.
     */
    private volatile boolean mStopServerThread = false;

    /**
     * Passed as owner to each BTDevice created by the receiver and the server thread.
     */
    private NextyBluetooth mNextyBluetoothThis = null;

    IntentFilter mBroadcastFilter = null;

    /**
     * Counts discovery-finished broadcasts; scan() compares it with mScanCounter, the number of
     * started discoveries, to notice discoveries that never reported finishing.
     */
    private int mScanFinishedCounter = 0;
    private int mScanCounter = 0;
    /**
     * scan() restarts the adapter once the gap between started and finished discoveries exceeds
     * this.
     */
    private final int SCAN_COUNTER_NOT_ANSWERED_MAX = 2;
    /**
     * Addresses first seen during the current discovery; scan() returns it on its next call and
     * resets it before starting a new discovery.
     */
    private int mMobilesFoundLastTime = 0;
    /**
     * Consecutive scan() calls that found discovery still running.
     */
    private int mStillScanningCounter = 0;
    private final int SCAN_STILL_SCANNING_COUNTER_MAX = 4;

    /**
     * Lowers the restart thresholds in scan(); cleared when a discovery finishes or the adapter
     * restarts.
     */
    private boolean mForceProtocolRestart = false;

    public NextyBluetooth() {
        mNextyBluetoothThis = this;
    }

    public void setForceProtocolRestart() {
        mForceProtocolRestart = true;
    }

    public void registerCallbacks(NextyBluetoothCallbacks cb) {
        mCallbacks = cb;
    }

    public void setBluetoothAdapter(BluetoothAdapter b) {
        mBluetoothAdapter = b;
    }

    public void setContext(Service c) {
        mContext = c;
    }

    /**
     * Linear search by address that returns null if the address is absent or the list is empty. It
     * takes no lock, so callers hold mBTDeviceSync.
     */
    private BTDevice getDevice(String bdaddr) {
        if (mBTDevices != null) {
            for (int i = 0; i < mBTDevices.length; i++) {
                if (bdaddr.equals(mBTDevices[i].mBDAddress)) {
                    return mBTDevices[i];
                }
            }
        }

        return null;
    }

    /**
     * Takes the entry out under the lock, then stops its threads, closes its socket and reports
     * the disconnect outside the lock. Example: removing B from [A, B, C] leaves [A, C]; an
     * unknown address returns null and fires no callback.
     */
    public BTDevice removeDevice(String bdaddr) {
        BTDevice btdevice = null;
        int found = -1;

        synchronized(mBTDeviceSync) {
            if (mBTDevices == null) {
                return btdevice;
            }

            for (int i = 0; i < mBTDevices.length; i++) {
                if (bdaddr.equals(mBTDevices[i].mBDAddress)) {
                    found = i;
                    break;
                }
            }

            if (found != -1) {
                btdevice = mBTDevices[found];
                BTDevice[] devices = new BTDevice[mBTDevices.length - 1];
                int devicesIndex = 0;

                for (int i = 0; i < mBTDevices.length; i++) {
                    if (i != found) {
                        devices[devicesIndex] = mBTDevices[i];
                        devicesIndex++;
                    }
                }

                mBTDevices = devices;
            }
        }

        if (btdevice != null) {
            if (mDebug) {
                System.out.println("NextyBluetooth: removeDevice: removed=" + btdevice.mName);
            }

            btdevice.stopThreads();

            if (btdevice.mClientSocket != null) {
                try {
                    btdevice.mClientSocket.close();
                } catch (Exception e) {
                    System.out.println("NextyBluetooth: removeDevice: ERROR on close(): " + e.getMessage());
                }

                // close() bug workaround: close the underlying file descriptor as well
                try {
                    Field f = BluetoothSocket.class.getDeclaredField("mPfd");
                    f.setAccessible(true);
                    ParcelFileDescriptor pfd = (ParcelFileDescriptor) f.get(btdevice.mClientSocket);

                    if (pfd != null) {
                        pfd.close();
                        if (mDebug) {
                            System.out.println("NextyBluetooth: removeDevice: close() bug workaround taken: " + btdevice.mName);
                        }
                    }
                } catch (Exception e) { }
            }
            // Cleared even when closing failed, so a removed device holds no socket.
            btdevice.mClientSocket = null;

            if (mCallbacks != null) {
                mCallbacks.onDeviceDisconnected(btdevice);
            }
        }

        return btdevice;
    }

    /**
     * Replaces an entry with the same address in place, otherwise grows the array by one and
     * appends, so addresses stay unique. The caller must hold mBTDeviceSync, and bt.mBDAddress
     * must be set.
     */
    private void addBTDeviceNoSync(BTDevice bt) {
        if (mBTDevices != null) {
            for (int i = 0; i < mBTDevices.length; i++) {
                if (bt.mBDAddress.equals(mBTDevices[i].mBDAddress)) {
                    mBTDevices[i] = bt;
                    return;
                }
            }
            mBTDevices = Arrays.copyOf(mBTDevices, mBTDevices.length + 1);
        } else {
            mBTDevices = new BTDevice[1];
        }

        mBTDevices[mBTDevices.length - 1] = bt;
    }

    // Handles discovery, pairing and disconnect broadcasts
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Discovery has found a device. Get the BluetoothDevice
                // object and its info from the Intent.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                synchronized(mBTDeviceSync) {
                    String name = null;
                    String addr = null;

                    // retry until the address is available; the address is used as name
                    for (int i = 10; i > 0; i--) {
                        addr = device.getAddress();
                        name = addr;

                        if (name != null && addr != null) {
                            break;
                        }

                        // Up to ten tries 200 ms apart, about two seconds, all while holding
                        // mBTDeviceSync, so the server thread and sendMessage wait meanwhile.
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                        }
                    }

                    // Since name is set from addr, this is reached only if no address arrived
                    // after all tries.
                    if (name == null) {
                        System.out.println("NextyBluetooth: ERROR: could not get name and address");
                        return;
                    }

                    // Only addresses not yet listed are counted and get a socket; a device found
                    // again in a later discovery is skipped.
                    if (getDevice(addr) == null) {
                        // Counted even if socket creation below fails.
                        mMobilesFoundLastTime++;

                        BTDevice bt = new BTDevice(mNextyBluetoothThis, mCallbacks, mBluetoothAdapter);
                        try {
                            bt.mClientSocket = device.createInsecureRfcommSocketToServiceRecord(NEXTY_UUID);
                        } catch (Exception e) {
                            System.out.println("NextyBluetooth: ERROR: createInsecureRfcommSocketToServiceRecord failed:" + e.getMessage());
                            bt.mClientSocket = null;
                        }

                        // A device is listed only when its socket exists; connecting waits for the
                        // discovery-finished broadcast.
                        if (bt.mClientSocket != null) {
                            if (mDebug) {
                                System.out.println("NextyBluetooth: socket created: name=" + name);
                            }

                            bt.mName = name;
                            bt.mBDAddress = addr;
                            addBTDeviceNoSync(bt);
                        }
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                mForceProtocolRestart = false;
                // This answers the last scan(), so scan() does not count that discovery as
                // unanswered.
                mScanFinishedCounter++;

                if (mDebug) {
                    System.out.println("NextyBluetooth: scan: finished: mScanFinishedCounter=" + mScanFinishedCounter);
                }

                // now connect to all devices that are not connected yet
                synchronized(mBTDeviceSync) {
                    if (mBTDevices != null) {
                        for (int i = 0; i < mBTDevices.length; i++) {
                            // Every listed device not yet marked connected gets a connect attempt,
                            // including ones left unconnected by earlier discoveries.
                            if (mBTDevices[i].mConnected == false) {
                                mBTDevices[i].connect();
                            }
                        }
                    }
                }
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                // do not allow pairing!
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                try {
                    // Reflective call; a failure is only logged.
                    Method m = device.getClass().getMethod("setPairingConfirmation", boolean.class);
                    m.invoke(device, false);
                    if (mDebug) {
                        System.out.println("NextyBluetooth: rejected pairing request");
                    }
                } catch (Exception e) {
                    System.out.println("NextyBluetooth: ERROR: rejected pairing request failed:" + e.getMessage());
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Drops the device by address; an unknown address changes nothing.
                removeDevice(device.getAddress());
            }
        }
    };

    /**
     * Registers the receiver and starts the server thread; mContext and mBluetoothAdapter must
     * already be set.
     */
    public void start() {
        mBroadcastFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        mBroadcastFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mBroadcastFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mBroadcastFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        mBroadcastFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        mContext.registerReceiver(mReceiver, mBroadcastFilter);

        mServerSocket = null;

        Thread ServerThread = new Thread() {
            @Override
            public void run() {
                if (mDebug) {
                    System.out.println("NextyBluetooth: ServerThread: created");
                }

                // Each pass makes sure a server socket exists, then blocks in accept() for one
                // incoming connection.
                while (mStopServerThread == false) {
                    // create the server socket and wait for connections
                    if (mServerSocket == null) {
                        // Retries every second until the adapter returns a listening socket or
                        // close() stops the thread.
                        while (mStopServerThread == false) {
                            try {
                                mServerSocket = mBluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(NEXTY_BT_NAME, NEXTY_UUID);
                            } catch (Exception e) {
                                System.out.println("NextyBluetooth: ServerThread: ERROR: listenUsingRfcommWithServiceRecord failed: " + e.getMessage());
                            }

                            if (mServerSocket != null) {
                                break;
                            }

                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                            }
                        }

                        if (mStopServerThread == true) {
                            if (mDebug) {
                                System.out.println("NextyBluetooth: ServerThread: stopped");
                            }
                            return;
                        }

                        if (mDebug) {
                            System.out.println("NextyBluetooth: ServerThread: server socket created");
                        }
                    }

                    BluetoothSocket tmpClientSocket = null;
                    try {
                        // Blocks until a peer connects; close() closing the server socket ends the
                        // wait with an exception.
                        tmpClientSocket = mServerSocket.accept();
                    } catch (Exception e) {
                        System.out.println("NextyBluetooth: ServerThread: ERROR: accept:" + e.getMessage());

                        tmpClientSocket = null;
                        // A failed accept closes and drops the server socket so the next pass
                        // creates a new one.
                        try {
                            mServerSocket.close();
                        } catch (Exception e2) {
                        }
                        mServerSocket = null;
                    }

                    // A socket from a listed address replaces that entry's socket. An unknown
                    // address becomes a new entry named by the remote device's name, unlike
                    // discovered devices, which use the address as name.
                    if (mServerSocket != null && tmpClientSocket != null) {
                        if (mDebug) {
                            System.out.println("NextyBluetooth: ServerThread: accepted!: name=" + tmpClientSocket.getRemoteDevice().getName());
                        }

                        synchronized (mBTDeviceSync) {
                            BTDevice d = getDevice(tmpClientSocket.getRemoteDevice().getAddress());
                            if (d != null) {
                                d.mClientSocket = tmpClientSocket;
                                d.setConnected(true);
                            } else {
                                d = new BTDevice(mNextyBluetoothThis, mCallbacks, mBluetoothAdapter);
                                d.mBDAddress = tmpClientSocket.getRemoteDevice().getAddress();
                                d.mName = tmpClientSocket.getRemoteDevice().getName();
                                d.mClientSocket = tmpClientSocket;

                                addBTDeviceNoSync(d);
                                d.setConnected(true);
                            }
                        }
                    } else {
                        // Pause after a failed accept before the next pass creates a new server
                        // socket.
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                        }
                    }
                }

                if (mDebug) {
                    System.out.println("NextyBluetooth: ServerThread: stopped");
                }
            }
        };
        ServerThread.start();
    }

    // 0: no mobiles found
    // 1..x: number of seen mobiles
    public int scan() {
        // The count from the previous discovery, read before this call resets it.
        int ret = mMobilesFoundLastTime;

        // if bluetooth is not enabled we cannot scan for mobiles
        if (mBluetoothAdapter.isEnabled() == false) {
            restartBluetooth();
        }

        // Registered on every scan in addition to start(); the earlier registration is dropped
        // first, so each broadcast is handled once.
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
        mContext.registerReceiver(mReceiver, mBroadcastFilter);

        // Reflective call; a failure is logged only in debug mode and the scan continues.
        try {
            Class c = Class.forName("android.bluetooth.BluetoothAdapter");
            Method m = c.getMethod("setDiscoverableTimeout", int.class);
            m.invoke(mBluetoothAdapter, 0);
        } catch (Exception e) {
            if (mDebug) {
                System.out.println("NextyBluetooth: scan: setDiscoverableTimeout(0) failed: " + e.getMessage());
            }
        }

        // While discovery runs, no new one is started and 0 is returned. Example: the fifth
        // consecutive call (counter 5 > 4) restarts the adapter; with the forced flag the second
        // call (2 > 1) does.
        if (mBluetoothAdapter.isDiscovering()) {
            mStillScanningCounter++;
            if (mDebug) {
                System.out.println("NextyBluetooth: scan: still scanning, mStillScanningCounter=" + mStillScanningCounter);
            }

            if (mStillScanningCounter > SCAN_STILL_SCANNING_COUNTER_MAX || mForceProtocolRestart == true && mStillScanningCounter > 1) {
                restartBluetooth();
                mStillScanningCounter = 0;
            }

            ret = 0;
        } else {
            mStillScanningCounter = 0;

            // No discovery starts while any device's connect is running; the previous count is
            // returned without touching mScanCounter.
            synchronized (mBTDeviceSync) {
                if (mBTDevices != null) {
                    for (int i = 0; i < mBTDevices.length; i++) {
                        if (mBTDevices[i].connectRunning()) {
                            if (mDebug) {
                                System.out.println("NextyBluetooth: scan: connect running: abort");
                            }
                            return ret;
                        }
                    }
                }
            }

            // Counts this discovery as started; its finished broadcast raises mScanFinishedCounter
            // to match.
            mScanCounter++;

            // Example: finished=4 and calls raise mScanCounter to 5, 6, 7 with no broadcast in
            // between, so at 7 the gap 3 > 2 restarts the adapter and sets both counters equal;
            // with the forced flag a gap of 2 is enough.
            if (Math.abs(mScanFinishedCounter - mScanCounter) > SCAN_COUNTER_NOT_ANSWERED_MAX || mForceProtocolRestart == true && Math.abs(mScanFinishedCounter - mScanCounter) > 1) {
                mScanFinishedCounter = mScanCounter;
                if (mDebug) {
                    System.out.println("NextyBluetooth: no more callbacks detected: restarting bluetooth");
                }
                restartBluetooth();
            }

            // Reset just before discovery so ACTION_FOUND counts only this run.
            mMobilesFoundLastTime = 0;

            if (mDebug) {
                System.out.println("NextyBluetooth: scan: start");
            }

            mBluetoothAdapter.startDiscovery();
        }

        return ret;
    }

    /**
     * Blocks the calling thread up to about ten seconds for off and ten for on, polling every 500
     * ms, and goes on even if a state is not reached; also clears the forced flag.
     */
    public void restartBluetooth() {
        // turn bluetooth off and on again
        mBluetoothAdapter.disable();
        for (int i = 20; i > 0; i--) {
            if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                break;
            }

            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
        }
        mBluetoothAdapter.enable();
        for (int i = 20; i > 0; i--) {
            if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                break;
            }

            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
        }

        mForceProtocolRestart = false;
    }

    /**
     * Looks up under the lock but writes outside it, so a slow write does not block the receiver
     * or server thread. Returns false for an unknown address, otherwise the device's write result.
     */
    public boolean sendMessage(String bdaddress, byte[] rawMessage) {
        BTDevice btdevice;
        synchronized (mBTDeviceSync) {
            btdevice = getDevice(bdaddress);
        }

        if (btdevice == null) {
            return false;
        }

        return btdevice.writeBlocking(rawMessage);
    }

    public void close() {
        // Set before closing the server socket, so the server thread exits once its accept()
        // fails.
        mStopServerThread = true;

        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (Exception e) {
                System.out.println("NextyBluetooth: close: ERROR on close(): " + e.getMessage());
            }

            // close() bug workaround: close the underlying file descriptor of the server's socket
            // as well
            try {
                Field s = BluetoothServerSocket.class.getDeclaredField("mSocket");
                s.setAccessible(true);
                Field f = BluetoothSocket.class.getDeclaredField("mPfd");
                f.setAccessible(true);
                ParcelFileDescriptor pfd = (ParcelFileDescriptor) f.get(s.get(mServerSocket));

                if (pfd != null) {
                    pfd.close();
                    if (mDebug) {
                        System.out.println("NextyBluetooth: close: close() bug workaround taken");
                    }
                }
            } catch (Exception e) {
                System.out.println("NextyBluetooth: close: ERROR on close() bug workaround: " + e.getMessage());
            }
        }

        // Removes whichever registration came last, whether start() or scan() made it.
        mContext.unregisterReceiver(mReceiver);
        mBluetoothAdapter.cancelDiscovery();
    }
};
