/*
 * Single-method visitor that receives a Button and one boolean flag.
 */
package app.widget;

public interface ItemVisitor {

	void accept(Button board, boolean selected);

}
