package net.meldetra.wearnexty;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import net.meldetra.nexty.MessageHeader;
import net.meldetra.nexty.ProfileMessage;
import net.meldetra.nexty.PublicKeyMessage;

/**
 * A remote Nexty played over Robolectric's Bluetooth sockets with the project's own wire records,
 * the frame BTDevice writes and NextyCypher, with a key pair of its own.
 */
class RemoteNexty {
    /**
     * Message types as this test writes and reads them.
     */
    static final int CHAT = 1, PROFILE = 2, KEY = 3, ACK = 4, ANSWER_PROFILE = 6;

    final String address;
    final ProfileMessage profile = new ProfileMessage();
    final KeyPair keys;
    byte[] appKey;
    private BluetoothSocket socket;
    private final List<MessageHeader> received = new ArrayList<>();
    /**
     * Bytes read from the app that do not yet make a whole frame wait here for the next collect.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    RemoteNexty(String address, String name, int gender) throws Exception {
        this.address = address;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        profile.mName = name;
        profile.mGender = gender;
        profile.mInterestedIn = 3;
        profile.mText = "Hi, I am " + name;
        // The app encrypts to this key, which payload() decrypts with the matching private key.
        profile.mPublicKey = keys.getPublic().getEncoded();
    }

    /** The radio's way: a scan alarm starts discovery, this device is found, discovery ends, the app connects. */
    void meet(NextyHost host) throws Exception {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        assertTrue("discovery started", NextyHost.await(new NextyHost.Condition() {
            public boolean holds() {
                return adapter.isDiscovering();
            }
        }));
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address)));
        // Lets the app handle the found device before discovery is reported finished.
        NextyHost.idle();
        // Cancelled first, so the adapter no longer reports discovery when the finished broadcast
        // arrives.
        adapter.cancelDiscovery();
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        awaitLink(host);
    }

    /** This device connects to the socket the app listens on. */
    void connectIn(NextyHost host) throws Exception {
        final Object bt = host.bluetooth();
        assertTrue("server socket", NextyHost.await(new NextyHost.Condition() {
            public boolean holds() throws Exception {
                return NextyHost.field(bt, "mServerSocket") != null;
            }
        }));
        BluetoothServerSocket server = (BluetoothServerSocket) NextyHost.field(bt, "mServerSocket");
        shadowOf(server).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        awaitLink(host);
    }

    private void awaitLink(final NextyHost host) throws Exception {
        assertTrue("linked " + address, NextyHost.await(new NextyHost.Condition() {
            public boolean holds() throws Exception {
                // Assigned on every poll, so the field holds the socket from the poll that
                // succeeded.
                socket = host.socket(address);
                return socket != null;
            }
        }));
    }

    /** Meets the app, swaps keys and profiles: the app then holds this Nexty online. */
    void introduce(NextyHost host) throws Exception {
        meet(host);
        // The app sends its key first; our profile is encrypted to it.
        appKey = ((PublicKeyMessage) payload(read(KEY))).mPublicKey;
        // The app's profile is encrypted to our key, so ours must reach the app before its profile
        // is read.
        sendPublicKey();
        read(PROFILE);
        sendProfile();
        // The app handles one message of a link at a time: the answer to a second key comes only
        // after the profile was handled to its end (chat entry, notification, online flag).
        sendPublicKey();
        read(PROFILE);
        assertTrue(NextyHost.count("select count(*) from nexties where bdaddress_as_hex=? and name=? and (status & 2) != 0",
                address, profile.mName) == 1);
    }

    void sendPublicKey() throws Exception {
        PublicKeyMessage key = new PublicKeyMessage();
        key.mPublicKey = keys.getPublic().getEncoded();
        send(header(KEY, NextyHost.ADDRESS, bytes(key)));
    }

    void sendProfile() throws Exception {
        send(header(PROFILE, NextyHost.ADDRESS, encrypt(profile)));
    }

    MessageHeader header(int type, String target, byte[] payload) {
        MessageHeader mh = new MessageHeader();
        mh.mMessageType = type;
        mh.mSourceBDAddress = address;
        mh.mTargetBDAddress = target;
        mh.mPayload = payload;
        CRC32 crc = new CRC32();
        // The checksum covers the payload as sent, after any encryption.
        crc.update(payload);
        mh.mPayloadCheckSum = crc.getValue();
        return mh;
    }

    byte[] encrypt(Serializable record) throws Exception {
        return net.meldetra.nextycore.NextyCypher.encrypt(appKey, false, bytes(record));
    }

    /** The record in a header: decrypted with this Nexty's private key, or plain for keys and acks. */
    Object payload(MessageHeader mh) throws Exception {
        byte[] raw = mh.mPayload;
        // Only KEY and ACK payloads travel unencrypted.
        if (mh.mMessageType != KEY && mh.mMessageType != ACK) {
            raw = net.meldetra.nextycore.NextyCypher.decrypt(keys.getPrivate().getEncoded(), true, raw);
        }
        return record(raw);
    }

    /** Frames a header as BTDevice does and hands it to the app's socket. */
    void send(MessageHeader mh) throws Exception {
        sendFrame(bytes(mh));
    }

    /** Frames any bytes as BTDevice does and hands them to the app's socket. */
    void sendFrame(byte[] message) throws Exception {
        // The frame adds 9 bytes: one marker byte, a 4-byte length and a 4-byte fixed value. A
        // 100-byte message gives a 109-byte frame.
        ByteBuffer frame = ByteBuffer.allocate(9 + message.length);
        frame.put((byte) 0xDE).putInt(message.length).putInt(0x4367EDAF).put(message);
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        out.write(frame.array());
        out.flush();
    }

    /** Waits, at most ten seconds, for the next header of the given type the app wrote. */
    MessageHeader read(final int type) throws Exception {
        final MessageHeader[] found = new MessageHeader[1];
        assertTrue("message type " + type + " to " + address, NextyHost.await(new NextyHost.Condition() {
            public boolean holds() throws Exception {
                collect();
                for (MessageHeader mh : received) {
                    if (mh.mMessageType == type) {
                        // Safe during the for-each only because the method returns right after the
                        // removal.
                        received.remove(mh);
                        found[0] = mh;
                        return true;
                    }
                }
                return false;
            }
        }));
        return found[0];
    }

    /** The headers the app wrote and no read took yet. */
    List<MessageHeader> unread() throws Exception {
        collect();
        return received;
    }

    /** Takes what the sink holds, reading no more than available(), and splits it into frames. */
    private void collect() throws Exception {
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        // Reading no more than available() keeps the read from blocking on the pipe.
        int n = sink.available();
        if (n > 0) {
            byte[] buf = new byte[n];
            int got = sink.read(buf, 0, n);
            pending.write(buf, 0, got);
        }
        ByteBuffer all = ByteBuffer.wrap(pending.toByteArray());
        // 9 bytes is the smallest frame header; fewer bytes wait in pending.
        while (all.remaining() >= 9) {
            all.mark();
            all.get();
            int len = all.getInt();
            all.getInt();
            if (all.remaining() < len) {
                // An incomplete frame is rewound so its header is parsed again once the rest
                // arrives.
                all.reset();
                break;
            }
            byte[] message = new byte[len];
            all.get(message);
            // Zero-length frames are consumed but yield no header.
            if (len > 0) {
                received.add((MessageHeader) record(message));
            }
        }
        // Leftover bytes of a partial frame are carried over to the next collect.
        byte[] rest = new byte[all.remaining()];
        all.get(rest);
        pending.reset();
        pending.write(rest, 0, rest.length);
    }

    /** A small real JPEG picture. */
    static byte[] picture(int rgb) throws Exception {
        // A 16x16 picture filled with one colour keeps the JPEG small.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Ends the link from this side: the app's next write to it fails. */
    void breakLink() throws Exception {
        shadowOf(socket).getOutputStreamSink().close();
    }

    static byte[] bytes(Object record) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bos);
        out.writeObject(record);
        out.close();
        return bos.toByteArray();
    }

    static Object record(byte[] raw) throws Exception {
        return new ObjectInputStream(new ByteArrayInputStream(raw)).readObject();
    }
}
