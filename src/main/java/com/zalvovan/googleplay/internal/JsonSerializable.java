package com.zalvovan.googleplay.internal;

import org.json.JSONObject;

/**
 * Objects the plug-in sends back to the host as JSON.
 */
public interface JsonSerializable {
    JSONObject encodeToJson();
}
