/*
 * Holds test session strings in a volatile list, so other threads see a reassigned list at once.
 */
package com.google.firebase.pnv

import com.google.android.gms.common.logging.Logger

/** Holds the current test sessions. */
internal class TestSessionManager {

  @Volatile var sessions: List<String> = emptyList()

  companion object {
    val logger: Logger = Logger("fpnvsdk", "TestSessionManager")
  }
}
