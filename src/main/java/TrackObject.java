import javax.microedition.lcdui.Graphics;

/**
 * Base class for objects placed along the {@link RaceGame} track. Holds a
 * world position ({@link #startX}, {@link #startY}, {@link #trackPos}) and
 * the projected screen position ({@link #screenX}, {@link #screenY},
 * {@link #screenBaseY}). Subclasses draw themselves in
 * {@link #paintBack} / {@link #paintOverlay}; this class does the
 * projection and the clip setup for scenery.
 */
public class TrackObject {
	/** Spawn type set through {@link #setType}. */
	public int type;
	
	/** Width scale, 16384 after {@link #initPosition}. */
	public int sizeW;
	
	/** Height scale, 16384 after {@link #initPosition}. */
	public int sizeH;
	
	public boolean solid;
	
	public boolean active;

	/** True once {@link #initPosition} has been called. */
	protected boolean ready;

	/** True when the object lies within the visible distance.
	 *  Set during {@link #updateScreen}. */
	protected boolean onTrack;

	protected boolean expired;

	protected boolean enabled;

	/** World X position. */
	public int startX;
	
	/** World Y position. */
	public int startY;
	
	/** World position along the track. */
	public int trackPos;

	/** Projected screen X position. */
	public int screenX;
	/** Projected screen Y position. */
	public int screenY;
	/** Projected screen Y of the ground line. */
	public int screenBaseY;

	protected int velocityX;
	
	protected int forwardSpeed;

	/** Perspective scale set by {@link #updateScreen}. */
	protected int scale;

	/** Distance ahead of the camera of this object's screen row, looked up by {@link #updateScreen}. */
	protected int rowDistance;

	private int cachedLimit;

	/** Value of {@link GameScreen#frameCount} when {@link #cachedLimit} was computed. */
	private int cachedKey = -1;

	protected SpriteSheet markerRef;

	/** Tile kind from {@link RaceGame#stripAt}. */
	protected int kind;

	/** Tile frame from {@link RaceGame#stripAt}. */
	protected int frame;

	protected int yStep;

	public TrackObject() {
		ready = false;
	}

	public int getColor() {
		return 0;
	}

	// =====================================================================
	// Initialisation
	// =====================================================================

	/** Sets the world position and resets the state flags. */
	public void initPosition(int startX, int startY, int trackPos) {
		this.startX = startX;
		this.startY = startY;
		this.trackPos = trackPos;

		velocityX = 0;
		forwardSpeed = 0;
		yStep = 0;
		expired = true;
		enabled = true;
		solid = true;
		active = true;
		sizeW = 16384;
		sizeH = 16384;
		ready = true;
	}

	// =====================================================================
	// Per-frame update
	// =====================================================================

	/** Refresh the cached tile kind/frame from
	 *  {@link RaceGame#stripAt} for the current
	 *  {@link #trackPos}. */
	public void updateFrame() {
		int[] tileInfo = RaceGame.stripAt(trackPos);

		kind = tileInfo[0];
		frame = tileInfo[1];

	}

	public boolean collidesWith(TrackObject other) {
		return false;
	}

	// =====================================================================
	// Perspective projection
	// =====================================================================

