// Tunnel entrance (type 1) or exit (type 2). A live entrance keeps the tunnel ground color on and draws the portal and the dark above the road.
import javax.microedition.lcdui.Graphics;

final class Skid extends TrackObject
{
    /**
     * Tunnel length in 1/1024 units; the exit stands this far past the entrance.
     */
    private int length;
    /**
     * Exit only: its entrance, until the camera has passed the exit.
     */
    private Skid entrance;
    /**
     * Entrance only: its exit, once that is spawned.
     */
    private Skid exit;

    void setLength(int length)
    {
        this.length = length;
    }

    void link(Skid entrance)
    {
        this.entrance = entrance;
        entrance.exit = this;
    }

    /**
     * Not solid. The exit expires as usual once the camera has passed it; the entrance must stay
     * while the tunnel is ahead or around the camera, so it starts unexpired.
     */
    public void initPosition(int x, int y, int z)
    {
        super.initPosition(x, y, z);
        solid = false;

        if (type == 1)
        {
            entrance = null;
            exit = null;
            expired = false;
        }
    }

    /**
     * When the camera has passed the exit, the exit expires its entrance. The entrance also
     * expires itself at its tunnel end, for a tunnel whose exit could not be spawned.
     */
    public void updateScreen(boolean justCrossed)
    {
        super.updateScreen(justCrossed);
        int passed = RaceGame.cameraZ + 43008;

        if (entrance != null && trackPos <= passed)
        {
            entrance.expired = true;
            entrance = null;
        }

        if (type == 1 && trackPos + length <= passed)
        {
            expired = true;
        }
    }

    /**
     * The entrance darkens what lies above the road in the tunnel, before any object is drawn: the
     * opening of its portal while it is ahead, the whole view above the road while the camera is
     * inside. The exit's opening, once it is in view, is left out, so the daylight beyond it
     * shows.
     */
    public void paintBack(Graphics graphics)
    {
        int near = RaceGame.cameraZ + 43008;
        int horizon = GameScreen.height - 80 + RaceGame.topRow;
        int left = GameScreen.areaX;
        int right = GameScreen.areaRight;
        int top = GameScreen.areaY;

        if (type != 1)
        {
            return;
        }

        if (trackPos > near && onTrack)
        {
            int opening = MathUtil.mul(114688, scale) >> 10;
            left = screenX - opening;
            right = screenX + opening;
            top = screenY - (MathUtil.mul(81920, scale) >> 10);
        }
        else if (trackPos > near || trackPos + length <= near)
        {
            return;
        }

        graphics.setColor(MathUtil.mixColor(RaceGame.tunnelColor, 0x808080, 40));

        if (exit != null && exit.ready && exit.onTrack)
        {
            int opening = MathUtil.mul(114688, exit.scale) >> 10;
            int exitLeft = MathUtil.clamp(exit.screenX - opening, left, right);
            int exitRight = MathUtil.clamp(exit.screenX + opening, left, right);
            int exitTop = MathUtil.clamp(exit.screenY - (MathUtil.mul(81920, exit.scale) >> 10), top, horizon);
            graphics.fillRect(left, top, right - left, exitTop - top);
            graphics.fillRect(left, exitTop, exitLeft - left, horizon - exitTop);
            graphics.fillRect(exitRight, exitTop, right - exitRight, horizon - exitTop);
            return;
        }

        graphics.fillRect(left, top, right - left, horizon - top);
    }

    /**
     * The entrance, while ahead of the camera, draws the portal: a wall in a lighter tunnel color
     * around an opening as wide as the road (to the tunnel posts at 112 units) and 80 units high.
     */
    public void paintOverlay(Graphics graphics)
    {
        if (type != 1 || !onTrack)
        {
            return;
        }

        int outer = MathUtil.mul(147456, scale) >> 10;
        int opening = MathUtil.mul(114688, scale) >> 10;
        int top = screenY - (MathUtil.mul(81920, scale) >> 10);
        int roof = top - (MathUtil.mul(32768, scale) >> 10);
        GameScreen.pushClipAndSet(graphics, GameScreen.areaX, 0, GameScreen.areaRight - GameScreen.areaX, getClipTop());
        graphics.setColor(MathUtil.mixColor(RaceGame.tunnelColor, 0x808080, 64));
        graphics.fillRect(screenX - outer, roof, outer << 1, top - roof);
        graphics.fillRect(screenX - outer, top, outer - opening, screenY - top);
        graphics.fillRect(screenX + opening, top, outer - opening, screenY - top);
        GameScreen.popClip(graphics, true);
    }
}
