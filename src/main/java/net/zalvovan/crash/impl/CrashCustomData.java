package net.zalvovan.crash.impl;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide holder of custom key-value entries that are rendered as one JSON object.
 */
public class CrashCustomData
{
	/**
	 * Holder idiom: the instance is created on first getInstance(), and class loading makes this
	 * thread-safe.
	 */
	private static class CustomDataHolder {
        static final CrashCustomData instance = new CrashCustomData();
    }

    private JSONObject data;
    
    private CrashCustomData() {
    	this.data = new JSONObject();
    }
    
    public static CrashCustomData getInstance(){
    	return CustomDataHolder.instance;
    }

    /**
     * Add entry with key-value.
     * 
     * @param key		entry key
     * @param value		entry value 
     */
    public void putEntry(String key, String value) {
    	// Empty or null keys and values are dropped silently. A repeated key replaces the earlier
    	// value.
    	if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value))
            return;

        try {
            data.put(key, value);
        } catch (JSONException e) {
        }
    }
    
    /**
     * Get all custom entries as JSON format
     * 
     * @return Custom entries
     */
    @Override
    public String toString() {
    	// Gives "" rather than "{}" when no entry was added.
    	if(data.length() == 0)
    		return "";

    	return data.toString();
    }
}
