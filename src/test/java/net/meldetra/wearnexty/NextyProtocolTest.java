/*
 * Checks how the app's frame reader copes with malformed input on a live socket, and which
 * incoming profiles change the database, using one NextyHost per test and RemoteNexty peers. Raw
 * bytes are written straight into the socket's input stream through the Robolectric shadow, and
 * the app's answers are read back from the peer.
 */
package net.meldetra.wearnexty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;

import net.meldetra.nexty.MessageHeader;
import net.meldetra.nexty.PublicKeyMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules Bluetooth chat rests on: framing, checksums, which records are read and which profiles are taken. */
@RunWith(RobolectricTestRunner.class)
public class NextyProtocolTest {
    private NextyHost host;

    @Before
    public void start() {
        host = new NextyHost();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Fails if any frame the peer has not yet read is of the given type; after a read it proves
     * that exactly one such frame came.
     */
    private static void noneOf(RemoteNexty remote, int type) throws Exception {
        for (MessageHeader mh : remote.unread()) {
            assertTrue("unexpected type " + type, mh.mMessageType != type);
        }
    }

    @Test
    public void theReaderFindsFramesAgainAfterGarbageAndDropsBadOnes() throws Exception {
        RemoteNexty anna = new RemoteNexty("AA:00:00:00:00:31", "Anna", 1);
        anna.meet(host);
        anna.appKey = ((PublicKeyMessage) anna.payload(anna.read(RemoteNexty.KEY))).mPublicKey;

        // Bytes written here reach the app as if Anna had sent them, without her framing, so that
        // garbage and broken frames can be fed in.
        OutputStream toApp = shadowOf(host.socket(anna.address)).getInputStreamFeeder();
        // Four kinds of bad input come before the valid key: stray bytes, byte runs that do not
        // form a whole valid frame, a key frame whose payload checksum is one off, and a frame
        // whose payload is a serialized Date instead of a key.
        toApp.write(new byte[] {1, 2, 3});
        toApp.write(new byte[] {(byte) 0xDE, 0, 0x20, 0, 0});
        toApp.write(new byte[] {(byte) 0xDE, 0, 0, 0, 4, 0x12, 0x34, 0x56, 0x78, 5, 6, 7, 8});
        PublicKeyMessage key = new PublicKeyMessage();
        key.mPublicKey = anna.keys.getPublic().getEncoded();
        MessageHeader damaged = anna.header(RemoteNexty.KEY, NextyHost.ADDRESS, RemoteNexty.bytes(key));
        damaged.mPayloadCheckSum++;
        anna.send(damaged);
        anna.sendFrame(RemoteNexty.bytes(new java.util.Date(0)));
        anna.sendPublicKey();

        // Only the final valid key earns the app's profile in reply, and Anna is stored just once.
        anna.read(RemoteNexty.PROFILE);
        noneOf(anna, RemoteNexty.PROFILE);
        assertEquals(1, NextyHost.count("select count(*) from nexties where bdaddress_as_hex=?", anna.address));
    }

    @Test
    public void anUnchangedProfileMakesNoChatEntryAndAHiddenStrangerIsNotStored() throws Exception {
        RemoteNexty anna = new RemoteNexty("AA:00:00:00:00:32", "Anna", 1);
        anna.introduce(host);
        // Counted first, so the check below holds whatever entries the introduction made.
        long entries = NextyHost.count("select count(*) from chat");
        // Resending the same profile adds no chat entry; only the changed text does, which gives
        // exactly one more.
        anna.sendProfile();
        anna.profile.mText = "Changed";
        anna.sendProfile();
        NextyHost.awaitCount(1, "select count(*) from chat where message='Changed'");
        assertEquals(entries + 1, NextyHost.count("select count(*) from chat"));

        RemoteNexty bob = new RemoteNexty("BB:00:00:00:00:33", "Bob", 2);
        bob.meet(host);
        bob.appKey = ((PublicKeyMessage) bob.payload(bob.read(RemoteNexty.KEY))).mPublicKey;
        // Bob's profile is marked hidden and arrives before his key; the app still answers with
        // its profile but stores no row for him.
        bob.profile.mHidden = 1;
        bob.sendProfile();
        bob.sendPublicKey();
        bob.read(RemoteNexty.PROFILE);
        assertEquals(0, NextyHost.count("select count(*) from nexties where name='Bob'"));
    }
}
