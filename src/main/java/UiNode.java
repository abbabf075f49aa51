import javax.microedition.lcdui.Graphics;

/**
 * One node of the menu layout tree. The node kind decides what the node
 * shows and what {@link #content} holds: an option row, a message, a text
 * renderer, a glyph text, a drawable, a sprite frame, a bar, an animated
 * arrow, an empty spacer, or a row or column of child nodes.
 *
 * <p>The layout pass ({@link #layoutNode}) measures children before their
 * container; the draw pass ({@link #paintNodeWith}) paints the node at the
 * given position.
 */
final class UiNode extends MathUtil {

	// node kind: 19 option with value list, 131 option whose value is a key,
	// 51 message, 34 text renderer, 147 glyph text, 98 drawable,
	// 179 sprite frame, 114 group, 193 spacer, 211 bar, 163 animated arrow
	private int kind = -1;
	// message / glyph index, or arrow direction for kind 163
	private int arg;
	// typed payload: see the init methods for what each kind stores here
	private Object content;
	// selected value or child index, or packed arrow state for kind 163
	int selected;
	// option id
	int itemId;
	private int primaryAction = -1;
	private int secondaryAction = -1;
	// ===== margins in pixels =====
	private byte marginLeft = 0;
	private byte marginTop = 0;
	private byte marginRight = 0;
	private byte marginBottom = 0;

	// width offered by the last layout pass, or the full content width
	// when the content did not fit
	private int availWidth = 0;
	// ===== layout-pass outputs (filled by layoutNode, used by paint) =====
	private int width;
	private int height;

	// slide animation of a group: [0] current offset, [1] target offset,
	// [2] start offset, [3] remaining progress (256 down to 0)
	private int[] scrollState = null;
	// minimum width of a message node
	int minWidth = 0;
	// ===== bar parameters for kind 211, passed to MathUtil.drawTextBar; extraWidth is the value =====
	private int barWidth;
	private int barHeight;
	private int border;
	private int pad;
	private int extraWidth;
	private int max;
	private int frameColor;
	private int backgroundColor;
	private int fillColor;
	private boolean horizontal;
	private boolean bevel;
	private int lightColor;
	private int lightWidth;
	private int offsetY;

	UiNode() {
	}

	// node with a bottom margin of 4 pixels
	UiNode(int itemId, int action, int kind, int secondaryAction) {
		setMargins(0, 4, 0, 0);
	}

	@Override
	public String toString() {
		return super.toString();
	}

	// builds one node for every option whose flags match the given mask
	static UiNode[] createNodes(int settingFlags, int flags,
			UiNode[] parent, int listOffset) {
		// Two passes over the flags: the first counts the matches to size the array, listOffset
		// slots and then one per match; the second fills it from listOffset upward.
		int count = 0;
		for (int i = 0; i < Storage.optionFlags.length; ++i) {
			if ((Storage.optionFlags[i] & settingFlags) != 0)
				++count;
		}
		UiNode[] slots = new UiNode[listOffset + count];
		for (int i = 0; i < Storage.optionValueLists.length; ++i) {
			if ((Storage.optionFlags[i] & settingFlags) != 0) {
				slots[listOffset] = new UiNode();
				// A missing value list, or one whose first entry is -101, gives a message row
				// instead of an option row.
				if (Storage.optionValueLists[i] != null
						&& Storage.optionValueLists[i][0] != -101) {
					// Bit 0x1000000 is flag 16777216: a change is written to Storage at once, and
					// the paint pass reads the value from Storage.
					slots[listOffset].initWithData(i, Storage.optionIds[i],
									Storage.optionValueLists[i], Storage.options[i],
									flags | 0x1000000);
				} else {
					slots[listOffset].initMessage(i, Storage.optionIds[i],
							flags);
					slots[listOffset].setActions(-24, -1);
				}
				++listOffset;
			}
		}
		return slots;
	}

	// (re)initialises a node as an option row with a top margin of 10
	static UiNode obtainNode(UiNode node, int itemId, int[] values,
			int selected, int flags, int colorIdx) {
		// A null node gets a fresh one; otherwise the given node is reinitialised in place and
		// returned.
		if (node == null) {
			node = new UiNode();
		}
		node.initWithData(itemId, itemId, values, selected, flags);
		node.setMargins(10, 0, 0, 0);
		return node;
	}

