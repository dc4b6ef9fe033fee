package com.zalvovan.googleplay.internal;

/**
 * One-method callback used between the provider, its continuations and the executor.
 */
public interface Callback<T> {
    void invoke(T value);
}
