/*
 * Turns loosely formatted timestamp text into an Instant. It tries the stricter formats first,
 * then falls back to formats without an offset or a time, which it reads as UTC.
 */
package com.dallalin.app.core.utils

import android.util.Log
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId

object DateTimeUtils {
    private const val TAG = "DateTimeUtils"

    /**
     * Safely parses a date string into an Instant object for comparison and querying.
     * Handles ISO-8601 strings, OffsetDateTime (with +00:00), LocalDateTime, and LocalDate fallbacks.
     */
    fun parseStringToInstant(dateStr: String?): Instant? {
        if (dateStr.isNullOrBlank()) return null
        // Text shaped like "yyyy-MM-dd HH:mm:ss" becomes T-separated so the java.time parsers
        // accept it, and every space is replaced, not only the first.
        val cleanStr = dateStr.trim().replace(" ", "T") // Standardize spaces if present
        return try {
            // 1. Try ISO-8601 Instant
            Instant.parse(cleanStr)
        } catch (e1: Exception) {
            try {
                // 2. Try OffsetDateTime
                OffsetDateTime.parse(cleanStr).toInstant()
            } catch (e2: Exception) {
                // Text with no offset, such as one ending "T10:00:00", is read as 10:00 UTC.
                try {
                    // 3. Try LocalDateTime and assume UTC
                    LocalDateTime.parse(cleanStr).atZone(ZoneId.of("UTC")).toInstant()
                } catch (e3: Exception) {
                    try {
                        // 4. Try LocalDate and assume start of the day in UTC
                        LocalDate.parse(cleanStr).atStartOfDay(ZoneId.of("UTC")).toInstant()
                    } catch (e4: Exception) {
                        // Only this last failure is logged, and null tells callers that the text
                        // matched none of the four formats.
                        Log.e(TAG, "Failed to parse date string: $dateStr", e4)
                        null
                    }
                }
            }
        }
    }
}
