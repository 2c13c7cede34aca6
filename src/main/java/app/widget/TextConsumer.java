package app.widget;

/**
 * Single-method callback that receives a string.
 */
public interface TextConsumer {
	void accept(String s);
}
