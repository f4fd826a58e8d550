package unnamed;

import java.util.Hashtable;

/**
 * Stand-in for the app store's billing service (the "remove ads" purchase). It answers unpaid: a purchase
 * is never made here; only a test may mark a product paid with setPaid.
 */
final class BillingService {
    private static final Hashtable paid = new Hashtable();

    /** Asks the store to buy product; true when it is paid. */
    static final boolean purchase(int product) {
        return isPaid(product);
    }

    static final boolean isPaid(int product) {
        return paid.get(new Integer(product)) != null;
    }

    static final void setPaid(int product, boolean value) {
        if (value) {
            paid.put(new Integer(product), Boolean.TRUE);
        } else {
            paid.remove(new Integer(product));
        }
    }
}
