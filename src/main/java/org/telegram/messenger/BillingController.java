package org.telegram.messenger;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/** Prices in a currency; this app buys nothing through the store. */
public class BillingController {

    private static BillingController instance;

    public static BillingController getInstance() {
        if (instance == null) {
            instance = new BillingController();
        }
        return instance;
    }

    /** amount in the currency's minor units (exp digits), e.g. 800 USD 2 → "$8.00". */
    public String formatCurrency(long amount, String currency, int exp) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        Currency c = Currency.getInstance(currency);
        format.setCurrency(c);
        format.setMinimumFractionDigits(exp);
        format.setMaximumFractionDigits(exp);
        return format.format(amount / Math.pow(10, exp));
    }
}
