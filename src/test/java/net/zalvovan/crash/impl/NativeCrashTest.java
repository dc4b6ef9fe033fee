/*
 * Checks the native crash path: a dump file where native crashes are kept, a report made by
 * onNativeCrashReport on a thread of its own, and delivery on the next start as a crash POST
 * carrying the dump in Base64. A report naming a file that doesn't exist must leave nothing
 * behind.
 */
package net.zalvovan.crash.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeCrashTest extends MonitoringSupport {

    @Test
    public void nativeDumpArrivesInNextStartsCrashReport() throws Exception {
        server.setting("agreement_popup", "0");
        start();
        // Holds a zero byte and 0xff, so the Base64 round trip covers bytes that aren't text.
        byte[] dump = {'M', 'D', 'M', 'P', 0, 1, 2, (byte) 0xff};
        File file = new File(activity.getFilesDir(), "nmscrash/ndk_crashes/1.dmp");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(dump);
        }
        // as the native handler calls it, on its own thread
        Thread nativeSide = new Thread(() -> CrashReporterImpl.getInstance().ndkSupport
                .onNativeCrashReport(file.getPath(), 11, "SIGSEGV in libgame.so"));
        // Joining makes sure the report is stored before the second start, which stands for the
        // next launch.
        nativeSide.start();
        nativeSide.join();

        start();
        JSONObject report = body(await("/crash/crash", 1).get(0));
        assertEquals(String.valueOf(CrashType.getCode(CrashType.NDK)), report.getString("type"));
        assertEquals("SIGSEGV in libgame.so", report.getString("exceptionName"));
        assertArrayEquals(dump, Base64.decode(report.getString("ndkDump"), Base64.DEFAULT));
        // The dump file is removed once its report has been made.
        assertEquals(false, file.exists());
    }

    @Test
    public void reportWithoutDumpFileIsSkipped() throws Exception {
        start();
        CrashReporterImpl.getInstance().ndkSupport.onNativeCrashReport(
                new File(activity.getFilesDir(), "nmscrash/ndk_crashes/none.dmp").getPath(), 11, "SIGSEGV");
        // The folder must exist for list() to give an array; its length of zero shows no report
        // was stored.
        assertEquals(0, new File(activity.getFilesDir(), "nmscrash/dump_current").list().length);
    }
}
