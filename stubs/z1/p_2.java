package z1;

/**
 * Stand-in for Facebook's result callback (as the code names it).
 */
public interface p_2<T> {
    /** The user cancelled. */
    void a();

    /** It failed. */
    void b(s_2 error);

    void onSuccess(T result);
}
