package net.zalvovan.crash.impl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Wraps a socket's InputStream and tracks the response into the NetworkEventData registered for
 * the thread that builds it: the status code from the first bytes ("HTTP/1.1 404 ..."), the time
 * to the first byte and the bytes read. The end of the stream or close() logs the request; a read
 * failure logs it with the exception. Without a registered transaction the bytes only pass
 * through.
 */
class TrackedInputStream extends InputStream {
    private final InputStream delegate;
    private NetworkEventData transaction;

    TrackedInputStream(InputStream delegate) {
        this.delegate = delegate;
        this.transaction = BreadcrumbRegistry.getInstance().getByThread(Thread.currentThread().getId());
    }

    private void track(byte[] buffer, int offset, int count) {
        if (transaction == null) {
            return;
        }
        if (count < 0) {
            transaction.recordException(null);
            return;
        }
        if (!transaction.isResponseReceived()) {
            transaction.updateLatency(DeviceInfo.getElapsedTime());
            String head = new String(buffer, offset, Math.min(count, 16), StandardCharsets.ISO_8859_1);
            String[] parts = head.split(" ");
            if (parts.length > 1 && parts[0].startsWith("HTTP/")) {
                try {
                    transaction.setResponseCode(Integer.parseInt(parts[1].trim()));
                } catch (NumberFormatException ignored) {
                }
            }
            transaction.setResponseReceived(true);
        }
        transaction.addResponseVolume(count);
    }

    private IOException failed(IOException e) {
        if (transaction != null) {
            transaction.recordException(e);
        }
        return e;
    }

    @Override
    public int read() throws IOException {
        try {
            int value = delegate.read();
            track(new byte[]{(byte) value}, 0, value < 0 ? -1 : 1);
            return value;
        } catch (IOException e) {
            throw failed(e);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        try {
            int count = delegate.read(buffer, offset, length);
            track(buffer, offset, count);
            return count;
        } catch (IOException e) {
            throw failed(e);
        }
    }

    @Override
    public int available() throws IOException {
        return delegate.available();
    }

    @Override
    public void close() throws IOException {
        try {
            delegate.close();
        } catch (IOException e) {
            throw failed(e);
        }
        if (transaction != null) {
            transaction.recordException(null);
        }
    }
}
