// The endurance mini game (title 101): drink more than the computer before time runs out, without overdoing it.
import javax.microedition.lcdui.Graphics;

public final class ThirdMiniGame {

    private static int state = 0;
    private static final int STATE_PLAY = 0;
    private static final int STATE_LOST = 1;   // time is up and the human drank less; 65652 follows
    private static final int STATE_END = 2;    // chooseOption follows on the next tick
    private static final int STATE_DONE = 3;

    // Gauge scale 0..MAX. Drinking above MARK risks overdoing it, with a chance that grows with the excess.
    private static final int MAX = 1000;
    private static final int MARK = 600;
    private static final int STEP = 150;
    private static final int TOTAL_TIME = 400;   // ticks, 20 s at 50 ms

    private static final int fallRate[] = {5, 7, 9};                   // gauge recovery per tick, by rating
    private static final int[][] cpuDelay = { {30,24,20},{24,20,16},{20,16,12} };  // [difficulty][rating]
    private static final int boldness[] = {10, 20, 35};                // % a CPU that is behind drinks above MARK

    private static int gauge[];
    private static int count[];
    private static int fall[];
    private static int timeLeft;
    private static int cpuThinkDelay;
    private static int cpuWait;
    private static int overdone = -1;
    private static int winner;

    private static int gaugeX[] = new int[2];
    private static int gaugeY, gaugeWidth, gaugeHeight;

    private static void drink(int side) {
        if (gauge[side] > MARK) {
            if (MathUtil.randomRange(1, MAX - MARK) <= gauge[side] - MARK) {
                overdone = side;
                winner = 1 - side;
                state = STATE_END;
                if (side == 0) {
                    GameScreen2.startMenuAnimation(65653);
                }
                return;
            }
            if (side == 0) {
                GameScreen2.showHint(65654, 2000);
            }
        }
        gauge[side] = Math.min(MAX, gauge[side] + STEP);
        count[side]++;
    }

    static void play() {
        switch (state) {
            case STATE_LOST:
                GameScreen2.startMenuAnimation(65652);
                state = STATE_END;
                return;
            case STATE_END:
                // Runs once the game's own overlay has been dismissed.
                state = STATE_DONE;
                GameScreen2.chooseOption(winner);
                return;
            case STATE_PLAY:
                break;
            default:
                return;
        }

        for (int side = 0; side < 2; side++) {
            gauge[side] = Math.max(0, gauge[side] - fall[side]);
        }

        if ((GameScreen.pressedKeys() & 0x2000100) != 0) {
            drink(0);
        }

        // Below the mark the CPU always drinks; above it only when behind, and bolder the further behind.
        if (state == STATE_PLAY && ++cpuWait > cpuThinkDelay) {
            cpuWait = MathUtil.randomRange(0, cpuThinkDelay / 2);
            int chance = 0;
            if (gauge[1] <= MARK) {
                chance = 100;
            } else if (count[1] <= count[0]) {
                chance = boldness[GameScreen2.difficulty] + 10 * (count[0] - count[1]);
            }
            if (MathUtil.randomRange(1, 100) <= chance) {
                drink(1);
            }
        }

        if (state == STATE_PLAY && --timeLeft <= 0) {
            timeLeft = 0;
            // A tie goes to side 1.
            winner = count[0] > count[1] ? 0 : 1;
            GameScreen2.startMenuAnimation(65651);
            state = winner == 1 ? STATE_LOST : STATE_END;
        }

        //update moods
        for (int side = 0; side < 2; side++) {
            if (count[side] > count[1-side]){
                GameScreen2.addMood(side, 1);
            } else if (count[side] < count[1-side]){
                GameScreen2.addMood(side, -1);
            }
        }
    }

    static void paint(Graphics g) {
        if (gauge == null) return;
        for (int side = 0; side < 2; side++) {
            // The human's gauge is blue, the CPU's orange; an overdone gauge gets a red frame.
            MathUtil.drawTextBar(g,
                    gaugeX[side],
                    gaugeY,
                    gaugeWidth,
                    gaugeHeight,
                    1,
                    1,
                    gauge[side],
                    MAX,
                    overdone == side ? 0xFF0000 : 0x555555,
                    0x0B0B0B,
                    side == 0 ? 0x024FBC : 0xF66E20,
                    false,
                    true,
                    side == 0 ? 0x099EF9 : 0xFFBA29,
                    1);
            int markY = gaugeY + gaugeHeight - gaugeHeight * MARK / MAX;
            g.setColor(0xFFFFFF);
            g.drawLine(gaugeX[side] - 3, markY, gaugeX[side] + gaugeWidth + 2, markY);
        }

        GameScreen2.drawTimeBoard(g, count[0], count[1]);

        int color = 0x555555;
        // The bar counts down the time left and turns white once it has run out.
        if (timeLeft <= 0) color = 0xFFFFFF;
        MathUtil.drawTextBar(g,
                GameScreen2.panelInnerX,
                GameScreen2.panelInnerY,
                GameScreen2.panelInnerWidth,
                GameScreen2.panelInnerHeight,
                1,
                1,
                timeLeft,
                TOTAL_TIME,
                color,
                0x0B0B0B,
                0x024FBC,
                false,
                true,
                0x099EF9,
                1);
    }

    static void start(int progress, int myRating, int opponentRating) {
        int areaHeight = GameScreen2.panelY - GameScreen2.topY;
        gaugeHeight = areaHeight * 80 / 100;
        gaugeWidth = Math.max(6, GameScreen2.areaWidth / 6);
        gaugeY = GameScreen2.topY + (areaHeight - gaugeHeight) / 2;
        gaugeX[0] = GameScreen2.leftX + GameScreen2.areaWidth / 4 - gaugeWidth / 2;
        gaugeX[1] = GameScreen2.leftX + GameScreen2.areaWidth * 3 / 4 - gaugeWidth / 2;

        gauge = new int[2];
        count = new int[2];
        fall = new int[] {fallRate[myRating], fallRate[opponentRating]};
        timeLeft = TOTAL_TIME;
        cpuThinkDelay = cpuDelay[GameScreen2.difficulty][opponentRating];
        cpuWait = 0;
        overdone = -1;
        winner = 1;
        state = STATE_PLAY;
    }

    static void release() {
        gauge = null;
        count = null;
        fall = null;
    }
}
