package app.account;

/**
 * Common contract for elements that expose a width and a height.
 */
public interface Sized {		
	/**
	 * Gets the element width.
	 *
	 * @return width
	 */
	int getWidth();
	
	/**
	 * Gets the element height.
	 *
	 * @return height
	 */
	int getHeight();	
}
