/*
 * Reads settings stored as strings in the private SharedPreferences file cpp_native_shared,
 * through a lazily created singleton. Every getter goes through getString, which substitutes an
 * empty string for an absent key, so callers get no null for missing entries. Flags are stored as
 * text and count as true only when they equal "true" ignoring case; anything else, including a
 * missing key, is false. getLogDefaultData copies all log-context keys into a fresh
 * LogDefaultData, and setUseLog can only switch DLog logging on.
 */
package com.zalvovan.pushnotification.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvovan.pushnotification.util.DLog;

public class SettingDataManager {

    /**
     * This class has no write methods; it only reads the keys below from this file.
     */
    private static final String SHARED_NAME_NATIVE_SHARE = "cpp_native_shared";

    private static SettingDataManager settingDataManager = null;

    private static final String KEY_GAME_CODE = "GameCode";
    private static final String KEY_PLAYER_ID = "PlayerID";
    private static final String KEY_PC_SEQ = "PCSeq";
    private static final String KEY_COUNTRY_CODE = "CountryCode";
    private static final String KEY_LANGUAGE_CODE = "LanguageCode";
    private static final String KEY_SDK_VERSION = "SDKVersion";
    private static final String KEY_CHANNEL_TYPE = "ChannelType";
    private static final String KEY_CONNECT_IP = "ConnectIP";
    private static final String KEY_TRACKING_ID = "TID";
    private static final String KEY_GAME_VERSION = "GameVersion";
    private static final String KEY_IP = "IP";
    private static final String KEY_REGION = "Region";
    private static final String KEY_JOINED_COUNTRY_CODE = "JoinedCountryCode";
    private static final String KEY_WORLD_ID = "WorldID";
    private static final String KEY_CITY = "City";
    private static final String KEY_NM_MARKET = "Market";
    private static final String KEY_NM_SESSION_ID = "SessionID";
    private static final String KEY_NM_MOBILE_IP = "MobileIP";
    private static final String KEY_NM_CHANNEL_CODE = "ChannelCode";
    private static final String KEY_NM_CHANNEL_USER_ID = "ChannelUserID";
    private static final String KEY_LOG_URL = "LogURL";
    private static final String KEY_SECURE_LOG_URL = "SecureLogURL";
    private static final String KEY_RAM = "RAM";
    private static final String KEY_USE_LOG = "UseLog";
    private static final String KEY_ALLOW_FOREGROUND_GAME_PUSH = "AllowForegroundGamePush";
    private static final String KEY_ALLOW_FOREGROUND_LOCAL_PUSH = "AllowForegroundLocalPush";
    private static final String KEY_ALLOW_FOREGROUND_NOTICE_PUSH = "AllowForegroundNoticePush";

    // singleton
    private SettingDataManager() {
    }

    /**
     * Synchronized so that two threads making the first call at once, such as a worker thread and
     * the main thread, still create a single instance.
     */
    public static synchronized SettingDataManager getInstance() {
        if (settingDataManager == null) {
            settingDataManager = new SettingDataManager();
        }

        return settingDataManager;
    }

    /**
     * Looked up again on every read; Android keeps one SharedPreferences object per file name, so
     * repeated calls reuse it.
     */
    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SHARED_NAME_NATIVE_SHARE, Context.MODE_PRIVATE);
    }

    private String getString(Context context, String key) {
        return getString(context, key, "");
    }

    /**
     * The default is returned only when the key is absent; a key stored with a non-string type
     * makes SharedPreferences.getString throw ClassCastException.
     */
    private String getString(Context context, String key, String defaultValue) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getString(key, defaultValue);
    }

    public String getGameCode(Context context) {
        return getString(context, KEY_GAME_CODE);
    }

    /**
     * Each field is a separate lookup, and a missing key leaves that field as an empty string, the
     * same as LogDefaultData's initial values.
     */
    public LogDefaultData getLogDefaultData(Context context) {
        LogDefaultData data = new LogDefaultData();
        data.gameCode = getString(context, KEY_GAME_CODE);
        data.playerId = getString(context, KEY_PLAYER_ID);
        data.pcSeq = getString(context, KEY_PC_SEQ);
        data.countryCode = getString(context, KEY_COUNTRY_CODE);
        data.languageCode = getString(context, KEY_LANGUAGE_CODE);
        data.sdkVersion = getString(context, KEY_SDK_VERSION);
        data.channelType = getString(context, KEY_CHANNEL_TYPE);
        data.connectIp = getString(context, KEY_CONNECT_IP);
        data.trackingId = getString(context, KEY_TRACKING_ID);
        data.gameVersion = getString(context, KEY_GAME_VERSION);
        data.ip = getString(context, KEY_IP);
        data.region = getString(context, KEY_REGION);
        data.joinedCountryCode = getString(context, KEY_JOINED_COUNTRY_CODE);
        data.worldId = getString(context, KEY_WORLD_ID);
        data.city = getString(context, KEY_CITY);
        data.nmMarket = getString(context, KEY_NM_MARKET);
        data.nmSessionId = getString(context, KEY_NM_SESSION_ID);
        data.nmMobileIp = getString(context, KEY_NM_MOBILE_IP);
        data.nmChannelCode = getString(context, KEY_NM_CHANNEL_CODE);
        data.nmChannelUserId = getString(context, KEY_NM_CHANNEL_USER_ID);
        data.logUrl = getString(context, KEY_LOG_URL);
        data.secureLogUrl = getString(context, KEY_SECURE_LOG_URL);
        data.ram = getString(context, KEY_RAM);
        return data;
    }

    public String getPlayerId(Context context) {
        return getString(context, KEY_PLAYER_ID);
    }

    /**
     * Matches the text ignoring case, so "TRUE" and "True" enable it, while "1", "yes" or a
     * missing key give false.
     */
    public boolean isAllowForegroundGamePush(Context context) {
        return getString(context, KEY_ALLOW_FOREGROUND_GAME_PUSH).equalsIgnoreCase("true");
    }

    public boolean isAllowForegroundLocalPush(Context context) {
        return getString(context, KEY_ALLOW_FOREGROUND_LOCAL_PUSH).equalsIgnoreCase("true");
    }

    public boolean isAllowForegroundNoticePush(Context context) {
        return getString(context, KEY_ALLOW_FOREGROUND_NOTICE_PUSH).equalsIgnoreCase("true");
    }

    /**
     * Only ever sets DLog.useLog to true; a stored "false" or a missing key leaves the current
     * flag as it was, so this call cannot turn logging off.
     */
    public void setUseLog(Context context) {
        String useLog = getString(context, KEY_USE_LOG);
        if (useLog.equalsIgnoreCase("true")) {
            DLog.useLog = true;
        }
    }
}
