/*
 * Wraps a platform SocketImpl so that socket operations run on the wrapped delegate while
 * connection details, timing and failures are recorded in a NetworkEventData session shared by the
 * sockets opened on the same thread. The static block looks up SocketImpl's protected fields and
 * methods once. invokeDelegate calls a method by its slot in socketImplMethods, then copies the
 * delegate's address, fd and ports into this object so the inherited fields mirror the delegate.
 * Failures come back from invokeDelegate as exception objects, which the callers unwrap and
 * rethrow. Streams get tracking wrappers depending on whether the call came through an SSL stack.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;

class CustomSocketImpl extends SocketImpl {

	/**
	 * Reflection for SocketImpl members
	 */
	private static Field addressField;
	private static Field fdField;
	private static Field localportField;
	private static Field portField;
	/**
	 * Slots 0 to 19 hold SocketImpl's methods in the order the static block fills them, and each
	 * override passes its slot number. For example, slot 5 is connect(SocketAddress, int) and slot
	 * 6 is connect(String, int), so reordering the lookups means renumbering every caller.
	 */
	private static Method[] socketImplMethods = new Method[20];
	/**
	 * Stays false if any lookup fails, and invokeDelegate then returns null without calling the
	 * delegate.
	 */
	private static boolean reflectionReady;
	
	static {
		try {
			// getDeclaredField reaches SocketImpl's own protected fields; setAccessible below lets
			// this class read them from another instance, the delegate.
			addressField = SocketImpl.class.getDeclaredField("address");
			fdField = SocketImpl.class.getDeclaredField("fd");
			localportField = SocketImpl.class.getDeclaredField("localport");
			portField = SocketImpl.class.getDeclaredField("port");

			AccessibleObject[] members = new AccessibleObject[] {
					addressField, fdField, localportField, portField
			};
			
			for (AccessibleObject member : members) {
				if (member != null) member.setAccessible(true);
			}
			
			int i = 0;
			socketImplMethods[i++] = SocketImpl.class.getDeclaredMethod("accept", new Class[] { SocketImpl.class });
			socketImplMethods[i++] = SocketImpl.class.getDeclaredMethod("available");
			socketImplMethods[i++] = SocketImpl.class.getDeclaredMethod("bind", new Class[] { InetAddress.class, Integer.TYPE });
			socketImplMethods[i++] = SocketImpl.class.getDeclaredMethod("close");
			socketImplMethods[i++] = SocketImpl.class.getDeclaredMethod("connect", new Class[] { InetAddress.class, Integer.TYPE });
			socketImplMethods[i++] = SocketImpl.class.getDeclaredMethod("connect", new Class[] { SocketAddress.class, Integer.TYPE });
			socketImplMethods[i++] = SocketImpl.class.getDeclaredMethod("connect", new Class[] { String.class, Integer.TYPE });
			socketImplMethods[i++] = SocketImpl.class.getDeclaredMethod("create", new Class[] { Boolean.TYPE });
			socketImplMethods[i++] = SocketImpl.class.getDeclaredMethod("getFileDescriptor");
			socketImplMethods[i++] = SocketImpl.class.getDeclaredMethod("getInetAddress");
			socketImplMethods[i++] = SocketImpl.class.getDeclaredMethod("getInputStream");
			socketImplMethods[i++] = SocketImpl.class.getDeclaredMethod("getLocalPort");
			socketImplMethods[i++] = SocketImpl.class.getDeclaredMethod("getOutputStream");
			socketImplMethods[i++] = SocketImpl.class.getDeclaredMethod("getPort");
			socketImplMethods[i++] = SocketImpl.class.getDeclaredMethod("listen", new Class[] { Integer.TYPE });
			socketImplMethods[i++] = SocketImpl.class.getDeclaredMethod("sendUrgentData", new Class[] { Integer.TYPE });
			socketImplMethods[i++] = SocketImpl.class.getDeclaredMethod("setPerformancePreferences", new Class[] { Integer.TYPE, Integer.TYPE, Integer.TYPE });
			socketImplMethods[i++] = SocketImpl.class.getDeclaredMethod("shutdownInput");
			socketImplMethods[i++] = SocketImpl.class.getDeclaredMethod("shutdownOutput");
			socketImplMethods[i++] = SocketImpl.class.getDeclaredMethod("supportsUrgentData");
			
			for (Method m : socketImplMethods) {
				if (m != null) m.setAccessible(true);
			}
			
			reflectionReady = true;
		}
		catch (NoSuchFieldException e) {
			reflectionReady = false;
		}
		catch (NoSuchMethodException e) {
			reflectionReady = false;
		}
		catch (SecurityException e) {
			reflectionReady = false;
		}
	}

	/**
	 * Creates the per-thread request registry before any tracked socket can reach it from
	 * several threads at once.
	 */
	static void setupRegistries() {
		BreadcrumbRegistry.getInstance();
	}

	/**
	 * Delegate class responsible for doing the real work of this
	 * class.
	 */
	private SocketImpl delegate;

	/**
	 * Looked up per thread through BreadcrumbRegistry, so several sockets created on one thread
	 * share this object.
	 */
	private NetworkEventData session;
	private CrashReportComponent config;
	private CrashLogHandler handler;
	/**
	 * The creating thread's id; close() unregisters the session under this id, even when close
	 * runs on another thread.
	 */
	private long threadId;
	
	/**
	 * Reuses the session registered for the current thread, or creates and registers one. It then
	 * copies the delegate's state so fd and the ports are set before the first call.
	 */
	public CustomSocketImpl(SocketImpl delegate, CrashReportComponent config, CrashLogHandler handler) {
		this.delegate = delegate;
		this.threadId = Thread.currentThread().getId();
		this.session = BreadcrumbRegistry.getInstance().getByThread(this.threadId);
		this.config = config;
		this.handler = handler;
		
		if (session == null) {
			this.session = new NetworkEventData(this.config, this.handler);
			BreadcrumbRegistry.getInstance().register(Thread.currentThread().getId(), this.session);
		}
		
		updateLocalValues();
	}
	
	/**
	 * Calls socketImplMethods[methodIdx] on the delegate and returns its result. A reflective
	 * failure is returned rather than thrown, and an InvocationTargetException carries the
	 * delegate's own exception as its cause. Null comes back when there is no delegate or the
	 * reflection setup failed.
	 */
	private Object invokeDelegate(int methodIdx, Object[] args) {
		if (delegate != null && reflectionReady) {
	        try {
	            return socketImplMethods[methodIdx].invoke(delegate, args);
	        } catch (IllegalAccessException e) {
	        	return e;
	        } catch (InvocationTargetException e) {
	        	return e;
	        }
	        finally {
	        	// Runs after each reflective call, success or failure, so changes such as connect
	        	// filling in address and port, or close invalidating fd, reach this object's
	        	// inherited fields.
	        	updateLocalValues();
	        }
		}
        
        return null;
	}

	/**
	 * Rethrows the IOException the delegate threw, which invokeDelegate returns wrapped.
	 */
	private static void rethrowIOException(Object result) throws IOException {
		// Only an exception whose cause is an IOException is rethrown; a normal result, null or
		// any other exception passes silently.
		if (result instanceof Exception && ((Exception) result).getCause() instanceof IOException)
			throw (IOException) ((Exception) result).getCause();
	}
	
    /**
     * Assert that the socket is open - throws an IOException if it 
     * isn't.
     * 
     * @throws SocketException
     */
    private void ensureOpen() throws SocketException {
        // fd is this object's copy, refreshed by updateLocalValues after each delegate call, and
        // set to null by a connect failure.
        if (fd == null || !fd.valid()) {
            throw new SocketException("Socket is Closed"); 
        }
    }


	/**
	 * Walks the current thread's stack and returns true at the first frame whose lowercased class
	 * name contains "httpsurl" or "ssl". For example, a frame from a class named SSLSocketImpl
	 * matches because "sslsocketimpl" contains "ssl".
	 */
	private boolean isSslStack()
	{
		boolean isSslStack = false;
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		String className = null;
		
		for (int i = 0; i < stack.length; i++) {
			className = stack[i].getClassName().toLowerCase();
			
			if (className.contains("httpsurl") 
				|| className.contains("ssl")) {
				isSslStack = true;
				break;
			}
		}
		
		return isSslStack;
	}
    
	// Copies the delegate's address, fd and ports into this instance and records DNS info.
    private void updateLocalValues() {
    	try {
			address = (InetAddress)addressField.get(delegate);
			fd = (FileDescriptor)fdField.get(delegate);
			port = (Integer)portField.get(delegate);
			localport = (Integer)localportField.get(delegate);
			
			// DNS data is written only when there is an address with a non-empty host string and
			// one of the two session values is still empty. Both values are then set together.
			if (address != null
				&& !TextUtils.isEmpty(address.getHostAddress())) {
				if (TextUtils.isEmpty(session.getDnsARecord())
					|| TextUtils.isEmpty(session.getDnsCName())) {
				// getCanonicalHostName may do a reverse name lookup, which can block this call.
				session.setDnsCName(address.getCanonicalHostName());
				session.setDnsARecord(address.getHostAddress());
				}
			}
		} catch (IllegalAccessException e) {
			CrashLogger.logError("CustomSocketImpl.updateLocalValues error. Error message : " + e.getMessage());
		}
    }
    

    @Override
    public final void accept(SocketImpl s) throws IOException {
    	Object result = invokeDelegate(0, new Object[] { s });
    	rethrowIOException(result);
    }

    @Override
    public final int available() throws IOException
    {
		try
		{
			ensureOpen();
		
			Object result = invokeDelegate(1, new Object [] {});
			rethrowIOException(result);

			return (Integer) result;
		} catch (IOException e)
		{
			// The failure is recorded on the thread's session and then rethrown unchanged.
			if(session != null)
			{
				session.recordException(e);
			}

			throw e;
		}	    
    }

    @Override
    public final void bind(InetAddress host, int port) throws IOException {
    	Object result = invokeDelegate(2, new Object[] { host, port });
    	rethrowIOException(result);
    }

    @Override
    public final void close() throws IOException {
    	// The delegate is closed before the session is unregistered. Unregistering happens even if
    	// close failed, and that failure is rethrown only afterwards.
    	Object result = invokeDelegate(3, new Object[]{});

    	BreadcrumbRegistry.getInstance().unregister(this.threadId);

    	rethrowIOException(result);
    }


    @Override
    public final void connect(String host, int port) throws IOException {
		// Slot 6. Unlike the plain void wrappers, connect records any returned exception on the
		// session before unwrapping its cause.
		Object result = invokeDelegate(6, new Object[] { host, port });
		
		if (result instanceof Exception) {
			if (session != null) {
				session.recordException((Exception) result);
			}

			// The cause of an InvocationTargetException is the exception the delegate threw. An
			// IOException or RuntimeException cause is rethrown; for an IOException fd is cleared
			// first so ensureOpen then reports the socket as closed.
			Throwable throwable = ((Exception) result).getCause();

			if (IOException.class.isAssignableFrom(throwable.getClass())) {
				this.fd = null;
				throw (IOException) throwable;
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
		}
    }

    @Override
    public final void connect(InetAddress address, int port) throws IOException {
		// Slot 4, with the same recording, unwrapping and fd clearing as connect(String, int).
		Object result = invokeDelegate(4, new Object[] { address, port });
		
		if (result instanceof Exception) {
			if (session != null) {
				session.recordException((Exception) result);
			}

			Throwable throwable = ((Exception) result).getCause();

			if (IOException.class.isAssignableFrom(throwable.getClass())) {
				fd = null;
				throw (IOException) throwable;
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
		}
    }

    @Override
    public final void connect(SocketAddress address, int timeout) throws IOException {
		// Slot 5; timeout is in milliseconds, as SocketImpl defines it.
		Object result = invokeDelegate(5, new Object[] { address, timeout });
		
		if (result instanceof Exception) {
			if (session != null) {
				session.recordException((Exception) result);
			}

			Throwable throwable = ((Exception) result).getCause();

			if (IOException.class.isAssignableFrom(throwable.getClass())) {
				fd = null;
				throw (IOException) throwable;
			}
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException) throwable;
			}
		}
    }

    @Override
    public final void create(boolean isStreaming) throws IOException {
    	Object result = invokeDelegate(7, new Object[] { isStreaming });
    	rethrowIOException(result);
    
    	// Request timing starts only after the delegate has created the socket; an IOException
    	// from create skips these lines.
    	session.setRequestStart(DeviceInfo.getElapsedTime());
    	session.setNetworkKind(this.config.getNetworkType());
    }

    @Override
    public final FileDescriptor getFileDescriptor() {
    	// Slot 8; null when reflection setup failed.
    	return (FileDescriptor)invokeDelegate(8, new Object[] { });
    }

    @Override
    public final InetAddress getInetAddress() {
    	return (InetAddress)invokeDelegate(9, new Object[] {});
    }

    @Override
    public final InputStream getInputStream() throws IOException
    {
		try
		{
			ensureOpen();
			
			Object result = invokeDelegate(10, new Object [] {});
			rethrowIOException(result);
			InputStream stream = (InputStream) result;
			
			// A stream that is already a TrackedInputStream is returned as is, so repeated calls
			// do not wrap it twice.
			if (stream instanceof TrackedInputStream)
			{
				return stream; 
			} else
			{
				InputStream reader = null;
				
				// On an SSL call stack, the delegate's stream is wrapped only if its class name
				// contains "conscryptenginesocket", and any other stream class is returned
				// unwrapped. On a non-SSL stack, every stream is wrapped.
				if (isSslStack())
				{
					String className = stream.getClass().getCanonicalName().toLowerCase();
					
					if (className.contains("conscryptenginesocket")) {
						reader = new TrackedInputStream(stream);
					} else {
						reader = stream;
					}
				}
				else
				{
					reader = new TrackedInputStream(stream);   				
				}
	    		
				return reader;
			}
		} catch (IOException e)
		{
			if(session != null)
			{
				session.recordException(e);
			}

			throw e;
		}
    }

    @Override
    public final int getLocalPort() {
    	// Slot 11.
    	return (Integer)invokeDelegate(11, new Object[] {});
    }
    
    @Override
    public final Object getOption(int optID) throws SocketException {
		try
		{
			// Called directly rather than through invokeDelegate, so the copied fields are not
			// refreshed. Only a SocketException can be thrown here, so rethrowing e fits the
			// throws clause.
			return delegate.getOption(optID);
		} catch (IOException e)
		{
			if(session != null)
			{
				session.recordException(e);
			}

			throw e;
		}	    	    
    }

    @Override
    public final OutputStream getOutputStream() throws IOException
    {
		try
		{
			ensureOpen();
			
			Object result = invokeDelegate(12, new Object [] {});
			rethrowIOException(result);
			OutputStream stream = (OutputStream) result;
				
			// Same wrapping rule as getInputStream, using HttpTrackingOutputStream.
			if (stream instanceof HttpTrackingOutputStream)
			{
				return stream;
			} 
			else 
			{
				OutputStream writer = null;
				
				if (isSslStack())
				{
					String className = stream.getClass().getCanonicalName().toLowerCase();
					
					if (className.contains("conscryptenginesocket")) {
						writer = new HttpTrackingOutputStream(stream);
					} else {
						writer = stream;
					}
				}
				else
				{
					writer = new HttpTrackingOutputStream(stream);
				}
				
				return writer;
			}
		} catch (IOException e)
		{
			if(session != null)
			{
				session.recordException(e);
			}

			throw e;
		}	
    }

    @Override
    public final int getPort() {
    	return (Integer)invokeDelegate(13, new Object[] {});
    }

    @Override
    public final void listen(int backlog) throws IOException {
    	Object result = invokeDelegate(14, new Object[] { backlog });
    	rethrowIOException(result);
    }

    @Override
    public final void sendUrgentData(int value) throws IOException {
    	Object result = invokeDelegate(15, new Object[] { value });
    	rethrowIOException(result);
    }
    
    @Override
    public final void setOption(int optID, Object val) throws SocketException {
		try
		{
    		// Direct call like getOption; a failure is recorded on the session and rethrown.
    		delegate.setOption(optID, val);
		} catch (IOException e)
		{
			if(session != null)
			{
				session.recordException(e);
			}

			throw e;
		}	    
    }

    @Override
    public final void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
		// Slot 16; any result or returned failure is ignored.
		invokeDelegate(16, new Object[] { connectionTime, latency, bandwidth });
    }


    @Override
    public final void shutdownInput() throws IOException {
		Object result = invokeDelegate(17, new Object[] { });
		rethrowIOException(result);
    }

    @Override
    public final void shutdownOutput() throws IOException {
		Object result = invokeDelegate(18, new Object[] { });
		rethrowIOException(result);
    }

    @Override
    public final boolean supportsUrgentData() {
    	// Slot 19; an empty array serves as the argument list, since the method takes no
    	// parameters.
    	return (Boolean)invokeDelegate(19, new Class[] { });
    }

    @Override
    public final String toString() {
    	// Describes the delegate, not this wrapper.
    	return delegate.toString();
    }    
}