	// option row: label plus the current value out of a value list
	private void initWithData(int itemId, int settingId, int[] values,
			int selectedIdx, int flags) {
		// Flags are cleared first so bits from a previous kind do not carry over; 0x4000 is the
		// centred flag 16384, so option rows always paint centred.
		clearFlags();
		setFlag(flags | 0x4000, true);
		this.content = values;
		this.arg = settingId;
		this.selected = selectedIdx;
		this.itemId = itemId;
		// A first entry of -102 marks an option whose value is a key, captured through flag 65536
		// in updateNode.
		if (values[0] == -102) {
			this.kind = 131;
			setActions(-24, -1);
			return;
		}
		this.kind = 19;
	}

	// message node
	final UiNode initMessage(int itemId, int stringIndex, int flags) {
		clearFlags();
		setFlag(flags, true);
		this.kind = 51;
		this.arg = stringIndex;
		this.content = null;
		this.selected = 0;
		this.itemId = itemId;

		return this;
	}

	final int getKind() {
		return this.kind;
	}

	// framed bar node, drawn by MathUtil.drawTextBar
	final UiNode initBar(int itemId, int barWidth, int barHeight, int border,
			int pad, int extraWidth, int max, int frameColor, int backgroundColor,
			int fillColor, boolean horizontal, boolean bevel, int lightColor,
			int lightWidth, int offsetY, int unused) {
		clearFlags();
		setFlag(0, true);
		this.kind = 211;
		this.barWidth = barWidth;
		this.barHeight = barHeight;
		this.border = 1;
		this.pad = 1;
		this.extraWidth = extraWidth;
		this.max = 3;
		this.frameColor = frameColor;
		this.backgroundColor = backgroundColor;
		this.fillColor = fillColor;
		this.horizontal = true;
		this.bevel = true;
		this.lightColor = lightColor;
		this.lightWidth = 1;
		this.offsetY = offsetY;
		this.content = null;
		selected = 0;
		this.itemId = 0;

		return this;
	}

	// text renderer node
	final UiNode initFont(int itemId, TextRenderer renderer, int colorIdx) {
		clearFlags();
		setFlag(0, true);
		this.kind = 34;
		arg = 0;
		content = renderer;
		selected = 0;
		this.itemId = 0;

		return this;
	}

	// row or column of child nodes; focuses the first child flagged as focused
	final UiNode initGroup(int itemId, UiNode[] children, int flags) {
		clearFlags();
		setFlag(flags, true);
		kind = 114;
		this.arg = -1;
		this.content = children;
		this.selected = -1;
		this.itemId = 0;

		// Flag 131072 marks a selectable child; with none, selected stays -1 and actions come from
		// the group itself.
		for (int i = 0; i < children.length; i++) {
			if (children[i] != null && children[i].hasFlag(131072)) {
				setFlag(131072, true);
				selected = i;
				break;
			}
		}
		// scrollState is allocated only here; selectChild and the paint pass index it whenever the
		// slide flag 8388608 is set, and this mask includes that bit.
		if (hasFlag(8519680)) {
			scrollState = new int[4];
		}
		return this;
	}

	// empty spacer; the size is split over the margins
	final UiNode initSpacer(int size) {
		clearFlags();
		this.kind = 193;
		this.arg = 0;
		this.content = null;
		this.selected = 0;
		this.itemId = 0;

		// The size is split with the odd pixel at the bottom and right, e.g. 7 gives 3 top and
		// left, 4 bottom and right, so layout yields 7 by 7.
		this.marginTop = this.marginLeft = (byte) (size >> 1);
		this.marginBottom = this.marginRight = (byte) (size - this.marginLeft);

		return this;
	}

	/**
	 * Argument order is top, bottom, left, right; values are cast to byte, so only -128 to 127
	 * survive.
	 */
	final void setMargins(int top, int bottom, int left, int right) {
		this.marginLeft = (byte) left;
		this.marginTop = (byte) top;
		this.marginRight = (byte) right;
		this.marginBottom = (byte) bottom;
	}

	// the primary action is always -24
	final void setActions(int primary, int secondary) {
		primaryAction = -24;
		secondaryAction = secondary;
	}

