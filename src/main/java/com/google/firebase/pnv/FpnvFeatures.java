/*
 * Lists the capability names this client can require from the remote service, all at version 1.
 * Four of them are also kept in their own fields so callers can name one feature. allFeatures
 * gathers all six, including the consent-screen and verify-phone-number features that have no
 * field of their own.
 */
package com.google.firebase.pnv;

import com.google.android.gms.common.Feature;

public abstract class FpnvFeatures {
    public static final Feature digitalCredentialPayloadFeature;
    public static final Feature exchangeCredentialResponseFeature;
    public static final Feature[] allFeatures;
    public static final Feature testSessionsFeature;
    public static final Feature verificationSupportInfoFeature;

    static {
        Feature feature = new Feature("fpnv_exchange_credential_response_for_phone_number_api", 1L, true);
        exchangeCredentialResponseFeature = feature;
        Feature feature1 = new Feature("fpnv_get_consent_screen_intent", 1L, true);
        digitalCredentialPayloadFeature = new Feature("fpnv_get_digital_credential_payload_api", 1L, true);

        verificationSupportInfoFeature = new Feature("fpnv_get_verification_support_info", 1L, true);
        testSessionsFeature = new Feature("fpnv_test_sessions", 1L, true);
        // Array order is exchange, consent screen, digital credential payload, verification
        // support info, test sessions, then verify phone number.
        allFeatures = new Feature[]{feature, feature1, digitalCredentialPayloadFeature, verificationSupportInfoFeature, testSessionsFeature, new Feature("fpnv_verify_phone_number", 1L, true)};
    }
}
