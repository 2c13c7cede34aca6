package app.payload;

import java.io.StringWriter;

import protocol.Request;
import protocol.RequestNode;

/**
 * Writes a request as XML text: each node an element named by its encoded key, with its
 * attributes, its text and then its children. Text and attribute values are escaped.
 */
public class PayloadWriter {
	private final StringWriter out;

	public PayloadWriter(StringWriter out) {
		this.out = out;
	}

	/**
	 * Returns all that was written so far, this request last.
	 */
	public String write(Request request) {
		if (request.getRoot() != null) {
			writeNode(request.getRoot());
		}
		return out.toString();
	}

	private void writeNode(RequestNode node) {
		out.append('<').append(node.getName());
		for (int i = 0; i < node.getAttributeCount(); i++) {
			out.append(' ').append(node.getAttributeName(i)).append("=\"");
			escape(node.getAttributeValue(i));
			out.append('"');
		}
		if (node.getText() == null && node.getChildren().isEmpty()) {
			out.append("/>");
			return;
		}
		out.append('>');
		if (node.getText() != null) {
			escape(node.getText());
		}
		for (RequestNode child : node.getChildren()) {
			writeNode(child);
		}
		out.append("</").append(node.getName()).append('>');
	}

	private void escape(String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<' -> out.append("&lt;");
				case '>' -> out.append("&gt;");
				case '&' -> out.append("&amp;");
				case '"' -> out.append("&quot;");
				case '\'' -> out.append("&apos;");
				default -> out.append(c);
			}
		}
	}
}
