/*
 * Carries an outcome code, message and optional status code; a code of zero means success, and
 * statusCode stays -1 when the two-argument constructor is used.
 */
package net.zalvovan.crash.impl;

class CrashResult {
    private int code;
    private String message;
    private int statusCode = -1;


    CrashResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    CrashResult(int code, String message, int statusCode) {
        this.code = code;
        this.message = message;
        this.statusCode = statusCode;
    }

    int getCode() {
        return code;
    }

    int getStatusCode() {
        return this.statusCode;
    }

    boolean isSuccess() {
        return this.code == 0;
    }

    @Override
    public String toString() {
        // The code is printed in hex, so code 255 appears as Code=ff.
        return "Result{Code=" + Integer.toHexString(code)
                + ", Message=" + message + ", StatusCode=" + statusCode + "}";
    }
}
