package ui.widget;

/**
 * Supplies the base size for SizeUnit.PHYSICAL. A zero value falls back to line height.
 */
public interface Measurable
{

    /**
     * Returns something to be used as length.
     *
     * @return suggested length
     */
    float getSize();

}
