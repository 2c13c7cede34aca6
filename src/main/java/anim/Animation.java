/*
 * Loads a packed binary animation resource and draws it, or reports its boxes, bounds and timing.
 * load points the shared static reader at the resource, and readData then fills parallel arrays in
 * a fixed order: per-animation entry tables, frame sprites, per-frame part lists, per-frame boxes,
 * then a duration table. A frame's parts refer either to a gob in the attached GobSet or, past its
 * end, to another frame, so drawFrame recurses. drawGob then either paints through a Graphics or
 * records a DrawCall while collectDrawCalls runs. setGobSet must come before drawing, because
 * drawFrame reads the length of the gob array.
 */
package anim;

import app.asset.AssetLoader;
import app.render.Graphics;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Disposable;
import game.scene.SceneManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Animation implements Disposable {
	/**
	 * Each constant's bit is 1 << ordinal, so the order of the constants fixes the bit layout of
	 * the flags value read from the file; reordering them changes which optional arrays get read.
	 */
	private enum FrameFlag {
		FRAME_REF_ARGB,
		FRAME_REF_SCALE,
		FRAME_GOB_ARGB,
		FRAME_GOB_SCALE;

		public int bit() {
			return 1 << ordinal();
		}

		public boolean isSet(int flags) {
			return (flags & this.bit()) != 0;
		}
	}

	/**
	 * Set only for the span of load; readData and the read helpers all use it, so they work only
	 * between its assignment and its clearing.
	 */
	private static DataInputStream reader;
	/**
	 * One shared insets object, refilled before each NinePatchSprite or BoxFrame is built from it.
	 */
	private static final DefaultInsets scratchBounds = new DefaultInsets();
	/**
	 * Must stay sorted, because readData checks it with Arrays.binarySearch.
	 */
	private static final int[] SUPPORTED_VERSIONS;

	/**
	 * Start of each animation's run of entries in frameIndices, frameOffsetX/Y and frameFlags;
	 * these are prefix sums of frameCounts.
	 */
	char[] framePropertyOffsets;
	char[] frameCounts;
	/**
	 * Per entry, the frame drawn; computeBounds passes it to getFrameAt.
	 */
	char[] frameIndices;
	/**
	 * Table indexed by the low 6 bits of an entry's frameFlags byte.
	 */
	char[] frameDurations;
	/**
	 * Start of each frame's boxes in boxX, boxY, gobXFlip, gobYFlip and gobFlags.
	 */
	char[] boxStarts;
	/**
	 * Per part, a gob id, or a nested frame id offset by the gob count.
	 */
	char[] partRefs;

	int[] frameColors;
	/**
	 * Cache for getFrameWidth; 0 means not yet summed.
	 */
	private int[] frameWidths;
	private NinePatchSprite[] frames;
	private BoxFrame[] frameBounds;
	/**
	 * Non-null only while collectDrawCalls runs.
	 */
	private ArrayList<DrawCall> drawCalls;
	GobSet gobSet;

	short[] frameOffsetX;
	short[] frameOffsetY;
	/**
	 * This and frameScaleY, frameColors, partArgb, partScaleX and partScaleY stay null when their
	 * FrameFlag bit is clear.
	 */
	float[] frameScaleX;
	float[] frameScaleY;
	short[] partX;
	short[] partY;
	int[] partArgb;
	float[] partScaleX;
	float[] partScaleY;
	short[] boxX;
	short[] boxY;
	short[] gobXFlip;
	short[] gobYFlip;

	byte[] loopCounts;
	byte[] frameFlags;
	byte[] frameInterpFlags;
	byte[] boxCounts;
	byte[] gobFlags;
	byte[] partFlags;

	private boolean flipped;
	String name = "";
	public ShaderProgram shader;
	private float originX;
	private float originY;

	Animation() {
	}

	/**
	 * Assigning the static reader first is required, because readData reads through it instead of
	 * taking a parameter.
	 */
	public static Animation load(String id) {
		reader = AssetLoader.openDataInput(id);
		Animation anim = new Animation();
		anim.name = id;
		anim.readData();
		reader = null;
		return anim;
	}

	/**
	 * The read order below is the file format; moving or skipping any read shifts every later
	 * field.
	 */
	private void readData() {

		try {
			byte version = reader.readByte();
			// The version byte is widened to int for the search; a version missing from
			// SUPPORTED_VERSIONS gives a negative result.
			if (Arrays.binarySearch(SUPPORTED_VERSIONS, version) < 0) {
				throw new RuntimeException("Attempted to load incompatible anim (rscID=" + this.name + ")", null);
			} else {
				char frameCount = reader.readChar();
				this.frameCounts = this.readChars(frameCount);
				int gobTotal = 0;
				this.framePropertyOffsets = new char[frameCount];

				// Prefix sums: frameCounts {3, 2} give offsets {0, 3} and gobTotal 5.
				for(int frameIndex = 0; frameIndex < frameCount; ++frameIndex) {
					this.framePropertyOffsets[frameIndex] = (char)gobTotal;
					gobTotal += this.frameCounts[frameIndex];
				}

				this.loopCounts = this.readSignedBytes(frameCount);
				this.frameWidths = new int[frameCount];
				this.frameFlags = new byte[gobTotal];
				this.frameInterpFlags = new byte[gobTotal];

				for(int i = 0; i < gobTotal; ++i) {
					// Low byte goes to frameFlags and bits 8-15 to frameInterpFlags, e.g. 0x0123 gives 0x23
					// and 0x01.
					int charInfo = this.readUnsignedValue();
					this.frameFlags[i] = (byte)charInfo;
					this.frameInterpFlags[i] = (byte)(charInfo >> 8 & 0xFF);
				}

				this.frameIndices = this.readChars(gobTotal);
				this.frameOffsetX = this.readSignedShorts(gobTotal);
				this.frameOffsetY = this.readSignedShorts(gobTotal);
				int flags = this.readUnsignedValue();

				if (FrameFlag.FRAME_REF_ARGB.isSet(flags))
					this.frameColors = this.readInts(gobTotal);
				if (FrameFlag.FRAME_REF_SCALE.isSet(flags)) {
					this.frameScaleX = this.readFloats(gobTotal);
					this.frameScaleY = this.readFloats(gobTotal);
				}

				// The sprite count is a plain 16-bit value, not the escaped form used by
				// readUnsignedValue.
				this.frames = new NinePatchSprite[this.reader.readChar()];

				for(int frameNum = 0; frameNum < this.frames.length; ++frameNum) {
					DefaultInsets overrides = scratchBounds;
					overrides.left = (short)this.readSignedValue();
					overrides.top = (short)this.readSignedValue();
					overrides.width = (short)this.readSignedValue();
					overrides.height = (short)this.readSignedValue();
					// All sprites receive the same scratchBounds object, refilled on each pass.
					this.frames[frameNum] = new NinePatchSprite(this, frameNum, overrides);
				}

				byte[] partCounts = this.readBytes(this.frames.length);
				int partTotal = 0;

				// layer becomes the frame's first part index and sortKey its part count; drawFrame
				// reads them that way. Counts {2, 3} give layers {0, 2} and 5 parts in all.
				for(int framex = 0; framex < this.frames.length; ++framex) {
					this.frames[framex].sortKey = (short)(partCounts[framex] & 255);
					this.frames[framex].layer = partTotal;
					partTotal += partCounts[framex] & 255;
				}

				// part transforms are packed four 2-bit values per read value
				this.partFlags = new byte[partTotal];
				int pBits = 0;
				int pRemaining = 0;

				// Only the low 8 bits of each value are consumed, high pair first: 0xE4 yields 3,
				// 2, 1, 0. Being 2 bits, a part flag can set the mirror bits but never the swap
				// bit 4.
				for(int partIndex = 0; partIndex < partTotal; ++partIndex) {
					if (pRemaining == 0) {
						pBits = this.readUnsignedValue();
						pRemaining = 8;
					}

					pRemaining -= 2;
					this.partFlags[partIndex] = (byte)(pBits >> pRemaining & 3);
				}

				this.partRefs = this.readChars(partTotal);
				this.partX = this.readSignedShorts(partTotal);
				this.partY = this.readSignedShorts(partTotal);

				if (FrameFlag.FRAME_GOB_ARGB.isSet(flags))
					this.partArgb = this.readInts(partTotal);
				if (FrameFlag.FRAME_GOB_SCALE.isSet(flags)) {
					this.partScaleX = this.readFloats(partTotal);
					this.partScaleY = this.readFloats(partTotal);
				}

				this.boxCounts = this.readBytes(this.frames.length);
				this.boxStarts = new char[this.frames.length];
				int boxTotal = 0;

				// The same prefix-sum layout as framePropertyOffsets, over each frame's unsigned
				// box count.
				for(int boxIndex = 0; boxIndex < this.frames.length; ++boxIndex) {
					this.boxStarts[boxIndex] = (char)boxTotal;
					boxTotal += this.boxCounts[boxIndex] & 255;
				}

				this.boxX = this.readSignedShorts(boxTotal);
				this.boxY = this.readSignedShorts(boxTotal);
				this.gobXFlip = this.readShorts(boxTotal);
				this.gobYFlip = this.readShorts(boxTotal);
				this.gobFlags = this.readBytes(boxTotal);
				// The duration table is preceded by its own 16-bit length.
				this.frameDurations = this.readChars(this.reader.readChar());
				// In debug mode, leftover bytes mean the reads above disagree with the file
				// layout.
				if (SceneManager.debugMode && this.reader.available() > 0) {
					throw new Exception("Whoops, the anim file was longer than we expected in reading VERSION " + Arrays.toString(SUPPORTED_VERSIONS));
				}
			}
		} catch (Exception e) {
			// Every exception, including the version rejection above, is rethrown only in debug
			// mode; otherwise reading stops and load returns the partly filled Animation.
			if (SceneManager.debugMode)
				throw new RuntimeException("Anim data probably corrupted; was reading VERSION " + Arrays.toString(SUPPORTED_VERSIONS), e);
		}
	}

	/**
	 * The gob's offset and size are scaled first, then placed by offsetX/offsetY under the
	 * transform. With a Graphics, the gob is painted relative to the origin set by draw; with
	 * none, a DrawCall is recorded without subtracting the origin. With neither, nothing happens.
	 */
	private void drawGob(Graphics g, Gob gob, float translateX, float translateY, float xScale, float yScale, int transf,
			int color) {
		float xOffset = gob.offsetX * xScale;
		float yOffset = gob.offsetY * yScale;
		float gWidth = gob.width * xScale;
		float gHeight = gob.height * yScale;
		translateX += offsetX(xOffset, yOffset, gWidth, gHeight, transf);
		translateY += offsetY(xOffset, yOffset, gWidth, gHeight, transf);
		if (g != null) {
			int prevColor = g.getPaintARGB();
			// The paint colour is switched only when it differs, and it is restored afterwards so
			// the caller's colour survives.
			boolean colorized = prevColor != color;
			if (colorized)
				g.setPaintARGB(color);
			gob.drawScaled(g, translateX - this.originX, translateY - this.originY, transf, gWidth, gHeight);
			if (colorized)
				g.setPaintARGB(prevColor);
		} else if (this.drawCalls != null)
			this.drawCalls.add(new DrawCall(gob, translateX, translateY, gWidth, gHeight, transf, color));
	}

	/**
	 * Walks sortKey parts starting at index layer. Each part's flags are XORed with the incoming
	 * transform, and its scale and colour are multiplied into the inherited ones, so nested frames
	 * compose. For example, with 10 gobs a part id of 12 draws frame 2. Nesting recurses with no
	 * depth limit, so the frame references in the data must not form a cycle.
	 */
	private void drawFrame(Graphics g, int frameIndex, float x, float y, int transf, float xScale, float yScale,
			int color) {
		NinePatchSprite frame = this.getFrameAt(frameIndex);
		int gobIndex = frame.layer;
		int numGobs = frame.sortKey;
		Gob[] gobSet = this.getGobs();

		while (numGobs-- > 0) {
			char gobId = this.partRefs[gobIndex];
			int effectiveTransf = this.partFlags[gobIndex] ^ transf;
			short offsetX = this.partX[gobIndex];
			short offsetY = this.partY[gobIndex];
			float gobScaleX = this.partScaleX == null ? 1.0F : this.partScaleX[gobIndex];
			float gobScaleY = this.partScaleY == null ? 1.0F : this.partScaleY[gobIndex];
			int effectiveColor = this.partArgb == null ? color : ColorUtil.multiply(color, this.partArgb[gobIndex]);
			// The parent offset is mirrored only by the mirror bits 2 and 1; the swap bit is
			// applied to gobs inside drawGob.
			float gobOffsetX = (transf & 2) != 0 ? -(offsetX * xScale) : offsetX * xScale;
			float gobOffsetY = (transf & 1) != 0 ? -(offsetY * yScale) : offsetY * yScale;
			float gobX = x + gobOffsetX;
			float gobY = y + gobOffsetY;
			float childScaleX = xScale * gobScaleX;
			float childScaleY = yScale * gobScaleY;
			// ids past the gob set refer to nested frames
			if (gobId >= gobSet.length)
				this.drawFrame(g, gobId - gobSet.length, gobX, gobY, effectiveTransf, childScaleX, childScaleY, effectiveColor);
			else
				this.drawGob(g, gobSet[gobId], gobX, gobY, childScaleX, childScaleY, effectiveTransf, effectiveColor);
			++gobIndex;
		}

	}

	private char[] readChars(int len) throws Exception {
		char[] values = new char[len];

		for (int i = 0; i < values.length; ++i)
			values[i] = (char) this.readUnsignedValue();

		return values;
	}

	private float[] readFloats(int len) throws IOException {
		float[] values = new float[len];

		for (int i = 0; i < values.length; ++i)
			values[i] = this.reader.readFloat();

		return values;
	}

	private int[] readInts(int len) throws Exception {
		int[] values = new int[len];

		for (int i = 0; i < values.length; ++i)
			values[i] = this.reader.readInt();

		return values;
	}

	// a byte of -128 escapes to a following 16-bit signed value
	private static int readSignedValue() throws Exception {
		byte value = reader.readByte();
		return value == -128 ? reader.readShort() : value;
	}

	// a byte of 255 escapes to a following 16-bit unsigned value
	private static int readUnsignedValue() throws Exception {
		// DataInputStream.read returns -1 at end of stream instead of throwing, so this yields -1
		// there.
		int value = reader.read();
		return value == 255 ? reader.readChar() : value;
	}

	private byte[] readSignedBytes(int len) throws Exception {
		byte[] values = new byte[len];

		for (int i = 0; i < values.length; ++i)
			values[i] = (byte) readSignedValue();

		return values;
	}

	private short[] readSignedShorts(int len) throws Exception {
		short[] values = new short[len];

		for (int i = 0; i < values.length; ++i)
			values[i] = (short) readSignedValue();

		return values;
	}

	/**
	 * Values from 128 to 255 wrap to negative bytes, so readers mask them with & 255.
	 */
	private byte[] readBytes(int len) throws Exception {
		byte[] values = new byte[len];

		for (int i = 0; i < values.length; ++i)
			values[i] = (byte) readUnsignedValue();

		return values;
	}

	/**
	 * Values above 32767 wrap to negative shorts when cast.
	 */
	private short[] readShorts(int len) throws Exception {
		short[] values = new short[len];

		for (int i = 0; i < values.length; ++i)
			values[i] = (short) readUnsignedValue();

		return values;
	}

	/**
	 * Bounds of an animation's entries, taken as the union of each entry's frame rectangle shifted
	 * by its offset. Two entries with a 10x5 rectangle at (0,0) and at (4,-2) give left 0, top -2,
	 * width 14, height 7.
	 */
	private void computeBounds(int index, int transform, DefaultInsets dest) {
		int offset = this.getGobCount(index);
		char gobI = this.framePropertyOffsets[index];
		int i = 0;
		float boundsLeft = Float.MAX_VALUE;
		float boundsTop = Float.MAX_VALUE;
		float boundsRight = -Float.MAX_VALUE;
		float boundsBottom = -Float.MAX_VALUE;

		while (i < offset) {
			int j = gobI + i;
			char gobId = this.frameIndices[j];
			short x = this.frameOffsetX[j];
			short y = this.frameOffsetY[j];
			NinePatchSprite sprite = this.getFrameAt(gobId);
			// The x, y, width and height of each rectangle come from these margin getters, each
			// evaluated for the same transform.
			float xOffset = sprite.getRightMarginAt(transform);
			float yOffset = sprite.getTopMarginAt(transform);
			float boxRelativeX;
			float boxRelativeY;
			if (transform != 0) {
				boxRelativeX = x;
				boxRelativeY = y;
				// With w and h of 0, only the point itself is mirrored or swapped.
				xOffset += this.offsetX(boxRelativeX, boxRelativeY, 0.0F, 0.0F, transform);
				yOffset += this.offsetY(boxRelativeX, boxRelativeY, 0.0F, 0.0F, transform);
			} else {
				xOffset += x;
				yOffset += y;
			}

			boundsLeft = Math.min(boundsLeft, xOffset);
			boundsTop = Math.min(boundsTop, yOffset);
			boundsRight = Math.max(boundsRight, xOffset + sprite.getBottomMarginAt(transform));
			boundsBottom = Math.max(boundsBottom, yOffset + sprite.getLeftMarginAt(transform));
			++i;
		}

		dest.left = boundsLeft;
		dest.top = boundsTop;
		// With no entries, left and top stay at Float.MAX_VALUE while width and height become 0.
		dest.width = boundsLeft == Float.MAX_VALUE && boundsRight == -Float.MAX_VALUE ? 0.0F : boundsRight - boundsLeft;
		dest.height = boundsTop == Float.MAX_VALUE && boundsBottom == -Float.MAX_VALUE ? 0.0F : boundsBottom - boundsTop;
	}

	// transform bits: 4 = swap axes, 2 = mirror x, 1 = mirror y
	public static float offsetX(float x, float y, float w, float h, int t) {
		if ((t & 4) != 0) {
			if ((t & 1) != 0)
				y = -(y + h);
		} else if ((t & 2) != 0)
			y = -(x + w);
		else
			y = x;

		return y;
	}

	/**
	 * The counterpart of offsetX: the swap bit reads x and mirrors it by bit 2; otherwise y is
	 * read and mirrored by bit 1.
	 */
	public static float offsetY(float x, float y, float w, float h, int t) {
		if ((t & 4) != 0) {
			if ((t & 2) != 0)
				x = -(x + w);
		} else if ((t & 1) != 0)
			x = -(y + h);
		else
			x = y;

		return x;
	}

	/**
	 * Any scale other than 1 is handed to the Graphics rather than to drawFrame, which always
	 * starts at scale 1. The previous scale, shader and translation are restored afterwards, in
	 * reverse order.
	 */
	public void draw(Graphics g, int frameIndex, float x, float y, int transf, int argb, float xScale, float yScale) {
		if (SceneManager.debugMode) {
			if (g == null)
				throw new NullPointerException("Graphics context supplied is null");

			if (this.gobSet == null || this.gobSet.gobs == null)
				throw new NullPointerException("GobSet or Gob array supplied is null");

			if ((transf & 7) != transf)
				throw new IllegalArgumentException("Transformation supplied (" + transf + ") is invalid");

			if (this.frames.length == 0)
				throw new NullPointerException("Animation set contains no frame");
		}

		float prevScaleX = g.getScaleX();
		float prevScaleY = g.getScaleY();
		ShaderProgram prevProgram = g.getShader();
		g.setShader(shader);
		this.originY = 0;
		this.originX = 0;
		this.flipped = xScale != 1.0F || yScale != 1.0F;

		Drawable2 frame = this.getFrameAt(frameIndex);

		if (flipped) {
			g.setScaleXY(prevScaleX * xScale, prevScaleY * yScale);
			// The origin is built from the frame's margin getters; x and y are shifted by it here,
			// and drawGob subtracts it again.
			this.originX = (frame.getRightMargin() + (frame.getMinHeight() / 2));
			this.originY = (frame.getTopMargin() + (frame.getLeftMargin() / 2));

			x += this.originX;
			y += this.originY;
		}

		// The position is multiplied by the scale in effect before this call, and the same values
		// are used to undo the translation below.
		float scaledX = x * prevScaleX;
		float scaledY = y * prevScaleY;
		g.translate(scaledX, scaledY);
		this.drawFrame(g, frameIndex, 0.0F, 0.0F, transf, 1.0F, 1.0F, argb);
		g.translate(-scaledX, -scaledY);
		if (flipped)
			g.setScaleXY(prevScaleX, prevScaleY);
		g.setShader(prevProgram);
	}

	public void setGobSet(GobSet gobSet) {
		this.gobSet = gobSet;
	}

	@Override
	public void dispose() {
		if (gobSet != null)
			gobSet.dispose();
	}

	/**
	 * The id is an animation index, bounded by getFrameCount. Bounds are computed once with
	 * transform 0 and cached per index.
	 */
	public BoxFrame getFrame(int frameId) {
		if (this.frameBounds == null)
			this.frameBounds = new BoxFrame[this.getFrameCount()];

		BoxFrame bounds = this.frameBounds[frameId];

		if (bounds == null) {
			DefaultInsets insets = scratchBounds;
			this.computeBounds(frameId, 0, insets);
			bounds = new BoxFrame(this, frameId, insets);
			this.frameBounds[frameId] = bounds;
		}

		return bounds;
	}

	/**
	 * Sums the duration-table entries named by the low 6 bits of each entry's flags. Durations
	 * 100, 100 and 50 give 250. An out-of-range id returns 0, and a sum of 0 is recomputed on
	 * every call because 0 marks an empty cache slot.
	 */
	public int getFrameWidth(int frameId) {
		int width = 0;

		if (frameId >= 0 && frameId < this.getFrameCount()) {
			width = this.frameWidths[frameId];
			if (width == 0) {
				int start = this.framePropertyOffsets[frameId];

				for (int i = this.getGobCount(frameId); --i >= 0; width += this.frameDurations[this.frameFlags[start + i]
						& 63]) {
				}

				this.frameWidths[frameId] = width;
			}
		}

		return width;
	}

	/** The play time of an animation in milliseconds: the sum of its frame durations. */
	public int getDuration(int animIndex) {
		return this.getFrameWidth(animIndex);
	}

	/**
	 * Equals the animation count read at load, since loopCounts has one value per animation.
	 */
	public int getFrameCount() {
		return this.loopCounts.length;
	}

	public String getName() {
		return this.name;
	}

	public NinePatchSprite getFrameAt(int frame) {
		return this.frames[frame];
	}

	/**
	 * Writes five ints per box: x, y, w, h and type. A negative type matches all boxes. The loop
	 * needs five free slots, so a dest of length 10 holds two boxes. Boxes skipped by type use no
	 * slots. With the swap bit set, w and h are exchanged.
	 */
	public int getBoxesXywht(int frameIndex, int flags, int[] dest, int type) {
		if (SceneManager.debugMode) {
			if (dest == null)
				throw new NullPointerException("Supplied xywht array is null");

			if ((flags & 7) != flags)
				throw new IllegalArgumentException("Transformation supplied (" + flags + ") is invalid");

			if (type >= 0 && (type & 31) != type)
				throw new IllegalArgumentException("Requested type (" + type + ") is invalid");
		}

		int boxIndex = this.boxStarts[frameIndex];
		int end = boxIndex + (this.boxCounts[frameIndex] & 255);
		int count = 0;
		int m = 0;

		while (boxIndex < end && m + 4 < dest.length) {
			int gobType = this.gobFlags[boxIndex] & 31;
			if (type >= 0 && gobType != type) {
				++boxIndex;
			} else {
				++count;
				int bx = this.boxX[boxIndex];
				int by = this.boxY[boxIndex];
				short w = this.gobXFlip[boxIndex];
				short h = this.gobYFlip[boxIndex];
				if ((flags & 4) != 0) {
					// Coordinates are cast to short, so values outside 16 bits wrap.
					dest[m++] = (short) (int) offsetX(bx, by, w, h, flags);
					dest[m++] = (short) (int) offsetY(bx, by, w, h, flags);
					short tmp = h;
					h = w;
					w = tmp;
				} else {
					if ((flags & 2) != 0)
						bx = -(bx + w);

					if ((flags & 1) != 0)
						by = -(by + h);

					dest[m++] = ((short) bx);
					dest[m++] = ((short) by);
				}

				dest[m++] = w;
				dest[m++] = h;
				dest[m++] = ((short) gobType);
				++boxIndex;
			}
		}

		return count;
	}

	/**
	 * Fills the existing Rect2 objects in dest; its elements must be non-null. index gets the low
	 * 5 type bits, and kind is 3 or 4 depending on bit 32 of the box flags.
	 */
	public int getBoxes(int frameIndex, int flags, Rect2[] dest, int type) {
		if (SceneManager.debugMode) {
			if (dest == null)
				throw new NullPointerException("Supplied boxes array is null");

			if ((flags & 7) != flags)
				throw new IllegalArgumentException("Transformation supplied (" + flags + ") is invalid");

			if (type >= 0 && (type & 31) != type)
				throw new IllegalArgumentException("Requested type (" + type + ") is invalid");
		}

		int boxIndex = this.boxStarts[frameIndex];
		int end = boxIndex + (this.boxCounts[frameIndex] & 255);
		int count = 0;

		while (boxIndex < end && count < dest.length) {
			int gobType = this.gobFlags[boxIndex] & 31;
			if (type >= 0 && gobType != type) {
				++boxIndex;
			} else {
				Rect2 box = dest[count];
				int bx = this.boxX[boxIndex];
				int by = this.boxY[boxIndex];
				short w = this.gobXFlip[boxIndex];
				short h = this.gobYFlip[boxIndex];
				if (flags != 0) {
					if ((flags & 4) != 0) {
						box.left = offsetX(bx, by, w, h, flags);
						box.top = offsetY(bx, by, w, h, flags);
						short tmp = h;
						h = w;
						w = tmp;
					} else {
						if ((flags & 2) != 0)
							bx = -(bx + w);

						box.left = bx;
						box.top = (flags & 1) == 0 ? by : -(by + h);
					}
				} else {
					box.left = bx;
					box.top = by;
				}

				box.width = w;
				box.height = h;
				box.index = gobType;
				box.kind = ((this.gobFlags[boxIndex] & 32) == 0 ? 3 : 4);
				++count;
				++boxIndex;
			}
		}

		return count;
	}

	/**
	 * Runs drawFrame with no Graphics, so drawGob records every gob as a DrawCall. The origin is
	 * zeroed, and -1, the all-bits-set ARGB value, is the starting colour. The field is cleared
	 * before returning, so the list belongs to the caller.
	 */
	public List<DrawCall> collectDrawCalls(int frame, int transf) {
		this.drawCalls = new ArrayList(10);
		this.originX = 0;
		this.originY = 0;

		this.drawFrame((Graphics) null, frame, 0.0F, 0.0F, transf, 1.0F, 1.0F, -1);
		ArrayList<DrawCall> drawCalls = this.drawCalls;
		this.drawCalls = null;
		return drawCalls;
	}

	public int getGobCount(int frame) {
		return this.frameCounts[frame];
	}

	public Gob getGob(int gobNumber) {
		return this.gobSet.getGob(gobNumber);
	}

	public GobSet getGobSet() {
		return gobSet;
	}

	/**
	 * Returns null without a gob set, and drawFrame then fails when it reads the array length.
	 */
	public Gob[] getGobs() {
		return gobSet == null ? null : gobSet.gobs;
	}

	static {
		SUPPORTED_VERSIONS = new int[] { 5 };
	}
}
