/*
 * Draws game text in two ways: as byte-coded glyph strings drawn with a bitmap font, and as
 * message ids drawn as system-font strings in a shared WrappedText. loadFonts must run first,
 * because it reads the single bitmap font, the glyph widths used by every measure, and the text
 * entry id that loadLocale then reads into one shared byte buffer with a per-slot offset table.
 * Each slot is either measured once, with its width kept in slotStates, or given a cached renderer
 * through obtain that points into the shared buffer. A renderer holds a byte range, splits it into
 * lines with layout and appendBreak, and draws it with drawLine and drawRange. Those draw calls
 * share a byte budget set by setLimit, and drawRange swaps any line whose glyphs match a
 * patternTable row for the charTable string at the same index.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * All instances share the static font, slot and budget state, so the static loaders must run
 * before any instance is built from a slot id.
 */
final class TextRenderer {
  /**
   * A single bubble is reused by drawMessage and drawRange; each caller sets its width and font
   * again before painting.
   */
  private static WrappedText bubble;
  /**
   * The system font is set by the slot constructor and lazily by drawMessage and drawRange,
   * whichever runs first.
   */
  private static Font font;
  /**
   * The width of one full-width character in the system font; drawMessage uses length * charWidth
   * / 2 as an estimate of half a string's width when centering.
   */
  private static int charWidth = 0;
  /**
   * This is the message chosen by drawMessage, cleared again after it is painted.
   */
  private static String currentText = null;
  /**
   * drawMessage sets this for the opponent lines; drawRange sets it to the charTable entry that
   * matched.
   */
  private static String altText = null;
  /**
   * These per-message nudges are reset to 0 at the start of every drawMessage call before its
   * switch sets them.
   */
  private static int textOffsetX = 0;
  private static int textOffsetY = 0;
  /**
   * Line height per font, taken from fontHeight (header height + 5) when the font loads.
   */
  static int[] lineHeights = null;
  /**
   * One sprite sheet per font; a glyph code is used directly as the frame index.
   */
  private static SpriteSheet[] glyphSets = null;
  /**
   * For each font, the character at index i of this string is drawn by glyph code i; appendChar
   * and appendString look characters up here.
   */
  private static String[] charTables = null;
  // 每个字体：[0] 字间距，[1] 空格宽，[2] 字高，[3] 基线偏移
  private static byte[][] fontInfo = null;
  // 每个字体中各字形的宽度
  private static byte[][] metrics = null;
  /**
   * Only one font is ever loaded, so this is 1 after loadFonts.
   */
  static int fontCount = 0;
  private static String[] names = null;
  /**
   * This stays -1 while nothing is loaded and during a load, so isLocaleLoaded is false until a
   * read completes.
   */
  static int loadedLocale = -1;
  /**
   * The id of the first type-9 entry in the "/txt" index, found by loadFonts and read by
   * loadLocale; it stays 0 if no such entry exists.
   */
  private static int textEntryId = 0;
  /**
   * All slots share this one byte buffer; renderers built from a slot id point at it instead of
   * copying it.
   */
  private static Object textData = null;
  private static int textDataSize = 0;
  /**
   * There are count + 1 entries, the last holding the total size, so slot k covers bytes
   * textOffsets[k] up to textOffsets[k + 1].
   */
  private static short[] textOffsets = null;
  // >= 0：已测量的宽度；< 0：-(缓存下标 + 1)
  private static short[] slotStates = null;
  /**
   * The font chosen for each slot by cacheSlot; heightOf uses it for slots that have only been
   * measured.
   */
  private static byte[] slotFonts = null;
  /**
   * The renderers handed out by obtain, indexed by the value encoded in slotStates; it starts at
   * 147 entries and grows by one when full.
   */
  private static TextRenderer[] cache = null;
  /**
   * The byte length written by the last append or read method, which always writes from the start
   * of the buffer.
   */
  private static int writeLength = 0;
  /**
   * revealUsed counts bytes drawn so far against revealLimit; a negative limit turns counting off
   * (see setLimit).
   */
  private static int revealUsed;
  private static int revealLimit;
  /**
   * The byte buffer this range lies in, either the shared textData or a buffer of its own grown by
   * ensureCapacity.
   */
  private Object data = null;
  /**
   * Positions are shorts, so a range can only address bytes up to 32767.
   */
  private short start = 0;
  private short end = 0;
  private byte fontIndex = 0;
  /**
   * A lineCount of 0 means not laid out yet; measure, lineHeight and drawLine call layout on
   * demand when they see it.
   */
  private short lineCount = 0;
  /**
   * After layout this holds the widest line's width, truncated to a short.
   */
  private int width = 0;
  // 每行：高 16 位为结束位置，低 16 位为行宽
  private int[] lineBreaks = null;
  /**
   * These objects are referenced by the byte after each 253 marker; measureRange measures them as
   * part of the text.
   */
  private Object[] args = null;
  /**
   * drawRange compares a line's nonzero glyph bytes with these rows through findPattern; the
   * matching row index is used directly as an index into charTable, so the two arrays must stay
   * aligned row for row.
   */
  private static byte[][] patternTable = {
    {39, 27},
    {39, 53, 53},
    {42, 37, 35, 28, 34, 10},
    {42, 37, 35, 28, 34, 9},
    {42, 37, 35, 28, 34, 8},
    {42, 37, 35, 28, 34, 7},
    {42, 37, 35, 28, 34, 6},
    {42, 37, 35, 28, 34, 5},
    {42, 37, 35, 28, 34, 4},
    {42, 37, 35, 28, 34, 3},
    {42, 37, 35, 28, 34, 2},
    {42, 37, 35, 28, 34, 1},
    {13, 60, 52, 65, 42, 54, 65, 11, 59},
    {2, 8, 24, 1, 1},
    {14, 11, 59, 65, 15, 51},
    {2, 8, 24, 3, 1},
    {61, 11, 13, 39, 12},
    {2, 8, 24, 5, 1},
    {68, 11, 52, 65, 59},
    {2, 9, 24, 1, 1},
    {68, 11, 42, 33, 15, 52},
    {2, 9, 24, 3, 1},
    {68, 52, 65, 42, 54, 65, 11, 59},
    {2, 9, 24, 5, 1},
    {51, 11, 52, 42},
    {2, 10, 24, 1, 1},
    {52, 11, 42, 45, 66, 42},
    {2, 10, 24, 3, 1},
    {42, 39, 52, 15, 59},
    {2, 10, 24, 5, 1},
    {54, 66, 5},
    {3, 1, 24, 1, 1},
    {42, 32, 41, 50, 37},
    {45, 34, 44, 30, 43, 48},
    {51, 41, 27, 28},
    {59, 41, 50, 48, 35, 29},
    {16, 29, 35, 37},
    {60, 30, 29, 29, 31},
    {42, 55, 30, 27, 28, 57},
    {42, 55, 30, 27, 28, 57, 32, 30, 29, 29, 31},
    {42, 37, 50, 35, 30, 28, 32, 37},
    {59, 35, 50, 50, 41, 55},
    {36, 30, 44, 34},
    {42, 37, 35, 50, 37, 50, 35, 46, 34},
    {15, 35, 31, 57},
    {60, 35, 50, 44},
    {51, 41, 27, 44, 41, 27},
    {12, 50, 43, 38, 34, 29, 29, 34, 31},
    {13, 35, 27, 27, 34, 31},
    {52, 41, 48, 34},
    {36, 32, 35, 37, 67, 31, 43, 40, 13, 32, 43, 46, 63, 57, 21, 11, 50, 34, 57, 41, 43, 31, 46, 35, 50, 34, 44, 21},
    {13, 41, 48, 34, 41, 27, 49, 35, 49, 57, 19, 51, 34, 37, 48, 34, 31, 32, 41, 55, 57, 41, 43, 31, 41, 48, 34, 37, 50, 30, 46, 63, 31, 19},
    {58, 41, 43, 35, 50, 34, 28, 41, 30, 27, 28, 44, 41, 55, 27, 28, 50, 35, 27, 44, 40, 35, 25},
    {65, 67, 29, 29, 29, 34, 35, 44, 37, 32, 34, 55, 35, 57, 25},
    {42, 32, 41, 55, 48, 34, 55, 32, 35, 37, 57, 41, 43, 67, 62, 34, 28, 41, 37, 25},
    {15, 27, 41, 43, 28, 32, 37, 35, 29, 63, 30, 27, 28, 56, 29, 34, 37, 67, 31, 28, 41, 25},
    {51, 34, 37, 67, 31, 44, 41, 37, 32, 30, 31, 25},
    {59, 41, 23, 29, 35, 44, 30, 34, 31, 53, 30, 50, 31, 37, 23, 37, 32, 30, 31, 37, 30, 48, 34, 19},
    {33, 29, 34, 35, 31, 34, 44, 41, 27, 67, 37, 46, 50, 57, 56, 55, 32, 34, 27, 65, 49, 34, 35, 37, 57, 41, 43, 19, 65, 37, 67, 31, 41, 27, 29, 57, 35, 28, 35, 48, 34, 19},
    {51, 35, 44, 30, 34, 31, 53, 30, 50, 31, 37, 25, 60, 30, 32, 30, 25},
    {54, 50, 57, 37, 41, 63, 34, 34, 40, 43, 40, 55, 30, 37, 32, 48, 34, 56, 28, 50, 35, 27, 44, 40, 35, 25, 60, 30, 32, 30, 25},
    {54, 50, 57, 29, 30, 40, 31, 37, 30, 46, 63, 27, 34, 38, 37, 37, 30, 48, 34, 56, 32, 41, 27, 34, 57, 17, 28, 50, 34, 35, 31, 34, 44, 41, 34, 31, 27, 67, 37, 28, 41, 55, 30, 37, 32, 57, 41, 43, 50, 46, 41, 48, 40, 29, 34, 38, 30, 41, 27, 19},
    {58, 41, 43, 50, 34, 48, 30, 27, 44, 48, 34, 41, 53, 48, 57, 31, 34, 29, 53, 35, 31, 35, 57, 41, 43, 27, 28, 48, 35, 27, 19, 39, 27, 29, 57, 55, 30, 37, 32, 41, 43, 37, 35, 27, 57, 63, 30, 27, 44, 41, 53, 37, 35, 29, 34, 27, 37, 41, 50, 31, 37, 57, 29, 34, 19},
    {65, 37, 32, 30, 27, 63, 57, 41, 43, 27, 34, 34, 44, 35, 29, 34, 31, 31, 41, 27, 57, 41, 43, 27, 28, 48, 35, 27, 19, 51, 34, 37, 48, 34, 37, 34, 35, 46, 32, 57, 41, 43, 41, 27, 34, 19},
    {58, 41, 43, 48, 35, 57, 32, 35, 62, 34, 37, 32, 34, 29, 41, 41, 63, 31, 56, 57, 41, 43, 27, 28, 29, 35, 44, 57, 56, 49, 43, 37, 44, 41, 57, 41, 43, 32, 35, 62, 34, 55, 32, 35, 37, 30, 37, 37, 35, 63, 34, 31, 37, 41, 55, 30, 27, 21},
    {65, 27, 37, 34, 50, 34, 31, 37, 30, 27, 28, 46, 35, 50, 19, 14, 30, 44, 57, 41, 43, 49, 43, 30, 29, 44, 30, 37, 53, 50, 41, 48, 31, 46, 50, 35, 40, 48, 34, 37, 35, 29, 57, 41, 43, 50, 31, 34, 29, 53, 21},
    {60, 35, 62, 34, 57, 41, 43, 37, 32, 41, 43, 28, 32, 37, 35, 49, 41, 43, 37, 28, 34, 37, 37, 30, 27, 28, 57, 41, 43, 50, 31, 34, 29, 53, 31, 41, 48, 34, 37, 35, 29, 34, 27, 37, 21},
    {12, 34, 32, 30, 27, 44, 34, 62, 34, 50, 57, 48, 35, 46, 32, 41, 48, 35, 27, 37, 32, 34, 50, 34, 30, 31, 35, 29, 30, 37, 37, 29, 34, 46, 32, 30, 29, 44, 56, 55, 32, 41, 55, 30, 29, 29, 55, 35, 27, 37, 37, 41, 46, 50, 57, 56, 55, 32, 34, 27, 65, 49, 34, 35, 37, 32, 30, 48, 19},
    {11, 50, 34, 57, 41, 43, 31, 43, 50, 34, 57, 41, 43, 67, 50, 34, 55, 34, 35, 50, 30, 27, 28, 34, 27, 41, 43, 28, 32, 48, 35, 63, 34, 17, 43, 40, 21, 65, 37, 32, 30, 27, 63, 65, 46, 35, 27, 31, 34, 34, 35, 31, 40, 41, 37, 41, 53, 57, 41, 43, 50, 35, 46, 37, 43, 35, 29, 31, 63, 30, 27, 19},
    {14, 30, 44, 57, 41, 43, 49, 50, 30, 27, 28, 57, 41, 43, 50, 46, 35, 50, 56, 70, 50, 35, 27, 44, 40, 35, 21, 39, 50, 44, 30, 44, 57, 41, 43, 29, 34, 35, 62, 34, 30, 37, 49, 35, 46, 63, 30, 27, 37, 32, 34, 37, 32, 30, 50, 37, 30, 34, 31, 21},
    {60, 35, 32, 35, 25, 54, 32, 35, 37, 67, 29, 29, 31, 32, 41, 55, 57, 41, 43, 25},
    {12, 34, 37, 37, 34, 50, 29, 43, 46, 63, 27, 34, 38, 37, 37, 30, 48, 34, 19},
    {60, 30, 32, 30, 25, 58, 41, 43, 32, 35, 44, 27, 67, 37, 31, 34, 34, 27, 37, 32, 35, 37, 46, 41, 48, 30, 27, 28, 25},
    {65, 37, 31, 34, 34, 48, 31, 62, 30, 46, 37, 41, 50, 57, 30, 31, 48, 30, 27, 34, 41, 27, 46, 34, 35, 28, 35, 30, 27, 25},
    {13, 41, 43, 29, 44, 57, 41, 43, 28, 30, 62, 34, 48, 34, 35, 29, 30, 37, 37, 29, 34, 46, 41, 48, 40, 34, 37, 30, 37, 30, 41, 27, 27, 34, 38, 37, 37, 30, 48, 34, 21},
    {12, 34, 28, 30, 27, 27, 34, 50, 31, 29, 43, 46, 63, 25},
    {60, 48, 48, 19, 19, 19},
    {65, 67, 29, 29, 28, 34, 37, 57, 41, 43, 27, 34, 38, 37, 37, 30, 48, 34, 25},
    {58, 41, 43, 55, 34, 50, 34, 62, 30, 46, 37, 41, 50, 30, 41, 43, 31, 37, 32, 30, 31, 37, 30, 48, 34, 56, 49, 43, 37, 65, 44, 41, 27, 41, 37, 30, 27, 37, 34, 27, 44, 37, 41, 29, 34, 37, 37, 32, 35, 37, 32, 35, 40, 40, 34, 27, 35, 28, 35, 30, 27, 19},
    {65, 28, 43, 34, 31, 31, 57, 41, 43, 55, 34, 50, 34, 31, 29, 30, 28, 32, 37, 29, 57, 49, 34, 37, 37, 34, 50, 37, 32, 35, 27, 34, 38, 40, 34, 46, 37, 34, 44, 19},
    {23, 11, 27, 44, 37, 32, 34, 55, 30, 27, 27, 34, 50, 30, 31, 19, 19, 19, 42, 37, 34, 62, 34, 25, 25, 25, 42, 34, 34, 57, 35, 29, 35, 37, 34, 50, 28, 43, 57, 31, 56, 65, 67, 48, 41, 53, 53, 37, 41, 46, 34, 29, 34, 49, 50, 35, 37, 34, 25, 60, 41, 37, 46, 32, 30, 46, 63, 31, 35, 50, 34, 35, 29, 29, 41, 55, 34, 44, 37, 41, 69, 41, 30, 27, 25, 23},
    {23, 58, 34, 31, 25, 65, 44, 30, 44, 30, 37, 25, 36, 32, 41, 67, 31, 37, 32, 34, 48, 35, 27, 21, 65, 35, 48, 25, 23},
    {54, 32, 35, 37, 55, 35, 31, 34, 35, 31, 57, 25, 65, 37, 32, 41, 43, 28, 32, 37, 57, 41, 43, 28, 43, 57, 31, 55, 34, 50, 34, 31, 43, 40, 40, 41, 31, 34, 44, 37, 41, 49, 34, 40, 50, 41, 31, 25, 60, 30, 32, 30, 25},
    {42, 40, 29, 34, 27, 44, 30, 44, 19, 11, 27, 41, 37, 32, 34, 50, 37, 50, 41, 40, 32, 57, 53, 41, 50, 48, 57, 46, 41, 29, 29, 34, 46, 37, 30, 41, 27, 19},
    {65, 28, 43, 34, 31, 31, 30, 37, 67, 31, 41, 27, 29, 57, 53, 35, 30, 50, 37, 32, 35, 37, 65, 55, 30, 27, 19, 11, 53, 37, 34, 50, 35, 29, 29, 56, 65, 35, 48, 37, 32, 34, 49, 34, 31, 37, 19},
    {65, 67, 29, 29, 28, 34, 37, 57, 41, 43, 27, 34, 38, 37, 57, 34, 35, 50, 25},
    {65, 67, 29, 29, 32, 35, 62, 34, 37, 41, 44, 41, 31, 41, 48, 34, 30, 27, 37, 34, 27, 31, 30, 62, 34, 37, 50, 35, 30, 27, 30, 27, 28, 19, 59, 34, 38, 37, 57, 34, 35, 50, 56, 65, 67, 29, 29, 55, 30, 27, 53, 41, 50, 31, 43, 50, 34, 19},
    {54, 32, 35, 37, 67, 31, 55, 32, 35, 37, 65, 67, 29, 29, 31, 35, 57, 27, 34, 38, 37, 57, 34, 35, 50, 19, 19, 19, 41, 50, 48, 35, 57, 49, 34, 27, 41, 37, 37, 32, 41, 31, 34, 34, 38, 35, 46, 37, 55, 41, 50, 44, 31, 56, 49, 43, 37, 31, 41, 48, 34, 37, 32, 30, 27, 28, 29, 30, 63, 34, 30, 37, 19, 60, 30, 32, 30, 25},
    {65, 37, 31, 34, 34, 48, 31, 65, 67, 29, 29, 29, 34, 35, 62, 34, 34, 48, 40, 37, 57, 32, 35, 27, 44, 34, 44, 37, 32, 30, 31, 37, 30, 48, 34, 19, 12, 43, 37, 27, 34, 38, 37, 57, 34, 35, 50, 56, 65, 55, 30, 29, 29, 46, 34, 50, 37, 35, 30, 27, 29, 57, 46, 29, 35, 30, 48, 62, 30, 46, 37, 41, 50, 57, 25},
    {65, 37, 67, 31, 30, 48, 40, 41, 31, 31, 30, 49, 29, 34, 37, 41, 28, 34, 37, 35, 44, 34, 31, 46, 34, 27, 37, 46, 50, 35, 27, 63, 31, 32, 35, 53, 37, 50, 41, 37, 35, 37, 30, 41, 27, 48, 35, 37, 50, 30, 38, 30, 27, 12, 50, 43, 38, 34, 29, 29, 34, 31, 19, 65, 67, 29, 29, 49, 50, 30, 27, 28, 31, 40, 35, 50, 34, 40, 35, 50, 37, 31, 55, 30, 37, 32, 48, 34, 27, 34, 38, 37, 57, 34, 35, 50, 35, 27, 44, 55, 30, 27, 53, 41, 50, 31, 43, 50, 34, 25},
    {59, 41, 57, 41, 43, 55, 41, 27, 37, 25, 51, 41, 41, 31, 34, 50, 25},
    {59, 41, 57, 41, 43, 55, 41, 27, 37, 25, 65, 67, 62, 34, 28, 41, 37, 37, 34, 27, 35, 37, 35, 31, 37, 34, 53, 41, 50, 55, 30, 27, 27, 30, 27, 28, 25},
    {12, 43, 37, 43, 27, 37, 30, 29, 37, 32, 34, 27, 56, 57, 41, 43, 67, 29, 29, 49, 34, 63, 27, 41, 55, 27, 35, 31, 35, 29, 41, 41, 31, 34, 50, 25, 60, 30, 32, 30, 25, 51, 41, 41, 31, 34, 50, 25},
    {65, 31, 30, 27, 46, 34, 50, 34, 29, 57, 44, 41, 43, 49, 37, 37, 32, 35, 37, 25, 65, 46, 35, 27, 31, 40, 41, 37, 35, 29, 41, 41, 31, 34, 50, 56, 55, 32, 34, 27, 65, 31, 34, 34, 41, 27, 34, 56, 35, 27, 44, 65, 67, 48, 31, 34, 34, 30, 27, 28, 41, 27, 34, 27, 41, 55, 19},
    {54, 32, 30, 31, 50, 35, 46, 34, 50, 34, 77, 43, 30, 50, 34, 31, 35, 37, 29, 34, 35, 31, 37, 31, 41, 48, 34, 48, 30, 27, 30, 48, 43, 48, 41, 53, 37, 35, 29, 34, 27, 37, 19, 33, 34, 50, 32, 35, 40, 31, 57, 41, 43, 31, 32, 41, 43, 29, 44, 28, 34, 37, 57, 41, 43, 50, 31, 34, 29, 53, 35, 49, 30, 63, 34, 21},
    {51, 41, 41, 31, 34, 50, 25, 60, 35, 32, 35, 25},
    {58, 41, 43, 67, 50, 34, 27, 41, 37, 44, 41, 30, 27, 28, 37, 41, 41, 28, 50, 34, 35, 37, 56, 32, 35, 62, 34, 57, 41, 43, 27, 41, 37, 30, 46, 34, 44, 21},
    {70, 30, 50, 29, 33, 41, 55, 34, 50, 25, 60, 30, 32, 30, 25},
    {15, 62, 34, 50, 57, 49, 41, 44, 57, 32, 35, 31, 37, 41, 31, 37, 35, 50, 37, 31, 41, 48, 34, 55, 32, 34, 50, 34, 19, 12, 43, 37, 40, 34, 50, 32, 35, 40, 31, 57, 41, 43, 31, 32, 41, 43, 29, 44, 31, 30, 28, 27, 43, 40, 53, 41, 50, 37, 32, 34, 69, 43, 27, 30, 41, 50, 50, 35, 46, 34, 21},
    {60, 35, 62, 34, 57, 41, 43, 35, 46, 37, 43, 35, 29, 29, 57, 44, 50, 30, 62, 34, 27, 35, 46, 35, 50, 49, 34, 53, 41, 50, 34, 21},
    {36, 32, 35, 37, 37, 32, 34, 19, 19, 19, 58, 41, 43, 35, 50, 34, 27, 41, 37, 31, 43, 40, 40, 41, 31, 34, 44, 37, 41, 49, 34, 35, 32, 34, 35, 44, 41, 53, 48, 34, 25},
    {65, 28, 43, 34, 31, 31, 37, 41, 44, 35, 57, 55, 35, 31, 27, 67, 37, 48, 57, 49, 34, 31, 37, 44, 35, 57, 19, 65, 67, 29, 29, 44, 41, 49, 34, 37, 37, 34, 50, 37, 41, 48, 41, 50, 50, 41, 55, 25},
    {58, 34, 35, 32, 55, 34, 29, 29, 56, 30, 37, 67, 31, 69, 43, 31, 37, 35, 28, 35, 48, 34, 19},
    {65, 37, 32, 41, 43, 28, 32, 37, 57, 41, 43, 27, 34, 34, 44, 34, 44, 35, 29, 30, 37, 37, 29, 34, 62, 30, 46, 37, 41, 50, 57, 37, 41, 49, 41, 41, 31, 37, 57, 41, 43, 50, 31, 34, 29, 53, 34, 31, 37, 34, 34, 48, 19, 12, 43, 37, 37, 41, 48, 41, 50, 50, 41, 55, 65, 55, 30, 29, 29, 31, 32, 41, 55, 27, 41, 48, 34, 50, 46, 57, 19},
    {14, 35, 50, 27, 25, 65, 27, 34, 34, 44, 37, 41, 50, 34, 40, 29, 35, 46, 34, 48, 57, 53, 43, 34, 29, 30, 27, 69, 34, 46, 37, 30, 41, 27, 44, 30, 31, 40, 29, 35, 46, 34, 48, 34, 27, 37, 62, 34, 46, 37, 41, 50, 25},
    {51, 34, 37, 67, 31, 31, 32, 41, 55, 37, 32, 34, 48, 55, 32, 35, 37, 55, 34, 67, 50, 34, 48, 35, 44, 34, 41, 53, 25},
    {51, 34, 37, 67, 31, 37, 35, 63, 34, 37, 32, 30, 31, 49, 35, 49, 57, 53, 41, 50, 35, 50, 30, 44, 34, 25},
    {51, 34, 37, 67, 31, 32, 35, 62, 34, 31, 41, 48, 34, 53, 43, 27, 25, 60, 30, 32, 30, 25},
    {51, 34, 37, 43, 31, 27, 41, 37, 32, 34, 31, 30, 37, 35, 37, 34, 25, 36, 34, 32, 35, 62, 34, 35, 50, 35, 46, 34, 37, 41, 55, 30, 27, 19},
    {65, 67, 62, 34, 69, 43, 31, 37, 53, 30, 38, 34, 44, 35, 27, 44, 30, 48, 40, 50, 41, 62, 34, 44, 37, 32, 34, 46, 50, 35, 27, 63, 31, 32, 35, 53, 37, 50, 41, 37, 35, 37, 30, 41, 27, 48, 35, 37, 50, 30, 38, 19, 51, 34, 37, 67, 31, 37, 50, 57, 30, 37, 41, 43, 37, 25}
  };
  /**
   * These strings are drawn with the system font in place of matching bitmap glyph lines;
   * drawRange moves x to 20 for indices 50 and above.
   */
  private static String[] charTable = {
    "开",
    "关",
    "场次9",
    "场次8",
    "场次7",
    "场次6",
    "场次5",
    "场次4",
    "场次3",
    "场次2",
    "场次1",
    "MARLO",
    "MARLO",
    "17:00",
    "BENTO",
    "17:20 ",
    "ODRIN",
    "17:40",
    "FELKA",
    "18:00",
    "TOVAN",
    "18:20",
    "GURDE",
    "18:40",
    "PELLO",
    "19:00",
    "WILTE",
    "19:20",
    "HADRO",
    "19:40%n%NIMO",
    "NIMO",
    "20:00",
    "短",
    "中等",
    "长",
    "常规",
    "平坦",
    "起伏",
    "多弯",
    "多弯起伏路",
    "直道",
    "狭窄",
    "宽阔",
    "开始比赛",
    "简单",
    "困难",
    "伦敦",
    "布鲁塞尔",
    "戛纳",
    "罗马",
    "杰克，怎么样？你害怕了？",
    "来吧宝贝，让你见识下我的手段。",
    "老头子，你完了！",
    "我将把你们甩的远远的！",
    "让我看看你还有什么招！",
    "别说废话了，开始吧！",
    "我们上吧！",
    "这次不会再让“女士优先”了。",
    "被我打败了，你可别哭鼻子啊。只是个游戏而已。",
    "女士优先！嘿嘿！",
    "老爷爷，来追我啊！哈哈！",
    "下次还是涂口红把，宝贝 - 润滑剂不适合你的肤色。",
    "你让我感觉年轻了几十岁，因为你没有任何才能和风格。",
    "年轻人我今天给你好好的上一课吧。",
    "小姐，你可能有张不错的脸蛋，但是你有赛车冠军需要的条件么？",
    "你的车子真有趣。是不是你自己在废品站组装的？",
    "你没有想过要给自己增加点才能？你现在一无是处！",
    "每个表面强壮的男人，其实都是个懦弱的孩子，当我抽他的时候，他会想哇哇大哭。",
    "你确定你化好妆了？我觉得我还是可以看见一点你的皮肤。",
    "老大爷，你的车开过来了吗？还是忘在30年代了？",
    "哈哈！我一会会让你见识一下！",
    "下次运气更好一点。",
    "嘿嘿！你没看见吧！",
    "看来又是我获胜了！",
    "下次你能不能给我感觉稍微有点难度？",
    "新手行好运！",
    "恩...",
    "下次我会打败你的！",
    "这次你走运了，下次可没那么好了。",
    "我觉得你还是比我预想的稍微好一点点的。",
    "获胜者是…史蒂夫！！！一会见，伙计们!我要去庆祝了！欢迎辣妹和我一起！",
    "耶！我成功了！谁才是老大？是我！",
    "太简单了！我还以为你们是高手呢！嘻嘻！",
    "太辉煌了。我的奖牌仓库又多了一块。",
    "我说吧，只有我获胜才是公平的，因为毕竟我是最强的。",
    "明年再解决你！",
    "我得去加紧训练了。明年，冠军肯定是我。",
    "这话是我明年要说的…也许并不是一模一样的话，但是意思是一样的。嘿嘿！",
    "今年看来我要空手而归了，但是明年我肯定能夺冠！",
    "在布鲁塞尔没办法搞到尖端改装件，明年我会带过来肯定会胜利的。",
    "你不行的！废物！",
    "没可能！下次还是我胜利！",
    "但到那时候，你会是一个有名的废物!",
    "我对此深表怀疑！我看到废物一眼就能认出来，我现在就看到一个。",
    "这项比赛需要你至少要有一点点才能，或许你应该给自己搞辆自行车算了。",
    "废物！哈哈！",
    "你也不咋地，你没发觉吗？",
    "美女的实力！嘿嘿！",
    "每个人都应该从基础学起，你或许应该报名参加幼儿园赛车培训。",
    "你以前真的开过车么？",
    "你不可能领先我的！",
    "看来今天不属于我，明天我会做的更好！",
    "得了吧，只是一场比赛。",
    "我相你需要一些小小的胜利来给自己一点自信，但是明天我不会这么仁慈了。",
    "我应该更换我的燃油喷射位移矢量系统的！",
    "让我们带上这个宝宝兜兜风吧！",
    "让他们瞧瞧我们是什么打造的！",
    "让我们找点乐子吧！",
    "不要再犹豫了！我们有场比赛要拿下。",
    "我刚刚修好并改进了我的机轴旋转模块。我们再来一场！"
  };


