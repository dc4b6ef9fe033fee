package net.zalvovan.crash.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketImpl;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkLogTest extends MonitoringSupport {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @Test
    public void requestsThroughTrackingStreamsAreBatchedToLatencyUrl() throws Exception {
        server.setting("networklog_count", "2");
        start();
        File saved = new File(activity.getFilesDir(), "nmscrash/network");
        try (ServerSocket game = gameServer()) {
            trackedRequest(game, "localhost", "/items?id=7");
            settle(200);
            assertEquals(1, saved.list().length);
            assertTrue(received("/crash/latency").isEmpty());
            trackedRequest(game, "localhost", "/shop");
        }
        JSONArray batch = body(await("/crash/latency", 1).get(0)).getJSONArray("data");
        assertEquals(2, batch.length());
        // the record's wire order: method, protocol, domain, path?query, code, "", latency, sent, received, ...
        JSONArray items = batch.getJSONArray(batch.getJSONArray(0).getString(3).equals("/items?id=7") ? 0 : 1);
        assertEquals("GET http localhost /items?id=7 404", items.getString(0) + " " + items.getString(1) + " "
                + items.getString(2) + " " + items.getString(3) + " " + items.getInt(4));
        assertTrue(items.toString(), items.getInt(6) > 0);          // latency (ms)
        assertTrue(items.toString(), items.getLong(8) > 0);         // response bytes
    }

    @Test
    public void requestsToTheReportHostAndNonHttpTrafficAreLeftOut() throws Exception {
        start();
        try (ServerSocket game = gameServer()) {
            trackedRequest(game, "127.0.0.1", "/crash/anything");
            trackedRequest(game, "\u0016\u0003\u0001 binary", null);
        }
        settle(200);
        assertEquals(0, new File(activity.getFilesDir(), "nmscrash/network").list().length);
    }

    @Test
    public void retryWhenNeverStopsNetworkLogs() throws Exception {
        server.setting("reply./crash/latency.header.Retry-When", "never");
        start();
        File saved = new File(activity.getFilesDir(), "nmscrash/network");
        try (ServerSocket game = gameServer()) {
            trackedRequest(game, "localhost", "/first");
            await("/crash/latency", 1);
            settle(100);
            trackedRequest(game, "localhost", "/second");
        }
        settle(200);
        assertEquals(0, saved.list().length);
        assertEquals(1, received("/crash/latency").size());
    }

    @Test
    public void socketHookIsRefusedHereAndSocketsKeepWorking() throws Exception {
        start();
        // refused (java.net is opened to the tests, see the pom): no usable factory; no TLS hook either
        assertFalse(HttpsURLConnection.getDefaultSSLSocketFactory() instanceof WrappedSslSocketFactory);
        // This JVM's SocksSocketImpl has no no-arg constructor: its factory would hand out null sockets.
        Class<?> socks = Class.forName("java.net.SocksSocketImpl");
        assertFalse(new CustomSocketImplFactory(settings(), logHandler(), socks).isUsable());
        try (ServerSocket listener = new ServerSocket(0, 1, LOOPBACK);
             Socket client = new Socket(LOOPBACK, listener.getLocalPort());
             Socket accepted = listener.accept()) {
            client.getOutputStream().write(42);
            assertEquals(42, accepted.getInputStream().read());
        }
    }

    /** The hook's socket around this JVM's own ones (java.net is opened to the tests, as on Android). */
    @Test
    public void hookedSocketPassesTheDelegatesIOExceptionsOn() throws Exception {
        start();
        Method nio = SocketImpl.class.getDeclaredMethod("createPlatformSocketImpl", boolean.class);
        Constructor<?> plain = Class.forName("java.net.PlainSocketImpl").getDeclaredConstructor(boolean.class);
        nio.setAccessible(true);
        plain.setAccessible(true);
        try (ServerSocket busy = new ServerSocket(0, 1, LOOPBACK)) {
            CustomSocketImpl server = new CustomSocketImpl((SocketImpl) nio.invoke(null, true), settings(), logHandler());
            CustomSocketImpl client = new CustomSocketImpl((SocketImpl) plain.newInstance(false), settings(), logHandler());
            server.create(true);
            assertThrows(BindException.class, () -> server.bind(LOOPBACK, busy.getLocalPort()));
            assertThrows(IOException.class, () -> server.accept((SocketImpl) nio.invoke(null, false)));  // not bound
            assertThrows(IOException.class, server::available);  // not connected
            client.create(true);
            client.connect(new InetSocketAddress(LOOPBACK, busy.getLocalPort()), 1000);
            client.shutdownInput();
            client.shutdownOutput();
            assertThrows(IOException.class, client::getInputStream);
            assertThrows(IOException.class, client::getOutputStream);
            server.close();
            client.close();
        }
    }

    /** A game server on 127.0.0.1 that answers every request "404 Not Found" a little later. */
    private static ServerSocket gameServer() throws Exception {
        final ServerSocket game = new ServerSocket(0, 5, LOOPBACK);
        Thread answer = new Thread(() -> {
            while (!game.isClosed()) {
                try (Socket request = game.accept()) {
                    request.getInputStream().read(new byte[1024]);
                    Thread.sleep(30);
                    request.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
                } catch (Exception closed) {
                    return;
                }
            }
        });
        answer.setDaemon(true);
        answer.start();
        return game;
    }

    /**
     * What a hooked socket does (CustomSocketImpl: a request registered for the thread, started at
     * create), then the request (or, without a path, the bytes of host) and the response through the
     * tracking streams the hook hands out.
     */
    private void trackedRequest(ServerSocket game, String host, String path) throws Exception {
        NetworkEventData request = new NetworkEventData(settings(), logHandler());
        request.setRequestStart(DeviceInfo.getElapsedTime());
        BreadcrumbRegistry.getInstance().register(Thread.currentThread().getId(), request);
        try (Socket socket = new Socket(LOOPBACK, game.getLocalPort())) {
            OutputStream out = new HttpTrackingOutputStream(socket.getOutputStream());
            if (path == null) {
                out.write(host.getBytes());
            } else {
                // a slice of a larger buffer, as buffered streams write
                byte[] buffer = ("> GET http://" + host + ":" + game.getLocalPort() + path
                        + " HTTP/1.1\r\nHost: " + host + "\r\n\r\n<").getBytes();
                out.write(buffer, 2, buffer.length - 3);
            }
            InputStream in = new TrackedInputStream(socket.getInputStream());
            while (in.read(new byte[64], 0, 64) >= 0) {
                // the response, to its end
            }
        }
    }
}
