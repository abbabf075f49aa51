/*
 * Projects a track object from world coordinates to the screen, relative to the camera state held
 * in TrackData, and fills the screen area above it. initPosition must run first: it sets the
 * position, full scale (16384), and the hit, body, moving and alive flags. project derives
 * screenX, screenY, projectedY and onScreen from the object's distance ahead of the camera.
 * updateSample stores the track segment values that drawSegment checks. drawSegment then fills
 * from the top down to the horizon limit, which getTopLimit caches per Game.frameCount.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Base class for elements on the game.
 */
public class GameObject
{
	public int		orderIndex;
	public int		scaleX;
	public int		scaleY;
	public boolean	moving;
	public boolean	alive;
	protected boolean	initialized;
	protected boolean	onScreen ;
	protected boolean	hitEnabled ;
	protected boolean	bodyEnabled ;
	public int		worldX;
	public int		worldY;
	public int		trackPosition;
	public int		screenX;
	public int		screenY;
	public int		projectedY;
	protected int		offset;
	protected int		flat;
	protected int		segment;
	protected int		curve;
	protected Sprite	sprite;
	protected int		sampleX;
	protected int		sampleY;
	protected int		spanCount ;
	private int cachedTop;
	/**
	 * Starting at -1 makes the first getTopLimit call recompute as long as Game.frameCount is not
	 * negative.
	 */
	private int cachedFrame = -1;

	public GameObject()
	{
		initialized = false;
	}

	/**
	 * Places the object at the given world position and resets its state.
	 */
	public void initPosition(int x, int y, int position)
	{
		worldX = x;
		worldY = y;
		trackPosition = position;
		offset = 0;
		flat = 0;
		spanCount  = 0;
		hitEnabled = true;
		bodyEnabled = true;
		moving = true;
		alive = true;
		scaleX = 16384;
		scaleY = 16384;
		initialized = true;
	}

	/**
	 * Reads the track sample values at the object's position.
	 */
	public void updateSample()
	{
		int[] sample = TrackData.segmentInfo(trackPosition);
		sampleX = sample[0];
		sampleY = sample[1];
	}

	public boolean collidesWith(GameObject other)
	{
		return false;
	}

	/**
	 * Projects the object's world position onto the screen.
	 * 
	 * @param skipCurve
	 *            when false, the track curvature offset is applied
	 */
	public void project(boolean skipCurve)
	{
		int distance = trackPosition - TrackData.cameraZ;
		// A zero distance is bumped to 1 so the divisions by distance below cannot divide by zero.
		if (distance == 0)
		{
			distance = 1;
		}
		
		// Visible only from 43008 (42 << 10) to 1228800 (1200 << 10) units ahead of the camera.
		onScreen  = distance >= 42 << 10 && distance <= 1200 << 10;
		screenX = Game.viewCenterX;
		screenY = Game.viewBottom - 80;
		// segment first holds distance / 128 for the pitch term, then is reused as the scale
		// factor; for example, a distance of 131072 gives 1.
		segment = distance / 128;
		int heightOffset = TrackData.heightAt(trackPosition) - TrackData.cameraHeight - (UiBase.mul(segment, TrackData.pitch) << 5);
		int baseY = 22528 + (distance - 5120) / 20 - heightOffset;
		int projTop  = UiBase.div((baseY - worldY) * 128, distance);
		int projBase = UiBase.div(baseY * 128, distance);
		segment = UiBase.div(131072, distance);
		int scaleIndex = projTop >> 10;
		// A scaleIndex outside 0..99 yields 0, which keeps the table lookup in range.
		curve = scaleIndex >= 0 && scaleIndex < 100 ? TrackData.scaleTable[scaleIndex] : 0;
		int lateral = TrackData.curveAt(trackPosition) - TrackData.cameraCurve;
		if (!skipCurve)
		{
			lateral -= UiBase.mul(distance - TrackData.curveStart, TrackData.curveRate) / 32;
		}
		
		int shift = UiBase.mul(TrackData.cameraX + lateral - worldX, segment);
		projectedY = screenY + (projBase >> 10);
		screenX -= shift >> 10;
		screenY += projTop >> 10;
		++screenY;
	}

	/**
	 * Returns the lowest horizon line in front of the object, cached per frame.
	 */
	protected final int getTopLimit()
	{
		// Recompute once per frame
		if (Game.frameCount > cachedFrame)
		{
			int distance = trackPosition - TrackData.cameraZ;
			cachedTop = 80;
			// Scans horizons in order and stops at the first one farther away than the object,
			// keeping the smallest height seen; with none passed, the result is viewBottom + 1.
			for (int i = 0; i < TrackData.horizonCount && distance >= TrackData.horizonDistances[i]; ++i)
			{
				int horizon ;
				if ((horizon  = TrackData.horizonHeights[i]) < cachedTop)
				{
					cachedTop  = horizon ;
				}
			}

			cachedTop = Game.viewBottom - 80 + cachedTop + 1;
			cachedFrame = Game.frameCount;
		}

		return cachedTop;
	}

	protected final void drawSegment(Graphics g)
	{
		int left = Game.clipLeft;
		int right = Game.clipRight;
		// When sampleX is 2, the fill is narrowed to the track limits once the object passes their
		// start positions.
		if (sampleX == 2)
		{
			if (trackPosition > TrackData.leftLimitStart)
			{
				left = TrackData.leftLimit;
			}
			
			if (trackPosition > TrackData.rightLimitStart)
			{
				right = TrackData.rightLimit;
			}
		}
		
		Game.fillArea(g, left, 0, right  - left, getTopLimit());
	}

	public void drawFront(Graphics g)
	{
	}

	public void drawBack(Graphics g)
	{
	}

	public void setOrderIndex(int index)
	{
		orderIndex = index;
	}

	public int getDepth()
	{
		return 0;
	}
}