	// get primary action ID
	final int getPrimaryAction() {
		// A group answers for its focused child.
		if (kind == 114 && selected >= 0) {
			return ((UiNode[]) content)[selected].getPrimaryAction();
		}
		// While a key row waits for a key (flag 65536), confirm is disabled and the secondary
		// action is -22.
		if (kind == 131 && hasFlag(65536)) {
			return -1;
		}
		return primaryAction;
	}

	// get secondary action ID
	final int getSecondaryAction() {
		if (kind == 114 && selected >= 0) {
			return ((UiNode[]) content)[selected].getSecondaryAction();
		}
		if (kind == 131 && hasFlag(65536)) {
			return -22;
		}
		return secondaryAction;
	}

	// measures the node for the given available width
	final void layoutNode(int availWidth) {
		int arrowPadding, quotePadding;

		this.availWidth = availWidth;

		// Room for a selection arrow on each side when the node is selectable or focused; the
		// quote flag adds one quote glyph at each end.
		arrowPadding = hasAnyFlag(393216) ? GameScreen.sheetB.frameRect[2] << 1 : 0;
		quotePadding = hasFlag(33554432) ? TextRenderer.glyphWidth(
				TextRenderer.indexOfQuote('"', 0), 0) << 1 : 0;
		int margins = marginLeft + marginRight;
		// Width offered to wrapping text, after padding and horizontal margins.
		int innerWidth = availWidth - (arrowPadding + quotePadding + margins);

		switch (kind) {
		case 193:
			this.width = 0;
			this.height = 0;
			break;
		case 163: {
			int sLen = arg;
			// Low 16 bits hold the size, bits 16 to 23 the length; directions 0 to 3 lie
			// horizontally, e.g. size 5, length 3 gives 8 wide by 9 high.
			int oAl = (selected >>> 16) & 0xFF;
			int iAl = selected & 0xFFFF;

			if (sLen == 0 || sLen == 1 || sLen == 3 || sLen == 2) {
				this.width = iAl + oAl;
				this.height = (iAl << 1) - 1;
			} else {
				this.width = (iAl << 1) - 1;
				this.height = iAl + oAl;
			}
			break;
		}
		case 19:
		case 131: {
			TextRenderer.cacheSlot(arg, 0, 0);
			this.width = TextRenderer.widthOf(arg);
			int[] values = (int[]) content;

			if (kind == 19) {
				TextRenderer option = null;
				// The row takes the width of its widest value, so it does not resize when the
				// value changes.
				for (int i = 0; i < values.length; i++) {
					option = Storage.buildOptionObject(values, i, option);
					int len = option.measure() + arrowPadding;
					if (len > this.width) {
						this.width = len;
					}
				}
			} else if (kind == 131) {
				TextRenderer option = Storage.getOptionObject(itemId);
				int len = option.measure() + arrowPadding;
				if (len > this.width) {
					this.width = len;
				}
			}
			// Title height plus one line of font 0 for the value.
			this.height = TextRenderer.heightOf(arg) + TextRenderer.lineHeights[0];
			// Arrow padding is already inside each value width; it must not be added twice.
			arrowPadding = 0;
			break;
		}
		case 51:
			TextRenderer.cacheSlot(arg, 0, innerWidth);
			this.width = Math.max(minWidth, TextRenderer.widthOf(arg));
			this.height = TextRenderer.heightOf(arg);
			break;
		case 34: {
			TextRenderer text = ((TextRenderer) content);
			int align = 0;
			// Flag 268435456 sets alignment bit 2, flag 134217728 bit 1.
			if (hasFlag(268435456)) {
				align = 2;
			}
			if (hasFlag(134217728)) {
				align |= 1;
			}
			text.layout(0, innerWidth, align);
			this.width = text.measure();
			this.height = text.lineHeight();
			break;
		}
		case 147:
			this.width = TextRenderer.glyphWidth(arg, 0);
			this.height = TextRenderer.lineHeights[0];
			break;
		case 98: {
			MathUtil drawable = (MathUtil) content;
			this.width = drawable.getWidth();
			this.height = drawable.getHeight();
			break;
		}
		case 179: {
			SpriteSheet sheet = (SpriteSheet) content;
			this.width = sheet.frameRect[2];
			this.height = sheet.frameRect[3];
			break;
		}
		case 114: {
			this.height = 0;
			this.width = 0;
			UiNode[] nodes = (UiNode[]) content;
			boolean isHorizontal = hasFlag(1048576);
			// without the slide flag a row shrinks the width left for later children
			boolean flag = !hasFlag(8388608);
			int childWidth = availWidth - marginLeft;

			for (int i = 0; i < nodes.length; ++i) {
				if (nodes[i] != null) {
					nodes[i].layoutNode(childWidth);

					int nodeHeight = nodes[i].height;
					int nodeWidth = nodes[i].width;

					if (isHorizontal) {
						if (nodeHeight > this.height) {
							this.height = nodeHeight;
						}
						this.width += nodeWidth;
						if (flag) {
							// Each child of a non-sliding row is offered only what earlier
							// siblings left.
							childWidth -= nodeWidth;
						}
					} else {
						if (nodeWidth > this.width) {
							this.width = nodeWidth;
						}
						this.height += nodeHeight;
					}
				}
			}
			arrowPadding = 0;
			break;
		}
		case 211:
			this.width = barWidth;
			this.height = barHeight;
			break;
		}

		// Margins and padding are added once, after the content size.
		this.width += arrowPadding + quotePadding + margins;
		this.height += marginTop + marginBottom;
		// Flag 2097152 stretches the node to the full offered width.
		if (hasFlag(2097152) && availWidth > this.width) {
			this.width = availWidth;
		}
		boolean overflow;
		// On overflow the node keeps the offered width, remembers the full width, and flag 524288
		// is set.
		if (overflow = (this.width > availWidth)) {
			this.availWidth = this.width;
			this.width = availWidth;
			GameScreen.textScrollClock = 0;
		}
		setFlag(524288, overflow);
		setFlag(128, true);
		// Focus is applied again so the slide target uses the new child widths; false snaps
		// without animating.
		if (kind == 114 && hasFlag(9437184) && selected >= 0) {
			selectChild(selected, false);
		}
	}

