package com.google.firebase.pnv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FirebasePhoneNumberVerificationTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId("1:100:android:abc")
                .setApiKey("key-1")
                .setProjectId("demo")
                .build());
    }

    @After
    public void tearDown() {
        FirebaseApp.clearInstancesForTest();
    }

    static <T> Task<T> await(Task<T> task) {
        long end = System.currentTimeMillis() + 5000;
        while (!task.isComplete() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException ignored) {
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("task did not complete", task.isComplete());
        return task;
    }

    static int errorCode(Task<?> task) {
        return ((FirebasePhoneNumberVerificationException) task.getException()).getErrorCode();
    }

    static String jwt(String claims) {
        String payload = Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return "x." + payload + ".y";
    }

    @Test
    public void registrarGivesOneInstancePerApp() throws Exception {
        FirebasePhoneNumberVerification pnv = FirebasePhoneNumberVerification.getInstance();
        assertSame(pnv, FirebasePhoneNumberVerification.getInstance(FirebaseApp.getInstance()));
    }

    @Test
    public void testSessionAnswersSupportForItsSlotOnly() throws Exception {
        FirebasePhoneNumberVerification pnv = FirebasePhoneNumberVerification.getInstance();
        pnv.enableTestSession("t1");

        List<VerificationSupportResult> all = await(pnv.getVerificationSupportInfo()).getResult();
        assertEquals(Collections.singletonList(new VerificationSupportResult(0, "TestCarrier", 1)), all);
        assertTrue(all.get(0).isSupported());
        assertEquals(Collections.emptyList(), await(pnv.getVerificationSupportInfo(1)).getResult());
    }

    @Test
    public void secondTestSessionIsRejected() throws Exception {
        FirebasePhoneNumberVerification pnv = FirebasePhoneNumberVerification.getInstance();
        pnv.enableTestSession("t1");
        FirebasePhoneNumberVerificationException e = assertThrows(FirebasePhoneNumberVerificationException.class, () -> pnv.enableTestSession("t2"));
        assertEquals(FirebasePnvStatusCodes.TEST_SESSION_ALREADY_ENABLED, e.getErrorCode());
    }

    @Test
    public void emptyTestNumberIdIsRejected() throws Exception {
        FirebasePhoneNumberVerification pnv = FirebasePhoneNumberVerification.getInstance();
        FirebasePhoneNumberVerificationException e = assertThrows(FirebasePhoneNumberVerificationException.class, () -> pnv.enableTestSession(""));
        assertEquals(FirebasePnvStatusCodes.INVALID_TEST_NUMBER_ID, e.getErrorCode());
    }

    @Test
    public void onlySimSlotZeroOrOneIsAccepted() throws Exception {
        FirebasePhoneNumberVerification pnv = FirebasePhoneNumberVerification.getInstance();
        assertThrows(IllegalArgumentException.class, () -> pnv.getVerificationSupportInfo(2));
    }

    @Test
    public void emptyCredentialResponseIsRejectedBeforeTheService() throws Exception {
        FirebasePhoneNumberVerification pnv = FirebasePhoneNumberVerification.getInstance();
        assertThrows(IllegalArgumentException.class, () -> pnv.exchangeCredentialResponseForPhoneNumber(""));
    }

    @Test
    public void verificationNeedsAnActivity() throws Exception {
        Task<VerifiedPhoneNumberTokenResult> task = FirebasePhoneNumberVerification.getInstance().getVerifiedPhoneNumber(context);
        assertEquals(FirebasePnvStatusCodes.ACTIVITY_CONTEXT_REQUIRED, errorCode(await(task)));
    }

    @Test
    public void tokenResultReadsTheClaims() throws Exception {
        VerifiedPhoneNumberTokenResult result = new VerifiedPhoneNumberTokenResult(jwt("{\"sub\":\"+15550001\",\"nonce\":\"n\",\"iat\":1,\"exp\":2}"));
        assertEquals("+15550001", result.getPhoneNumber());
        assertEquals("n", result.getNonce());
        assertEquals(2L, result.getExpirationTimestamp());
    }

    @Test
    public void malformedTokensFailAsInvalidResponse() throws Exception {
        for (String token : new String[]{"a.b", "", "x.%%%.y"}) {
            FirebasePhoneNumberVerificationException e = assertThrows(FirebasePhoneNumberVerificationException.class, () -> new VerifiedPhoneNumberTokenResult(token));
            assertEquals(FirebasePnvStatusCodes.INVALID_DIGITAL_CREDENTIAL_RESPONSE, e.getErrorCode());
        }
    }
}
