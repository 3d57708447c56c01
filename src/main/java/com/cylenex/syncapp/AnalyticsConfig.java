package com.cylenex.syncapp;

/**
 * Keys of the analytics services (the stand-ins take any).
 */
public class AnalyticsConfig {
    public static final String FLURRY_API_KEY = "DRIVESYNC_FLURRY_KEY";
}
