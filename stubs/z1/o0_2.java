package z1;

/**
 * Stand-in for Facebook's graph response (as the code names it): an error message, or none.
 */
public class o0_2 {
    private final String error;

    public o0_2(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
