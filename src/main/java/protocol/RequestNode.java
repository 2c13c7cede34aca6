package protocol;

import java.util.ArrayList;

/**
 * One element of a request: a name (an encoded key), attributes in the order they were set, child
 * elements and text.
 */
public class RequestNode {
	private final String name;
	private final ArrayList<String> attributeNames = new ArrayList<>();
	private final ArrayList<String> attributeValues = new ArrayList<>();
	private final ArrayList<RequestNode> children = new ArrayList<>();
	private String text;

	public RequestNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Setting an attribute that is already there replaces its value in place.
	 */
	public void setAttribute(String attribute, String value) {
		int index = attributeNames.indexOf(attribute);
		if (index >= 0) {
			attributeValues.set(index, value);
		} else {
			attributeNames.add(attribute);
			attributeValues.add(value);
		}
	}

	public int getAttributeCount() {
		return attributeNames.size();
	}

	public String getAttributeName(int index) {
		return attributeNames.get(index);
	}

	public String getAttributeValue(int index) {
		return attributeValues.get(index);
	}

	public void addChild(RequestNode child) {
		children.add(child);
	}

	public ArrayList<RequestNode> getChildren() {
		return children;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
