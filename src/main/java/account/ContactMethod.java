package account;

/**
 * How the server may contact the player. The ordinal is what the server stores.
 */
public enum ContactMethod {
    NONE,
    EMAIL
}
