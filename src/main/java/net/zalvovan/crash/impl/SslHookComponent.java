package net.zalvovan.crash.impl;

import android.content.Context;

import java.lang.reflect.Field;
import java.net.Socket;
import java.net.SocketImpl;
import java.net.SocketImplFactory;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * <strong>CrashReport Library</strong> 에서 <strong>HTTPS</strong> 통신을 추적하는 역할을 하는 <strong>Component</strong>이다.<br><br>
 * 이 <strong>Component</strong>는 <strong>SocketImplFactory</strong>와 <strong>SSLSocketFactory</strong>를 추적용 객체로 교체하여
 * <strong>SSL / TLS</strong> 프로토콜을 이용하는 통신을 감시한다.<br>
 */
class SslHookComponent extends CrashComponent {
    /**
     * 추적을 시작하기 전에 apache가 사용하던 SSLSocketFactory를 저장하여 원상복구시 사용하는 변수
     */
    private SSLSocketFactory previousSslFactory;
    /**
     * 추적을 시작할 때 감싼 SSLSocketFactory를 저장하여 원상복구시 사용하는 변수
     */
    private SSLSocketFactory defaultSslFactory;
    /**
     * <strong>SSL / TLS</strong> 프로토콜을 이용하는 통신의 추적 기능을 제공하기 위한 모니터링 {@link SocketImplFactory}
     */
    private CustomSocketImplFactory customSocketFactory;
    /**
     * 전역변수 - {@link CrashReportComponent} 설정 관리 인스턴스
     */
    private CrashReportComponent config;
    /**
     * 전역변수 - {@link CrashLogHandler} 설정 관리 인스턴스
     */
    private CrashLogHandler logHandler;

    /**
     * <strong>SslHookComponent</strong>를 초기화하는 역할을 하는 생성자
     *
     * @param context  <strong>Android</strong> System의 <strong>Context</strong> 정보를 담은 객체
     * @param config   이 라이브러리의 현재 설정 상태 정보
     * @param logHandler 로그 처리에 사용하는 설정 정보
     * @throws Exception 받은 인자가 올바르지 않을 경우 <code>Exception</code> 발생
     */
    SslHookComponent(Context context, CrashReportComponent config, CrashLogHandler logHandler) throws Exception {
        if (context == null) {
            throw new Exception("Invalid construct arguments.");
        }

        // Both config and logHandler must pass isComponentEnabled, or construction fails before any
        // field is stored.
        if (!ReflectionUtils.isComponentEnabled(config) || !ReflectionUtils.isComponentEnabled(logHandler)) {
            throw new Exception("Invalid construct arguments.");
        }

        this.context = context;
        this.config = config;
        this.logHandler = logHandler;
    }

    /**
     * <strong>installApacheSocketFactory</strong> apache가 이용하는 따로 설정해준 <strong>SSLSocketFactory</strong>를 이용하도록 설정해주는 Method이다.<br><br>
     * <p>
     * 인자로 넘어온 <strong>SSLSocketFactory</strong>를 apache로 네트워크 요청을 할 때 사용
     *
     * @param sslFactory apache가 사용할 <strong>SSLSocketFactory</strong>
     */
    private void installApacheSocketFactory(SSLSocketFactory sslFactory) {
        if (null == sslFactory) {
            return;
        }

        // getSocketFactory returns Apache's shared default factory, so this change applies to
        // every Apache client that uses the default.
        final org.apache.http.conn.ssl.SSLSocketFactory apacheFactory = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
        try {
            // The target field is found by its declared type, not its name.
            Field socketFactory = ReflectionUtils.findFieldByType(org.apache.http.conn.ssl.SSLSocketFactory.class, SSLSocketFactory.class);
            socketFactory.set(apacheFactory, sslFactory);
        } catch (IllegalAccessException e) {
            CrashLogger.logError(e.getMessage());
        }
    }

