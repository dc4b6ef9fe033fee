/*
 * Wraps another SSLSocketFactory so that sockets made for a known host tag the network event
 * tracked on the calling thread with protocol "https" and that host. Each method delegates. The
 * host-taking createSocket variants call track only after the wrapped factory has made the socket,
 * so a failing delegate throws before anything is recorded.
 */
package net.zalvovan.crash.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * An SSLSocketFactory that hands every call on to the factory it wraps. A TLS socket opened for a
 * host marks the request tracked on the calling thread as "https" to that host.
 */
class WrappedSslSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    WrappedSslSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * The event is found by the calling thread's id, so a socket made on a thread other than the
     * one that registered the request is left untagged. A null host leaves the event unchanged,
     * and the socket is returned unchanged either way.
     */
    private Socket track(Socket socket, String host) {
        NetworkEventData transaction = BreadcrumbRegistry.getInstance().getByThread(Thread.currentThread().getId());
        if (transaction != null && host != null) {
            transaction.setProtocol("https");
            transaction.setDomain(host);
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // An unconnected socket has no host yet, so nothing is tagged here.
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return track(delegate.createSocket(socket, host, port, autoClose), host);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return track(delegate.createSocket(host, port), host);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return track(delegate.createSocket(host, port, localHost, localPort), host);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        // getHostName may do a reverse DNS lookup when the address was built from a raw IP.
        return track(delegate.createSocket(host, port), host.getHostName());
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return track(delegate.createSocket(address, port, localAddress, localPort), address.getHostName());
    }
}
