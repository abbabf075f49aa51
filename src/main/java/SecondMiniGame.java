// The navigation mini game (title 100): arrow signs on a grid steer the two cars to their flags.
import javax.microedition.lcdui.Graphics;

public final class SecondMiniGame {

    private static int state = 0;
    private static final int STATE_PLAY = 0;
    private static final int STATE_END = 1;   // a side has reached two targets; chooseOption follows
    private static final int STATE_DONE = 2;

    private static final int COLS = 7;
    private static final int ROWS = 6;
    // Directions 0 right, 1 down, 2 left, 3 up, and the same directions as MathUtil.drawArrow codes.
    private static final int DX[] = {1, 0, -1, 0};
    private static final int DY[] = {0, 1, 0, -1};
    private static final int ARROW_DIR[] = {0, 6, 3, 5};
    // Each side keeps at most this many arrows on the grid; a new one replaces its oldest.
    private static final int ARROWS_PER_SIDE = 3;

    private static final int stepTime[] = {10, 8, 6};        // ticks per cell, by difficulty
    private static final int rearmTime[] = {34, 26, 18};     // human, by its own rating
    private static final int cpuDelay[] = {60, 50, 40};      // CPU, by its rating
    private static final int ownOdds[] = {45, 60, 75};       // % of CPU arrows that help its own car
    private static final int[][] missOdds = { {3,4,6},{4,6,10},{6,10,20} }; // 1 in n arrows points at random

    private static int arrows[];     // per cell: -1, or side*4 + direction
    private static int placed[];     // per side, the cells of its arrows
    private static int placedNext[] = new int[2];
    private static int carCell[];
    private static int carPrev[];
    private static int carDir[];
    private static int target[];
    private static int reached[] = new int[2];

    private static int cursorCol, cursorRow, cursorDir;
    private static int rearm, rearmMax;
    private static int stepInterval, stepTick;
    private static int cpuThinkDelay, cpuWait, cpuOwn, cpuMiss;
    private static int winner;
    private static int tick;

    private static int cellSize, boardX, boardY;

    // The direction a car moves next; at the grid edge it turns back.
    private static int nextDir(int side) {
        int col = carCell[side] % COLS;
        int row = carCell[side] / COLS;
        int dir = carDir[side];
        if (col + DX[dir] < 0 || col + DX[dir] >= COLS || row + DY[dir] < 0 || row + DY[dir] >= ROWS) {
            dir = (dir + 2) & 3;
        }
        return dir;
    }

    // The direction that leads from a cell toward a goal cell along the longer axis, -1 when there.
    private static int towards(int cell, int goal) {
        int dx = goal % COLS - cell % COLS;
        int dy = goal / COLS - cell / COLS;
        if (dx == 0 && dy == 0) return -1;
        if (Math.abs(dx) >= Math.abs(dy)) return dx > 0 ? 0 : 2;
        return dy > 0 ? 1 : 3;
    }

    private static void placeArrow(int side, int cell, int dir) {
        int slot = side * ARROWS_PER_SIDE + placedNext[side];
        int old = placed[slot];
        if (old >= 0 && arrows[old] >= 0 && (arrows[old] >> 2) == side) {
            arrows[old] = -1;
        }
        placed[slot] = cell;
        placedNext[side] = (placedNext[side] + 1) % ARROWS_PER_SIDE;
        arrows[cell] = (side << 2) + dir;
    }

    // A new flag on a free cell at least three steps from the car.
    private static void newTarget(int side) {
        int cell;
        do {
            cell = MathUtil.randomRange(0, COLS * ROWS - 1);
        } while (cell == carCell[0] || cell == carCell[1] || cell == target[1 - side]
                || Math.abs(cell % COLS - carCell[side] % COLS) + Math.abs(cell / COLS - carCell[side] / COLS) < 3);
        target[side] = cell;
    }

    private static void step(int side) {
        int dir = nextDir(side);
        carPrev[side] = carCell[side];
        carCell[side] += DX[dir] + DY[dir] * COLS;
        carDir[side] = dir;
        if (arrows[carCell[side]] >= 0) {
            carDir[side] = arrows[carCell[side]] & 3;
        }
        if (carCell[side] == target[side]) {
            reached[side]++;
            GameScreen2.addMood(side, 300);
            GameScreen2.addMood(1 - side, -100);
            if (reached[side] >= 2) {
                winner = side;
                state = STATE_END;
            } else {
                GameScreen2.showHint(side == 0 ? 65649 : 65650, 3500);
                newTarget(side);
            }
        }
    }

