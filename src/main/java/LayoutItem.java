import javax.microedition.lcdui.Graphics;

/**
 * Individual layout item.
 * 
 * Union-style storage: the payload field is interpreted based on the item kind.
 */
final class LayoutItem extends UiBase
{
    // ---- Type discriminator ----
    private int kind = -1;

    // ---- Display properties ----
    private int imageId;     // resource index

    // ---- Union payload (interpretation depends on kind) ----
    // kind 34: reference to TextFont custom font instance
    // kind 98: reference to a UiBase instance
    // kind 114: reference to LayoutItem[] children
    // kind 179: reference to a Sprite
    // kind 19 / 131: reference to int[] option data
    private Object payload;

    /**
     * Meaning depends on kind: child index for containers (-1 when none), option index for kinds
     * 19 and 131, sprite frame for kind 179, packed pulse fields for kind 163.
     */
    int selectedIndex;
    /**
     * Index of the level entry whose value this item shows and applies.
     */
    int slot;

    // ---- Interaction ----
    private int leftAction = -1;
    /**
     * -1 means no action; update only calls the handler for other values.
     */
    private int rightAction = -1;
    private int extraFlags = 0;

    // ---- Margins ----
    private byte marginLeft = 0, marginTop = 0, marginRight = 0, marginBottom = 0;
    /**
     * Set to the parent width on each layout; after truncation it holds the untruncated width
     * instead.
     */
    private int availableSpace = 0;   // width given by parent container

    // ---- Layout bounds ----
    private int width;
    private int height;

    // ---- Horizontal scroll state (for container scrolling) ----
    private int[] scrollOffsets = null;

    // ---- Minimum width override ----
    private int minWidth = 0;

    // ---- Shape fields ----
    private int shapeX, shapeY, strokeWidth, strokeHeight, cornerRadius, borderStyle;
    private int fillColor, borderColor, shadowColor;
    private boolean fillFlag, edgeFlag;
    private int accentColor, lineWidth, yOffset;

    /**
     * Creates an empty item.
     */
    LayoutItem( )
    {
    }
    /**
     * The position and size arguments are ignored; only a bottom margin of 4 is set, because
     * setMargins takes top, bottom, left, right.
     */
    LayoutItem( int x, int y, int w, int h )
    {
        setMargins( 0 , 4 , 0 , 0 );
    }

    // =====================================================================
    // Factory methods
    // =====================================================================

    public final String toString()
    {
        return super.toString();
    }

    /**
     * Creates one item for every level entry whose flags match the mask,
     * storing them from startIndex onward.
     */
    static LayoutItem[] createItemsByMask( int mask, int parentWidth, LayoutItem[] existing, int startIndex )
    {
        // First pass counts matches; the result array holds startIndex slots and then the matches.
        int count = 0;
        for ( int i = 0; i < LevelManager.itemFlags.length; i++ )
        {
            if ( (LevelManager.itemFlags[i] & mask) != 0 ) { count++; }
        }

        LayoutItem[] result = new LayoutItem[startIndex + count];

        for ( int i = 0; i < LevelManager.itemOptions.length; i++ )
        {
            if ( (LevelManager.itemFlags[i] & mask) != 0 )
            {
                result[startIndex] = new LayoutItem();
                // A missing option array, or a first value of -101, marks an entry without
                // choices, which becomes a plain text item.
                if ( LevelManager.itemOptions[i] != null && LevelManager.itemOptions[i][0] != -101 )
                {
                    // Item has real data
                    result[startIndex].initFromData( i, LevelManager.itemLabels[i], LevelManager.itemOptions[i], LevelManager.itemValues[i], 0x24000 | 0x1000000 );
                }
                else
                {
                    // Item is placeholder
                    result[startIndex].initImage( i, LevelManager.itemLabels[i], 0x24000 );
                    // Only the right action is given here; setKeyActions always sets the left
                    // action to -24.
                    result[startIndex].setKeyActions( -24, -1 );
                }
                startIndex++;
            }
        }
        return result;
    }

    /**
     * Initializes an option item from option data, creating the item if none is given.
     */
    static LayoutItem configure( LayoutItem item, int gfxDescsStore, int[] menuItemData, int treeIdx, int gfxDescIdx, int dispMode )
    {
        if ( item == null )
        {
            item = new LayoutItem();
        }

        int renderMask = 0x24000;
        item.initFromData( gfxDescsStore, gfxDescsStore, menuItemData, treeIdx, renderMask );
        // Gives a top margin of 10, because the argument order is top, bottom, left, right.
        item.setMargins( 10 , 0 , 0 , 0 );
        return item;
    }

    /**
     * Creates one text item per id; negative ids leave an empty slot.
     */
    static LayoutItem[] createItems( int[] imageIds, int renderMask, LayoutItem[] existing, int reuseCount )
    {
        LayoutItem[] result = new LayoutItem[imageIds.length];
        for ( int i = 0; i < imageIds.length; i++ )
        {
            // Negative ids leave a null slot; container layout, paint, update and visibility all
            // skip null children.
            if ( imageIds[i] >= 0 )
            {
                result[i] = new LayoutItem();
                // The id serves as both slot and text id.
                result[i].initImage( imageIds[i], imageIds[i], renderMask );
            }
            else
            {
                result[i] = null;
            }
        }
        return result;
    }

