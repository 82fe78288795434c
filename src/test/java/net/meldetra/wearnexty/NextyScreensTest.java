/*
 * Exercises the app's screens with Robolectric: the main-screen switches and their effect on the
 * running service, the profile editor, the round keyboard, the Nexty list with swipe-to-delete,
 * the chat screen and a tap on a notification. Tests that need the service create their own
 * NextyHost, so close tears one down only when one was made; the keyboard test runs without a
 * host. Data is set up by SQL on the app's database, and the screens are checked through their
 * views, the intents they started and the Robolectric shadows. Screens that need text start the
 * keyboard for a result, and keyboardReturns answers that request in place of the user.
 */
package net.meldetra.wearnexty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.Locale;

import net.meldetra.nexty.ProfileMessage;
import net.meldetra.nextycore.NextyMainNotificationIntent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;

/** Switches, my profile, round keyboard, Nexty list, chat, notification tap. */
@RunWith(RobolectricTestRunner.class)
public class NextyScreensTest {
    /**
     * The extra under which the keyboard receives the text to edit and hands the edited text back.
     */
    private static final String INPUT = "NEXTY_WEAR_KEYBOARD_INPUT";
    private NextyHost host;

    /**
     * host stays null in the keyboard test, which builds no host.
     */
    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    /**
     * Wraps NextyHost.await so that a timeout fails with a message naming what was awaited.
     */
    private static void await(String what, NextyHost.Condition condition) throws Exception {
        assertTrue(what, NextyHost.await(condition));
    }

    /** The next activity an activity started of the given class, passing over others. */
    private static Intent started(Activity from, Class<?> type) {
        // Each call consumes the intents it passes over, so a later call will not see them again.
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Hands the keyboard's text back to a screen that asked with the given request code. */
    private static void keyboardReturns(Activity screen, int requestCode, String before, String after) {
        // Checks that the request went to the keyboard with the expected code and the current
        // text, then delivers RESULT_OK with the new text, as if the keyboard had finished.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(NextyWearKeyboardActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(requestCode, asked.requestCode);
        assertEquals(before, asked.intent.getStringExtra(INPUT));
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra(INPUT, after));
    }

    /**
     * Rows are inserted with a fixed last-seen time and location, so the list can be checked for
     * those exact strings.
     */
    private static void insertNexty(String address, String name, int gender, int lookingFor, int status, int hidden)
            throws Exception {
        NextyHost.db().execSQL("insert into nexties (bdaddress_as_hex, name, gender, lookingfor, status, hidden,"
                + " datetimeLastseen, location) values (?, ?, ?, ?, ?, ?, '2026-12-11 10:00:00', 'Main Street 1')",
                new Object[] {address, name, gender, lookingFor, status, hidden});
    }

    private static long id(String name) throws Exception {
        // Reads nexty_id through count, which returns -1 when no row matches.
        return NextyHost.count("select nexty_id from nexties where name='" + name + "'");
    }

    private static int drawable(View row, int id) {
        // Returns the resource id the image's drawable was loaded from, as the Robolectric shadow
        // records it.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static boolean inColour(View row) {
        // A first colour-matrix entry of 1 counts as full colour; a greyed-out picture has another
        // value there.
        ColorMatrix matrix = new ColorMatrix();
        ((ColorMatrixColorFilter) ((ImageView) row.findViewById(R.id.pictureNexty)).getColorFilter()).getColorMatrix(matrix);
        return matrix.getArray()[0] == 1f;
    }

