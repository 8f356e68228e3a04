package com.google.firebase.pnv;

/*
 * Stand-in for the system Credential Manager and the carrier's wallet behind it (no credential
 * provider on this machine): for a digital-credential request it answers as the wallet would,
 * with one presentation "nonce|line" under the requested credential id, for the line (SIM slot or
 * test number) that the request's entry names; anything else fails as "no credential". Its states:
 * pickerCancelled (the user closes the picker) and walletError (the wallet answers that OpenID4VP
 * error with this error_description); both are cleared after each run.
 */

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialManagerImpl;
import androidx.credentials.CredentialOption;
import androidx.credentials.DigitalCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetDigitalCredentialOption;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.concurrent.Executor;

@Implements(value = CredentialManagerImpl.class, isInAndroidSdk = false)
public class ShadowCredentialManagerImpl {
    public static boolean pickerCancelled;
    public static String walletError;

    @Resetter
    public static void reset() {
        pickerCancelled = false;
        walletError = null;
    }

    @Implementation
    protected void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal, Executor executor,
                                      CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        if (pickerCancelled) {
            executor.execute(() -> callback.onError(new GetCredentialCancellationException("The user closed the picker")));
            return;
        }
        for (CredentialOption option : request.getCredentialOptions()) {
            if (option instanceof GetDigitalCredentialOption) {
                try {
                    JSONObject data = new JSONObject(((GetDigitalCredentialOption) option).getRequestJson())
                            .getJSONArray("requests").getJSONObject(0).getJSONObject("data");
                    JSONObject entry = data.getJSONObject("dcql_query").getJSONArray("credentials").getJSONObject(0);
                    String presentation = data.getString("nonce") + "|" + entry.getJSONObject("meta").getString("line");
                    JSONObject response = new JSONObject().put("protocol", "openid4vp-v1-unsigned");
                    if (walletError != null) {
                        response.put("error", "access_denied").put("error_description", walletError);
                    } else {
                        response.put("data", new JSONObject().put("vp_token", new JSONObject().put(entry.getString("id"), new JSONArray().put(presentation))));
                    }
                    GetCredentialResponse result = new GetCredentialResponse(new DigitalCredential(response.toString()));
                    executor.execute(() -> callback.onResult(result));
                    return;
                } catch (JSONException e) {
                    break;
                }
            }
        }
        executor.execute(() -> callback.onError(new NoCredentialException("No digital credential for this request")));
    }
}
