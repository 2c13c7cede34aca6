package app.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import app.render.GameApplication;

/**
 * One HTTP request and its answer. With a body it is a POST, otherwise a GET. send() runs it on a
 * thread of its own and hands it back to the game's thread, which calls the callback; execute()
 * runs it on the caller's thread and throws on failure.
 */
public class HttpTransaction {
	private final HttpCallback handler;
	private final Map<String, String> headers = new LinkedHashMap<>();
	private String url;
	private byte[] body;
	private volatile int statusCode = -1;
	private volatile byte[] responseBody;
	private volatile boolean closed;
	private volatile HttpURLConnection connection;

	public HttpTransaction(HttpCallback handler) {
		this.handler = handler;
	}

	public HttpCallback getHandler() {
		return handler;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	/**
	 * Sends no body, so the request is a GET.
	 */
	public void setNoBody() {
		this.body = null;
	}

	/**
	 * The HTTP status, or -1 when no answer came.
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * The answer's body, unpacked when it came gzipped; null when no answer came.
	 */
	public byte[] getBody() {
		return responseBody;
	}

	/**
	 * Runs the request on a new thread; once it ends, successful or not, the transaction is queued
	 * for the game's thread, which calls the handler.
	 */
	public void send() {
		Thread thread = new Thread(() -> {
			try {
				execute();
			} catch (IOException e) {
				statusCode = -1;
				responseBody = null;
			}
			if (!closed) {
				GameApplication.get().addCompletedHttpTransaction(this);
			}
		}, "http");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Runs the request on this thread and keeps the status and body of the answer.
	 */
	public void execute() throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		connection = c;
		try {
			c.setConnectTimeout(30000);
			c.setReadTimeout(60000);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				// The connection computes the length of the body itself.
				if (!header.getKey().equalsIgnoreCase("Content-Length")) {
					c.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (body != null) {
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				c.setFixedLengthStreamingMode(body.length);
				try (OutputStream out = c.getOutputStream()) {
					out.write(body);
				}
			}
			int code = c.getResponseCode();
			InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
			byte[] data = new byte[0];
			if (in != null) {
				if ("gzip".equalsIgnoreCase(c.getContentEncoding())) {
					in = new GZIPInputStream(in);
				}
				data = readAll(in);
			}
			responseBody = data;
			statusCode = code;
		} finally {
			c.disconnect();
			connection = null;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = input.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}

	/**
	 * Drops the transaction: a request still running is cut, and its result is not handed on.
	 */
	public void close() {
		closed = true;
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
	}
}
