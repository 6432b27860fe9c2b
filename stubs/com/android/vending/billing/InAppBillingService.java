// Stand-in for the store's in-app billing service, which can't be had here. It answers as that
// service does for a user who has bought nothing: no purchases, and a purchase flow that ends with
// BILLING_UNAVAILABLE (3). Only a test's own call to purchase() records a purchase.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

public final class InAppBillingService {
    public static final String ACTION_PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";

    private static final HashMap<String, ArrayList<String>> owned = new HashMap<>();

    /**
     * The product ids that the package owns, under INAPP_PURCHASE_ITEM_LIST, with RESPONSE_CODE 0.
     */
    public static synchronized Bundle getPurchases(String packageName) {
        // Unlike the store's service, the result holds only product ids, with no purchase data or
        // signature lists. There is also no API version, item type or continuation token to read.
        Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, 0);
        ArrayList<String> items = owned.get(packageName);
        result.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, items == null ? new ArrayList<String>() : new ArrayList<>(items));
        return result;
    }

    /**
     * 7 (ITEM_ALREADY_OWNED) for an owned product, else 3 (BILLING_UNAVAILABLE): nothing is bought here.
     */
    public static synchronized Bundle getBuyIntent(String packageName, String productId) {
        Bundle result = new Bundle();
        ArrayList<String> items = owned.get(packageName);
        result.putInt(RESPONSE_CODE, items != null && items.contains(productId) ? 7 : 3);
        return result;
    }

    /**
     * For tests only: records the product as bought by the context's package and tells the app, as
     * the store does after a purchase.
     */
    public static void purchase(Context context, String productId) {
        synchronized (InAppBillingService.class) {
            ArrayList<String> items = owned.get(context.getPackageName());
            if (items == null) {
                items = new ArrayList<>();
                owned.put(context.getPackageName(), items);
            }
            items.add(productId);
        }
        context.sendBroadcast(new Intent(ACTION_PURCHASES_UPDATED).setPackage(context.getPackageName()));
    }

    /**
     * For tests only: forgets every purchase.
     */
    public static synchronized void reset() {
        owned.clear();
    }
}