    // =====================================================================
    // Initialization methods
    // =====================================================================

    /**
     * Initializes an option item from its option data.
     */
    private void initFromData( int slotId, int imgId, int[] menuItemData, int selIdx, int renderFlags )
    {
        reset();
        // 0x4000 makes paint center the item on its x coordinate.
        setFlags( renderFlags | 0x4000, true );

        this.payload = menuItemData;
        this.imageId = imgId;
        this.selectedIndex = selIdx;
        this.slot = slotId;

        // A first value of -102 makes an item whose value is entered by a key press (kind 131);
        // any other value makes an item that cycles through its options (kind 19).
        if ( menuItemData[0] == -102 )
        {
            kind = 131;
            setKeyActions( -24, -1 );
        }
        else
        {
            kind = 19;
        }
    }

    /**
     * Initializes with a text id.
     */
    final LayoutItem initImage( int slotId, int imgId, int renderFlags )
    {
        reset();
        setFlags( renderFlags, true );
        kind = 51;

        this.imageId = imgId;
        this.payload = null;
        this.selectedIndex = 0;
        this.slot = slotId;
        return this;
    }

    /**
     * Initializes with a text id and a minimum width.
     */
    final LayoutItem initMinWidth( int gfxDescsRef, int imgId, int renderFlags, int minW )
    {
        initImage( 0, imgId, 0 );
        // Set after initImage so the value survives; layout uses the larger of this and the text
        // width.
        this.minWidth = minW;
        return this;
    }

    /**
     * @return  the item kind.
     */
    final int getKind()
    {
        return kind;
    }

    /**
     * Initializes a panel shape item.
     */
    final LayoutItem initShape( int id, int w, int h, int x, int y, int radius, int strokeW, int strokeH, int style, int color, boolean fill, boolean edge, int accent, int line, int offsetY, int spare )
    {
        reset();
        setFlags( 0, true );
        // The panel size comes only from w and h; layout and paint read shapeX and shapeY.
        kind = 211;
        shapeX = w;
        shapeY = h;
        // Only the size, corner radius and y offset are taken from the arguments
        strokeWidth = 1;
        strokeHeight = 1;
        cornerRadius = radius;
        borderStyle = 3;
        fillColor = 0x3F3F3F;
        borderColor = 0x0B0B0B;
        shadowColor = 0xF66E20;
        fillFlag = true;
        edgeFlag = true;
        accentColor = 0xFFBA29;
        lineWidth = 1;
        yOffset = offsetY;
        payload = null;
        selectedIndex = 0;
        slot = 0;
        return this;
    }

    /**
     * Initializes a menu item as a custom (TextFont) font rendering item.
     */
    final LayoutItem initCustom( int imgId, TextFont font, int selIdx )
    {
        reset();
        setFlags( 0, true );
        // The payload font is laid out and drawn directly; imageId and selectedIndex stay 0.
        kind = 34;

        this.imageId = 0;
        this.payload = font;
        this.selectedIndex = 0;
        this.slot = 0;
        return this;
    }

    /**
     * Initializes a container menu item from an array of child items.
     */
    final LayoutItem initContainer( int gfxDescsRef, LayoutItem[] children, int renderFlags )
    {
        reset();
        // Containers built here always get 0x100000, so they lay out their children in a row.
        setFlags( 0x100000, true );
        kind = 114;
        // selectedIndex stays -1 when no child is selectable; focus and key lookups then stop at
        // this container.
        imageId = -1;
        payload = children;
        selectedIndex = -1;
        slot = 0;

        // Select the first selectable child
        for ( int i = 0; i < children.length; i++ )
        {
            // The container becomes selectable itself when any child is, so it can be navigated as
            // a child of another container.
            if ( children[i] != null && children[i].hasFlags( 0x20000 ) )
            {
                setFlags( 0x20000, true );
                selectedIndex = i;
                break;
            }
        }

        // Allocate scroll state (4 ints) if scrolling flags are set
        if ( hasFlags( 0x820000 ) )
        { scrollOffsets = new int[4]; }

        // scrollOffsets exists only if the flag check above passed; selectChild, update and paint
        // index it whenever 0x800000 is set.
        return this;
    }

    /**
     * Initializes a spacer menu item.
     */
    final LayoutItem initSpacer( int gfxDescsRef )
    {
        reset();
        kind = 193;
        imageId = 0;
        payload = null;
        selectedIndex = 0;
        slot = 0;

        // The total spacing is split, with the odd unit going right and bottom: 7 gives left and
        // top 3, right and bottom 4, so the spacer lays out as 7 by 7.
        marginTop  = marginLeft   = (byte)( gfxDescsRef >> 1 );
        marginBottom = marginRight = (byte)( gfxDescsRef - marginLeft);
        return this;
    }

