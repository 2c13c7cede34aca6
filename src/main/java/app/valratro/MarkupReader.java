/*
 * Reads a binary markup packet as a stream of events: open tag, close tag, text and document end.
 * setData must be called first: it skips the header, records where the string pool lies and moves
 * the byte reader to the first token. next drives advance, which reads one token and then opens an
 * element (name, attributes, depth and tag stack), closes the innermost one, or yields a text
 * piece; next merges neighbouring text pieces into one event. Tag and attribute names become
 * numeric keys through BaseRequestBuilder.decodeKey, and the getters read the current event's text
 * and attributes. Pool strings are decoded once per packet and cached by offset.
 */
package app.valratro;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import app.render.AppInstance;

import app.util2.CharMap;

import app.io.ByteArrayReader;

import app.asset.Base64Codec;

import app.util2.BooleanStrings;

import text.StringUtils;

/**
 * Pull reader for the binary XML token stream, backed by a per-packet string
 * pool.
 */
public class MarkupReader {

	/**
	 * When true, each next() call ends by dumping the new event.
	 */
	public static boolean dumpEnabled = false;
	/**
	 * Makes dump print KeyNames constant names instead of encoded keys.
	 */
	private boolean useNames = true;

	/**
	 * dump prints nothing while this is null, and reset sets it back to null.
	 */
	private PrintStream out = null;

	// ---- stream data ----
	private ByteArrayReader reader;
	private String[] attrNames;
	private String[] attrValues;
	private String[] tagNames;
	private byte[] data; // full packet buffer (backs the string pool)

	/**
	 * Start of the string pool in data and its length; setData clamps the length to the bytes
	 * actually present after the header.
	 */
	private int dataOffset;
	private int dataLength;

	/**
	 * Decoded pool strings keyed by their pool offset; the map is created on first use and dropped
	 * by reset.
	 */
	private CharMap<String> stringCache;
	// ---- token stream state ----
	private int depth; // element nesting depth (next() maintains it)
	/**
	 * Tag id of each open element, with the innermost at index depth - 1; the array grows as
	 * needed.
	 */
	private short[] tagStack = null;
	private int attrCount;
	/**
	 * Current element's attributes, flattened at ATTR_ENTRY_SIZE slots per attribute; only the
	 * first attrCount entries belong to the current element.
	 */
	private String[] attrs;
	/**
	 * Token read ahead by peekToken, or -2 when none is held; -2 is used because -1 is
	 * T_STREAM_END.
	 */
	private int peekedToken = -2;
	private int formatFlags; // header flag word; when zero one more var-int follows

	// ---- cached current element ----
	private short tagId;
	private String text;

	private int state; // see next()
	private boolean pendingClose; // synthetic CLOSE_TAG due after an element without content
	private boolean textWhitespaceOnly; // current text token is whitespace only

	/**
	 * Tag of the last open tag dump printed, so a close tag that follows it directly stays on the
	 * same line.
	 */
	private short lastPrintedTag;

	/**
	 * Clears all per-packet state, including the string cache, so a new packet never gets strings
	 * cached from an earlier pool; setData calls it first.
	 */
	public void reset() {
		this.out = null;
		this.data = null;
		this.attrNames = null;
		this.attrValues = null;
		this.tagNames = null;
		this.stringCache = null;
		this.depth = 0;
		this.tagStack = null;
		this.attrCount = 0;
		this.attrs = null;
		this.peekedToken = -2;
		this.formatFlags = 0;
		this.tagId = -1;
		this.text = null;
		this.state = STATE_DOC_START;
		this.pendingClose = false;
		this.textWhitespaceOnly = false;
	}

	/**
	 * Bind the reader to a complete binary packet and position it on the first
	 * token after the header and the string pool. The packet buffer is retained
	 * for the string pool.
	 */
	public void setData(byte[] data) {
		reset();
		this.data = data;
		this.tagStack = new short[16];
		this.attrs = new String[16];
		this.reader = new ByteArrayReader(data);
		// The first header byte is read and not kept.
		this.reader.readUnsignedByte();

		// A zero flag word is followed by one extra var-int, which is skipped here.
		this.formatFlags = readVarInt();
		if (formatFlags == 0) {
			readVarInt();
		}

		// One more header var-int is skipped before the pool length.
		readVarInt();
		int poolLength = readVarInt();
		this.dataOffset = this.reader.offset;
		// Clamps the pool to the bytes present. Example: with a 100-byte packet, a header ending
		// at offset 5 and a stated pool length of 200, dataLength becomes 95.
		int available = Math.max(0, data.length - this.dataOffset);
		this.dataLength = Math.max(0, Math.min(poolLength, available));

		// the string pool follows the header; tokens start right after it
		this.reader.offset = this.dataOffset + this.dataLength;
	}

