package org.telegram.PhoneFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * One international calling code and the countries (ISO 3166 codes) that use it.
 */
public class CallingCodeInfo {
    public String callingCode;
    public List<String> countries = new ArrayList<>();
}
