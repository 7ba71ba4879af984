package com.lt.plugin;

/**
 * Receives a result made of two values, such as a code and a message.
 */
public interface BiResultCallback<A, B> {
    /**
     * Both values arrive in one call; their meaning is set by each contract.
     */
    void onResult(A first, B second);
}
