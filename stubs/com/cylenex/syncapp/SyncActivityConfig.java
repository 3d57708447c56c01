package com.cylenex.syncapp;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import common.tools.util.ProductDetails;
import tt.AppLog;

/**
 * Stand-in for the Google Play billing helper. Nothing can be bought here: it answers "not
 * purchased" unless a test sets its purchases with setTestPurchases. The products have fixed
 * prices; a purchase flow started here only logs, the app stays unpaid.
 */
public class SyncActivityConfig {
    private static final Set<String> purchases = new HashSet<>();
    private static final Map<String, String> prices = new HashMap<>();

    static {
        prices.put("noads", "1.99 EUR");
        prices.put("pro", "4.99 EUR");
        prices.put("ultimate", "9.99 EUR");
        prices.put("ultimate_pro", "4.99 EUR");
    }

    private BillingListener billingListener;

    public interface BillingListener {
        void onProductsUpdated(List<ProductDetails> products);
    }

    public static synchronized void setTestPurchases(String... skus) {
        purchases.clear();
        purchases.addAll(Arrays.asList(skus));
    }

    public void setBillingListener(BillingListener billingListener) {
        this.billingListener = billingListener;
    }

    /**
     * Null for an unknown product.
     */
    public ProductDetails getProductDetails(String productId) {
        String price = prices.get(productId);
        return price != null ? new ProductDetails(productId, price) : null;
    }

    /**
     * Buying is not possible here: only logged, the app stays unpaid.
     */
    public void startPurchase(String productId) {
        AppLog.info("Purchase of {} requested (billing stand-in: not bought)", productId);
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

    /**
     * True when the ultimate version was bought.
     */
    public static synchronized boolean isPremiumUnlocked(Context context) {
        return purchases.contains("ultimate") || purchases.contains("ultimate_pro");
    }

    public static synchronized boolean isNoAdsUnlocked(Context context) {
        return purchases.contains("noads");
    }
}