    private static void touch(View view, int action, float x, float y) {
        // Both event times are the current uptime and the meta state is 0; the event is recycled
        // once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void switchesAreStoredAndActOnTheService() throws Exception {
        host = new NextyHost();
        final NextyWearMain main = host.main.get();
        // mProtocol is read by reflection so the test can watch its street and location fields.
        final Object protocol = NextyHost.field(host.service.get(), "mProtocol");
        RemoteNexty anna = new RemoteNexty("AA:00:00:00:00:11", "Anna", 1);
        anna.introduce(host);

        // The hidden switch is stored in the profile and also pushes the profile, with mHidden 1,
        // to the connected Anna.
        main.findViewById(R.id.switchHidden).performClick();
        assertEquals(1, NextyHost.count("select hidden from profile"));
        assertEquals(1, ((ProfileMessage) anna.payload(anna.read(RemoteNexty.PROFILE))).mHidden);

        Address street = new Address(Locale.getDefault());
        street.setAddressLine(0, "Main Street 1");
        // The service's Geocoder shadow is primed so that any reverse lookup yields this street.
        shadowOf((Geocoder) NextyHost.field(host.service.get(), "mGeocoder")).setFromLocation(Collections.singletonList(street));
        final LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        main.findViewById(R.id.switchLocateMe).performClick();
        assertEquals(1, NextyHost.count("select locateme from profile"));
        // Switching locate-me on stores the setting and makes the service register for GPS
        // updates; a simulated fix then resolves through the Geocoder to the street the protocol
        // keeps.
        await("position requested", new NextyHost.Condition() {
            public boolean holds() {
                return !shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty();
            }
        });
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.1);
        here.setLongitude(11.5);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        await("street", new NextyHost.Condition() {
            public boolean holds() throws Exception {
                return "Main Street 1".equals(NextyHost.field(protocol, "mCurrentStreet"));
            }
        });
        // Bob is introduced after the street is known, so he is stored with that street as his
        // location.
        new RemoteNexty("BB:00:00:00:00:12", "Bob", 2).introduce(host);
        NextyHost.awaitCount(1, "select count(*) from nexties where name='Bob' and location='Main Street 1'");
        // Switching locate-me off again must drop both the service's position timer and the
        // protocol's location.
        main.findViewById(R.id.switchLocateMe).performClick();
        await("position timer stopped", new NextyHost.Condition() {
            public boolean holds() throws Exception {
                return NextyHost.field(host.service.get(), "mGeolocationTimer") == null
                        && NextyHost.field(protocol, "mLocation") == null;
            }
        });