  /**
   * An empty renderer; data stays null until an append method allocates it through ensureCapacity.
   */
  TextRenderer() {
  }

  /**
   * Encodes text using font 0's character table, so loadFonts must have run first.
   */
  TextRenderer(String text) {
    this.appendString(text, 0, false);
  }

  /**
   * Shares the loaded text data without copying and covers the byte range of the slot in the low
   * 16 bits of id. Also sets the shared font to the small system font and charWidth to one
   * full-width character. If the device reports 0 for that, twice the width of "w" is used
   * instead.
   */
  TextRenderer(int id) {
    // The low 16 bits of id select the slot; any higher flag and font bits are ignored here.
    this.data = textData;
    int slot = id & 0xffff;
    this.start = textOffsets[slot];
    this.end = textOffsets[slot + 1];
    this.fontIndex = slotFonts[slot];
    this.lineCount = 0;
    this.lineBreaks = null;
    this.args = null;
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    charWidth = font.stringWidth("口");
    if(charWidth == 0) {
      charWidth = 2 * font.stringWidth("w");
    }
    font.getHeight();
  }

  /**
   * Returns the one cached renderer for a slot, creating it if needed. A slot state of 0 or more
   * (unmeasured or a measured width) takes the first empty cache entry; a negative state encodes
   * the entry directly, so a state of -3 gives index 2.
   */
  static TextRenderer obtain(int id) {
    int slot = id & 0xffff;
    int index = -1;
    if(slotStates[slot] >= 0) {
      for(int k = 0; k < cache.length; ++k) {
        if(cache[k] == null) {
          index = k;
          break;
        }
      }
    } else {
      index = -(slotStates[slot] + 1);
    }

    // When no entry is free the cache grows by one, and index becomes the old length, which is the
    // new last entry.
    if(index == -1) {
      TextRenderer[] grown = new TextRenderer[(index = cache.length) + 1];
      System.arraycopy(cache, 0, grown, 0, index);
      cache = grown;
    }

    // The index is stored as -(index + 1), so index 0 becomes -1 and a state of 0 can still mean
    // "not measured"; this overwrites any width measured earlier.
    slotStates[slot] = (short)(-(index + 1));
    if(cache[index] == null) {
      cache[index] = new TextRenderer(id);
    }

    return cache[index];
  }

