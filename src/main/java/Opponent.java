// Marker of a rival driver on the road, at the race position that RaceGame writes into trackPos every tick.
import javax.microedition.lcdui.Graphics;

final class Opponent extends TrackObject
{
    private int driver;

    /**
     * driver 0..4 picks the /racegui rival marker frame and the color of the drawn marker.
     */
    void setDriver(int driver)
    {
        this.driver = driver;
    }

    /**
     * Not solid, and never expired: it is spawned at z 0, behind the camera, and stays for the
     * whole race.
     */
    public void initPosition(int x, int y, int z)
    {
        super.initPosition(x, y, z);
        solid = false;
        expired = false;
    }

    /**
     * Draws frame driver + 1 of the /racegui rival markers, bottom centre on the ground point. A
     * package without them gets a triangle in the driver's color, pointing down at the road and
     * growing as it comes closer.
     */
    public void paintOverlay(Graphics graphics)
    {
        if (!onTrack)
        {
            return;
        }

        SpriteSheet markers = RaceGame.hudSprites != null ? RaceGame.hudSprites[5] : null;
        int height = markers != null ? markers.frameRect[3] : 2 * MathUtil.clamp(3 + (scale >> 9), 3, 8);

        if (screenY - height > getClipTop())
        {
            return;
        }

        drawBody(graphics);

        if (markers != null)
        {
            markers.drawFrame(graphics, screenX - (markers.frameRect[2] >> 1), screenY - height, driver + 1, (byte) 0);
        }
        else
        {
            int half = height >> 1;
            graphics.setColor(RaceGame.OPPONENT_COLORS[driver]);
            graphics.fillTriangle(screenX - half, screenY - height, screenX + half, screenY - height, screenX, screenY);
        }

        GameScreen.popClip(graphics, true);
    }
}
