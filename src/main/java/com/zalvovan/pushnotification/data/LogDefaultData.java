/*
 * Plain holder for logging context strings, filled one field per preference key by
 * SettingDataManager.getLogDefaultData; every field starts as an empty string, so a fresh instance
 * holds no nulls.
 */
package com.zalvovan.pushnotification.data;

public class LogDefaultData {
    public String gameCode = "";
    public String playerId = "";
    public String pcSeq = "";
    public String countryCode = "";
    public String languageCode = "";

    public String sdkVersion = "";
    public String channelType = "";
    public String connectIp = "";
    public String trackingId = "";

    public String gameVersion = "";
    public String ip = "";
    public String region = "";
    public String joinedCountryCode = "";
    public String worldId = "";
    public String city = "";

    public String nmMarket = "";
    public String nmSessionId = "";
    public String nmMobileIp = "";
    public String nmChannelCode = "";
    public String nmChannelUserId = "";

    /**
     * Filled from the LogURL and SecureLogURL preference keys.
     */
    public String logUrl = "";
    public String secureLogUrl = "";
    public String ram = "";
}