  /**
   * A negative state means the slot owns a cache entry.
   */
  static boolean isCached(int id) {
    return slotStates[id & 0xffff] < 0;
  }

  /**
   * Reloads every slot from the text entry unless locale is already the loaded one.
   */
  static void loadLocale(int locale, int progress) throws IOException {
    if(loadedLocale == locale) {
      new StringBuffer("loadText: Locale ").append("en-us").append(" already loaded").toString();
      return;
    }

    new StringBuffer("loadText: ").append("en-us").toString();
    // Clearing the marker first means a failed read leaves isLocaleLoaded false.
    loadedLocale = -1;

    // The cache is emptied on every load, so obtain builds new renderers that point into the
    // freshly read buffer.
    if(cache == null) {
      cache = new TextRenderer[147];
    }

    for(int k = 0; k < cache.length; ++k) {
      cache[k] = null;
    }

    if(slotStates != null) {
      for(int k = 0; k < slotStates.length; ++k) {
        slotStates[k] = 0;
        slotFonts[k] = 0;
      }
    }

    InputStream stream;
    // The entry read is always textEntryId; locale is only recorded afterwards as loadedLocale.
    readTextData(stream = Storage.seekEntry("/txt", textEntryId, false), progress);
    stream.close();
    loadedLocale = locale;
  }

