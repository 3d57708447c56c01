package com.cylenex.autosync.app;

/**
 * EventBus events of the app screens.
 */
public class Events {
    /** Posted after a fresh fetch stored the app news. */
    public static class AppNewsUpdated {
    }
}
