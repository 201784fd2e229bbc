/*
 * Runs the live module's startup steps without ever failing the caller. First it records entry
 * with the given action. Then it logs the IM status, whose three flags are read from the returned
 * status object. A failed record only logs a warning, and any other Exception is logged and
 * swallowed, so the UI is never blocked. Cancellation is the one case that propagates.
 */
package com.zb.live.sdk

import app.lease.LiveSdk
import app.logging.LoggerHolder
import record.RecordEntry

import java.util.concurrent.CancellationException

class StartupCheck(
    private val enterAction: RecordEntry
) {
    suspend fun run() {
        try {
            val recorded = LiveSdk.enterRecord(
                action = enterAction
            )
            // A false result is not treated as an error; the IM status is still read.
            if (!recorded) {
                LoggerHolder.Logger.warn(
                    "LiveContainerFragment",
                    "live module enter record failed; continuing without blocking UI"
                )
            }

            val imStatus = LiveSdk.imStatus()
            LoggerHolder.Logger.info(
                "LiveContainerFragment",
                "live module IM existing-account exists=${imStatus.exists} " +
                    "started=${imStatus.started} connected=${imStatus.connected}"
            )
        } catch (cancelled: CancellationException) {
            // Cancellation must reach the coroutine machinery instead of being logged as a failure.
            throw cancelled
        } catch (error: Exception) {
            // Errors that are not Exceptions are not caught here and still propagate.
            LoggerHolder.Logger.error(
                "LiveContainerFragment",
                "live module startup failed; continuing without blocking UI",
                error
            )
        }
    }
}