	// -------------------------------------------------------------------
	// Navigation
	// -------------------------------------------------------------------

	public boolean skipPastTag(short tag) {
		// Reads events until the close tag of tag. True means the reader now sits on that close
		// tag, and false means the document ended first. nextEvent skips whitespace-only text
		// along the way.
		int e = nextEvent();
		while (!isTagEnd(e, tag)) {
			e = nextEvent();
			if (e == STATE_DOC_END) {
				return false;
			}
		}
		return e != STATE_DOC_END;
	}

	public boolean skipToTag(short tag) {
		return skipToTagAt(tag, -1);
	}

	/**
	 * Stops on an open tag of tag, at any depth when atDepth is -1 and otherwise only where
	 * getDepth equals atDepth. Depth counts the opened element itself, so a top-level element is
	 * at depth 1.
	 */
	public boolean skipToTagAt(short tag, int atDepth) {
		int e;
		while (true) {
			e = nextEvent();
			if (matchesTag(e, tag) && (atDepth == -1 || getDepth() == atDepth)) {
				break;
			}
			if (e == STATE_DOC_END) {
				return false;
			}
		}
		return true;
	}

	// -------------------------------------------------------------------
	// Reading
	// -------------------------------------------------------------------

	/**
	 * Advance to the next event and return its state. Adjacent text events
	 * (e.g. an entity splitting a text node) are coalesced. Returns
	 * {@link #STATE_DOC_END} once the document is exhausted.
	 */
	public int next() {
		// Any text piece, inline, cached or entity, that is not whitespace clears this flag.
		textWhitespaceOnly = true;
		// Lowest state seen in this call; 9999 lets the first advance set it. States below
		// STATE_TEXT_COALESCED are structural and end the loop at once.
		int kind = 9999;

		while (true) {
			// Text held before this pass; it is prepended to the piece advance reads, so
			// consecutive pieces join in order.
			String prevText = this.text;

			advance();
			if (state < kind) {
				kind = state;
			}

			if (kind < STATE_TEXT_COALESCED) {
				break;
			}

			if (prevText != null) {

				if (this.text != null) {
					this.text = prevText + this.text;
				} else {
					this.text = prevText;
				}
			}

			// Peeking leaves the token in place for the next advance to consume.
			int nextTok = peekToken();
			// keep merging while the next token may continue the text
			if (nextTok != T_ENTITY && nextTok != T_TEXT_RAW
					&& nextTok != T_CACHED_STRING) {
				break;
			}
		}

		// A run that starts with an entity takes the lower text state, and a lone entity (state 6)
		// is also reported as STATE_TEXT_COALESCED, so callers see a single text state.
		state = kind;
		if (kind > STATE_TEXT_COALESCED) {
			state = STATE_TEXT_COALESCED;
		}
		if (dumpEnabled) {
			dump();
		}
		return state;
	}

	/** Like {@link #next()} but skips whitespace-only text events. */
	public int nextEvent() {
		// Does not read past the end: once DOC_END is reached, each call returns it again. At most
		// one whitespace-only text event is skipped per call.
		if (state != STATE_DOC_END) {
			next();
			if (state == STATE_TEXT_COALESCED && textWhitespaceOnly) {
				next();
			}

		}

		return state;
	}

	public boolean nextBoolean() {
		next();
		return hasValue();
	}

	public int nextInt() {
		next();
		return getIntValue();
	}

	public long nextLong() {
		next();
		return getLongValue();
	}

	public String nextText() {
		next();
		return text;
	}

	/** Reads the next text body, if any, and advances past it. */
	public String readText() {
		// Returns "" when the next event is not text, and that event is consumed either way. After
		// a text event, the event that follows it, such as the element's close tag, is consumed
		// too.
		String value = "";
		next();
		if (state == STATE_TEXT_COALESCED) {
			value = getText();
			next();
		}
		return value;
	}

	// -------------------------------------------------------------------
	// Current-element accessors
	// -------------------------------------------------------------------

	public int getState() {
		return this.state;
	}

	public short getTagId() {
		return this.tagId;
	}