    /**
     * <strong>installOkHttpSocketFactory</strong> <strong>OkHttp Library</strong>가 이용하는 따로 설정해준 <strong>SSLSocketFactory</strong>를 이용하도록 설정해주는 Method이다.<br><br>
     * <p>
     * 인자로 넘어온 <strong>SSLSocketFactory</strong>를 <strong>OkHttp Library</strong>로 네트워크 요청을 할 때 사용하도록 설정해준다.
     *
     * @param sslFactory <strong>OkHttp Library</strong>에서 사용할 <strong>SSLSocketFactory</strong>
     */
    private void installOkHttpSocketFactory(SSLSocketFactory sslFactory) {
        if (null == sslFactory) {
            return;
        }

        try {
            // The class is looked up by name so this component works without OkHttp on the
            // classpath. NoClassDefFoundError is caught for the same reason.
            Class<?> okHttpClient = Class.forName("com.squareup.okhttp.OkHttpClient");
            Field sslFactoryField = okHttpClient.getDeclaredField("defaultSslSocketFactory");
            sslFactoryField.setAccessible(true);
            sslFactoryField.set(okHttpClient.newInstance(), sslFactory);
        } catch (ClassNotFoundException e) {
            CrashLogger.logError(e.getMessage());
        } catch (NoSuchFieldException e) {
            CrashLogger.logError(e.getMessage());
        } catch (IllegalAccessException e) {
            CrashLogger.logError(e.getMessage());
        } catch (InstantiationException e) {
            CrashLogger.logError(e.getMessage());
        } catch (NoClassDefFoundError e) {
            CrashLogger.logError(e.getMessage());
        }
    }

    /**
     * <strong>readApacheSocketFactory</strong> apache가 이용하는 <strong>SSLSocketFactory</strong>의 정보를 가져오는 Method이다.<br><br>
     * <p>
     * apache가 현재 등록한 <strong>SSLSocketFactory</strong>가 있으면 해당 인스턴스를 리턴하며 읽을 수 없다면 <code>null</code> 값을 리턴한다.<br>
     *
     * @return apache가 이용하는 <strong>SSLSocketFactory</strong> 또는 <code>null</code> 리턴
     */
    private SSLSocketFactory readApacheSocketFactory() {
        final org.apache.http.conn.ssl.SSLSocketFactory apacheFactory = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();

        SSLSocketFactory sslSocketFactory = null;
        try {
            Field socketFactory = ReflectionUtils.findFieldByType(org.apache.http.conn.ssl.SSLSocketFactory.class, SSLSocketFactory.class);
            // Returns null when the field cannot be read. Callers treat null as nothing to wrap or
            // restore.
            sslSocketFactory = (SSLSocketFactory) socketFactory.get(apacheFactory);
        } catch (IllegalAccessException e) {
            // Swallow to prevent crash
        }

        return sslSocketFactory;
    }

