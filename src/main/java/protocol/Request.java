package protocol;

/**
 * The body of a server command: a tree of {@link RequestNode}s under one root.
 */
public class Request {
	private RequestNode root;

	public RequestNode getRoot() {
		return root;
	}

	public void setRoot(RequestNode root) {
		this.root = root;
	}
}