	public int getDepth() {
		return this.depth;
	}

	public String getText() {
		return this.text;
	}

	public int getIntValue() {
		return getIntValueOr(0);
	}

	public int getIntValueOr(int defaultValue) {
		return StringUtils.parseIntOrDefault(this.text, defaultValue);
	}

	public long getLongValue() {
		return getLongValueOr(0L);
	}

	public long getLongValueOr(long defaultValue) {
		return StringUtils.parseLongOrDefault(this.text, defaultValue);
	}

	public boolean hasValue() {
		return getIntValueOr(0) != 0;
	}

	public String getStringAttr(short name) {
		// Scans from the last attribute back to the first, so when a name repeats, the last one
		// read wins. Stored keys are compared after decodeKey.
		int i = (this.attrCount * ATTR_ENTRY_SIZE) - ATTR_ENTRY_SIZE;
		while (i >= 0) {
			if (BaseRequestBuilder.decodeKey(this.attrs[i + A_IDX_KEY]) == name) {
				String value = this.attrs[i + A_IDX_VALUE];
				return value;
			}
			i -= ATTR_ENTRY_SIZE;
		}
		return null;
	}

	public int getIntAttrOr(short name, int defaultValue) {
		return StringUtils.parseIntOrDefault(getStringAttr(name), defaultValue);
	}

	public int getIntAttr(short name) {
		return getIntAttrOr(name, 0);
	}

	public long getLongAttrOr(short name, long defaultValue) {
		String s = getStringAttr(name);
		long v = defaultValue;
		// An absent, empty or unparsable value gives defaultValue.
		if (s != null && s.length() > 0) {
			try {
				v = Long.parseLong(s);
			} catch (Exception e) {
			}
		}
		return v;
	}

	public long getLongAttr(short name) {
		return getLongAttrOr(name, 0L);
	}

	public boolean hasAttr(short name) {
		return getIntAttrOr(name, 0) != 0;
	}

	public boolean[] getBooleanArray(short name) {
		String encoded = getStringAttr(name);
		// An absent attribute gives null, not an empty array; otherwise the value is
		// Base64-decoded before it is parsed.
		if (encoded == null) {
			return null;
		}
		return BooleanStrings.parseBooleans(Base64Codec.decode(encoded));
	}

	// -------------------------------------------------------------------
	// Tag predicates
	// -------------------------------------------------------------------

	public boolean isCurrentTag(short name) {
		return this.state == STATE_OPEN_TAG && name == this.tagId;
	}

	public boolean matchesTag(int event, short name) {
		return event == STATE_OPEN_TAG && this.tagId == name;
	}

	public boolean isDocEnd() {
		return this.state == STATE_DOC_END;
	}

	public boolean isFinished() {
		return this.state == STATE_DOC_END;
	}

	public boolean isTagEnd(int event, short name) {
		return event == STATE_CLOSE_TAG && this.tagId == name;
	}

	public boolean isCloseTag(short name) {
		return this.state == STATE_CLOSE_TAG && this.tagId == name;
	}

	public boolean matchesCurrentTag(short name) {
		return this.state == STATE_OPEN_TAG && name == this.tagId;
	}

	public boolean isTagAt(int depth, short name) {
		// depth is 1-based: the element at that depth sits at tagStack[depth - 1].
		return this.tagStack[depth - 1] == name;
	}

	public boolean isPrevTag(short name) {
		// Checks the element one level above the current one, its parent, so depth must be at
		// least 2.
		return isTagAt(this.depth - 1, name);
	}

	// -------------------------------------------------------------------
	// Dump / name resolution
	// -------------------------------------------------------------------

