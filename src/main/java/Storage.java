import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Holds one loaded package. index is the directory of 6-byte entries (u24 size, u8 type, u16 id),
 * and items holds the decoded object for each entry at the same position. The static part keeps
 * options and save slots in the RMS stores "v", "o" and "d".
 */
final class Storage {

	private byte[] index = null;
	private Object[] items = null;

	static int[] options = null;
	// Default values used when RMS is missing or invalid.
	static int[] defaultOptions = null;
	static int[] optionIds = null;
	// Allowed values / value lists for each option.
	static int[][] optionValueLists = null;
	// Non-zero when the option is selectable.
	static byte[] optionFlags = null;
	private static TextRenderer[] optionObjects = null;
	private static boolean dataDirty;
	private static byte[][] dataSlots;

	static {
		// Parallel tables indexed by option slot, all as long as defaultOptions, which sizes
		// options and optionObjects. List tags: -100 is numeric {tag, count, start, stride}, for
		// example {-100, 4, 0, 90} allows indices 0..3 shown as 0, 90, 180, 270; -101 is a font
		// index; -102 is a key code; other lists are string ids picked by index.
		optionIds = new int[]{4, 5, 6, 7, 8, 9, 10, -1};
		optionValueLists = new int[][]{{11, 12}, {11, 12}, {-100, 1, 1, 1}, {11, 12}, {11, 12}, {-101}, null, {-100, 4, 0, 90}};
		defaultOptions = new int[]{0, 0, 0, 0, 0, -1, 0, 0};
		optionFlags = new byte[]{3, 3, 3, 0, 3, 0, 0, 0};
		options = new int[defaultOptions.length];
		optionObjects = new TextRenderer[defaultOptions.length];
		System.arraycopy(defaultOptions, 0, options, 0, options.length);
		dataDirty = false;
		dataSlots = null;
	}

	static final byte[] writeInt(int value, byte[] buffer, int offset) {
		buffer[offset++] = (byte) (value >>> 24);
		buffer[offset++] = (byte) (value >>> 16);
		buffer[offset++] = (byte) (value >>> 8);
		buffer[offset] = (byte) value;
		return buffer;
	}

	static final int readInt(byte[] buffer, int offset) {
		// Masking with 255 stops sign extension, so bytes FF 00 00 01 give 0xFF000001 = -16777215
		// rather than a wrongly widened value.
		return (buffer[offset++] & 255) << 24 | (buffer[offset++] & 255) << 16 | (buffer[offset++] & 255) << 8 | buffer[offset] & 255;
	}

	private static int readShort(byte[] buffer, int offset) {
		return (buffer[offset++] & 255) << 8 | buffer[offset] & 255;
	}

	private static int read24(byte[] buffer, int offset) {
		return (buffer[offset++] & 255) << 16 | (buffer[offset++] & 255) << 8 | buffer[offset] & 255;
	}

	static final int readInt(InputStream stream) throws IOException {
		return stream.read() << 24 | stream.read() << 16 | stream.read() << 8 | stream.read();
	}

	static final int readShort(InputStream stream) throws IOException {
		return stream.read() << 8 | stream.read();
	}

	static final short readByte(InputStream reference) throws IOException {
		return (short) reference.read();
	}

