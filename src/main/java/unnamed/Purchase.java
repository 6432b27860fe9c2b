/*
 * Holds an immutable product id and purchase state, as built by BillingManager and searched by
 * findPurchaseByProductId.
 */
package unnamed;

/**
 * One in-app product that the store reports for this app; purchaseState 0 means bought.
 */
public final class Purchase {
    public final String productId;
    public final int purchaseState;

    public Purchase(String productId, int purchaseState) {
        this.productId = productId;
        this.purchaseState = purchaseState;
    }
}