	public void dump() {
		if (this.out == null) {
			return;
		}

		if (this.state == STATE_OPEN_TAG || this.state == STATE_CLOSE_TAG) {

			// An open tag always starts a new indented line. A close tag does so only when its id
			// differs from the last open tag printed, so empty elements print as <x></x>.
			if (this.state == STATE_OPEN_TAG || this.lastPrintedTag != this.tagId) {
				this.out.println();
				// Indentation is four spaces per level beyond the first.
				for (int i = 1; i < this.depth; i++) {
					this.out.print("    ");
				}

			}

			if (this.state == STATE_OPEN_TAG) {
				this.lastPrintedTag = this.tagId;
				String tagName = this.useNames ? tagName(this.tagId) : BaseRequestBuilder.toKeyString(this.tagId);
				this.out.print("<" + tagName);
				// Attributes print from last to first.
				int i = (this.attrCount * ATTR_ENTRY_SIZE) - ATTR_ENTRY_SIZE;
				while (i >= 0) {
					short attrCode = BaseRequestBuilder.decodeKey(this.attrs[i + A_IDX_KEY]);
					String attrValue = this.attrs[i + A_IDX_VALUE];
					String attrName = this.useNames ? tagName(attrCode) : BaseRequestBuilder.toKeyString(this.tagId);
					this.out.print(" " + attrName + "='" + attrValue + "'");
					i -= ATTR_ENTRY_SIZE;
				}

				this.out.print(">");
			} else if (this.state == STATE_CLOSE_TAG) {
				String tagName = this.useNames ? tagName(this.tagId) : BaseRequestBuilder.toKeyString(this.tagId);
				this.out.print("</" + tagName + ">");
				if (this.tagId == KEY_DOCUMENT) {
					this.out.println();
				}

			}
		}

		if (this.state == STATE_TEXT_COALESCED && this.text != null) {
			this.out.print(this.text);
		}
	}

	public String tagName(int id) {
		// Looks up a KeyNames constant by its value, passing "" as the default.
		return AppInstance.getConstantName(KeyNames.class, id, "");
	}

	// -------------------------------------------------------------------
	// Internal
	// -------------------------------------------------------------------

	private void advance() {
		// Depth drops when leaving a close event, not on entering it, so during a close event
		// getDepth still counts the closed element.
		if (this.state == STATE_CLOSE_TAG) {
			this.depth--;
		}

		// Synthetic close for an element without content: no token is read, and tagId and the
		// attributes stay those of the open tag.
		if (this.pendingClose) {
			this.state = STATE_CLOSE_TAG;
			this.pendingClose = false;
			return;
		}

		this.text = null;
		this.tagId = -1;

		// Padding bytes before a token are skipped.
		int token = peekToken();
		while (token == T_PADDING) {
			this.peekedToken = -2;
			token = peekToken();
		}
		this.peekedToken = -2; // consume the resolved token

		if (token == T_STREAM_END) {
			this.state = STATE_DOC_END;
			return;
		}

		if (token == T_CLOSE_TAG) {
			this.state = STATE_CLOSE_TAG;
			// The closing tag's id comes from the stack, because the token carries none.
			this.tagId = this.tagStack[this.depth - 1];

		} else if (token == T_ENTITY) {
			// a single character; its key is "#" followed by the character code
			this.state = STATE_ENTITY;
			char c = (char) readVarInt();
			this.text = "" + c;
			// Control characters and space count as whitespace.
			this.textWhitespaceOnly &= c <= ' ';
			this.tagId = BaseRequestBuilder.decodeKey("#" + (int) c);

		} else if (token == T_TEXT_RAW) {
			this.state = STATE_TEXT_COALESCED;
			this.text = readInlineString();

		} else if (token == T_IGNORED) {
			// The token is skipped and the one after it is read in its place.
			this.state = STATE_DOC_START;
			advance();
			return;

		} else if (token == T_CACHED_STRING) {
			this.state = STATE_TEXT_COALESCED;
			this.text = readCachedString();
			// Pool strings are tested with trim, so any character up to space counts as
			// whitespace.
			this.textWhitespaceOnly &= this.text.trim().length() == 0;

		} else if ((token >= 64 && token <= 66) || (token >= 128 && token <= 130)
				|| (token >= 192 && token <= 195)) {
			// Reserved token ranges; T_IGNORED (67) and T_CACHED_STRING (131) lie just past them
			// and are tested earlier.
			this.state = STATE_ERROR;
			throw new RuntimeException();
		} else {
			// Any other byte is an element token.
			openTag(token);
		}
	}

	/**
	 * Decodes an element token: the low six bits pick the name, 0x80 says attributes follow, and
	 * 0x40 says content follows. Example: 0x84 has name bits 4, so lookupName reads the name from
	 * the pool; with 0x40 clear, the element gets an immediate synthetic close.
	 */
	private void openTag(int token) {
		this.state = STATE_OPEN_TAG;
		this.tagId = BaseRequestBuilder.decodeKey(lookupName(this.tagNames, token & T_TAG_MASK));
		// Attributes of the previous element are dropped even when this element has none.
		this.attrCount = 0;
		if ((token & TAG_ATTR_FLAG) != 0) {
			readAttributes();
		}

		this.pendingClose = (token & TAG_CONTENT_FLAG) == 0;
		this.depth++;
		// Grows the stack before storing, so nesting deeper than the initial 16 levels fits.
		this.tagStack = growShorts(this.tagStack, this.depth);
		this.tagStack[this.depth - 1] = this.tagId;
	}

