/*
 * Wraps InAppBillingService calls for one activity. registerReceiver starts listening for the
 * purchases-updated broadcast and loads the current purchases as inventory. The receiver reloads
 * purchases on each broadcast, and launchPurchaseFlow asks for a buy intent. Every result goes to
 * the single PurchaseCallback, split into a loaded call and an error call by whether the response
 * code is 0. registered keeps the receiver from being registered twice or unregistered when it was
 * never registered.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.android.vending.billing.InAppBillingService;

import org.syretra.app.tinycore.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the store's billing service for this app's purchases and starts purchases. Results come
 * back through PurchaseCallback, with the service's response codes for errors.
 */
public final class BillingManager {

    /**
     * The inventory calls answer registerReceiver. The purchase calls answer the broadcast, and
     * onPurchaseError also answers a refused launchPurchaseFlow.
     */
    public interface PurchaseCallback {
        void onPurchasesLoaded(List<Purchase> purchases);
        void onPurchaseError(int code);
        void onInventoryLoaded(List<Purchase> purchases);
        void onInventoryError(int code);
    }

    private final Activity activity;
    private final PurchaseCallback callback;
    /**
     * Repeated register or unregister calls do nothing because of this flag. Android throws
     * IllegalArgumentException when a receiver that is not registered is unregistered.
     */
    private boolean registered = false;

    /**
     * The store broadcasts after a purchase; the new purchases then go to onPurchasesLoaded.
     */
    private final BroadcastReceiver purchasesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's extras are ignored, and the full purchase list is requested from the
            // service again.
            Bundle result = InAppBillingService.getPurchases(activity.getPackageName());
            int code = result.getInt(InAppBillingService.RESPONSE_CODE);
            // Response code 0 means success; any other code goes to the callback unchanged.
            if (code == 0) {
                callback.onPurchasesLoaded(toPurchases(result));
            } else {
                callback.onPurchaseError(code);
            }
        }
    };

    public BillingManager(Activity activity, PurchaseCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    private static List<Purchase> toPurchases(Bundle result) {
        List<Purchase> purchases = new ArrayList<>();
        // Every listed product id becomes a Purchase with state 0, so every listed item counts as
        // bought. No state is read from the bundle.
        for (String productId : result.getStringArrayList(InAppBillingService.INAPP_PURCHASE_ITEM_LIST)) {
            purchases.add(new Purchase(productId, 0));
        }
        return purchases;
    }

    /**
     * Listens for purchases and loads the inventory.
     */
    public void registerReceiver() {
        // The inventory query below runs on every call, even when the receiver was already
        // registered.
        if (!registered) {
            activity.registerReceiver(purchasesReceiver, new IntentFilter(InAppBillingService.ACTION_PURCHASES_UPDATED));
            registered = true;
        }
        Bundle result = InAppBillingService.getPurchases(activity.getPackageName());
        int code = result.getInt(InAppBillingService.RESPONSE_CODE);
        if (code == 0) {
            callback.onInventoryLoaded(toPurchases(result));
        } else {
            callback.onInventoryError(code);
        }
    }

    public void unregisterReceiver() {
        if (registered) {
            activity.unregisterReceiver(purchasesReceiver);
            registered = false;
        }
    }

    /**
     * The store takes over from here; a purchase it completes arrives through the broadcast. A
     * refusal goes to onPurchaseError with its code.
     */
    public void launchPurchaseFlow(Activity activity, String productId) {
        // The activity parameter hides the field, so its package name is the one used. Only the
        // response code of the returned bundle is read.
        int code = InAppBillingService.getBuyIntent(activity.getPackageName(), productId).getInt(InAppBillingService.RESPONSE_CODE);
        if (code != 0) {
            callback.onPurchaseError(code);
        }
    }

    public static Purchase findPurchaseByProductId(List<Purchase> purchases, String productId) {
        for (Purchase purchase : purchases) {
            // The first purchase with an equal product id is returned, or null when there is none.
            if (purchase.productId.equals(productId)) {
                return purchase;
            }
        }
        return null;
    }

    public static int getPurchaseState(Purchase purchase) {
        // Always 0 for purchases built by toPurchases.
        return purchase.purchaseState;
    }

    public static void showErrorDialog(FragmentManager host) {
        MessageDialogFragment.MessageBuilder builder = new MessageDialogFragment.MessageBuilder();
        builder.setMessageResId(R.string.dialog_billing_error);
        builder.setPositiveButton(R.string.dialog_button_ok);
        // The message and OK button go into the arguments, which DialogHelper receives with the
        // tag and the fragment class to create.
        DialogHelper.showDialog(host, "dialog-billing-error", MessageDialogFragment.class, builder.getArguments());
    }
}
