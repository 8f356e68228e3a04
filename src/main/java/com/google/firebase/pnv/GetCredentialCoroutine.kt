/*
 * Asks the Android Credential Manager for a credential and settles the given TaskCompletionSource
 * with either a token string or a FirebasePhoneNumberVerificationException carrying a numeric
 * code. Every handled path completes the source once and returns, so callers wait on its task
 * rather than on this function.
 */
package com.google.firebase.pnv

import android.content.Context
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.gms.tasks.TaskCompletionSource
import org.json.JSONException
import org.json.JSONObject

internal suspend fun getCredentialCoroutine(
  firePnv: FirebasePhoneNumberVerificationImpl,
  context: Context,
  getCredentialRequest: GetCredentialRequest,
  tokenTaskCompletionSource: TaskCompletionSource<String>,
) {
  FirebasePhoneNumberVerificationImpl.logger.d("Calling the Android Credential Manager")
  val result: GetCredentialResponse? =
    try {
      // Only GetCredentialException is caught here, and it maps to code 55506, which is also used
      // for a null response and for unrecognised errors.
      firePnv.credentialManager.getCredential(context, getCredentialRequest)
    } catch (e: GetCredentialException) {
      FirebasePhoneNumberVerificationImpl.logger.w("Android Credential Manager failed: ${e.message}")
      tokenTaskCompletionSource.setException(
        FirebasePhoneNumberVerificationException(
          55506,
          "Android Credential Manager failed with exception: ${e.message}",
          e,
        )
      )
      return
    }

  // The response contains a JSON string inside a bundle.
  val credentialManagerResponseString =
    result?.credential?.data?.getString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON")
  // The safe-call chain yields null when the result, credential, bundle or key is missing, so all
  // of those cases land here.
  if (credentialManagerResponseString == null) {
    tokenTaskCompletionSource.setException(
      FirebasePhoneNumberVerificationException(
        55506,
        "Android Credential Manager response is null",
        null,
      )
    )
    return
  }
  FirebasePhoneNumberVerificationImpl.logger.d("Android Credential Manager response received")

  try {
    // Parse the JSON string to extract a token.
    //
    // This is an example of what the CM response looks like:
    //   {
    //     "data":
    //     {
    //       "vp_token":
    //       {
    //         "firebase": [ "<TOKEN-HERE>" ]
    //       }
    //     }
    //   }
    val credentialManagerResponse = JSONObject(credentialManagerResponseString)
    // An error field takes precedence over data, and a non-string error value is thrown as a
    // JSONException so that the catch below reports it with 55502.
    if (credentialManagerResponse.has("error")) {
      val errorValue = credentialManagerResponse.get("error")
      if (errorValue !is String) {
        throw JSONException("error field is not a String")
      }
      val errorDescription = credentialManagerResponse.optString("error_description", "")
      FirebasePhoneNumberVerificationImpl.logger.w(
        "Android Credential Manager returned error: $errorValue ($errorDescription)"
      )

      // DISABLE_PNV_3P_API gives 55505 and the two subscription or carrier descriptions give
      // 55501, while anything else, including an absent description defaulted by optString, gives
      // 55506.
      tokenTaskCompletionSource.setException(
        when (errorDescription) {
          "DISABLE_PNV_3P_API" ->
            FirebasePhoneNumberVerificationException(
              55505,
              "Android Credential Manager returned error: $errorValue ($errorDescription)",
              null,
            )
          "NO_SUBSCRIPTION_INFO",
          "NO_SUPPORTED_CARRIER_CONFIG" ->
            FirebasePhoneNumberVerificationException(
              55501,
              "Android Credential Manager returned error: $errorValue ($errorDescription)",
              null,
            )
          else ->
            FirebasePhoneNumberVerificationException(
              55506,
              "Android Credential Manager returned error: $errorValue ($errorDescription)",
              null,
            )
        }
      )
      return
    }

    // Each get call throws JSONException on a missing key or a wrong type, and getString(0) throws
    // on an empty array, so any other shape becomes 55502. Only the first array element is used.
    val data = credentialManagerResponse.getJSONObject("data")
    val vpToken = data.getJSONObject("vp_token")
    val firebaseArray = vpToken.getJSONArray("firebase")
    val token = firebaseArray.getString(0)

    tokenTaskCompletionSource.setResult(token)
  } catch (e: JSONException) {
    FirebasePhoneNumberVerificationImpl.logger.e("Failed to parse Credential Manager response", e)
    tokenTaskCompletionSource.setException(
      FirebasePhoneNumberVerificationException(
        55502,
        "Failed to parse Credential Manager response: ${e.message}",
        e,
      )
    )
  }
}
