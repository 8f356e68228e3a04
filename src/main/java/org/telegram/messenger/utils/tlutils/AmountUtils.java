package org.telegram.messenger.utils.tlutils;

import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Amounts of a currency: grams (nanograms on the wire) or Stars. */
public class AmountUtils {

    public enum Currency {
        TON, STARS
    }

    public static class Amount {
        public final Currency currency;
        /** In whole units (grams, Stars). */
        private final BigDecimal value;

        private Amount(BigDecimal value, Currency currency) {
            this.value = value;
            this.currency = currency;
        }

        public static Amount fromNano(long nano, Currency currency) {
            return new Amount(BigDecimal.valueOf(nano).movePointLeft(9), currency);
        }

        public static Amount fromDecimal(long units, Currency currency) {
            return new Amount(BigDecimal.valueOf(units), currency);
        }

        /** The amount a user typed ("2.5"), or null when it is no non-negative number. */
        public static Amount fromDecimal(String text, Currency currency) {
            try {
                BigDecimal value = new BigDecimal(text.trim());
                return value.signum() < 0 ? null : new Amount(value, currency);
            } catch (Exception e) {
                return null;
            }
        }

        public long asNano() {
            return value.movePointRight(9).setScale(0, RoundingMode.DOWN).longValue();
        }

        /** Whole units. */
        public long asDecimal() {
            return value.setScale(0, RoundingMode.DOWN).longValue();
        }

        /** "12.5": no grouping, no trailing zeros. */
        public String asDecimalString() {
            BigDecimal v = value.stripTrailingZeros();
            return (v.scale() < 0 ? v.setScale(0) : v).toPlainString();
        }

        /** "1,234.56": grouped, at most 9 decimals, no trailing zeros. */
        public String asFormatString() {
            DecimalFormat format = new DecimalFormat("#,##0.#########", DecimalFormatSymbols.getInstance(Locale.US));
            return format.format(value);
        }

        public Amount round(int digits) {
            return new Amount(value.setScale(digits, RoundingMode.HALF_UP), currency);
        }

        public Amount roundUp(int digits) {
            return new Amount(value.setScale(digits, RoundingMode.CEILING), currency);
        }

        /** In US dollars at the server's rate; 0 when no rate is loaded. */
        public double convertToUsd() {
            if (currency != Currency.TON) {
                return 0;
            }
            return value.doubleValue() * MessagesController.getInstance(UserConfig.selectedAccount).config.tonUsdRate.get();
        }
    }
}
