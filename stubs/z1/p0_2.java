package z1;

/**
 * Stand-in for Facebook's graph HTTP method (as the code names it).
 */
public enum p0_2 {
    GET,
    POST,
    DELETE
}
