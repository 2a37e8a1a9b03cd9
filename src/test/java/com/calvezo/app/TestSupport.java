package com.calvezo.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.calvezo.app.api.model.Session;
import com.calvezo.app.localrecordings.DvrDatabaseHelper;
import com.calvezo.app.service.filedownloader.DownloadHelper;
import com.calvezo.app.service.filedownloader.DownloadScheduler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.server.TvServer;

/** Starts the stub TV server for a test and points the app's settings at it. */
public final class TestSupport {

    public static final String EMAIL = "demo@calvezo.test";
    public static final String PASSWORD = "demo123";

    private TestSupport() {
    }

    /** A device with a memory card, the server address set, and the account set when given. */
    public static TvServer startServer(String ads, long clockOffset, String email, String password) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TvServer server = new TvServer(ads, clockOffset);
        int port = server.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", "127.0.0.1:" + port)
                .putString("email", email)
                .putString("password", password)
                .commit();
        // The session and the download singletons are static: drop an earlier test's, which belong
        // to that test's application, so this one starts as a fresh app would.
        new Session("");
        for (Class<?> type : new Class<?>[]{DownloadHelper.class, DownloadScheduler.class, DvrDatabaseHelper.class}) {
            Field instance = type.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        return server;
    }

    public static TvServer startServer() throws Exception {
        return startServer("none", 0, EMAIL, PASSWORD);
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
