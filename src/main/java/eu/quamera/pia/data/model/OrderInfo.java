package eu.quamera.pia.data.model;

/**
 * The amount and currency the pay button shows.
 */
public class OrderInfo {
    /**
     * Immutable once built. Any amount is accepted, zero and negative included.
     */
    private final int amount;
    private final String currency;

    public OrderInfo(int amount, String currency) {
        this.amount = amount;
        this.currency = currency;
    }

    public int getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }
}
