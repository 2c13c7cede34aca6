/*
 * Immutable registration state whose implementation AutoValue generates from the abstract getters
 * and builder. Each "with" method copies the current record through toBuilder, changes a few
 * fields and builds a new record, so the receiver never changes. The boolean helpers each test the
 * status.
 */
package app.registration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;

/** Immutable record of the device's registration state.
 */
@AutoValue
public abstract class RegistrationRecord {

    /**
     * Built from newBuilder's defaults alone: status ATTEMPT_MIGRATION, both timestamps 0 and
     * every string null, so EMPTY.needsRegistration() is true.
     */
    public static @NonNull RegistrationRecord EMPTY = RegistrationRecord.newBuilder().build();

    public static @NonNull RecordBuilder newBuilder() {
        // An AutoValue builder refuses to build while a non-nullable or primitive property is
        // unset; presetting the status and both longs lets build succeed even when no other setter
        // is called.
        return new AutoValue_RegistrationRecord.Builder()
                .setLastUpdateTime(0)
                .setStatus(RegistrationStatus.Value.ATTEMPT_MIGRATION)
                .setTokenTimestamp(0);
    }

    @AutoValue.Builder
    public abstract static class RecordBuilder {

        public abstract @NonNull RecordBuilder setToken(@Nullable String token);

        public abstract @NonNull RecordBuilder setTokenTimestamp(long tokenTime);

        public abstract @NonNull RecordBuilder setInstallationId(@NonNull String id);

        public abstract @NonNull RecordBuilder setErrorMessage(@Nullable String messageText);

        public abstract @NonNull RecordBuilder setFcmToken(@Nullable String token);

        public abstract @NonNull RecordBuilder setStatus(@NonNull RegistrationStatus.Value status);

        public abstract @NonNull RecordBuilder setLastUpdateTime(long time);

        public abstract @NonNull RegistrationRecord build();
    }

    public abstract @Nullable String getToken();

    public abstract long getTokenTimestamp();

    public abstract @Nullable String getInstallationId();

    public abstract @Nullable String getErrorMessage();

    public abstract @Nullable String getFcmToken();

    public abstract @NonNull RegistrationStatus.Value getStatus();

    public abstract long getLastUpdateTime();

    public abstract @NonNull RegistrationRecord.RecordBuilder toBuilder();

    public boolean isRegisterError() {
        return getStatus() == RegistrationStatus.Value.REGISTER_ERROR;
    }

    /**
     * ATTEMPT_MIGRATION counts here as well, so a record can both need registration and report
     * isAttemptMigration.
     */
    public boolean needsRegistration() {
        return (getStatus() == RegistrationStatus.Value.NOT_GENERATED)
                || (getStatus() == RegistrationStatus.Value.ATTEMPT_MIGRATION);
    }

    public boolean isRegistered() {
        return getStatus() == RegistrationStatus.Value.REGISTERED;
    }

    public boolean isUnregistered() {
        return getStatus() == RegistrationStatus.Value.UNREGISTERED;
    }

    public boolean isAttemptMigration() {
        return getStatus() == RegistrationStatus.Value.ATTEMPT_MIGRATION;
    }

    /**
     * Status, installation id and error message are carried over unchanged; only the token and the
     * two times are replaced.
     */
    public @NonNull RegistrationRecord withToken(@NonNull String token, long tokenTimestamp, long timestamp) {
        return this.toBuilder()
                .setToken(token)
                .setTokenTimestamp(tokenTimestamp)
                .setLastUpdateTime(timestamp)
                .build();
    }

    /**
     * Only the token becomes null; its timestamp, the FCM token and the status keep their values.
     */
    public @NonNull RegistrationRecord clearToken() {
        return this.toBuilder()
                .setToken(null)
                .build();
    }

    /**
     * The token and installation id survive, so a record in error still carries the last
     * registered values.
     */
    public @NonNull RegistrationRecord withRegisterError(@NonNull String errorMessage) {
        return this.toBuilder()
                .setErrorMessage(errorMessage)
                .setStatus(RegistrationStatus.Value.REGISTER_ERROR)
                .build();
    }

    public @NonNull RegistrationRecord withNotGenerated() {
        return this.toBuilder()
                .setStatus(RegistrationStatus.Value.NOT_GENERATED)
                .build();
    }

    /**
     * The iid argument is stored as the token, while fcmToken goes to its own field; any earlier
     * error message is not cleared.
     */
    public @NonNull RegistrationRecord withRegistered(@NonNull String installationIdentifier, @NonNull String fcmToken, long timestamp, String iid, long tokenTimestamp) {
        return this.toBuilder()
                .setInstallationId(installationIdentifier)
                .setStatus(RegistrationStatus.Value.REGISTERED)
                .setToken(iid)
                .setFcmToken(fcmToken)
                .setTokenTimestamp(tokenTimestamp)
                .setLastUpdateTime(timestamp)
                .build();
    }

    /**
     * Tokens and timestamps are left as they were; only the installation id and status change.
     */
    public @NonNull RegistrationRecord withUnregistered(@NonNull String installationIdentifier) {
        return this.toBuilder()
                .setInstallationId(installationIdentifier)
                .setStatus(RegistrationStatus.Value.UNREGISTERED)
                .build();
    }
}
