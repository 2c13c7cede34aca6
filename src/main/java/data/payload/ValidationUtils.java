/*
 * Provides a static check that passes a correlation id to Strings.isValid and returns its answer.
 */
package data.payload;

import androidx.annotation.NonNull;

import util.Strings;

public class ValidationUtils {
    public static boolean isValid(@NonNull String correlationId) {
        return Strings.isValid(correlationId);
    }
}