    static void play() {
        if (state == STATE_END) {
            // One tick after the last target, so no overlay of this game is open.
            state = STATE_DONE;
            GameScreen2.chooseOption(winner);
            return;
        }
        if (state != STATE_PLAY) return;
        tick++;

        if (rearm > 0) rearm--;
        int keys;
        // key masks: up, down, left, right, select; a move also turns the held arrow
        if ((keys = GameScreen.pressedKeys()) != 0) {
            if ((keys & 0xE00002) != 0) {
                cursorRow = Math.max(0, cursorRow - 1);
                cursorDir = 3;
            }
            else if ((keys & 0x38000040) != 0) {
                cursorRow = Math.min(ROWS - 1, cursorRow + 1);
                cursorDir = 1;
            }
            else if ((keys & 0x9200004) != 0) {
                cursorCol = Math.max(0, cursorCol - 1);
                cursorDir = 2;
            }
            else if ((keys & 0x24800020) != 0) {
                cursorCol = Math.min(COLS - 1, cursorCol + 1);
                cursorDir = 0;
            }
            else if ((keys & 0x2000100) != 0 && rearm == 0) {
                placeArrow(0, cursorRow * COLS + cursorCol, cursorDir);
                rearm = rearmMax;
            }
        }

        // The CPU puts an arrow in front of its own car toward its flag, or in front of the
        // human's car away from the human's flag.
        if (++cpuWait > cpuThinkDelay) {
            cpuWait = MathUtil.randomRange(0, cpuThinkDelay / 2);
            int side = MathUtil.randomRange(1, 100) <= cpuOwn ? 1 : 0;
            int dir = nextDir(side);
            int cell = carCell[side] + DX[dir] + DY[dir] * COLS;
            dir = towards(cell, target[side]);
            if (dir >= 0) {
                if (side == 0) dir = (dir + 2) & 3;
                if (MathUtil.randomRange(1, cpuMiss) == 1) dir = MathUtil.randomRange(0, 3);
                placeArrow(1, cell, dir);
            }
        }

        if (++stepTick >= stepInterval) {
            stepTick = 0;
            for (int side = 0; side < 2 && state == STATE_PLAY; side++) {
                step(side);
            }
        }

        //update moods
        for (int side = 0; side < 2; side++) {
            if (reached[side] > reached[1-side]){
                GameScreen2.addMood(side, 1);
            } else if (reached[side] < reached[1-side]){
                GameScreen2.addMood(side, -1);
            }
        }
    }

    private static void drawArrowAt(Graphics g, int dir, int cx, int cy, int size) {
        if ((dir & 1) == 0) {
            MathUtil.drawArrow(g, ARROW_DIR[dir], cx - size / 2, cy - size + 1, size);
        } else {
            MathUtil.drawArrow(g, ARROW_DIR[dir], cx - size + 1, cy - size / 2, size);
        }
    }

