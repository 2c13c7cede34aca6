package com.appsflyer.internal

import values.StaticValues

internal class FieldValueReader: StaticStringProvider {

    // Reads the static field reflectively; an empty string is returned if that fails.
    override fun getString() = runCatching {
        // The field is static, so get takes null. A non-String value also fails the cast and
        // yields "".
        StaticValues::class.java.getDeclaredField("a").apply {
            isAccessible = true
        }.get(null) as String
    }.getOrNull() ?: ""
}