  static boolean isLocaleLoaded() {
    return loadedLocale >= 0;
  }

  /**
   * Stream layout: a short slot count, a short data size, one short start offset per slot, then
   * the data bytes.
   */
  private static void readTextData(InputStream stream, int progress) throws IOException {
    int oldSize = textDataSize;
    int count = Storage.readShort(stream);
    textDataSize = Storage.readShort(stream);
    // An existing buffer is kept when the new data fits in it and replaced only when the new size
    // is larger.
    if(textData != null && oldSize < textDataSize) {
      textData = null;
    }

    // The offset and state arrays are sized from the first count read and reused on later loads.
    if(textOffsets == null) {
      textOffsets = new short[count + 1];
      slotStates = new short[count];
      slotFonts = new byte[count];
    }

    for(int k = 0; k < count; ++k) {
      slotFonts[k] = 0;
      slotStates[k] = 0;
    }

    if(textData == null) {
      textData = new byte[textDataSize];
    }

    // The closing offset lets the last slot's end be found the same way as every other slot's end.
    textOffsets[count] = (short)textDataSize;

    for(int k = 0; k < count; ++k) {
      textOffsets[k] = (short)Storage.readShort(stream);
    }

    byte[] bytes = (byte[])textData;
    // Reads the whole buffer in one call and passes progress on to the storage reader.
    Storage.readWithProgress(stream, bytes, 0, bytes.length, progress);
  }

  public final String toString() {
    return super.toString();
  }

  /**
   * Loads the single bitmap font, builds its glyph width table, then finds the text entry id that
   * loadLocale needs.
   */
  static void loadFonts(int progress) throws IOException {
    glyphSets = new SpriteSheet[1];
    charTables = new String[1];
    fontInfo = new byte[1][];
    metrics = new byte[1][];
    lineHeights = new int[1];

    // The package load is given progress >> 1, half of the progress value passed in.
    Storage pack = Storage.loadPackage("/font", null, false, progress >> 1);

    glyphSets[0] = pack.getObject(0);
    charTables[0] = (String)glyphSets[0].getProperty(SpriteSheet.PROPERTY_CHARS);
    fontInfo[0] = (byte[])glyphSets[0].getProperty(SpriteSheet.PROPERTY_HEADER);
    metrics[0] = new byte[charTables[0].length()];
    // Glyph 0, the space, takes its width from header byte 1 if that is nonzero, else half the
    // width of frame 0; a frame 8 pixels wide gives a space of 4.
    metrics[0][0] = fontInfo[0][1] == 0 ? (byte)(glyphSets[0].frameRect[2] >> 1) : fontInfo[0][1];

    // Every other glyph's width is its own frame width, stored as a byte.
    for(int k = 1; k < metrics[0].length; ++k) {
      metrics[0][k] = (byte)glyphSets[0].getFrameRect(k)[2];
    }

    lineHeights[0] = fontHeight(0);
    fontCount = 1;

    Storage.defaultOptions[5] = 0;
    Storage.options[5] = 0;

    byte[] index;
    // The index has 6 bytes per entry; the first entry of type 9 sets textEntryId and ends the
    // search.
    int entries = (index = Storage.loadResource("/txt")).length / 6;
    for(int k = 0; k < entries; ++k) {
      if(Storage.getType(index, k) == 9) {
        textEntryId = Storage.getId(index, k);
        return;
      }
    }
  }

  /**
   * The font comes from bits 24 to 27 of id, so id 0x2000005 measures slot 5 in font 2.
   */
  static void cacheSlot(int id, int wrapWidth) {
    cacheSlot(id, (id & 0xf000000) >>> 24, wrapWidth);
  }

  /**
   * Negative ids are ignored.
   */
  static void cacheSlot(int id, int fontId, int wrapWidth) {
    if(id < 0) {
      return;
    }

    int slot = id & 0xffff;
    slotFonts[slot] = (byte)fontId;
    // Ids without bit 16 (0x10000) that are not yet cached get only a trimmed one-line width
    // stored in slotStates. A width of 0 cannot be told apart from "unmeasured", so such slots are
    // measured again on each widthOf or heightOf call.
    if((id & 0x10000) == 0 && !isCached(id)) {
      slotStates[slot] = (short)measureRange(textData, fontId, textOffsets[slot], textOffsets[slot + 1], true, null);
      return;
    }

    // Ids with bit 16, and slots that already own a renderer, are laid out fully at wrapWidth.
    obtain(id).layout(fontId, wrapWidth, 0);
  }

  // 按最大宽度把文本分行；flags 位 1 表示不去掉行尾空白，位 2 表示单行
  final void layout(int fontId, int wrapWidth, int flags) {
    this.fontIndex = (byte)fontId;
    // Flag 2 takes the single-line branch at the bottom; every other case splits the range into
    // lines.
    if((flags & 2) == 0) {
      this.width = 0;
      // An empty range skips the scan and ends with one line of width 0.
      if(this.end != this.start) {
        this.lineCount = 0;
        boolean trim = (flags & 1) == 0;
        int pos;
        // pos is the start of the current line, lineStart the last break point accepted inside it,
        // and scan the candidate break being tested.
        int lineStart = pos = this.start;
        int scan = pos;
        while(pos < this.end) {
          int argIndex = -1;
          int breakType;
          // Advances scan until the byte before it ends a segment: after 253 the next byte is kept
          // as argIndex; 255 is a hard break (type 1); 254 ends a segment as type 2, handled like
          // a soft break; a breakable glyph followed by a non-breakable one is a soft break (type
          // 0); reaching the end gives -1.
          while(true) {
            ++scan;
            breakType = -1;
            if(scan >= this.end) {
              break;
            }

            byte[] bytes = (byte[])this.data;
            int next = bytes[scan] & 255;
            int prev = bytes[scan - 1] & 255;
            if(prev == 253) {
              argIndex = next;
              continue;
            }

            if(prev == 255) {
              breakType = 1;
              break;
            }

            if(prev == 254) {
              breakType = 2;
              break;
            }

            if(isBreakable(prev) && !isBreakable(next)) {
              breakType = 0;
              break;
            }
          }

          int segmentWidth;
          // Without a wrap width, soft breaks need no width, so only hard breaks and the end of
          // text are measured; with wrapWidth 0, "AB\nCD" records one line ending after the
          // newline with its width, then the final line.
          if(wrapWidth <= 0 && breakType != -1 && breakType != 1) {
            segmentWidth = 0;
          } else {
            // The width covers pos through scan, the whole current line up to the candidate break,
            // not just the latest word.
            segmentWidth = measureRange(this.data, this.fontIndex, pos, scan, trim, this.args);
          }

          if(wrapWidth > 0 && segmentWidth > wrapWidth) {
            // With no earlier break on this line the word alone is too wide, so it is cut: cut
            // advances until the width reaches wrapWidth, then steps back one byte, plus one more
            // if an argument marker was seen. With 8-pixel glyphs and spacing 1, widths run 8, 17,
            // 26, 35, so for wrapWidth 30 the cut lands after three glyphs (26 px).
            if(pos == lineStart) {
              int cut = pos;
              do {
                ++cut;
              } while(measureRange(this.data, this.fontIndex, pos, cut, trim, this.args) < wrapWidth);

              --cut;
              if(argIndex >= 0) {
                --cut;
              }

              // If not even one byte fits, layout cannot progress and throws.
              if(cut == pos) {
                throw new IllegalStateException("Wrap");
              }

              // The line ends at the cut, and the rest of the segment starts the next one.
              lineStart = cut;
              this.appendBreak(lineStart, -1, trim);
              scan = lineStart;
              pos = lineStart;
              continue;
            }

            // Otherwise the line closes at the last accepted break, and the word that overflowed
            // is scanned again as the start of the next line.
            this.appendBreak(lineStart, -1, trim);
            scan = lineStart;
            pos = lineStart;
          } else {
            if(breakType == -1) {
              // Text that never needed a break stays a single line with no lineBreaks array.
              if(this.lineCount == 0) {
                this.lineCount = 1;
                this.width = (short)segmentWidth;
                return;
              }

              this.appendBreak(scan, segmentWidth, trim);
              return;
            }

            // A hard break closes the line after the 255 byte, so the next line starts right after
            // it.
            if(breakType == 1) {
              this.appendBreak(scan, segmentWidth, trim);
              pos = scan;
            }

            // Every break that still fits becomes the latest place to wrap.
            lineStart = scan;
          }
        }

        return;
      }

      this.lineCount = 1;
    } else {
      this.lineCount = 1;
      // The single-line width is measured across the whole range, so any line breaks inside it are
      // ignored.
      this.width = (short)measureRange(this.data, fontId, this.start, this.end, (flags & 1) == 0, this.args);
      System.out.println(new StringBuffer("str1=====================").append(currentText).toString());
    }
  }

  /**
   * Array positions match the bytes stored after 253 markers; call update or re-measure after
   * changing them, since stored line widths are not recomputed.
   */
  final void setArgs(Object[] args) {
    this.args = args;
  }

  /**
   * Updates nested arguments as well, following TextRenderer arguments down recursively.
   */
  final void update() {
    if(this.args != null) {
      for(int k = 0; k < this.args.length; ++k) {
        if(this.args[k] != null) {
          if(this.args[k] instanceof MathUtil) {
            ((MathUtil)this.args[k]).update();
          } else if(this.args[k] instanceof TextRenderer) {
            ((TextRenderer)this.args[k]).update();
          }
        }
      }
    }
  }

  /**
   * Empties the range, then reads a short count followed by that many bytes into the start of the
   * buffer; a count of 0 leaves it empty.
   */
  final void readFrom(InputStream stream) throws IOException {
    this.clear();
    int count;
    if((count = Storage.readShort(stream)) != 0) {
      writeLength = count;
      this.data = ensureCapacity(this.data, writeLength);
      if(writeLength > this.end) {
        this.end = (short)writeLength;
      }

      Storage.readWithProgress(stream, (byte[])this.data, 0, count, 0);
    }
  }

