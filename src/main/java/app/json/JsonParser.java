package app.json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import json.JsonArray;
import json.JsonObject;

/**
 * Parser for JSON values. Values returned are built using utility JsonObject
 * and JsonArray classes unless otherwise specified with a custom JsonFactory.
 * Pure strings (outside of an array or object) are parsed as a correct token.
 */
public class JsonParser {

	/**
	 * Internal parser stack.
	 */
	private LinkedList stack;

	/**
	 * Internal lexer.
	 */
	private JsonLexer lexer = new JsonLexer(null);

	/**
	 * Current token.
	 */
	private JsonToken token = null;

	/**
	 * State machine.
	 */
	private int state = 0;

	/**
	 * Allocates a new List, either JsonArray if there is no factory or the
	 * result of factory list creation method.
	 * 
	 * @param jFactory
	 *            factory.
	 * @return a new List instance.
	 */
	private List createList(JsonFactory jFactory) {
		// With no factory the parser falls back to the JsonArray utility class.
		if (jFactory == null) {
			return new JsonArray();
		}
		List l = jFactory.getList();
		// A factory may return null. In that case the JsonArray default is used, so the parser
		// never pushes a null container.
		return (l == null) ? new JsonArray() : l;
	}

	/**
	 * Allocates a new Map, either JsonObject if there is no factory or the
	 * result of factory map creation method.
	 * 
	 * @param jFactory
	 *            factory.
	 * @return a new Map instance.
	 */
	private Map createMap(JsonFactory jFactory) {
		// With no factory the parser falls back to the JsonObject utility class.
		if (jFactory == null) {
			return new JsonObject();
		}
		Map m = jFactory.getMap();
		// A null map from the factory falls back to JsonObject, which keeps the value stack free
		// of nulls.
		return (m == null) ? new JsonObject() : m;
	}

	/**
	 * Pull a token from Lexer.
	 * 
	 * @throws JsonException
	 *             raised if problem occurs during JSON character parsing.
	 * @throws IOException
	 *             raised if problem occurs during parsing.
	 */
	private void nextToken() throws JsonException, IOException {
		token = lexer.nextToken();
		// The lexer signals end of input with null. Turning it into a type -1 token lets the state
		// machine and the loop condition handle the end like any other token.
		if (token == null) {
			// end of input
			token = new JsonToken(JsonToken.END, null);
		}
	}

	/**
	 * Returns the first parser stack state, or -1 if stack is empty.
	 * 
	 * @param stack
	 *            parser stack.
	 * @return the first parser stack state, or -1.
	 */
	private int topState(LinkedList stack) {
		// An empty stack yields -1, which the parse loop treats as an error state.
		if (stack.size() == 0) {
			return -1;
		}
		return ((Integer) stack.getFirst()).intValue();
	}

	/**
	 * Returns the actual position in parse stream (parsed char count)
	 * 
	 * @return parser stream offset.
	 */
	public int position() {
		// This is the lexer's count of characters consumed, and it is the offset reported in every
		// JsonException.
		return lexer.position();
	}

