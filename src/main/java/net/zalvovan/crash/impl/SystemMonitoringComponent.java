/*
 * Records system events as breadcrumbs: connectivity changes, activity pause, resume and stop,
 * and, when the memory_logging config asks for it, periodic memory statistics. startMonitoring
 * registers lifecycle callbacks on the Application and a connectivity receiver on the stored
 * context, and may start a fixed-rate timer. Each pause takes the receiver and timer down and each
 * resume puts them back. stopMonitoring undoes the registrations, cancels the timer and clears the
 * enabled flag.
 */
package net.zalvovan.crash.impl;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Debug;
import android.text.TextUtils;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

class SystemMonitoringComponent extends CrashComponent implements Application.ActivityLifecycleCallbacks{

	private static final BreadcrumbComponent.BreadcrumbType breadcrumbType = BreadcrumbComponent.BreadcrumbType.BREADCRUMB_SYSTEM_EVENT;
	/**
	 * Shared by all instances; matches the connectivity-change broadcasts that the receiver is
	 * registered for.
	 */
	private static IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	
	private BreadcrumbComponent crashLogger;
	private CrashReportComponent deviceState;
	private CrashLogHandler dataCollector;
	
	private Timer timer;
	/**
	 * Set only in startMonitoring; pause and resume read it to decide whether to touch the timer.
	 */
	private boolean memoryLoggingEnabled = false;
	/**
	 * Sample interval in milliseconds, from configured seconds times 1000, so 30 gives 30000.
	 */
	private int memoryLoggingPeriodMs = 0;
		
	SystemMonitoringComponent(Context context, CrashReportComponent deviceState, BreadcrumbComponent crashLogger, CrashLogHandler dataCollector) throws Exception {
		// All three components must exist and be enabled at construction, otherwise a generic
		// exception is thrown.
		if(context == null ||
				!ReflectionUtils.isComponentEnabled(deviceState) ||
				!ReflectionUtils.isComponentEnabled(crashLogger) ||
				!ReflectionUtils.isComponentEnabled(dataCollector)) {
			throw new Exception("Invalid construct arguments.");
		}
			
		this.context = context;
		this.deviceState = deviceState;
		this.crashLogger = crashLogger;
		this.dataCollector = dataCollector;
	}
	
	private String collectMemoryStats() {
		Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(memoryInfo);

		JSONObject memoryStats = new JSONObject();
		
		try {
			Map<String, String> stats = memoryInfo.getMemoryStats();
			Object[] keys;
			int count = (keys = stats.keySet().toArray()).length;
			for(int i = 0; i < count; i++) {
				if(!(keys[i] instanceof String)) continue;
				
				String key = (String)keys[i];
				
				// Strips the 'summary.' text, so 'summary.total-pss' with '5120' is stored as
				// 'total-pss': '5120KB'; a JSONException from put ends the loop, keeping the
				// earlier entries.
				if(key.contains("summary.")) key = key.replace("summary.", "");
				
				memoryStats.put(key, stats.get(keys[i]) + "KB");
			}
		} catch(JSONException e) {	}

		return memoryStats.toString();
	}
	
	private TimerTask createMemoryTask() {
		return new TimerTask() {
			public void run() {
				// Checked on every tick on the timer's thread, so a breadcrumb component disabled
				// later stops getting samples even though the timer keeps running.
				if(ReflectionUtils.isComponentEnabled(crashLogger)) {
					String stats = collectMemoryStats();
					crashLogger.leaveBreadcrumb(stats, BreadcrumbComponent.BreadcrumbType.BREADCRUMB_SYSTEM_EVENT, null);
				}
			}
		};
	}
	
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String networkType = deviceState.getNetworkType();
			
			if(ReflectionUtils.isComponentEnabled(crashLogger)) {
				crashLogger.leaveBreadcrumb("Network State Changed : " + networkType, breadcrumbType, null);
			}
			