  /**
   * The id selects a hard-coded string, not the slot's bytes, but a slot that has never been
   * measured is still measured first through cacheSlot.
   */
  static void drawMessage(Graphics graphics, int id, int x, int y, boolean centered) {
    if(id < 0) {
      return;
    }

    if(slotStates[id & 0xffff] == 0) {
      cacheSlot(id, 0);
    }

    graphics.setColor(112, 255, 111);

    textOffsetX = 0;
    textOffsetY = 0;
    currentText = null;
    altText = null;
    // Character case labels are plain int ids ('C' is 67, for example); ids of 65536 and above
    // carry bit 16 like the long slots cacheSlot lays out, and ids not listed draw the default
    // text.
    switch (id) {
      case 0:
        currentText = "暂停";
        break;
      case 1:
        currentText = "请稍候";
        break;
      case 2:
        currentText = "退出";
        break;
      case 3:
        currentText = "选项";
        break;
      case 4:
        currentText = "声音";
        break;
      case 5:
        currentText = "音乐";
        break;
      case 6:
        currentText = "音量";
        break;
      case 7:
        currentText = "震动";
        break;
      case 8:
        currentText = "小游戏";
        break;
      case 9:
        currentText = "语言";
        break;
      case 10:
        currentText = "重置游戏";
        break;
      case 11:
        currentText = "开";
        break;
      case 12:
        currentText = "关";
        break;
      case 13:
        currentText = "暂停";
        break;
      case 14:
        currentText = "主菜单";
        break;
      case 15:
        currentText = "返回";
        break;
      case 18:
        currentText = "退出游戏？";
        break;
      case 19:
        currentText = "启用声音？";
        break;
      case 20:
        currentText = "是";
        textOffsetY = 2;
        break;
      case 21:
        currentText = "否";
        break;
      case 22:
        currentText = "帮助";
        break;
      case 23:
        currentText = "如何游戏";
        textOffsetY = -1;
        break;
      case 24:
        currentText = "控制";
        textOffsetY = 1;
        System.out.println("帮助3");
        break;
      case 34:
        currentText = "关于";
        break;
      case 37:
        currentText = "开始";
        break;
      case 38:
        currentText = "练习";
        break;
      case 39:
        currentText = "比赛";
        break;
      case 40:
        currentText = "城市：";
        break;
      case 41:
        currentText = "赛程：";
        break;
      case 42:
        currentText = "短";
        break;
      case 43:
        currentText = "中等";
        break;
      case 44:
        currentText = "长";
        break;
      case 45:
        currentText = "地形：";
        break;
      case 46:
        currentText = "常规";
        break;
      case 47:
        currentText = "平坦";
        break;
      case 48:
        currentText = "起伏";
        break;
      case 49:
        currentText = "多弯";
        break;
      case 50:
        currentText = "多弯起伏路";
        break;
      case 51:
        currentText = "直道";
        break;
      case 52:
        currentText = "道路宽度：";
        break;
      case 53:
        currentText = "狭窄";
        break;
      case 54:
        currentText = "宽阔";
        break;
      case 55:
        currentText = "难度：";
        break;
      case 56:
        currentText = "开始比赛";
        break;
      case 57:
        currentText = "小游戏";
        break;
      case 58:
        currentText = "新游戏";
        break;
      case 59:
        currentText = "继续游戏";
        textOffsetY = -2;
        break;
      case 61:
        currentText = "简单";
        textOffsetY = -2;
        break;
      case 62:
        currentText = "普通";
        break;
      case 63:
        currentText = "困难";
        textOffsetY = 2;
        break;
      case 64:
        currentText = "更多游戏";
        break;
      case '\u0042':
        currentText = "空";
        break;
      case 'C':
        currentText = "ABCDEFGHILMNOPQRSTUVZ";
        break;
      case 'D':
        currentText = "清除";
        break;
      case 'E':
        currentText = "完成";
        break;
      case 'F':
        currentText = "更多游戏";
        break;
      case 'I':
        currentText = "获得完整版游戏";
        break;
      case 'J':
        currentText = "试玩";
        break;
      case 'M':
        currentText = "请切换到竖屏模式以继续游戏。";
        break;
      case 'N':
        currentText = "史蒂夫";
        break;
      case 'O':
        currentText = "杰克";
        break;
      case 'P':
        currentText = "辛迪";
        break;
      case 'Q':
        currentText = "杰拉德";
        break;
      case 'R':
        currentText = "金";
        break;
      case 'S':
        currentText = "你";
        break;
      case 'Y':
        currentText = "欢迎";
        textOffsetY = 2;
        break;
      case 'Z':
        currentText = "选择角色";
        textOffsetY = 2;
        break;
      case '[':
        currentText = "比赛成绩";
        break;
      case '\\':
        currentText = "总成绩";
        break;
      case ']':
        currentText = "选择对手";
        textOffsetY = 2;
        break;
      case '^':
        currentText = "选择游戏";
        textOffsetY = 2;
        break;
      case '_':
        currentText = "做好准备";
        break;
      case '`':
        currentText = "挑战";
        break;
      case 'a':
        currentText = "晚安";
        break;
      case 'b':
        currentText = "比赛完成";
        break;
      case 'c':
        currentText = "破坏游戏";
        break;
      case 'd':
        currentText = "导航游戏";
        break;
      case 'e':
        currentText = "耐力游戏";
        break;
      case 'f':
        currentText = "抢夺游戏";
        break;
      case '\u0093':
        currentText = "未知";
        break;
      case '\u00c8':
        currentText = "返回";
        textOffsetY = 3;
        break;
      case '\u00c9':
        currentText = "第一名";
        textOffsetX = -5;
        textOffsetY = 3;
        break;
      case '\u00ca':
        currentText = "第二名";
        textOffsetX = -5;
        textOffsetY = 3;
        break;
      case '\u00cb':
        currentText = "第三名";
        textOffsetX = -5;
        textOffsetY = 3;
        break;
      case '\u00cc':
        currentText = "第四名";
        textOffsetX = -5;
        textOffsetY = 3;
        break;
      case '\u00cd':
        currentText = "第五名";
        textOffsetX = -5;
        textOffsetY = 3;
        break;
      case 65552:
        currentText = "将重置高分榜，游戏进度和选项设置，确定？";
        textOffsetX = -90;
        break;
      case 65553:
        currentText = "终止当前游戏，返回主菜单？";
        break;
      case 65561:
        currentText = "加入”注意！前方转弯“大赛的冒险历程。5个角色可供选择，征战欧洲4国的8个赛道关卡。";
        break;
      case 65562:
        currentText = "每天赛后，选手们都将入住奢华酒店，同时可以在小游戏中挑战对手，失败方将受到比赛成绩的惩罚，获胜方将获得成绩上的奖励。每个角色各个小游戏上能力不同，能力比对手高的话将更容易获得小游戏的胜利。";
        break;
      case 65563:
        currentText = "赛道：%n%比赛中你必须避开车辆、障碍并以最快的速度完成赛段。你必须注意自己的剩余油量，当油量低时，把车开到加油区补充。如果耗完存油，你的赛车只能低速行驶。警察会监察赛道，尽量避开他们的注意。如果警车开始追捕你，你必须尽力加速逃脱，被追上的次数越多，以后就更难逃脱。";
        break;
      case 65564:
        currentText = "破坏游戏：%n%这个游戏分为两个阶段。第一阶段，你和对手互相把对方的发动机的拼图次序弄乱；第二阶段，你和对手比拼谁最快还原发动机的正确拼图。利用方向键把拼图移到空白区域。";
        break;
      case 65565:
        currentText = "导航游戏：%n%双方都给予一个箭头标志来放置在赛道上，放置箭头后，将会再次获得一个。当车辆开到箭头标志上，会按箭头方向行驶。你可以用箭头来正确引导自己的车或者误导对方的车辆。你控制蓝色车辆，对手控制橙色车辆。你必须到达的区域用蓝色旗帜标识。谁首先到达两块目标区域将取得胜利。";
        break;
      case 65566:
        currentText = "耐力游戏：%n%在规定时间内比你的对手喝更多的能量饮料，注意不要过量。每次喝下一瓶饮料，你的耐力刻度都会上升。如果你等到耐力刻度在标线以上喝下一瓶的话，可能会喝过量；如果在标线以下的话，可以安全喝下一瓶。但是为了比你的对手喝的更多，你可能得冒点风险。在规定时间内喝下更多的人获胜；如果某人喝过量了，对方获胜。";
        break;
      case 65567:
        currentText = "抢夺游戏：%n%首先放置十张正面朝上的纸牌，给一些时间来记住他们的位置；然后把纸牌背面朝上放置，在规定时间内和对手抢夺目标牌；每次三张牌被抽走以后，将摊开牌来给机会再次记住牌的位置。谁拿到的牌多谁将获得胜利。";
        break;
      case 65568:
        System.out.println("帮助");
        currentText = "比赛操作：%n%左转：“4”或者左方向键  %n% 右转：“6”或者右方向键%n%油门：自动 刹车：“8” ，下方向键，“5”或者中键。%n%小游戏操作：%n%向左移动：“4”或者左方向键向右移动：“6”或者右方向键%n%向上移动：“2”或者上方向键向下移动：“8”或者下方向键%n%选择：“5”或者中键%n%所有操作：%n%“1”键作用等同于同时按下“2”和“4”%n%“3”键作用等同于同时按下“2”和“6”%n%“7”键作用等同于同时按下“4”和“8”%n%“9”键作用等同于同时按下“6”和“8”%n%";
        break;
      case 65569:
        currentText = "注意！前方转弯";
        break;
      case 65571:
        textOffsetY = -40;
        currentText = "注意！前方转弯%n%版本号：v1.0%n%开发商:%n%示例工作室%n%邮件：%n%support@studio.example%n%客服电话：%n%000-00000000%n%";
        break;
      case 65572:
        break;
      case 65596:
        currentText = "将重置保存的游戏。是否继续？";
        textOffsetX = -90;
        break;
      case 65601:
        currentText = "新的高分记录请输入你的名字";
        break;
      case 65607:
        currentText = "是否要退出程序，打开网页链接？";
        break;
      case 65608:
        currentText = "打开浏览器？";
        break;
      case 65611:
        currentText = "感谢体验试玩版，你必须购买完整版以继续游戏。";
        break;
      case 65612:
        currentText = "试玩版本不可用。";
        break;
      case 65620:
        currentText = "史蒂夫喜欢耍卑鄙手段例如破坏对手的车辆并抢夺物品。但他是个路盲，他会在自己家院子里迷路。";
        break;
      case 65621:
        currentText = "杰克和史蒂夫势不两立，他沉默寡言，强壮结实并且擅长规划。但是他崇尚公平竞争。";
        break;
      case 65622:
        currentText = "辛迪打扮另类，喜欢派对，对任何事情都漫不经心。她或许不擅长规划，但是她知道怎么享受生活。";
        break;
      case 65623:
        currentText = "杰拉德是位经验丰富的飞车手。他对车零件方面一无所知。但是对于卡牌和抢夺把戏他就是行家了。";
        break;
      case 65624:
        currentText = "金的父亲是个二手车交易商，对于汽车零件的东西她无所不知，但是社交派对方面她没有任何兴趣。";
        break;
      case 65639:
        currentText = "这个游戏分为两个阶段。第一阶段，你和对手互相把对方的发动机的拼图次序弄乱；第二阶段，你和对手比拼谁最快还原发动机的正确拼图。利用方向键把拼图移到空白区域。";
        break;
      case 65640:
        currentText = "双方都给予一个箭头标志来放置在赛道上，放置箭头后，将会再次获得一个。当车辆开到箭头标志上，会按箭头方向行驶。你可以用箭头来正确引导自己的车或者误导对方的车辆。你控制蓝色车辆，对手控制橙色车辆。你必须到达的区域用蓝色旗帜标识。谁首先到达两块目标区域将取得胜利。";
        break;
      case 65641:
        currentText = "在规定时间内比你的对手喝更多的能量饮料，注意不要过量。每次喝下一瓶饮料，你的耐力刻度都会上升。如果你等到耐力刻度在标线以上喝下一瓶的话，可能会喝过量；如果在标线以下的话，可以安全喝下一瓶。但是为了比你的对手喝的更多，你可能得冒点风险。在规定时间内喝下更多的人获胜；如果某人喝过量了，对方获胜。";
        break;
      case 65642:
        currentText = "找到相应卡片的位置！";
        break;
      case 65643:
        currentText = "破坏对手的车辆。";
        textOffsetY = 3;
        break;
      case 65644:
        currentText = "把你的对手弄偏离航向。";
        textOffsetY = 3;
        break;
      case 65645:
        currentText = "灌醉你的对手。";
        textOffsetY = 3;
        break;
      case 65646:
        currentText = "抢夺你的对手。";
        textOffsetY = 3;
        break;
      case 65647:
        currentText = "打乱拼图碎片！";
        break;
      case 65648:
        currentText = "修复你的发动机！";
        break;
      case 65649:
        currentText = "驾驶技术真不错！";
        break;
      case 65650:
        currentText = "你必须得阻止你的对手！";
        break;
      case 65651:
        currentText = "时间到！";
        break;
      case 65652:
        currentText = "你的对手喝了更多取得胜利。也许下次你应该多冒险。";
        break;
      case 65653:
        currentText = "糟糕！你喝过头了！以后喝酒得可小心点！";
        break;
      case 65654:
        currentText = "这就对了！";
        break;
      case 65655:
        currentText = "记住牌的位置！";
        break;
      case 65656:
        currentText = "在你对手之前拿到对应的牌。";
        break;
      case 65657:
        currentText = "不错，继续加油！";
        break;
      case 65658:
        currentText = "你可以做的更好。";
        break;
      case 65659:
        textOffsetY = -5;
        currentText = "干的好！你得到5秒的时间奖励而你的对手受到15秒的时间惩罚。";
        break;
      case 65660:
        currentText = "你输了！你受到 15秒的时间惩罚而你的对手得到5秒的时间奖励。";
        break;
      case 65661:
        currentText = "干得好！你得到5 秒的时间奖励！";
        break;
      case 65662:
        currentText = "你输了！你受到15秒的时间惩罚。";
        break;
      case 65663:
        currentText = "干得好！";
        break;
      case 65664:
        currentText = "你输了！";
        break;
      case 65665:
        currentText = "一轮比赛你只能选择同一个小游戏两次。";
        break;
      case 65666:
        currentText = "欢迎来到飞车大赛，准备好征战全欧洲！每场比赛之后，你都可以选择一个对手进行小游戏挑战-他们也会挑战你。这些小游戏测试四项技术：破坏，导航，耐力和抢夺。你现在可以选择一名角色开始游戏。五个角色能力各不相同，将会影响在小游戏中的表现 - 相信你会做出明智的选择！祝你好运！";
        break;
      case 65667:
        currentText = "欢迎来到飞车大赛，准备好征战全欧洲！";
        break;
      case 65668:
        currentText = "欢迎来到本酒店！你可以选择一个对手进行挑战。";
        break;
      case 65669:
        currentText = "现在请选择小游戏，请注意你和对手的能力对比。";
        break;
      case 65670:
        currentText = "有人向你发起破坏小游戏的挑战。";
        break;
      case 65671:
        currentText = "有人向你发起导航小游戏的挑战。";
        break;
      case 65672:
        currentText = "有人向你发起耐力小游戏的挑战。";
        break;
      case 65673:
        currentText = "有人向你发起抢夺小游戏的挑战。";
        break;
      case 65674:
        currentText = "今晚不能再玩更多的小游戏了。好好休息下，为明天的比赛做准备吧。";
        break;
      case 65675:
        altText = "杰克，怎么样？你害怕了？";
        break;
      case 65676:
        altText = "来吧宝贝，让你见识下我的手段。";
        break;
      case 65677:
        altText = "老头子，你完了！";
        break;
      case 65678:
        altText = "我将把你们甩的远远的！";
        break;
      case 65679:
        altText = "让我看看你还有什么招！";
        break;
      case 65680:
        altText = "别说废话了，开始吧！";
        break;
      case 65681:
        altText = "我们上吧！";
        break;
      case 65682:
        altText = "这次不会再让“女士优先”了。";
        break;
      case 65683:
        altText = "被我打败了，你可别哭鼻子啊。只是个游戏而已。";
        break;
      case 65684:
        altText = "女士优先！嘿嘿！";
        break;
      case 65685:
        altText = "老爷爷，来追我啊！哈哈！";
        break;
      case 65686:
        altText = "下次还是涂口红吧，宝贝 - 润滑剂不适合你的肤色。";
        break;
      case 65687:
        altText = "你让我感觉年轻了几十岁，因为你没有任何才能和风格。";
        break;
      case 65688:
        altText = "年轻人我今天给你好好的上一课吧。";
        break;
      case 65689:
        altText = "小姐，你可能有张不错的脸蛋，但是你有赛车冠军需要的条件么？";
        break;
      case 65690:
        altText = "你的车子真有趣。是不是你自己在废品站组装的？";
        break;
      case 65691:
        altText = "你没有想过要给自己增加点才能？你现在一无是处！";
        break;
      case 65692:
        altText = "每个表面强壮的男人，其实都是个懦弱的孩子，当我抽他的时候，他会想哇哇大哭。";
        break;
      case 65693:
        altText = "你确定你化好妆了？我觉得我还是可以看见一点你的皮肤。";
        break;
      case 65694:
        altText = "老大爷，你的车开过来了吗？还是忘在30年代了？";
        break;
      case 65695:
        altText = "哈哈！我一会会让你见识一下！";
        break;
      case 65696:
        altText = "下次运气更好一点。";
        break;
      case 65697:
        altText = "嘿嘿！你没看见吧！";
        break;
      case 65698:
        altText = "看来又是我获胜了！";
        break;
      case 65699:
        altText = "下次你能不能给我感觉稍微有点难度？";
        break;
      case 65700:
        altText = "新手行好运！";
        break;
      case 65701:
        altText = "恩...";
        break;
      case 65702:
        altText = "下次我会打败你的！";
        break;
      case 65703:
        altText = "这次你走运了，下次可没那么好了。";
        break;
      case 65704:
        altText = "我觉得你还是比我预想的稍微好一点点的。";
        break;
      case 65705:
        altText = "获胜者是…史蒂夫！！！一会见，伙计们!我要去庆祝了！欢迎辣妹和我一起！";
        break;
      case 65706:
        altText = "耶！我成功了！谁才是老大？是我！";
        break;
      case 65707:
        altText = "太简单了！我还以为你们是高手呢！嘻嘻！";
        break;
      case 65708:
        altText = "太辉煌了。我的奖牌仓库又多了一块。";
        break;
      case 65709:
        altText = "我说吧，只有我获胜才是公平的，因为毕竟我是最强的。";
        break;
      case 65710:
        altText = "明年再解决你！";
        break;
      case 65711:
        altText = "我得去加紧训练了。明年，冠军肯定是我。";
        break;
      case 65712:
        altText = "这话是我明年要说的…也许并不是一模一样的话，但是意思是一样的。嘿嘿！";
        break;
      case 65713:
        altText = "今年看来我要空手而归了，但是明年我肯定能夺冠！";
        break;
      case 65714:
        altText = "在布鲁塞尔没办法搞到尖端改装件，明年我会带过来肯定会胜利的。";
        break;
      case 65715:
        altText = "你不行的！废物！";
        break;
      case 65716:
        altText = "没可能！下次还是我胜利！";
        break;
      case 65717:
        altText = "但到那时候，你会是一个有名的废物!";
        break;
      case 65718:
        altText = "我对此深表怀疑！我看到废物一眼就能认出来，我现在就看到一个。";
        break;
      case 65719:
        altText = "这项比赛需要你至少要有一点点才能，或许你应该给自己搞辆自行车算了。";
        break;
      case 65720:
        textOffsetY = 20;
        altText = "废物！哈哈！";
        break;
      case 65721:
        altText = "你也不咋地，你没发觉吗？";
        break;
      case 65722:
        altText = "美女的实力！嘿嘿！";
        break;
      case 65723:
        altText = "每个人都应该从基础学起，你或许应该报名参加幼儿园赛车培训。";
        break;
      case 65724:
        altText = "你以前真的开过车么？";
        break;
      case 65725:
        altText = "你不可能领先我的！";
        break;
      case 65726:
        altText = "看来今天不属于我，明天我会做的更好！";
        break;
      case 65727:
        altText = "得了吧，只是一场比赛。";
        break;
      case 65728:
        altText = "我相你需要一些小小的胜利来给自己一点自信，但是明天我不会这么仁慈了。";
        break;
      case 65729:
        altText = "我应该更换我的燃油喷射位移矢量系统的！";
        break;
      case 65730:
        altText = "让我们带上这个宝宝兜兜风吧！";
        break;
      case 65731:
        altText = "让他们瞧瞧我们是什么打造的！";
        break;
      case 65732:
        altText = "让我们找点乐子吧！";
        break;
      case 65733:
        altText = "不要再犹豫了！我们有场比赛要拿下。";
        break;
      case 65734:
        altText = "我刚刚修好并改进了我的机轴旋转模块。我们再来一场！";
        break;
      case 65735:
        currentText = "今晚不要挑战任何人！";
        textOffsetX = -13;
        textOffsetY = 2;
        break;
      case 65742:
        currentText = "你领先了！";
        break;
      case 65743:
        currentText = "史蒂夫领先了！";
        break;
      case 65744:
        currentText = "杰克领先了！";
        break;
      case 65745:
        currentText = "辛迪领先了！";
        break;
      case 65746:
        currentText = "杰拉德领先了！";
        break;
      case 65747:
        currentText = "金领先了！";
        break;
      case 65748:
        currentText = "准备好！";
        break;
      case 65749:
        currentText = "比赛场次 0";
        break;
      case 65750:
        currentText = "前方加油区域";
        break;
      case 65751:
        currentText = "警车正在追捕你！";
        break;
      case 65752:
        currentText = "你逃离了追捕";
        break;
      case 65753:
        currentText = "“请出示您的驾照”";
        break;
      case 65754:
        currentText = "最后一次警告";
        break;
      case 65755:
        currentText = "今天的比赛结束了！";
        textOffsetX = -20;
        break;
      case 65756:
        currentText = "你的车被扣留了，今天的比赛结束了。";
        break;
      case 65757:
        currentText = "完成比赛";
        break;
      case 65758:
        currentText = "低油量！";
        break;
      case 65759:
        currentText = "你的剩余油量不多了。注意道路边的黄色加油区，驶入补充燃油。如果你的燃油耗尽你只能低速行驶。屏幕左方你可以看到你的剩余燃油量。";
        break;
      case 65760:
        currentText = "如果你逆向行驶或者撞到其他车辆，警车监控刻度会上升（屏幕右上方的仪表的蓝色条）如果蓝色条达到满格，警车将开始追捕你。";
        break;
      case 65761:
        currentText = "警车正在追捕你！你必须加速来甩掉他们。";
        break;
      case 65762:
        currentText = "屏幕右方你可以看到蓝色的进度条，表示目前你的排名，各个选手的线条颜色都不同。";
        break;
      case 65763:
        currentText = "伦敦";
        break;
      case 65764:
        currentText = "布鲁塞尔";
        break;
      case 65765:
        currentText = "戛纳";
        break;
      case 65766:
        currentText = "罗马";
        break;
      case 65767:
        currentText = "再来一次？";
        break;
      default:
        currentText = "未知";
        break;
    }
    // The opponents' lines are set as altText; they are drawn as the text.
    if(currentText == null) {
      currentText = altText;
    }

    // The font is created lazily here, the same way the slot constructor does it.
    if(font == null) {
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      charWidth = font.stringWidth("藏");
      if(charWidth == 0) {
        charWidth = 2 * font.stringWidth("w");
      }

      font.getHeight();
    }

    // Centering moves x left by the estimated half width only when x is larger than it; 4
    // characters at charWidth 12 give 24, so x 100 becomes 76 while x 20 stays 20.
    if(centered && x > currentText.length() * charWidth / 2) {
      x -= currentText.length() * charWidth / 2;
    }

    // Ids 99 to 102 are drawn 15 pixels further right when x is past 50, replacing any textOffsetX
    // from the switch.
    if((id == 102 || id == 99 || id == 100 || id == 101) && x > 50) {
      textOffsetX = 15;
    }
    int drawY = y + textOffsetY;
    // The colour depends on the id: id 64 is red, the ids listed in the third branch are white,
    // and all other ids use the packed colour value in the middle branch.
    if(id == 64) {

      if(bubble == null){
        bubble = new WrappedText();
      }

      bubble.setDefaultColor(0xff0000);// 设置文字颜色为红色

    } else if (id != 37 && id != 38 && id != 22 && id != 3 && id != 34 && id != 2 && id != 14 && id != 15){

      if(bubble == null){
        bubble = new WrappedText();
      }

      bubble.setDefaultColor(-1718476237);

    } else{

      if(bubble == null){
        bubble = new WrappedText();
      }

      bubble.setDefaultColor(0xFFFFFF);// 设置文字颜色为白色
    }

    if(bubble == null) {
      bubble = new WrappedText();
    }

    // Every message is painted with the same bubble dimensions, at x + textOffsetX and y +
    // textOffsetY.
    bubble.setWidth(215, 150);
    if(currentText != null) {
      bubble.setText(currentText);
      bubble.setFont(font);
      bubble.paint(graphics, x + textOffsetX, drawY);
    }

    // Clearing the text means the next call starts with no leftover message.
    currentText = null;
  }