	/**
	 * Parses a Reader containing a valid JSON string for defined contents.
	 * 
	 * @param reader
	 *            String reader containing the JSON data to parse.
	 * @param jFactory
	 *            The factory allocating JSON objects and arrays.
	 * @return the parsed value.
	 * @throws IOException
	 *             raised if problem occurs while reading input stream.
	 * @throws JsonException
	 *             raised if problem occurs during JSON character parsing.
	 */
	public Object parseReader(Reader reader, JsonFactory jFactory) throws IOException, JsonException {
		// setReader also calls reset, so each parse starts in state 0. Token and state are
		// instance fields, so one parser must not run two parses at once.
		setReader(reader);

		// The stack holds state numbers and valueStack holds the containers and pending keys.
		// After a nested value closes, the state at the top tells the parser where it has returned
		// to.
		LinkedList stack = new LinkedList();
		LinkedList valueStack = new LinkedList();

		do {
			nextToken();
			switch (state) {
				case 0 :
					switch (token.type) {
						case JsonToken.VALUE :
							// value
							state = 1;
							stack.addFirst(new Integer(state));
							valueStack.addFirst(token.value);
							break;
						case JsonToken.LEFT_BRACE :
							// '{'
							state = 2;
							stack.addFirst(new Integer(state));
							valueStack.addFirst(createMap(jFactory));
							break;
						case JsonToken.LEFT_SQUARE :
							// '['
							state = 3;
							stack.addFirst(new Integer(state));
							valueStack.addFirst(createList(jFactory));
							break;
						default :
							// Any other token here fails, including end of input, so empty input
							// throws instead of returning null.
							state = -1;
							// error
					}
					break;
				case 1 :
					// TERMINAL
					if (token.type != JsonToken.END) {
						// error
						throw new JsonException(position(), JsonException.ERROR_UNEXPECTED_TOKEN, token);
					} else {
						// The value is returned only when the token after it is end of input. Any
						// trailing token throws.
						return valueStack.removeFirst();
					}
				case 2 :
					// in Object
					switch (token.type) {
						case JsonToken.VALUE :
							// Only a string value can open a key. It stays on valueStack until its
							// value arrives in state 4.
							if ((token.value instanceof String)) {
								valueStack.addFirst(token.value);
								state = 4;
								stack.addFirst(new Integer(state));
							} else {
								state = -1;
								// error
							}
							break;
						case JsonToken.RIGHT_BRACE : {
							// '}'
							if (valueStack.size() > 1) {
								stack.removeFirst();
								valueStack.removeFirst();
								state = topState(stack);
							} else {
								state = 1;
							}
							break;
						}
						// Type 5 tokens are skipped without any check.
						case JsonToken.COMMA :
							// Just go on
							break;
						default :
							state = -1;
							// error
					}
					break;
				case 3 :
					// in Array
					switch (token.type) {
						case JsonToken.VALUE :
							((List) valueStack.getFirst()).add(token.value);
							break;
						case JsonToken.LEFT_BRACE : {
							// The new object is added to the parent list before being pushed.
							// Closing it later only needs to pop.
							Map obj = createMap(jFactory);
							((List) valueStack.getFirst()).add(obj);
							valueStack.addFirst(obj);
							state = 2;
							stack.addFirst(new Integer(state));
							break;
						}
						case JsonToken.LEFT_SQUARE : {
							List array = createList(jFactory);
							((List) valueStack.getFirst()).add(array);
							valueStack.addFirst(array);
							state = 3;
							stack.addFirst(new Integer(state));
							break;
						}
						case JsonToken.RIGHT_SQUARE : {
							// ']'
							if (valueStack.size() > 1) {
								stack.removeFirst();
								valueStack.removeFirst();
								state = topState(stack);
							} else {
								state = 1;
							}
							break;
						}
						case JsonToken.COMMA :
							// Just go on
							break;
						default :
							state = -1;
							// error
					}
					break;
				case 4 :
					// `.. : ..`
					switch (token.type) {
						case JsonToken.VALUE : {
							// This pops the key's state 4 and the key itself, so the map under
							// them receives the pair and the state reverts to the enclosing
							// object's 2.
							stack.removeFirst();
							String key = (String) valueStack.removeFirst();
							((Map) valueStack.getFirst()).put(key, token.value);
							state = topState(stack);
							break;
						}
						case JsonToken.COLON :
							// Just go on
							break;
						// A nested value replaces the key's state 4 with its own container state.
						// When the container closes, topState returns to the enclosing object.
						case JsonToken.LEFT_BRACE : {
							stack.removeFirst();
							String key = (String) valueStack.removeFirst();
							Map m = (Map) valueStack.getFirst();
							Map obj = createMap(jFactory);
							m.put(key, obj);
							state = 2;
							stack.addFirst(new Integer(state));
							valueStack.addFirst(obj);
							break;
						}
						case JsonToken.LEFT_SQUARE : {
							stack.removeFirst();
							String key = (String) valueStack.removeFirst();
							Map m = (Map) valueStack.getFirst();
							List array = createList(jFactory);
							m.put(key, array);
							state = 3;
							stack.addFirst(new Integer(state));
							valueStack.addFirst(array);
							break;
						}
						default :
							state = -1;
							// error
					}
					break;
				default :
					throw new JsonException(position(), JsonException.ERROR_UNEXPECTED_TOKEN,
							token);
			}
			// Every branch that sets -1 ends here. So does an unexpected token or end of input
			// inside an object or array.
			if (state == -1) {
				// Error case at value transition
				throw new JsonException(position(), JsonException.ERROR_UNEXPECTED_TOKEN,
						token);
			}
		} while (token.type != JsonToken.END);
		// Unreachable code
		throw new JsonException(position(), JsonException.ERROR_UNEXPECTED_TOKEN, token);
	}

	/**
	 * Parses a String containing a valid JSON string.
	 * 
	 * @param text
	 *            String containing possible JSON data.
	 * @return the parsed value.
	 * @throws JsonException
	 *             raised if problem occurs during JSON character parsing.
	 */
	public Object parseText(String text) throws JsonException {
		return parseTextWith(text, null);
	}

	/**
	 * Parses a String with a specified factory and containing a valid JSON
	 * string.
	 * 
	 * @param text
	 *            String containing possible JSON data.
	 * @param jFactory
	 *            The factory allocating JSON objects and arrays.
	 * @return the parsed value.
	 * @throws JsonException
	 *             raised if problem occurs during JSON character parsing.
	 */
	public Object parseTextWith(String text, JsonFactory jFactory)
	throws JsonException {
		StringReader reader = new StringReader(text);
		try {
			return parseReader(reader, jFactory);
		} catch (IOException e) {
			// Read failures are wrapped with position -1 and code 2 so callers handle a single
			// exception type.
			throw new JsonException(-1, JsonException.ERROR_UNEXPECTED_EXCEPTION, e);
		}
	}

	/**
	 * Reset parser to reuse with a new reader.
	 */
	public void reset() {
		token = null;
		state = 0;
		stack = null;
	}

	/**
	 * Sets JSON data reader.
	 * 
	 * @param reader
	 *            reader to use.
	 */
	public void setReader(Reader reader) {
		lexer.setReader(reader);
		reset();
	}

}