    // =====================================================================
    // Configuration
    // =====================================================================

    /**
     * Sets the margin padding values.
     * Stores in order: left, top, right, bottom.
     */
    final void setMargins( int top, int bottom, int left, int right )
    {
        // Each margin is cast to a byte, so only -128 to 127 is kept.
        marginLeft = (byte) left;
        marginTop = (byte) top;
        marginRight = (byte) right;
        marginBottom = (byte) bottom;
    }

    /**
     * Sets the key actions. The left action is always -24.
     */
    final void setKeyActions( int rt, int lt )
    {
        // The first argument is ignored; a right action of -1 disables the right key.
        leftAction = -24;
        rightAction = lt;
    }

    // =====================================================================
    // Accessors
    // =====================================================================

    /**
     * Gets the action to perform when the left soft key is pressed.
     */
    final int getLeftAction()
    {
        // Follows selected children down to the leaf, so a container reports the actions of its
        // focused item.
        LayoutItem item = this;

        // Descend containers to find selected leaf
        while ( item.kind == 114 && item.selectedIndex >= 0 )
        { item = ( (LayoutItem[]) item.payload )[item.selectedIndex]; }

        // Kind 131 waiting for input → return -1
        if ( item.kind == 131 && item.hasFlags( 0x10000 ) )
        { return -1; }

        return item.leftAction;
    }

    /**
     * Gets the action to perform when the right soft key is pressed.
     */
    final int getRightAction()
    {
        // While a kind 131 item is waiting for input, -22 replaces its own right action.
        LayoutItem item = this;

        while ( item.kind == 114 && item.selectedIndex >= 0 )
        { item = ( (LayoutItem[]) item.payload )[item.selectedIndex]; }

        // Kind 131 waiting for input → return -22
        if ( item.kind == 131 && item.hasFlags( 0x10000 ) )
        { return -22; }

        return item.rightAction;
    }

    /**
     * Gets the computed width of the menu item.
     */
    final int getWidth()
    {
        return width;
    }

    /**
     * Gets the computed height of the menu item.
     */
    final int getHeight()
    {
        return height;
    }

