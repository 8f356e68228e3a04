/*
 * Implements phone number verification on top of an internal service client and Credential
 * Manager. The full flow fetches a payload for a random nonce, wraps it in an OpenID4VP digital
 * credential request, asks Credential Manager for the credential from a coroutine, and exchanges
 * the response string with the service for a PhoneVerificationResult. Support queries go to the
 * service unless test sessions exist, in which case results are built locally. Service failures
 * pass through mapTaskResult, which turns them into FirebasePhoneNumberVerificationException with
 * a status code. enableTestSession fills the shared TestSessionManager that payload requests and
 * support queries both read.
 */
package com.google.firebase.pnv

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.credentials.CredentialManager
import androidx.credentials.DigitalCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetDigitalCredentialOption
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.logging.Logger
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class FirebasePhoneNumberVerificationImpl internal constructor(
    private val context: Context,
    private val fpnvClient: InternalFpnvClient,
    internal val credentialManager: CredentialManager,
    private val testSessionManager: TestSessionManager,
    private val appId: String,
    private val apiKey: String
) : FirebasePhoneNumberVerification {

    /**
     * MainScope runs launched coroutines on the main dispatcher under a SupervisorJob, so one
     * failed launch does not cancel later ones.
     */
    private val scope = MainScope()

    override fun getVerificationSupportInfo(): Task<List<VerificationSupportResult>> {
        logger.d("Getting Verification Support Info for all SIM slots")
        // Both permitted slots are requested at once; the single-slot overload accepts only these
        // same two values.
        val activeSlots = listOf(0, 1)
        return fetchVerificationSupport(VerificationSupportRequest(activeSlots))
    }

    override fun getVerificationSupportInfo(simSlot: Int): Task<List<VerificationSupportResult>> {
        logger.d("Getting Verification Support Info for SIM slot: $simSlot")
        listOf(0, 1).also {
            // Any other slot, for example 2, makes require throw IllegalArgumentException at once,
            // before any Task exists.
            require(simSlot in it) { "Only sim slot 0 or 1 are permitted" }
        }

        val activeSlots = listOf(simSlot)
        return fetchVerificationSupport(VerificationSupportRequest(activeSlots))
    }

    override fun getVerifiedPhoneNumber(): Task<PhoneVerificationResult> {
        return getVerifiedPhoneNumber(context)
    }

    override fun getVerifiedPhoneNumber(context: Context): Task<PhoneVerificationResult> {
        // Walks the ContextWrapper chain until an Activity turns up; for example, a wrapper around
        // an Activity yields that Activity, while a plain non-wrapper context ends the sequence
        // with no match.
        val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>()
            .firstOrNull()

        // A missing Activity is reported as a failed Task with code 55509 rather than as a thrown
        // exception.
        if (activity == null) {
            val exception =
                FirebasePhoneNumberVerificationException(
                    55509,
                    FirebasePnvStatusCodes.getMessage(55509),
                    null
                )

            return Tasks.forException(exception)
        }

        logger.d("Invoking the Firebase Phone Number Verification flow")
        return buildDigitalCredentialRequest()
            .continueWithTask { task ->
                val request = task.result
                // getCredentialCoroutine maps Credential Manager failures and wallet errors to
                // FirebasePhoneNumberVerificationException (55501, 55505, 55506).
                val tcs = TaskCompletionSource<String>()
                // The TaskCompletionSource bridges the coroutine back into the Task chain: the
                // continuation below waits until getCredentialCoroutine sets a result or an
                // exception on tcs.
                scope.launch {
                    getCredentialCoroutine(this@FirebasePhoneNumberVerificationImpl, context, request, tcs)
                }
                tcs.task.continueWithTask { responseTask ->
                    val responseValue = responseTask.result
                    // If tcs failed, reading result throws, which fails this continuation with
                    // that error and skips the exchange. The listeners only log, and the exchange
                    // Task itself is returned.
                    exchangeCredentialResponseForPhoneNumber(responseValue)
                        .addOnCompleteListener { task -> logger.d("Phone Number Verification completed with task: $task")
                        }.addOnFailureListener { exception ->
                            logger.d(
                                "Phone Number Verification failed with exception: $exception"
                            )
                        }
                }
            }
    }

    override fun exchangeCredentialResponseForPhoneNumber(
        dcApiResponse: String,
    ): Task<PhoneVerificationResult> {
        logger.d("Exchanging the Credential Manager Response")

        FpnvPreconditions.checkArgument(appId.isNotEmpty(), "appId must not be empty")
        FpnvPreconditions.checkArgument(apiKey.isNotEmpty(), "apiKey must not be empty")
        FpnvPreconditions.checkArgument(dcApiResponse.isNotEmpty(), "dcApiResponse must not be empty")

        return fpnvClient.exchangeCredentialResponseForPhoneNumber(
            DcApiResponseParcel(appId, apiKey, dcApiResponse)
        ).continueWithTask {
            // A successful result is converted by PhoneVerificationResultMapper; a failure without
            // an ApiException status gets 55502.
            mapTaskResult(
                task = it,
                mapper = PhoneVerificationResultMapper,
                failureLogMessage = "Failed to exchange the Credential Manager Response for" +
                    " a phone number",
                defaultStatusCode = 55502,
            )
        }
    }

    override fun getDigitalCredentialPayload(nonce: String): Task<String> {
        logger.d("Fetching the DigitalCredentials Firebase PNV Payload")
        val privacyPolicyUrl = listOf<String>().firstOrNull().orEmpty()

        FpnvPreconditions.checkArgument(appId.isNotEmpty(), "appId must not be empty")
        FpnvPreconditions.checkArgument(apiKey.isNotEmpty(), "apiKey must not be empty")
        FpnvPreconditions.checkArgument(nonce.isNotEmpty(), "nonce must not be empty")

        // toList copies the current sessions, so an enableTestSession call made later does not
        // alter a request that is already built; outside test mode the list is empty.
        return fpnvClient.getDigitalCredentialPayload(
            DigitalCredentialPayloadRequest(
                appId, apiKey, nonce, privacyPolicyUrl,
                testNumberIds = testSessionManager.sessions.toList()
            )
        ).continueWithTask { mapTaskResult(
            task = it,
            mapper = TokenExtractor.INSTANCE,
            failureLogMessage = "Failed to fetch the DigitalCredentials" +
                " Firebase PNV Payload",
            defaultStatusCode = 55504,
        ) }
    }

    private fun fetchVerificationSupport(
        request: VerificationSupportRequest
    ): Task<List<VerificationSupportResult>> {
        // When any test session is present, support info is built locally and the service is never
        // called.
        if (testSessionManager.sessions.isNotEmpty()) {
            // In test mode every test number stands for the SIM slot at its index.
            val simSlots = request.simSlots
            val testNumberIds = testSessionManager.sessions
            if (testNumberIds.isEmpty()) {
                throw FirebasePhoneNumberVerificationException(
                    55505,
                    "Firebase PNV SDK is not in test mode.",
                    null
                )
            }
            // Example: sessions ["a"] with requested slots [0, 1] give one result for slot 0 with
            // carrier TestCarrier, while the single-slot request [1] gives an empty list.
            val results = testNumberIds.indices
                .filter { simSlots.contains(it) }
                .map { VerificationSupportResult(it, "TestCarrier", 1) }
            return Tasks.forResult(results)
        }

        // Failures here default to 55501 unless the service reports an ApiException status code.
        return fpnvClient.getVerificationSupportInfo(request).continueWithTask {
            mapTaskResult(
                task = it,
                mapper = SupportInfoMapper,
                failureLogMessage = "Failed to fetch the Verification Support Info",
                defaultStatusCode = 55501,
            )
        }
    }

    private fun buildDigitalCredentialRequest(): Task<GetCredentialRequest> {
        // The same random nonce goes into the payload request and into the OpenID4VP request data,
        // which ties both to one flow.
        val nonce = UUID.randomUUID().toString()
        logger.d("Building the DigitalCredentialRequest with nonce: $nonce")

        // The service's payload string becomes the only entry of dcql_query.credentials. A failed
        // payload Task or a string that is not a JSON object throws here, and continueWithTask
        // turns that into a failed Task.
        return getDigitalCredentialPayload(nonce)
            .continueWithTask { task ->
                val requestJson =
                    JSONObject(task.result).let { payload ->
                        JSONObject()
                            .put(
                                "requests",
                                JSONArray()
                                    .put(
                                        JSONObject()
                                            .put("protocol", "openid4vp-v1-unsigned")
                                            .put(
                                                "data",
                                                JSONObject()
                                                    .put("response_type", "vp_token")
                                                    .put("response_mode", "dc_api")
                                                    .put("nonce", nonce)
                                                    .put(
                                                        "dcql_query",
                                                        JSONObject()
                                                            .put(
                                                                "credentials",
                                                                JSONArray()
                                                                    .put(payload)
                                                            ),
                                                    ),
                                            )
                                    ),
                            )
                    }

                // The whole request object, shaped as requests[0] holding protocol and data with
                // response_type, response_mode, nonce and dcql_query, is passed to
                // GetDigitalCredentialOption as a JSON string.
                Tasks.forResult(
                    GetCredentialRequest.Builder()
                        .addCredentialOption(GetDigitalCredentialOption(requestJson.toString()))
                        .build()
                )
            }
    }

    @Throws(FirebasePhoneNumberVerificationException::class)
    override fun enableTestSession(testNumberId: String) {
        testSessionManager.apply {
            // Holding the TestSessionManager lock makes the empty check and the assignment of
            // sessions one step, so two concurrent calls to this method cannot both enter test
            // mode.
            synchronized(this) {
                val existingSessions = sessions

                // Test mode can be entered only once: any existing session fails with 55508, so a
                // second call reports 1 SIM(s).
                existingSessions.isEmpty().also { allEmpty ->
                    if (!allEmpty) {
                        throw FirebasePhoneNumberVerificationException(
                            55508,
                            "Firebase PNV SDK is already in test mode with" +
                                " ${sessions.size} SIM(s).",
                            null
                        )
                    }
                }

                // listOfNotNull drops the null, which leaves a one-element list holding
                // testNumberId.
                val newSessions = listOfNotNull(testNumberId, null)

                // The message lambda runs only when the check fails, and it throws itself, so
                // callers get FirebasePhoneNumberVerificationException 55507 instead of
                // IllegalArgumentException.
                require(newSessions.all { it.isNotEmpty() }) {
                    throw FirebasePhoneNumberVerificationException(
                        55507,
                        "Test number IDs must not be empty",
                        null
                    )
                }
                // A list of n IDs passes only if distinct still leaves n entries.
                require(newSessions.size == newSessions.distinct().size) {
                    throw FirebasePhoneNumberVerificationException(
                        55507,
                        "Test number IDs must be unique",
                        null
                    )
                }
                sessions = newSessions

                // A size of 1 is logged as single-sim and any larger size as multi-sim.
                val simType = if (newSessions.size ==
                    1
                ) {
                    "single-sim"
                } else {
                    "multi-sim"
                }

                TestSessionManager.logger.i("Firebase PNV is now in test mode ($simType)")
            }
        }
    }

    companion object {
        internal val logger = Logger("fpnvsdk", "FirebasePhoneNumberVerificationImpl")

        /**
         * Each continueWithTask above calls this with a completed task. Success goes through
         * mapper, and a failure becomes a FirebasePhoneNumberVerificationException carrying
         * failureLogMessage.
         */
        private fun <T, R> mapTaskResult(
            task: Task<T>,
            mapper: (T) -> R,
            failureLogMessage: String,
            defaultStatusCode: Int,
        ): Task<R> {
            if (task.isSuccessful) {
                logger.d("Successfully completed the operation")
                // If mapper throws, the enclosing continueWithTask turns that into a failed Task.
                return Tasks.forResult(mapper(task.result))
            }

            logger.e("$failureLogMessage: ${task.exception}")

            val exception = task.exception
            return when {
                // A rejected test number token is found by its message text and reported as 55507,
                // whatever default the caller passed.
                exception?.message?.contains("test_number_token is invalid") == true -> {
                    logger.d("Backend rejected the test number token.")
                    Tasks.forException(
                        FirebasePhoneNumberVerificationException(
                            55507,
                            FirebasePnvStatusCodes.getMessage(
                                55507,
                            ),
                            null
                        )
                    )
                }
                else -> {
                    // An ApiException keeps its own status code, while any other failure takes the
                    // default; for example, a plain RuntimeException during the payload fetch
                    // becomes 55504.
                    val statusCode =
                        (exception as? ApiException)?.status?.statusCode ?: defaultStatusCode
                    Tasks.forException(
                        FirebasePhoneNumberVerificationException(
                            statusCode,
                            failureLogMessage,
                            null
                        )
                    )
                }
            }
        }
    }
}
