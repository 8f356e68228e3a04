/*
 * Robolectric tests of FirebasePhoneNumberVerification through the default app. They cover
 * verifying a number from an activity, and building a digital-credential payload for a nonce, then
 * exchanging a wallet response for the number. They also cover per-slot support reports and test
 * sessions. Each test starts LaunchActivity afresh, then sets public fields on
 * PlayServicesStandIn.INSTANCE or ShadowCredentialManagerImpl to choose the outcome. Failures are
 * checked by the error code on the task's exception, while misuse such as an empty response, a bad
 * slot or an empty test id throws at the call itself.
 */
package com.google.firebase.pnv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.telegram.messenger.MainLooperWait.waitFor;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.ui.LaunchActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The SDK as the app reaches it: LaunchActivity started, Play services from stubs/pnv.json. */
@RunWith(RobolectricTestRunner.class)
public class FirebasePhoneNumberVerificationTest {
    private Activity activity;
    private PlayServicesStandIn playServices;
    private FirebasePhoneNumberVerification pnv;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        playServices = PlayServicesStandIn.INSTANCE;
        pnv = FirebasePhoneNumberVerification.getInstance();
    }

    /**
     * Asserts that waitFor gave a non-null result once the task completed, then returns the same
     * task so callers can chain getResult or errorCode.
     */
    static <T> Task<T> await(Task<T> task) throws InterruptedException {
        assertTrue("task did not complete", waitFor(task::isComplete) != null);
        return task;
    }

    static int errorCode(Task<?> task) {
        // Suits only failed tasks: a successful task has no exception to read, and a failure of
        // another type breaks the cast.
        return ((FirebasePhoneNumberVerificationException) task.getException()).getErrorCode();
    }

    @Test
    public void registrarGivesOneInstancePerApp() {
        // getInstance() with no app must give the same object as getInstance for the default
        // FirebaseApp.
        assertSame(pnv, FirebasePhoneNumberVerification.getInstance(FirebaseApp.getInstance()));
    }

    @Test
    public void verifyingGivesTheSimNumberForTheRequestNonce() throws Exception {
        VerifiedPhoneNumberTokenResult result = await(pnv.getVerifiedPhoneNumber(activity)).getResult();
        assertEquals("+15550001", result.getPhoneNumber());
        // The token must carry the nonce the service last saw, and its issued and expiry times
        // must be 3600 apart.
        assertEquals(playServices.lastNonce, result.getNonce());
        assertEquals(3600, result.getExpirationTimestamp() - result.getIssuedAtTimestamp());
    }

    @Test
    public void verificationNeedsAnActivity() throws Exception {
        // An application context, as opposed to an activity, fails the task with
        // ACTIVITY_CONTEXT_REQUIRED and does not throw.
        Task<VerifiedPhoneNumberTokenResult> task = pnv.getVerifiedPhoneNumber(activity.getApplicationContext());
        assertEquals(FirebasePnvStatusCodes.ACTIVITY_CONTEXT_REQUIRED, errorCode(await(task)));
    }

    @Test
    public void credentialManagerFailuresGetTheirCodes() throws Exception {
        ShadowCredentialManagerImpl.pickerCancelled = true;
        assertEquals(FirebasePnvStatusCodes.CREDENTIAL_MANAGER_ERROR, errorCode(await(pnv.getVerifiedPhoneNumber(activity))));
        // The cancel flag is cleared before the loop, so each later failure comes from the wallet
        // error alone.
        ShadowCredentialManagerImpl.pickerCancelled = false;
        String[] errors = {"DISABLE_PNV_3P_API", "NO_SUBSCRIPTION_INFO", "NO_SUPPORTED_CARRIER_CONFIG", "SERVER_ERROR"};
        // Codes pair with the errors by index, and two different errors share 55501. The assertion
        // message is the error name, so a failure shows which one broke.
        int[] codes = {55505, 55501, 55501, 55506};
        for (int i = 0; i < errors.length; i++) {
            ShadowCredentialManagerImpl.walletError = errors[i];
            assertEquals(errors[i], codes[i], errorCode(await(pnv.getVerifiedPhoneNumber(activity))));
        }
    }

    @Test
    public void exchangeTurnsTheWalletResponseIntoTheVerifiedNumber() throws Exception {
        // This payload request issues nonce n2, and the response below names that nonce, which is
        // what lets the exchange succeed; compare the next test.
        await(pnv.getDigitalCredentialPayload("n2"));
        VerifiedPhoneNumberTokenResult result = await(pnv.exchangeCredentialResponseForPhoneNumber(
                "{\"data\":{\"vp_token\":{\"firebase\":[\"n2|0\"]}}}")).getResult();
        assertEquals("+15550001", result.getPhoneNumber());
        // An empty response throws IllegalArgumentException from the call itself; it does not come
        // back as a failed task.
        assertThrows(IllegalArgumentException.class, () -> pnv.exchangeCredentialResponseForPhoneNumber(""));
    }

    @Test
    public void responseForANonceNeverIssuedIsRejected() throws Exception {
        // The nonce "other" was never issued by a payload request, so the response is refused with
        // the invalid-response code.
        Task<VerifiedPhoneNumberTokenResult> task = await(pnv.exchangeCredentialResponseForPhoneNumber("other|0"));
        assertEquals(FirebasePnvStatusCodes.INVALID_DIGITAL_CREDENTIAL_RESPONSE, errorCode(task));
    }

    @Test
    public void malformedTokenFromTheServiceFailsAsInvalidResponse() throws Exception {
        // With truncated tokens from the service, the failure carries the same invalid-response
        // code as a bad wallet response.
        playServices.truncateTokens = true;
        assertEquals(FirebasePnvStatusCodes.INVALID_DIGITAL_CREDENTIAL_RESPONSE, errorCode(await(pnv.getVerifiedPhoneNumber(activity))));
    }

    @Test
    public void malformedTokensFailAsInvalidResponse() {
        // Each of these tokens makes the constructor itself throw with the invalid-response code.
        for (String token : new String[]{"a.b", "", "x.%%%.y"}) {
            FirebasePhoneNumberVerificationException e = assertThrows(FirebasePhoneNumberVerificationException.class, () -> new VerifiedPhoneNumberTokenResult(token));
            assertEquals(FirebasePnvStatusCodes.INVALID_DIGITAL_CREDENTIAL_RESPONSE, e.getErrorCode());
        }
    }

    @Test
    public void payloadIsTheCarrierCredentialEntry() throws Exception {
        JSONObject payload = new JSONObject(await(pnv.getDigitalCredentialPayload("n1")).getResult());
        assertEquals("firebase", payload.getString("id"));
        // meta.app must equal the default app's application id.
        assertEquals(FirebaseApp.getInstance().getOptions().getApplicationId(), payload.getJSONObject("meta").getString("app"));
    }

    @Test
    public void unsupportedCarrierFailsThePayloadWithTheServiceCode() throws Exception {
        // With no supported carriers left, the payload request fails with the service's
        // CARRIER_NOT_SUPPORTED code.
        playServices.supportedCarriers.clear();
        assertEquals(FirebasePnvStatusCodes.CARRIER_NOT_SUPPORTED, errorCode(await(pnv.getDigitalCredentialPayload("n3"))));
    }

    @Test
    public void supportInfoComesFromTheServicePerSlot() throws Exception {
        List<VerificationSupportResult> results = await(pnv.getVerificationSupportInfo()).getResult();
        // Order and content both count, slot 0 then slot 1, compared through
        // VerificationSupportResult equality. Slot 2 throws at the call.
        assertEquals(Arrays.asList(
                new VerificationSupportResult(0, "carrier-a", VerificationSupportStatus.CAPABLE),
                new VerificationSupportResult(1, "carrier-b", VerificationSupportStatus.INCAPABLE_DUE_TO_CARRIER_UNSUPPORTED)), results);
        assertThrows(IllegalArgumentException.class, () -> pnv.getVerificationSupportInfo(2));
    }

    @Test
    public void testSessionVerifiesItsTestNumber() throws Exception {
        pnv.enableTestSession("test-42");
        // Test id test-42 yields +15550042, and a second enable in the same session throws at
        // once.
        assertEquals("+15550042", await(pnv.getVerifiedPhoneNumber(activity)).getResult().getPhoneNumber());
        FirebasePhoneNumberVerificationException e = assertThrows(FirebasePhoneNumberVerificationException.class, () -> pnv.enableTestSession("t2"));
        assertEquals(FirebasePnvStatusCodes.TEST_SESSION_ALREADY_ENABLED, e.getErrorCode());
    }

    @Test
    public void testSessionAnswersSupportForItsSlotOnly() throws Exception {
        pnv.enableTestSession("test-42");
        // Under a test session only slot 0 answers, with TestCarrier and status 1, and slot 1
        // gives an empty list.
        assertEquals(Collections.singletonList(new VerificationSupportResult(0, "TestCarrier", 1)), await(pnv.getVerificationSupportInfo()).getResult());
        assertEquals(Collections.emptyList(), await(pnv.getVerificationSupportInfo(1)).getResult());
    }

    @Test
    public void emptyTestNumberIdIsRejected() {
        FirebasePhoneNumberVerificationException e = assertThrows(FirebasePhoneNumberVerificationException.class, () -> pnv.enableTestSession(""));
        assertEquals(FirebasePnvStatusCodes.INVALID_TEST_NUMBER_ID, e.getErrorCode());
    }

    @Test
    public void testNumberRejectedByTheServiceIsAnInvalidTestNumber() throws Exception {
        // An unknown id passes enableTestSession and fails only at the payload request, unlike the
        // empty id, which is refused at once.
        pnv.enableTestSession("unknown-id");
        assertEquals(FirebasePnvStatusCodes.INVALID_TEST_NUMBER_ID, errorCode(await(pnv.getDigitalCredentialPayload("n4"))));
    }
}
