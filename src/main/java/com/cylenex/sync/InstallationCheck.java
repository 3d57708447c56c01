package com.cylenex.sync;

/**
 * Set when a start-up check finds the app's installation damaged; the status screen then tells
 * the user and ends the app.
 */
public class InstallationCheck {
    public static volatile boolean damagedInstallation = false;
}