    /**
     * Re-calculates the layout for the menu item for the given parent width.
     * Containers lay out their children recursively.
     */
    final void layout( int parentWidth )
    {
        // Stored before measuring; it is overwritten below if the item turns out wider than the
        // parent.
        availableSpace = parentWidth;

        int effectiveWidth = parentWidth;
        // Quote-border inset: subtract quote character width on each side
        int selFlagShift = 0;
        // Arrow space is reserved on both sides: an arrow 5 wide adds 10.
        if ( hasAnyFlags( 0x60000 ) )
        { selFlagShift = Game.arrowSprite.rect[2] << 1; }
        int quoteWidth = 0;
        if ( hasFlags( 0x2000000 ) )
        { quoteWidth = TextFont.glyphWidth( TextFont.charIndex( '"', 0 ), 0 ) << 1; }
        // Only kinds 51 and 34 wrap to this reduced width.
        effectiveWidth -= selFlagShift + quoteWidth + marginLeft + marginRight;  // insets and margins

        if ( kind == 193 )
        {
            // spacer — zero extent
            width = 0;
            height = 0;
        }
        else if ( kind == 163 )
        {
            // Pulse kind: compute from packed selectedIndex fields
            int pulsePhase = imageId;
            // selectedIndex packs: bits 0-15 current size, 16-23 maximum offset, 24-30 counter, 31
            // direction. Size 6 and maximum 4 give 10 by 11 for phases 0 to 3, otherwise 11 by 10.
            int maxSize = ( selectedIndex >>> 16 ) & 0xFF;
            int currentSize = selectedIndex & 0xFFFF;
            if ( pulsePhase == 0 || pulsePhase == 1 || pulsePhase == 3 || pulsePhase == 2 )
            {
                width  = currentSize +  maxSize;
                height  = ( currentSize << 1 ) - 1 ;
            }
            else
            {
                width = ( currentSize << 1 ) - 1 ;
                height  = currentSize + maxSize;
            }
        }
        else if ( kind == 19 || kind == 131 )
        {
            // Text choice — compute width as max of all option texts
            TextFont.layoutText( imageId, 0, 0 );
            // Width is the largest of the label and every option text; each option already
            // includes the arrow space.
            width = TextFont.textWidth( imageId );

            int[] menuItemData = (int[]) payload;
            TextFont builtinFont;
            int optW;
            if ( kind == 19 )
            {
                builtinFont = null;
                for ( int i = 0; i < menuItemData.length; i++ )
                {
                    builtinFont = LevelManager.getOptionText( menuItemData, i, builtinFont );
                    optW = builtinFont.getWidth() + selFlagShift;
                    if ( optW > width )
                    { width = optW; }
                }
            }
            else
            {
                optW = LevelManager.getValueText( slot ).getWidth() + selFlagShift;
                if ( optW > width )
                { width = optW; }
            }
            // One extra line of height holds the option text drawn under the label.
            height = TextFont.textHeight( imageId ) + TextFont.lineMetrics[0];
            // Cleared so the arrow space counted in the option widths is not added again below.
            selFlagShift = 0;
        }
        else if ( kind == 51 )
        {
            // Text item — compute from wrapped text dimensions
            TextFont.layoutText( imageId, 0, effectiveWidth );
            width = Math.max( minWidth, TextFont.textWidth( imageId ) );
            height = TextFont.textHeight( imageId );
        }
        else if ( kind == 34 )
        {
            // TextFont (custom font) decorator
            TextFont font = (TextFont) payload;
            int alignFlags = 0;
            if ( hasFlags( 0x10000000 ) )
            { alignFlags = 2; }
            if ( hasFlags( 0x8000000 ) )
            { alignFlags |= 1; }
            font.layout( 0, effectiveWidth, alignFlags );
            width = font.getWidth();
            height = font.getHeight();
        }
        else if ( kind == 147 )
        {
            // Single glyph
            width = TextFont.glyphWidth( imageId, 0 );
            height = TextFont.lineMetrics[0];
        }
        else if ( kind == 98 )
        {
            // Nested UiBase
            UiBase ui = (UiBase) payload;
            width = ui.getWidth();
            height = ui.getHeight();
        }
        else if ( kind == 179 )
        {
            // Sprite
            Sprite sprite = (Sprite) payload;
            width = sprite.rect[2];
            height = sprite.rect[3];
        }
        else if ( kind == 114 )
        {
            // Container — compute dimensions from children
            height = 0;
            width = 0;

            LayoutItem[] children = (LayoutItem[]) payload;
            boolean isRowLayout = hasFlags( 0x100000 );
            // In a non-scrolling row each child gets only the width its predecessors left; in a
            // scrolling row every child gets the full width.
            boolean subtractWidth = !hasFlags( 0x800000 );

            // Children start from the parent width less the left margin, not from the reduced
            // width above.
            int remainingAvail = parentWidth;
            remainingAvail -= marginLeft;   // subtract left margin
            for ( int i = 0; i < children.length; i++ )
            {
                if ( children[i] != null )
                {
                    children[i].layout( remainingAvail );
                    int childH = children[i].height;
                    int childW = children[i].width;
                    if ( isRowLayout )
                    {
                        // Horizontal: sum widths, max heights
                        if ( childH > height )
                        { height = childH; }
                        width += childW;
                        if ( subtractWidth )
                        {
                            remainingAvail -= childW;
                        }
                    }
                    else
                    {
                        // Vertical: sum heights, max widths
                        if ( childW > width )
                        { width = childW; }
                        height += childH;
                    }
                }
            }
            // Cleared so the container adds no arrow space; its children reserve their own.
            selFlagShift = 0;
        }
        else if ( kind == 211 )
        {
            // Panel shape
            width = shapeX;
            height = shapeY;
        }

        // Apply insets and margins
        width  += selFlagShift + quoteWidth + marginLeft + marginRight;
        // Final size is content plus arrow space, quote glyphs and margins.
        height += marginTop  + marginBottom;

        // Stretch to full parent width if flag set
        if ( hasFlags( 0x200000 ) && parentWidth > width )
        {
            width = parentWidth;
        }

        // Truncation detection: requestedWidth > parentWidth
        boolean eventFired = width > parentWidth;
        // An item wider than its parent is clamped to the parent width; 0x80000 records this and
        // availableSpace keeps the full width for scrolling.
        if ( eventFired )
        {
            // Save pre-truncation width in availableSpace, truncate to parent width
            availableSpace = width;
            width = parentWidth;
            // Reset scrolling
            Game.scrollPosition = 0;
        }
        setFlags( 0x80000, eventFired );

        // Sets the 0x80 bit that updateVisibility reads and rewrites.
        setFlags( 0x80, true );

        // Re-apply the current selection for scrolling containers
        if ( kind == 114 && hasFlags( 0x900000 ) )
        {
            // Recomputes the scroll target from the new child widths, jumping there without
            // animation.
            if ( selectedIndex >= 0 )
            { selectChild( selectedIndex, false ); }
        }
    }

    // =====================================================================
    // Selection (for container children)
    // =====================================================================

