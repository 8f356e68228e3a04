/*
 * Example: the phone-number-verification SDK (com.google.firebase.pnv) as an app calls it. Starts
 * LaunchActivity under Robolectric (Firebase from the app's resources, Play services from
 * stubs/pnv.json), then calls the SDK's public calls and prints each result; the wallet stand-in's
 * states (ShadowCredentialManagerImpl) show a cancelled picker and the wallet's errors.
 * Run: mvn -q test -Dtest=PnvExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package org.telegram.ui;

import static org.telegram.messenger.MainLooperWait.waitFor;

import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.DigitalCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetDigitalCredentialOption;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.pnv.FirebasePhoneNumberVerification;
import com.google.firebase.pnv.FirebasePhoneNumberVerificationException;
import com.google.firebase.pnv.PlayServicesStandIn;
import com.google.firebase.pnv.ShadowCredentialManagerImpl;
import com.google.firebase.pnv.VerificationSupportResult;
import com.google.firebase.pnv.VerifiedPhoneNumberTokenResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PnvExample {

    @Test
    public void run() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        FirebasePhoneNumberVerification pnv = FirebasePhoneNumberVerification.getInstance();
        System.out.println("one instance per app: " + (pnv == FirebasePhoneNumberVerification.getInstance(FirebaseApp.getInstance())));

        for (int slot : new int[]{0, 1, 2}) {
            try {
                for (VerificationSupportResult r : await(pnv.getVerificationSupportInfo(slot)).getResult()) {
                    System.out.println("support for slot " + slot + ": (" + r.getSimSlot() + ", " + r.getCarrierId() + ", " + (r.isSupported() ? "supported" : "not supported, reason " + r.getReason()) + ")");
                }
            } catch (IllegalArgumentException e) {
                System.out.println("support for slot " + slot + ": refused: " + e.getMessage());
            }
        }

        show("verify", pnv.getVerifiedPhoneNumber(activity));

        // A caller running Credential Manager itself: the payload for its nonce, then the exchange.
        String payload = await(pnv.getDigitalCredentialPayload("example-nonce")).getResult();
        System.out.println("payload for example-nonce: " + payload);
        String request = "{\"requests\":[{\"protocol\":\"openid4vp-v1-unsigned\",\"data\":{\"response_type\":\"vp_token\",\"response_mode\":\"dc_api\",\"nonce\":\"example-nonce\",\"dcql_query\":{\"credentials\":[" + payload + "]}}}]}";
        String[] response = new String[1];
        CredentialManager.create(activity).getCredentialAsync(activity, new GetCredentialRequest.Builder().addCredentialOption(new GetDigitalCredentialOption(request)).build(),
                null, Runnable::run, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        response[0] = ((DigitalCredential) result.getCredential()).getCredentialJson();
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        response[0] = "";
                    }
                });
        System.out.println("wallet response: " + response[0]);
        show("exchange", pnv.exchangeCredentialResponseForPhoneNumber(response[0]));
        try {
            pnv.exchangeCredentialResponseForPhoneNumber("");
        } catch (IllegalArgumentException e) {
            System.out.println("exchange of an empty response: refused: " + e.getMessage());
        }
        try {
            new VerifiedPhoneNumberTokenResult("not-a-token");
        } catch (Exception e) {
            System.out.println("token \"not-a-token\": error " + ((FirebasePhoneNumberVerificationException) e).getErrorCode());
        }

        ShadowCredentialManagerImpl.pickerCancelled = true;
        show("verify, picker cancelled", pnv.getVerifiedPhoneNumber(activity));
        ShadowCredentialManagerImpl.pickerCancelled = false;
        for (String error : new String[]{"DISABLE_PNV_3P_API", "NO_SUBSCRIPTION_INFO", "SERVER_ERROR"}) {
            ShadowCredentialManagerImpl.walletError = error;
            show("verify, wallet error " + error, pnv.getVerifiedPhoneNumber(activity));
        }
        ShadowCredentialManagerImpl.walletError = null;

        for (String id : new String[]{"", "test-42", "test-43"}) {
            try {
                pnv.enableTestSession(id);
                show("enableTestSession(\"" + id + "\"), then verify", pnv.getVerifiedPhoneNumber(activity));
            } catch (FirebasePhoneNumberVerificationException e) {
                System.out.println("enableTestSession(\"" + id + "\"): error " + e.getErrorCode() + ": " + e.getMessage());
            }
        }
    }

    private static <T> Task<T> await(Task<T> task) throws InterruptedException {
        waitFor(task::isComplete);
        return task;
    }

    private static void show(String what, Task<VerifiedPhoneNumberTokenResult> task) throws InterruptedException {
        await(task);
        if (task.isSuccessful()) {
            VerifiedPhoneNumberTokenResult r = task.getResult();
            System.out.println(what + ": " + r.getPhoneNumber() + ", nonce " + r.getNonce() + " (request's nonce " + PlayServicesStandIn.INSTANCE.lastNonce
                    + "), issued " + r.getIssuedAtTimestamp() + ", expires " + r.getExpirationTimestamp());
        } else if (task.getException() instanceof FirebasePhoneNumberVerificationException) {
            System.out.println(what + ": error " + ((FirebasePhoneNumberVerificationException) task.getException()).getErrorCode() + ": " + task.getException().getMessage());
        } else {
            System.out.println(what + ": " + (task.isComplete() ? task.getException() : "no answer"));
        }
    }
}