    /**
     * <strong>installSslHooks</strong> <strong>SSL / TLS</strong> 프로토콜을 이용하는 네트워크 통신에 대한 추적기능을 활성화 하고 해당 라이브러리들에 등록하는 Method이다.<br><br>
     * <p>
     * 사용할 <strong>SSLSocketFactory</strong>를 저장해두고 감싼 객체를 <strong>HttpsURLConnection</strong>에 등록한 뒤 <strong>Apache, OkHttp Library</strong>에도 등록한다.<br>
     */
    private void installSslHooks() {
        SSLSocketFactory sslFactory = null;
        try {
            SSLContext sslContext;
            // init with all nulls uses the platform's default key managers, trust managers and
            // random source.
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            sslFactory = sslContext.getSocketFactory();
        } catch (KeyManagementException e) {
            CrashLogger.logError(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            CrashLogger.logError(e.getMessage());
        }

        SSLSocketFactory proxy = null;
        // If the fresh context cannot be made, the current HttpsURLConnection default is wrapped
        // instead. Either way, defaultSslFactory holds the unwrapped factory that disable()
        // restores.
        if (null == sslFactory) {
            this.defaultSslFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
            proxy = new WrappedSslSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
        } else {
            this.defaultSslFactory = sslFactory;
            proxy = new WrappedSslSocketFactory(sslFactory);
        }

        // The new default only affects HttpsURLConnection instances created after this call.
        HttpsURLConnection.setDefaultSSLSocketFactory(proxy);
        // The Apache factory is read before it is replaced, so previousSslFactory holds the
        // unwrapped original that disable() puts back.
        previousSslFactory = readApacheSocketFactory();
        if (null != previousSslFactory) {
            installApacheSocketFactory(new WrappedSslSocketFactory(previousSslFactory));
        }
        installOkHttpSocketFactory(proxy);

        // Registries are set up only after every hook is installed.
        CustomSocketImpl.setupRegistries();
    }

    /**
     * <strong>installSocketImplFactory</strong> 전체적인 <strong>SSL / TLS</strong> 통신 추적 기능을 활성화 하는 Method이다.<br><br>
     * 기존 <code>SocketImplFactory</code>가 있으면 이를 <code>CustomSocketImplFactory</code>로 감싸고,
     * 없으면 새 <code>Socket</code>의 <code>SocketImpl</code> 타입을 기반으로 <code>CustomSocketImplFactory</code>를 만든다.<br>
     * 등록에 성공하면 <code>SSLSocketFactory</code> 추적 기능을 설치한다.<br>
     */
    private void installSocketImplFactory() {
        Field socketImplFactoryField = ReflectionUtils.findFieldByType(Socket.class, SocketImplFactory.class);
        //CheckStyle:OFF LineLength

        SocketImplFactory socketImplFactory = (SocketImplFactory) ReflectionUtils.getFieldValue(socketImplFactoryField, null);
        // An existing factory is wrapped. Otherwise the SocketImpl class of a throwaway
        // unconnected Socket is used as the template.
        boolean factoryCreated = false;
        if (null != socketImplFactory) {
            try {
                customSocketFactory = new CustomSocketImplFactory(config, logHandler, socketImplFactory);
                factoryCreated = customSocketFactory.isUsable();
                if (factoryCreated) {
                    // Socket.setSocketImplFactory succeeds only once per process and throws after
                    // that. The exception is caught below and counts as failure.
                    Socket.setSocketImplFactory(customSocketFactory);
                }
            } catch (Exception e) {
                factoryCreated = false;
            }
        } else {
            socketImplFactoryField = ReflectionUtils.findFieldByType(Socket.class, SocketImpl.class);
            Object originSocketImpl = ReflectionUtils.getFieldValue(socketImplFactoryField, new Socket());
            if (null != originSocketImpl) {
                try {
                    Class socketImplClass = originSocketImpl.getClass();
                    customSocketFactory = new CustomSocketImplFactory(config, logHandler, socketImplClass);
                    factoryCreated = customSocketFactory.isUsable();
                    if (factoryCreated) {
                        Socket.setSocketImplFactory(customSocketFactory);
                    }
                } catch (Exception e) {
                    factoryCreated = false;
                }
            }
        }

        // The SSL hooks are installed only when the socket factory was registered. Otherwise the
        // only effect is an error log.
        if (factoryCreated) {
            installSslHooks();
        } else {
            CrashLogger.logError("Error to make CustomSocketFactory.");
        }
        //CheckStyle:ON
    }

    @Override
    public void disable() {
        // This is a no-op while the flag is false. enable() sets the flag only after installation
        // returns.
        if (!enabled.get()) {
            return;
        }

        // The registered SocketImplFactory cannot be swapped out again, so it is turned off in
        // place.
        if (null != customSocketFactory) {
            customSocketFactory.disable();
        }

        // defaultSslFactory is set only in installSslHooks, so restoring happens only when those
        // hooks were installed.
        if (null != defaultSslFactory) {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultSslFactory);
            installApacheSocketFactory(previousSslFactory);
            installOkHttpSocketFactory(defaultSslFactory);
        }

        enabled.set(false);
    }

    @Override
    public void enable() {
        try {
            // Calling enable on a component that is already enabled turns it off instead of
            // installing twice.
            if (isEnabled()) {
                CrashLogger.logError("Exception occurred during NetworkMonitoringComponent initializing. Exception Message : Already enabled component.");
                disable();
                return;
            }

            installSocketImplFactory();

            // A failed factory setup is logged rather than thrown, so the component still counts
            // as enabled in that case.
            enabled.set(true);

            CrashLogger.logInfo(SslHookComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
        } catch (Exception e) {
            CrashLogger.logError("Exception occurred during NetworkMonitoringComponent initializing. Exception Message : " + e.getMessage());
            disable();
        }
    }
}
