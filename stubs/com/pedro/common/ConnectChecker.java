/*
 * Stand-in for RootEncoder's ConnectChecker (the library is not served here): the connection
 * events that RtmpCamera2 reports to the app.
 */
package com.pedro.common;

public interface ConnectChecker {

    void onConnectionStarted(String url);

    void onConnectionSuccess();

    void onConnectionFailed(String reason);

    void onNewBitrate(long bitrate);

    void onDisconnect();

    void onAuthError();

    void onAuthSuccess();
}