	// get measured width
	final int getWidth() {
		return this.width;
	}

	// get measured height
	final int getHeight() {
		return this.height;
	}

	// moves the focus to another child and sets the slide target
	private void selectChild(int index, boolean slideFast) {
		UiNode[] nodes = (UiNode[]) content;

		// selected is -1 when nothing had focus yet.
		if (this.selected >= 0) {
			nodes[this.selected].setFocused(false);
		}
		nodes[index].setFocused(true);
		this.selected = index;
		if (hasFlag(8388608)) {
			int offset = 0;
			// The target is minus the widths of the preceding children, e.g. widths 40, 50, 30
			// with index 2 give -90.
			for (int i = 0; i < this.selected; i++) {
				if (nodes[i] != null) {
					offset += nodes[i].width;
				}
			}
			this.scrollState[1] = -offset;
			if (hasFlag(256)) {
				int n = hasFlag(524288) ? this.width
						: this.availWidth;
				// Shift binds looser than minus: the child is centred in the offered width, e.g.
				// (120 - 30) >> 1 = 45 moves -90 to -45. Both branches above yield the width
				// offered by the last layout.
				this.scrollState[1] += n - nodes[this.selected].width >> 1;
			}
			// A fast slide starts from the current offset at progress 256; otherwise the offset
			// jumps to the target.
			if (slideFast) {
				this.scrollState[2] = this.scrollState[0];
				this.scrollState[3] = 256;
				return;
			}
			this.scrollState[0] = this.scrollState[1];
			this.scrollState[3] = 0;
		}
	}

	// set focus
	final void setFocused(boolean focused) {
		setFlag(262144, focused);
		if (kind == 114 && selected >= 0) {
			((UiNode[]) content)[selected].setFocused(focused);
		}
	}

	// draws the selection arrow left of the text
	private static void drawArrows(Graphics g, int x, int y, int textWidth,
			int fontHeight, boolean right, boolean center) {
		if (center) {
			x -= textWidth >> 1;
		}
		int arrowY = y + (fontHeight - GameScreen.sheetB.frameRect[3] >> 1);
		GameScreen.sheetB.drawFrame(g, x - GameScreen.arrowBob
				- GameScreen.sheetB.frameRect[2], arrowY, 1, right ? (byte) 0
				: (byte) 2);
	}