        // Stay-awake is stored and runs the service in the foreground with a notification.
        main.findViewById(R.id.switchStayAwake).performClick();
        assertEquals(1, NextyHost.count("select stayawake from profile"));
        await("stay-awake notification", new NextyHost.Condition() {
            public boolean holds() {
                return shadowOf(host.service.get()).getLastForegroundNotification() != null
                        && !shadowOf(host.service.get()).isForegroundStopped();
            }
        });
        // The first alarm fired takes a wake lock; firing the next one while that lock is held
        // must release it. After that, the next scheduled alarm has to be of type
        // ELAPSED_REALTIME_WAKEUP.
        final AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        NextyHost.idle();
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        assertTrue(first.isHeld());
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        NextyHost.idle();
        assertFalse("an alarm before the release lets the first lock go", first.isHeld());
        await("waking scan alarm", new NextyHost.Condition() {
            public boolean holds() {
                return shadowOf(alarms).peekNextScheduledAlarm().type == AlarmManager.ELAPSED_REALTIME_WAKEUP;
            }
        });
        // Turning stay-awake off ends the foreground state.
        main.findViewById(R.id.switchStayAwake).performClick();
        await("stay-awake notification removed", new NextyHost.Condition() {
            public boolean holds() {
                return shadowOf(host.service.get()).isForegroundStopped();
            }
        });
    }

    @Test
    public void myProfileIsShownEditedOnTheKeyboardAndStored() throws Exception {
        host = new NextyHost();
        // The profile values are set first, so the screen's preset fields and radio buttons can be
        // checked against them.
        NextyHost.db().execSQL("update profile set name='Mia', text='Hello', gender=1, interestedin=2");
        RemoteNexty bob = new RemoteNexty("BB:00:00:00:00:21", "Bob", 2);
        bob.introduce(host);

        host.main.get().findViewById(R.id.buttonMyProfile).performClick();
        // The profile screen is built from the intent the main screen started, as Android would
        // start it.
        ActivityController<NextyWearProfileActivity> screen = Robolectric.buildActivity(NextyWearProfileActivity.class,
                started(host.main.get(), NextyWearProfileActivity.class)).setup();
        NextyWearProfileActivity profile = screen.get();
        EditText name = (EditText) profile.findViewById(R.id.editMyName);
        EditText about = (EditText) profile.findViewById(R.id.editAboutMe);
        RadioGroup iAm = (RadioGroup) profile.findViewById(R.id.groupIAm);
        RadioGroup lookingFor = (RadioGroup) profile.findViewById(R.id.groupLookingFor);
        assertEquals("Mia", name.getText().toString());
        assertEquals("Hello", about.getText().toString());
        // The radio index is the stored value minus one: gender 1 checks the first I-am button,
        // and interestedin 2 checks the second looking-for button.
        assertTrue(((RadioButton) iAm.getChildAt(0)).isChecked());
        assertTrue(((RadioButton) lookingFor.getChildAt(1)).isChecked());

        // The name and about fields each open the keyboard with their own request code, 1 and 2,
        // so the returned text lands in the right field.
        name.performClick();
        keyboardReturns(profile, 1, "Mia", "Mira");
        about.performClick();
        keyboardReturns(profile, 2, "Hello", "Hello there");
        assertEquals("Mira", name.getText().toString());
        assertEquals("Hello there", about.getText().toString());
        // By the same index rule, the second I-am button and the third looking-for button give
        // gender 2 and interestedin 3.
        iAm.getChildAt(1).performClick();
        lookingFor.getChildAt(2).performClick();
        // OK stores the profile and sends it to the connected Bob.
        profile.findViewById(R.id.buttonProfileOk).performClick();

        assertEquals(1, NextyHost.count("select count(*) from profile where name='Mira' and text='Hello there'"
                + " and gender=2 and interestedin=3"));
        ProfileMessage sent = (ProfileMessage) bob.payload(bob.read(RemoteNexty.PROFILE));
        assertEquals("Mira", sent.mName);
        assertEquals(2, sent.mGender);
        screen.pause().stop().destroy();
    }

    @Test
    public void roundKeyboardEditsTheTextAndReturnsIt() {
        // Built without a host: the keyboard screen stands alone, with Hi as the text to edit.
        ActivityController<NextyWearKeyboardActivity> screen = Robolectric.buildActivity(NextyWearKeyboardActivity.class,
                new Intent().putExtra(INPUT, "Hi")).setup();
        NextyHost.idle();
        NextyWearKeyboardActivity keyboard = screen.get();
        NextyWearKeyboardKeys keys = (NextyWearKeyboardKeys) keyboard.findViewById(R.id.keyboardKeys);
        EditText text = (EditText) keyboard.findViewById(R.id.editTextPreview);
        TextView preview = (TextView) keyboard.findViewById(R.id.textKbdLetter);
        assertEquals("Hi", text.getText().toString());

        // Finds the key showing C among the keyboard's child views; the layout must already have
        // given it a size.
        TextView letterC = null;
        for (int i = 0; i < keys.getChildCount(); i++) {
            if ("C".contentEquals(((TextView) keys.getChildAt(i)).getText())) {
                letterC = (TextView) keys.getChildAt(i);
            }
        }
        assertTrue("letters are shown", letterC.getWidth() > 0 && letterC.getHeight() > 0);
        // The touch runs from the centre to 80 percent of the way towards a point offset into the
        // C key, so it ends over that key. Moving there shows C in the preview, and lifting adds
        // it, which gives HiC.
        float cx = keys.getWidth() / 2, cy = keys.getHeight() / 2;
        float x = cx + 0.8f * (letterC.getX() + 5 - cx), y = cy + 0.8f * (letterC.getY() + 17 - cy);
        touch(keys, MotionEvent.ACTION_DOWN, cx, cy);
        touch(keys, MotionEvent.ACTION_MOVE, x, y);
        assertEquals("C", preview.getText().toString());
        touch(keys, MotionEvent.ACTION_UP, x, y);
        assertEquals("HiC", text.getText().toString());
        // A tap at the centre with no move adds a space, giving HiC followed by a space.
        touch(keys, MotionEvent.ACTION_DOWN, cx, cy);
        touch(keys, MotionEvent.ACTION_UP, cx, cy);
        assertEquals("HiC ", text.getText().toString());

        // Backspace first removes the trailing space, leaving HiC; with the cursor placed after
        // the first character, the next one removes H, leaving iC.
        keyboard.findViewById(R.id.buttonBackSpace).performClick();
        text.setSelection(1);
        keyboard.findViewById(R.id.buttonBackSpace).performClick();
        assertEquals("iC", text.getText().toString());

        // Each centre-button click changes the first key's letter, starting from capitals: A
        // becomes 1, then a, then A, then 1 again, so the loop ends in digits mode.
        String[] firstLetters = {"1", "a", "A", "1"};
        for (String first : firstLetters) {
            keyboard.findViewById(R.id.imageCenterButton).performClick();
            assertEquals(first, ((TextView) keys.getChildAt(0)).getText().toString());
        }

        // Recreated, e.g. on a rotation: OK still returns the text.
        keyboard = screen.recreate().get();
        NextyHost.idle();
        // OK sets RESULT_OK with the text under the INPUT extra and finishes the screen.
        keyboard.findViewById(R.id.buttonKbdOk).performClick();
        NextyHost.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(keyboard).getResultCode());
        assertEquals("iC", shadowOf(keyboard).getResultIntent().getStringExtra(INPUT));
        assertTrue(keyboard.isFinishing());
        screen.pause().stop().destroy();

        // Left in digits mode, the next keyboard still starts on capitals, its image and its cycle.
        keyboard = Robolectric.buildActivity(NextyWearKeyboardActivity.class, new Intent().putExtra(INPUT, "")).setup().get();
        NextyHost.idle();
        keys = (NextyWearKeyboardKeys) keyboard.findViewById(R.id.keyboardKeys);
        assertEquals("A", ((TextView) keys.getChildAt(0)).getText().toString());
        assertEquals(R.drawable.kbd_uppercase, drawable(keyboard.getWindow().getDecorView(), R.id.imageCenterButton));
        // The first click goes to digits again, so the cycle restarts as it does on a new
        // keyboard.
        keyboard.findViewById(R.id.imageCenterButton).performClick();
        assertEquals("1", ((TextView) keys.getChildAt(0)).getText().toString());
    }

    @Test
    public void nextyListShowsMatchingNextiesOpensChatsAndDeletesOnASwipe() throws Exception {
        host = new NextyHost();
        // The host profile has gender 1 and interestedin 1; of the four Nexties inserted below,
        // the list must show two.
        NextyHost.db().execSQL("update profile set gender=1, interestedin=1");
        // The arguments are address, name, gender, lookingfor, status and hidden.
        insertNexty("AA", "Anna", 1, 3, 3, 0);
        insertNexty("BB", "Bob", 2, 3, 2, 0);
        insertNexty("CC", "Cleo", 1, 1, 2, 1);
        insertNexty("DD", "Dora", 1, 2, 2, 0);
        long anna = id("Anna");
        // A single incoming message (direction 0) for Anna.
        NextyHost.db().execSQL("insert into chat (nexty_id, message_id, message, direction) values (?, 1, 'Hi', 0)",
                new Object[] {anna});
        // refreshNexties reloads the list, and idle lets it rebuild on the main looper.
        NextyWearMainListFragment.refreshNexties();
        NextyHost.idle();

        final ListView list = (ListView) host.main.get().findViewById(android.R.id.list);
        // Bob differs in gender and Dora in lookingfor, so only Anna and Cleo remain, Anna first;
        // Cleo is listed even though she is hidden.
        assertEquals(2, list.getAdapter().getCount());
        View annaRow = list.getAdapter().getView(0, null, list);
        assertEquals("Anna", ((TextView) annaRow.findViewById(R.id.textNextyName)).getText().toString());
        assertEquals("2026-12-11 10:00:00", ((TextView) annaRow.findViewById(R.id.textLastSeenDateTime)).getText().toString());
        assertEquals("Main Street 1", ((TextView) annaRow.findViewById(R.id.textLastSeenLocation)).getText().toString());
        // Anna's status 3 shows the mail icon and a full-colour picture; Cleo's status 2 shows the
        // no-mail icon and a greyed picture.
        assertEquals(R.drawable.mailicon, drawable(annaRow, R.id.pictureStatus));
        assertTrue(inColour(annaRow));
        View cleoRow = list.getAdapter().getView(1, null, list);
        assertEquals(R.drawable.nomailicon, drawable(cleoRow, R.id.pictureStatus));
        assertFalse(inColour(cleoRow));

        // Clicking a row starts the chat with that Nexty's id.
        list.performItemClick(annaRow, 0, list.getItemIdAtPosition(0));
        assertEquals(anna, started(host.main.get(), NextyWearChatActivity.class).getLongExtra(NextyWearMain.ARG_NEXTY_ID, -1));

        // Swipes start near the right edge, halfway down the first row. A swipe of half the delete
        // distance keeps Anna; one that goes 10 pixels past that distance deletes her and her chat
        // rows and removes her row.
        float delete = host.app.getResources().getDimension(R.dimen.nextyListItemDeleteDistance);
        float y = list.getChildAt(0).getHeight() / 2;
        float x = list.getWidth() - 10;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_MOVE, x - delete / 2, y);
        touch(list, MotionEvent.ACTION_UP, x - delete / 2, y);
        assertEquals(1, NextyHost.count("select count(*) from nexties where name='Anna'"));
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_MOVE, x - delete - 10, y);
        touch(list, MotionEvent.ACTION_UP, x - delete - 10, y);
        assertEquals(0, NextyHost.count("select count(*) from nexties where name='Anna'"));
        assertEquals(0, NextyHost.count("select count(*) from chat where nexty_id=" + anna));
        assertEquals(1, list.getAdapter().getCount());

        // A Nexty never seen yet shows no time; a swipe below the rows, after a tap on one, deletes nothing.
        NextyHost.db().execSQL("insert into nexties (bdaddress_as_hex, name, gender, lookingfor) values ('EE', 'Eve', 1, 1)");
        NextyWearMainListFragment.refreshNexties();
        NextyHost.idle();
        // Eve is stored without a last-seen time, comes first in the list and shows an empty time.
        assertEquals("", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textLastSeenDateTime)).getText().toString());
        // A tap on a row comes before a swipe that starts below all the rows; the count stays 2,
        // for Cleo and Eve.
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_UP, x, y);
        float below = list.getHeight() + 20;
        touch(list, MotionEvent.ACTION_DOWN, x, below);
        touch(list, MotionEvent.ACTION_MOVE, x - delete - 10, below);
        touch(list, MotionEvent.ACTION_UP, x - delete - 10, below);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void chatShowsTheMessagesAndSendsATypedOne() throws Exception {
        host = new NextyHost();
        // Anna is inserted with status 1, which opening the chat must reset to 0.
        insertNexty("AA", "Anna", 1, 3, 1, 0);
        long anna = id("Anna");
        String insert = "insert into chat (nexty_id, message_id, message, picture, status, direction, datetime_message)"
                + " values (?, ?, ?, ?, ?, ?, ?)";
        // Two incoming rows, one with text and one with only a picture, then five outgoing rows,
        // one per status value, each one second apart.
        NextyHost.db().execSQL(insert, new Object[] {anna, 1, "Hi", null, 0, 0, "2026-12-11 10:00:00"});
        NextyHost.db().execSQL(insert, new Object[] {anna, 2, null, RemoteNexty.picture(0xCC3366), 0, 0, "2026-12-11 10:00:01"});
        // Statuses and icons pair by index: 0 not sent, 16 sent, 32 routed, 64 routed and
        // acknowledged, 128 paused.
        int[] statuses = {0, 16, 32, 64, 128};
        int[] icons = {R.drawable.message_not_sent, R.drawable.message_sent, R.drawable.message_routed,
                R.drawable.message_routed_ack, R.drawable.message_sent_paused};
        for (int i = 0; i < statuses.length; i++) {
            NextyHost.db().execSQL(insert, new Object[] {anna, 3 + i, "m" + i, null, statuses[i], 1, "2026-12-11 10:00:0" + (2 + i)});
        }

        ActivityController<NextyWearChatActivity> screen = Robolectric.buildActivity(NextyWearChatActivity.class,
                new Intent().putExtra(NextyWearMain.ARG_NEXTY_ID, anna)).setup();
        NextyWearChatActivity chat = screen.get();
        assertEquals(0, NextyHost.count("select status from nexties where nexty_id=" + anna));
        ListView messages = (ListView) chat.findViewById(R.id.listChat);
        // Seven rows, in insert order.
        assertEquals(7, messages.getAdapter().getCount());
        View theirs = messages.getAdapter().getView(0, null, messages);
        assertEquals("Hi", ((TextView) theirs.findViewById(R.id.textMessage)).getText().toString());
        assertEquals("2026-12-11 10:00:00", ((TextView) theirs.findViewById(R.id.datetimeMessage)).getText().toString());
        // Incoming messages sit on the left with a sent icon that holds no bitmap; outgoing ones
        // sit on the right with the icon for their status.
        assertEquals(Gravity.LEFT, ((LinearLayout.LayoutParams) theirs.findViewById(R.id.layoutMessageWithSentIcon).getLayoutParams()).gravity);
        assertNull(((BitmapDrawable) ((ImageView) theirs.findViewById(R.id.pictureSentIcon)).getDrawable()).getBitmap());
        View picture = messages.getAdapter().getView(1, null, messages);
        assertNotNull(((ImageView) picture.findViewById(R.id.pictureMessage)).getDrawable());
        // The second message shows only the time, whereas the first shows the full date and time.
        assertEquals("10:00:01", ((TextView) picture.findViewById(R.id.datetimeMessage)).getText().toString());
        for (int i = 0; i < statuses.length; i++) {
            View mine = messages.getAdapter().getView(2 + i, null, messages);
            assertEquals(Gravity.RIGHT, ((LinearLayout.LayoutParams) mine.findViewById(R.id.layoutMessageWithSentIcon).getLayoutParams()).gravity);
            assertEquals(icons[i], drawable(mine, R.id.pictureSentIcon));
        }

        View send = chat.findViewById(R.id.buttonSendMessage);
        // Send with an empty field stores nothing, so the count stays 7.
        send.performClick();
        assertEquals(7, NextyHost.count("select count(*) from chat"));
        EditText field = (EditText) chat.findViewById(R.id.editNewMessage);
        field.performClick();
        // The message field asks with request code 1 and starts empty; once the keyboard's text
        // has arrived, Send is visible.
        keyboardReturns(chat, 1, "", "Hello Anna");
        assertEquals("Hello Anna", field.getText().toString());
        assertEquals(View.VISIBLE, send.getVisibility());
        // Sending stores an outgoing row (direction 1), and the list grows to 8.
        send.performClick();
        assertEquals(1, NextyHost.count("select count(*) from chat where message='Hello Anna' and direction=1"));
        assertEquals(8, messages.getAdapter().getCount());

        // Recreated from saved state, e.g. on a rotation: a message still goes to Anna's chat.
        chat = screen.recreate().get();
        ((EditText) chat.findViewById(R.id.editNewMessage)).setText("Still there?");
        chat.findViewById(R.id.buttonSendMessage).performClick();
        // The recreated screen still knows Anna's id, so the new row is hers and the list grows to
        // 9.
        assertEquals(1, NextyHost.count("select count(*) from chat where message='Still there?' and nexty_id=?", anna));
        assertEquals(9, ((ListView) chat.findViewById(R.id.listChat)).getAdapter().getCount());
        screen.pause().stop().destroy();
    }

    @Test
    public void tappingTheNotificationOpensTheChatOfTheNextyThatWrote() throws Exception {
        host = new NextyHost();
        insertNexty("AA", "Anna", 1, 3, 2, 0);
        long anna = id("Anna");
        // Shows the notification the service raises for a message from Anna.
        host.service.get().showNotification(anna, "Hi");
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The tap intent targets NextyMainNotificationIntent, which finishes during setup; the
        // chat start then appears among the main screen's started activities, carrying Anna's id.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(NextyMainNotificationIntent.class.getName(), tap.getComponent().getClassName());
        ActivityController<NextyMainNotificationIntent> handler = Robolectric.buildActivity(NextyMainNotificationIntent.class, tap).setup();
        assertTrue(handler.get().isFinishing());
        NextyHost.idle();
        assertEquals(anna, started(host.main.get(), NextyWearChatActivity.class).getLongExtra(NextyWearMain.ARG_NEXTY_ID, -1));
    }
}
