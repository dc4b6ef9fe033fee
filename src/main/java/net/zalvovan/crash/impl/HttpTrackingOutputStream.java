package net.zalvovan.crash.impl;

import android.text.TextUtils;
import android.util.Patterns;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <strong>CrashReport Library</strong> HTTP 또는 HTTPS 통신을 위한 <code>OutputStream</code>을 감싸서 요청 메소드, URL 및 요청 데이터량 같은 정보를 수집하는 Class이다.<br>
 */
class HttpTrackingOutputStream extends OutputStream {
    /**
     * 실제 쓰기를 위임하는 원본 {@link OutputStream} 인스턴스 변수
     */
    private final OutputStream delegate;
    /**
     * 현재 Thread의 Network 요청 정보 데이터 객체
     */
    private NetworkEventData transaction;
    /**
     * URL 정보 데이터 양식 적용을 위한 Pattern 정보
     */
    private static Pattern urlPattern;
    /**
     * HTTP 헤더의 끝을 구분하기 위해 사용하는 <code>Byte</code> 배열 객체
     */
    private static final byte[] headerTerminator = "\r\n\r\n".getBytes();
    /**
     * 정해둔 http 메소드를 저장하고 있는 집합
     */
    private static Set<String> httpMethods = new HashSet<String>();

    static {
        // WEB_URL is used only to pull the domain out of a Host header line.
        urlPattern = Patterns.WEB_URL;

        // Methods are matched case-sensitively against these exact upper-case tokens.
        httpMethods.add("GET");
        httpMethods.add("POST");
        httpMethods.add("HEAD");
        httpMethods.add("PUT");
        httpMethods.add("DELETE");
        httpMethods.add("TRACE");
        httpMethods.add("OPTIONS");
        httpMethods.add("CONNECT");
        httpMethods.add("PATCH");
    }

    /**
     * 생성자 - 전역 변수 초기화 및 레퍼런스 저장을 위한 작업 수행
     *
     * @param delegate 원본 <code>OutputStream</code> 객체
     */
    public HttpTrackingOutputStream(OutputStream delegate) {
        this.delegate = delegate;
        // The transaction is looked up once, by the id of the thread that builds the stream. If it
        // is null, writes are passed through without any tracking.
        this.transaction = BreadcrumbRegistry.getInstance().getByThread(Thread.currentThread().getId());
    }

    /**
     * <strong>handleFirstChunk</strong> 받은 문장 데이터가 HTTP 요청으로 처리를 하여야 할 데이터인지 판단하고 부적합한 경우 {@link BreadcrumbRegistry}에 등록된 {@link NetworkEventData} 데이터를 끊어주는 Method이다.<br><br>
     * 첫 단어가 HTTP 요청 메소드가 아닌 경우 현재 Thread의 추적 데이터를 해제한다.<br>
     *
     * @param firstChunk HTTP 요청을 이루어지기 위해서 데이터 전송중 문장
     */
    private void handleFirstChunk(final String firstChunk) {

        boolean updateTransaction = false;
        if (TextUtils.isEmpty(firstChunk)) {
            return;
        }
        // Only the first whitespace-separated token is checked. For example, "POST /a " keeps
        // tracking, while body or binary bytes stop it.
        String[] parts = firstChunk.split("\\s+");
        if (null != parts && parts.length > 0) {
            String method = parts[0];
            if (httpMethods.contains(method)) {
                updateTransaction = true;
            }
        }

        if (!updateTransaction) {
            // Both the local reference and the registry entry are cleared, so this stream records
            // nothing more.
            transaction = null;
            BreadcrumbRegistry.getInstance().unregister(Thread.currentThread().getId());
        }
    }

    /**
     * <strong>resetTransaction</strong> {@link NetworkEventData}가 이미 끝난 요청인 경우 다시 내부 설정값을 초기화해주는 Method이다.<br><br>
     *
     * @param transaction 현재 리셋할 {@link NetworkEventData} 객체
     */
    private void resetTransaction(NetworkEventData transaction) {
        // A finished transaction is reused for the next request. Every per-request field returns
        // to its starting value, and the response code returns to 200.
        if (transaction.isFinished()) {
            transaction.setUrlParsed(false);
            transaction.setMethodSet(false);
            transaction.setResponseReceived(false);
            transaction.setMuted(false);
            transaction.clearContent();
            transaction.setRequestVolume(0L);
            transaction.setResponseVolume(0L);
            transaction.setFinished(false);
            transaction.resetTiming();
            transaction.setResponseCode(HttpURLConnection.HTTP_OK);
            transaction.setRequestStart(DeviceInfo.getElapsedTime());
        }
    }