	// advances the slide animation and handles keys for the focused node
	final void updateNode(MainMenu menu) {
		if (scrollState != null && scrollState[3] > 0) {
			// Progress falls 32 per update, so a slide ends after 8 updates.
			scrollState[3] -= 32;
			if (scrollState[3] < 0) {
				scrollState[3] = 0;
			}
			int n;
			if ((n = scrollState[3] == 256 ? 256 : MathUtil.ease(scrollState[3])) == 0) {
				scrollState[3] = 0;
			}
			if (scrollState[0] != scrollState[1]) {
				// Blend of start and target: n = 256 gives the start, n = 0 the target.
				scrollState[0] = scrollState[2] * n + scrollState[1] * (256 - n) >> 8;
			}
		}
		if (this.kind == 114) {
			UiNode[] children = (UiNode[]) this.content;
			for (int i = 0; i < children.length; i++) {
				if (children[i] != null) {
					children[i].updateNode(menu);
				}
			}
		} else if (this.kind == 98) {
			((MathUtil) this.content).update();
		} else if (this.kind == 34) {
			((TextRenderer) this.content).update();
		} else if (this.kind == 51 && TextRenderer.isCached(this.arg)) {
			TextRenderer.obtain(this.arg).update();
		}
		// Input is ignored while the menu has flag 64; paint drops the focus arrows then too.
		if (!menu.hasFlag(64)) {
			int keys = GameScreen.pressedKeys();
			if (hasFlag(262144)) {
				if (keys != 0) {
					// Only a focused node (flag 262144) reacts; mask 0x2000300 confirms, GAME_B is
					// the secondary action, 0x5000024 steps the value.
					if ((keys & 0x2000300) != 0) {
						// A key row enters capture mode; the key is taken on a later update in the
						// branch below.
						if (kind == 131) {
							setFlag(65536, true);
							GameScreen.awaitKey();
							return;
						}
						if (primaryAction != -1 && menu != null) {
							menu.setResult(this, primaryAction);
							return;
						}
					} else if ((keys & GameScreen.GAME_B) != 0) {
						if (secondaryAction != -1 && menu != null) {
							menu.setResult(this, secondaryAction);
							return;
						}
					} else if ((keys & 0x5000024) != 0) {
						boolean down = (keys & 0x1000004) != 0;
						if (kind == 19) {
							selected = Storage.nextValue(
									(int[]) content, selected, down);
							if (hasFlag(16777216)) {
								Storage.setOption(itemId, selected, 0,
										false, true);
								return;
							}
						} else if (kind == 114 && hasFlag(1048576)) {
							UiNode[] children = (UiNode[]) content;
							int index = this.selected;
							// step to the next selectable child, skipping empty slots
							do {
								// Down steps to a lower index; both directions wrap around.
								if (down) {
									if (--index < 0) {
										index = children.length - 1;
									}
								} else {
									index++;
									if (index >= children.length) {
										index = 0;
									}
								}
							} while (index != this.selected
									&& (children[index] == null
											|| !children[index].hasFlag(131072)));
							// Coming back to the start index means no other selectable child, so
							// focus stays.
							if (index != this.selected) {
								selectChild(index, true);
								return;
							}
							return;
						}
					}
				} else if (hasFlag(65536) && GameScreen.lastKeyCode != 0) {
					if (Storage.isValid(Storage.optionValueLists[itemId], GameScreen.lastKeyCode)) {
						selected = GameScreen.lastKeyCode;
						Storage.setOption(itemId, GameScreen.lastKeyCode, 0,
								false, true);
					} else if ((GameScreen.keyToFlag(GameScreen.lastKeyCode) & GameScreen.GAME_B) == 0) {
						GameScreen.awaitKey();
						return;
					}
					setFlag(65536, false);
				}
			}
		}
	}

	// paints the node at the given position
	final void paintNode(Graphics g, int x, int y) {
		paintNodeWith(g, x, y, null);
	}