	private int peekToken() {
		if (this.peekedToken == -2) {
			// Reads one unsigned byte once and keeps it until a caller sets peekedToken back to
			// -2.
			this.peekedToken = this.reader.readUnsignedByte();
		}
		return this.peekedToken;
	}

	/** Reads attribute name/value pairs until {@link #T_ATTRS_END}. */
	private void readAttributes() {
		int token = readByte();
		while (token != T_ATTRS_END) {
			String attrName;
			while (token == T_PADDING) {
				token = readByte();
			}
			// Name tokens go through lookupName: after masking to seven bits, 4 reads the name
			// from the pool and 5 or more index attrNames.
			attrName = lookupName(this.attrNames, token);
			// A name that contains '=' (char 61) carries the start of its value: "k=v" becomes
			// name "k", with the value starting as "v".
			int eqIdx = attrName == null ? -1 : attrName.indexOf(61);
			StringBuilder value;
			if (eqIdx == -1) {
				value = new StringBuilder();
			} else {
				value = new StringBuilder(attrName.substring(eqIdx + 1));
				attrName = attrName.substring(0, eqIdx);
			}
			token = readByte();
			// the value runs on while value tokens follow
			while (token > 128 || token == T_PADDING || token == T_ENTITY || token == T_TEXT_RAW
					|| token == T_CACHED_STRING || token >= 64 && token <= 66 || token >= 128 && token <= 130) {
				// Padding inside a value is dropped. A token that is not a value token ends the
				// value and is then handled as the next attribute's name or as T_ATTRS_END.
				if (token != T_PADDING) {
					if (token == T_ENTITY) {
						value.append((char) readVarInt());
					} else if (token == T_TEXT_RAW) {
						value.append(readInlineString());
					} else if (token == T_CACHED_STRING) {
						value.append(readCachedString());
					} else if ((token >= 64 && token <= 66) || (token >= 128 && token <= 130)
							|| (token >= 192 && token <= 195)) {
						throw new RuntimeException();
					} else {
						// Other tokens above 128 are value fragments taken from attrValues; an
						// unknown index appends nothing.
						String part = lookupName(this.attrValues, token);
						value.append(part != null ? part : "");
					}
				}
				token = readByte();
			}
			// Each attribute takes four slots, filled as "", null, key and value; growing first
			// keeps room for the new entry.
			this.attrs = growStrings(this.attrs, (this.attrCount * ATTR_ENTRY_SIZE) + ATTR_ENTRY_SIZE);
			this.attrs[this.attrCount * ATTR_ENTRY_SIZE] = "";
			this.attrs[(this.attrCount * ATTR_ENTRY_SIZE) + 1] = null;
			this.attrs[(this.attrCount * ATTR_ENTRY_SIZE) + A_IDX_KEY] = attrName;
			this.attrs[(this.attrCount * ATTR_ENTRY_SIZE) + A_IDX_VALUE] = value.toString();
			this.attrCount++;
		}
	}

	private int readByte() {
		return this.reader.readUnsignedByte();
	}

	/** 7-bit big-endian encoding; continues while the high bit is set (b &amp; 0x80 != 0). */
	private int readVarInt() {
		// Example: bytes 0x81 0x05 give (1 << 7) | 5 = 133. At the end of the data, the value read
		// so far is returned.
		int result = 0;
		int b;
		do {
			b = readByte();
			if (b == -1) {
				return result;
			}
			result = (result << 7) | (b & 127);
		} while ((b & 128) != 0);
		return result;
	}

