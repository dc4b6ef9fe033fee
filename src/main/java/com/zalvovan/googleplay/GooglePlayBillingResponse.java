/*
 * Holds the result that billing calls report and serialises it to JSON. Each Response constant
 * supplies a fixed code and message. Its getBuilder seeds a Builder with them, callers may add a
 * detail message and a data map, and build() produces the response. encodeToJson writes the code,
 * the combined message and the detail code, then copies each map entry to the top level.
 */
package com.zalvovan.googleplay;

import com.zalvovan.googleplay.internal.JsonSerializable;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayBillingResponse implements JsonSerializable {

    public static final String KEY_RESPONSE_CODE = "resultCode";
    public static final String KEY_RESPONSE_MESSAGE = "resultMessage";
    public static final String KEY_RESPONSE_DETAIL_CODE = "detailCode";
    public static final String KEY_RESPONSE_SKULIST = "skuDetails";
    /**
     * KEY_RESPONSE_REMAIN and KEY_RESPONSE_PURCHASE hold the same value "purchases", so data
     * stored under either ends up on one JSON key.
     */
    public static final String KEY_RESPONSE_REMAIN = "purchases";
    public static final String KEY_RESPONSE_PURCHASE = "purchases";
    public static final String KEY_RESPONSE_CONSUME = "purchaseToken";

    // Response code
    public int responseCode;
    // Response message
    public String responseMessage;
    // Detail code
    public int detailCode;
    // Detail message
    public String detailMessage;
    // Response data
    public Map<String, Object> responseData;

    public GooglePlayBillingResponse(int responseCode, String responseMessage, int detailCode, String detailMessage, Map<String, Object> responseData) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.detailCode = detailCode;
        this.detailMessage = detailMessage;
        this.responseData = responseData;
    }

    /**
     * Appends the detail message in parentheses only when it is non-null. For example, "Market
     * error occurred." with detail "timeout" gives "Market error occurred. (timeout)".
     */
    private String getMessage() {
        String message = responseMessage;
        message += detailMessage != null ? (" (" + detailMessage + ")") : "";
        return message;
    }

    @Override
    public JSONObject encodeToJson() {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put(GooglePlayBillingResponse.KEY_RESPONSE_CODE, this.responseCode)
                    .put(GooglePlayBillingResponse.KEY_RESPONSE_MESSAGE, this.getMessage())
                    .put(GooglePlayBillingResponse.KEY_RESPONSE_DETAIL_CODE, this.detailCode);

            // Map entries are put after the three fixed keys, so a map key such as "resultCode" or
            // "detailCode" overwrites the fixed value. A null map adds nothing.
            if (this.responseData != null) {
                Set<String> keys = this.responseData.keySet();
                for (String key : keys) {
                    jsonObj.put(key, this.responseData.get(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }

    public String encodeToJsonString() {
        return encodeToJson().toString();
    }

    /**
     * The response code and message are fixed when the builder is created. Only the detail code,
     * detail message and data can change, and each setter returns this so calls can be chained.
     */
    public static class Builder {
        private final int responseCode;
        private final String responseMessage;
        private int detailCode;
        private String detailMessage;
        private Map<String, Object> responseData;

        public Builder(int responseCode, String responseMessage, int detailCode, String detailMessage, Map<String, Object> responseData) {
            this.responseCode = responseCode;
            this.responseMessage = responseMessage;
            this.detailCode = detailCode;
            this.detailMessage = detailMessage;
            this.responseData = responseData;
        }

        public GooglePlayBillingResponse build() {
            return new GooglePlayBillingResponse(responseCode, responseMessage, detailCode, detailMessage, responseData);
        }

        public Builder setDetailCode(int detailCode) {
            this.detailCode = detailCode;
            return this;
        }

        public Builder setDetailMessage(String detailMessage) {
            this.detailMessage = detailMessage;
            return this;
        }

        public Builder setResponseData(Map<String, Object> responseData) {
            this.responseData = responseData;
            return this;
        }
    }


    /**
     * Each constant pairs a response code with a default message. SUCCESS sets detail code 0, and
     * every other constant gets -1 through the two-argument constructor.
     */
    enum Response {

        SUCCESS                     (0, "Success.", 0),
        USER_CANCELED               (1, "User canceled."),
        REQUEST_PARSING_ERROR       (2, "Request Json parsing error."),
        REQUEST_PARAMETER_ERROR     (3, "Request parameter is invalid."),
        NOT_CREATED_ERROR           (4, "BillingClient was not created."),
        NOT_INITIALIZED_ERROR       (5, "BillingClient was not initialized."),
        ALREADY_INITIALIZED_ERROR   (6, "BillingClient was already initialized."),
        MARKET_ERROR                (7, "Market error occurred."),
        FEATURE_NOT_SUPPORTED_ERROR (8, "Google play services update required."),
        ;

        public final int responseCode;
        public final String responseMessage;
        public final int detailCode;

        Response (int responseCode, String responseMessage) {
            this(responseCode, responseMessage, -1);
        }

        Response(int responseCode, String responseMessage, int detailCode) {
            this.responseCode = responseCode;
            this.responseMessage = responseMessage;
            this.detailCode = detailCode;
        }

        /**
         * The builder starts with a null detail message and null data. Calling build() with no
         * setters therefore gives a message without a parenthesised part and JSON with only the
         * three fixed keys.
         */
        public Builder getBuilder() {
            return new Builder(responseCode, responseMessage, detailCode, null, null);
        }
    }
}
