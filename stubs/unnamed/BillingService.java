package unnamed;

/**
 * Stand-in for the app store's billing service (the "remove ads" purchase), which can't be had here.
 * It answers unpaid: no purchase is ever made.
 */
final class BillingService {

    /** Asks the store to buy product; true when it is paid. */
    static final boolean purchase(int product) {
        return isPaid(product);
    }

    static final boolean isPaid(int product) {
        return false;
    }
}
