package com.zalvovan.googleplay;

/**
 * Receives every reply of the billing plug-in as an encoded GooglePlayBillingResponse JSON string.
 * The host (Unity, through AndroidJavaProxy) implements it.
 */
public interface ResponseListener {
    void onResponse(String jsonData);
}
