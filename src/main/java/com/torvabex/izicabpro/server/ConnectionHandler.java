/*
 * Callback contract that lets a caller test connectivity and react when it is absent.
 */
package com.torvabex.izicabpro.server;

public interface ConnectionHandler {
    boolean hasConnection();

    void onNoConnection();
}
