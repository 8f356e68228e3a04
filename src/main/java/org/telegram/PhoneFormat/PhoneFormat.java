/*
 * Keeps a fixed table of calling codes and finds the code a phone number begins with. The table is
 * filled once, in the private constructor of a lazily created singleton. A lookup strips every
 * non-digit and tries the longest prefix first, so a longer code wins over a shorter one it starts
 * with.
 */
package org.telegram.PhoneFormat;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Phone-number lookups: the calling code a number starts with.
 */
public class PhoneFormat {

    /**
     * Created on the first getInstance call; the synchronized method keeps it to one instance.
     */
    private static PhoneFormat instance;

    private final HashMap<String, CallingCodeInfo> codes = new HashMap<>();

    public static synchronized PhoneFormat getInstance() {
        if (instance == null) instance = new PhoneFormat();
        return instance;
    }

    private PhoneFormat() {
        add("1", "US", "CA");
        add("7", "RU", "KZ");
        add("20", "EG");
        add("30", "GR");
        add("31", "NL");
        add("33", "FR");
        add("34", "ES");
        add("39", "IT");
        add("44", "GB");
        add("49", "DE");
        add("52", "MX");
        add("55", "BR");
        add("62", "ID");
        add("81", "JP");
        add("82", "KR");
        add("86", "CN");
        add("90", "TR");
        add("91", "IN");
        add("98", "IR");
        add("351", "PT");
        add("380", "UA");
        add("998", "UZ");
    }

    /**
     * A repeated code replaces the earlier entry in the map.
     */
    private void add(String code, String... countries) {
        CallingCodeInfo info = new CallingCodeInfo();
        info.callingCode = code;
        info.countries.addAll(Arrays.asList(countries));
        codes.put(code, info);
    }

    /** The calling code the number (digits, optionally with a leading +) starts with, or null. */
    public CallingCodeInfo findCallingCodeInfo(String phone) {
        if (phone == null) return null;
        String digits = phone.replaceAll("[^0-9]", "");
        // Tries three, two, then one digit: "+1 555" gives 155 and 15 (both absent), then 1 (US,
        // CA). An input with no digits skips the loop and returns null.
        for (int len = Math.min(3, digits.length()); len > 0; len--) {
            CallingCodeInfo info = codes.get(digits.substring(0, len));
            if (info != null) return info;
        }
        return null;
    }
}
