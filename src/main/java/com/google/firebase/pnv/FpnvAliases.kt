package com.google.firebase.pnv

/*
 * Names under which the SDK's Kotlin files call parts that are written under another name in this
 * package (the same class, not a copy).
 */

/** The bound service interface: createServiceInterface returns an [FpnvInterface]. */
internal typealias FpnvService = FpnvInterface

/** The Binder proxy for the service; its transact sends one request and recycles the parcels. */
internal typealias FpnvServiceProxy = FpnvCallbacksProxy

/** The GmsClient built by [PnvClientBuilder]; TaskApiCall casts the client to [FpnvGmsClient]. */
internal typealias FpnvClientImpl = FpnvGmsClient

/** Argument checks that throw IllegalArgumentException with the given message. */
internal typealias FpnvPreconditions = Preconditions

/** The result of the verification and exchange calls. */
typealias PhoneVerificationResult = VerifiedPhoneNumberTokenResult