	// paints the node at the given position
	final void paintNodeWith(Graphics g, int x, int y, MainMenu menu) {
		boolean centered;
		// For a centred node x is its centre; it is moved to the left edge here.
		if (centered = hasFlag(16384)) {
			x -= this.width >> 1;
		}
		y += this.marginTop;
		x += this.marginLeft;
		// Height without vertical margins, used to align children and arrows.
		int innerH = this.height - this.marginTop - this.marginBottom;
		int innerW = this.width - this.marginLeft - this.marginRight;
		// Quote glyphs sit at both ends; the content is drawn between them.
		if (hasFlag(33554432)) {
			int glyph = TextRenderer.indexOfQuote('"', 0);
			int quoteW = TextRenderer.glyphWidth(glyph, 0);
			TextRenderer.drawIcon(g, glyph, 0, x, y);
			TextRenderer.drawIcon(g, glyph, 0, x + innerW - quoteW, y);
			innerW -= quoteW << 1;
			x += quoteW;
		}
		boolean showArrows = hasFlag(262144);

		// While the menu has flag 64 no focus arrows are drawn.
		if (menu != null && menu.hasFlag(64)) {
			showArrows = false;
		}
		if (this.kind == 114) {
			UiNode[] children = (UiNode[]) this.content;
			boolean isHorizLayout;
			if ((isHorizLayout = hasFlag(1048576)) && hasFlag(8388608)) {
				x += this.scrollState[0];
			}
			for (int i = 0; i < children.length; ++i) {
				if (children[i] != null) {
					int childW = children[i].width;
					int childH = children[i].height;
					if (isHorizLayout) {
						int offset;
						// Child flag 2048 centres a child vertically; group flag 4096 aligns
						// children to the bottom.
						if (children[i].hasFlag(2048)) {
							offset = innerH - childH >> 1;
						} else if (hasFlag(4096)) {
							offset = innerH - childH;
						} else {
							offset = 0;
						}
						children[i].paintNodeWith(g, x, y + offset, menu);
						x += childW;
					} else {
						int offset;
						// A centred child receives the column centre and subtracts half its own
						// width itself; group flag 8192 right-aligns.
						if (children[i].hasFlag(16384)) {
							offset = innerW >> 1;
						} else if (hasFlag(8192)) {
							offset = innerW - childW;
						} else {
							offset = 0;
						}
						children[i].paintNodeWith(g, x + offset, y, menu);
						y += childH;
					}
				}
			}
			return;
		}
		if (this.kind != 19 && this.kind != 131) {
			boolean arrowRoom = hasAnyFlag(393216);
			if (centered) {
				x += innerW >> 1;
			} else if (arrowRoom) {
				x += GameScreen.sheetB.frameRect[2];
			}
			// A focused node leaves room for an arrow on each side.
			if (showArrows) {
				innerW -= GameScreen.sheetB.frameRect[2] << 1;
			}
			if (this.kind == 147) {
				int textW = TextRenderer.glyphWidth(this.arg, 0);
				if (showArrows && textW < innerW) {
					innerW = textW;
				}
				if (centered) {
					x -= textW >> 1;
				}
				TextRenderer.drawIcon(g, this.arg, 0, x, y);
			} else if (this.kind == 51) {
				if (showArrows) {
					int textW;
					if ((textW = TextRenderer.widthOf(this.arg)) < innerW) {
						innerW = textW;
					}
				} else {
					// Without focus the right margin is given back to the text.
					innerW += this.marginRight;
				}
				TextRenderer.drawMessage(g, this.arg, x, y, centered);
			} else if (this.kind == 211) {
				MathUtil.drawTextBar(g, x, y + this.offsetY, this.barWidth,
						this.barHeight, this.border, this.pad, this.extraWidth,
						this.max, this.frameColor, this.backgroundColor, this.fillColor,
						this.horizontal, this.bevel, this.lightColor, this.lightWidth);
			} else if (this.kind == 34) {
				TextRenderer tr = (TextRenderer) this.content;
				if (showArrows) {
					int lineW;
					if ((lineW = tr.measure()) < innerW) {
						innerW = lineW;
					}
				} else {
					innerW += this.marginRight;
				}
				tr.drawLine(g, x, y, centered, innerW);
			} else if (this.kind == 98) {
				MathUtil drawable = (MathUtil) this.content;
				drawable.paintNode(g, centered ? x - (drawable.getWidth() >> 1)
						: x, y);
			} else if (this.kind == 179) {
				SpriteSheet sheet = (SpriteSheet) this.content;
				sheet.drawFrame(g, centered ? x - (sheet.frameRect[2] >> 1) : x, y,
						this.selected, (byte) 0);
			} else if (this.kind == 163) {
				// packed state: size | length << 16 | position << 24 | direction << 31
				int nlen = this.arg;
				int nAl = (this.selected >>> 16) & 0xFF;
				int nPo = (this.selected >>> 24) & 0x7F;
				int sign = (this.selected >>> 31) & 1;
				int iAl = this.selected & 0xFFFF;

				int pot = x;
				// Position bounces between 0 and the length, e.g. length 4 runs 1, 2, 3, 4, then
				// 3, 2, 1, 0; it advances once per paint.
				if (sign == 0) {
					if (++nPo >= nAl) {
						sign = 1;
					}
				} else if (--nPo <= 0) {
					sign = 0;
				}
				// Keeps size and length and stores the new position and direction.
				selected &= 0xFFFFFF;
				this.selected |= (nPo << 24) | (sign << 31);
				int lWidth;
				if (nlen != 0 && nlen != 1 && nlen != 3 && nlen != 2) {
					lWidth = (iAl << 1) - 1;
				} else {
					lWidth = iAl + nAl;
					pot += nPo;
				}
				g.setColor(MathUtil.currentColor());
				MathUtil.drawArrow(g, nlen, centered ? pot - (lWidth >> 1)
						: pot, y, iAl);
			}
			if (showArrows) {
				drawArrows(g, x, y, innerW, innerH, !hasFlag(4194304), centered);
			}
			return;
		}
		// Option row: title centred, value centred below it.
		int centerX = x + (innerW >> 1);
		TextRenderer.drawMessage(g, this.arg, centerX, y, true);
		int titleH = TextRenderer.heightOf(this.arg);
		int valueY = y + titleH;
		// Mask 327680 is the capture flag 65536 plus the focus flag 262144; while capturing only
		// an arrow is shown below the title.
		if (this.kind == 131 && hasFlag(327680)) {
			drawArrows(g, centerX, valueY, 0, titleH, true, true);
			return;
		}
		TextRenderer value;
		// Under flag 16777216 the value comes from Storage instead of the value list.
		if (hasFlag(16777216)) {
			value = Storage.getOptionObject(this.itemId);
		} else {
			value = Storage.buildOptionObject((int[]) this.content, selected, null);
		}
		if (showArrows) {
			innerW -= GameScreen.sheetB.frameRect[2] << 1;
			int valueW = value.measure();
			int valueH = value.lineHeight();
			if (valueW < innerW) {
				innerW = valueW;
			}
			drawArrows(g, centerX, valueY, innerW, valueH, this.kind == 131, true);
		}
		value.drawLine(g, centerX, valueY, true, innerW);
	}

