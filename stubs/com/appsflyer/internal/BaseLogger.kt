package com.appsflyer.internal

/**
 * Stand-in for the attribution SDK's base logger: each level does nothing unless a logger
 * overrides it; messages carry their source's tag.
 */
abstract class BaseLogger {
    open val shouldExtendMsg: Boolean
        get() = false

    open fun v(sdk: LogRecord, msg: String, cached: Boolean) {}

    open fun d(sdk: LogRecord, msg: String, cached: Boolean) {}

    open fun i(sdk: LogRecord, msg: String, cached: Boolean) {}

    open fun w(sdk: LogRecord, msg: String, cached: Boolean) {}

    open fun e(sdk: LogRecord, msg: String, th: Throwable, show: Boolean, throwCaughtExceptions: Boolean,
               isConsole: Boolean, cached: Boolean) {}

    open fun force(sdk: LogRecord, msg: String) {}

    open fun logWarning(tag: LogTag, msg: String, th: Throwable, toMonitor: Boolean, isDebug: Boolean,
                        canLog: Boolean, doLog: Boolean) {}

    fun buildMessage(msg: String, sdk: LogRecord): String = "[" + sdk.tag + "] " + msg

    fun withTag(msg: String, tag: LogTag): String = "[" + tag.name + "] " + msg
}
