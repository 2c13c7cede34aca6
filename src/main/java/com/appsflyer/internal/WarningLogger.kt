/*
 * Sends warnings to the warning log obtained from the service locator and ignores the monitor,
 * debug and doLog flags.
 */
package com.appsflyer.internal

internal class WarningLogger(private val host: ServiceLocator): BaseLogger() {
    override fun logWarning(
        tag: LogTag,
        msg: String,
        th: Throwable,
        toMonitor: Boolean,
        isDebug: Boolean,
        canLog: Boolean,
        doLog: Boolean
    ) {
        // When canLog is false, the warning is dropped.
        if (canLog) {
            // A blank message is replaced with a fixed label, so the tagged text is never empty.
            val formattedMsg = withTag(if (msg.isBlank()) "missing label" else msg, tag)
            host.afWarnLog().warn(th, formattedMsg)
        }
    }
}
