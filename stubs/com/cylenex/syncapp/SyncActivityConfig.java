package com.cylenex.syncapp;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import tt.AppLog;

/**
 * Stand-in for the Google Play billing helper. Nothing can be bought here: it answers "not
 * purchased" unless a test sets its purchases with setTestPurchases.
 */
public class SyncActivityConfig {
    private static final Set<String> purchases = new HashSet<>();

    public static synchronized void setTestPurchases(String... skus) {
        purchases.clear();
        purchases.addAll(Arrays.asList(skus));
    }

    /**
     * Buying is not possible here: only logged, the app stays unpaid.
     */
    public void buyProKey() {
        AppLog.info("Purchase of the pro key requested (billing stand-in: not bought)");
    }

    /**
     * True when a product that includes the pro features was bought.
     */
    public static synchronized boolean isPurchaseUnlocked(Context context) {
        return purchases.contains("pro") || purchases.contains("ultimate") || purchases.contains("ultimate_pro");
    }
}