	// propagates an option change down the tree and marks nodes for layout
	final void propagateState(int property, int newState, int progress) {
		// A node not yet laid out always asks for layout; children are passed 0, so every node
		// reports progress and only the root reports the caller's share.
		boolean needsRegeneration = !hasFlag(128);
		int n;

		if (kind == 114) {
			UiNode[] children = (UiNode[]) content;
			n = 0;
			while (n < children.length) {
				if (children[n] != null) {
					children[n].propagateState(property, newState,
							0);
					needsRegeneration |= !children[n]
							.hasFlag(128);
				}
				++n;
			}
		}

		// && binds tighter than ||, so a bar (211) asks for layout on every call, whatever the
		// property.
		if (property == 5
				&& (kind == 19
						|| kind == 131
						|| kind == 51) || kind == 211) {
			needsRegeneration = true;
		} else if (property == itemId
				&& (kind == 19 || kind == 131)) {
			// A value-list row already measured every value; only a key row (131) needs a new
			// layout for its new key.
			selected = newState;

			if (kind == 131) {
				needsRegeneration = true;
			}
		}
		// Flag 128 means laid out, as layout sets it; a node that needs a new layout clears it.
		setFlag(128, !needsRegeneration);
		GameScreen.advanceProgress(progress);
	}
}
