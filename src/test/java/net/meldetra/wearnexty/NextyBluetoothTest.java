/*
 * Drives the app end to end through a fresh NextyHost per test and one or more RemoteNexty peers,
 * each with a Bluetooth address, a name and a gender value. A test speaks for a peer by sending
 * frames to the app and reading back the frames the app wrote. It checks the outcome through SQL
 * on the app's open database, through the main list and through the notification shadow. The
 * service and screens work on the main looper, so every check that depends on them goes through
 * NextyHost.await or awaitCount, which idle the looper and poll. The private helpers build chat
 * and acknowledgement frames and type messages through a real chat activity.
 */
package net.meldetra.wearnexty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import net.meldetra.nexty.ChatAckMessage;
import net.meldetra.nexty.ChatMessage;
import net.meldetra.nexty.MessageHeader;
import net.meldetra.nexty.ProfileMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/** Nexties meet, chat and route over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class NextyBluetoothTest {
    private NextyHost host;

    /**
     * Each test gets a new host, so database rows, sockets and notifications from one test do not
     * carry into the next.
     */
    @Before
    public void start() {
        host = new NextyHost();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Looked up on each call, so the shadow reflects the notifications present at that moment.
     */
    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void meetingSwapsKeysAndProfilesAndShowsTheNexty() throws Exception {
        final RemoteNexty anna = new RemoteNexty("AA:00:00:00:00:01", "Anna", 1);
        anna.profile.mPicture = RemoteNexty.picture(0x3366CC);
        anna.meet(host);
        // Meeting the peer completes one scan round, which the Bluetooth part counts in a private
        // field read by reflection.
        assertEquals(1, NextyHost.field(host.bluetooth(), "mScanFinishedCounter"));

        // The app opens with its own public key, sent from the host's adapter address; Anna keeps
        // that key as appKey before she answers with hers.
        MessageHeader key = anna.read(RemoteNexty.KEY);
        assertEquals(NextyHost.ADDRESS, key.mSourceBDAddress);
        anna.appKey = ((net.meldetra.nexty.PublicKeyMessage) anna.payload(key)).mPublicKey;
        anna.sendPublicKey();
        // Once it holds Anna's key, the app sends its own profile; 3 is the gender value the fresh
        // profile carries here.
        ProfileMessage mine = (ProfileMessage) anna.payload(anna.read(RemoteNexty.PROFILE));
        assertEquals(3, mine.mGender);

        anna.sendProfile();
        // Anna's row must show bit 2 of status set, a thumbnail, her gender and text, and a
        // last-seen time.
        NextyHost.awaitCount(1, "select count(*) from nexties where name='Anna' and (status & 2) != 0"
                + " and picture_tn is not null and gender=1 and text=? and datetimeLastseen is not null",
                anna.profile.mText);
        final ListView list = (ListView) host.main.get().findViewById(android.R.id.list);
        // The list adapter fills on the looper, so the test polls until the single row appears
        // before it inflates that row.
        assertTrue(NextyHost.await(new NextyHost.Condition() {
            public boolean holds() {
                return list.getAdapter().getCount() == 1;
            }
        }));
        TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textNextyName);
        assertEquals("Anna", name.getText().toString());
        // Meeting a new Nexty also raises a notification titled with her name.
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Anna", shadowOf(shown).getContentTitle().toString());

        // A changed profile text from a known Nexty is stored as a chat message.
        anna.profile.mText = "Out for a walk";
        anna.sendProfile();
        NextyHost.awaitCount(1, "select count(*) from chat where message='Out for a walk'");

        // Refresh makes the app start the exchange again: its key comes first, then a profile sent
        // as an answer, whose interested-in value is 3.
        host.main.get().findViewById(R.id.buttonRefresh).performClick();
        anna.read(RemoteNexty.KEY);
        assertEquals(3, ((ProfileMessage) anna.payload(anna.read(RemoteNexty.ANSWER_PROFILE))).mInterestedIn);
    }

    /**
     * Waits until the named Nexty is stored with bit 2 of status set, then returns her nexty_id,
     * which count reads as the first column of the first row.
     */
    private static long nexty(final String name) throws Exception {
        NextyHost.awaitCount(1, "select count(*) from nexties where name=? and (status & 2) != 0", name);
        return NextyHost.count("select nexty_id from nexties where name=?", name);
    }

    /** Opens the chat with a Nexty, types a message and presses Send; messages are a millisecond apart. */
    private void type(long nextyId, String text) {
        ShadowSystemClock.advanceBy(1, TimeUnit.MILLISECONDS);
        // The chat activity is built with the Nexty id extra, as the list or a notification would
        // start it, and it is torn down after Send so that no screen stays open.
        ActivityController<NextyWearChatActivity> chat = Robolectric.buildActivity(NextyWearChatActivity.class,
                new Intent(host.app, NextyWearChatActivity.class).putExtra(NextyWearMain.ARG_NEXTY_ID, nextyId)).setup();
        ((EditText) chat.get().findViewById(R.id.editNewMessage)).setText(text);
        chat.get().findViewById(R.id.buttonSendMessage).performClick();
        chat.pause().stop().destroy();
    }

    /**
     * The source address is set after the header is built, so an acknowledgement can claim to come
     * from a Nexty other than the sender, as a routed one does.
     */
    private static MessageHeader ack(RemoteNexty from, String source, long messageId) throws Exception {
        ChatAckMessage ack = new ChatAckMessage();
        ack.mMessageId = messageId;
        MessageHeader mh = from.header(RemoteNexty.ACK, NextyHost.ADDRESS, RemoteNexty.bytes(ack));
        mh.mSourceBDAddress = source;
        return mh;
    }

    /**
     * The chat payload is encrypted by the peer, unlike the acknowledgement built by ack, which is
     * only serialized.
     */
    private static MessageHeader chat(RemoteNexty from, long messageId, String text) throws Exception {
        ChatMessage message = new ChatMessage();
        message.mMessageId = messageId;
        message.mMessage = text;
        return from.header(RemoteNexty.CHAT, NextyHost.ADDRESS, from.encrypt(message));
    }

    @Test
    public void chatGoesOutEncryptedIsAcknowledgedAndReceivedOnce() throws Exception {
        RemoteNexty anna = new RemoteNexty("AA:00:00:00:00:02", "Anna", 1);
        anna.introduce(host);
        long annaId = nexty("Anna");

        // The typed message reaches Anna as a CHAT frame that her payload call turns back into the
        // ChatMessage, so its text and id can be checked.
        type(annaId, "Hello Anna");
        ChatMessage sent = (ChatMessage) anna.payload(anna.read(RemoteNexty.CHAT));
        assertEquals("Hello Anna", sent.mMessage);
        anna.send(ack(anna, anna.address, sent.mMessageId));
        // After Anna's acknowledgement the message status becomes 16, the value the chat screen
        // draws with the sent icon.
        NextyHost.awaitCount(16, "select status from chat where message_id=?", sent.mMessageId);

        // Notifications from the earlier steps are cleared, so the check below sees only the one
        // for the incoming message.
        notifications().cancelAll();
        MessageHeader hi = chat(anna, 4711, "Hi there");
        // The same frame arrives twice: each copy is acknowledged with id 4711, yet only one
        // incoming row (direction 0) is stored.
        anna.send(hi);
        anna.send(hi);
        assertEquals(4711, ((ChatAckMessage) anna.payload(anna.read(RemoteNexty.ACK))).mMessageId);
        assertEquals(4711, ((ChatAckMessage) anna.payload(anna.read(RemoteNexty.ACK))).mMessageId);
        assertEquals(1, NextyHost.count("select count(*) from chat where message_id=4711 and direction=0"));
        // The incoming message sets bit 1 of Anna's status, the bit the list shows with the mail
        // icon.
        assertTrue((NextyHost.count("select status from nexties where nexty_id=?", annaId) & 1) != 0);
        // The duplicate adds no second notification, and the one shown carries the message text.
        assertTrue(NextyHost.await(new NextyHost.Condition() {
            public boolean holds() {
                return shadowOf(notifications()).getAllNotifications().size() == 1;
            }
        }));
        assertEquals("Hi there", shadowOf(shadowOf(notifications()).getAllNotifications().get(0)).getContentText());

        // Not of the wished gender, then hidden: stored and acknowledged, but no notification.
        // The repeated 4711 is answered after 4712 was handled.
        NextyHost.db().execSQL("update profile set interestedin=2");
        notifications().cancelAll();
        anna.send(chat(anna, 4712, "Unwished"));
        anna.send(hi);
        anna.read(RemoteNexty.ACK);
        anna.read(RemoteNexty.ACK);
        NextyHost.db().execSQL("update profile set interestedin=3");
        NextyHost.db().execSQL("update nexties set hidden=1");
        anna.send(chat(anna, 4713, "Hidden"));
        anna.send(hi);
        anna.read(RemoteNexty.ACK);
        anna.read(RemoteNexty.ACK);
        // Both messages are stored even though neither raised a notification.
        assertEquals(2, NextyHost.count("select count(*) from chat where message_id in (4712, 4713)"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void messagesAreRoutedThroughOnlineNexties() throws Exception {
        final RemoteNexty anna = new RemoteNexty("AA:00:00:00:00:03", "Anna", 1);
        final RemoteNexty bob = new RemoteNexty("BB:00:00:00:00:04", "Bob", 2);
        RemoteNexty cleo = new RemoteNexty("CC:00:00:00:00:05", "Cleo", 1);
        // Both peers are introduced, so the app holds a live link to each of them.
        anna.introduce(host);
        bob.introduce(host);
        nexty("Anna");
        nexty("Bob");

        // A header for Bob from Anna goes to Bob only, one hop less; a TTL of 0 goes nowhere.
        MessageHeader forBob = anna.header(RemoteNexty.CHAT, bob.address, "five".getBytes());
        // Anna's frame is addressed to Bob, so the app forwards it on Bob's link with the TTL one
        // lower and Anna still named as the source.
        anna.send(forBob);
        MessageHeader passed = bob.read(RemoteNexty.CHAT);
        assertEquals(4, passed.mTTL);
        assertEquals(anna.address, passed.mSourceBDAddress);
        MessageHeader dead = anna.header(RemoteNexty.CHAT, bob.address, "zero".getBytes());
        dead.mTTL = 0;
        // The frame with TTL 0 is dropped, so the next CHAT Bob reads is the one sent after it.
        anna.send(dead);
        anna.send(anna.header(RemoteNexty.CHAT, bob.address, "again".getBytes()));
        assertEquals("again", new String(bob.read(RemoteNexty.CHAT).mPayload));
        // No forwarded frame goes back to Anna, the Nexty it came from.
        for (MessageHeader mh : anna.unread()) {
            assertTrue(mh.mMessageType != RemoteNexty.CHAT);
        }

        // Cleo is known but out of reach: the message is flooded and marked routed, then acknowledged.
        NextyHost.db().execSQL("insert into nexties (bdaddress_as_hex, name, publickey, gender, lookingfor,"
                + " datetimeLastseen) values (?, 'Cleo', ?, 1, 3, '2026-01-01 10:00:00')",
                new Object[] {cleo.address, cleo.keys.getPublic().getEncoded()});
        // Cleo has a stored key and a last-seen time but no link, so the app cannot deliver to her
        // directly.
        long cleoId = NextyHost.count("select nexty_id from nexties where name='Cleo'");
        type(cleoId, "Hello Cleo");
        // The message goes out on both open links, addressed to Cleo; Cleo can decrypt the copy
        // Bob got because it was encrypted for her stored key.
        MessageHeader viaAnna = anna.read(RemoteNexty.CHAT);
        MessageHeader viaBob = bob.read(RemoteNexty.CHAT);
        assertEquals(cleo.address, viaAnna.mTargetBDAddress);
        assertEquals(4, viaBob.mTTL);
        ChatMessage routed = (ChatMessage) cleo.payload(viaBob);
        // Status 32 marks the message as routed; the ack below comes from Anna but names Cleo as
        // its source, which moves the status to 64.
        NextyHost.awaitCount(32, "select status from chat where message_id=?", routed.mMessageId);
        anna.send(ack(anna, cleo.address, routed.mMessageId));
        NextyHost.awaitCount(64, "select status from chat where message_id=?", routed.mMessageId);

        // Each retry floods again and uses up one routing attempt; with none left the message is paused.
        type(cleoId, "Are you there?");
        // Worked through: attempt runs from 5 to 0, so left is 4, 3, 2, 1, 0, -1. routing_counter
        // must fall to 4, 3, 2, 1, 0 and then stay at 0, while status stays 32 until left is -1,
        // when it must be 128. Unread frames are cleared inside the poll so the flooded copies do
        // not pile up on the peers.
        for (int attempt = 5; attempt >= 0; attempt--) {
            final long left = attempt - 1;
            assertTrue(NextyHost.await(new NextyHost.Condition() {
                public boolean holds() throws Exception {
                    anna.unread().clear();
                    bob.unread().clear();
                    return NextyHost.count("select routing_counter from chat where message='Are you there?'") == Math.max(left, 0)
                            && NextyHost.count("select status from chat where message='Are you there?'") == (left < 0 ? 128 : 32);
                }
            }));
            // Telling the service that the chat changed triggers the retry checked in the next
            // round.
            NextyWearMain.informServiceAboutChatUpdated();
        }
    }

    @Test
    public void aBrokenLinkTakesTheNextyOffline() throws Exception {
        RemoteNexty anna = new RemoteNexty("AA:00:00:00:00:06", "Anna", 1);
        anna.introduce(host);
        nexty("Anna");

        // After the link breaks, a refresh makes the app notice it: bit 2 of status clears and no
        // connected socket is reported for Anna.
        anna.breakLink();
        host.main.get().findViewById(R.id.buttonRefresh).performClick();
        NextyHost.awaitCount(0, "select status & 2 from nexties where name='Anna'");
        assertTrue(host.socket(anna.address) == null);
        final ListView list = (ListView) host.main.get().findViewById(android.R.id.list);
        // The row's picture gets a colour filter whose first matrix entry is no longer 1, which is
        // how the test recognises a greyed-out picture.
        assertTrue(NextyHost.await(new NextyHost.Condition() {
            public boolean holds() {
                ImageView picture = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.pictureNexty);
                ColorMatrix matrix = new ColorMatrix();
                ((ColorMatrixColorFilter) picture.getColorFilter()).getColorMatrix(matrix);
                return matrix.getArray()[0] != 1f;
            }
        }));

        // Pausing and resuming the main screen must lead the Bluetooth part to set its restart
        // flag, read by reflection.
        host.main.pause().resume();
        final Object bt = host.bluetooth();
        assertTrue(NextyHost.await(new NextyHost.Condition() {
            public boolean holds() throws Exception {
                return (Boolean) NextyHost.field(bt, "mForceProtocolRestart");
            }
        }));
    }
}