    /**
     * Selects a child by index from the container.
     */
    private void selectChild( int index, boolean fromUser )
    {
        LayoutItem[] children = (LayoutItem[]) payload;
        // Focus moves off the old child before the new one gets it; index must refer to a non-null
        // child.
        if ( selectedIndex >= 0 )
        {
            children[selectedIndex].setFocused( false );
        }
        children[index].setFocused( true );
        selectedIndex = index;

        // If container scrolls, update horizontal scroll/animation state
        if ( hasFlags( 0x800000 ) )
        {

            // Compute horizontal scroll offset: negative sum of widths up to position fromX
            int totalWidth = 0;
            // The target offset is minus the widths of all earlier children: widths 30, 40, 50 and
            // index 2 give -70.
            int fromX = selectedIndex;
            LayoutItem[] item2 = (LayoutItem[]) payload;
            for ( int i = 0; i < fromX; i++ )
            {
                if ( item2[i] != null ) totalWidth += item2[i].width;
            }
            // scrollOffsets holds current offset, target, animation start and progress (256 down
            // to 0).
            scrollOffsets[1] = -totalWidth;   // target scroll position
            if ( hasFlags( 0x100 ) ) 
            {
                // center alignment
                int usableWidth = hasFlags( 0x80000 ) ? width : availableSpace;
                // Centering uses the clamped width when truncated, else the full width: usable 100
                // and a 50-wide child turn -70 into -45.
                scrollOffsets[1] += ( usableWidth - children[selectedIndex].width ) >> 1;
            }

            // Animate when selected by the user, otherwise jump
            if ( fromUser )
            {
                // Progress 256 means fully at the start; update counts it down towards the target.
                scrollOffsets[2] = scrollOffsets[0];   // animation start = current
                scrollOffsets[3] = 256;                 // animation progress starts full
            }
            else
            {
                scrollOffsets[0] = scrollOffsets[1];   // instant: both set to target
                scrollOffsets[3] = 0;                   // no animation
            }
        }
    }

    /**
     * Propagates selection focus state through the item hierarchy.
     * 
     * Sets the focus flag on this item and follows the selected child of each
     * container down to the leaf.
     */
    final void setFocused( boolean focused )
    {
        // Only the chain of selected children gets the focus bit, which update uses for input and
        // paint for the arrow.
        LayoutItem item = this;
        while ( true )
        {
            // Set focus flag (bit 18) on current item
            item.setFlags( 0x40000, focused );
            // Recurse into selected child if this is a container
            if ( item.kind != 114 || item.selectedIndex < 0 )
            { break; }
            item = ( (LayoutItem[]) item.payload )[item.selectedIndex];
        }
    }

    // =====================================================================
    // Indicator
    // =====================================================================

    /**
     * Paints the selection indicator arrow.
     */
    private static void paintIndicator( Graphics g, int contentWidth, int contentHeight, int totalHeight, int textHeight, boolean scrollable, boolean centered )
    {
        // For centered content the arrow moves left by half of the third size argument.
        int effectiveWidth = centered ? contentWidth + ( -( totalHeight >> 1 ) ) : contentWidth;
        // Centers the arrow vertically within the given text height.
        int effectiveHeight = contentHeight + ( ( textHeight - Game.arrowSprite.rect[3] ) >> 1 );
        Game.arrowSprite.drawFrame( g, effectiveWidth - Game.arrowOffset - Game.arrowSprite.rect[2], effectiveHeight, 1, scrollable ? (byte) 0 : (byte) 2 );
    }

    // =====================================================================
    // Update (animation / input handling)
    // =====================================================================

