/*
 * Turns characters from a Reader into JsonTokens one call at a time, with one character of
 * lookahead. nextToken skips whitespace, records where the token began, and picks readString,
 * readNumber or readWord by the first character; these share peek and read, so position counts
 * only characters actually consumed. Every syntax error is raised as ERROR_UNEXPECTED_CHAR.
 * setReader resets all state, so one lexer can be reused for another text.
 */
package app.json;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits JSON text into {@link JsonToken}s. Integers become Long, other numbers Double.
 */
public class JsonLexer {
	private Reader reader;
	/**
	 * -2 means no character is buffered; -1 cannot serve because reader.read() returns it at end
	 * of input.
	 */
	private int peeked = -2;
	private int position;
	private int tokenStart;

	public JsonLexer(Reader reader) {
		setReader(reader);
	}

	public void setReader(Reader reader) {
		this.reader = reader;
		this.peeked = -2;
		this.position = 0;
		this.tokenStart = 0;
	}

	/**
	 * Characters read before the last token began.
	 */
	public int position() {
		return tokenStart;
	}

	private int peek() throws IOException {
		if (peeked == -2) {
			peeked = reader.read();
		}
		return peeked;
	}

	private int read() throws IOException {
		int c = peek();
		peeked = -2;
		if (c != -1) {
			// End of input is not counted, so repeated reads at the end leave the offset
			// unchanged.
			position++;
		}
		return c;
	}

	/**
	 * The next token, or null at the end of the text.
	 */
	public JsonToken nextToken() throws IOException, JsonException {
		int c;
		do {
			// Reset before each skipped whitespace character, so it ends as the offset of the
			// token's first character; for "  {" it is 2.
			tokenStart = position;
			c = read();
		} while (c == ' ' || c == '\t' || c == '\n' || c == '\r');
		switch (c) {
			case -1:
				// At the end of the text the result is null rather than a token of type END.
				return null;
			case '{':
				return new JsonToken(JsonToken.LEFT_BRACE, null);
			case '}':
				return new JsonToken(JsonToken.RIGHT_BRACE, null);
			case '[':
				return new JsonToken(JsonToken.LEFT_SQUARE, null);
			case ']':
				return new JsonToken(JsonToken.RIGHT_SQUARE, null);
			case ',':
				return new JsonToken(JsonToken.COMMA, null);
			case ':':
				return new JsonToken(JsonToken.COLON, null);
			case '"':
				return new JsonToken(JsonToken.VALUE, readString());
			default:
				if (c == '-' || (c >= '0' && c <= '9')) {
					return new JsonToken(JsonToken.VALUE, readNumber((char) c));
				}
				if (Character.isLetter(c)) {
					String word = readWord((char) c);
					switch (word) {
						case "true":
							return new JsonToken(JsonToken.VALUE, Boolean.TRUE);
						case "false":
							return new JsonToken(JsonToken.VALUE, Boolean.FALSE);
						case "null":
							return new JsonToken(JsonToken.VALUE, null);
						default:
							throw new JsonException(tokenStart, JsonException.ERROR_UNEXPECTED_CHAR, word);
					}
				}
				throw new JsonException(tokenStart, JsonException.ERROR_UNEXPECTED_CHAR, Character.valueOf((char) c));
		}
	}

	private String readString() throws IOException, JsonException {
		StringBuilder sb = new StringBuilder();
		while (true) {
			int c = read();
			if (c == -1) {
				throw new JsonException(position, JsonException.ERROR_UNEXPECTED_CHAR, "end of text in a string");
			}
			if (c == '"') {
				return sb.toString();
			}
			if (c != '\\') {
				sb.append((char) c);
				continue;
			}
			int e = read();
			switch (e) {
				case '"', '\\', '/' -> sb.append((char) e);
				case 'b' -> sb.append('\b');
				case 'f' -> sb.append('\f');
				case 'n' -> sb.append('\n');
				case 'r' -> sb.append('\r');
				case 't' -> sb.append('\t');
				case 'u' -> {
					int code = 0;
					for (int i = 0; i < 4; i++) {
						int digit = Character.digit(read(), 16);
						if (digit < 0) {
							throw new JsonException(position, JsonException.ERROR_UNEXPECTED_CHAR, "bad \\u escape");
						}
						code = code * 16 + digit;
					}
					sb.append((char) code);
				}
				default -> throw new JsonException(position, JsonException.ERROR_UNEXPECTED_CHAR, Character.valueOf((char) e));
			}
		}
	}

	private Object readNumber(char first) throws IOException, JsonException {
		StringBuilder sb = new StringBuilder().append(first);
		boolean decimal = false;
		while (true) {
			int c = peek();
			// Signs and exponent letters are taken anywhere in the number, so text like "1-2" is
			// collected whole and then rejected by the parse below.
			if ((c >= '0' && c <= '9') || c == '-' || c == '+') {
				sb.append((char) read());
			} else if (c == '.' || c == 'e' || c == 'E') {
				// Any '.', 'e' or 'E' makes the number a Double, so "12" stays a Long while "1.5"
				// or "1e3" become Doubles.
				decimal = true;
				sb.append((char) read());
			} else {
				break;
			}
		}
		try {
			return decimal ? (Object) Double.valueOf(sb.toString()) : (Object) Long.valueOf(sb.toString());
		} catch (NumberFormatException e) {
			throw new JsonException(tokenStart, JsonException.ERROR_UNEXPECTED_CHAR, sb.toString());
		}
	}

	private String readWord(char first) throws IOException {
		StringBuilder sb = new StringBuilder().append(first);
		// Stops at the first non-letter, so "nullx" is read as one word and rejected, while
		// "null1" gives null followed by a number token.
		while (Character.isLetter(peek())) {
			sb.append((char) read());
		}
		return sb.toString();
	}
}