			// The two send calls run only when the network type is neither 'disconnected' nor
			// 'unknown', in any letter case.
			if(!networkType.equalsIgnoreCase("disconnected") && !networkType.equalsIgnoreCase("unknown")) {
				dataCollector.sendLoadFile();
				dataCollector.sendRoundFiles();
			}
		}
	};
		
	/**
	 * memoryLoggingEnabled keeps its value here; only the timer, registrations and enabled flag
	 * are reset.
	 */
	public void stopMonitoring() {
		if(context != null) {
			// An activity pause, or a start that failed early, may have left the receiver unregistered.
			try {
				context.unregisterReceiver(connectivityReceiver);
			} catch(IllegalArgumentException e) {
				CrashLogger.logError(e.getMessage());
			}
			if(context.getApplicationContext() instanceof Application)
				((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(this);
		}
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		enabled.set(false);
	}
	
	public void startMonitoring() {
		try {
			/**
			 * startMonitoring이 두 번 실행되지 않도록 조치한다.
			 */
			if( isEnabled() ) {
				// A second start does not restart: it logs and then stops monitoring entirely, so
				// the component ends disabled.
				CrashLogger.logError("Exception occurred during SystemMonitoringComponent initializing. Exception Message : Already enabled component.");
				this.stopMonitoring();
				return;
			}

			// Callbacks go on the Application, so they fire for every activity of the app, not
			// only the one passed in.
			if (context instanceof Activity) {
				Activity foregroundActivity = (Activity) context;
				Application application = foregroundActivity.getApplication();
					application.registerActivityLifecycleCallbacks(this);
			}
			else if (context instanceof Application){
				Application application = (Application) context;
				application.registerActivityLifecycleCallbacks(this);
			}
			else {
				CrashLogger.logDebug("context is not instance of Activity(Application). System Monitoring is not supported.");
			}

			// Registered even when lifecycle callbacks could not be; any exception here or below
			// is logged and followed by stopMonitoring.
			context.registerReceiver(connectivityReceiver, connectivityFilter);
			
			// Memory logging
			String memoryInfo = deviceState.getConfigValue("memory_logging", "n");
			
			// Expects '<y|n>,<seconds>': 'y,10' samples every 10000 ms starting at once; 'n',
			// empty text, a value without exactly one comma, or a non-numeric or zero period
			// leaves memory logging off.
			if(!TextUtils.isEmpty(memoryInfo) && !memoryInfo.equals("n")) {
				String[] values = memoryInfo.split(",");
				if(values.length == 2) {
					String loggingYN = values[0];
					int period = 0;
					try {
						period = Integer.parseInt(values[1]);
					} catch (NumberFormatException e) {
					}
					
					// A negative period passes this check, but scheduleAtFixedRate then throws
					// IllegalArgumentException, which the outer catch turns into stopMonitoring.
					if(loggingYN.equals("y") && period != 0) {
						memoryLoggingEnabled = true;
						memoryLoggingPeriodMs = period * 1000;
						
						timer = new Timer();
						timer.scheduleAtFixedRate(createMemoryTask(), 0, memoryLoggingPeriodMs);
					}
				}
			}

			enabled.set(true);
        	CrashLogger.logInfo(SystemMonitoringComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
		} catch( Exception e ) {
			CrashLogger.logError("Exception occurred during SystemMonitoringComponent initializing. Exception Message : " + e.getMessage());
			this.stopMonitoring();
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		
	}

	@Override
	public void onActivityPaused(Activity activity) {
        // Runs for every activity's pause; besides the breadcrumb it detaches the receiver and
        // ends memory sampling until the next resume.
        if(ReflectionUtils.isComponentEnabled(crashLogger))
        	crashLogger.leaveBreadcrumb(activity.getClass().getName()+" > onPause State", breadcrumbType, null);
        
        // Throws IllegalArgumentException when the receiver is already off, for example after
        // stopMonitoring; that case is only logged.
        try {
        	context.unregisterReceiver(connectivityReceiver);
        }
        catch(IllegalArgumentException e) {
        	CrashLogger.logError(e.getMessage());
        }
        
        // A cancelled Timer cannot take new tasks, so it is dropped and onActivityResumed builds a
        // fresh one.
        if(memoryLoggingEnabled) {
        	timer.cancel();
        	timer = null;
        }
        
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if(ReflectionUtils.isComponentEnabled(crashLogger))
			crashLogger.leaveBreadcrumb(activity.getClass().getName()+" > onResume State", breadcrumbType, null);
        
		// The same context that start registers the receiver on and pause takes it off.
		context.registerReceiver(connectivityReceiver, connectivityFilter);
        
        // Each resume starts a new timer, which takes one sample at once. A timer still running
        // (the one made at start, when no pause came between) is cancelled first.
        if(memoryLoggingEnabled) {
        	if(timer != null) timer.cancel();
        	timer = new Timer();
        	timer.scheduleAtFixedRate(createMemoryTask(), 0, memoryLoggingPeriodMs);
        }
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		
	}

	@Override
	public void onActivityStarted(Activity activity) {
		
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// Stop only leaves a breadcrumb; the receiver and the timer are handled at pause and
		// resume.
		if(ReflectionUtils.isComponentEnabled(crashLogger))
		crashLogger.leaveBreadcrumb(activity.getClass().getName()+" > onStop State", breadcrumbType, null);
	}
}
