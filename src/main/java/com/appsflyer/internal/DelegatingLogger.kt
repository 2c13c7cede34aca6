/*
 * Forwards each log call to the log store of the given SdkServices, tagged with a one-letter
 * level; the stored text comes from buildMessage with the message and the record. Entries at
 * levels V, D, I, W and E are stored only when cached is true, and forced entries are stored
 * always.
 */
package com.appsflyer.internal

/**
 * Logger that forwards messages to the log store of the given [SdkServices].
 */
internal class DelegatingLogger(private val delegate: SdkServices) : BaseLogger() {
    private val extendMsg = true
    /**
     * Always true, since it returns a constant field.
     */
    override val shouldExtendMsg: Boolean
        get() = extendMsg

    override fun v(sdk: LogRecord, msg: String, cached: Boolean) {
        if (cached) delegate.logStore().add("V", buildMessage(msg, sdk))
    }

    override fun d(sdk: LogRecord, msg: String, cached: Boolean) {
        if (cached) delegate.logStore().add("D", buildMessage(msg, sdk))
    }

    override fun i(sdk: LogRecord, msg: String, cached: Boolean) {
        if (cached) delegate.logStore().add("I", buildMessage(msg, sdk))
    }

    override fun w(sdk: LogRecord, msg: String, cached: Boolean) {
        if (cached) delegate.logStore().add("W", buildMessage(msg, sdk))
    }

    override fun e(
        sdk: LogRecord,
        msg: String,
        th: Throwable,
        show: Boolean,
        throwCaughtExceptions: Boolean,
        isConsole: Boolean,
        cached: Boolean
    ) {
        // Adds the message first and then the throwable; show, throwCaughtExceptions and isConsole
        // do not affect this method.
        if (cached) delegate.logStore().add("E", buildMessage(msg, sdk))
        if (cached) delegate.logStore().addException(th)
    }

    /**
     * Unlike the other levels, this has no cached flag and is stored unconditionally.
     */
    override fun force(sdk: LogRecord, msg: String) {
        delegate.logStore().add("F", buildMessage(msg, sdk))
    }
}
