/*
 * Builds the payloads for crash, session, ping, HTTP-timing and network-breadcrumb reports, each
 * as FlatBuffers bytes from FlatbuffersUtils or as JSON text bytes. Device facts are read once
 * into static fields when the class loads, and every nested record type reuses them. Each nested
 * class copies values from a CrashReportComponent session, and sometimes from a Context, when it
 * is constructed. Classes that have a toBytes method use their binary flag to choose between
 * toFlatbuffers and toJson. AppReport and CrashReport can be rebuilt from JSON they wrote earlier,
 * and CrashSummary parses stored JSON, so key names must stay in step between each writer and its
 * reader.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.zalvovan.crash.CrashReporter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CrashFormats
{
	/**
	 * These values are read once when the class is first loaded and then reused by every report. A
	 * later change to the device's default locale or time zone is therefore not picked up.
	 */
	private final static String deviceModel;
	private final static String product;
	private final static String brand;
	private final static String osVersion;
	private final static String cpuType;
	private final static String locale;
	/**
	 * Holds 1 when DeviceInfo.isRooted() returned true at class load, and 0 otherwise. It stays an
	 * int, so the flatbuffer gets a number and the crash JSON gets the text "1" or "0".
	 */
	private final static int pirated;
	private final static String timeZone;
	
	static
	{
		deviceModel = android.os.Build.MODEL;
		product = android.os.Build.PRODUCT;
		brand = android.os.Build.BRAND;
		osVersion = android.os.Build.VERSION.RELEASE;
		cpuType = DeviceInfo.getCpuAbi();
		locale = Locale.getDefault().toString();
		pirated = DeviceInfo.isRooted() ? 1 : 0;
		timeZone = DeviceInfo.getTimezoneOffset();
	}
	
	/**
	 * Carries a free-form context string for one session, tagged with the session's app key,
	 * session id, build code and market name. It has no toBytes method, so callers choose
	 * toFlatbuffers or toJson directly.
	 */
	static class ContextLog
	{
		private String gameCd = "";
		private final String deviceOs;
		private String context;
		private long reportDatetime;
		private String sessionKey;
		private String buildCode;
		private String marketName;
		private boolean binary;
		
		ContextLog(CrashReportComponent session, String contextData, long datetime, boolean useBinary)
		{
			deviceOs = "android";
			context = "";
			reportDatetime = -1L;
			sessionKey = "";
			buildCode = "";
			marketName = "";
			// The session values replace the defaults set above. A null returned by the session
			// stays null, and JSONObject.put with a null value drops that key from toJson's
			// output.
			gameCd = session.getAppKey();
			context = contextData;
			sessionKey = session.getSessionId();
			reportDatetime = datetime;
			buildCode = session.getBuildCode();
			marketName = session.getMarketName();
			binary = useBinary;
		}
		
		public String getBuildCode()
		{
			return buildCode;
		}
		
		String getGameCd()
		{
			return gameCd;
		}
		
		public String getMarketName()
		{
			return marketName;
		}
		
		String getSessionKey()
		{
			return sessionKey;
		}
		
		public byte[] toFlatbuffers()
		{
			// deviceOs is passed as the literal text, not the field. Both hold the same value, so
			// the two encoders agree.
			return FlatbuffersUtils.serializeMetaInfoLog(gameCd, "android", context, reportDatetime, sessionKey, buildCode, marketName);
		}
		
		/**
		 * A JSONException turns into an empty byte array, never a partially filled object.
		 */
		public byte[] toJson()
		{
			JSONObject json = new JSONObject();
			
			try
			{
				json.put("gameCd", gameCd);
				json.put("deviceOs", "android");
				json.put("context", context);
				json.put("reportDatetime", reportDatetime);
				json.put("sessionKey", sessionKey);
				json.put("buildCode", buildCode);
				json.put("marketName", marketName);
			}
			catch (JSONException e)
			{
				return "".getBytes();
			}
			
			return json.toString().getBytes();
		}
	}
	
	/**
	 * Holds one float sample with its network type and timestamp. It is encoded either as
	 * ping-log-data flatbuffer bytes or as a three-slot JSON array.
	 */
	static class MetricRecord
	{
		private float value;
		private String networkType;
		private long timestamp;
		private boolean binary;
		
		MetricRecord(float metricValue, String networkType, long timestampMs, boolean useBinary)
		{
			this.networkType = "";
			timestamp = -1;
			value = metricValue;
			// A null network type becomes an empty string, so both encoders always receive
			// non-null text.
			this.networkType = networkType != null ? networkType : "";
			timestamp = timestampMs;
			binary = useBinary;
		}
		
		public byte[] toBytes()
		{
			// binary is set only in the constructor, so the encoding is fixed for the record's
			// whole life.
			return binary ? toFlatbuffers() : toJson();
		}
		
		public byte[] toFlatbuffers()
		{
			return FlatbuffersUtils.serializePingLogData(value, networkType, timestamp);
		}
		
		/**
		 * Positional array [value, networkType, timestamp]. A float goes through put(double), which
		 * throws JSONException for NaN or infinity, so such a value yields empty bytes.
		 */
		public byte[] toJson()
		{
			JSONArray array = new JSONArray();
			
			try
			{
				array.put(value);
				array.put(networkType);
				array.put(timestamp);
			}
			catch (JSONException e)
			{
				return new byte[0];
			}
			
			return array.toString().getBytes();
		}
	}
	
	/**
	 * Holds the timing breakdown of one transfer to a remote address. The five int timings cover
	 * name lookup, connect, pre-transfer, start-transfer and total time, in whatever unit the
	 * caller supplies.
	 */
	static class NetworkStatRecord
	{
		private String remoteIp;
		private int nameLookupTime;
		private int connectTime;
		private int preTransferTime;
		private int startTransferTime;
		private int totalTime;
		private String networkType = "";
		private long timestamp = -1L;
		private boolean binary;

		NetworkStatRecord(String remoteIp, int nameLookupTime, int connectTime, int preTransferTime, int startTransferTime, int totalTime, String networkType, long timestamp, boolean binary)
		{
			this.remoteIp = remoteIp;
			this.nameLookupTime = nameLookupTime;
			this.connectTime = connectTime;
			this.preTransferTime = preTransferTime;
			this.startTransferTime = startTransferTime;
			this.totalTime = totalTime;
			// A null network type becomes an empty string. remoteIp is stored as given.
			this.networkType = networkType != null ? networkType : "";
			this.timestamp = timestamp;
			this.binary = binary;
		}

		public byte[] toBytes()
		{
			return binary ? this.toFlatbuffers() : this.toJson();
		}

		public byte[] toFlatbuffers()
		{
			// The arguments are positional. The five timings all share the type int, so swapping
			// two of them compiles but mislabels the values.
			return FlatbuffersUtils.serializeHttpstatLogData(
				this.remoteIp, this.nameLookupTime, this.connectTime, this.preTransferTime,
				this.startTransferTime, this.totalTime, this.networkType, this.timestamp
			);
		}

		/**
		 * Positional 8-element array. These put overloads do not throw JSONException, so no catch
		 * is needed. networkType is never null, but remoteIp is added as given.
		 */
		public byte[] toJson()
		{
			JSONArray array = new JSONArray();
			array.put(this.remoteIp);
			array.put(this.nameLookupTime);
			array.put(this.connectTime);
			array.put(this.preTransferTime);
			array.put(this.startTransferTime);
			array.put(this.totalTime);
			array.put(this.networkType);
			array.put(this.timestamp);
			return array.toString().getBytes();
		}
	}
	
	/**
	 * Holds a session-level report that wraps a list of breadcrumb entries. In JSON the entries go
	 * under the key data; in binary mode they go into a network-log flatbuffer. toJsonString
	 * persists the report and the String constructor restores it.
	 */
	static class AppReport
	{
		private final String deviceModel;
		private final String deviceOs;
		private String deviceOsVer;
		private String sdkVersion;
		private String version;
		private String packageName;
		private String userKey;
		private String deviceId;
		private String gameCd;
		private String geoLocation;
		private String isoCity;
		private String ip;
		/**
		 * For toJson, each entry must hold the text of a JSON array. In binary mode the entries go
		 * to the serializer as raw bytes.
		 */
		private ArrayList<byte[]> breadcrumbs;
		private String carrier;
		private String sessionKey;
		private CrashReportComponent session;
		private boolean emulator;
		private String buildCode;
		private String marketName;
		private boolean binary;

		AppReport(Context context, CrashReportComponent session, boolean useBinary)
		{
			deviceModel = android.os.Build.MODEL;
			deviceOs = "android";
			deviceOsVer = osVersion;
			sdkVersion = "v1.7.0";
			version = "";
			packageName = "";
			userKey = "";
			deviceId = "";
			gameCd = "";
			geoLocation = "";
			isoCity = "";
			ip = "";
			breadcrumbs = new ArrayList<byte[]>();
			carrier = "";
			sessionKey = "";
			this.session = session;
			
			// version and packageName are filled in every case, before the enabled check below.
			version = session.getAppVersion();
			packageName = context.getPackageName();
			
			// Identity and network fields are copied only when
			// ReflectionUtils.isComponentEnabled(session) returns true. Otherwise they stay empty
			// strings, emulator stays false, and buildCode and marketName stay null.
			if (ReflectionUtils.isComponentEnabled(session))
			{
				userKey = session.getUserName();
				deviceId = session.getDeviceId();
				gameCd = session.getAppKey();
				geoLocation = session.getCountryCode();
				isoCity = session.getIsoCity();
				carrier = session.getMccMnc();
				ip = session.getClientIp();
				sessionKey = session.getSessionId();
				emulator = session.isEmulator();
				buildCode = session.getBuildCode();
				marketName = session.getMarketName();
			}

			binary = useBinary;
		}
		
		/**
		 * An empty json leaves only the defaults and the session.
		 */
		AppReport(CrashReportComponent session, String json) throws JSONException
		{
			deviceModel = android.os.Build.MODEL;
			deviceOs = "android";
			deviceOsVer = osVersion;
			sdkVersion = "v1.7.0";
			version = "";
			packageName = "";
			userKey = "";
			deviceId = "";
			gameCd = "";
			geoLocation = "";
			isoCity = "";
			ip = "";
			breadcrumbs = new ArrayList<byte[]>();
			carrier = "";
			sessionKey = "";
			this.session = session;

			if (TextUtils.isEmpty(json))
				return;

			// getString throws JSONException when a key is missing, so every key from deviceOsVer
			// to sessionKey is required. buildCode and marketName fall back to defaults. Output
			// from toJsonString has every required key but writes neither buildCode nor
			// marketName. A round trip therefore yields the upper-cased name of
			// CrashReporter.CrashReportBuildCode.A and an empty market name.
			JSONObject jsonObject = new JSONObject(json);
			deviceOsVer = jsonObject.getString("deviceOsVer");
			version = jsonObject.getString("version");
			packageName = jsonObject.getString("packageName");
			gameCd = jsonObject.getString("gameCd");
			geoLocation = jsonObject.getString("geoLocation");
			ip = jsonObject.getString("ip");
			// The persisted key is city, and its value goes into isoCity.
			isoCity = jsonObject.getString("city");
			userKey = jsonObject.getString("userKey");
			deviceId = jsonObject.getString("deviceId");
			sdkVersion = jsonObject.getString("sdkVersion");
			carrier = jsonObject.getString("carrier");
			sessionKey = jsonObject.getString("sessionKey");
			// emulator is not persisted, so it is read from the session at restore time.
			emulator = session.isEmulator();
			buildCode = jsonObject.optString("buildCode", CrashReporter.CrashReportBuildCode.A.name().toUpperCase());
			marketName = jsonObject.optString("marketName", "");
		}

		public String getVersion()
		{
			return this.version;
		}

		/**
		 * Replaces the list by reference, without copying it, and returns this so the call can be
		 * chained after construction.
		 */
		AppReport setBreadcrumbs(ArrayList<byte[]> breadcrumbs)
		{
			this.breadcrumbs = breadcrumbs;
			return this;
		}

		void setVersion(String version)
		{
			this.version = version;
		}

		void setSessionKey(String sessionKey)
		{
			this.sessionKey = sessionKey;
		}

		public String getBuildCode()
		{
			return buildCode;
		}

		public void setUserKey(String userKey)
		{
			this.userKey = userKey;
		}

		public String getGameCd()
		{
			return this.gameCd;
		}

		public String getMarketName()
		{
			return marketName;
		}

		public String getSessionKey()
		{
			return this.sessionKey;
		}

		public byte[] toFlatbuffers()
		{
			// The Object array is positional, so adding, dropping or reordering an element shifts
			// every later slot. Build code and market name come from the fields captured at
			// construction. Player id and device key are read from the session at call time.
			return FlatbuffersUtils.serializeNetworkLog(
				new Object[]{
					deviceModel, deviceOs, deviceOsVer, sdkVersion,
					version, packageName, userKey, deviceId,
					gameCd, geoLocation, isoCity, ip,
					breadcrumbs, carrier, sessionKey, emulator,
					session.getPlayerId(), session.getDeviceKey(),
					buildCode, marketName
				});
		}

		/**
		 * Unlike toFlatbuffers, this method reads emulator, build code and market name from the
		 * session at call time, so they can differ from the captured fields. If any breadcrumb
		 * entry fails to parse as a JSON array, the whole method returns an empty byte array.
		 */
		public byte[] toJson()
		{
			JSONObject json = new JSONObject();

			try
			{
				json.put("deviceOs", deviceOs);
				json.put("deviceOsVer", deviceOsVer);
				json.put("version", version);
				json.put("packageName", packageName);
				json.put("gameCd", gameCd);
				json.put("geoLocation", geoLocation);
				json.put("deviceModel", deviceModel);
				json.put("ip", ip);
				// Appending an empty string turns a null city into the text "null", so the key is
				// always written.
				json.put("city", isoCity + "");
				json.put("userKey", userKey);
				json.put("deviceId", deviceId);
				json.put("sdkVersion", sdkVersion);
				json.put("carrier", carrier);
				json.put("sessionKey", sessionKey);
				json.put("emulator", session.isEmulator());
				json.put("vendorUserKey", session.getPlayerId());
				json.put("vendorDeviceId", session.getDeviceKey());
				JSONArray array = new JSONArray();

				for (byte[] entry : this.breadcrumbs)
					array.put(new JSONArray(new String(entry)));

				json.put("data", array);
				json.put("buildCode", session.getBuildCode());
				json.put("marketName", session.getMarketName());
			}
			catch (JSONException e)
			{
				return "".getBytes();
			}

			return json.toString().getBytes();
		}

		/**
		 * Writes only the keys the String constructor reads back, and returns a String rather than
		 * bytes. userKey comes from session.getUserName(), not the field, so setUserKey does not
		 * change this output.
		 */
		public String toJsonString()
		{
			JSONObject json = new JSONObject();

			try
			{
				json.put("deviceOsVer", deviceOsVer);
				json.put("version", version);
				json.put("packageName", packageName);
				json.put("gameCd", gameCd);
				json.put("geoLocation", geoLocation);
				json.put("ip", ip);
				json.put("city", isoCity + "");
				json.put("userKey", session.getUserName());
				json.put("deviceId", deviceId);
				json.put("sdkVersion", sdkVersion);
				json.put("carrier", carrier);
				json.put("sessionKey", sessionKey);
			}
			catch (JSONException e)
			{
				// On failure it returns an empty string, which the String constructor treats as
				// nothing to restore.
				return "";
			}

			return json.toString();
		}
	}

	/**
	 * Holds ping results for one target host, together with the session's identity fields. Unlike
	 * AppReport, it copies every session value without an enabled check.
	 */
	static class PingLog
	{
		private final String deviceModel;
		private final String deviceOs;
		private String deviceOsVer;
		private String sdkVersion;
		private String version;
		private String packageName;
		private String userKey;
		private String deviceId;
		private String gameCd;
		private String geoLocation;
		private String city;
		private String ip;
		private String targetHost;
		private List<byte[]> logData;
		private String carrier;
		private String sessionKey;
		private CrashReportComponent session;
		private boolean emulator;
		private String buildCode;
		private String marketName;
		private boolean binary;

		PingLog(Context context, CrashReportComponent session, String host, boolean useBinary)
		{
			deviceModel = android.os.Build.MODEL;
			deviceOs = "android";
			deviceOsVer = osVersion;
			sdkVersion = "v1.7.0";
			version = "";
			packageName = "";
			userKey = "";
			deviceId = "";
			gameCd = "";
			geoLocation = "";
			city = "";
			ip = "";
			targetHost = "";
			logData = new ArrayList<byte[]>();
			carrier = "";
			sessionKey = "";
			this.session = session;

			version = session.getAppVersion();
			packageName = context.getPackageName();
			userKey = session.getUserName();
			deviceId = session.getDeviceId();
			gameCd = session.getAppKey();
			geoLocation = session.getCountryCode();
			city = session.getIsoCity();
			carrier = session.getMccMnc();
			ip = session.getClientIp();
			sessionKey = session.getSessionId();
			emulator = session.isEmulator();
			buildCode = session.getBuildCode();
			marketName = session.getMarketName();
			targetHost = host;
			binary = useBinary;
		}

		String getVersion()
		{
			return this.version;
		}

		/**
		 * Replaces any earlier data. In binary mode only entries that verify as PING_LOG_DATA are
		 * kept (JSON entries have no native check). An empty input or all-invalid input yields an
		 * empty list.
		 */
		void setLogData(List<byte[]> entries)
		{
			ArrayList<byte[]> validEntries = new ArrayList<byte[]>();

			for (byte[] entry : entries)
			{
				if (!binary || FlatbuffersUtils.verifyData(FlatbuffersUtils.LogType.PING_LOG_DATA, entry))
					validEntries.add(entry);
			}

			this.logData = validEntries;
		}

		public String getBuildCode()
		{
			return buildCode;
		}

		String getGameCd()
		{
			return this.gameCd;
		}

		public String getMarketName()
		{
			return marketName;
		}

		String getSessionKey()
		{
			return this.sessionKey;
		}

		public byte[] toFlatbuffers()
		{
			// Uses the same positional layout as AppReport, with targetHost inserted after ip.
			// logData holds only the entries setLogData kept.
			return FlatbuffersUtils.serializePingLog(
				new Object[]{
					deviceModel, deviceOs, deviceOsVer, sdkVersion,
					version, packageName, userKey, deviceId,
					gameCd, geoLocation, city, ip,
					targetHost, logData, carrier, sessionKey, emulator,
					session.getPlayerId(), session.getDeviceKey(),
					buildCode, marketName
				});
		}

		/**
		 * If any log entry fails to parse as a JSON array, the whole result is empty. userKey, the
		 * vendor ids, build code and market name are read from the session at call time, while
		 * emulator uses the captured field.
		 */
		public byte[] toJson()
		{
			JSONObject json = new JSONObject();

			try
			{
				json.put("deviceOs", deviceOs);
				json.put("deviceOsVer", deviceOsVer);
				json.put("version", version);
				json.put("packageName", packageName);
				json.put("gameCd", gameCd);
				json.put("geoLocation", geoLocation);
				json.put("deviceModel", deviceModel);
				json.put("ip", ip);
				json.put("targetHost", targetHost);
				// As in AppReport, a null city is written as the text "null".
				json.put("city", city + "");
				json.put("userKey", session.getUserName());
				json.put("deviceId", deviceId);
				json.put("sdkVersion", sdkVersion);
				json.put("carrier", carrier);
				json.put("sessionKey", sessionKey);
				JSONArray array = new JSONArray();

				for (byte[] entry : logData)
					array.put(new JSONArray(new String(entry)));

				json.put("data", array);
				json.put("emulator", emulator);
				json.put("vendorUserKey", session.getPlayerId());
				json.put("vendorDeviceId", session.getDeviceKey());
				json.put("buildCode", session.getBuildCode());
				json.put("marketName", session.getMarketName());
			}
			catch (JSONException e)
			{
				return "".getBytes();
			}

			return json.toString().getBytes();
		}
	}

	/**
	 * Holds HTTP timing records for one URL and mirrors PingLog, with targetUrl in place of
	 * targetHost.
	 */
	static class HttpStatLog
	{
		private final String deviceModel;
		private final String deviceOs;
		private String deviceOsVer;
		private String sdkVersion;
		private String version;
		private String packageName;
		private String userKey;
		private String deviceId;
		private String gameCd;
		private String geoLocation;
		private String city;
		private String ip;
		private String targetUrl;
		private List<byte[]> logData;
		private String carrier;
		private String sessionKey;
		private CrashReportComponent session;
		private boolean emulator;
		private String buildCode;
		private String marketName;
		private boolean binary;

		HttpStatLog(Context context, CrashReportComponent session, String url, boolean useBinary)
		{
			deviceModel = android.os.Build.MODEL;
			deviceOs = "android";
			deviceOsVer = osVersion;
			sdkVersion = "v1.7.0";
			version = "";
			packageName = "";
			userKey = "";
			deviceId = "";
			gameCd = "";
			geoLocation = "";
			city = "";
			ip = "";
			targetUrl = "";
			logData = new ArrayList<byte[]>();
			carrier = "";
			sessionKey = "";
			this.session = session;

			version = session.getAppVersion();
			packageName = context.getPackageName();
			userKey = session.getUserName();
			deviceId = session.getDeviceId();
			gameCd = session.getAppKey();
			geoLocation = session.getCountryCode();
			city = session.getIsoCity();
			carrier = session.getMccMnc();
			ip = session.getClientIp();
			sessionKey = session.getSessionId();
			emulator = session.isEmulator();
			buildCode = session.getBuildCode();
			marketName = session.getMarketName();
			targetUrl = url;
			binary = useBinary;
		}

		String getVersion()
		{
			return this.version;
		}

		/**
		 * Replaces any earlier data with the entries that verify as HTTPSTAT_LOG_DATA. Unlike
		 * PingLog, the check runs whatever the binary flag is. Empty input, or input where no
		 * entry verifies, leaves an empty list.
		 */
		void setLogData(List<byte[]> entries)
		{
			ArrayList<byte[]> validEntries = new ArrayList<byte[]>();

			for (byte[] entry : entries)
			{
				if (FlatbuffersUtils.verifyData(FlatbuffersUtils.LogType.HTTPSTAT_LOG_DATA, entry))
					validEntries.add(entry);
			}

			this.logData = validEntries;
		}

		public String getBuildCode()
		{
			return buildCode;
		}

		String getGameCd()
		{
			return this.gameCd;
		}

		public String getMarketName()
		{
			return marketName;
		}

		String getSessionKey()
		{
			return this.sessionKey;
		}

		public byte[] toFlatbuffers()
		{
			// Uses a positional array with the same layout as PingLog, with targetUrl in the host
			// slot.
			return FlatbuffersUtils.serializeHttpstatLog(
				new Object[]{
					deviceModel, deviceOs, deviceOsVer, sdkVersion,
					version, packageName, userKey, deviceId,
					gameCd, geoLocation, city, ip,
					targetUrl, logData, carrier, sessionKey, emulator,
					session.getPlayerId(), session.getDeviceKey(),
					buildCode, marketName
				});
		}

		/**
		 * Reads the same live session values as PingLog.toJson. One entry that is not a JSON array
		 * makes the whole result empty.
		 */
		public byte[] toJson()
		{
			JSONObject json = new JSONObject();

			try
			{
				json.put("deviceOs", deviceOs);
				json.put("deviceOsVer", deviceOsVer);
				json.put("version", version);
				json.put("packageName", packageName);
				json.put("gameCd", gameCd);
				json.put("geoLocation", geoLocation);
				json.put("deviceModel", deviceModel);
				json.put("ip", ip);
				json.put("targetUrl", targetUrl);
				json.put("city", city + "");
				json.put("userKey", session.getUserName());
				json.put("deviceId", deviceId);
				json.put("sdkVersion", sdkVersion);
				json.put("carrier", carrier);
				json.put("sessionKey", sessionKey);
				JSONArray array = new JSONArray();

				for (byte[] entry : logData)
					array.put(new JSONArray(new String(entry)));

				json.put("data", array);
				json.put("emulator", emulator);
				json.put("vendorUserKey", session.getPlayerId());
				json.put("vendorDeviceId", session.getDeviceKey());
				json.put("buildCode", session.getBuildCode());
				json.put("marketName", session.getMarketName());
			}
			catch (JSONException e)
			{
				return "".getBytes();
			}

			return json.toString().getBytes();
		}
	}

	/**
	 * Holds an app-load header that describes the device, app and session. reportDatetime and
	 * networkKind can be replaced after construction, and clone gives a copy that can be adjusted
	 * separately.
	 */
	static class ReportHeader implements Cloneable
	{
		private String deviceModel;
		private String deviceOs;
		private String deviceOsVer;
		private String sdkVersion;
		private String appVersion;
		private String packageName;
		private String userKey;
		private String deviceId;
		private String gameCd;
		private String geoLocation;
		private String city;
		private long reportDatetime;
		private String memoryWarning;
		private String carrier;
		private String sessionKey;
		private CrashReportComponent session;
		private boolean emulator;
		/**
		 * Unlike the other fields this flag is not private, so other classes in the package can
		 * change the encoding after construction.
		 */
		boolean binary;
		private String networkKind;

		ReportHeader(CrashReportComponent session, boolean useBinary)
		{
			// Refers to the outer static model captured at class load.
			deviceModel = CrashFormats.deviceModel;
			deviceOs = "android";
			deviceOsVer = osVersion;
			sdkVersion = "v1.7.0";
			// Starts from DeviceInfo.getElapsedTime(). setReportDatetime replaces it.
			reportDatetime = DeviceInfo.getElapsedTime();
			memoryWarning = "";
			this.session = session;
			
			appVersion = session.getAppVersion();
			packageName = session.getPackageName();
			userKey = session.getUserName();
			deviceId = session.getDeviceId();
			gameCd = session.getAppKey();
			geoLocation = session.getCountryCode();
			city = session.getIsoCity();
			carrier = session.getMccMnc();
			sessionKey = session.getSessionId();
			emulator = session.isEmulator();
			networkKind = session.getNetworkType();
			binary = useBinary;
		}

		public void setReportDatetime(long newDatetime)
		{
			reportDatetime = newDatetime;
		}

		public void setNetworkKind(String kind)
		{
			networkKind = kind;
		}

		public byte[] toBytes()
		{
			return binary ? toFlatbuffers() : toJson();
		}
		
		public void setUserKey(String userKey)
		{
			this.userKey = userKey;
		}
		
		public byte[] toFlatbuffers()
		{
			// memoryWarning is sent as a literal empty string. The field is set to an empty string
			// and never changed, so both encoders carry the same value.
			return FlatbuffersUtils.serializeApploadLog(
				deviceModel,
				deviceOs,
				deviceOsVer,
				sdkVersion,
				appVersion,
				packageName,
				userKey,
				deviceId,
				gameCd,
				geoLocation,
				city,
				reportDatetime,
				"",
				carrier,
				sessionKey,
				emulator,
				networkKind,
				session.getPlayerId(),
				session.getDeviceKey(),
				session.getBuildCode(),
				session.getMarketName());
		}
		
		/**
		 * Writes memoryWarning from the field. Vendor ids, build code and market name come from
		 * the session at call time.
		 */
		public byte[] toJson()
		{
			JSONObject json = new JSONObject();
			
			try
			{
				json.put("gameCd", gameCd);
				json.put("packageName", packageName);
				json.put("deviceOs", deviceOs);
				json.put("appVersion", appVersion);
				json.put("deviceModel", deviceModel);
				json.put("deviceOsVer", deviceOsVer);
				json.put("geoLocation", geoLocation);
				json.put("city", city);
				json.put("userKey", userKey);
				json.put("deviceId", deviceId);
				json.put("sdkVersion", sdkVersion);
				json.put("reportDatetime", reportDatetime);
				json.put("memoryWarning", memoryWarning);
				json.put("carrier", carrier);
				json.put("sessionKey", sessionKey);
				json.put("emulator", emulator);
				json.put("networkKind", networkKind);
				json.put("vendorUserKey", session.getPlayerId());
				json.put("vendorDeviceId", session.getDeviceKey());
				json.put("buildCode", session.getBuildCode());
				json.put("marketName", session.getMarketName());
			}
			catch (JSONException e)
			{
				return new byte[0];
			}
			
			return json.toString().getBytes();
		}

		@Override
		protected Object clone()
		{
			try
			{
				return super.clone();
			}
			catch (CloneNotSupportedException e)
			{
				return null;
			}
		}
	}

	/**
	 * Holds a full crash record. The Context constructor captures app and library info, populate
	 * adds the crash details, and toBytes encodes the result. toJsonCompact writes a form that the
	 * byte-array constructor reads back. That constructor also loads the native dump file and a
	 * per-session context file.
	 */
	static class CrashReport
	{
		private String os = osVersion;
		private String sdkVersion = "v1.7.0";
		private String version = "";
		private String versionCode = "";
		private String packageName = "";
		private String userKey = "";
		private String deviceId = "";
		private String gameCd = "";
		private String unityVersion = "";
		private String unrealVersion = "";
		private String geo = "";
		private String city = "";
		/**
		 * soFiles holds verified flatbuffer entries and is filled only when binary is true.
		 * soFileInfo holds name and hash objects for the JSON forms and is filled in both modes.
		 */
		private ArrayList<byte[]> soFiles = new ArrayList<byte[]>();
		private JSONArray soFileInfo = new JSONArray();
		private long crashDatetime = -1L;
		private int tag = -1;
		private int type = -1;
		private String exceptionName = "";
		private String exceptionDetail = "";
		private String ndkDump = "";
		/**
		 * Only the byte-array constructor fills these two fields: raw bytes when binary is true,
		 * base64 text otherwise. On any other path they stay empty.
		 */
		private byte[] ndkDumpBytes= {};
		private ArrayList<byte[]> breadcrumbs = new ArrayList<byte[]>(0);
		private long memFree = -1L;
		private long memTotal = -1L;
		private long memFreeVm = -1L;
		private long memMaxVm = -1L;
		private long diskTotal = -1L;
		private long diskFree = -1L;
		private long sdTotal = -1L;
		private long sdFree = -1L;
		private long nativeHeapTotalSize = -1L;
		private long nativeHeapAllocatedSize = -1L;
		private long nativeHeapFreeSize = -1L;
		private String carrier = "";
		private int battery = -1;
		private int orientation = -1;
		private String ndkDumpPath = "";
		private String lastLogcat = "";
		private String platformVersion = "";
		private String platformErrorLocation = "";
		private String platformErrorApiName = "";
		private int platformErrorCode = -1;
		private String sessionKey = "";
		private boolean emulator;
		private String vendorUserKey = "";
		private String vendorDeviceId = "";
		private String context = "";
		private String buildCode = "";
		private String marketName = "";
		private boolean binary;
		private CrashReportComponent session;
		
		/**
		 * userKey is not set here, so it stays empty until populate or setUserKey.
		 */
		CrashReport(Context context, CrashReportComponent session, boolean binary)
		{
			this.session = session;
			
			PackageInfo packageInfo = DeviceInfo.getPackageInfo(context);
			version = session.getAppVersion();
			// When package info is unavailable, versionCode is an empty string. A versionCode of
			// 42 becomes the text "42".
			versionCode = packageInfo != null ? "" + packageInfo.versionCode : "";

			packageName = context.getPackageName();
			deviceId = session.getDeviceId();
			geo = session.getCountryCode();
			city = session.getIsoCity();

			Map<String, String> soHashMap = DeviceInfo.collectLibraryHashes(context.getApplicationContext());
			
			for (Map.Entry<String, String> soEntry : soHashMap.entrySet())
			{
				String soName = soEntry.getKey();
				String soHash = soEntry.getValue();

			 	// A library whose name DeviceInfo.isNumericSoName accepts is left out of both
			 	// soFiles and soFileInfo.
			 	if (DeviceInfo.isNumericSoName(soName))
					continue;

				// An encoded entry is kept only when it verifies as BINARY_FILE. The JSON entry
				// below is appended either way.
				if (binary)
				{
					byte[] soEncodedData = FlatbuffersUtils.serializeBinaryFileInfo(soHash, soName);
					if (FlatbuffersUtils.verifyData(FlatbuffersUtils.LogType.BINARY_FILE, soEncodedData))
						soFiles.add(soEncodedData);
				}

				JSONObject obj = new JSONObject();

				try
				{
					obj.put("name", soName);
					obj.put("hash", soHash);
				}
				catch (JSONException e)
				{
				}

				soFileInfo.put(obj);
			}
			
			gameCd = session.getAppKey();
			unityVersion = session.getUnityVersion();
			unrealVersion = session.getUnrealVersion();
			sessionKey = session.getSessionId();
			emulator = session.isEmulator();
			this.binary = binary;
		}

		CrashReport(
			CrashReportComponent session,
			byte[] data,
			ArrayList<byte[]> entries,
			boolean binary
		) throws JSONException
		{
			this.session = session;
			this.binary = binary;
			// Decodes with the platform default charset, matching toJsonCompact's getBytes().
			JSONObject json = new JSONObject(new String(data));
			// getString, getLong, getInt, getJSONObject and getJSONArray throw JSONException on a
			// missing key, so any absent required key aborts the constructor. Keys read with opt
			// or has may be absent.
			version = json.getString("version");
			versionCode = json.getString("versionCode");
			packageName = json.getString("packageName");
			userKey = json.getString("userKey");
			deviceId = json.getString("deviceId");
			gameCd = json.getString("gameCd");
			unityVersion = json.getString("unityVersion");
			unrealVersion = json.getString("unrealVersion");
			// The persisted key for the SDK version is SDKVer.
			sdkVersion = json.getString("SDKVer");

			JSONObject userInfo = json.getJSONObject("userInfo");
			geo = userInfo.getString("geo");
			city = userInfo.getString("city");
			os = userInfo.getString("os");
			JSONArray tempSoFileInfo = json.getJSONArray("soFileInfo");
			ArrayList<byte[]> tempSoFiles = new ArrayList<byte[]>();

			// This loop only rebuilds soFiles. soFileInfo becomes the parsed array as it is. When
			// binary is false, soFiles stays empty.
			for (int index = 0; index < tempSoFileInfo.length(); index++)
			{
				JSONObject soEntry = tempSoFileInfo.getJSONObject(index);
				String soName = soEntry.getString("name");
				String soHash = soEntry.getString("hash");

				if (binary)
				{
					byte[] soEncodedData = FlatbuffersUtils.serializeBinaryFileInfo(soHash, soName);
					if (FlatbuffersUtils.verifyData(FlatbuffersUtils.LogType.BINARY_FILE, soEncodedData))
						tempSoFiles.add(soEncodedData);
				}
			}

			soFiles = tempSoFiles;
			soFileInfo = tempSoFileInfo;
			// getLong and getInt accept either a number or a numeric string, so values written in
			// either form parse.
			crashDatetime = json.getLong("crashDatetime");
			tag = json.getInt("tag");
			type = json.getInt("type");
			exceptionName = json.getString("exceptionName");
			exceptionDetail = json.getString("exceptionDetail");
			memFree = json.getLong("memfree");
			memTotal = json.getLong("memtotal");
			memFreeVm = json.getLong("memFreeVm");
			memMaxVm = json.getLong("memMaxVm");
			diskTotal = json.getLong("disktotal");
			diskFree = json.getLong("diskfree");
			sdTotal = json.getLong("sdtotal");
			sdFree = json.getLong("sdfree");
			nativeHeapTotalSize = json.getLong("nativeHeapTotalSize");
			nativeHeapAllocatedSize = json.getLong("nativeHeapAllocatedSize");
			nativeHeapFreeSize = json.getLong("nativeHeapFreeSize");
			carrier = json.getString("carrier");
			battery = json.getInt("battery");
			orientation = json.getInt("orientation");
			lastLogcat = json.getString("lastLogcat");
			platformVersion = json.getString("platformVersion");
			platformErrorLocation = json.getString("platformErrorLocation");
			platformErrorApiName = json.getString("platformErrorApiName");
			platformErrorCode = json.getInt("platformErrorCode");
			sessionKey = json.getString("sessionKey");
			ndkDumpPath = json.optString("ndkDumpPath");

			// When a dump path was recorded, the dump's bytes become part of this report. The path
			// is then deleted, and a SecurityException from that deletion is ignored.
			if (!TextUtils.isEmpty(ndkDumpPath))
			{
				// read the native dump file
				byte[] ndkDumpSource = DeviceInfo.readAndDeleteFile(ndkDumpPath);
				
				if (binary)
					ndkDumpBytes = ndkDumpSource;
				else
					ndkDump = DeviceInfo.base64Encode(ndkDumpSource);
				// remove the dump file
				try
				{
					File file = new File(ndkDumpPath);
					file.delete();
				}
				catch (SecurityException e)
				{
				}
			}

			// Breadcrumbs come from the caller rather than the JSON. toJson parses each one as a
			// JSON object.
			this.breadcrumbs = entries;
			
			// Each of these three stored values wins when its key exists; otherwise the session
			// supplies it.
			if (json.has("emulator"))
				emulator = json.optBoolean("emulator", false);
			else
				emulator = session.isEmulator();
			
			if (json.has("vendorUserKey"))
				vendorUserKey = json.optString("vendorUserKey", "");
			else
				vendorUserKey = session.getPlayerId();
			
			if (json.has("vendorDeviceId"))
				vendorDeviceId = json.optString("vendorDeviceId", "");
			else
				vendorDeviceId = session.getDeviceKey();

			// A non-empty session key selects a context file under the app's files directory,
			// inside nmscrash and dump_context, named by the key. Its text becomes context only
			// when it is non-empty, and the file is deleted after reading whether or not it had
			// data.
			if (!TextUtils.isEmpty(sessionKey))
			{
				String contextPath = session.getContext().getFilesDir() + File.separator + "/nmscrash" + File.separator + "/dump_context" + File.separator + sessionKey;
				File contextFile = new File(contextPath);

				byte[] contextBytes = CrashFileUtils.readFile(contextFile);

				if (contextBytes != null && contextBytes.length > 0)
					context = new String(contextBytes);

				contextFile.delete();
			}

			// These two use the same defaults as AppReport and CrashSummary when the keys are
			// absent.
			buildCode = json.optString("buildCode", CrashReporter.CrashReportBuildCode.A.name().toUpperCase());
			marketName = json.optString("marketName", "");
		}
		
		/**
		 * Fills in the crash-time data and returns this for chaining. Null strings become empty,
		 * but ndkDumpPath and trailLogs are stored as given, and trailLogs must be non-null before
		 * toJson iterates it. The dump file is not read here, so ndkDump and ndkDumpBytes stay
		 * empty and the path only reaches toJsonCompact. Identity, vendor ids, build code and
		 * market name are refreshed from the session.
		 */
		CrashReport populate(
			long crashTimestamp,
			int tag,
			int crashType,
			String errorSummary,
			String exceptionMessage, 
			String ndkDumpPath,
			ArrayList<byte[]> trailLogs,
			long freeMemoryInfo,
			long totalMemoryInfo,
			long freeVmInfo,
			long maxVmInfo,
			long totalDiskInfo,
			long freeDiskInfo,
			long totalSdcardInfo,
			long freeSdcardInfo,
			long nativeHeapTotal,
			long nativeHeapAllocated,
			long nativeHeapFree,
			String mccMnc,
			int batteryLevel,
			int screenOrientation,
			String deviceLog,
			String platformVerInfo,
			String platformErrorLoc,
			String platformErrorApi,
			int platformErrCode
		)
		{
			crashDatetime = crashTimestamp;
			this.tag = tag;
			type = crashType;
			exceptionName = errorSummary != null ? errorSummary : "";
			exceptionDetail = exceptionMessage != null ? exceptionMessage : "";
			this.ndkDumpPath = ndkDumpPath;
			breadcrumbs = trailLogs;
			memFree = freeMemoryInfo;
			memTotal = totalMemoryInfo;
			memFreeVm = freeVmInfo;
			memMaxVm = maxVmInfo;
			diskTotal = totalDiskInfo;
			diskFree = freeDiskInfo;
			sdTotal = totalSdcardInfo;
			sdFree = freeSdcardInfo;
			nativeHeapTotalSize = nativeHeapTotal;
			nativeHeapAllocatedSize = nativeHeapAllocated;
			nativeHeapFreeSize = nativeHeapFree;
			carrier = mccMnc != null ? mccMnc : "";
			battery = batteryLevel;
			orientation = screenOrientation;
			lastLogcat = deviceLog != null ? deviceLog : "";
			platformVersion = platformVerInfo != null ? platformVerInfo : "";
			platformErrorLocation = platformErrorLoc != null ? platformErrorLoc : "";
			platformErrorApiName = platformErrorApi != null ? platformErrorApi : "";
			platformErrorCode = platformErrCode;
			userKey = session.getUserName();
			deviceId = session.getDeviceId();
			vendorUserKey = session.getPlayerId();
			vendorDeviceId = session.getDeviceKey();
			// The context text is the string form of the CrashCustomData singleton at the time
			// populate is called.
			context = CrashCustomData.getInstance().toString();
			buildCode = session.getBuildCode();
			marketName = session.getMarketName();
			return this;
		}
		
		void setVersion(String newVersion)
		{
			version = newVersion;
		}

		void setSessionKey(String sessionKey)
		{
			this.sessionKey = sessionKey;
		}
		
		public byte[] toBytes()
		{
			return binary ? toFlatbuffers() : toJson();
		}
		
		void setUserKey(String userKey)
		{
			this.userKey = userKey;
		}
		
		public byte[] toFlatbuffers()
		{
			// The array is positional. It starts with the static device facts, including pirated
			// as 0 or 1, and every later slot depends on the order of the elements before it.
			return FlatbuffersUtils.serializeCrashLog(
				new Object[]{
					CrashFormats.deviceModel,
					CrashFormats.product,
					CrashFormats.brand,
					"android",
					os,
					CrashFormats.cpuType,
					sdkVersion,
					CrashFormats.locale,
					CrashFormats.pirated,
					CrashFormats.timeZone,

					version,
					versionCode,
					packageName,
					userKey,
					deviceId,
					gameCd,
					unityVersion,
					unrealVersion,
					geo,
					city,
					soFiles,
					crashDatetime,
					tag,
					type,
					exceptionName,
					exceptionDetail,
					ndkDumpBytes,
					breadcrumbs,
					memFree,
					memTotal,
					memFreeVm,
					memMaxVm,
					diskTotal,
					diskFree,
					sdTotal,
					sdFree,
					nativeHeapTotalSize,
					nativeHeapAllocatedSize,
					nativeHeapFreeSize,
					carrier,
					battery,
					orientation,
					lastLogcat,
					platformVersion,
					platformErrorLocation,
					platformErrorApiName,
					platformErrorCode,
					sessionKey,
					emulator,
					vendorUserKey,
					vendorDeviceId,
					context,
					buildCode,
					marketName
				});
		}
		
		/**
		 * Most numbers are written as strings; for example, a crashDatetime of 1500 becomes
		 * "1500". platformErrorCode and emulator stay native. Each breadcrumb must parse as a JSON
		 * object, not an array as in AppReport, or the whole result is an empty byte array.
		 */
		public byte[] toJson()
		{
			JSONObject json = new JSONObject();
			
			try
			{
				json.put("version", version);
				json.put("versionCode", versionCode);
				json.put("packageName", packageName);
				json.put("userKey", userKey);
				json.put("deviceId", deviceId);
				json.put("gameCd", gameCd);
				json.put("unityVersion", unityVersion);
				json.put("unrealVersion", unrealVersion);
				
				JSONObject userInfo = new JSONObject();
				// device is the static model. os is the field, which the byte-array constructor
				// may have replaced with the stored value.
				userInfo.put("device", deviceModel);
				userInfo.put("os", os);
				userInfo.put("city", city);
				userInfo.put("geo", geo);
				json.put("userInfo", userInfo);
				
				json.put("deviceOs", "android");
				json.put("locale", locale);
				json.put("timeZone", timeZone);
				json.put("product", product);
				json.put("brand", brand);
				json.put("cpuType", cpuType);
				json.put("pirated", String.valueOf(pirated));
				json.put("soFileInfo", soFileInfo);
				json.put("crashDatetime", String.valueOf(crashDatetime));
				json.put("tag", String.valueOf(tag));
				json.put("type", String.valueOf(type));
				json.put("exceptionName", exceptionName);
				json.put("exceptionDetail", exceptionDetail);
				json.put("memfree", String.valueOf(memFree));
				json.put("memtotal", String.valueOf(memTotal));
				json.put("memFreeVm", String.valueOf(memFreeVm));
				json.put("memMaxVm", String.valueOf(memMaxVm));
				json.put("disktotal", String.valueOf(diskTotal));
				json.put("diskfree", String.valueOf(diskFree));
				json.put("sdtotal", String.valueOf(sdTotal));
				json.put("sdfree", String.valueOf(sdFree));
				json.put("nativeHeapTotalSize", String.valueOf(nativeHeapTotalSize));
				json.put("nativeHeapAllocatedSize", String.valueOf(nativeHeapAllocatedSize));
				json.put("nativeHeapFreeSize", String.valueOf(nativeHeapFreeSize));
				json.put("carrier", carrier);
				json.put("battery", String.valueOf(battery));
				json.put("orientation", String.valueOf(orientation));
				json.put("lastLogcat", lastLogcat);
				json.put("platformVersion", platformVersion);
				json.put("platformErrorLocation", platformErrorLocation);
				json.put("platformErrorApiName", platformErrorApiName);
				json.put("platformErrorCode", platformErrorCode);
				json.put("sessionKey", sessionKey);
				// Holds base64 dump text only after the byte-array constructor loaded a dump in
				// JSON mode; otherwise it is an empty string.
				json.put("ndkDump", ndkDump);
				json.put("SDKVer", sdkVersion);
				json.put("emulator", emulator);
				json.put("vendorUserKey", vendorUserKey);
				json.put("vendorDeviceId", vendorDeviceId);
				json.put("context", context);
				JSONArray breadcrumbArray = new JSONArray();
				
				for (byte[] logData : breadcrumbs)
					breadcrumbArray.put(new JSONObject(new String(logData)));
				
				json.put("breadcrumbs", breadcrumbArray);
				json.put("buildCode", buildCode);
				json.put("marketName", marketName);
			}
			catch (JSONException e)
			{
				return new byte[0];
			}
			
			return json.toString().getBytes();
		}
		
		/**
		 * Writes the persisted form that the byte-array constructor reads. Numbers stay numeric,
		 * and the dump is referenced by ndkDumpPath rather than embedded. Breadcrumbs and context
		 * are left out because that constructor receives them separately. userKey, the vendor ids,
		 * build code and market name are taken from the session at call time.
		 */
		public byte[] toJsonCompact()
		{
			try
			{
				JSONObject json = new JSONObject();
				json.put("version", version);
				json.put("versionCode", versionCode);
				json.put("packageName", packageName);
				json.put("userKey", session.getUserName());
				json.put("deviceId", deviceId);
				json.put("gameCd", gameCd);
				json.put("unityVersion", unityVersion);
				json.put("unrealVersion", unrealVersion);
				
				JSONObject userInfo = new JSONObject();
				userInfo.put("device", deviceModel);
				// Uses the static OS version, not the os field that toJson uses.
				userInfo.put("os", osVersion);
				userInfo.put("city", city);
				userInfo.put("geo", geo);
				json.put("userInfo", userInfo);
				
				json.put("soFileInfo", soFileInfo);

				json.put("crashDatetime", crashDatetime);
				json.put("tag", tag);
				json.put("type", type);
				json.put("exceptionName", exceptionName);
				json.put("exceptionDetail", exceptionDetail);
				json.put("memfree", memFree);
				json.put("memtotal", memTotal);
				json.put("memFreeVm", memFreeVm);
				json.put("memMaxVm", memMaxVm);
				json.put("disktotal", diskTotal);
				json.put("diskfree", diskFree);
				json.put("sdtotal", sdTotal);
				json.put("sdfree", sdFree);
				json.put("nativeHeapTotalSize", nativeHeapTotalSize);
				json.put("nativeHeapAllocatedSize", nativeHeapAllocatedSize);
				json.put("nativeHeapFreeSize", nativeHeapFreeSize);
				json.put("carrier", carrier);
				json.put("battery", battery);
				json.put("orientation", orientation);
				json.put("lastLogcat", lastLogcat);
				json.put("platformVersion", platformVersion);
				json.put("platformErrorLocation", platformErrorLocation);
				json.put("platformErrorApiName", platformErrorApiName);
				json.put("platformErrorCode", platformErrorCode);
				json.put("sessionKey", sessionKey);
				// A null path is dropped by put. The reader's optString then returns an empty
				// string, so no dump is loaded.
				json.put("ndkDumpPath", ndkDumpPath);
				json.put("SDKVer", "v1.7.0");
				json.put("emulator", emulator);
				json.put("vendorUserKey", session.getPlayerId());
				json.put("vendorDeviceId", session.getDeviceKey());
				json.put("buildCode", session.getBuildCode());
				json.put("marketName", session.getMarketName());
				
				return json.toString().getBytes();
			}
			catch (JSONException e)
			{
				return new byte[0];
			}
		}
	}

	/**
	 * Holds a minimal crash record of app key, version, type, time, session, build code and market
	 * name. The String constructor and isValid together check stored records.
	 */
	static class CrashSummary
	{
		private String os;
		private String sdkVersion;
		private String gameCd;
		private String version;
		private int type;
		private long crashDatetime;
		private String sessionKey;
		private String buildCode;
		private String marketName;
		private boolean binary;
		
		/**
		 * When the text is empty or fails to parse, gameCd, version and sessionKey stay null and
		 * type and crashDatetime stay zero, which isValid rejects. binary stays false here, so
		 * toBytes gives JSON.
		 */
		CrashSummary(String json)
		{
			os = "android";
			sdkVersion = "v1.7.0";
			
			if (TextUtils.isEmpty(json))
				return;
			
			try
			{
				JSONObject jsonObject = new JSONObject(json);
				gameCd = jsonObject.optString("gameCd", "");
				version = jsonObject.optString("version", "");
				// A missing SDKVer key replaces the default with an empty string.
				sdkVersion = jsonObject.optString("SDKVer", "");
				// -1 marks a missing type or time, and isValid rejects either one.
				type = jsonObject.optInt("type", -1);
				crashDatetime = jsonObject.optLong("crashDatetime", -1L);
				sessionKey = jsonObject.optString("sessionKey", "");
				buildCode = jsonObject.optString("buildCode", CrashReporter.CrashReportBuildCode.A.name().toUpperCase());
				marketName = jsonObject.optString("marketName", "");
			}
			catch (JSONException e)
			{
			}
		}
		
		CrashSummary(String gameCdParam, String versionParam, int crashType, long crashTime, String sessionKeyParam, String buildCodeParam, String marketNameParam, boolean useBinary)
		{
			os = "android";
			sdkVersion = "v1.7.0";
			
			gameCd = gameCdParam;
			version = versionParam;
			type = crashType;
			crashDatetime = crashTime;
			sessionKey = sessionKeyParam;
			buildCode = buildCodeParam;
			marketName = marketNameParam;
			binary = useBinary;
		}
		
		public String getVersion()
		{
			return version;
		}
		
		public String getBuildCode()
		{
			return buildCode;
		}
		
		public long getCrashDatetime()
		{
			return crashDatetime;
		}
		
		public int getType()
		{
			return type;
		}
		
		public String getGameCd()
		{
			return gameCd;
		}
		
		public String getMarketName()
		{
			return marketName;
		}
		
		public String getSessionKey()
		{
			return sessionKey;
		}
		
		/**
		 * For example, gameCd "g", version "1", sessionKey "s", type 0 and crashDatetime 5 is
		 * valid. Changing type to -1, or making any of the three strings null or empty, makes it
		 * invalid.
		 */
		boolean isValid()
		{
			return !(
				TextUtils.isEmpty(gameCd)
			|| TextUtils.isEmpty(version)
			|| TextUtils.isEmpty(sessionKey)
			|| type == -1
			|| crashDatetime == -1);
		}
		
		public byte[] toBytes()
		{
			return binary ? toFlatbuffers() : toJson();
		}
		
		public byte[] toFlatbuffers()
		{
			return FlatbuffersUtils.serializeCrashMinimalLog(
				os, gameCd, version, sdkVersion, type, crashDatetime, sessionKey, buildCode, marketName);
		}
		
		public byte[] toJson()
		{
			JSONObject json = new JSONObject();
			
			try
			{
				json.put("os", os);
				json.put("gameCd", gameCd);
				json.put("version", version);
				json.put("SDKVer", sdkVersion);
				// type and crashDatetime are written as strings; for example, a type of 2 becomes
				// "2". optInt and optLong accept numeric strings, so the String constructor reads
				// this output back.
				json.put("type", String.valueOf(type));
				json.put("crashDatetime", String.valueOf(crashDatetime));
				json.put("sessionKey", sessionKey);
				json.put("buildCode", buildCode);
				json.put("marketName", marketName);
				return json.toString().getBytes();
			}
			catch (JSONException e)
			{
				return new byte[0];
			}
		}
	}

	/**
	 * Holds one network request: protocol, host, path, method, status, error text, latency,
	 * request and response sizes, network type, time, and DNS CNAME and A-record answers. The
	 * constructor replaces every null string with an empty string.
	 */
	static class NetworkBreadcrumb
	{
		private String protocol;
		private String domain;
		private String path;
		private String method;
		private int responseCode;
		private String errorMessage;
		private int latency;
		private long requestVolume;
		private long responseVolume;
		private String networkType;
		private long timestamp;
		private String dnsCName;
		private String dnsARecord;
		private boolean binary;

		NetworkBreadcrumb(String protocol, String domain, String path, String method,
						  int responseCode, String errorMessage, int latency,
						  long requestVolume, long responseVolume, String networkType,
						  long timestamp, String dnsCName, String dnsARecord,
						  boolean binary)
		{
			this.protocol = "";
			this.domain = "";
			this.path = "";
			this.method = "";
			this.responseCode = -1;
			this.errorMessage = "";
			this.latency = -1;
			this.requestVolume = -1;
			this.responseVolume = -1;
			this.networkType = "";
			this.timestamp = -1;
			this.dnsCName = "";
			this.dnsARecord = "";

			// The defaults above are all overwritten here. Numbers are taken as given, and strings
			// are taken with their null check.
			this.protocol = protocol != null ? protocol : "";
			this.domain = domain != null ? domain : "";
			this.path = path != null ? path : "";
			this.method = method != null ? method : "";
			this.responseCode = responseCode;
			this.errorMessage = errorMessage != null ? errorMessage : "";
			this.latency = latency;
			this.requestVolume = requestVolume;
			this.responseVolume = responseVolume;
			this.networkType = networkType != null ? networkType : "";
			this.timestamp = timestamp;
			this.dnsCName = dnsCName != null ? dnsCName : "";
			this.dnsARecord = dnsARecord != null ? dnsARecord : "";
			this.binary = binary;
		}

		public byte[] toBytes()
		{
			return binary ? toFlatbuffers() : toJson();
		}

		/**
		 * Native form adds the caller's timestamp and breadcrumb type before the request fields.
		 */
		byte[] toNativeBytes(long timestampMs, int breadcrumbType)
		{
			return FlatbuffersUtils.serializeNetworkBreadcrumbNative(
				timestampMs, breadcrumbType,
				protocol, domain, path, method,
				responseCode, errorMessage, latency,
				requestVolume, responseVolume, networkType,
				timestamp, dnsCName, dnsARecord);
		}

		/**
		 * Has the same 13 slots as toJson but returns a JSONArray so it can be embedded. The sixth
		 * slot is always an empty string rather than errorMessage, which only the flatbuffer forms
		 * carry.
		 */
		JSONArray toJsonArray()
		{
			JSONArray array = new JSONArray();
			array.put(this.method);
			array.put(this.protocol);
			array.put(this.domain);
			array.put(this.path);
			array.put(this.responseCode);
			array.put("");
			array.put(this.latency);
			array.put(this.requestVolume);
			array.put(this.responseVolume);
			array.put(this.networkType);
			array.put(this.timestamp);
			array.put(this.dnsCName);
			array.put(this.dnsARecord);
			return array;
		}

		public byte[] toFlatbuffers()
		{
			// Encodes the request fields without the timestamp and type prefix that toNativeBytes
			// adds.
			return FlatbuffersUtils.serializeNetworkLogDataNative(
				this.protocol, this.domain, this.path, this.method,
				this.responseCode, this.errorMessage, this.latency,
				this.requestVolume, this.responseVolume, this.networkType,
				this.timestamp, this.dnsCName, this.dnsARecord);
		}

		/**
		 * Returns the bytes of the same array that toJsonArray builds. Keep the two in step, since
		 * readers rely on the slot order that starts with method, protocol, domain and path.
		 */
		public byte[] toJson()
		{
			JSONArray array = new JSONArray();
			array.put(this.method);
			array.put(this.protocol);
			array.put(this.domain);
			array.put(this.path);
			array.put(this.responseCode);
			array.put("");
			array.put(this.latency);
			array.put(this.requestVolume);
			array.put(this.responseVolume);
			array.put(this.networkType);
			array.put(this.timestamp);
			array.put(this.dnsCName);
			array.put(this.dnsARecord);
			return array.toString().getBytes();
		}
	}
}
