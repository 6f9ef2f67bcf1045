package com.valbelia.sp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;

import com.valbelia.sp.classesArtist.DatabaseHelper;
import com.valbelia.sp.classesArtist.DefaultWhiteList;
import com.valbelia.sp.classesArtist.dao.WhiteListDao;
import com.valbelia.sp.classesArtist.entity.WhiteListEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** Each test is a new install in a new process, pointed at the stub server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void startAsNewProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (String name : new String[] {"normalUserAgent", "customPartUserAgent"}) {
            Field field = NpfApplication.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, "");
        }
        StubServer.pointAt(app);
    }

    /** A launch's background task ends in the test that started it, not in the next one. */
    @After
    public void finishBackgroundTasks() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until check holds, for up to 20 s. */
    protected static void waitFor(BooleanSupplier check) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (check.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The next screen started, passing over the system's permission requests. */
    protected Intent awaitStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next[0].getAction()));
        return next[0];
    }

    /** The default live whitelist and the forced entries, as a launch leaves them. */
    protected void seedWhiteList() {
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        List<WhiteListEntity> entities = DefaultWhiteList.getWhiteList(app);
        entities.addAll(DefaultWhiteList.getWhiteList_addlist());
        for (WhiteListEntity entity : entities) {
            new WhiteListDao(db).insert(entity);
        }
        db.close();
    }
}
