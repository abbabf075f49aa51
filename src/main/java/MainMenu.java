/*
 * Builds and runs the game's menus over GameScreen: a caller fills a MainMenu with UiNode items
 * through setItems or setupItems, calls waitForResult to open it and run the frame loop until a
 * result code is set, then calls close. layout measures the items and derives the viewport height,
 * scroll limits and the scrollStops that animate a popup's height or a header's slide; it runs
 * again whenever GameScreen.resizeCount changes. tickGame advances those animations and the eased
 * scroll, updates the items, then turns pressed keys into selection moves or result codes, while
 * paintOverlay draws the overlay beneath, the header or popup bar, the scroll bar and the visible
 * items. The static runMainMenu loop and helpers such as showNotice, showChoice and runDialog
 * chain these menus, each one painting over the previous through its overlay field, and they share
 * the loaded menuSprites, the title overlay and the last main selection.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MainMenu extends MathUtil {
	/**
	 * Height of the visible list in pixels; layout sets it directly for full-screen menus, while
	 * for a popup it moves between scrollStops values.
	 */
	int		viewHeight;
	/**
	 * Popup anchors from setAnchors; 0 keeps the value layout would compute. layout reads them, so
	 * they must be set before setItems.
	 */
	private int		fixedCenterY;
	private int		fixedHeight;
	private int		minHeight;
	private int		centerY;
	/**
	 * Counts down from 256 by 32 per tick while a stop animation runs; 0 means idle.
	 */
	private int		fadeTimer;
	/**
	 * Same countdown as fadeTimer, but for the eased scroll between scrollPos[1] and scrollPos[0].
	 */
	private int			scrollTimer;
	/**
	 * GameScreen.resizeCount at the last layout.
	 */
	private int			lastStamp;
	private int		itemSpacing;
	/**
	 * Horizontal strips: summed item widths with spacing, which is also the wrap period. Vertical
	 * lists: widest item plus 20.
	 */
	private int		totalExtent;
	private int		maxExtent;
	/**
	 * How far the content can scroll; never negative, and forced to 0 for fit-content popups.
	 */
	private int		maxScroll;
	/**
	 * Half the viewport height; one paging step and the threshold moveSelectionFar uses.
	 */
	private int		pageStep;
	private int		currentStop;
	/**
	 * Current scroll, 0 at the top and negative as content moves up. With wrapping it can be
	 * shifted by whole totalExtent periods.
	 */
	private int		scrollOffset;
	/**
	 * Tick count of the text-reveal animation, or -1 when off; paintOverlay limits drawn text to
	 * twice this value.
	 */
	private int		animTimer;
	/**
	 * Vertical offset of the header, 0 when open and minus the header height when slid out.
	 */
	private int		altScroll;
	private int[]		scrollStops;
	/**
	 * Index into items, or -1 when nothing is focused.
	 */
	private int		selectedItem;
	private UiNode[]		items;
	/**
	 * Text id drawn as the header title; -1 means no title, and with flag 32768 clear also no
	 * header.
	 */
	private int		iconIndex;
	/**
	 * Result codes reported by the soft keys, -1 when a key has no command.
	 */
	private int      softKey0Command;
	private int      softKey1Command;
	private UiNode         lastActivated;
	/**
	 * -1 until setResult stores a code; waitForResult returns it.
	 */
	private int		resultCode;
	/**
	 * [0] is the scroll target and [1] the scroll at the start of the current animation.
	 */
	private int[]		scrollPos; 
	/**
	 * Screen drawn under this menu, updated every tick and passed each command.
	 */
	MathUtil	    overlay;
	/**
	 * Drawn as [0] header, [1] bottom bar and [2] footer; null until loadMenu.
	 */
	static SpriteSheet[] menuSprites;
	/**
	 * Negative ids become null gaps in setupItems. Id 2 equals exitChoice in runMainMenu.
	 */
	private static int[]	mainUiNodeIds	= new int[] { 37, 64, 22, 3, 34, -1, -1, 2 }; 
	private static final int[] difficultyIds   = new int[] { 61, 62, 63 };
	private static final int[] selectIds     = new int[] { 39, 57 };
	private static final int[] lengthIds = new int[] { 42, 43, 44 };
	/**
	 * Parallel to lengthIds: the setup selection index picks the value passed to
	 * RaceGame.setCustomLevel.
	 */
	private static final int[] lengthValues = new int[] { 12, 22, 37 };
	private static final int[] setupItemIds = new int[] { 40, 41, 45, 52, 55 }; 
	/**
	 * One value list per entry of setupItemIds, in the same order.
	 */
	private static final int[][] setupItemValues = new int[][] { RaceGame.WORLD_NAMES, MainMenu.lengthIds, RaceGame.CURVE_PROFILE_ICONS, RaceGame.STRIP_PROFILE_ICONS, GameScreen2.difficultyNames }; 
	/**
	 * Remembered setup choices, one per setupItemIds entry; they seed the setup screen and are
	 * overwritten when a practice race starts.
	 */
	private static int[] setupSelections = new int[] { 0, 1, 0, 1, 1 }; 
	private static final int[] miniGameIds   = GameScreen2.minigameIds;
	private static final int[] wrapIds     = new int[] { 59, 58 };
	private static final int[] choiceIds   = new int[]{ 23, 24 };
	/**
	 * Callers of showNotice take 20 as confirmation; showNotice also returns 21 for the back soft
	 * key.
	 */
	static final int[] yesNoIds     = { 21, 20 };
	/**
	 * Title screen kept across runMainMenu calls until reset or the menu exits.
	 */
	private static MathUtil currentOverlay = null;
	/**
	 * Main-menu focus restored each time the menu reopens.
	 */
	private static int lastSelected = 0;

	MainMenu()
	{
		// Stop 2 is the open size, so a menu starts fully shown unless setItems picks stop 3.
		currentStop = 2;
		lastStamp = 0;
		minHeight = 0;
		fixedHeight = fixedCenterY = 0;
		fadeTimer = 0;
		scrollTimer = 0;
		itemSpacing = 0;
		totalExtent = 0;
		maxExtent = 0;
		maxScroll = 0;
		pageStep = 0;
		items = null;
		iconIndex = -1;
		softKey0Command = softKey1Command = -1;
		lastActivated = null;
		resultCode = -1;
		overlay = null;
		scrollStops = new int[4];
		scrollPos = new int[2];
	}

	/**
	 * runMainMenu uses this to decide whether the menu package must be loaded.
	 */
	static boolean isMenuLoaded() {
		if (MainMenu.menuSprites == null) {
			return false;
		}
		return true;
	}

	/**
	 * Uses a third of the given progress budget; fills menuSprites from the package and loads
	 * sound track 0.
	 */
	static void loadMenu(final int progress) {
		final Storage store = Storage.loadPackage("/menu", null, false, progress / 3);
		MainMenu.menuSprites = new SpriteSheet[3];
		store.copyInto(1, 0, MainMenu.menuSprites);
		SoundPlayer.loadTrack(0, store, 50);
	}

	/**
	 * Clears every flag before applying the new ones, so nothing carries over from an earlier
	 * setup. A null array becomes empty, and selection is reset to -1. With flag 131072 the menu
	 * starts at the closed stop 3, so waitForResult animates it open.
	 */
	final void setItems(final UiNode[] items, final int iconIndex, final int softKey0Command, final int softKey1Command, final int flags, final int itemSpacing) {
		this.clearFlags();
		this.setFlag(flags, true);
		this.items = ((items != null) ? items : new UiNode[0]);
		this.iconIndex = iconIndex;
		this.softKey0Command = softKey0Command;
		this.softKey1Command = softKey1Command;
		this.itemSpacing = itemSpacing;
		this.selectedItem = -1;
		this.currentStop = (this.hasFlag(131072) ? 3 : 2);
		this.layout();
	}

	/**
	 * Only stores values; nothing is recomputed until the next layout.
	 */
	final void setAnchors(final int fixedCenterY, final int minHeight, final int fixedHeight) {
		this.fixedCenterY = fixedCenterY;
		this.minHeight = minHeight;
		this.fixedHeight = fixedHeight;
	}

	/**
	 * Screen height minus GameScreen.spriteHeight, and minus the header frame height when a header
	 * is shown; that case needs menuSprites loaded.
	 */
	static int getAvailableHeight(final boolean withHeader) {
		int availableHeight = GameScreen.height - GameScreen.spriteHeight;
		if (withHeader) {
			availableHeight -= MainMenu.menuSprites[0].frameRect[3];
		}
		return availableHeight;
	}

	/**
	 * Centre of the area below the header. For example, areaY 0, height 320, spriteHeight 40 and
	 * header 30 give 30 + 125 = 155.
	 */
	static int getCenterY(final boolean withHeader) {
		// Half the available height is added to the area top, and the header height is added back
		// below, so the centre sits in the space under the header.
		int center = GameScreen.areaY + (getAvailableHeight(withHeader) >> 1);
		if (withHeader) {
			center += MainMenu.menuSprites[0].frameRect[3];
		}
		return center;
	}

	/**
	 * Recomputes every size, scroll limit and stop from the current items and screen, and resets
	 * scrolling to the top. The current selection is scrolled back into view.
	 */
	private void layout() {
		// Recording the resize stamp lets tickGame() and waitForResult() re-run layout after a
		// screen resize.
		this.lastStamp = GameScreen.resizeCount;
		GameScreen.readSpriteHeight();
		// Popups are a bar centred at centerY; other menus fill the available height.
		final boolean popup = this.hasFlag(16384);
		int viewportHeight;
		// A header shows for horizontal strips, or for a titled menu that is not a popup.
		final boolean withHeader = this.hasFlag(32768) || (this.iconIndex != -1 && !popup);
		this.setFlag(4096, withHeader);

		final int availableHeight = getAvailableHeight(withHeader);
		this.centerY = getCenterY(withHeader);
		if (popup) {
			if (this.fixedCenterY != 0) {
				this.centerY = this.fixedCenterY;
			}
			if (this.fixedHeight != 0) {
				viewportHeight = this.fixedHeight;
			}
			else {
				// Popups without fixedHeight default to half the screen height.
				viewportHeight = GameScreen.height / 2;
			}
		}
		else {
			viewportHeight = availableHeight;
		}
		// Horizontal strips lay items out at full width: maxScroll is the overflow beyond the
		// screen width, and pageStep is 0 because paging is used only in vertical lists.
		if (this.hasFlag(32768)) {
			for (int i = 0; i < this.items.length; ++i) {
				if (this.items[i] != null) {
					this.items[i].layoutNode(GameScreen.width);
				}
			}
			this.totalExtent = this.measureWidth(true);
			this.maxExtent = this.measureHeight(true);
			this.maxScroll = this.totalExtent - GameScreen.width;
			if (this.maxScroll <= 0) {
				this.maxScroll = 0;
			}
			this.pageStep = 0;
		}
		else {
			// 28 pixels of side margin; popups lose 10 more, matching the 5-pixel inset on each
			// side in drawBar.
			int itemWidth = GameScreen.width - 28;
			if (popup) {
				itemWidth -= 10;
			}
			if (this.iconIndex >= 0 && withHeader) {
				TextRenderer.cacheSlot(this.iconIndex, 0, 0);
			}
			for (int j = 0; j < this.items.length; ++j) {
				if (this.items[j] != null) {
					this.items[j].layoutNode(itemWidth);
				}
			}
			// Vertical lists use the summed item heights plus 20 for padding.
			this.maxExtent = this.measureHeight(false) + 20;
			this.totalExtent = this.measureWidth(false) + 20;
			final boolean fitContent = this.hasFlag(524288);
			if (popup) {
				// Fit-content popups take the content height, capped by the available height. For
				// example, maxExtent 150 and available 250 give 150.
				if (fitContent && this.fixedHeight == 0) {
					viewportHeight = this.maxExtent;
					if (viewportHeight > availableHeight) {
						viewportHeight = availableHeight;
					}
				}
				// A popup never grows beyond its content, but minHeight wins over both limits.
				if (this.maxExtent < viewportHeight) {
					viewportHeight = this.maxExtent;
				}
				if (this.minHeight > viewportHeight) {
					viewportHeight = this.minHeight;
				}
			}
			// For example, maxExtent 300 and viewport 200 give maxScroll 100 and pageStep 100.
			this.maxScroll = this.maxExtent - viewportHeight;
			if (this.maxScroll <= 0 || fitContent) {
				this.maxScroll = 0;
			}
			this.pageStep = viewportHeight / 2;
		}
		this.scrollOffset = 0;
		if (popup) {
			// scrollStops holds [0] the animation target, [1] the animation start, [2] the open
			// size and [3] the closed size. currentStop names which stop is current.
			this.scrollStops[0] = (this.scrollStops[2] = viewportHeight);
			this.scrollStops[3] = 0;
		}
		else {
			// Popup heights are applied through setStop from scrollStops, so only full-screen
			// menus set viewHeight here.
			this.viewHeight = viewportHeight;
		}
		// The header slides between 0 (open) and minus its own height (stop 3), which moves it off
		// the top.
		if (withHeader) {
			this.scrollStops[0] = (this.scrollStops[2] = 0);
			this.scrollStops[3] = -MainMenu.menuSprites[0].frameRect[3];
		}
		else {
			this.altScroll = 0;
		}

		// Scroll target and offset both start at 0, so scrollToItem measures from the top.
		this.scrollPos[0] = this.scrollOffset;
		this.fadeTimer = 0;
		this.scrollTimer = 0;
		// Flag 67108864 turns on the text-reveal animation.
		this.animTimer = (this.hasFlag(67108864) ? 0 : -1);
		// With flag 268435456 the size is not snapped to the current stop, so the current
		// viewHeight or altScroll is kept.
		if (!this.hasFlag(268435456)) {
			this.setStop(this.currentStop);
		}

		this.scrollToItem(this.selectedItem, false);
		// Flag 128 marks the menu as laid out; handleCommand lays it out again while it is clear.
		this.setFlag(128, true);
	}

	/**
	 * Jumps straight to the given stop with no animation.
	 */
	private void setStop(final int stop) {
		// Popups write the stop into viewHeight and headers into altScroll; without either, only
		// currentStop changes. The pending-animation flag clears on the next tick because
		// fadeTimer is 0.
		if (this.hasFlag(16384)) {
			this.viewHeight = this.scrollStops[stop];
		}
		else if (this.hasFlag(4096)) {
			this.altScroll = this.scrollStops[stop];
		}
		this.fadeTimer = 0;
		this.setFlag(1073741824, true);
		this.currentStop = stop;
	}

	/**
	 * Animates from the current size to the given stop over the following updates.
	 */
	private void animateToStop(final int stop) {
		// The current size becomes the start value, so an interrupted animation continues from
		// where it is.
		if (this.hasFlag(16384)) {
			this.scrollStops[1] = this.viewHeight;
		}
		else if (this.hasFlag(4096)) {
			this.scrollStops[1] = this.altScroll;
		}
		this.scrollStops[0] = this.scrollStops[stop];
		// One tick takes the timer to 224, so blending starts just after the start value.
		this.fadeTimer = 256;
		this.setFlag(1073741824, true);
		this.currentStop = stop;
	}

	/**
	 * Starts the close animation and, if run, runs a loop so it plays. Flag 4194304 makes repeated
	 * calls do nothing until waitForResult clears it.
	 */
	final void close(final int frameBudget, final boolean run, final boolean clearSoftKeys) {
		// With flag 1048576 a soft-key label is cleared only when this menu set its own command
		// there.
		final boolean keepSoftKeys = this.hasFlag(1048576);
		if (clearSoftKeys && (!keepSoftKeys || this.softKey0Command != -1)) {
			GameScreen.setTile(0, -1);
		}
		if (clearSoftKeys && (!keepSoftKeys || this.softKey1Command != -1)) {
			GameScreen.setTile(1, -1);
		}
		// Flag 262144 enables the closing step; menus without it only clear labels and keys.
		// Popups jump shut, while headers slide out over the following ticks.
		if (!this.hasFlag(4194304) && this.hasFlag(262144)) {
			if (this.hasFlag(16384)) {
				this.setStop(3);
			}
			else {
				this.animateToStop(3);
			}
			this.setFlag(4194304, true);
			if (run) {
				// tickGame raises flag 1 once the closing animation has finished.
				this.runChild(frameBudget, 0);
			}
		}
		// Pending key events are dropped so the key that chose the result does not reach the
		// screen that runs next.
		if (run && this.resultCode != -1) {
			GameScreen.clearKeyEvents();
		}
	}

	/**
	 * Opens the menu, animating when it was built closed, then runs until a result is set. Without
	 * run, or if no result is set, it returns -1.
	 */
	final int waitForResult(final int frameBudget, final boolean run, final int timeoutMs) {
		// Cleared first, so a result from an earlier run is never returned.
		this.resultCode = -1;
		if (this.lastStamp != GameScreen.resizeCount) {
			this.layout();
		}
		// Clearing the closing flag lets close work again and lets tickGame resume item updates
		// and key handling.
		this.setFlag(4194304, false);
		// Only non-popup menus built closed slide open; popups open at once.
		if (this.hasFlag(131072) && !this.hasFlag(16384)) {
			this.animateToStop(2);
		}
		else {
			this.setStop(2);
		}
		if (run) {
			GameScreen.clearKeyEvents();
			this.runChild(frameBudget, 0);
		}
		return this.resultCode;
	}

	/**
	 * While this menu runs, the overlay carries flag 64, which makes its tickGame() skip key
	 * handling. The flag is cleared only if it was set here. Key repeat is restored afterwards.
	 */
	private void runChild(final int frameBudget, final int timeoutMs) {
		boolean flagSetHere = this.overlay != null && !this.overlay.hasFlag(64);
		if (flagSetHere) {
			this.overlay.setFlag(64, true);
		}
		final boolean keyRepeatEnabled = GameScreen.keyRepeatEnabled;
		// Flag 33554432 turns key repeat off while this menu runs.
		GameScreen.keyRepeatEnabled = !this.hasFlag(33554432);
		GameScreen.runScreen(this, frameBudget, 1, timeoutMs);
		GameScreen.keyRepeatEnabled = keyRepeatEnabled;
		if (flagSetHere) {
			this.overlay.setFlag(64, false);
		}
	}

	/**
	 * Flag 1 is the same flag tickGame() raises when a close animation ends.
	 */
	final void setResult(final UiNode lastActivated, final int resultCode) {
		this.lastActivated = lastActivated;
		this.resultCode = resultCode;
		this.setFlag(1, true);
	}

	/**
	 * Counts only items of kind 19 and returns the selection of the n-th one, or 0 when there are
	 * fewer. For example, with a button followed by two value items, n 1 reads the second value
	 * item. Every entry must be non-null.
	 */
	private int getNthValue(int n) {
		for (int i = 0; i < this.items.length; ++i) {
			final UiNode item = this.items[i];
			if (item.getKind() == 19) {
				if (n == 0) {
					return item.selected;
				}
				--n;
			}
		}
		return 0;
	}

	final UiNode getSelectedItem() {
		if (this.selectedItem >= 0) {
			return this.items[this.selectedItem];
		}
		return null;
	}

	final int getSelectedIndex() {
		return this.selectedItem;
	}

	final void selectItem(final int index, final boolean animate) {
		// The old item loses focus before the index is checked.
		if (this.selectedItem >= 0) {
			this.items[this.selectedItem].setFocused(false);
		}
		// Only items with flag 131072 can take focus; any other non-null index keeps selectedItem
		// unchanged. A negative index or a null item clears the selection.
		if (index >= 0 && this.items[index] != null) {
			if (this.items[index].hasFlag(131072)) {
				this.items[index].setFocused(true);
				this.selectedItem = index;
				this.scrollToItem(index, animate);
			}
		}
		else {
			this.selectedItem = -1;
		}
	}

	/**
	 * Returns how far the scroll must move so item index is in view, or 0 if it already is. The
	 * position is the sum of earlier item extents, with spacing only between items, plus the
	 * current scroll.
	 */
	private int getItemOffset(final int index) {
		int shift = 0;
		if (this.items[index] != null) {
			final boolean horizontal = this.hasFlag(32768);
			int viewSize;
			int itemSize;
			if (horizontal) {
				viewSize = GameScreen.width;
				itemSize = this.items[index].getWidth();
			}
			else {
				// The view loses 20 pixels for the padding that layout added.
				viewSize = (this.hasFlag(16384) ? this.scrollStops[2] : this.viewHeight) - 20;
				itemSize = this.items[index].getHeight();
			}
			int position = 0;
			for (int i = 0; i < index; i++) {
				if (this.items[i] != null) {
					if (position != 0) {
						position += this.itemSpacing;
					}
					if (horizontal) {
						position += this.items[i].getWidth();
					}
					else {
						position += this.items[i].getHeight();
					}
				}
			}
			// position is now the item's distance from the top of the view.
			position += this.scrollPos[0];
			// Flag 256 centres the item. For example, view 200, item 40, spacing 4, index 2 and
			// position 100 give (80 - 4) - 100 = -24.
			if (this.hasFlag(256)) {
				return ((viewSize - itemSize >> 1) - ((index == 0) ? 0 : this.itemSpacing)) - position;
			}
			// An item below the view moves up just enough to end at the bottom. For example, view
			// 180, item 30 and position 170 give maximum 150 and shift -20.
			if (position >= 0 && itemSize <= viewSize) {
				final int maxPosition = viewSize - itemSize;
				if (position > maxPosition) {
					shift = maxPosition - position;
				}
				return shift;
			}
			// An item above the view, or taller than it, has its top brought to the view's top.
			return -position;
		}
		return shift;
	}

	/**
	 * Sets a new scroll target from the selected item's offset, either animated over the next
	 * ticks or applied at once.
	 */
	private void scrollToItem(final int index, final boolean animate) {
		if (index < 0) {
			return;
		}
		final int itemOffset = this.getItemOffset(index);
		int target = this.scrollPos[0];
		// Wrapping with flag 1024 acts only in horizontal strips; a wrapping vertical list keeps
		// its target.
		if (this.hasFlag(1024)) {
			if (this.hasFlag(32768)) {
				// Picks the shorter way round. For example, totalExtent 300 and offset 200 give
				// wrapped -100, so the strip moves 100 the other way.
				final int wrappedOffset = (itemOffset < 0) ? (itemOffset + this.totalExtent) : (itemOffset - this.totalExtent);
				if (Math.abs(itemOffset) < Math.abs(wrappedOffset)) {
					target += itemOffset;
				}
				else {
					target += wrappedOffset;
				}
				// Target and offset move by one whole period together, so the next animation is
				// unchanged and paintOverlay's modulo draws the same picture.
				if (target < -this.totalExtent) {
					target += this.totalExtent;
					this.scrollOffset += this.totalExtent;
				}
				else if (target > 0) {
					target -= this.totalExtent;
					this.scrollOffset -= this.totalExtent;
				}
			}
		}
		else {
			target += itemOffset;
			// Without wrapping the target stays within -maxScroll..0.
			if (target < -this.maxScroll) {
				target = -this.maxScroll;
			}
			else if (target > 0) {
				target = 0;
			}
		}
		// The animation starts from the current offset, so a new scroll continues smoothly.
		this.scrollPos[1] = this.scrollOffset;
		this.scrollPos[0] = target;
		if (animate) {
			this.scrollTimer = 256;
		}
		else {
			this.scrollOffset = target;
		}
	}

	/**
	 * Moves the target one pageStep, clamped to the scroll range. For example, pageStep 100,
	 * maxScroll 150 and target -100 give -150 going forward.
	 */
	private void scrollPage(final boolean forward) {
		if (this.maxScroll > 0) {
			int target = this.scrollPos[0];
			if (forward) {
				target -= this.pageStep;
				if (target < -this.maxScroll) {
					target = -this.maxScroll;
				}
			}
			else {
				target += this.pageStep;
				if (target > 0) {
					target = 0;
				}
			}
			this.scrollPos[1] = this.scrollOffset;
			this.scrollPos[0] = target;
			this.scrollTimer = 256;
		}
	}

	/**
	 * Steps to the nearest focusable non-null item in the given direction; with flag 512 it wraps
	 * to the first or last one.
	 */
	private void moveSelection(final boolean forward) {
		if (forward) {
			int next;
			for (next = this.selectedItem + 1; next < this.items.length && (this.items[next] == null || !this.items[next].hasFlag(131072)); ++next) {}
			if (next < this.items.length && this.items[next] != null) {
				this.selectItem(next, true);
				return;
			}
			if (this.hasFlag(512)) {
				int first;
				for (first = 0; first < this.items.length && (this.items[first] == null || !this.items[first].hasFlag(131072)); ++first) {}
				if (first < this.items.length && this.items[first] != null) {
					this.selectItem(first, true);
				}
			}
		}
		else {
			int previous;
			for (previous = this.selectedItem - 1; previous >= 0 && (this.items[previous] == null || !this.items[previous].hasFlag(131072)); --previous) {}
			if (previous >= 0 && this.items[previous] != null) {
				this.selectItem(previous, true);
				return;
			}
			if (this.hasFlag(512)) {
				int last;
				for (last = this.items.length - 1; last >= 0 && (this.items[last] == null || !this.items[last].hasFlag(131072)); --last) {}
				if (last >= 0 && this.items[last] != null) {
					this.selectItem(last, true);
				}
			}
		}
	}

	/**
	 * Moves focus only when the next focusable item is less than pageStep from being in view, or
	 * always with flag 8192; otherwise it scrolls a page. Past the last item it pages to the end
	 * of the range before wrapping.
	 */
	private void moveSelectionFar(final boolean forward) {
		if (forward) {
			int next;
			for (next = this.selectedItem + 1; next < this.items.length && (this.items[next] == null || !this.items[next].hasFlag(131072)); ++next) {}
			if (next < this.items.length && this.items[next] != null) {
				final int itemOffset = this.getItemOffset(next);
				if (this.hasFlag(8192) || Math.abs(itemOffset) < this.pageStep) {
					this.selectItem(next, true);
					return;
				}
				this.scrollPage(forward);
			}
			else {
				if (this.scrollPos[0] > -this.maxScroll) {
					this.scrollPage(forward);
					return;
				}
				if (this.hasFlag(512)) {
					int first;
					for (first = 0; first < this.items.length && (this.items[first] == null || !this.items[first].hasFlag(131072)); ++first) {}
					if (first < this.items.length && this.items[first] != null) {
						this.selectItem(first, true);
					}
				}
			}
		}
		else {
			int previous;
			for (previous = this.selectedItem - 1; previous >= 0 && (this.items[previous] == null || !this.items[previous].hasFlag(131072)); --previous) {}
			if (previous >= 0 && this.items[previous] != null) {
				final int itemOffset2 = this.getItemOffset(previous);
				if (this.hasFlag(8192) || Math.abs(itemOffset2) < this.pageStep) {
					this.selectItem(previous, true);
					return;
				}
				this.scrollPage(forward);
			}
			else {
				if (this.scrollPos[0] < 0) {
					this.scrollPage(forward);
					return;
				}
				if (this.hasFlag(512)) {
					int last;
					for (last = this.items.length - 1; last >= 0 && (this.items[last] == null || !this.items[last].hasFlag(131072)); --last) {}
					if (last >= 0 && this.items[last] != null) {
						this.selectItem(last, true);
					}
				}
			}
		}
	}

	/**
	 * With horizontal it sums item widths with spacing between items; without horizontal it returns
	 * the widest item.
	 */
	private int measureWidth(final boolean horizontal) {
		int width = 0;
		for (int i = 0; i < this.items.length; ++i) {
			if (this.items[i] != null) {
				final int itemWidth = this.items[i].getWidth();
				if (horizontal) {
					if (width != 0) {
						width += this.itemSpacing;
					}
					width += itemWidth;
				}
				else if (itemWidth > width) {
					width = itemWidth;
				}
			}
		}
		return width;
	}

	/**
	 * With horizontal it returns the tallest item; without horizontal it sums heights with spacing
	 * between items.
	 */
	private int measureHeight(final boolean horizontal) {
		int height = 0;
		for (int i = 0; i < this.items.length; ++i) {
			if (this.items[i] != null) {
				final int itemHeight = this.items[i].getHeight();
				if (horizontal) {
					if (itemHeight > height) {
						height = itemHeight;
					}
				}
				else {
					if (height != 0) {
						height += this.itemSpacing;
					}
					height += itemHeight;
				}
			}
		}
		return height;
	}

	final void tickGame() {
		// Order per tick: relayout after a resize, overlay update, the stop and scroll animations,
		// then item updates and keys when the menu is not closing.
		if (this.lastStamp != GameScreen.resizeCount) {
			this.layout();
		}
		if (this.overlay != null) {
			this.overlay.update();
		}
		// Taken before this tick clears the flag, so a close ends one tick after its animation
		// finishes.
		final boolean animationDone = !this.hasFlag(1073741824);
		int blend;
		if (this.fadeTimer > 0) {
			this.fadeTimer -= 32;
			if (this.fadeTimer < 0) {
				this.fadeTimer = 0;
			}
			// Eases between two stops in 8-bit fixed point: blend 256 gives the start value in
			// scrollStops[1], blend 0 gives the target in scrollStops[0]. For example, start 40,
			// target 120 and blend 128 give (40*128 + 120*128) >> 8 = 80. The timer drops by 32 per
			// tick, so an animation lasts at most 8 ticks.
			if ((blend = ((this.fadeTimer == 256) ? 256 : MathUtil.ease(this.fadeTimer))) == 0) {
				this.fadeTimer = 0;
			}
			boolean reachedStop = true;
			if (this.hasFlag(16384)) {
				if (this.viewHeight != this.scrollStops[0]) {
					// For example, start 0, target 100 and blend 64 give (0*64 + 100*192) >> 8 =
					// 75.
					this.viewHeight = (this.scrollStops[1] * blend + this.scrollStops[0] * (256 - blend) >> 8);
					reachedStop = (this.viewHeight == this.scrollStops[0]);
				}
			}
			else if (this.hasFlag(4096) && this.altScroll != this.scrollStops[0]) {
				this.altScroll = (this.scrollStops[1] * blend + this.scrollStops[0] * (256 - blend) >> 8);
				reachedStop = (this.altScroll == this.scrollStops[0]);
			}
			if (reachedStop) {
				this.fadeTimer = 0;
			}
		}
		if (this.fadeTimer == 0) {
			this.setFlag(1073741824, false);
		}
		if (this.scrollTimer > 0) {
			this.scrollTimer -= 32;
			if (this.scrollTimer < 0) {
				this.scrollTimer = 0;
			}
			if ((blend = ((this.scrollTimer == 256) ? 256 : MathUtil.ease(this.scrollTimer))) == 0) {
				this.scrollTimer = 0;
			}
			if (this.scrollOffset != this.scrollPos[0]) {
				// Same blend for scrolling. For example, start 0, target -100 and blend 128 give
				// -50.
				this.scrollOffset = (this.scrollPos[1] * blend + this.scrollPos[0] * (256 - blend) >> 8);
				if (this.scrollOffset == this.scrollPos[0]) {
					this.scrollTimer = 0;
				}
			}
		}
		// While closing, items and keys are ignored; flag 1 is raised once the previous tick had
		// no pending animation.
		if (this.hasFlag(4194304)) {
			if (animationDone) {
				this.setFlag(1, true);
			}
			return;
		}
		for (int i = 0; i < this.items.length; ++i) {
			if (this.items[i] != null) {
				this.items[i].updateNode(this);
			}
		}
		// Stops counting at Integer.MAX_VALUE so the counter cannot overflow.
		if (this.animTimer >= 0 && this.animTimer < Integer.MAX_VALUE) {
			++this.animTimer;
		}
		final boolean horizontal = this.hasFlag(32768);
		// Flag 64 is set on this menu by a child menu's runChild, so a covered menu ignores keys.
		if (this.hasFlag(64)) {
			return;
		}
		int keys;
		if ((keys = GameScreen.pressedKeys()) != 0) {
			// The key groups are tested in order and only the first match acts. While the reveal
			// runs with flag 134217728 clear, these keys end the reveal instead of acting.
			if (this.animTimer >= 0 && !this.hasFlag(134217728) && (keys & 0x12000340) != 0x0) {
				this.animTimer = -1;
			}
			else if ((keys & 0x2000300) != 0x0) {
				if (this.softKey0Command != -1) {
					this.setResult((this.selectedItem < 0) ? null : this.items[this.selectedItem], this.softKey0Command);
				}
			}
			else if ((keys & GameScreen.GAME_B) != 0x0) {
				if (this.softKey1Command != -1) {
					this.setResult((this.selectedItem < 0) ? null : this.items[this.selectedItem], this.softKey1Command);
				}
			}
			else if ((keys & 0x10000040) != 0x0) {
				// Vertical lists use these two groups for page-sized moves; horizontal strips
				// ignore them.
				if (!horizontal) {
					this.moveSelectionFar(true);
				}
			}
			else if ((keys & 0x400002) != 0x0) {
				if (!horizontal) {
					this.moveSelectionFar(false);
				}
			}
			else if ((keys & 0x4000020) != 0x0) {
				// In vertical lists, these two groups report -12 or -13 only when flag 16777216 or
				// 8388608 is set.
				if (horizontal) {
					this.moveSelection(true);
				}
				else if (this.hasFlag(16777216)) {
					this.setResult((this.selectedItem < 0) ? null : this.items[this.selectedItem], -12);
				}
			}
			else if ((keys & 0x1000004) != 0x0) {
				if (horizontal) {
					this.moveSelection(false);
				}
				else if (this.hasFlag(8388608)) {
					this.setResult((this.selectedItem < 0) ? null : this.items[this.selectedItem], -13);
				}
			}
		}
		// Soft-key labels are refreshed every tick. A focused item's primary or secondary action
		// replaces the menu's command, and with flag 1048576 a -1 leaves the label as it is.
		boolean leftCancels = false;
		final boolean keepSoftKeys = this.hasFlag(1048576);
		int leftCommand;
		if (this.selectedItem >= 0 && this.items[this.selectedItem].getPrimaryAction() != -1) {
			leftCommand = this.items[this.selectedItem].getPrimaryAction();
		}
		else {
			leftCommand = this.softKey0Command;
		}
		if (!keepSoftKeys || leftCommand != -1) {
			GameScreen.setTile(0, leftCommand);
		}
		leftCancels |= (leftCommand == -23);
		int rightCommand;
		if (this.selectedItem >= 0 && this.items[this.selectedItem].getSecondaryAction() != -1) {
			rightCommand = this.items[this.selectedItem].getSecondaryAction();
		}
		else {
			rightCommand = this.softKey1Command;
		}
		if (!keepSoftKeys || rightCommand != -1) {
			GameScreen.setTile(1, rightCommand);
		}
		// When either label is -23, keys in mask 0x40000 report -23.
		final boolean eitherCancels = leftCancels | rightCommand == -23;
		if (eitherCancels && (keys & 0x40000) != 0x0) {
			this.setResult((this.selectedItem < 0) ? null : this.items[this.selectedItem], -23);
		}
	}

	static void drawHeader(final Graphics graphics, final int y, final int height) {

		MathUtil.fillGradient(graphics, GameScreen.areaX, y, GameScreen.width, height, 1, 16759337, 16150048, true);
	}

	/**
	 * Fills the bar inset 5 pixels from each side, then draws two outlines outward. For example, i
	 * 1 covers x-1 to x+w and i 2 covers x-2 to x+w+1.
	 */
	static void drawBar(final Graphics graphics, int y, int h, final boolean clip) {
		final int x = GameScreen.areaX + 5;
		final int w = GameScreen.width - 10;
		if (h > 0) {
			graphics.setColor(723723);
			graphics.fillRect(x, y, w, h);
			graphics.setColor(16777215);
			for (int i = 1; i <= 2; ++i) {
				graphics.drawRect(x - i, y - i, w + (i << 1) - 1, h + (i << 1) - 1);
			}
		}
		if (clip) {
			GameScreen.clipTo(graphics, x, y, w, h);
		}
	}

	static int getBottomBarHeight() {
		return MainMenu.menuSprites[1].frameRect[3];
	}

	/**
	 * Returns y unchanged.
	 */
	static int drawBottomBar(final Graphics graphics, final int y) {
		MainMenu.menuSprites[1].tileRegion(graphics, GameScreen.areaX, y, 1, (byte)0, 0, 1);
		return y;
	}

	static void drawFooter(final Graphics graphics) {
		MainMenu.menuSprites[2].tileRegion(graphics, GameScreen.areaX, GameScreen.areaY, 1, (byte)0, 0, 0);
	}

	final void paint(final Graphics graphics) {
	}

	/**
	 * Draws back to front: the background fill, the overlay beneath, the popup bar or header, the
	 * scroll bar, the visible items, and the black screen when set.
	 */
	final void paintOverlay(final Graphics graphics) {
		final int areaTop = GameScreen.areaY;
		final int areaBottom = GameScreen.areaBottom;
		final boolean popup = this.hasFlag(16384);
		final int withHeader = ((this.hasFlag(32768) || this.iconIndex != -1) ? 1 : 0);
		final MathUtil owner = this.overlay;
		final boolean fillBackground = (!popup && this.hasFlag(2048));

		// Full-screen menus fill the background when flag 2048 asks for it or when there is no
		// overlay to show through.
		if (!popup && (fillBackground || owner == null) && areaTop < areaBottom) {
			drawHeader(graphics, areaTop, areaBottom - areaTop);
		}
		if (owner != null) {
			owner.paint(graphics);
			// Popups also paint the overlay's own overlay, so stacked popups show the menus
			// beneath.
			if (popup) {
				owner.paintOverlay(graphics);
			}
			if (this.hasFlag(536870912)) {
				drawFooter(graphics);
			}
		}
		if (popup) {
			drawBar(graphics, this.centerY - (this.viewHeight >> 1), this.viewHeight, false);
		}
		else if (withHeader != 0) {
			if (this.hasFlag(32768)) {
				// horizontal strip of items over the header sprite
				final int areaY = GameScreen.areaY + this.altScroll;
				graphics.setColor(0);
				graphics.fillRect(0, 0, GameScreen.canvasWidth, 22);
				// Java's % keeps the sign, and a positive offset is moved back one period, so
				// drawing starts at or left of areaX. For example, totalExtent 300 and offset -350
				// give x = areaX - 50.
				int x = GameScreen.areaX + this.scrollOffset % this.totalExtent;
				if (this.scrollOffset > 0) {
					x -= this.totalExtent;
				}
				int focusLeft = 0;
				int focusRight = 0;
				// Items are centred vertically within the header's height.
				final int y = areaY + (MainMenu.menuSprites[0].frameRect[3] - this.maxExtent >> 1);
				final boolean wrap = this.hasFlag(1024);
				// When wrapping, i restarts at 0 and the loop stops only when x passes clipRight.
				for (int i = 0; i < this.items.length || wrap; ++i) {
					if (i == this.items.length) {
						i = 0;
					}
					if (this.items[i] != null) {
						final int width = this.items[i].getWidth();
						// The focused item's span is kept, and the header sprite is then drawn
						// over the strip outside that span.
						if (this.items[i].hasFlag(262144) && x < GameScreen.clipRight) {
							focusLeft = x;
							focusRight = x + width;
						}
						if (x + width > GameScreen.clipX) {
							if (x >= GameScreen.clipRight) {
								break;
							}
							int itemX = x;
							if (this.items[i].hasFlag(16384)) {
								itemX += this.items[i].getWidth() >> 1;
							}
							this.items[i].paintNodeWith(graphics, itemX, y, this);
						}
						x += width + this.itemSpacing;
					}
				}
				if (focusLeft > GameScreen.areaX) {
					GameScreen.pushClipAndSet(graphics, GameScreen.areaX, areaY, focusLeft - GameScreen.areaX, MainMenu.menuSprites[0].frameRect[3]);
					MainMenu.menuSprites[0].tileRegion(graphics, GameScreen.areaX, areaY, 2, (byte)0, 0, 1);
					GameScreen.popClip(graphics, true);
				}
				if (focusRight < GameScreen.areaRight) {
					GameScreen.pushClipAndSet(graphics, focusRight, areaY, GameScreen.areaRight - focusRight, MainMenu.menuSprites[0].frameRect[3]);
					MainMenu.menuSprites[0].tileRegion(graphics, GameScreen.areaX, areaY, 2, (byte)0, 0, 1);
					GameScreen.popClip(graphics, true);
				}
			}
			else {
				final int headerY = GameScreen.areaY + this.altScroll;
				MainMenu.menuSprites[0].tileRegion(graphics, GameScreen.areaX, headerY, 1, (byte)0, 0, 1);
				if (this.iconIndex != -1) {
					// Title centred vertically in the header.
					final int titleY = (MainMenu.menuSprites[0].frameRect[3] - TextRenderer.heightOf(this.iconIndex) >> 1) + headerY;
					TextRenderer.drawMessage(graphics, this.iconIndex, GameScreen.centerX, titleY, true);
				}
			}
		}
		if (!this.hasFlag(32768)) {
			final int viewTop = this.centerY - (this.viewHeight >> 1);
			final boolean isPopup = this.hasFlag(16384);
			int centerX = GameScreen.centerX;
			int viewWidth = GameScreen.width;
			int viewLeft = GameScreen.areaX;
			if (isPopup) {
				viewLeft = 5;
				viewWidth -= 10;
			}
			final int leftX = viewLeft + 10;
			// A scrollable list gives up 8 pixels of width for the bar.
			if (this.maxScroll > 0) {
				centerX -= 4;
				viewWidth -= 8;
				int track;
				if ((track = this.viewHeight - 2 - 16) > 0) {
					// scroll bar with bouncing arrows
					int barX = GameScreen.areaRight - 7 - 1 - 5;
					int barY = viewTop + 8 + 1;
					graphics.setColor(4144959);
					int bob;
					// Arrow bob offset cycles through 2, 1, 0, 1, 2, 3 as paintCount advances.
					if ((bob = (GameScreen.paintCount >> 1) % 6 - 2) < 0) {
						bob = -bob;
					}
					final int stemX = barX + 2;
					if (this.scrollOffset < 0) {
						final int upArrowY = barY - 4 - bob - 1;
						MathUtil.drawArrow(graphics, 5, barX, upArrowY, 4);
						graphics.fillRect(stemX, upArrowY + 4, 3, bob);
					}
					if (this.scrollOffset > -this.maxScroll) {
						final int downArrowY = barY + track + bob + 1;
						MathUtil.drawArrow(graphics, 6, barX, downArrowY, 4);
						graphics.fillRect(stemX, downArrowY - bob, 3, bob);
					}
					int thumbLength;
					// Thumb length is track squared over maxExtent, minus 2, at least 1. For
					// example, track 182 and maxExtent 400 give 82 - 2 = 80.
					if ((thumbLength = track * track / this.maxExtent - 2) <= 0) {
						thumbLength = 1;
					}
					graphics.fillRect(barX, barY, 7, track);
					barX++;
					barY++;
					track -= 2;
					// The thumb moves in proportion to the scroll. For example, track 180, thumb
					// 80, offset -50 and maxScroll 100 give barY + 50.
					final int thumbY = barY - this.scrollOffset * (track - thumbLength) / this.maxScroll;
					graphics.setColor(0);
					final int thumbOffset = thumbY - barY;
					graphics.fillRect(barX, barY, 5, thumbOffset - 1);
					graphics.fillRect(barX, thumbY + thumbLength + 1, 5, track - thumbOffset - thumbLength - 1);
					graphics.setColor(5592405);
					graphics.fillRect(barX, thumbY, 5, thumbLength);
				}
			}
			int contentTop;
			// A list that cannot scroll is centred on centerY unless flag 65536 is set; otherwise
			// it is anchored to the top of the full view. For popups this is scrollStops[2], so
			// the content stays still while the bar animates.
			if (this.maxScroll == 0 && !this.hasFlag(65536)) {
				contentTop = this.centerY - (this.maxExtent >> 1);
			}
			else {
				final int fullHeight = isPopup ? this.scrollStops[2] : this.viewHeight;
				contentTop = this.centerY - (fullHeight >> 1);
			}
			GameScreen.pushClipAndSet(graphics, viewLeft, viewTop, viewWidth, this.viewHeight);
			if (this.animTimer >= 0) {
				// The text limit grows by 2 per tick while the reveal runs.
				TextRenderer.setLimit(this.animTimer << 1);
			}
			// The 10-pixel top padding is half of the 20 that layout added.
			int itemY = this.scrollOffset + contentTop + 10;
			for (int k = 0; k < this.items.length; ++k) {
				if (this.items[k] != null) {
					final int height = this.items[k].getHeight();
					// Items fully above the clip are skipped, and the loop stops at the first item
					// below it.
					if (itemY + height > GameScreen.clipY) {
						if (itemY >= GameScreen.clipBottom) {
							break;
						}
						int itemX;
						if (this.items[k].hasFlag(16384)) {
							itemX = centerX;
						}
						else {
							itemX = leftX;
						}
						this.items[k].paintNodeWith(graphics, itemX, itemY, this);
					}
					itemY += height + this.itemSpacing;
				}
			}
			if (this.animTimer >= 0) {
				if (TextRenderer.remaining() > 2) {
					this.setFlag(134217728, true);
				}
				TextRenderer.setLimit(-1);
			}
			GameScreen.popClip(graphics, true);
		}
		// blackScreen covers the whole 240x320 canvas with black and then draws the logo when
		// loaded.
		if (blackScreen) {
			graphics.setClip(0,0,240 ,320);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			if (logo != null) {
				graphics.drawImage(logo, 0, 0, 0);
			}
		}
	}
	private static Image logo;

	/**
	 * Size comes from the overlay, or 0 without one.
	 */
	final int getWidth() {
		if (this.overlay != null) {
			return this.overlay.getWidth();
		}
		return 0;
	}

	final int getHeight() {
		if (this.overlay != null) {
			return this.overlay.getHeight();
		}
		return 0;
	}

	final void handleCommand(final int id, final int value, final int progress) {
		// Every item gets the command first. The menu is laid out again when it or any item lacks
		// flag 128, or for ids 7 and 5.
		boolean relayout = !this.hasFlag(128);
		for (int i = 0; i < this.items.length; ++i) {
			if (this.items[i] != null) {
				this.items[i].propagateState(id, value, 0);
				relayout |= !this.items[i].hasFlag(128);
			}
		}
		if (id == 7) {
			relayout = true;
		}
		else if (id == 5) {
			relayout = true;
		}
		else if (id == 3) {
			GameScreen.vibrate(500);
		}
		else if ((id == 0 || id == 2) && (Storage.options[1] == 1 || this.hasFlag(2097152))) {
			SoundPlayer.playTrack(196619, 1040);
		}
		if (this.overlay != null) {
			this.overlay.handleCommand(id, value, 0);
		}
		if (relayout) {
			this.layout();
		}
		GameScreen.advanceProgress(progress);
	}

	/**
	 * Makes one focusable message item per id, drawn at centerX because of item flag 0x4000;
	 * negative ids leave null gaps. Selecting reports -24, and flags 0x2000 and 0x200 give direct
	 * selection and wrapping. Item 0 is then focused, and a null first item leaves nothing
	 * selected.
	 */
	final void setupItems(final int[] ids, final int unused, final int softKey1Command, final int flags) {
		int extraFlags = 0;
		if ((flags & 0x8000) != 0x0) {
			extraFlags |= 0x4000000;
		}
		final int itemFlags = extraFlags | 0x20000 | 0x4000;
		final UiNode[] items = new UiNode[ids.length];
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] >= 0) {
				items[i] = new UiNode();
				items[i].initMessage(ids[i], ids[i], itemFlags);
			}
			else {
				items[i] = null;
			}
		}
		this.setItems(items, -1, -24, softKey1Command, flags | 0x2000 | 0x200, 0);
		this.selectItem(0, false);
	}

	static void reset() {
		MainMenu.currentOverlay = null;
		TitleScreen.unloadImages();
	}
	public static boolean blackScreen;
	/**
	 * Returns the chosen item id, or exitChoice when the player confirms leaving. Chosen items
	 * that open their own sub-screens come back to the menu after those screens close.
	 */
	static int runMainMenu(final boolean firstRun) throws IOException {
		final int exitChoice = 2;
		int menuFlags = 0;
		if (firstRun) {
			menuFlags |= 0x20000;
		}
		final boolean menuMissing = !isMenuLoaded();
		final boolean titleMissing = !(MainMenu.currentOverlay != null && SoundPlayer.isLoaded(0));
		final int beginProgress = GameScreen.beginProgress(false);
		if (menuMissing || titleMissing) {
			// Loading uses three quarters of the progress budget, split in half when both parts
			// are missing. For example, 400 gives 300, or 150 each.
			int loadProgress = beginProgress - (beginProgress >> 2);
			if (menuMissing) {
				if (titleMissing) {
					loadProgress >>= 1;
				}
				loadMenu(loadProgress);
			}
			if (titleMissing) {
				final TitleScreen titleScreen = new TitleScreen();
				TitleScreen.loadImages(loadProgress);
				titleScreen.reset();
				MainMenu.currentOverlay = titleScreen;
			}
		}
		Storage.synchronizeData();
		GameScreen.endProgress(true, false);
		GameScreen.pendingScreen = null;
		final MainMenu mainMenu = new MainMenu();
		mainMenu.overlay = MainMenu.currentOverlay;
		GameScreen2.loadMusicForState(true, -1);
		// On the first run the title screen plays on its own before the menu.
		if (firstRun && currentOverlay != null) {
			GameScreen.attachToWidget(currentOverlay, 17);
			GameScreen.runScreen(currentOverlay, 40, 1, 2500);
		}
		System.out.println("显示菜单");
		int result;
		int chosen;
		int loadedLocale = -1;
		while (true) {
			chosen = exitChoice;
			// Items are rebuilt when the text locale changes, and on the first pass because
			// loadedLocale starts at -1. Clearing 0x20000 afterwards means only the first build
			// slides in.
			if (loadedLocale != TextRenderer.loadedLocale) {
				if (MainMenu.currentOverlay != null) {
					GameScreen.attachToWidget(MainMenu.currentOverlay, 17);
				}
				mainMenu.setupItems(MainMenu.mainUiNodeIds, -1, -22, menuFlags | 0x100 | 0x8000 | 0x400 | 0x800);
				loadedLocale = TextRenderer.loadedLocale;
				menuFlags &= 0xFFFDFFFF;
			}
			GameScreen.setBottomBar(true, firstRun);
			mainMenu.selectItem(MainMenu.lastSelected, false);
			result = mainMenu.waitForResult(40, true, 0);
			mainMenu.setFlag(131072, false);
			mainMenu.close(40, true, false);
			MainMenu.lastSelected = mainMenu.selectedItem;
			// -24 reports a chosen item and -22 the exit request. After handling, -24 shows the
			// menu again; any other result returns chosen.
			if (result == -24) {
				chosen = mainMenu.getSelectedItem().itemId;
				// Id 74 is handled like 37.
				if (chosen == 74) {
					chosen = 37;
				}
				if (chosen == 37) {
					// careerChoice starts at 58, so without a saved level the game goes straight
					// to the difficulty menu.
					int careerChoice = 58;
					GameScreen2.releaseResources();
					if (GameScreen2.hasLevel()) {
						final MainMenu continueMenu = new MainMenu();
						continueMenu.setupItems(MainMenu.wrapIds, -1, -23, 537280512);
						continueMenu.overlay = mainMenu;
						do {
							// Picking 58 asks for confirmation with message 65596. An answer of 21
							// shows the menu again, 20 goes on to the difficulty menu, and 59
							// skips it.
							if ((careerChoice = continueMenu.waitForResult(40, true, 0)) == -24 && (careerChoice = continueMenu.getSelectedItem().itemId) == 58) {
								continueMenu.close(40, true, false);
								if (showNotice(65596, MainMenu.yesNoIds, -1, mainMenu, 537280512) == 21) {
									careerChoice = 21;
								}
							}
						} while (careerChoice == 21);
						continueMenu.close(40, true, true);
					}
					if (careerChoice == 58) {
						final MainMenu difficultyMenu = new MainMenu();
						difficultyMenu.setupItems(MainMenu.difficultyIds, -1, -23, 537280512);
						difficultyMenu.overlay = mainMenu;
						difficultyMenu.selectItem(GameScreen2.difficulty, false);
						careerChoice = difficultyMenu.waitForResult(40, true, 0);
						difficultyMenu.close(40, true, true);
						// Only a confirmed difficulty resets the game and stores the new level.
						if (careerChoice == -24) {
							GameScreen2.resetGame();
							GameScreen2.difficulty = difficultyMenu.selectedItem;
						}
					}
					// Cancelling with -23 keeps result at -24, so the main menu reappears.
					if (careerChoice != -23) {
						result = -1;
					}
				}
				else if (chosen == 38) {
					final MainMenu selectMenu = new MainMenu();
					selectMenu.setupItems(MainMenu.selectIds, -1, -23, 537280512);
					selectMenu.overlay = mainMenu;
					int selectResult;
					do {
						selectResult = selectMenu.waitForResult(40, true, 0);
						selectMenu.close(40, true, false);
						if (selectResult == -24) {
							final int choice = MainMenu.selectIds[selectMenu.selectedItem];
							if (choice == 39) {
								// practice race setup
								final UiNode[] items = new UiNode[1 + MainMenu.setupItemIds.length];
								final int itemFlags = 147456;
								items[0] = new UiNode();
								items[0].initMessage(56, 56, itemFlags);
								items[0].setActions(-24, -23);
								items[0].setMargins(0, 10, 0, 0);
								for (int i = 0; i < MainMenu.setupItemIds.length; ++i) {
									items[i + 1] = UiNode.obtainNode(items[i + 1], MainMenu.setupItemIds[i], MainMenu.setupItemValues[i], MainMenu.setupSelections[i], itemFlags, 10);
									new StringBuffer("Dialog.showPracticeRaceSetup() item ").append(items[i]).toString();
								}
								final MainMenu setupMenu = new MainMenu();
								setupMenu.setItems(items, 39, -1, -23, menuFlags | 0x2000 | 0x200 | 0x100, 4);
								int setupResult = -1;
								setupMenu.selectItem(0, false);
								boolean started;
								while (true) {
									// A result other than -24 from the previous pass closes the
									// setup screen without starting.
									if (setupResult != -1) {
										setupMenu.close(40, true, false);
										started = false;
										break;
									}
									setupResult = setupMenu.waitForResult(40, true, 0);
									new StringBuffer("Dialog.showPracticeRaceSetup() result ").append(setupResult).toString();
									if (setupResult == -24) {
										setupMenu.close(40, true, false);
										// Only the start item (id 56) starts a race; any other
										// activation shows the setup screen again.
										if (setupMenu.lastActivated.itemId == 56) {
											for (int i = 0; i < MainMenu.setupSelections.length; ++i) {
												MainMenu.setupSelections[i] = setupMenu.getNthValue(i);
											}
											// Each stored index is mapped through its table to the
											// values passed to RaceGame.setCustomLevel.
											final int world = RaceGame.WORLD_FIRST_INDEX[MainMenu.setupSelections[0]];
											final int length = MainMenu.lengthValues[MainMenu.setupSelections[1]];
											final byte curveProfile = RaceGame.CURVE_PROFILE_ORDER[MainMenu.setupSelections[2]];
											final byte stripProfile = RaceGame.STRIP_PROFILE_ORDER[MainMenu.setupSelections[3]];
											GameScreen2.difficulty = MainMenu.setupSelections[4];
											new StringBuffer("Dialog.showMainMenu() world ").append(world).append(" length ").append(length).append(" partGroup ").append(curveProfile).append(" stripGroup ").append(stripProfile).append(" difficulty ").append(GameScreen2.difficulty).toString();
											RaceGame.setCustomLevel(world, length, curveProfile, stripProfile);
											started = true;
											break;
										}
										setupResult = -1;
									}
								}
								if (started) {
									chosen = 39;
									result = -1;
									selectResult = -1;
								}
								// continue in a do-while re-tests selectResult. A started race sets -1 and
								// leaves; a cancelled setup keeps -24 and shows the select menu
								// again.
								continue;
							}
							if (choice == 57) {
								final MainMenu miniGameMenu = new MainMenu();
								miniGameMenu.setupItems(MainMenu.miniGameIds, -1, -23, 537280512);
								miniGameMenu.overlay = mainMenu;
								// Cancelling the mini-game list keeps selectResult at -24, so the
								// select menu shows again. Cancelling the difficulty menu reports
								// -22, which returns to the main menu.
								final int miniGameResult = miniGameMenu.waitForResult(40, true, 0);
								miniGameMenu.close(40, true, false);
								if (miniGameResult == -24) {
									final MainMenu miniGameDifficultyMenu = new MainMenu();
									miniGameDifficultyMenu.setupItems(MainMenu.difficultyIds, -1, -22, 537280512);
									miniGameDifficultyMenu.overlay = mainMenu;
									miniGameDifficultyMenu.selectItem(GameScreen2.difficulty, false);
									selectResult = miniGameDifficultyMenu.waitForResult(40, true, 0);
									miniGameDifficultyMenu.close(40, true, false);
									if (selectResult == -24) {
										GameScreen2.miniGame = miniGameMenu.selectedItem;
										GameScreen2.difficulty = miniGameDifficultyMenu.selectedItem;
										chosen = 57;
										result = -1;
										selectResult = -1;
									}
								}
							}
						}
					} while (selectResult == -24);
				}
				else if (chosen == 22) {
					showChoice(mainMenu, -1);
				}
				else {
					// Id 2 goes to the exit confirmation; any other id opens its screen, and the
					// logo is loaded first for the black screen.
					if (chosen == exitChoice) {
						result = -22;
					}
					else {
						if (MainMenu.logo == null) {
							try {
								MainMenu.logo = Image.createImage("/logo/last.png");
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						showScreen(chosen, null, menuFlags);
					}
				}
			}
			if (result == -22) {
				if (MainMenu.logo == null) {
					try {
						MainMenu.logo = Image.createImage("/logo/last.png");
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				}
				// Any answer but 20 returns to the menu and restarts its music. On 20, blackScreen
				// is set and the notice is shown again, so its frames paint the black screen and
				// logo.
				if (showNotice(18, MainMenu.yesNoIds, -1, mainMenu, 537280512) != 20) {
					result = -24;
					GameScreen2.loadMusicForState(true, -1);
				}else{
					blackScreen=true;
					showNotice(18, MainMenu.yesNoIds, -1, mainMenu, 537280512);
				}
			}
			if (result == -24) {
				continue;
			}
			break;
		}
		// Stops music and drops the overlay references before returning.
		SoundPlayer.playTrack(-1, 258);
		System.out.println("回收菜单图片");
		mainMenu.overlay = null;
		MainMenu.currentOverlay = null;
		return chosen;
	}
	
	/**
	 * Id 3 opens the options dialog, id 64 only sets blackScreen, and id 34 shows the about screen
	 * built from the MIDlet-Name and MIDlet-Version app properties, with fallback texts.
	 */
	static void showScreen(final int id, final MathUtil owner, final int flags) {
		if (id == 3) {
			runDialog(null, flags);
			return;
		}else if(id==64){
			blackScreen=true;
			return;
		}
		else if (id == 34) {
			final MainMenu mainMenu = new MainMenu();
			TextRenderer nameText;
			final String appName;
			if ((appName = GameScreen.midlet.getAppProperty("MIDlet-Name")) != null) {
				nameText = new TextRenderer(appName);
			}
			else {
				nameText = TextRenderer.obtain(65569);
			}
			final String appVersion = GameScreen.midlet.getAppProperty("MIDlet-Version");
			final TextRenderer[] versionArgs = new TextRenderer[1];
			versionArgs[0] = new TextRenderer((appVersion != null) ? appVersion : "N/A");
			versionArgs[0].layout(0, 0, 0);
			// The version text is passed as the argument of message 65572.
			TextRenderer.obtain(65572).setArgs(versionArgs);
			final UiNode[] aboutItems = { new UiNode().initFont(0, nameText, 0), new UiNode().initSpacer(TextRenderer.fontHeight(0)), new UiNode().initMessage(0, 65571, 0), new UiNode().initSpacer(TextRenderer.fontHeight(0)), new UiNode().initMessage(0, 65572, 0) };
			mainMenu.overlay = null;
			mainMenu.setItems(aboutItems, 34, -1, -23, flags, 2);
			mainMenu.waitForResult(40, true, 0);
			mainMenu.close(40, true, false);
		}
	}

	static void runDialog(final MathUtil owner, final int flags) {
		// Lists the options whose flags have bit 2 when 0x200000 is set, otherwise bit 1.
		final int optionMask = ((flags & 0x200000) != 0x0) ? 2 : 1;
		final UiNode[] nodes = UiNode.createNodes(optionMask, 147456, null, 0);
		final MainMenu mainMenu = new MainMenu();
		mainMenu.setItems(nodes, 3, -1, -23, flags | 0x2000 | 0x200 | 0x100, 4);
		mainMenu.overlay = owner;
		int result = -1;
		int selected = 0;
		// The dialog stays open while result is -1, so activating an item shows it again; any
		// other result (such as -23) ends the loop.
		while (result == -1) {
			mainMenu.selectItem(selected, false);
			result = mainMenu.waitForResult(40, true, 0);
			selected = mainMenu.selectedItem;
			if (result == -24) {
				mainMenu.close(40, true, false);
				// Only item 6 asks for confirmation; on 20 the storage is reset and the nodes are
				// laid out again.
				if (mainMenu.lastActivated.itemId == 6 && showNotice(65552, MainMenu.yesNoIds, -1, mainMenu, flags | 0x20000 | 0x40000 | 0x4000 | 0x20000000 | 0x80000) == 20) {
					Storage.resetGame(GameScreen.beginProgress(false));
					mainMenu.layout();
					GameScreen.endProgress(true, true);
				}
				result = -1;
			}
		}
		mainMenu.close(40, true, false);
	}

	static void showChoice(final MathUtil owner, final int helpTextId) {
		final MainMenu mainMenu = new MainMenu();
		mainMenu.setupItems(MainMenu.choiceIds, -1, -23, 537280512);
		mainMenu.overlay = owner;
		int result;
		// Repeats until the player leaves with a result other than -24.
		do {
			if ((result = mainMenu.waitForResult(40, true, 0)) == -24) {
				final int chosen = mainMenu.getSelectedItem().itemId;
				// Id 23 shows help text 65561 over seven pages, or the caller's helpTextId as a
				// single page.
				if (chosen == 23) {
					if (helpTextId != -1) {
						showNoticeOf(23, helpTextId, 1, null, 0, null);
					}
					else {
						showNoticeOf(23, 65561, 7, null, 0, null);
					}
				}
				else if (chosen == 24) {
					final FrameAnimator[] animators = new FrameAnimator[GameScreen.sheetA.frameCount];
					for (int i = 0; i < animators.length; ++i) {
						(animators[i] = new FrameAnimator(GameScreen.sheetA)).frame = (byte)(i + 1);
					}
					showNoticeOf(24, 65568, 2, null, 0, null);
				}
				// Laid out again after the notice, since the frame loop may have run after a
				// resize.
				mainMenu.layout();
			}
		} while (result == -24);
		mainMenu.close(40, true, true);
	}

	/**
	 * Builds length message items from consecutive text references of textId, with a 20-pixel gap
	 * below all but the last. titleId becomes the header title, and any result closes the notice.
	 */
	private static void showNoticeOf(final int titleId, final int textId, int length, final MathUtil owner, final int n3, final Object[] array) {
		final MainMenu mainMenu = new MainMenu();
		mainMenu.overlay = null;
		final UiNode[] items = new UiNode[length];
		for (int i = 0; i < items.length; ++i) {
			items[i] = new UiNode();
			final int offsetRef = TextRenderer.offsetRef(textId, i);
			items[i].initMessage(0, offsetRef, 0);
			if (i < items.length - 1) {
				items[i].setMargins(0, 20, 0, 0);
			}
		}
		mainMenu.setItems(items, titleId, -1, -23, 0, 2);
		mainMenu.waitForResult(40, true, 0);
		mainMenu.close(40, true, false);
	}

	/**
	 * A non-focusable message item is followed by focusable answer items, and the first answer
	 * gets focus. With 21 among the answers the back soft key reports -22, which is returned as
	 * 21. Choosing an answer returns its id; other results pass through unchanged.
	 */
	static int showNotice(final int messageId, final int[] answerIds, int softKey1Command, final MathUtil owner, final int flags) {
		final UiNode[] items = new UiNode[answerIds.length + 1];
		items[0] = new UiNode(0, 4, 0, 0);
		items[0].initMessage(0, messageId, 16384);
		for (int i = 0; i < answerIds.length; ++i) {
			(items[i + 1] = new UiNode()).initMessage(answerIds[i], answerIds[i], 147456);
		}
		final MainMenu mainMenu = new MainMenu();
		mainMenu.overlay = owner;
		int has21Answer = 0;
		for (int i = 0; i < answerIds.length; ++i) {
			if (answerIds[i] == 21) {
				softKey1Command = -22;
				has21Answer = 1;
			}
		}
		mainMenu.setItems(items, -1, -24, softKey1Command, flags | 0x2000 | 0x200, 0);
		mainMenu.selectItem(1, false);
		final int result = mainMenu.waitForResult(40, true, 0);
		mainMenu.close(40, true, true);
		if (has21Answer != 0 && result == -22) {
			return 21;
		}
		if (result == -24) {
			return mainMenu.getSelectedItem().itemId;
		}
		return result;
	}

	static void stopSounds() {
		SoundPlayer.playTrack(-1, 258);
	}

	static {
		MainMenu.menuSprites = null;
		MainMenu.blackScreen=false;
	}
}
