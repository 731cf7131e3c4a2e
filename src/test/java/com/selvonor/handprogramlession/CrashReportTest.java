/*
 * Checks CrashHandler on a real thread. After init, an uncaught exception must leave one report
 * file in the error directory. Its text must start with the expected prefix and hold both the
 * exception and its cause, and the exception must then reach the handler that was installed
 * before.
 */
package com.selvonor.handprogramlession;

import android.app.Application;

import com.selvonor.handprogramlession.util.FileUtil;
import com.selvonor.handprogramlession.util.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Before
    public void setUp() {
        AppFixture.reset();
    }

    @Test
    public void uncaughtExceptionWritesACrashReportThenHandsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The system's handler, which ends the process, stands before the app's as on a device.
        final List<Throwable> handedOn = new ArrayList<>();
        // Must be set before init so CrashHandler finds it as the handler to pass on to. Set
        // afterwards, it would replace CrashHandler entirely.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        CrashHandler.getInstance().init(app);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom", new IOException("disk full"));
            }
        });
        thread.start();
        // The JVM runs the uncaught handler on the dying thread before it ends, so once join
        // returns the report has been written.
        thread.join();

        File[] reports = new File(FileUtil.getInstance().getStoragePath(StoragePaths.ERROR_DIR, app)).listFiles();
        assertEquals(1, reports.length);
        assertTrue(reports[0].getName().startsWith("crash-error_"));
        String report = FileUtil.getInstance().readFile(reports[0]);
        assertTrue(report.startsWith("1.0errorVersion"));
        assertTrue(report.contains("IllegalStateException: boom"));
        // The cause's message shows that the report includes the cause chain, not only the top
        // exception.
        assertTrue(report.contains("IOException: disk full"));
        assertEquals("boom", handedOn.get(0).getMessage());
    }
}