    /**
     * Updates the layout.
     */
    final void update( ActionHandler dialogHandler )
    {
        // Animate horizontal scroll if in container scroll mode and animation active
        if ( scrollOffsets != null && scrollOffsets[3] > 0 )
        {
            // Count animation progress down by 32 per tick, clamped at 0
            scrollOffsets[3] -= 32;        // slide in speed
            // At 32 per tick a full slide takes 8 ticks.
            if ( scrollOffsets[3] < 0 )
            {
                scrollOffsets[3] = 0;
            }


            // Convert animation progress to interpolation weight via easing curve
            int blend;
            if ( scrollOffsets[3] == 256 )
            { blend = 256; }
            else
            { blend = UiBase.ease( scrollOffsets[3] ); }
            if ( blend == 0 )
            {
                scrollOffsets[3] = 0;
            }


            // Blend from the animation start (idx=2) towards the target (idx=1)
            if ( scrollOffsets[0] != scrollOffsets[1] )
            {
                // 8-bit fixed-point blend: 256 gives the start, 0 the target; start 0, target -70,
                // blend 128 give -35.
                scrollOffsets[0] = ( scrollOffsets[2] * blend + scrollOffsets[1] * ( 256 - blend ) ) >> 8;
            }
        }

        if ( kind == 114 )
        {
            // Container — recurse into all children
            LayoutItem[] children = (LayoutItem[]) payload;
            for ( int i = 0; i < children.length; i++ )
            {
                if ( children[i] != null )
                {
                    // Every non-null child updates and handles its own input when it carries the
                    // focus bit.
                    children[i].update( dialogHandler );
                }
            }
        }
        else if ( kind == 98 )
        {
            // Nested UiBase
            UiBase ui = (UiBase) payload;
            ui.update();
        }
        else if ( kind == 34 )
        {
            // TextFont style item — animate
            ((TextFont) payload).update();
        }
        else if ( kind == 51 )
        {
            // Text item — if the id has a TextFont instance, animate it
            if ( TextFont.hasInstance( imageId ) )
            { TextFont.getInstance( imageId ).update(); }
        }

        // Skip input handling when the handler has flag 64 set
        if ( dialogHandler.hasFlags( 64 ) )
        {
            return;
        }

        // Get pressed keys
        int keyCode = Game.getKeys();

        // Handle input only while focused (flag 18)
        if ( hasFlags( 0x40000 ) )
        {
            // Keys are only handled on the focused chain.
            if ( keyCode != 0 )
            {
                if ( ( keyCode & 0x2000300 ) != 0 )
                {
                    if ( kind == 131 )
                    {
                        // Enters the waiting state and clears input so the same press is not taken
                        // as the entered value.
                        setFlags( 0x10000, true );
                        Game.clearInput();
                    }
                    else if ( leftAction != -1 && dialogHandler != null)
                    {
                        dialogHandler.onAction( this, leftAction );
                    }
                }
                else if ( ( keyCode & 0x400 ) != 0 )
                {
                    if ( rightAction != -1 && dialogHandler != null )
                    {
                        dialogHandler.onAction( this, rightAction );
                    }
                }
                // Left/right navigation
                else if ( ( keyCode & 0x5000024 ) != 0 )
                {
                    // true steps a row container towards lower child indexes.
                    boolean direction = ( keyCode & 0x1000004 ) != 0;

                    if ( kind == 19 )
                    {
                        // Text choice: cycle the selected option
                        selectedIndex = LevelManager.cycleOption( (int[]) payload, selectedIndex, direction );
                        // Auto-apply option if flag 24 set
                        if ( hasFlags( 0x1000000 ) )
                        {
                            // Items with 0x1000000 write the new choice to their slot at once.
                            LevelManager.applyOption( slot, selectedIndex, 0, false, true );
                        }
                    }
                    else if ( kind == 114 && hasFlags( 0x100000 ) )
                    {
                        // Container: navigate between selectable children
                        LayoutItem[] children = (LayoutItem[]) payload;
                        for ( int next = selectedIndex; ; )
                        {
                            // Move in the requested direction with wrap-around
                            if ( direction )
                            {
                                // The loop ends once it wraps back to selectedIndex, so
                                // selectedIndex has to be a valid child index.
                                next--;
                                if ( next < 0 )
                                {
                                    next = children.length - 1;
                                }
                            }
                            else
                            {
                                next++;
                                if (next >= children.length)
                                {
                                    next = 0;
                                }
                            }

                            // Stop when we reach the current item or find a selectable child
                            if ( next == selectedIndex || children[next] != null && children[next].hasFlags( 0x20000 ) )
                            {
                                // Move to new item if different
                                if ( next != selectedIndex )
                                {
                                    selectChild( next, true );
                                }
                                return;
                            }
                        }
                    }
                }
            }
            else if ( hasFlags( 0x10000 ) && Game.pressedKey != 0 )
            {
                // Waiting for input: check whether the pressed value is one of the options
                int[] menuItemData = (int[]) LevelManager.itemOptions[slot];
                // Looks up the options by slot in LevelManager, not through the payload.
                if ( LevelManager.containsOption( menuItemData, Game.pressedKey ) )
                {
                    // The pressed value itself becomes the selection, not its position in the
                    // options.
                    selectedIndex = Game.pressedKey;
                    LevelManager.applyOption( slot, Game.pressedKey, 0, false, true );
                }
                else if ( ( Game.getKeyMask( Game.pressedKey ) & 0x400 ) == 0 )
                {
                    // Not an option and not a cancel key: keep waiting
                    Game.clearInput();
                    return;
                }
                // Reached on an accepted value or a cancel key; both end the waiting state.
                setFlags( 0x10000, false);
            }
        }
    }

    // =====================================================================
    // Rendering
    // =====================================================================

    /**
     * Paints the menu item at the specified coordinates. 
     */
    final void paint( Graphics g, int top, int left )
    {
        paint( g, top, left, null );
    }