	/**
	 * Project this object's world position to screen coordinates.
	 *
	 * <p>Sets: {@link #onTrack}, {@link #scale},
	 * {@link #rowDistance}, {@link #screenX}, {@link #screenY},
	 * {@link #screenBaseY}.
	 *
	 * @param bJustCrossed when false, the curve correction is
	 *        applied to the horizontal position
	 */
	public void updateScreen(boolean bJustCrossed) {
		int distance;

		// The distance ahead of the camera is a divisor below, so 0 becomes 1.
		if ((distance = trackPos - RaceGame.cameraZ) == 0) {
			distance = 1;
		}
		// Only distances from 43008 to 1228800 count as on the track.
		onTrack = distance >= 43008 && distance <= 1228800;

		screenX = GameScreen.centerX;
		// The ground line sits 80 pixels above the bottom of the screen, the same 80 that
		// getClipTop uses.
		screenY = GameScreen.height - 80;

		// scale briefly holds distance / 128 for the tilt term and is replaced by the perspective
		// scale below.
		scale = distance / 128;
		int edge = RaceGame.roadY(trackPos) - RaceGame.roadHeight
				- (MathUtil.mul(scale, RaceGame.roadSlope) << 5);
		int horizon;
		int projY = MathUtil.div(((horizon = 22528 + (distance - 5120) / 20 - edge) - startY) * 128, distance);
		int projBase = MathUtil.div(horizon * 128, distance);
		scale = MathUtil.div(131072, distance);
		// Projected values carry 10 fraction bits; >> 10 gives pixels.
		int row = projY >> 10;
		// Only rows 0 to 99 index rowDistances; any other row gets rowDistance 0.
		rowDistance = row >= 0 && row < 100 ? RaceGame.rowDistances[row] : 0;
		int partnerOffset = RaceGame.roadX(trackPos) - RaceGame.roadCenterX;
		// The curve correction applies only when bJustCrossed is false.
		if (!bJustCrossed) {
			partnerOffset -= MathUtil.mul(distance - RaceGame.playerRowDistance, RaceGame.roadCurve) / 32;
		}
		int shift = MathUtil.mul(RaceGame.cameraX + partnerOffset - startX, scale);

		screenBaseY = screenY + (projBase >> 10);
		screenX -= shift >> 10;
		screenY += projY >> 10;
		// The extra pixel matches the + 1 in getClipTop.
		screenY++;
	}

	/**
	 * Returns the lower clip edge for scenery at this object's distance,
	 * computed once per frame from the road height table.
	 *
	 * @return Y coordinate of the clip bottom
	 */
	protected final int getClipTop() {
		// Computed once per frameCount value; cachedKey starts at -1 so the first call always
		// computes.
		if (GameScreen.frameCount > cachedKey) {
			int occ = trackPos - RaceGame.cameraZ;
			cachedLimit = 80;
			// Lowest height among the slices the object has passed, starting from 80; e.g. a
			// lowest height of 20 gives height - 59, and 80 gives height + 1.
			for (int i = 0; i < RaceGame.columnCount; i++) {
				if (occ < RaceGame.columnSlices[i])
					break;
				int a = RaceGame.columnHeights[i];
				if (a < cachedLimit) {
					cachedLimit = a;
				}
			}
			cachedLimit = GameScreen.height - 80 + cachedLimit + 1;
			cachedKey = GameScreen.frameCount;
		}
		return cachedLimit;
	}

	/**
	 * Set the clip region before drawing a scenery sprite; tiles of kind 2
	 * narrow it once the object is past the given track positions.
	 */
	protected final void drawBody(Graphics g) {
		int clipLeft = GameScreen.areaX;
		int clipRight = GameScreen.areaRight;

		// Tiles of kind 2 narrow the left and right clip once the object is past the given
		// positions.
		if (kind == 2) {
			if (trackPos > RaceGame.tunnelLeftZ) {
				clipLeft = RaceGame.tunnelLeft;
			}
			if (trackPos > RaceGame.tunnelRightZ) {
				clipRight = RaceGame.tunnelRight;
			}
		}
		// The clip runs from the top of the screen to the ground clip of this distance.
		GameScreen.pushClipAndSet(g, clipLeft, 0, clipRight - clipLeft, getClipTop());
	}

	// =====================================================================
	// Layered drawing hooks
	// =====================================================================

	/** Hook for background drawing. */
	public void paintBack(Graphics g) {
	}

	/** Hook for overlay drawing. */
	public void paintOverlay(Graphics g) {
	}

	// =====================================================================
	// Accessors
	// =====================================================================

	public void setType(int type) {
		this.type = type;
	}
}