    /**
     * <strong>parseRequest</strong> 넘어온 HTTP / HTTPS 통신의 String 데이터를 파싱하여 {@link NetworkEventData}에 할당 시켜주는 Method이다.<br><br>
     * <p>
     * 요청 라인에서 HTTP Method, URL을 구하고, URL이 파싱되지 않은 경우 Host 헤더에서 도메인을 구한다.<br>
     * HTTP Method를 구하지 못한 경우 현재 Thread의 추적 데이터를 해제한다.<br>
     *
     * @param content HTTP / HTTPS 통신 도중 플레인 텍스트로 확인되는 문장정보
     */
    private void parseRequest(final String content) {
        String[] lines = content.split("\\r\\n");
        // The request line is "METHOD target VERSION", and index 1 is the target. For "GET /a?b=1
        // HTTP/1.1" the path is "/a" and the query is "b=1". A target starting with "http" is
        // parsed as a whole URL.
        String[] actionLine = lines[0].split("\\s+");
        for (int i = 0; i < actionLine.length; ++i) {
            if (httpMethods.contains(actionLine[i])) {
                transaction.setMethod(actionLine[i]);
                if (transaction.getMethod().equals("CONNECT")) {
                    // For CONNECT, the protocol is recorded as "http".
                    transaction.setProtocol("http");
                }
            }
            if (i == 1 && !transaction.isUrlParsed()) {
                if (actionLine[i].toLowerCase().startsWith("http")) {
                    transaction.parseUrl(actionLine[i]);
                } else {
                    String[] requestUrl = actionLine[i].split("\\?");
                    if (null != requestUrl && requestUrl.length > 0) {
                        transaction.setPath(requestUrl[0]);
                        if (requestUrl.length > 1) {
                            transaction.setQuery(requestUrl[1]);
                        }
                    }
                }
            }
        }

        // When the target had no scheme, the domain comes from the first Host header whose value
        // WEB_URL can match. The header name is matched in any case.
        if (!transaction.isUrlParsed()) {
            for (int i = 1; i < lines.length; ++i) {
                if (lines[i].toLowerCase().startsWith("host:")) {
                    Matcher m = urlPattern.matcher(lines[i]);
                    if (m.find()) {
                        transaction.setDomain(m.group());
                        break;
                    }
                }
            }
        }

        // If no known method appears in the request line, tracking stops for this thread.
        if (TextUtils.isEmpty(transaction.getMethod())) {
            BreadcrumbRegistry.getInstance().unregister(Thread.currentThread().getId());
            transaction = null;
        }
    }

    @Override
    public final void close() throws IOException {
        try {
            // Failures are recorded on the transaction and then rethrown, so callers see the same
            // exception as without this wrapper.
            delegate.close();
        } catch (IOException e) {
            if (transaction != null) {
                transaction.recordException(e);
            }
            throw e;
        }
    }

    @Override
    public final void flush() throws IOException {
        try {
            delegate.flush();
        } catch (IOException e) {
            if (transaction != null) {
                transaction.recordException(e);
            }
            throw e;
        }
    }

    @Override
    public void write(int oneByte) throws IOException {
        try {
            delegate.write(oneByte);
        } catch (IOException e) {
            if (transaction != null) {
                transaction.recordException(e);
            }
            throw e;
        }
    }

    @Override
    public final void write(byte[] buffer) throws IOException {
        try {
            // The delegate is written first. Tracking runs only after a write succeeds, so failed
            // writes add no volume.
            delegate.write(buffer);
            // CheckStyle:OFF
            if (null != transaction && transaction.getRequestVolume() == 0) {
                // At most 8 bytes are decoded. That is enough for the longest method names plus a
                // space, such as "OPTIONS ".
                String str = new String(buffer, 0, buffer.length < 8 ? buffer.length : 8);
                handleFirstChunk(str);
            }

            if (null != transaction) {
                // The reset comes before the volume is added, so a reused transaction counts only
                // the new request's bytes.
                resetTransaction(transaction);
                transaction.addRequestVolume(buffer.length);
                if (!transaction.isMethodSet()) {
                    // Parsing stops at the first blank line. Without "\r\n\r\n" the whole buffer
                    // is parsed, and this repeats on each write until a method is set.
                    int headerEnd = DeviceInfo.indexOfBytes(buffer, headerTerminator);
                    String partial = headerEnd != -1 ? new String(buffer, 0, headerEnd) : new String(buffer);
                    parseRequest(partial);
                }
            }
            // CheckStyle:ON
        } catch (IOException e) {
            if (transaction != null) {
                transaction.recordException(e);
            }
            throw e;
        }
    }

    @Override
    public final void write(byte[] buffer, int offset, int count) throws IOException {
        try {
            delegate.write(buffer, offset, count);
            // CheckStyle:OFF
            if (null != transaction && transaction.getRequestVolume() == 0) {
                String str = new String(buffer, offset, count < 8 ? count : 8);
                handleFirstChunk(str);
            }

            if (null != transaction) {
                resetTransaction(transaction);
                // Volume counts only the bytes actually written, count, not the array length.
                transaction.addRequestVolume(count);
                if (!transaction.isMethodSet()) {
                    // Only the written slice is parsed.
                    byte[] chunk = Arrays.copyOfRange(buffer, offset, offset + count);
                    int headerEnd = DeviceInfo.indexOfBytes(chunk, headerTerminator);
                    String partial = headerEnd != -1 ? new String(chunk, 0, headerEnd) : new String(chunk);
                    parseRequest(partial);
                }
            }
            // CheckStyle:ON
        } catch (IOException e) {
            if (transaction != null) {
                transaction.recordException(e);
            }
            throw e;
        }
    }
}