    final void paint( Graphics g, int top, int left, ActionHandler handler )
    {
        // Flag 14: center horizontally by subtracting half width
        boolean centered = hasFlags( 0x4000 );
        // top is the horizontal coordinate and left the vertical one, matching how containers pass
        // childX and childY.
        if ( centered )
        {
            top -= width>> 1;
        }

        // Apply margins
        left += marginTop;
        // The vertical coordinate takes the top margin and the horizontal one the left margin.
        top += marginLeft;
        int contentHeight = height - marginTop - marginBottom;
        int contentWidth = width - marginLeft - marginRight;

        // Quote-border: draw quote glyphs on both sides, adjust x and content width
        if ( hasFlags( 0x2000000 ) )
        {
            int quoteImg = TextFont.charIndex( (char) 34, 0 );
            int quoteW = TextFont.glyphWidth( quoteImg, 0 );
            TextFont.drawGlyph( g, quoteImg, 0, top, left );
            // The second quote sits at the right edge of the content; content then shrinks by both
            // quotes.
            TextFont.drawGlyph( g, quoteImg, 0, top + contentWidth - quoteW, left );
            contentWidth -= quoteW << 1;
            top += quoteW;
        }

        // Flag 18: focused — draw indicator arrow
        boolean editMode = hasFlags( 0x40000 );
        // When dialog handler has flag 6, suppress editing mode
        if ( handler != null && handler.hasFlags( 0x40 ) )
        {
            // Handler flag 0x40 suppresses the arrow; update skips input for the same bit.
            editMode = false;
        }

        if ( kind == 114 )
        {
            // Container — paint all children
            LayoutItem[] children = (LayoutItem[]) payload;
            boolean isHorizontal = hasFlags( 0x100000 );
            if ( isHorizontal )
            {
                // Horizontal layout — apply scroll offset if active (flag 23)
                if ( hasFlags( 0x0800000 ) )
                {
                    // Shifts the whole row by the current scroll offset.
                    top += scrollOffsets[0];
                }
            }

            int childY = left;
            int childX = top;
            for ( int i = 0; i < children.length; i++ )
            {
                if ( children[i] != null )
                {
                    int childWidth = children[i].width;
                    int childHeight = children[i].height;
                    // Compute alignment offset for this child
                    int alignOffset;
                    if ( isHorizontal )
                    {
                        if ( children[i].hasFlags( 0x800 ) )
                        {
                            // A child's own 0x800 centers it vertically in the row; otherwise the
                            // container's 0x1000 aligns it to the bottom.
                            alignOffset = ( contentHeight - childHeight ) >> 1;           // vertical center if alignment flag 11
                        }
                        else if ( hasFlags( 0x1000 ) )
                        {
                            alignOffset = contentHeight - childHeight ;             // vertical end if flag 12
                        }
                        else
                        {
                            alignOffset = 0;
                        }
                        children[i].paint( g, childX, childY + alignOffset, handler );
                        childX += childWidth;
                    }
                    else
                    {
                        if ( children[i].hasFlags( 0x4000 ) )
                        {
                            // A centered child gets the content midpoint because its own paint
                            // subtracts half its width: content 100 puts x at +50.
                            alignOffset = contentWidth >> 1;              // horizontal center if alignment flag 14
                        }
                        else if ( hasFlags( 0x2000 ) )
                        {
                            alignOffset = contentWidth - childWidth;              // horizontal end if flag 13
                        }
                        else
                        {
                            alignOffset = 0;
                        }
                        children[i].paint( g, childX + alignOffset, childY, handler );
                        childY += childHeight;
                    }
                }
            }
        }
        else if ( kind == 19 || kind == 131 )
        {
            // Text choice / selectable text item
            int textRight = top + ( contentWidth >> 1 );
            // textRight is the content center; the label is drawn centered there and the option
            // text below it.
            TextFont.drawText( g, imageId, textRight, left, true );
            int textHeight = TextFont.textHeight( imageId );
            int textBottom = left + textHeight;

            // Kind 131 waiting for input: draw only the indicator
            if ( kind == 131 && hasFlags( 0x50000 ) )
            {
                // While waiting for input only the arrow is drawn, not the option text.
                paintIndicator( g, textRight, textBottom, 0, textHeight, true, true );
            }
            else
            {
                // Get text for current option
                TextFont font;
                // Items that apply at once show the value stored for their slot instead of the
                // option at selectedIndex.
                if ( hasFlags( 0x1000000 ) )
                {
                    font = LevelManager.getValueText( slot );
                }
                else
                {
                    int[] menuItemData = (int[]) payload;
                    font = LevelManager.getOptionText( menuItemData, selectedIndex, null );
                }
                if ( editMode )
                {
                    // Removes arrow space on both sides, then narrows to the text so the arrow
                    // sits next to it.
                    contentWidth -= Game.arrowSprite.rect[2] << 1;
                    int textWidth = font.getWidth();
                    int textHeight2 = font.getHeight();

                    if ( textWidth < contentWidth )
                    {
                        contentWidth = textWidth;
                    }

                    boolean editModeActive = kind == 131;
                    paintIndicator( g, textRight, textBottom, contentWidth, textHeight2, editModeActive, true );
                }
                font.draw( g, textRight, textBottom, true, contentWidth );
            }
        }
        else
        {
            // Other kinds: flags 17 & 18 reserve room for the indicator
            boolean rightAligned = hasAnyFlags( 0x60000 );
            if ( centered )
            {
                // Centered kinds get the center x here and each subtracts half of its own width.
                top += contentWidth >> 1;
            }
            else if ( rightAligned )
            {
                top += Game.arrowSprite.rect[2];
            }

            // Edit mode: shrink content for indicator space
            if (editMode)
            {
                contentWidth -= Game.arrowSprite.rect[2] << 1;
            }

            if ( kind == 147 )
            {
                // Single glyph
                int stringWidth = TextFont.glyphWidth( imageId, 0 );
                if ( editMode && stringWidth < contentWidth )
                {
                    contentWidth = stringWidth;
                }
                if ( centered )
                {
                    top -= stringWidth >> 1;
                }
                TextFont.drawGlyph( g, imageId, 0, top, left );
            }
            else if ( kind == 51 )
            {
                // Text item
                if ( editMode )
                {
                    int imgWidth = TextFont.textWidth( imageId );
                    if ( imgWidth < contentWidth )
                    { contentWidth = imgWidth; }
                }
                else
                {
                    contentWidth += marginRight;
                }
                TextFont.drawText( g, imageId, top, left, centered );
            }
            else if ( kind == 211 )
            {
                // Panel shape
                UiBase.drawPanel( g, top, left + yOffset, shapeX, shapeY, strokeWidth, strokeHeight, cornerRadius, borderStyle, fillColor, borderColor, shadowColor, fillFlag, edgeFlag, accentColor, lineWidth );
            }
            else if ( kind == 34 )
            {
                // Custom TextFont rendering
                TextFont font = (TextFont) payload;
                if ( editMode )
                {
                    int fontWidth = font.getWidth();
                    if ( fontWidth < contentWidth )
                    { contentWidth = fontWidth; }
                }
                else
                {
                    contentWidth += marginRight;
                }
                font.draw( g, top, left, centered, contentWidth);
            }
            else if ( kind == 98 )
            {
                // UiBase delegate rendering
                UiBase ui = (UiBase) payload;
                if ( centered )
                    ui.paint( g, top - (ui.getWidth() >> 1), left );
                else
                    ui.paint( g, top, left );
            }
            else if ( kind == 179 )
            {
                // Sprite rendering
                Sprite sprite = (Sprite) payload;
                // selectedIndex selects the sprite frame.
                if ( centered )
                    sprite.drawFrame( g, top - ( sprite.rect[2] >> 1 ), left, selectedIndex, (byte)0 );
                else
                    sprite.drawFrame( g, top, left, selectedIndex, (byte)0 );
            }
            else if ( kind == 163 )
            {
                // Pulsing item rendering
                int pulsePhase = imageId;                                 // shape selector; 0-3 use the wide form
                int maxSize = ( selectedIndex >>> 16 ) & 0xFF;            // maximum pulse offset
                int phaseCounter = ( selectedIndex >>> 24 ) & 0x7F;       // counts up to maxSize, then back down to zero
                int countingDown = ( selectedIndex >>> 31 ) & 1;          // non-zero while counting down
                int currentSize = selectedIndex & 0xFFFF;                 // size passed to the renderer
                int displayOffset = top;


                // Update animation state
                if ( countingDown == 0 )
                {
                    // The counter advances once per paint call, not per update: maximum 4 gives
                    // 1,2,3,4,3,2,1,0,1 and so on.
                    phaseCounter++;
                    if ( phaseCounter >= maxSize )
                    {
                        countingDown = 1;
                    } 
                }
                else 
                {
                    phaseCounter--;
                    if ( phaseCounter <= 0 )
                    {
                        countingDown = 0; 
                    }
                }

                // Repack the selection data
                selectedIndex = selectedIndex & 0xFFFFFF;
                // Keeps bits 0-23 and stores the counter in bits 24-30 and the direction in bit
                // 31.
                selectedIndex |= ( phaseCounter << 24 ) | ( countingDown << 31 );

                int widthSum;
                if ( pulsePhase == 0 || pulsePhase == 1 || pulsePhase == 3 || pulsePhase == 2 )
                {
                    widthSum = currentSize + maxSize;
                    // The wide form moves the pointer by the counter, making it slide back and
                    // forth.
                    displayOffset = top + phaseCounter;
                }
                else
                {
                    widthSum = ( currentSize << 1 ) - 1;
                }

                g.setColor( highlightColor() );
                UiBase.drawPointer( g, pulsePhase, centered ? displayOffset - ( widthSum >> 1 ) : displayOffset, left, currentSize );
            }

            // Paint the indicator if edit mode is on
            if ( editMode )
            {
                paintIndicator( g, top, left, contentWidth, contentHeight, !hasFlags(0x400000), centered );
            }
        }
    }

