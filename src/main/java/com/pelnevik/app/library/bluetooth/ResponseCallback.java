/*
 * A callback pair: onResponse receives the response text, and onError receives an error message.
 */
package com.pelnevik.app.library.bluetooth;

public interface ResponseCallback {
    public void onResponse(String response);
    public void onError(String message);
}
