package z1;

/**
 * Stand-in for Facebook's SDK exception (as the code names it).
 */
public class s_2 extends RuntimeException {
    public s_2(String message) {
        super(message);
    }
}