  final void drawLine(Graphics graphics, int x, int y, boolean centered, int visibleWidth) {
      // Lines are laid out with no wrap width if this renderer has not been laid out yet.
      if(this.lineCount == 0) {
         this.layout(this.fontIndex, 0, 0);
      }

      if(this.lineCount == 1) {
        // A single line is drawn only if it is not empty and overlaps the clip rectangle
        // vertically; drawRange charges the budget for drawn lines.
        if(y < GameScreen.clipBottom && this.start < this.end && y + lineHeights[this.fontIndex] > GameScreen.clipY) {
          drawRange(graphics, this.data, this.fontIndex, this.start, this.end, x, y, this.width, centered, visibleWidth);
          return;
        }

        // A line that is skipped still uses up its bytes from the reveal budget, so text further
        // on stays in step with what would have been shown.
        if(revealLimit >= 0 && (revealUsed += this.end - this.start) >= revealLimit) {
          revealUsed = revealLimit;
          return;
        }
      } else {
        // Each line runs from the previous line's end to the end stored in the high 16 bits of its
        // lineBreaks entry, with its width in the low 16 bits.
        int line = 0;
        int from = this.start;

        // Lines below GameScreen.clipBottom stop the loop.
        for(; line < this.lineCount && y <= GameScreen.clipBottom; y += lineHeights[this.fontIndex], ++line) {
          int to = this.lineBreaks[line] >>> 16;
          if(from < to && y + lineHeights[this.fontIndex] > GameScreen.clipY) {
            int lineWidth = this.lineBreaks[line] & 0xffff;
            drawRange(graphics, this.data, this.fontIndex, from, to, x, y, lineWidth, centered, visibleWidth);
          } else if(revealLimit >= 0 && (revealUsed += to - from) >= revealLimit) {
            revealUsed = revealLimit;
            return;
          }

          from = to;
        }
      }
    }