    static void paint(Graphics g) {
        if (arrows == null) return;
        int c = cellSize;
        g.setColor(0x0B0B0B);
        g.fillRect(boardX, boardY, COLS * c, ROWS * c);
        g.setColor(0x3F3F3F);
        for (int col = 0; col <= COLS; col++) {
            g.drawLine(boardX + col * c, boardY, boardX + col * c, boardY + ROWS * c);
        }
        for (int row = 0; row <= ROWS; row++) {
            g.drawLine(boardX, boardY + row * c, boardX + COLS * c, boardY + row * c);
        }

        // flags: blue for the human, orange for the CPU
        for (int side = 0; side < 2; side++) {
            int x = boardX + (target[side] % COLS) * c;
            int y = boardY + (target[side] / COLS) * c;
            g.setColor(0xFFFFFF);
            g.drawLine(x + c / 4, y + c / 6, x + c / 4, y + c - c / 6);
            g.setColor(side == 0 ? 0x099EF9 : 0xFFBA29);
            g.fillTriangle(x + c / 4 + 1, y + c / 6, x + c - c / 5, y + c / 6 + c / 5, x + c / 4 + 1, y + c / 6 + c * 2 / 5);
        }

        for (int cell = 0; cell < arrows.length; cell++) {
            if (arrows[cell] >= 0) {
                g.setColor((arrows[cell] >> 2) == 0 ? 0x099EF9 : 0xFFBA29);
                drawArrowAt(g, arrows[cell] & 3, boardX + (cell % COLS) * c + c / 2, boardY + (cell / COLS) * c + c / 2, c / 3);
            }
        }

        // Cars slide from the cell they left to the one they entered.
        for (int side = 0; side < 2; side++) {
            int x = boardX + (carPrev[side] % COLS) * c + ((carCell[side] % COLS) - (carPrev[side] % COLS)) * c * stepTick / stepInterval;
            int y = boardY + (carPrev[side] / COLS) * c + ((carCell[side] / COLS) - (carPrev[side] / COLS)) * c * stepTick / stepInterval;
            g.setColor(side == 0 ? 0x024FBC : 0xF66E20);
            g.fillRect(x + c / 6, y + c / 6, c - c / 3 + 1, c - c / 3 + 1);
            g.setColor(0xFFFFFF);
            drawArrowAt(g, carDir[side], x + c / 2, y + c / 2, Math.max(2, c / 5));
        }

        if (state == STATE_PLAY) {
            int x = boardX + cursorCol * c;
            int y = boardY + cursorRow * c;
            g.setColor(rearm == 0 ? 0xFFFFFF : 0x555555);
            g.drawRect(x, y, c, c);
            g.drawRect(x + 1, y + 1, c - 2, c - 2);
            if (rearm == 0 && (tick & 4) == 0) {
                drawArrowAt(g, cursorDir, x + c / 2, y + c / 2, c / 3);
            }
        }

        GameScreen2.drawTimeBoard(g, reached[0], reached[1]);

        // The bar fills while the next arrow is prepared and turns white when it is ready.
        MathUtil.drawTextBar(g,
                GameScreen2.panelInnerX,
                GameScreen2.panelInnerY,
                GameScreen2.panelInnerWidth,
                GameScreen2.panelInnerHeight,
                1,
                1,
                rearmMax - rearm,
                rearmMax,
                rearm == 0 ? 0xFFFFFF : 0x555555,
                0x0B0B0B,
                0x024FBC,
                false,
                true,
                0x099EF9,
                1);
    }

    static void start(int progress, int myRating, int opponentRating) {
        int areaHeight = GameScreen2.panelY - GameScreen2.topY;
        cellSize = Math.max(6, Math.min(GameScreen2.areaWidth / COLS, areaHeight / ROWS));
        boardX = GameScreen2.leftX + (GameScreen2.areaWidth - COLS * cellSize) / 2;
        boardY = GameScreen2.topY + (areaHeight - ROWS * cellSize) / 2;

        arrows = new int[COLS * ROWS];
        for (int i = 0; i < arrows.length; i++) arrows[i] = -1;
        placed = new int[2 * ARROWS_PER_SIDE];
        for (int i = 0; i < placed.length; i++) placed[i] = -1;
        placedNext[0] = placedNext[1] = 0;

        // The cars start on opposite sides, driving toward each other on different rows.
        carCell = new int[] {COLS, (ROWS - 1) * COLS - 1};
        carPrev = new int[] {carCell[0], carCell[1]};
        carDir = new int[] {0, 2};
        target = new int[] {-1, -1};
        newTarget(0);
        newTarget(1);
        reached[0] = reached[1] = 0;

        cursorCol = COLS / 2;
        cursorRow = ROWS / 2;
        cursorDir = 0;
        rearmMax = rearmTime[myRating];
        rearm = 0;
        stepInterval = stepTime[GameScreen2.difficulty];
        stepTick = 0;
        cpuThinkDelay = cpuDelay[opponentRating];
        cpuWait = 0;
        cpuOwn = ownOdds[opponentRating];
        cpuMiss = missOdds[GameScreen2.difficulty][opponentRating];
        winner = 1;
        tick = 0;
        state = STATE_PLAY;
    }

    static void release() {
        arrows = null;
        placed = null;
        carCell = null;
        carPrev = null;
        carDir = null;
        target = null;
    }
}
