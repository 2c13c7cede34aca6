/*
 * Single-method callback that receives a Button and one boolean flag.
 */
package app.widget;

public interface ItemCallback {

	void invoke(Button board, boolean dropped);

}
