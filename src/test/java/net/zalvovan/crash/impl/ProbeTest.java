/*
 * Tests the crash reporter's network probes under Robolectric. One test checks that ping and
 * httpstat targets sent in the app-load reply make no probe requests here, where neither the ping
 * program nor the native httpstat library is present, and that the reporter stays enabled. The
 * other checks that a ping log turns a metric record into JSON rows without that library.
 */
package net.zalvovan.crash.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest extends MonitoringSupport {

    @Test
    public void probesFromAppLoadReplyNeedThePingProgramAndHttpstatLibrary() throws Exception {
        server.setting("reply./crash/appload.body", "{\"errorCode\":0,\"pingHosts\":[\"127.0.0.1\"],\"pingCount\":1,"
                + "\"httpstatUrls\":[\"http://127.0.0.1:9/\"],\"httpstatCount\":1}");
        start();
        await("/crash/appload", 1);
        // Gives the app-load reply time to be handled, so the empty checks below would catch a
        // probe that started late.
        settle(500);
        // no /system/bin/ping and no native httpstat library here: neither probe runs, nothing breaks
        assertTrue(received("/crash/ping").isEmpty());
        assertTrue(received("/crash/httpstat").isEmpty());
        assertTrue(CrashReporterImpl.getInstance().isEnabled());
    }

    @Test
    public void pingLogKeepsJsonRecordsWithoutTheNativeLibrary() throws Exception {
        start();
        CrashFormats.PingLog pingLog = new CrashFormats.PingLog(activity, settings(), "127.0.0.1", false);
        pingLog.setLogData(Collections.singletonList(new CrashFormats.MetricRecord(12.5f, "wifi", 1000L, false).toBytes()));
        JSONObject json = new JSONObject(new String(pingLog.toJson()));
        assertEquals("127.0.0.1", json.getString("targetHost"));
        // The record's last argument, false, leaves no trace in its row: only 12.5, "wifi" and
        // 1000 appear.
        assertEquals(new JSONArray("[[12.5,\"wifi\",1000]]").toString(), json.getJSONArray("data").toString());
    }
}
