package com.google.firebase.pnv;

import static com.google.firebase.pnv.FirebasePhoneNumberVerificationTest.await;
import static com.google.firebase.pnv.FirebasePhoneNumberVerificationTest.errorCode;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        instrumentedPackages = {"com.google.android.gms.common.GoogleApiAvailabilityLight", "androidx.credentials.CredentialManagerImpl"},
        shadows = {ShadowGoogleApiAvailabilityLight.class, ShadowCredentialManagerImpl.class})
public class PlayServicesFlowTest {
    private PlayServicesStandIn playServices;
    private FirebasePhoneNumberVerification pnv;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                .setApplicationId("1:100:android:abc")
                .setApiKey("key-1")
                .setProjectId("demo")
                .build());
        playServices = PlayServicesStandIn.install(app, 17895000)
                .addSim(new PlayServicesStandIn.Sim(0, "carrier-a", "+15550001"))
                .supportCarrier("carrier-a");
        pnv = FirebasePhoneNumberVerification.getInstance();
    }

    @After
    public void tearDown() {
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void supportInfoComesFromTheServicePerSlot() {
        List<VerificationSupportResult> results = await(pnv.getVerificationSupportInfo()).getResult();
        assertEquals(Arrays.asList(
                new VerificationSupportResult(0, "carrier-a", VerificationSupportStatus.CAPABLE),
                new VerificationSupportResult(1, "", VerificationSupportStatus.INCAPABLE_DUE_TO_SIM_STATE)), results);
    }

    @Test
    public void payloadIsTheCarrierCredentialEntry() throws Exception {
        JSONObject payload = new JSONObject(await(pnv.getDigitalCredentialPayload("n1")).getResult());
        assertEquals("pnv-0", payload.getString("id"));
        assertEquals("1:100:android:abc", payload.getJSONObject("meta").getString("app"));
    }

    @Test
    public void exchangeTurnsTheWalletResponseIntoTheVerifiedNumber() {
        await(pnv.getDigitalCredentialPayload("n2"));
        VerifiedPhoneNumberTokenResult result = await(pnv.exchangeCredentialResponseForPhoneNumber(
                "{\"data\":{\"vp_token\":{\"pnv-0\":[\"n2|0\"]}}}")).getResult();
        assertEquals("+15550001", result.getPhoneNumber());
        assertEquals("n2", result.getNonce());
    }

    @Test
    public void verifiedPhoneNumberFlowRunsPayloadCredentialAndExchange() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Task<VerifiedPhoneNumberTokenResult> task = await(pnv.getVerifiedPhoneNumber(activity));
        assertEquals("+15550001", task.getResult().getPhoneNumber());
        assertEquals(Arrays.asList(4, 5), playServices.transactions);
    }

    @Test
    public void responseForANonceNeverIssuedIsRejected() {
        Task<VerifiedPhoneNumberTokenResult> task = await(pnv.exchangeCredentialResponseForPhoneNumber(
                "{\"data\":{\"vp_token\":{\"pnv-0\":[\"other|0\"]}}}"));
        assertEquals(FirebasePnvStatusCodes.INVALID_DIGITAL_CREDENTIAL_RESPONSE, errorCode(task));
    }

    @Test
    public void unsupportedCarrierFailsThePayloadWithTheServiceCode() {
        playServices.supportedCarriers.clear();
        assertEquals(FirebasePnvStatusCodes.CARRIER_NOT_SUPPORTED, errorCode(await(pnv.getDigitalCredentialPayload("n3"))));
    }

    @Test
    public void testNumberRejectedByTheServiceIsAnInvalidTestNumber() throws Exception {
        pnv.enableTestSession("unknown-id");
        assertEquals(FirebasePnvStatusCodes.INVALID_TEST_NUMBER_ID, errorCode(await(pnv.getDigitalCredentialPayload("n4"))));
    }
}
