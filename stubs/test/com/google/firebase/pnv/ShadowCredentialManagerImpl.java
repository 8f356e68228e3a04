package com.google.firebase.pnv;

/*
 * Stand-in for the system Credential Manager and the carrier's wallet behind it (no credential
 * provider on this machine): for a digital-credential request it answers as the wallet would,
 * with one presentation "nonce|slot" under the requested credential id, for the SIM slot that id
 * names; anything else fails as "no credential".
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
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

@Implements(value = CredentialManagerImpl.class, isInAndroidSdk = false)
public class ShadowCredentialManagerImpl {
    @Implementation
    protected void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal, Executor executor,
                                      CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        for (CredentialOption option : request.getCredentialOptions()) {
            if (option instanceof GetDigitalCredentialOption) {
                try {
                    JSONObject data = new JSONObject(((GetDigitalCredentialOption) option).getRequestJson())
                            .getJSONArray("requests").getJSONObject(0).getJSONObject("data");
                    String id = data.getJSONObject("dcql_query").getJSONArray("credentials").getJSONObject(0).getString("id");
                    String presentation = data.getString("nonce") + "|" + id.substring(id.lastIndexOf('-') + 1);
                    JSONObject response = new JSONObject().put("protocol", "openid4vp-v1-unsigned")
                            .put("data", new JSONObject().put("vp_token", new JSONObject().put(id, new JSONArray().put(presentation))));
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
