/*
 * Parses a binary sprite-sheet stream into per-frame images and rectangles, then draws frames
 * plain, flipped or rotated, tiles them across the clip or a horizontal strip, or copies a 32x32
 * pixel block out of one. load reads header tags, an optional shared atlas image, then per-frame
 * tags and images. decodePng rebuilds each image's bytes by wrapping the stream data with fixed
 * leading and trailing bytes and splicing in palette bytes. In atlas mode buildRgbFrames then cuts
 * every frame into its own RGB image. The drawing and lookup methods take 1-based frame numbers,
 * where a negative number picks a remapped transform and 0 means no frame.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {
	// 帧数目
	int frameCount = 0;

		// 帧区域
		private short[][] frameRects = null;
		/**
		 * Filled from per-frame tags 1 (four bytes) and 8 (four shorts).
		 */
		private short[][] frameAnchors = null;
		/**
		 * Sheet-wide cell rectangle: slots 2 and 3 hold the header width and height, and the
		 * tiling and centring methods step by them. It is the shared GameScreen.boundsRect when
		 * either header dimension is zero.
		 */
		short[] frameRect = null;

	/**
	 * One image per frame, or null for an empty frame; in atlas mode slot 0 holds the whole atlas
	 * until buildRgbFrames replaces the entries.
	 */
	private Image[] frames = null;

		/**
		 * Allocated only when a per-frame tag -4 appears, sized like frames.
		 */
		private Image[] alphaFrames = null;

		/**
		 * Atlas positions packed as (x << 16) | y, e.g. x=64, y=32 gives 0x00400020.
		 * buildRgbFrames clears it, so the atlas branches in drawFrame and readTile run only while
		 * it is set.
		 */
		private int[] frameOrigins = null;

	/**
	 * Read from header tag -1; an entry whose length byte is zero gets null data.
	 */
	byte[] extraFlags = null;
	byte[][] extraData = null;

	/**
	 * Slots are indexed by the PROPERTY_* constants and grown on demand by setElement.
	 */
	private Object[] properties = null;
	private Object[][] frameProperties = null;

	/**
	 * Slot indices used by readExtra: tag -9 fills INTS, -11 fills SHORTS, -20 fills HEADER and
	 * CHARS.
	 */
	static final int PROPERTY_INTS =		0x00;
	static final int PROPERTY_SHORTS =		0x01;
	static final int PROPERTY_CHARS =		0x02;
	static final int PROPERTY_HEADER =		0x03;

	/**
	 * Header and per-frame tag values that load dispatches on.
	 */
	private static final int SHEET_LOCAL_RECT =	 -14;

	private static final int SHEET_ALPHA_PNG =	 -4;
	private static final int SHEET_PNG_DATA =	 -2;
	private static final int SHEET_EXTRA_DATA =	 -1;

	/**
	 * drawFrame reads only row 1, to remap the transform of a negative frame number.
	 */
	private static byte[][] transformTable = {
		{1, 0, 3, 2, 6, 7, 4, 5},
		{2, 3, 0, 1, 5, 4, 7, 6},
		{3, 2, 1, 0, 7, 6, 5, 4},
		{4, 5, 6, 7, 0, 1, 2, 3},
		{5, 4, 7, 6, 2, 3, 0, 1},
		{6, 7, 4, 5, 1, 0, 3, 2},
		{7, 6, 5, 4, 3, 2, 1, 0},
	};

	/**
	 * Written in front of every image by decodePng, since the stream stores image bytes without
	 * them.
	 */
	private static final byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};

	/**
	 * Appended after the stream bytes of every image by decodePng.
	 */
	private static final byte[] pngTrailer = {
		 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
	};

	/**
	 * 8 + 25 = 33: where decodePng places palette bytes, right after this prefix and the 25
	 * leading stream bytes, and where each palette variant is copied over them.
	 */
	private static final int paletteOffset = pngSignature.length + 25;

	/**
	 * Four-int rectangle reused by every drawFrame call of every sheet, created in the static
	 * block.
	 */
	private static int[] scratch;

	/**
	 * Reads one sheet: a header with frame count and cell size, header tags, an optional shared
	 * atlas image, then per-frame tags and images. `base` is the progress budget, and all of it is
	 * reported before returning. An IOException is rethrown unchecked. `palettes` holds the palette
	 * variants, each of the size that header tag 6 gives.
	 */
	static SpriteSheet load(final InputStream inputstream, final byte[][] palettes, final int base) {
		try {
		final SpriteSheet spritesheet = new SpriteSheet();
		// Set by any of tags -16, -17, -14, -15, 3 or 10; it decides whether one atlas image
		// precedes the frames or each frame carries its own image.
		boolean atlas = false;
		int cellStepX = 0; int cellStepY = 0;
		int paletteSize = 0; int pngLength = 0;
		byte[] pngPaletteData = null;

		// Progress not yet reported; the atlas image or the per-frame shares take it, and what is
		// left is reported at the end.
		int remaining = base;

		spritesheet.frameCount = Storage.readByte(inputstream);
		// Cell width and height are read as signed shorts; the fourth header short is read and
		// discarded.
		int i = (short) Storage.readShort(inputstream);
		int j = (short) Storage.readShort(inputstream);
		Storage.readShort(inputstream);

		// With a zero dimension, frames without their own rect resolve to boundsRect, which
		// drawFrame treats as nothing to draw.
		if ((i == 0) || (j == 0))
			spritesheet.frameRect = GameScreen.boundsRect;
		else {
			spritesheet.frameRect = new short[4];
			spritesheet.frameRect[2] = (short)i;
			spritesheet.frameRect[3] = (short)j;
		}

		j = Storage.readByte(inputstream);
		for (int k = 0; k < j; k++) {
			// Negative tags carry a short length and the rest a byte length. Only tag -2 and
			// readExtra use it; the other tags read their own fixed layout.
			int tag = (byte) inputstream.read();
			int length;
			if (tag < 0) length = Storage.readShort(inputstream);
			else   length = Storage.readByte(inputstream);

			// Tags -18 and -19 give per-frame x, y as bytes or shorts. setFrameRect ignores zeros,
			// so a frame at 0,0 gets no rect of its own.
			if (tag == -18) {
				for (int n = 0; n < spritesheet.frameCount; n++)
					spritesheet.frameRects = spritesheet.setFrameRect(spritesheet.frameRects, n, Storage.readByte(inputstream), Storage.readByte(inputstream), 0, 0);

			} else if (tag == -19) {
				for (int n = 0; n < spritesheet.frameCount; n++)
					spritesheet.frameRects = spritesheet.setFrameRect(spritesheet.frameRects, n, (short) Storage.readShort(inputstream), (short) Storage.readShort(inputstream), 0, 0);

			} else if (tag == -16) {
				// Tags -16 and -17 give per-frame width and height.
				for (int n = 0; n < spritesheet.frameCount; n++)
					spritesheet.frameRects = spritesheet.setFrameRect(spritesheet.frameRects, n, 0, 0, Storage.readByte(inputstream), Storage.readByte(inputstream));

				// Every frame is cut from one atlas image, read once after the header instead of
				// once per frame.
				atlas = true;
			} else if (tag == -17) {
				for (int n = 0; n < spritesheet.frameCount; n++)
					spritesheet.frameRects = spritesheet.setFrameRect(spritesheet.frameRects, n, 0, 0, (short) Storage.readShort(inputstream), (short) Storage.readShort(inputstream));

				atlas = true;
			} else if (tag == SHEET_LOCAL_RECT) {
				// Tags -14 and -15 give packed atlas origins, bytes or shorts, x in the high half.
				spritesheet.frameOrigins = new int[spritesheet.frameCount];
				for (int n = 0; n < spritesheet.frameCount; n++)
					spritesheet.frameOrigins[n] = (Storage.readByte(inputstream) << 16) | Storage.readByte(inputstream);

				atlas = true; // 需要从图集中分割原图
			} else if (tag == -15) {
				spritesheet.frameOrigins = new int[spritesheet.frameCount];
				for (int n = 0; n < spritesheet.frameCount; n++)
					spritesheet.frameOrigins[n] = (Storage.readShort(inputstream) << 16) | Storage.readShort(inputstream);

				atlas = true;
			} else if (tag == 3) {
				// Tags 3 and 10 give a grid step; the origins are computed only after the atlas
				// image has been read, because wrapping needs its width.
				cellStepX = Storage.readByte(inputstream);
				cellStepY = Storage.readByte(inputstream);
				atlas = true;
			} else if (tag == 10) {
				cellStepX = (short) Storage.readShort(inputstream);
				cellStepY = (short) Storage.readShort(inputstream);
				atlas = true;
			} else if (tag == 1) {
				// Tags 1 and 8 are read and discarded here, though per frame the same tags fill
				// frameAnchors.
				Storage.readByte(inputstream);
				Storage.readByte(inputstream);
				Storage.readByte(inputstream);
				Storage.readByte(inputstream);
			} else if (tag == 8) {
				Storage.readShort(inputstream);
				Storage.readShort(inputstream);
				Storage.readShort(inputstream);
				Storage.readShort(inputstream);
			} else if (tag == SHEET_EXTRA_DATA) {
				// Tag -1: a count, then for each entry a flag byte, a length byte and that many
				// bytes.
				int count = Storage.readByte(inputstream);
				spritesheet.extraFlags = new byte[count];
				spritesheet.extraData = new byte[count][];
				for (int n = 0; n < count; n++) {
					spritesheet.extraFlags[n] = (byte)Storage.readByte(inputstream);
					int dataLength;
					if ((dataLength = Storage.readByte(inputstream)) > 0) {
						spritesheet.extraData[n] = new byte[dataLength];
						Storage.readWithProgress(inputstream, spritesheet.extraData[n], 0, spritesheet.extraData[n].length, 0);
					} else {
						spritesheet.extraData[n] = null;
					}
				}

			} else if (tag == SHEET_PNG_DATA) {
				// Tag -2: palette bytes kept for decodePng, which splices them into every image.
				pngPaletteData = new byte[length];
				Storage.readWithProgress(inputstream, pngPaletteData, 0, pngPaletteData.length, 0);
			} else if (tag == 6) {
				// Tag 6: one byte is skipped, then the palette size; a missing palette set or any
				// variant of another size throws IllegalArgumentException.
				Storage.readByte(inputstream); paletteSize = Storage.readShort(inputstream);

				if (palettes == null) throw new IllegalArgumentException("Palette error");
				for (int n = 0; n < palettes.length; n++)
					if (palettes[n].length != paletteSize)
						throw new IllegalArgumentException("Palette size error");
			} else {
				// Other tags go to readExtra, which keeps -9, -11 and -20 and skips the rest by
				// length.
				spritesheet.properties = readExtra(spritesheet.properties, tag, length, inputstream);
			}
		}

		spritesheet.frames = new Image[spritesheet.frameCount];

		// The atlas is read once into frames[0] and takes the whole budget, so every per-frame
		// share below is zero.
		if (atlas && (pngLength = Storage.readInt(inputstream)) > 0) {
			spritesheet.frames[0] = decodePng(inputstream, pngLength, pngPaletteData, palettes, null, remaining);
			remaining = 0;
		}
		for (int frame = 0; frame < spritesheet.frameCount; frame++) {
			// Splits what is left evenly over the remaining frames: with 100 and 3 frames the
			// shares are 33, 33 and 34, adding up to 100.
			int frameShare = remaining / (spritesheet.frameCount - frame);
			remaining -= frameShare;
			j = Storage.readByte(inputstream);
			for (int l = 0; l < j; l++) {
				int length;
				int tag = (byte) inputstream.read();
				if (tag < 0) length = Storage.readShort(inputstream);
				else length = Storage.readByte(inputstream);
				if (tag == 1) {
					spritesheet.frameAnchors = spritesheet.setFrameRect(spritesheet.frameAnchors, frame, Storage.readByte(inputstream), Storage.readByte(inputstream), Storage.readByte(inputstream), Storage.readByte(inputstream));
				} else if (tag == 8) {
					spritesheet.frameAnchors = spritesheet.setFrameRect(spritesheet.frameAnchors, frame, (short) Storage.readShort(inputstream), (short) Storage.readShort(inputstream), (short) Storage.readShort(inputstream), (short) Storage.readShort(inputstream));
				} else if (tag == SHEET_ALPHA_PNG) {
					if (spritesheet.alphaFrames == null) spritesheet.alphaFrames = new Image[spritesheet.frames.length];

					// The alpha image gets half of this frame's share and the main image the rest:
					// a share of 33 gives 16 and 17.
					int per = frameShare / 2;
					frameShare -= per;
					spritesheet.alphaFrames[frame] = decodePng(inputstream, length, pngPaletteData, palettes, null, per);
				} else {
					spritesheet.getFrameProperties(frame);
					spritesheet.frameProperties[frame] = readExtra(spritesheet.frameProperties[frame], tag, length, inputstream);
				}
			}
			// Without an atlas each frame is followed by its own length-prefixed image; a length
			// of zero or less means no image, and boundsRect marks the frame so drawFrame skips
			// it.
			if (!atlas) {
				pngLength = Storage.readInt(inputstream);
				if (pngLength <= 0) {
					spritesheet.frames[frame] = null;
					GameScreen.advanceProgress(frameShare);
					if (spritesheet.frameRects == null) {
						spritesheet.frameRects = new short[spritesheet.frameCount][];
						for (int k = 0; k < spritesheet.frameRects.length; k++)
							spritesheet.frameRects[k] = null;
					}
					spritesheet.frameRects[frame] = GameScreen.boundsRect;
				} else {
					spritesheet.frames[frame] = decodePng(inputstream, pngLength, pngPaletteData, palettes, null, frameShare);
					int frameWidth = spritesheet.frames[frame].getWidth();
					int frameHeight = spritesheet.frames[frame].getHeight();
					// The image size becomes the frame rect when the frame already has a rect or
					// the size differs from the cell; otherwise it falls back to frameRect.
					// Because zeros are ignored, x and y set earlier survive.
					if (((spritesheet.frameRects != null && spritesheet.frameRects[frame] != null) || frameWidth != spritesheet.frameRect[2] || frameHeight != spritesheet.frameRect[3])) spritesheet.frameRects = spritesheet.setFrameRect(spritesheet.frameRects, frame, 0, 0, frameWidth, frameHeight);
				}
			}
		}

		Object obj = null;
		if (atlas) {
			// Grid origins step left to right and wrap when x reaches the atlas width: width 64
			// with step 32x16 gives (0,0), (32,0), (0,16), (32,16). They replace any from tags -14
			// or -15.
			if (cellStepX != 0) {
				spritesheet.frameOrigins = new int[spritesheet.frameCount];
				int frameWidth = spritesheet.frames[0].getWidth();
				int originX = 0; int originY = 0;
				for (int idx = 0; idx < spritesheet.frameOrigins.length; idx++) {
					spritesheet.frameOrigins[idx] = (originX << 16) | originY;
					if ((originX += cellStepX) >= frameWidth) {
						originX = 0;
						originY += cellStepY;
					}
				}
			}
			// The buffer is sized to the largest frame area, so each frame can be copied out
			// through it in turn.
			spritesheet.buildRgbFrames(spritesheet.createBuffer(null));
		}
		// Reports what the loop did not hand out, e.g. the whole budget when frameCount is 0.
		GameScreen.advanceProgress(remaining);

		return spritesheet;
		} catch (IOException e) {
			// Lets the IOException propagate without a checked declaration; the throw lets the
			// compiler see that no return is needed here.
			throw sneakyThrow(e);
		}
	}

	/**
	 * Builds the image bytes as leading bytes, 25 stream bytes, a palette slot, the remaining len
	 * - 25 stream bytes, then trailing bytes, so len must be at least 25. With palettes, each
	 * variant is copied over the slot and decoded; the first is returned and later ones go to
	 * images[k - 1]. Half of base is reported while reading and the rest as images are created.
	 */
	private static Image decodePng(final InputStream in, final int len, final byte[] paletteData, final byte[][] palettes, final Image[] images, final int base) {
		Image image = null;
		int nPaletteLen;
		if (paletteData != null) nPaletteLen = paletteData.length;
		else if (palettes != null) nPaletteLen = palettes[0].length; else nPaletteLen = 0;
		int remaining = base;
		int mid = base / 2;
		// e.g. len 500, no palette: 8 + 500 + 12 = 520 bytes.
		final byte[] buff = new byte[len + pngSignature.length + pngTrailer.length + nPaletteLen];
		int pos = 0;

		System.arraycopy(pngSignature, 0, buff, pos, pngSignature.length);
		pos += pngSignature.length;

		Storage.readWithProgress(in, buff, pos, 25, 0);
		pos += 25;

		// With palettes but no paletteData the slot stays zero until a variant is copied into it.
		if (paletteData != null) {
			System.arraycopy(paletteData, 0, buff, pos, paletteData.length);
		}
		pos += nPaletteLen;

		Storage.readWithProgress(in, buff, pos, len - 25, mid);
		pos += len - 25;

		remaining -= mid;

		System.arraycopy(pngTrailer, 0, buff, pos, pngTrailer.length);

		if (palettes != null) {
			// Each variant gets an equal share; the integer remainder, and anything
			// advanceProgress reports as not taken, is reported after the loop.
			int per = remaining / palettes.length;
			for (int k = 0; k < palettes.length; k++) {
				System.arraycopy(palettes[k], 0, buff, paletteOffset, palettes[k].length);
				Image variant = Image.createImage(buff, 0, buff.length);

				if (k == 0) {
					image = variant;
				} else {
					images[k - 1] = variant;
				}
				remaining -= GameScreen.advanceProgress(per);
			}

		} else
			image = Image.createImage(buff, 0, buff.length);

		GameScreen.advanceProgress(remaining);
		return image;
	}

	/**
	 * Returns a new array the size of the largest width * height over all frames, e.g. 16x16 and
	 * 32x8 give 256, whatever is passed in.
	 */
	private int[] createBuffer(int[] buff) {
		int len = 0;
		for (int k = 1; k <= frameCount; k++) {
			short[] rect = getFrameRect(k);
			int area = rect[2] * rect[3];
			if (area > len)   len = area;
		}
		buff = new int[len];
		return buff;
	}


	/**
	 * Cuts each atlas frame into its own image and turns pixels whose RGB is zero into 0xFFFFFF,
	 * which also clears their alpha, so black becomes fully transparent. A frame of zero width
	 * becomes null.
	 */
	private void buildRgbFrames(final int[] buffer)	{
		if (null == this.frameOrigins)
			return;

		// The atlas is captured before the loop overwrites frames[0], so later frames are still
		// cut from it.
		Image image = this.frames[0];

		for (int current = 0; current < frameCount; current++) {
			final short[] rect = this.getFrameRect(1 + current);
			if (0 != rect[2]) {
				int x = 0, y = 0;
				if (null != this.frameOrigins) {
					x = this.frameOrigins[current] >>> 16;
					y = this.frameOrigins[current] & 0xFFFF;
				} else {
					image = frames[current];
				}

				image.getRGB(buffer, 0, rect[2], x, y, rect[2], rect[3]);

				final int length = rect[2] * rect[3];
				for (int idx = 0; idx < length; idx++) {
					if (0x00 == (buffer[idx] & 0xFFFFFF)) {
						buffer[idx] = 0xFFFFFF;
					}
				}

				// 替换掉原来的图片
				this.frames[current] = Image.createRGBImage(buffer, rect[2], rect[3], true);
			} else {
				this.frames[current] = null;
			}
		}

		// From here drawFrame and readTile use the per-frame images.
		this.frameOrigins = null;
	}

	/**
	 * Only non-zero arguments overwrite fields, so a field can never be set back to zero, and an
	 * all-zero call allocates nothing. Both arrays are created on demand; callers must keep the
	 * returned array.
	 */
	private short[][] setFrameRect(short[][] rects, final int index, int x, int y, int width, int height) {
		if ((x | y | width | height) != 0) {
			if (rects == null) {
				rects = new short[frameCount][];
				for (int n = 0; n < rects.length; n++)
					rects[n] = null;

			}
			if (rects[index] == null) {
				rects[index] = new short[4];
				for (int n = 0; n < rects[index].length; n++)
					rects[index][n] = 0;

			}
			if (x != 0) rects[index][0] = (short) x;
			if (y != 0)	rects[index][1] = (short) y;
			if (width != 0) rects[index][2] = (short) width;
			if (height != 0) rects[index][3] = (short) height;
		}
		return rects;
	}

	private static Object[] readExtra(Object[] props, int type, final int length, final InputStream inputstream) throws IOException {
		// Tag -11: a count byte, then for each array a length byte and that many shorts.
		if (type == -11) {
			final short arrays[][] = new short[Storage.readByte(inputstream)][];
			for (short n = 0; n < arrays.length; n++) {
				arrays[n] = new short[Storage.readByte(inputstream)];
				for (int k = 0; k < arrays[n].length; k++)
					arrays[n][k] = (short) Storage.readShort(inputstream);

			}

			props = setElement(props, PROPERTY_SHORTS, arrays);
		} else if (type == -9) {
			// Tag -9: length / 4 ints, e.g. length 12 reads 3.
			final int ints[] = new int[length / 4];
			for (int l = 0; l < ints.length; l++)
				ints[l] = Storage.readInt(inputstream);

			props = setElement(props, PROPERTY_INTS, ints);
		} else if (type == -20) {
			// Tag -20: four raw bytes, then (length - 4) / 2 little-endian chars, e.g. length 10
			// reads 3 chars.
			final byte header[] = new byte[4];
			header[0] = (byte) inputstream.read();
			header[1] = (byte) inputstream.read();
			header[2] = (byte) inputstream.read();
			header[3] = (byte) inputstream.read();
			props = setElement(props, PROPERTY_HEADER, header);
			if (length > 4) {
				final StringBuffer stringbuffer = new StringBuffer(length - 4 >> 1);
				for (int n = 0; n < stringbuffer.capacity(); n++)
					stringbuffer.append((char) (inputstream.read() + (inputstream.read() << 8)));

				props = setElement(props, PROPERTY_CHARS, stringbuffer.toString());
			}
		} else {
			Storage.skipBytes(inputstream, length);
		}
		return props;
	}

	/**
	 * Grows the array to index + 1 when needed, keeping existing entries and nulling new ones.
	 */
	private static Object[] setElement(Object[] array, final int index, final Object value) {
		if (array == null || index >= array.length) {
			int j = 0;
			final Object[] grown = new Object[index + 1];
			if (array != null) {
				System.arraycopy(array, 0, grown, 0, array.length);
				j = array.length;
			}
			for (; j < grown.length; j++)
				grown[j] = null;

			array = grown;
		}
		array[index] = value;
		return array;
	}

	/**
	 * Creates the outer array on first use and returns the row for the 0-based frame.
	 */
	private Object[] getFrameProperties(final int i) {
		if (frameProperties == null) {
			frameProperties = new Object[frameCount][];
			for (int j = 0; j < frameProperties.length; j++)
				frameProperties[i] = null;

		}
		return frameProperties[i];
	}

	final Object getProperty(final int i) {
		if (properties != null && i < properties.length) return properties[i];
		return null;
	}

	/**
	 * Frame numbers are 1-based, and the sign is ignored. 0 gives null. Only the PROPERTY_SHORTS
	 * slot is returned.
	 */
	final Object getFrameProperty(int i, final int j) {
		if (i != 0) {
			if (i < 0) {
				i = -i;
			}
			i--;
			if (frameProperties != null && i < frameProperties.length && frameProperties[i] != null && PROPERTY_SHORTS < frameProperties[i].length) {
				return frameProperties[i][PROPERTY_SHORTS];
			}
			return null;
		}
		return null;
	}

	/**
	 * A 1-based frame number with its sign ignored gives the frame's own rect, else frameRect; 0
	 * gives boundsRect. The shared array itself is returned, so callers must not change it.
	 */
	final short[] getFrameRect(int i) {
		if (i != 0) {
			if (i < 0) {
				i = -i;
			}
			i--;

			short[] rect;
			if (frameRects != null && (rect = frameRects[i]) != null) return rect;
			return frameRect;
		}
		System.out.println("111111111111111");
		return GameScreen.boundsRect;
	}

	/**
	 * Draws the frame untransformed in a grid anchored at x, y wherever it meets the clip. Columns
	 * use (left - (w - 1)) / w, so w=16, left=-5 gives -1, the partly visible column. Positive
	 * rows keeps rows 0..rows-1, negative rows keeps rows..-1, and 0 leaves rows unbounded.
	 */
	final void tileRegion(final Graphics g, final int x, final int y, final int frame, final byte transform, final int j, final int rows) {
		final int left = (GameScreen.clipX - x);
		final int right = left + GameScreen.clipWidth;
		final int top = (GameScreen.clipY - y);
		final int bottom = top + GameScreen.clipHeight;
		int firstCol = (left - (frameRect[2] - 1)) / frameRect[2];
		final int lastCol = (right - 1) / frameRect[2];
		int firstRow = (top - (frameRect[3] - 1)) / frameRect[3];
		int lastRow = (bottom - 1) / frameRect[3];
		if (rows > 0) {
			if (firstRow < 0) firstRow = 0;
			if (lastRow > rows - 1) lastRow = rows - 1;
		} else if (rows < 0) {
			if (firstRow < rows) firstRow = rows;
			if (lastRow > -1) lastRow = -1;
		}
		for (int row = firstRow; row <= lastRow; row++)
			for (int col = firstCol; col <= lastCol; col++)
				drawFrame(g, x + col * frameRect[2], y + row * frameRect[3], frame, (byte) 0);

	}

	/**
	 * Draws one strip across areaX..areaRight starting at offset i, with column counting tiles
	 * from that offset. A sequence picks frames by column with negative wrap; otherwise frames
	 * cycle 1..frameCount, and with 3 frames columns -1, -2, -3 give 3, 2, 1. A one-frame sheet
	 * always draws frame 1.
	 */
	final void paintRow(final Graphics g, final int y, final int i, final int j, final byte sequence[], final byte transform) {
		boolean flag = false;
		int k = 1;
		if (frameCount > 1) flag = true;
		int left = GameScreen.areaX + i;
		int column = 0;
		// shift the start so it lies within one tile left of the area's edge
		while (true) {
			if (left <= GameScreen.areaX - frameRect[2]) {
				left += frameRect[2];
				column++;
				continue;
			}
			if (left <= GameScreen.areaX) break;
			left -= frameRect[2];
			column--;
		}

		for (; left < GameScreen.areaRight; left += frameRect[2]) {
			if (flag) {
				int l = column;
				if (sequence != null) {
					l %= sequence.length;
					if (l < 0) {
						l = sequence.length + l;
					}
					k = sequence[l];
				} else if (l < 0) {
					k = frameCount + (l + 1) % frameCount;
				} else {
					k = l % frameCount + 1;
				}
				column++;
			}
			drawFrame(g, left, y, k, (byte) 0);
		}
	}

	final void paintCentered(final Graphics g, final int x, final int y, final int frame, final byte transform) {
		// Centres the sheet cell, not the frame's own rect, on x, y.
		drawFrame(g, x - frameRect[2] / 2, y - frameRect[3] / 2, frame, transform);
	}

	final void paintHCentered(final Graphics g, final int x, final int y, final int frame, final byte transform) {
		drawFrame(g, x - frameRect[2] / 2, y, frame, transform);
	}

	/**
	 * Skips frame 0 and frames resolving to boundsRect. With a transform, the frame's offset is
	 * mirrored inside the cell so it keeps its place when the whole cell is flipped: mode 2 with
	 * cell width 32 and x=4, w=10 gives x = 32 - 14 = 18. Modes 4 to 7 also swap the axes and the
	 * width and height.
	 */
	final void drawFrame(final Graphics g, int x, int y, final int frame, byte transform) {
		if (frame == 0) return;
		short[] rect = getFrameRect(frame);
		if (rect == GameScreen.boundsRect) return;
		int index;
		if (frame < 0) {
			transform = transformTable[1][transform];
			index = -frame - 1;
		} else {
			index = frame - 1;
		}
		if (transform != 0) {
			scratch[0] = rect[0];
			scratch[1] = rect[1];
			scratch[2] = rect[2];
			scratch[3] = rect[3];
			int sheetWidth = frameRect[2];
			int sheetHeight = frameRect[3];
			if (transform == 1) {
				scratch[1] = sheetHeight - (scratch[1] + scratch[3]);
			} else if (transform == 2) {
				scratch[0] = sheetWidth - (scratch[0] + scratch[2]);
			} else if (transform == 3) {
				scratch[0] = sheetWidth - (scratch[0] + scratch[2]);
				scratch[1] = sheetHeight - (scratch[1] + scratch[3]);
			} else {
				if (transform == 4) {
					final int tmp = scratch[0];
					scratch[0] = scratch[1];
					scratch[1] = tmp;
				} else if (transform == 5) {
					final int tmp = scratch[0];
					scratch[0] = sheetHeight - (scratch[1] + scratch[3]);
					scratch[1] = tmp;
				} else if (transform == 6) {
					final int tmp = scratch[1];
					scratch[1] = sheetWidth - (scratch[0] + scratch[2]);
					scratch[0] = tmp;
				} else {
					final int tmp = sheetHeight - (scratch[1] + scratch[3]);
					scratch[1] = sheetWidth - (scratch[0] + scratch[2]);
					scratch[0] = tmp;
				}
				// rotated modes swap width and height
				final int tmp = scratch[2];
				scratch[2] = scratch[3];
				scratch[3] = tmp;
			}
			x += scratch[0];
			y += scratch[1];
		} else {
			x += rect[0];
			y += rect[1];
		}
		if (frameOrigins == null) {
			if (transform != 0) {
				// drawRegion takes the unswapped rect size as its source region and applies the
				// transform itself.
				g.drawRegion(frames[index], 0, 0, rect[2], rect[3], transform, x, y, 0);
			} else
				g.drawImage(frames[index], x, y, 0);
		} else {
			// In atlas mode the frame's region is drawn from frames[0] at its packed origin.
			final int originX = frameOrigins[index] >>> 16;
			final int originY = frameOrigins[index] & 0xffff;
			g.drawRegion(frames[0], originX, originY, rect[2], rect[3], transform, x, y, 0);
			System.out.println("翻转");
		}
	}

	// get一个32*32的区域的图片像素
	final int[] readTile(final int i, final int j, final int k, final int l, final int m, final int[] pixels, int offset, final int n) {
		// The frame rect places the pixels inside the block, stride 32. If it does not cover the
		// whole block, the block is zeroed first and only the overlap is copied: x=4, w=20 fills
		// block columns 4..23 from frame columns 0..19. A cell smaller than 32x32 throws
		// IllegalArgumentException.
		int fromX = 0; int fromY = 0; int toX = 32; int toY = 32;
		if (32 <= frameRect[2] && 32 <= frameRect[3]) {
			int[] out = pixels;
			// With no array given, a new 32 * 32 block is used and the offset reset to 0.
			if (out == null) {
				out = new int[1024];
				offset = 0;
			}
			int pos; short[] rect;
			if (i != 0) {
				rect = getFrameRect(i);
			} else rect = GameScreen.boundsRect;
			int left = rect[0];
			int top = rect[1];
			int right = rect[0] + rect[2];
			int bottom = rect[1] + rect[3];
			if (0 < left || 0 < top || 32 > right || 32 > bottom) {
				pos = offset;
				for (int row = 0; row < 32; row++) {
					for (int col = 0; col < 32; col++)
						out[pos + col] = 0;

					pos += 32;
				}

				if (0 < left) fromX = left;
				if (0 < top) fromY = top;
				if (32 > right) toX = right;
				if (32 > bottom) toY = bottom;
			}
			// No overlap leaves the zeroed block as the result.
			if (fromX >= toX || fromY >= toY) return out;
			int srcLeft = fromX - left;
			int srcRight = toX - left;
			int srcTop = fromY - top;
			int srcBottom = toY - top;
			int index = i - 1;
			// In atlas mode the source is shifted by the frame's origin and read from frames[0].
			if (frameOrigins != null) {
				srcLeft += frameOrigins[index] >>> 16;
				srcTop += frameOrigins[index] & 0xffff;
				index = 0;
			}
			frames[index].getRGB(out, offset + fromY * 32 + fromX, 32, srcLeft, srcTop, srcRight - srcLeft, srcBottom - srcTop);
			return out;
		}
		throw new IllegalArgumentException();
	}

	static {
			scratch = new int[4];
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
