/*
 * Robolectric tests drive the wearable app through NextyHost from first start to close. They check
 * that the database is copied and keys are made once, and that a missing radio ends in a dialog
 * that finishes the activity. They also check that an older schema is upgraded, a damaged file is
 * replaced, and closing resets nexty status and radio state. Each test keeps its host in the field
 * so the @After method closes it even when an assertion fails.
 */
package net.meldetra.wearnexty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Switch;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import net.meldetra.nextycore.NextyAlarmIntent;
import net.meldetra.nextycore.NextyCypher;
import net.meldetra.nextycore.NextyService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, no Bluetooth, database upgrade, closing the app. */
@RunWith(RobolectricTestRunner.class)
public class NextyStartTest {
    /**
     * Set by each test that starts the app; the last test sets it to null after closing it, so
     * close() skips it.
     */
    private NextyHost host;

    /**
     * Runs after every test so the service, database and radio of one test do not carry into the
     * next.
     */
    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    /**
     * Returns the first column of the first row, or null when the query finds no row; the cursor
     * is closed in finally even if getBlob throws.
     */
    private static byte[] blob(String sql) throws Exception {
        Cursor c = NextyHost.db().rawQuery(sql, null);
        try {
            return c.moveToFirst() ? c.getBlob(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * The old host is closed before the new one is built, so the second start reads what the first
     * wrote to disk.
     */
    private void restart() {
        host.close();
        host = new NextyHost();
    }

    /**
     * The id must name a Switch on the current main activity, or the cast fails.
     */
    private boolean checked(int id) {
        return ((Switch) host.main.get().findViewById(id)).isChecked();
    }

    @Test
    public void startCopiesTheDatabaseMakesKeysOnceAndBindsTheService() throws Exception {
        // The keys are made without the "BC" provider too; a key pair of an earlier start is dropped.
        Field made = NextyCypher.class.getDeclaredField("mPublicKey");
        // The field is static, so a null target clears it for the whole class and forces new keys
        // in this start.
        made.setAccessible(true);
        made.set(null, null);
        Provider bc = Security.getProvider("BC");
        // indexOf is 0-based and insertProviderAt is 1-based, hence the plus one; e.g. BC at index
        // 1 goes back at position 2.
        int position = Arrays.asList(Security.getProviders()).indexOf(bc) + 1;
        Security.removeProvider("BC");
        try {
            host = new NextyHost();
        } finally {
            // Restored in finally so later tests see the usual provider list even if the start
            // throws.
            Security.insertProviderAt(bc, position);
        }
        assertTrue(host.app.getDatabasePath("nexty.db").exists());
        byte[] publicKey = blob("select publickey from profile");
        assertNotNull(publicKey);
        assertNotNull(blob("select privatekey from profile"));
        assertNotNull(NextyHost.field(host.main.get(), "mNextyService"));
        final Object bt = host.bluetooth();
        // The server socket is set on another thread, so the test polls for it instead of checking
        // once.
        assertTrue(NextyHost.await(new NextyHost.Condition() {
            public boolean holds() throws Exception {
                return NextyHost.field(bt, "mServerSocket") != null;
            }
        }));
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm scan = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(NextyAlarmIntent.class.getName(),
                shadowOf(scan.operation).getSavedIntent().getComponent().getClassName());
        assertFalse(checked(R.id.switchHidden) || checked(R.id.switchLocateMe) || checked(R.id.switchStayAwake));

        NextyHost.db().execSQL("update profile set hidden=1, locateme=1, stayawake=1");
        NextyHost.db().execSQL("insert into nexties (bdaddress_as_hex, name, status) values ('AA', 'Anna', 3)");
        restart();
        assertTrue(checked(R.id.switchHidden) && checked(R.id.switchLocateMe) && checked(R.id.switchStayAwake));
        // The status of 3 written before the restart must read back as 1 after it.
        assertEquals(1, NextyHost.count("select status from nexties where name='Anna'"));
        // Identical key bytes show the second start made no new key pair.
        assertArrayEquals(publicKey, blob("select publickey from profile"));
    }

    @Test
    public void withoutBluetoothADialogSaysSoAndItsButtonClosesTheApp() {
        // The flag is static in Robolectric, so finally sets it back for the other tests.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        try {
            ActivityController<NextyWearMain> main = Robolectric.buildActivity(NextyWearMain.class).setup();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertNotNull(dialog.findViewById(R.id.textNoBluetooth));
            dialog.findViewById(R.id.buttonDismissNoBluetooth).performClick();
            assertFalse(dialog.isShowing());
            assertTrue(main.get().isFinishing());
            // Drives the activity through the rest of its lifecycle so it is torn down.
            main.pause().stop().destroy();
        } finally {
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        }
    }

    @Test
    public void anOlderDatabaseIsUpgradedAndACorruptOneReplaced() throws Exception {
        host = new NextyHost();
        byte[] publicKey = blob("select publickey from profile");
        // Version 0 makes the next start see an older database and upgrade it, keeping rows and
        // keys.
        NextyHost.db().execSQL("update version set version=0");
        NextyHost.db().execSQL("insert into nexties (bdaddress_as_hex, name) values ('AA', 'Anna')");
        restart();
        assertTrue(ShadowToast.showedToast(host.app.getString(R.string.db_update)));
        assertEquals(1, NextyHost.count("select version from version"));
        assertEquals(1, NextyHost.count("select count(*) from nexties where name='Anna'"));
        assertArrayEquals(publicKey, blob("select publickey from profile"));
        assertFalse(new File(host.app.getDatabasePath("nexty.db").getParent(), "nexty_new.db").exists());

        // rootpage is 1-based, so page n starts at byte (n - 1) * 4096; e.g. root page 3 begins at
        // byte 8192.
        long page = NextyHost.count("select rootpage from sqlite_master where name='nexties'");
        // Closed before the file is written, so the host does not hold it open.
        host.close();
        RandomAccessFile file = new RandomAccessFile(host.app.getDatabasePath("nexty.db"), "rw");
        file.seek((page - 1) * 4096);
        file.write(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
        file.close();
        host = new NextyHost();
        // A damaged file must be replaced by a fresh one: integrity passes, no nexties, and a new
        // key.
        assertTrue(NextyHost.db().isDatabaseIntegrityOk());
        assertEquals(0, NextyHost.count("select count(*) from nexties"));
        assertNotNull(blob("select publickey from profile"));
    }

    @Test
    public void closingTakesNextiesOfflineStopsTheServiceAndTurnsBluetoothOffAgain() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The shadow adapter starts disabled, so the app's start must switch it on.
        assertFalse(adapter.isEnabled());
        host = new NextyHost();
        assertTrue(adapter.isEnabled());
        assertTrue(NextyService.isServiceRunning());
        NextyHost.db().execSQL("insert into nexties (bdaddress_as_hex, name, status) values ('AA', 'Anna', 6)");
        host.close();
        assertFalse(NextyService.isServiceRunning());
        assertFalse(adapter.isEnabled());
        // Opened read-only after close, so the check reads what close left on disk.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app.getDatabasePath("nexty.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("select status from nexties", null);
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getInt(0));
        c.close();
        db.close();

        // Bluetooth that was on before the app stays on.
        adapter.enable();
        host = new NextyHost();
        host.close();
        assertTrue(adapter.isEnabled());
        // Already closed, so null keeps the @After method from closing it twice.
        host = null;
    }
}
