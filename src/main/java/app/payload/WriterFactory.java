package app.payload;

import java.io.StringWriter;

/**
 * Makes the text sinks that {@link PayloadWriter} writes requests into.
 */
public class WriterFactory {

	public static StringWriter create() {
		return new StringWriter(512);
	}
}
