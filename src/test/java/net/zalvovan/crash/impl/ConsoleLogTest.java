/*
 * Robolectric tests of console log capture, switched by the Console-Tracking header of the appload
 * reply ("file" or "realtime") and by the console_udp setting. There is no logcat under
 * Robolectric, so awaitLogcatMissing waits for the reader's logged IO error. Only then do the
 * tests add a line by hand, either into the session's .console file or through
 * CrashReportApi.sendUdpDatagram. Two more tests build LogcatReader and ConsoleLogComponent
 * directly, to check an endpoint whose port is not numeric and to check that disable ends a
 * running reader thread.
 */
package net.zalvovan.crash.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConsoleLogTest extends MonitoringSupport {

    @Test
    public void fileModeConsoleIsUploadedAtNextStart() throws Exception {
        server.setting("reply./crash/appload.header.Console-Tracking", "file");
        start();
        // The file is named after CrashComponent.sessionId and is polled for up to 200 times 25
        // ms, that is 5 s.
        File console = new File(activity.getFilesDir(), "nmscrash/console_current/" + CrashComponent.sessionId + ".console");
        for (int i = 0; i < 200 && !console.exists(); i++) {
            settle(25);
        }
        assertTrue(console.exists());
        awaitLogcatMissing();
        // logcat would have written here; the next start uploads whatever the file holds
        try (FileWriter writer = new FileWriter(console, true)) {
            writer.write("12-01 10:00:00.000 I/Unity ( 4242): level loaded\n");
        }

        // After the reset the second start no longer runs in file mode. It uploads the previous
        // session's file and leaves console_current empty.
        server.resetSettings();
        start();
        String upload = await("/crash/console/game/android/anonymous", 1).get(0);
        // The appended line follows a blank line, so the upload's body is the file's text
        // unchanged.
        assertTrue(upload, upload.endsWith("\n\n12-01 10:00:00.000 I/Unity ( 4242): level loaded\n"));
        assertEquals(0, new File(activity.getFilesDir(), "nmscrash/console_current").list().length);
    }

    @Test
    public void realtimeModeSendsGzippedDatagramsToConsoleUdp() throws Exception {
        // Port 0 on loopback picks a free port, and the 5000 ms timeout makes receive fail instead
        // of hanging.
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            receiver.setSoTimeout(5000);
            server.setting("console_udp", "127.0.0.1:" + receiver.getLocalPort());
            server.setting("reply./crash/appload.header.Console-Tracking", "realtime");
            start();
            awaitLogcatMissing();
            // Without logcat the reader has no line; a line goes out the way its loop sends each one.
            String[] hostPort = settings().getConfigValue("console_udp", null).split(":");
            CrashReportApi.sendUdpDatagram(hostPort[0], Integer.parseInt(hostPort[1]), "I/Unity: level loaded",
                    settings().getAppKey(), settings().getUserName());
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            receiver.receive(packet);
            // Each datagram is one gzip stream. Unpacked, it is a JSON array holding "game",
            // "android" and "anonymous" ahead of the line, with the slash escaped as \/.
            byte[] line = new GZIPInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength())).readAllBytes();
            assertEquals("[\"game\",\"android\",\"anonymous\",\"I\\/Unity: level loaded\"]", new String(line));
        }
    }

    @Test
    public void realtimeEndpointWithANonNumericPortDisablesTheReader() throws Exception {
        LogcatReader reader = new LogcatReader(activity, null, "console", LogcatReader.LogMode.REALTIME, "127.0.0.1:udp");
        assertEquals(LogcatReader.LogMode.DISABLE, field(reader, "mode"));
    }

    @Test
    public void disableStopsARunningReader() throws Exception {
        ConsoleLogComponent console = new ConsoleLogComponent(activity, null, LogcatReader.LogMode.FILE, null);
        // stands in for a reader still reading (there is no logcat here)
        LogcatReader reader = new LogcatReader(activity, null, "console", LogcatReader.LogMode.DISABLE, null) {
            @Override
            public void run() {
                try {
                    Thread.sleep(600000);
                } catch (InterruptedException e) {
                }
            }
        };
        reader.start();
        // Setting monitorThread by reflection makes disable() act on this reader. The run only
        // ends early by interrupt, so a dead thread within the 5 s join means disable interrupted
        // it.
        ReflectionHelpers.setField(console, "monitorThread", reader);
        console.disable();
        reader.join(5000);
        assertFalse(reader.isAlive());
    }

    /** The reader started (its mode turned the SDK's log on) and ended with its logged error. */
    private static void awaitLogcatMissing() throws Exception {
        // Scans the CrashReporter log tag up to 200 times, 25 ms apart, for about 5 s in all.
        for (int i = 0; i < 200; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CrashReporter")) {
                if (item.msg.contains("IO Exception during logcat log reading")) {
                    return;
                }
            }
            settle(25);
        }
        throw new AssertionError("the console reader did not end");
    }
}