	private String readInlineString() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(32);
		// Bytes 1 to 32 count as whitespace. Each byte is tested unsigned, so UTF-8 multi-byte
		// sequences count as text.
		boolean onlyWhitespace = true;
		while (true) {
			int b = this.reader.readUnsignedByte();
			if (b != 0 && b != -1) {
				if (b > 32) {
					onlyWhitespace = false;
				}
				baos.write(b);
			} else {
				// A zero byte or the end of the data ends the string; the whitespace result is
				// ANDed into the flag that next() set.
				this.textWhitespaceOnly &= onlyWhitespace;
				return Utf8Text.fromBytes(baos.toByteArray());
			}
		}
	}

	private String readCachedString() {
		int len;
		// The var-int is a byte offset into the pool.
		int index = readVarInt();
		if (this.stringCache == null) {
			this.stringCache = new CharMap<String>(256);
		}
		// An offset past the pool gives "" instead of a read outside it; an offset equal to
		// dataLength yields an empty string below.
		if (index < 0 || index > this.dataLength || this.dataOffset + this.dataLength > this.data.length) {
			return "";
		}
		String value = this.stringCache.get(index);
		if (value == null) {
			len = index;
			// A pool string ends at a zero byte or at the pool end. Example: for pool bytes "ab",
			// 0, "cd", 0, offset 3 stops at 5, giving "cd".
			while (len < this.dataLength && this.data[this.dataOffset + len] != 0) {
				len++;
			}
			value = Utf8Text.fromBytes(this.data, this.dataOffset + index, len - index);
			// Caching by offset means each pool string is decoded once per packet.
			this.stringCache.put(index, value);
		}
		return value;
	}

	/** Resolves a name token against the given table; index -1 reads from the string pool. */
	private String lookupName(String[] packetSpecific, int token) {
		// Only the low seven bits count. With base 5, a value of 4 is a pool reference that reads
		// its own var-int, and 5 or more index the table, so 0x87 gives index 2. Lower values,
		// out-of-range indexes, a null table or a null entry give null.
		int poolIdx = (token & 127) - AUX_POOL_IDX_BASE;
		if (poolIdx == -1) {
			return readCachedString();
		}
		if (poolIdx >= 0 && packetSpecific != null && poolIdx < packetSpecific.length) {
			String value = packetSpecific[poolIdx];
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	private String[] growStrings(String[] array, int minSize) {
		if (array.length >= minSize) {
			return array;
		}
		// Grows to minSize + 16 and copies the old contents; for example, a 16-slot stack reaching
		// depth 17 becomes 33 long. growShorts follows the same rule.
		String[] grown = new String[minSize + 16];
		System.arraycopy(array, 0, grown, 0, array.length);
		return grown;
	}

	private short[] growShorts(short[] array, int minSize) {
		if (array.length >= minSize) {
			return array;
		}
		short[] grown = new short[minSize + 16];
		System.arraycopy(array, 0, grown, 0, array.length);
		return grown;
	}

	// -------------------------------------------------------------------
	// Stream tokens and type codes
	// -------------------------------------------------------------------

	static final int T_PADDING = 0; // skipped wherever a token is expected
	/**
	 * Matches the -1 that readVarInt treats as the end of the data.
	 */
	static final int T_STREAM_END = -1;
	static final int T_CLOSE_TAG = 1; // closes the innermost open element
	/**
	 * Shares the value 1 with T_CLOSE_TAG; only readAttributes reads it, inside an attribute list.
	 */
	static final int T_ATTRS_END = 1; // ends an attribute list
	static final int T_ENTITY = 2; // single character given as a var-int
	static final int T_TEXT_RAW = 3; // zero-terminated inline UTF-8 text
	/**
	 * Skipped by advance, which reads the following token in its place.
	 */
	static final int T_IGNORED = 67;
	static final int T_CACHED_STRING = 131; // var-int offset into the string pool

	static final int T_TAG_MASK = 0x3F;
	static final int TAG_ATTR_FLAG = 0x80; // element carries attributes
	static final int TAG_CONTENT_FLAG = 0x40; // element has content; otherwise a close follows at once

	static final int AUX_POOL_IDX_BASE = 0x05; // table index i = (token & 0x7F) - base

	static final int ATTR_ENTRY_SIZE = 4; // ["", null, key, value]
	static final int A_IDX_KEY = 2;
	static final int A_IDX_VALUE = 3;

	// -------------------------------------------------------------------
	// Reader state codes
	// -------------------------------------------------------------------

	static final int STATE_DOC_START = 0;
	static final int STATE_DOC_END = 1;
	static final int STATE_OPEN_TAG = 2;
	static final int STATE_CLOSE_TAG = 3;
	/**
	 * Values below this one are structural events; next() relies on this order when it keeps the
	 * lowest state of a run.
	 */
	static final int STATE_TEXT_COALESCED = 4;
	static final int STATE_ENTITY = 6;
	static final int STATE_ERROR = 64;

	/**
	 * Id of the document element; dump ends the line after its close tag.
	 */
	static final int KEY_DOCUMENT = 0;
}
