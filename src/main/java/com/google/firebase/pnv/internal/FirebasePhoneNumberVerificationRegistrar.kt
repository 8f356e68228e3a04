/*
 * Registers one Firebase component that builds the phone number verification implementation for a
 * FirebaseApp. The factory reads the app from the component container. It then uses the app's
 * application context to create the internal client and a Credential Manager. It adds a new test
 * session manager, the app's application ID and its API key, and passes all of these into the
 * implementation's constructor.
 */
package com.google.firebase.pnv.internal

import androidx.credentials.CredentialManager
import com.google.firebase.FirebaseApp
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentContainer
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.components.Dependency
import com.google.firebase.pnv.FirebasePhoneNumberVerification
import com.google.firebase.pnv.FirebasePhoneNumberVerificationImpl
import com.google.firebase.pnv.InternalFpnvClient
import com.google.firebase.pnv.TestSessionManager

class FirebasePhoneNumberVerificationRegistrar : ComponentRegistrar {
  override fun getComponents(): List<Component<*>> {
    // Declaring FirebaseApp as a required dependency is what allows the factory to read the app
    // from the container.
    val phnVerificationApiComponent =
      Component.builder(FirebasePhoneNumberVerification::class.java)
        .add(Dependency.required(FirebaseApp::class.java))
        .factory { container: ComponentContainer ->
          // Creates [FirebasePhoneNumberVerification] for each [FirebaseApp].
          val app = container[FirebaseApp::class.java]
          val logger = FirebasePhoneNumberVerificationImpl.logger

          val logger2 = InternalFpnvClient.logger
          // The client and the Credential Manager both take the application context of the same
          // app.
          val client = InternalFpnvClient(app.applicationContext)

          val credentialManager = CredentialManager.create(app.applicationContext)
          val testSessionManager = TestSessionManager()

          val applicationId = app.options.applicationId

          FirebasePhoneNumberVerificationImpl(
            app.applicationContext,
            client,
            credentialManager,
            testSessionManager,
            applicationId,
            app.options.apiKey,
          )
        }
        .build()
    // The list has one entry, so this registrar contributes only the
    // FirebasePhoneNumberVerification component.
    return listOf(phnVerificationApiComponent)
  }
}
