// Burst of debris or sparks at a track position, spawned by Car on hits; it lives a few ticks and then leaves the actor list.
import javax.microedition.lcdui.Graphics;

final class Particle extends TrackObject
{
    private static final int MAX_PIECES = 16;
    // Piece offsets from the burst point and their speeds per tick, in 1/1024 units
    private final int[] pieceX = new int[MAX_PIECES];
    private final int[] pieceY = new int[MAX_PIECES];
    private final int[] pieceVX = new int[MAX_PIECES];
    private final int[] pieceVY = new int[MAX_PIECES];
    private final int[] pieceColor = new int[MAX_PIECES];
    private int pieceCount;
    private int burstKind;
    private int speed;
    private int life;

    /**
     * kind: 0 car against car, 1 sparks from a tunnel wall, 2 a hit marker, 3 a hit edge marker
     * (pieces thrown wider). strength 0..1024 sets the number of pieces, their spread and life. speed is
     * added to trackPos every tick, so the burst travels with the cars. Nothing happens when the
     * particle pool or the actor list is full.
     */
    static void spawn(int kind, int strength, int colorA, int colorB, int x, int y, int z, int speed)
    {
        int slot;

        if ((slot = RaceGame.spawn(9, x, y, z, 0)) >= 0)
        {
            RaceGame.particlePool[slot].start(kind, strength, colorA, colorB, speed);
        }
    }

    /**
     * Not solid. It stays expired, so it is removed once the camera passes it.
     */
    public void initPosition(int x, int y, int z)
    {
        super.initPosition(x, y, z);
        solid = false;
        life = 0;
    }

    private void start(int kind, int strength, int colorA, int colorB, int speed)
    {
        strength = MathUtil.clamp(strength, 0, 1024);
        burstKind = kind;
        this.speed = speed;

        if (kind == 1)
        {
            life = 6;
            pieceCount = 3;
        }
        else
        {
            life = 10 + (strength >> 7);
            pieceCount = 6 + MathUtil.mul(MAX_PIECES - 6, strength);
        }

        int spread = 1024 + (strength << 2);

        for (int piece = 0; piece < pieceCount; piece++)
        {
            pieceX[piece] = 0;
            pieceY[piece] = 0;
            pieceVX[piece] = MathUtil.randomRange(-spread, spread);
            pieceVY[piece] = 1024 + MathUtil.random(spread);

            if (kind == 3)
            {
                pieceVX[piece] <<= 1;
            }

            // Car hits mix both colors evenly, sparks are mostly the wall's color and barrier
            // debris mostly the barrier's (colorB).
            boolean first = kind == 0 ? (piece & 1) == 0 : kind == 1 ? piece == 0 : (piece & 3) == 0;
            pieceColor[piece] = first ? colorA : colorB;
        }
    }

    /**
     * Pieces fly out, fall at 512 per tick and stop on the ground. When life runs out, trackPos 0
     * puts the particle behind the camera, so updateSpawns removes it.
     */
    public void updateFrame()
    {
        super.updateFrame();

        if (life > 0)
        {
            trackPos += speed;

            for (int piece = 0; piece < pieceCount; piece++)
            {
                pieceX[piece] += pieceVX[piece];
                pieceY[piece] += pieceVY[piece];
                pieceVY[piece] -= 512;

                if (pieceY[piece] < 0)
                {
                    pieceY[piece] = 0;
                    pieceVX[piece] /= 2;
                    pieceVY[piece] = 0;
                }
            }

            if (--life == 0)
            {
                trackPos = 0;
            }
        }
    }

    /**
     * Pieces are 1 to 3 pixel squares scaled by distance; sparks are short lines along their
     * motion.
     */
    public void paintOverlay(Graphics graphics)
    {
        if (!onTrack || life <= 0)
        {
            return;
        }

        drawBody(graphics);
        int size = MathUtil.clamp(1 + (scale >> 10), 1, 3);

        for (int piece = 0; piece < pieceCount; piece++)
        {
            int x = screenX + (MathUtil.mul(pieceX[piece], scale) >> 10);
            int y = screenY - (MathUtil.mul(pieceY[piece], scale) >> 10);
            graphics.setColor(pieceColor[piece]);

            if (burstKind == 1)
            {
                graphics.drawLine(x, y, x - (MathUtil.mul(pieceVX[piece], scale) >> 10), y + (MathUtil.mul(pieceVY[piece], scale) >> 10));
            }
            else
            {
                graphics.fillRect(x - (size >> 1), y - size, size, size);
            }
        }

        GameScreen.popClip(graphics, true);
    }
}
