/*
 * Supplies SocketImpl objects for new sockets, built either by a wrapped SocketImplFactory or by
 * instantiating a given SocketImpl class through reflection. Each one is wrapped in
 * CustomSocketImpl so its traffic is tracked. Both constructors throw when
 * ReflectionUtils.isComponentEnabled reports the config or the handler as not enabled. After
 * disable(), createSocketImpl hands out unwrapped instances.
 */
package net.zalvovan.crash.impl;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketImpl;
import java.net.SocketImplFactory;

class CustomSocketImplFactory implements SocketImplFactory {
    private CrashReportComponent config;
    private CrashLogHandler handler;
    private SocketImplFactory factory;
	private boolean disabled;
	
	/**
	 * Used only when no factory was given.
	 */
	private Class<?> implClass;
	
	CustomSocketImplFactory(final CrashReportComponent config, final CrashLogHandler handler, Class<?> clz) throws Exception {
		super();
		disabled = false;
		
		if (!ReflectionUtils.isComponentEnabled(config) || !ReflectionUtils.isComponentEnabled(handler))
			throw new Exception("Invalid construct arguments.");

		implClass = clz;
		
		this.config = config;
		this.handler = handler;
	}


	CustomSocketImplFactory(final CrashReportComponent config, final CrashLogHandler handler, final SocketImplFactory factory) throws Exception
	{
		super();
		disabled = false;
		
		if (!ReflectionUtils.isComponentEnabled(config) || !ReflectionUtils.isComponentEnabled(handler))
			throw new Exception("Invalid construct arguments.");

		this.factory = factory;
		this.config = config;
		this.handler = handler;
	}
	
	/**
	 * Builds one throwaway instance to test creation. Returns true if it was created without an
	 * exception, or, when the class name contains "SocksSocketImpl", if the declared no-arg
	 * constructor createSocketImpl uses for it exists and can be opened.
	 */
	public boolean isUsable() {
		Object impl = null;
		Exception exception = null;
		
		if (factory != null) {
			// The instance built here is discarded; only whether it could be built is reported.
			impl = factory.createSocketImpl();
		} else {
			try {
				impl = implClass.newInstance();
			} catch (InstantiationException e) {
				exception = e;
			} catch (IllegalAccessException e) {
				exception = e;
			}
		}
		
		return impl != null && exception == null ? true 
				: (implClass != null && implClass.getCanonicalName().contains("SocksSocketImpl") ? canOpenNoArgConstructor() : false);
	}

	private boolean canOpenNoArgConstructor() {
		try {
			implClass.getDeclaredConstructor().setAccessible(true);
			return true;
		} catch (NoSuchMethodException | RuntimeException e) {
			// no such constructor, or the platform keeps it closed to reflection
			return false;
		}
	}
	
	void disable() {
		disabled = true;
	}
	
	@Override
    public final SocketImpl createSocketImpl() {
        SocketImpl impl = null;

		if (factory != null) {
			impl = factory.createSocketImpl();
		} else { 	
	        Constructor<?> constructor = null;

			try {
				// A failure leaves impl null; for a SocksSocketImpl class, the attempt below may
				// still supply one.
				impl = (SocketImpl) implClass.newInstance();
			} catch (InstantiationException e) {
			} catch (IllegalAccessException e) {
			}

			// SocksSocketImpl is built through its declared no-arg constructor, made accessible.
			if ( implClass != null && implClass.getCanonicalName().contains("SocksSocketImpl") ) { 
	        
		        try {
					constructor = implClass.getDeclaredConstructor();
				} catch (NoSuchMethodException e) {
				}
		  
		        if (constructor != null) {
		        	constructor.setAccessible(true);
		        	
					try {
						// Replaces any instance from newInstance; if this fails, the earlier
						// instance, or null, is kept.
						impl = (SocketImpl)constructor.newInstance();
					} catch (InstantiationException e) {
					} catch (IllegalAccessException e) {
					} catch (IllegalArgumentException e) {
					} catch (InvocationTargetException e) {
					}
		        }
			}
		}
        SocketImpl result = impl;
        
        // A null impl is returned as null rather than wrapped, and a disabled factory returns the
        // raw impl.
        if (result == null || disabled) 
        	result = impl;
        else {
        	result = new CustomSocketImpl(impl, config, handler);
        }
        
        return result;
    }
}
