package app.registration;

/**
 * The states of the device's registration that a {@link RegistrationRecord} holds.
 */
public class RegistrationStatus {

    public enum Value {
        /** Nothing stored yet; an older record may still be carried over. */
        ATTEMPT_MIGRATION,
        NOT_GENERATED,
        UNREGISTERED,
        REGISTERED,
        REGISTER_ERROR
    }
}