	/**
	 * Returns the bytes actually read, which can be less than length when the stream ends early.
	 * Each chunk reports read * progress / length, and what integer division drops is reported
	 * after the loop. For example, 3000 bytes with progress 10 report 3, 3 and 3, then the last 1.
	 */
	static final int readWithProgress(InputStream stream, byte[] buffer, int offset, int length, int progress) {
		try {
			// Reads data in 1 KiB chunks and spreads progress reporting over the copy.
			int progressLeft = progress;
			int total = 0;
			int chunk;
			while (true) {
				// Limit each read call to 1 KiB so progress can be advanced in small steps.
				if ((chunk = length - total) > 1024) {
					chunk = 1024;
				}

				int read;
				if ((read = stream.read(buffer, offset, chunk)) < 1) {
					break;
				}
				// Consume the freshly read block.
				total += read;
				offset += read;
				if (progressLeft > 0) {
					// Distribute progress proportionally to how much data has been copied.
					progressLeft -= GameScreen.advanceProgress(read * progress / length);
				}
				if (total >= length) {
					break;
				}
			}

			// Report whatever progress budget is left.
			if (progressLeft > 0) {
				GameScreen.advanceProgress(progressLeft);
			}
			return total;
		} catch (Throwable thrown) {
			// Any Throwable, checked ones included, leaves unchecked, so callers need no throws
			// clause.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Stops quietly when skip makes no progress, so fewer than length bytes may be consumed
	 * without any error.
	 */
	static final void skipBytes(InputStream reference, int length) throws IOException {
		// Keep skipping until {@code length} bytes have been consumed or the stream stops advancing.
		int skipped = 0;

		int n;
		while (true) {
			// Ask for only the remaining bytes so the skip does not overshoot the block.
			if ((n = (int) reference.skip(length - skipped)) < 1) {
				break;
			}
			skipped += n;
			if (skipped >= length) {
				break;
			}
		}
	}

	static byte[] loadResource(String filename) throws IOException {
		// Opens the resource, loads its length-prefixed block, and closes the stream.
		InputStream in;
		if ((in = filename.getClass().getResourceAsStream(filename)) == null) {
			throw new IOException(filename + " not found");
		}
		byte[] bs = readBlock(in);
		in.close();
		return bs;
	}

	/**
	 * A block is a big-endian u16 length followed by that many bytes, so it holds at most 65535
	 * bytes. A short read raises IOException.
	 */
	private static byte[] readBlock(InputStream reference) throws IOException {
		int length;
		byte[] buffer = new byte[length = readShort(reference)];
		if (readWithProgress(reference, buffer, 0, length, 0) != length) {
			throw new IOException();
		}
		return buffer;
	}

	/**
	 * The stream must sit right after the directory block, and bodies are read in directory order.
	 * Requested ids are checked before any body is read, so an unknown id fails early. Entries
	 * that are not selected, or that come after the last requested id, stay null. With skipType
	 * every body is stored as raw bytes.
	 */
	private static Object[] loadObjects(InputStream reference, byte[] index, short[] selectedIds, boolean skipType, int progress) {
		try {
			if (selectedIds != null) {
				for (int k = 0; k < selectedIds.length; k++) {
					if (findIndex(index, selectedIds[k] & 65535) < 0) {
						throw new IOException("Invalid id " + selectedIds[k]);
					}
				}
			}

			// Each entry takes progress * size / weight of what is left, and then both shrink, so
			// the last entry absorbs the rounding. Sizes 1, 1, 1 with progress 100 give 33, 33,
			// 34.
			int weight = totalSize(index);

			int loaded = 0;

			Object[] array = new Object[index.length / 6];
			int offset = 0;
			for (int n = 0; n < array.length && (selectedIds == null || loaded < selectedIds.length); n++) {
				// Parse one 6-byte header entry: u24 size, u8 type, u16 id.
				int size = read24(index, offset);
				byte type = skipType ? 0 : index[offset + 3];
				int id = readShort(index, offset + 4);
				int step = progress * size / weight;
				progress -= step;
				weight -= size;
				boolean skip;
				if (selectedIds == null) {
					skip = false;
				} else {
					skip = true;
					for (int j = 0; j < selectedIds.length; j++) {
						if (id == (selectedIds[j] & 65535)) {
							skip = false;
							break;
						}
					}
				}

				if (skip) {
					// Skip the object body, but still consume the same share of progress so the loading bar stays coherent.
					skipBytes(reference, size);
					array[n] = null;
					GameScreen.advanceProgress(step);
				} else {
					// Count loaded entries so the scan stops once every requested id is in.
					loaded++;
					if (type == 1) {
						// The size field is not passed here, so the stream stays aligned only if
						// the sheet reader consumes exactly size bytes.
						array[n] = SpriteSheet.load(reference, null, step);
					} else if (type == 14) {
						byte[] data = new byte[size];
						readWithProgress(reference, data, 0, data.length, 0);
						array[n] = Image.createImage(data, 0, data.length);
						GameScreen.advanceProgress(step);
					} else {
						byte[] data = new byte[size];
						readWithProgress(reference, data, 0, data.length, step);
						array[n] = data;
					}
				}
				offset += 6;
			}

			return array;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Returns the entry position, not a byte offset, or -1. With duplicate ids the first entry
	 * wins.
	 */
	private static int findIndex(byte[] index, int id) {
		// Ids sit at offset 4 of each 6-byte entry.
		for (int k = 4; k < index.length; k += 6) {
			if (readShort(index, k) == id) {
				return k / 6;
			}
		}

		return -1;
	}

	/**
	 * i is an entry position. The type byte is read signed.
	 */
	static int getType(byte[] index, int i) {
		return index[i * 6 + 3];
	}

	static int getId(byte[] index, int i) {
		return readShort(index, i * 6 + 4);
	}

	private static int totalSize(byte[] index) {
		// Sum all object sizes in the directory block.
		int total = 0;

		for (int k = 0; k < index.length; k += 6) {
			total += read24(index, k);
		}

		return total;
	}

	/**
	 * A null selectedIds loads every object in the package.
	 */
	static Storage loadPackage(String filename, short[] selectedIds, boolean skipType, int progress) {
		try {
			Storage storage;
			new StringBuffer("Storage.loadPackage(\"").append(filename).append("\")").toString();

			// Opens the package stream, reads the directory block, then decodes the payload objects so later lookups can resolve them from the stored index.
			InputStream in;
			storage = new Storage();

			if ((in = filename.getClass().getResourceAsStream(filename)) == null) {
				throw new IOException(filename + " not found");
			}

			storage.index = readBlock(in);
			storage.items = loadObjects(in, storage.index, selectedIds, skipType, progress);

			in.close();
			return storage;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * On a match the returned stream is positioned at the start of that body, and the caller must
	 * close it. Ids compare as unsigned 16-bit values.
	 */
	static InputStream seekEntry(String filename, int id, boolean skipType) throws IOException {
		InputStream in;
		if ((in = filename.getClass().getResourceAsStream(filename)) == null) {
			throw new IOException(filename + " not found");
		}

		// Scan the directory until the requested entry is found, then leave the stream positioned at that payload.
		byte[] bs = readBlock(in);
		for (int k = 0; k < bs.length; k += 6) {
			int size = read24(bs, k);
			if (readShort(bs, k + 4) == id) {
				return in;
			}

			skipBytes(in, size);
		}

		// Closes the package before returning when the requested object does not exist.
		in.close();
		return null;
	}

	final int typeOf(int id) {
		int found;
		if ((found = findIndex(index, id)) >= 0) {
			return getType(index, found);
		}
		return -1;
	}

	final Object getItem(int id) {
		int found;
		if ((found = findIndex(index, id)) < 0) {
			return null;
		}
		return items[found];
	}

	final SpriteSheet getObject(int id) {
		// Items of type 1 are loaded as SpriteSheet.
		return (SpriteSheet) getItem(id);
	}

	/**
	 * Copies only sprite entries (type 1) that were loaded, into target[id + idOffset]. Slots
	 * outside target are ignored.
	 */
	final void copyInto(int borderSize, int idOffset, Object[] target) {
		int pos = 0;
		int item = 0;
		while (pos < index.length) {
			int slot;
			if (items[item] != null && index[pos + 3] == 1 && (slot = readShort(index, pos + 4) + idOffset) >= 0 && slot < target.length) {
				target[slot] = items[item];
			}

			pos += 6;
			item++;
		}
	}

	final byte[] getBytes(int id) {
		// Entries that are neither sprites nor images are stored directly in items[] as byte[].
		return (byte[]) getItem(id);
	}

	/**
	 * Each deletion reports progress / (stores left), so 9 over 3 stores gives 3, 3, 3. Clearing
	 * dataSlots makes the next slot access reload from RMS. Leftover progress is still reported
	 * when listing or deleting fails.
	 */
	private static void deleteAllStores(int progress) {
		try {
			String[] names;
			if ((names = RecordStore.listRecordStores()) != null) {
				for (int n = 0; n < names.length; n++) {
					RecordStore.deleteRecordStore(names[n]);

					// Spread the progress budget over the remaining stores instead of applying the whole value immediately.
					progress -= GameScreen.advanceProgress(progress / (names.length - n));
				}
			}
		} catch (Exception e) {
			new StringBuffer("deleteAllRecordStores: ").append(e.getMessage()).toString();
		}
		dataSlots = null;
		GameScreen.advanceProgress(progress);
	}

	/**
	 * A missing "v" store counts as a mismatch. On a mismatch every store is deleted and the
	 * version is rewritten, so saved options and slots do not survive an upgrade. On a match,
	 * options load from "o". Without a MIDlet-Version property nothing happens and no progress is
	 * reported. Progress 9 reports 3 at once, then 3 for deletion and 3 after the rewrite, or 6 to
	 * loadOptions.
	 */
	static void checkVersion(int progress) {
		String version;
		boolean versionMatches = false;
		if ((version = GameScreen.midlet.getAppProperty("MIDlet-Version")) == null || version.length() == 0) {
			return;
		}

		try {
			RecordStore store;
			RecordEnumeration enumeration;
			if ((enumeration = (store = RecordStore.openRecordStore("v", false)).enumerateRecords(null, null, false)).hasNextElement()) {
				byte[] bs = enumeration.nextRecord();
				store.closeRecordStore();
				versionMatches = version.compareTo(new String(bs)) == 0;
			}
		} catch (Exception e) {
		}

		int remaining = progress - GameScreen.advanceProgress(progress / 3);
		if (!versionMatches) {
			int half = remaining >> 1;
			int rest = remaining - half;

			// Split the remaining budget between deleting old stores and rewriting the version record so both phases advance visibly.
			deleteAllStores(half);
			try {
				RecordStore store;
				RecordEnumeration enumeration = (store = RecordStore.openRecordStore("v", true)).enumerateRecords(null, null, false);
				byte[] bytes = version.getBytes();
				if (enumeration.hasNextElement()) {
					store.setRecord(enumeration.nextRecordId(), bytes, 0, bytes.length);
				} else {
					store.addRecord(bytes, 0, bytes.length);
				}

				store.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
			GameScreen.advanceProgress(rest);

			return;
		}
		loadOptions(remaining);
	}

	/**
	 * Order matters. Options revert first, with their side effects, and then every store is wiped.
	 * After that checkVersion finds no "v" and rewrites it without loading options. Finally the
	 * locale is reapplied and the options are saved to a fresh "o".
	 */
	static void resetGame(int progress) {
		// Restores all option slots to their defaults.
		int unused = 0;
		int remaining = 0;
		for (int idx = 0; idx < options.length; idx++) {
			int share = remaining / (options.length - idx + 1);
			remaining -= share;

			setOption(idx, defaultOptions[idx], share, false, false);
		}
		GameScreen.advanceProgress(remaining);
		GameScreen2.loadGame(false, 0);

		// Wipe every record store, then the legacy "cannonball" store.
		deleteAllStores(progress / 2);
		try {
			// Opening with create=false only succeeds when the store exists, so deletion is
			// attempted only then. All store errors are ignored.
			RecordStore.openRecordStore("cannonball", false).closeRecordStore();
			RecordStore.deleteRecordStore("cannonball");
		} catch (RecordStoreFullException e) {
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
		}

		// Rewrite the version record with the other half of the budget.
		checkVersion(progress / 2);

		// Reapply the loaded locale and persist the full option set so the reset state survives restarts.
		setOption(5, TextRenderer.loadedLocale, 0, false, false);
		saveOptions();
	}

	static boolean isValid(int[] allowed, int index) {
		if (allowed == null) {
			return false;
		}

		// Enum entries accept any index between 0 and count-1.
		// Numeric options are derived from the start/count/stride tuple stored in allowed.
		if (allowed[0] == -100) {
			if (index < 0 || index >= allowed[1]) {
				return false;
			}
		} else if (allowed[0] == -101) {
			// With no fonts counted, any index is accepted.
			if (TextRenderer.fontCount > 0 && (index < 0 || index >= TextRenderer.fontCount)) {
				return false;
			}
		} else if (allowed[0] == -102) {
			// A key value is accepted only when its flags lack GAME_B.
			if ((GameScreen.keyToFlag(index) & GameScreen.GAME_B) == 0) {
				return true;
			}
			return false;
		} else if (index < 0 || index >= allowed.length) {
			return false;
		}

		return true;
	}

	/**
	 * The result is truncated to a byte. For a list {11, 12}, moving forward from 1 wraps to 0.
	 * Key options (-102) never cycle.
	 */
	static int nextValue(int[] allowed, int currentIndex, boolean reverse) {
		// Cycles to the next or previous entry and wraps around when the index goes out of range.
		byte next = (byte) (currentIndex + (reverse ? -1 : 1));
		if (allowed[0] == -100) {
			if (next < 0) {
				next = (byte) (allowed[1] - 1);
			} else if (next >= (byte) allowed[1]) {
				next = 0;
			}
		} else if (allowed[0] == -101) {
			if (next < 0) {
				next = (byte) (TextRenderer.fontCount - 1);
			} else if (next >= TextRenderer.fontCount) {
				next = 0;
			}
		} else if (allowed[0] == -102) {
			return currentIndex;
		} else if (next < 0) {
			next = (byte) (allowed.length - 1);
		} else if (next >= allowed.length) {
			next = 0;
		}

		return next;
	}

	/**
	 * Returns true when the value was applied, and also for an out-of-range idx, which is only
	 * forwarded as an event and never stored. On key options (-102), a value already held by
	 * another key option is swapped, giving that option the old value of idx. Only idx's event
	 * receives the progress; a mirrored or swapped option gets 0.
	 */
	static boolean setOption(int idx, int value, int progress, boolean clamp, boolean save) {
		int other = -1;
		if (idx < 0 || idx >= options.length) {
			onOptionChanged(idx, value, progress);
			return true;
		}
		if (value == options[idx] || !isValid(optionValueLists[idx], value)) {
			// Unchanged or invalid values only consume their progress share.
			GameScreen.advanceProgress(progress);
			return false;
		}

		if (optionValueLists[idx] != null && optionValueLists[idx][0] == -102) {
			for (int n = 0; n < optionValueLists.length; n++) {
				if (n != idx && optionValueLists[n] != null && optionValueLists[n][0] == -102 && options[n] == value) {
					options[n] = options[idx];
					optionObjects[n] = optionObjects[idx];
					other = n;
					break;
				}
			}
		}

		if (idx == 0) {
			// Option 0 sets both option 0 and 1 to the same value
			options[1] = value;
			optionObjects[1] = null;
			other = 1;
		}

		// Update raw value, rebuild the cached label and perform side effects.
		options[idx] = value;
		// The old renderer is passed in so it can be reused.
		optionObjects[idx] = buildOptionObject(optionValueLists[idx], value, optionObjects[idx]);

		if (save) {
			saveOptions();
		}

		onOptionChanged(idx, value, progress);
		if (other >= 0) {
			onOptionChanged(other, options[other], 0);
		}
		return true;
	}

	private static void onOptionChanged(int idx, int value, int progress) {
		if (idx == 1) {
			if (!isSelectable(idx)) {
				SoundPlayer.musicOptionChanged();
			}
		} else if (idx == 7) {
			GameScreen.setScreenMode((byte) value);
		} else if (idx == 5) {
			try {
				// A locale load failure surfaces as a RuntimeException.
				TextRenderer.loadLocale(value, progress);

				// Locale changes invalidate all cached localized labels; loading the locale already used the progress budget.
				for (int n = 0; n < optionObjects.length; n++) {
					optionObjects[n] = null;
				}
				progress = 0;
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException(e.getMessage());
			}
		}

		GameScreen.forwardEvent(idx, value, progress);
	}

	/**
	 * Can still return null when the option has no list or no locale is loaded yet.
	 */
	static TextRenderer getOptionObject(int idx) {
		if (optionObjects[idx] == null) {
			optionObjects[idx] = buildOptionObject(optionValueLists[idx], options[idx], optionObjects[idx]);
		}

		return optionObjects[idx];
	}

	static TextRenderer buildOptionObject(int[] allowed, int index, TextRenderer sc) {
		if (allowed == null || TextRenderer.loadedLocale < 0) {
			return null;
		}
		if (sc == null) {
			sc = new TextRenderer();
		} else {
			sc.clear();
		}

		// Numeric options are generated from the encoded arithmetic sequence.
		// Other enums/text options are stored as localized string ids and appended as references.
		if (allowed[0] == -100) {
			// For example, {-100, 4, 0, 90} at index 2 shows 0 + 2 * 90 = 180.
			sc.appendNumber(allowed[0] == -100 ? allowed[2] + index * allowed[3] : 0, 0, 0, false);
		} else if (allowed[0] == -101) {
			sc.appendString(null, 0, false);
		} else if (allowed[0] == -102) {
			sc.appendChar((char) index, 0, false);
		} else {
			sc.appendRef(allowed[index], 0, false);
		}
		sc.layout(0, 0, 0);
		return sc;
	}

	/**
	 * The record must hold exactly 4 bytes per option, so 8 options need 32 bytes. Options with a
	 * null list accept any stored value. On a wrong length or the first invalid value, every
	 * option reverts to its default, including those already copied. Values are stored directly,
	 * so no side effects run and no labels are rebuilt.
	 */
	private static void loadOptions(int progress) {
		try {
			RecordStore store;
			RecordEnumeration enumeration;
			if ((enumeration = (store = RecordStore.openRecordStore("o", false)).enumerateRecords(null, null, false)).hasNextElement()) {
				byte[] bs = enumeration.nextRecord();
				store.closeRecordStore();

				// Option blob is 4 bytes per setting. Invalid values are rejected so corrupt saves do not break the game.
				if (bs.length >> 2 == options.length) {
					boolean ok = true;

					for (int n = 0; n < options.length; n++) {
						int value = readInt(bs, n << 2);

						if (optionValueLists[n] != null && !isValid(optionValueLists[n], value)) {
							new StringBuffer("Invalid option in RMS: ").append(n).append("=").append(value).toString();
							ok = false;
							break;
						}

						options[n] = value;
					}

					if (ok) {
						// Loading succeeded: report the reserved progress slice so the loading bar does not stall at the end.
						GameScreen.advanceProgress(progress);
						return;
					}
				}
			}
		} catch (Exception e) {
			new StringBuffer("loadOptions: ").append(e.getMessage()).toString();
		}

		System.arraycopy(defaultOptions, 0, options, 0, options.length);
		GameScreen.advanceProgress(progress);
	}

	/**
	 * Overwrites the first record of "o" or adds one. Failures are only printed.
	 */
	private static void saveOptions() {
		try {
			byte[] bs = new byte[options.length << 2];

			for (int n = 0; n < options.length; n++) {
				writeInt(options[n], bs, n << 2);
			}

			RecordStore store;
			RecordEnumeration enumeration;
			if ((enumeration = (store = RecordStore.openRecordStore("o", true)).enumerateRecords(null, null, false)).hasNextElement()) {
				store.setRecord(enumeration.nextRecordId(), bs, 0, bs.length);
			} else {
				store.addRecord(bs, 0, bs.length);
			}

			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static int getStoredValue(int idx) {
		return options[idx];
	}

	static boolean isSelectable(int idx) {
		// Skip entries flagged as non-selectable or whose current value maps to id 12.
		if (optionFlags[idx] == 0 || optionValueLists[idx][options[idx]] == 12) {
			return false;
		}
		return true;
	}

	static void clearFirstSlot(int i) {
		if (dataSlots == null) {
			synchronizeData();
		}
		if (0 < dataSlots.length) {
			dataSlots[0] = null;
			dataDirty = true;
		}
	}

	static void saveSlot(int slot, byte[] data, int offset, int length) {
		new StringBuffer("Storage.saveData(").append(slot).append(") ").append(length).append(" bytes").toString();
		if (dataSlots == null) {
			synchronizeData();
		}
		if (dataSlots[slot] == null || dataSlots[slot].length != length) {
			dataSlots[slot] = new byte[length];
		}
		System.arraycopy(data, offset, dataSlots[slot], 0, length);
		dataDirty = true;
	}

	static byte[] loadSlot(int slot) {
		if (dataSlots == null) {
			synchronizeData();
		}
		// slot must be 0..3.
		return dataSlots[slot];
	}

	/**
	 * The first call only loads and never writes, so a later call is needed to persist. A missing
	 * "d" store leaves all slots null. Layout example: one 3-byte slot and three empty slots take
	 * 4 + 3 + 4 + 4 + 4 = 19 bytes.
	 */
	static void synchronizeData() {
		if (dataSlots == null) {
			// First call loads the slots from RMS.
			dataDirty = false;
			dataSlots = new byte[4][];
			try {
				byte[] bs = null;
				RecordStore store;
				RecordEnumeration enumeration;
				if ((enumeration = (store = RecordStore.openRecordStore("d", false)).enumerateRecords(null, null, false)).hasNextElement()) {
					bs = enumeration.nextRecord();
					store.closeRecordStore();
				}

				// Serialized layout is [length][bytes] for 4 slots. Null slots store length 0 and no payload bytes.
				if (bs == null) {
					for (int s = 0; s < 4; s++) {
						dataSlots[s] = null;
					}
					return;
				}

				int offset = 0;

				for (int s = 0; s < 4; s++) {
					int size = readInt(bs, offset);
					offset += 4;

					if (size > 0) {
						dataSlots[s] = new byte[size];
						System.arraycopy(bs, offset, dataSlots[s], 0, size);
						offset += size;
					} else {
						dataSlots[s] = null;
					}
				}
			} catch (Exception e) {
				new StringBuffer("SynchronizeData load failed: ").append(e).toString();
				for (int s = 0; s < 4; s++) {
					dataSlots[s] = null;
				}
			}
			return;
		}

		// Later calls write the slots back when they changed.
		if (dataDirty) {
			// Cleared before writing, so a failed write is only attempted again after another
			// change marks the data dirty.
			dataDirty = false;
			int size = 0;
			for (int s = 0; s < 4; s++) {
				size += 4;
				if (dataSlots[s] != null) {
					size += dataSlots[s].length;
				}
			}

			byte[] bs = new byte[size];
			int offset = 0;
			for (int s = 0; s < 4; s++) {
				writeInt(dataSlots[s] != null ? dataSlots[s].length : 0, bs, offset);
				offset += 4;
				if (dataSlots[s] != null) {
					System.arraycopy(dataSlots[s], 0, bs, offset, dataSlots[s].length);
					offset += dataSlots[s].length;
				}
			}

			try {
				RecordStore store;
				RecordEnumeration enumeration;
				if ((enumeration = (store = RecordStore.openRecordStore("d", true)).enumerateRecords(null, null, false)).hasNextElement()) {
					store.setRecord(enumeration.nextRecordId(), bs, 0, bs.length);
				} else {
					store.addRecord(bs, 0, bs.length);
				}
				store.closeRecordStore();
				new StringBuffer("  ").append(bs.length).append(" bytes written to RMS").toString();
			} catch (Exception e) {
				GameScreen.showError("Error saving data!");
			}
		}
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