  /**
   * Draws one line's bytes, either as bitmap glyphs or, when the glyphs match a patternTable row,
   * as the matching charTable string; the reveal budget and horizontal scrolling are applied
   * first.
   */
  private static void drawRange(Graphics graphics, Object text, int fontId, int from, int to, int x, int y, int lineWidth, boolean centered, int visibleWidth) {
    int complete = 1;

    // The reveal budget counts bytes, not pixels. A negative revealLimit turns it off.
    if(revealLimit >= 0) {
      if(revealUsed >= revealLimit) {
        return;
      }

      int limit;
      // Example: revealLimit 10, revealUsed 4 and range 0..20 draw only bytes 0..6 and leave
      // revealUsed at 10. A cut range is marked incomplete, so the trailing 254 glyph is not drawn.
      if((limit = from + (revealLimit - revealUsed)) < to) {
        to = limit;
        complete = 0;
      }

      revealUsed += to - from;
    }

    // A visibleWidth of 0 or less, or one wider than the line, turns scrolling off by using the
    // line width.
    if(visibleWidth <= 0 || visibleWidth > lineWidth) {
      visibleWidth = lineWidth;
    }

    int clipped = 0;
    int savedClipX = GameScreen.clipX;
    int savedClipWidth = GameScreen.clipWidth;
    // When centered, x is the centre of the visible window.
    if(centered) {
      x -= visibleWidth >> 1;
    }

    // A line wholly outside the clip horizontally draws nothing, but the reveal budget has already
    // been charged for it.
    if(x + visibleWidth >= GameScreen.clipX && x < GameScreen.clipRight) {
      if(visibleWidth < lineWidth) {
        // 行比可见区域宽时左右滚动显示
        GameScreen.clipTo(graphics, x, GameScreen.clipY, visibleWidth, GameScreen.clipHeight);
        int overflow;
        // A line wider than the visible window scrolls back and forth, driven by
        // GameScreen.textScrollClock. Example: lineWidth 100 and visibleWidth 60 give overflow 40
        // and period 80. textScrollClock 0 gives scroll 0, which holds the text at its start.
        // textScrollClock 100 gives (40 % 160) + 80 = 120, then 20 - 120 = -100, which is clamped
        // to -40.
        int period = (overflow = lineWidth - visibleWidth) + 40;
        int scroll;
        // Within a cycle of 2 * period, scroll values above 20 move the text left, values below
        // -20 move it back, and values in between hold it still.
        if((scroll = (GameScreen.textScrollClock - period + 20) % (period << 1) + period) > 20) {
          scroll = 20 - scroll;
        } else if(scroll < -20) {
          scroll += 20;
        } else {
          scroll = 0;
        }

        if(scroll < -overflow) {
          scroll = -overflow;
        }

        x = x + scroll;
        clipped = 1;
      }

      // Header byte 3 of the font gives the baseline offset added to y.
      int baseY = y + fontInfo[fontId][3];
      byte[] bytes = (byte[])text;
      // Counts the nonzero bytes so the second pass can fill an exact-size array; spaces (code 0)
      // are left out of pattern matching.
      int count = 0;
      for(int k = from; k < to && x <= GameScreen.clipRight; ++k) {
        if(bytes[k] != 0) {
          ++count;
        }
      }

      byte[] glyphs = new byte[count];
      int filled = 0;
      for(int k = from; k < to && x <= GameScreen.clipRight; ++k) {
        if(bytes[k] != 0) {
          glyphs[filled] = bytes[k];
          ++filled;
        }
      }

      int pos = from;
      altText = null;
      // On a match the bitmap glyphs are not drawn; the system-font string is painted at the
      // baseline instead, 190 wide.
      if(findPattern(glyphs) >= 0) {
        altText = charTable[findPattern(glyphs)];
        System.out.println(new StringBuffer(String.valueOf(altText)).append(findPattern(glyphs)).toString());
        if(font == null) {
          font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
          charWidth = font.stringWidth("藏");
          if(charWidth == 0) {
            charWidth = 2 * font.stringWidth("w");
          }

          font.getHeight();
        }

        // Matches with index 50 or above are drawn from x = 20 instead of from the line's own x.
        if(findPattern(glyphs) >= 50) {
          x = 20;
        }

        if(bubble == null) {
          bubble = new WrappedText();
        }

        bubble.setWidth(190, 150);
        bubble.setFont(font);
        if(altText != null) {
          bubble.setText(altText);
          bubble.paint(graphics, x, baseY);
        }
      } else {
        // Glyphs that match no pattern, such as numbers and runtime strings, are drawn from the
        // font one by one, each followed by the font's spacing, as measureRange counts them.
        // After 253 the next byte is an argument index, which draws nothing here.
        for(; pos < to && x <= GameScreen.clipRight; ++pos) {
          int code = bytes[pos] & 255;
          if(code == 253) {
            ++pos;
          } else if(code < 253) {
            if(code != 0) {
              glyphSets[fontId].drawFrame(graphics, x, baseY, code, (byte)0);
              x += fontInfo[fontId][0];
            }
            // Glyph widths are read as unsigned bytes; a space advances by its width without the
            // font's spacing.
            x += metrics[fontId][code] & 255;
          }
        }
      }

      // The 254 glyph (frame 17) is drawn only if the range was not cut by the budget and the
      // bitmap loop walked all of it, so a matched line never gets it.
      if(complete != 0 && pos == to && (bytes[to - 1] & 255) == 254) {
        int glyphWidth = metrics[fontId][17] & 255;
        if(x < GameScreen.clipRight && x + glyphWidth > GameScreen.clipX) {
          glyphSets[fontId].drawFrame(graphics, x, baseY, 17, (byte)0);
        }
      }

      // The clip narrowed for a scrolling line is restored to the saved horizontal bounds.
      if(clipped != 0) {
        GameScreen.setClip(graphics, savedClipX, GameScreen.clipY, savedClipWidth, GameScreen.clipHeight);
      }
    }
  }

  /**
   * One icon counts as a single byte of the reveal budget; glyph 0 uses up the budget but draws
   * nothing.
   */
  static void drawIcon(Graphics graphics, int glyph, int fontId, int x, int y) {
    if(revealLimit >= 0) {
      if(revealUsed >= revealLimit) {
        return;
      }
      ++revealUsed;
    }

    if(glyph != 0) {
      int baseY = y + fontInfo[fontId][3];
      glyphSets[fontId].drawFrame(graphics, x, baseY, glyph, (byte)0);
    }
  }

  /**
   * Looks up the double-quote character (code 34) in the font's table; ch does not affect the
   * result.
   */
  static int indexOfQuote(char ch, int fontId) {
    return charTables[fontId].indexOf(34);
  }

  // 字符不在字体中时写入 18 加四个十六进制位
  final void appendChar(char ch, int unused, boolean unusedFlag) {
    int glyph;
    writeLength = (glyph = charTables[this.fontIndex].indexOf(ch)) >= 0 ? 1 : 5;
    this.data = ensureCapacity(this.data, writeLength);
    if(writeLength > this.end) {
      this.end = (short)writeLength;
    }

    byte[] bytes = (byte[])this.data;
    if(glyph >= 0) {
      bytes[0] = (byte)glyph;
      return;
    }

    bytes[0] = 18;
    bytes[1] = (byte)(ch >>> 12 & 15);
    bytes[2] = (byte)(ch >>> 8 & 15);
    bytes[3] = (byte)(ch >>> 4 & 15);
    bytes[4] = (byte)(ch & 15);
  }

  /**
   * Builds a new renderer holding value with at least one digit.
   */
  static TextRenderer create(int value, int unused) {
    TextRenderer renderer = new TextRenderer();
    renderer.appendNumber(value, 1, 0, false);
    return renderer;
  }

