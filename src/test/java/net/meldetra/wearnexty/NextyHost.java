package net.meldetra.wearnexty;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;

import android.bluetooth.BluetoothSocket;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

import net.meldetra.nextycore.NextyDBManager;
import net.meldetra.nextycore.NextyService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the host's part, as a device and Android do it: the Bluetooth adapter has an address, and
 * NextyService is created after NextyWearMain.onCreate and bound to it.
 */
class NextyHost {
    /**
     * The address given to the Robolectric adapter; everything sent to the host targets it.
     */
    static final String ADDRESS = "00:11:22:33:44:55";

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<NextyService> service = Robolectric.buildService(NextyService.class);
    final ActivityController<NextyWearMain> main;

    NextyHost() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(ADDRESS);
        // Binding to NextyService hands back the service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NextyService.class), service.get().onBind(null));
        // Posted to the main looper, so the service is created only when the looper runs, which is
        // after setup has run NextyWearMain.onCreate.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                service.create();
            }
        });
        main = Robolectric.buildActivity(NextyWearMain.class).setup();
        // Runs the posted creation and anything it queues in turn.
        idle();
    }

    /** Closes the app as the user does: the activity goes, and Android then destroys the service. */
    void close() {
        main.pause().stop().destroy();
        // The service is destroyed after the activity, as Android does once the last binding is
        // gone.
        service.destroy();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static boolean await(Condition condition) throws Exception {
        // 200 passes of 50 ms give the ten seconds, not counting the time idle itself takes.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** The NextyBluetooth of the bound service's protocol. */
    Object bluetooth() throws Exception {
        return field(field(service.get(), "mProtocol"), "mBT");
    }

    /** The app's socket to a connected device, or null. */
    BluetoothSocket socket(String address) throws Exception {
        Object[] devices = (Object[]) field(bluetooth(), "mBTDevices");
        if (devices != null) {
            for (Object device : devices) {
                // Only a connected device yields its socket.
                if (address.equals(field(device, "mBDAddress")) && (Boolean) field(device, "mConnected")) {
                    return (BluetoothSocket) field(device, "mClientSocket");
                }
            }
        }
        return null;
    }

    /** The database the app keeps open. */
    static SQLiteDatabase db() throws Exception {
        // The field is static, hence get(null).
        Field f = NextyWearMain.class.getDeclaredField("mDBManager");
        f.setAccessible(true);
        return ((NextyDBManager) f.get(null)).getDb().getWritableDatabase();
    }

    static long count(String sql, Object... args) throws Exception {
        // rawQuery takes only strings, so every argument is bound as its String.valueOf text.
        String[] text = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            text[i] = String.valueOf(args[i]);
        }
        Cursor c = db().rawQuery(sql, text);
        try {
            // -1 when the query returns no row, so an expected 0 is never met by a missing row.
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /** Waits, as await does, until the query's first value is the expected one. */
    static void awaitCount(final long expected, final String sql, final Object... args) throws Exception {
        assertTrue(sql, await(new Condition() {
            public boolean holds() throws Exception {
                return count(sql, args) == expected;
            }
        }));
    }

    /** Reads a private field; the test reaches parts the host keeps no list of. */
    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches the object's own class only, not its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