    // =====================================================================
    // Visibility update
    // =====================================================================

    /**
     * Updates the state of visible item.
     */
    final void updateVisibility( int code, int focusIdx, int role )
    {
        // Default visibility = inverse of flag 0x80
        boolean visible = !hasFlags( 0x80 );

        if ( kind == 114 )
        {
            // Container — propagate visibility to children
            LayoutItem[] children = (LayoutItem[]) payload;
            for ( int i = 0; i < children.length; i++ )
            {
                if ( children[i] != null )
                {
                    children[i].updateVisibility( code, focusIdx, 0 );
                    // A container counts as visible when any child has the 0x80 bit cleared.
                    visible |= !children[i].hasFlags( 0x80 );
                }
            }
        }

        // && binds tighter than ||, so kind 211 is made visible for every code.
        if ( code == 5 && ( kind == 19 || kind == 131 || kind == 51) || kind == 211 )
        {
            // Code 5 affects all text items; panels always update
            visible = true;
        }
        else if ( code == slot && ( kind == 19 || kind == 131 ) )
        {
            // Take the new value for this item's slot
            selectedIndex = focusIdx;
            // For kind 19 the new selection is taken without forcing the bit.
            if ( kind == 131 )
            {
                visible = true;
            }
        }

        // Update visibility bit
        setFlags( 0x80, visible );

        // Children are updated with role 0; only the outer call passes the caller's role.
        Game.invalidate( role );
    }
}