  // 数字字形为 数值 + 1，负号为 17
  final void appendNumber(int value, int minDigits, int offset, boolean unused) {
    int digits = 1;
    int divisor;
    for(divisor = 10; value / divisor != 0; divisor *= 10) {
      ++digits;
    }

    while(minDigits > digits) {
      ++digits;
      divisor *= 10;
    }

    writeLength = offset + (value < 0 ? digits + 1 : digits);
    this.data = ensureCapacity(this.data, writeLength);
    if(writeLength > this.end) {
      this.end = (short)writeLength;
    }

    byte[] bytes = (byte[])this.data;
    if(value < 0) {
      bytes[offset] = 17;
      ++offset;
      value = -value;
    }

    while(digits > 0) {
      divisor /= 10;
      int digit = value / divisor;
      bytes[offset] = (byte)(digit + 1);
      value -= digit * divisor;
      --digits;
      ++offset;
    }
  }

  // '\n' 换行 (-1)，'_' 不断行空格 (-2)，'%' 后跟参数号 (-3)
  void appendString(String text, int unused, boolean unusedFlag) {
    int length = text.length();
    writeLength = length;
    this.data = ensureCapacity(this.data, writeLength);
    if(writeLength > this.end) {
      this.end = (short)writeLength;
    }

    byte[] bytes = (byte[])this.data;
    int pos = 0;
    int k = 0;
    while(k < length) {
      char ch;
      if((ch = text.charAt(k)) == '\n') {
        bytes[pos] = -1;
      } else if(ch == '_') {
        bytes[pos] = -2;
      } else if(ch == '%') {
        bytes[pos] = -3;
        if(k + 1 >= length) {
          throw new IllegalStateException();
        }

        ++k;
        ++pos;
        bytes[pos] = (byte)text.charAt(k);
      } else {
        char upper = Character.toUpperCase(ch);
        int glyph;
        if((glyph = charTables[this.fontIndex].indexOf(upper)) >= 0) {
          bytes[pos] = (byte)glyph;
        } else {
          bytes[pos] = 21;
        }
      }

      ++k;
      ++pos;
    }
  }

  /**
   * Replaces the contents: the range is emptied first, then the text is encoded from the start of
   * the buffer.
   */
  final void setText(String text) {
    this.clear();
    this.appendString(text, 0, false);
  }

  /**
   * Copies the slot's bytes from the shared buffer into the start of this renderer's buffer; a
   * negative id writes nothing and sets writeLength to 0.
   */
  final void appendRef(int id, int unused, boolean unusedFlag) {
    if(id < 0) {
      writeLength = 0;
      return;
    }

    int slot = id & 0xffff;
    short from = textOffsets[slot];
    int count = textOffsets[slot + 1] - from;
    writeLength = count;
    this.data = ensureCapacity(this.data, writeLength);
    if(writeLength > this.end) {
      this.end = (short)writeLength;
    }

    System.arraycopy(textData, from, this.data, 0, count);
  }

  /**
   * Copies the other renderer's range into the start of this buffer; an empty range changes
   * nothing.
   */
  final void appendFrom(TextRenderer other, int unused, boolean unusedFlag) {
    short from = other.start;
    short to = other.end;
    if(to != from) {
      int count = to - from;
      writeLength = count;
      this.data = ensureCapacity(this.data, writeLength);
      if(writeLength > this.end) {
        this.end = (short)writeLength;
      }

      System.arraycopy(other.data, from, this.data, 0, count);
    }
  }

  /**
   * A positive count opens a gap of that many bytes at at by shifting the tail right; clear passes
   * at == end, so nothing is shifted and only end moves.
   */
  private void insertGap(int at, int count, boolean unused) {
    int newEnd = this.end + count;
    this.data = ensureCapacity(this.data, newEnd);
    if(at < this.end) {
      System.arraycopy(this.data, at, this.data, at + count, this.end - at);
    }

    this.end = (short)newEnd;
  }

  /**
   * Moves end back to start and keeps the buffer for reuse.
   */
  final void clear() {
    int length = this.end - this.start;
    this.insertGap(this.start + length, -length, false);
  }

  /**
   * The byte count includes marker and argument bytes, not just drawn glyphs; negative ids give 0.
   */
  static int lengthOf(int id) {
    if(id < 0) {
      return 0;
    }

    int slot = id & 0xffff;
    return textOffsets[slot + 1] - textOffsets[slot];
  }

  final int length() {
    return this.end - this.start;
  }

  /**
   * Measures the slot first if needed; a cached slot reports its renderer's widest line, anything
   * else the width stored in slotStates.
   */
  static int widthOf(int id) {
    if(id >= 0) {
      if(slotStates[id & 0xffff] == 0) {
        cacheSlot(id, 0);
      }

      int slot = id & 0xffff;
      if(slotStates[slot] < 0) {
        return cache[-(slotStates[slot] + 1)].measure();
      }

      return slotStates[slot];
    }
    return 0;
  }

  // 文本宽度，必要时先排版
  final int measure() {
    if(this.lineCount == 0) {
      this.layout(this.fontIndex, 0, 0);
    }

    return this.width;
  }

  /**
   * A cached slot reports lineCount times its font's line height; a slot that has only been
   * measured counts as one line in its slot font.
   */
  static int heightOf(int id) {
    if(id >= 0) {
      if(slotStates[id & 0xffff] == 0) {
        cacheSlot(id, 0);
      }

      int slot = id & 0xffff;
      if(slotStates[slot] < 0) {
        return cache[-(slotStates[slot] + 1)].lineHeight();
      }

      return lineHeights[slotFonts[slot]];
    }
    return 0;
  }

  final int lineHeight() {
    if(this.lineCount == 0) {
      this.layout(this.fontIndex, 0, 0);
    }

    return this.lineCount * lineHeights[this.fontIndex];
  }

  /**
   * Reads the width table entry as a signed byte.
   */
  static int glyphWidth(int glyph, int fontId) {
    return metrics[fontId][glyph];
  }

  /**
   * Sums each glyph's width plus the font's spacing for nonzero glyphs, adds the widths of
   * argument objects after 253 markers, and gives 255 and 254 no width inside the range. With
   * trim, trailing spaces (code 0) are dropped first.
   */
  private static int measureRange(Object text, int fontId, int from, int to, boolean trim, Object[] objects) {
    byte[] bytes = (byte[])text;

    if(trim) {
      while(to > from && bytes[to - 1] == 0) {
        --to;
      }
    }

    if(from == to) {
      return 0;
    }

    int total = 0;
    for(int k = from; k < to; ++k) {
      int code;
      if((code = bytes[k] & 255) < 253) {
        total += metrics[fontId][code] & 255;
        if(code != 0) {
          total += fontInfo[fontId][0];
        }
      } else if(code == 253) {
        ++k;
        int argIndex;
        if(objects != null && (argIndex = bytes[k] & 255) < objects.length && objects[argIndex] != null) {
          if(objects[argIndex] instanceof TextRenderer) {
            total += ((TextRenderer)objects[argIndex]).measure() + fontInfo[fontId][0];
          } else if(objects[argIndex] instanceof MathUtil) {
            total += ((MathUtil)objects[argIndex]).getWidth();
          }
        }
      }
    }

    // A trailing 254 adds the width of glyph 17 as drawn by drawRange; otherwise a trailing glyph
    // gives back its extra spacing, so widths 5 and 6 with spacing 1 total 5 + 1 + 6 + 1 - 1 = 12.
    if((bytes[to - 1] & 255) == 254) {
      total += metrics[fontId][17] & 255;
    } else if(bytes[to - 1] != 0) {
      total -= fontInfo[fontId][0];
    }

    return total;
  }

  /**
   * Five pixels are added to the font's header height to give the line height.
   */
  static int fontHeight(int fontId) {
    return fontInfo[fontId][2] + 5;
  }

  /**
   * Never shrinks: a buffer that already fits is returned as is, and a larger one keeps the old
   * bytes and zeroes the rest.
   */
  private static Object ensureCapacity(Object buffer, int size) {
    byte[] grown = null;
    int from = 0;
    if(buffer == null) {
      grown = new byte[size];
    } else {
      int length = ((byte[])buffer).length;
      if(size > length) {
        grown = new byte[size];
        from = length;
        System.arraycopy(buffer, 0, grown, 0, length);
      }
    }

    if(grown != null) {
      for(int k = from; k < grown.length; ++k) {
        grown[k] = 0;
      }

      return grown;
    }

    return buffer;
  }

  /**
   * Codes after which a soft line break may occur when the next byte is not one of them; code 0 is
   * the space.
   */
  private static boolean isBreakable(int code) {
    return code == 0 || code == 17 || code == 19 || code == 20 || code == 21 || code == 22 || code == 25 || code == 24 || code == 26;
  }

  /**
   * Records a line ending at pos; a negative lineWidth means measure from the end of the previous
   * line, or from start for the first line. Position 40 with width 120 is stored as 0x00280078,
   * and both fields are limited to 16 bits.
   */
  private void appendBreak(int pos, int lineWidth, boolean trim) {
    if(lineWidth < 0) {
      int from = this.lineCount == 0 ? this.start : this.lineBreaks[this.lineCount - 1] >>> 16;
      lineWidth = measureRange(this.data, this.fontIndex, from, pos, trim, this.args);
    }

    ++this.lineCount;
    this.lineBreaks = this.ensureBreaks(this.lineCount, this.lineBreaks);
    this.lineBreaks[this.lineCount - 1] = pos << 16 | lineWidth & 0xffff;
    if(lineWidth > this.width) {
      this.width = (short)lineWidth;
    }
  }

  /**
   * Keeps the flag and font bits and shifts only the slot, so 0x10005 with delta 2 gives 0x10007;
   * a slot sum past 0xffff carries into the high bits.
   */
  static int offsetRef(int id, int delta) {
    return id & ~0xffff | (id & 0xffff) + delta;
  }

  /**
   * Starts a new budget with nothing used; a negative limit disables it.
   */
  static void setLimit(int limit) {
    revealLimit = limit;
    revealUsed = 0;
  }

  /**
   * With the budget off this is negative.
   */
  static int remaining() {
    return revealLimit - revealUsed;
  }

  // 在 patternTable 中查找与字形序列匹配的项
  private static int findPattern(byte[] glyphs) {
    for(int k = 0; k < patternTable.length; ++k) {
      if(glyphs.length <= patternTable[k].length) {
        int matched = 1;
        int same = 0;
        int j = 0;
        while(j < glyphs.length) {
          if(glyphs[j] == patternTable[k][j]) {
            ++same;
            ++j;
            continue;
          }

          if(same >= 12) {
            return k;
          }

          matched = 0;
          break;
        }

        if(matched != 0) {
          return k;
        }
      }
    }

    return -1;
  }

  /**
   * Allocates an array on first use; a full array grows to count + 1 entries, so a length of 2
   * with count 3 becomes 4, and earlier breaks are copied over.
   */
  private int[] ensureBreaks(short count, int[] breaks) {
    int[] result;
    if(count > 0 && breaks == null) {
      result = new int[1 > count ? 1 : count];
    } else if(breaks.length < count) {
      int extra = count - breaks.length + 1;
      result = new int[breaks.length + extra];
      System.arraycopy(breaks, 0, result, 0, breaks.length);
    } else {
      result = breaks;
    }

    return result;
  }
}
