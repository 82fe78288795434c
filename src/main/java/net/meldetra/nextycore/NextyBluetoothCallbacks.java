/*
 * Events a NextyBluetooth user implements; removeDevice fires onDeviceDisconnected.
 */
package net.meldetra.nextycore;

abstract class NextyBluetoothCallbacks {
    public abstract void onReceiveMessage(BTDevice btdevice, byte[] message);
    public abstract void onDeviceConnected(BTDevice bt);
    public abstract void onDeviceDisconnected(BTDevice bt);
    public abstract void onSendAllUnsentMessages();
};
