package sprite;

/**
 * Stand-in for the animation runtime's sheet listener (as the code names it): told the value of
 * the sheet variant that is used.
 */
public interface SheetListener {
    void update(float value);
}
