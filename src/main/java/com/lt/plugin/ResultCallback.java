package com.lt.plugin;

/**
 * Receives one result of an asynchronous plug-in call.
 */
public interface ResultCallback<T> {
    /**
     * Gets the value of one call; each contract chooses T.
     */
    void onResult(T result);
}
