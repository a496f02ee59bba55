package com.melnodor.liveview.client.alert;

/**
 * An alert rule as the Java code of its actions sees it.
 */
public interface AlertRule {
    String getName();
}
