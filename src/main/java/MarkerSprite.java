// Track-side sprite from the world package: curve sign, scenery, tunnel post, start/finish or warning sign, edge marker, road object.
import javax.microedition.lcdui.Graphics;

final class MarkerSprite extends TrackObject
{
    /**
     * Sheets of the world package, ids 1 to 6 in slots 0 to 5; slot = spawn type - 3. Null until
     * loadResources.
     */
    private static SpriteSheet[] sprites;
    /**
     * World package from setArchive, held only until loadResources has taken its sheets.
     */
    private static Storage archive;
    /**
     * Edge marker sheet for the left [0] and the right [1] side (drawn mirrored); null when the
     * world has no edge markers, so none are placed.
     */
    static SpriteSheet[] sideSprites;
    /**
     * Per type 3 to 8: debris color, then the lateral and the speed factor (1/1024) for a car that
     * hits it. A factor of 0 marks a type that is not solid: scenery, tunnel posts and the signs
     * over the road.
     */
    private static final int[] TYPE_DATA = {
            0xFFCC00, -341, 717,
            0x3C8C3C, 0, 0,
            0x808080, 0, 0,
            0xF0F0F0, 0, 0,
            0xF0F0F0, -341, 819,
            0xFF7F00, 512, 870};

    /**
     * Multiplier (1/1024) for the lateral speed of a car that hits this object.
     */
    int lateralFactor;
    /**
     * Multiplier (1/1024) for the speed of a car that hits this object.
     */
    int speedFactor;
    private boolean rightSide;
    private int variant;
    private SpriteSheet sheet;
    private int frameNumber;

    /**
     * Takes the world sheets from the archive given to setArchive. A world that stays loaded keeps
     * its sheets.
     */
    static void loadResources(int progress)
    {
        if (archive != null)
        {
            sprites = new SpriteSheet[6];
            archive.copyInto(1, -1, sprites);
            archive = null;
            sideSprites = sprites[4] != null ? new SpriteSheet[] {sprites[4], sprites[4]} : null;
        }

        GameScreen.advanceProgress(progress);
    }

    static void unloadResources()
    {
        releaseWorld();
    }

    /**
     * A new world package; its sheets replace the old ones at the next loadResources.
     */
    static void setArchive(Storage worldArchive)
    {
        releaseWorld();
        archive = worldArchive;
    }

    static boolean hasScenery()
    {
        return sprites != null && sprites[1] != null;
    }

    static void releaseWorld()
    {
        archive = null;
        sprites = null;
        sideSprites = null;
    }

    /**
     * Type 3 only; for the other types the side follows the sign of x.
     */
    void setRightSide(boolean right)
    {
        rightSide = right;
    }

    /**
     * Type 6: 0 and 1 warning signs, 2 start, 3 finish; frame variant + 1.
     */
    void setVariant(int variant)
    {
        this.variant = variant;
    }

    /**
     * setType, setRightSide and setVariant come first. Solid markers are removed when hit, and all
     * expire once the camera has passed them.
     */
    public void initPosition(int x, int y, int z)
    {
        super.initPosition(x, y, z);
        int index = type - 3;
        sheet = sprites != null ? sprites[index] : null;

        if (type == 7)
        {
            sheet = sideSprites != null ? sideSprites[x > 0 ? 1 : 0] : null;
        }

        if (type != 3)
        {
            rightSide = x > 0;
        }

        frameNumber = 1;

        if (type == 4 && sheet != null)
        {
            frameNumber = 1 + MathUtil.random(MathUtil.min(4, sheet.extraData != null ? sheet.extraData.length : sheet.frameCount));
        }
        else if (type == 6)
        {
            frameNumber = variant + 1;
        }

        lateralFactor = TYPE_DATA[index * 3 + 1];
        speedFactor = TYPE_DATA[index * 3 + 2];
        solid = sheet != null && speedFactor != 0;
    }

    /**
     * A car can move past the front of a marker within one tick; the check then runs from the
     * marker's side, and reporting the hit lets checkCollisions hand it to the car.
     */
    public boolean collidesWith(TrackObject other)
    {
        return other.type == 0;
    }

    /**
     * Debris color.
     */
    public int getColor()
    {
        return TYPE_DATA[(type - 3) * 3];
    }

    /**
     * A sheet holds each variant at several sizes: extraData row variant - 1 lists its frames, and
     * property 0 holds the object's width in road units. The frame whose width is nearest to that
     * width at this distance (scale / 1024 pixels per unit) is drawn, bottom centre on the
     * ground point; curve signs, tunnel posts and edge markers on the right side are mirrored. A
     * sheet without sizes draws the variant's own frame.
     */
    public void paintOverlay(Graphics graphics)
    {
        if (!onTrack || sheet == null)
        {
            return;
        }

        int frame = frameNumber;

        if (sheet.extraData != null && frameNumber <= sheet.extraData.length)
        {
            byte[] sizes = sheet.extraData[frameNumber - 1];
            int wanted = ((int[]) sheet.getProperty(SpriteSheet.PROPERTY_INTS))[0] * scale >> 10;
            int best = Integer.MAX_VALUE;

            for (int size = 0; size < sizes.length; size++)
            {
                int miss = MathUtil.abs(sheet.getFrameRect(sizes[size])[2] - wanted);

                if (miss < best)
                {
                    best = miss;
                    frame = sizes[size];
                }
            }
        }

        short[] rect = sheet.getFrameRect(frame);
        int top = screenY - rect[3];

        if (top > getClipTop())
        {
            return;
        }

        drawBody(graphics);
        boolean mirror = rightSide && (type == 3 || type == 5 || type == 7);
        int left = screenX - (rect[2] >> 1) - rect[0];

        // A mirrored frame is placed from the right edge of the cell.
        if (mirror)
        {
            left = screenX - (rect[2] >> 1) - (sheet.frameRect[2] - rect[0] - rect[2]);
        }

        sheet.drawFrame(graphics, left, top - rect[1], mirror ? -frame : frame, (byte) 0);
        GameScreen.popClip(graphics, true);
    }
}
