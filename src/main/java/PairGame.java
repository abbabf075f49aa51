/*
 * Runs a 4x4 card-hunt minigame between the player and a CPU opponent, advanced by tick() once per
 * frame and drawn by paint(). start() must run first: it loads the sprites once, takes timings and
 * CPU odds from the difficulty and both ratings, and places two cards of each value 1 to 5 on
 * random cells, leaving six cells empty. tick() steps a state machine: memorize clears the board
 * and then uncovers it cell by cell, instructions counts down, hide turns each cell face down, and
 * play lets both sides steer cursors and pick cells matching targetValue. cards holds the real
 * values and shown holds what is drawn. select() updates both arrays, scores the pick, locks a
 * side that picks wrongly, and advances rounds.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PairGame {

    /**
     * Holds one of the four STATE_ constants; tick() and paint() both branch on it.
     */
    private static int state = 0;
    private static final int STATE_MEMORIZE = 0;
    private static final int STATE_INSTRUCTIONS = 1;
    private static final int STATE_HIDE = 2;
    private static final int STATE_PLAY = 3;

    /**
     * Holds 16 cells indexed row*4+col: 1..5 for a card still in play, -1 for an empty cell or a
     * card already taken.
     */
    private static int cards[];
    private static int shown[];  //显示时是颜色，背面是 -1，清空时是 -3
    /**
     * Counts ticks only while both sides are locked; tick() unlocks both once it passes 10.
     */
    private static int lockTimer;
	/**
	 * Sweep position for memorize (0..32) and hide (0..16), advanced one cell per tick.
	 */
	private static int index;
    /**
     * Counts correct picks by either side in the current round; the third correct pick ends the
     * round.
     */
    private static int matchStreak;
	/**
	 * Round number 0..2. It divides the countdown and ends the game when it reaches 3.
	 */
	private static int round;
    private static int boardX;
    private static int boardY;

    /**
     * The value both sides must find. pickTargetValue only picks a value that is still present in
     * cards.
     */
    private static int targetValue;

    /**
     * Score per side, with index 0 for the human.
     */
    private static int pairsFound[] = new int[2];

    //states of human (idx 0) and CPU (idx 1) at the current round
    private static int locked = -1;
    /**
     * Each side's cursor cell, with index 1 for the CPU. locked is -1 when nobody is locked, 0 or 1
     * when that side is locked, and 2 when both are.
     */
    private static int cursorCol[] = new int[2];
    private static int cursorRow[] = new int[2];

	/**
	 * Countdown ticks, with rows chosen by GameScreen2.difficulty and columns by myRating, then
	 * divided by round+1. For example, difficulty 1 and rating 1 give 100, then 50 in round 1 and
	 * 33 in round 2.
	 */
	private static final int memorizeTime[][] = { 
        {160, 160, 160},
        {60, 100, 160}, 
        {40, 80, 140}
    };
    /**
     * Countdown length copied from memorizeTime by start(); revealCount is the ticks elapsed in
     * the current countdown.
     */
    private static int revealDelay;
    private static int revealCount;

    //延迟 多元素 加速
    private static final int cpuDelay[] = {60,50,40};
    /**
     * Ticks between CPU cursor steps, indexed by opponentRating, so a higher rating moves faster.
     */
    private static final int cpuStepTicks[] = {9,7,5};
    /**
     * Rows are chosen by difficulty and columns by opponentRating. anyOdds is the N in a 1-in-N
     * chance of accepting any random cell. nearOdds is the N for accepting a cell next to a target
     * card.
     */
    private static final int[][] anyOdds = { {4,6,10},{6,9,16},{20,30,50} };
    private static final int[][] nearOdds = { {20,30,200},{27,40,200},{50,80,200} }; 

    /**
     * cpuWait counts up to cpuThinkDelay before the CPU searches or moves.
     */
    private static int cpuThinkDelay;
    private static int cpuWait;
    private static int cpuInterval = 3;
    private static int cpuTick = 0;
    private static int cpuCol;
    private static int cpuRow;
    /**
     * True once cpuCol/cpuRow hold a chosen goal cell; resetCpuDelay clears it so the next pass
     * searches again.
     */
    private static boolean cpuFound = false;
    private static int cpuNear;
    private static int cpuAny;

    /**
     * Human correct picks in this round; more than one at round end plays the combo animation
     * instead of the plain one.
     */
    private static int consecutive;

    /**
     * Returns -2 for any position off the 4x4 grid. Neighbour scans can therefore probe past the
     * edges without index errors, and -2 never equals a card value.
     */
    private static int getCell(int grid[], int col, int row) {
        if ((col < 0) || (row < 0) || (col >= 4) || (row >= 4)){
            return -2;
        }
        return grid[(row << 2) + col];
    }

    /**
     * Has no bounds check, so callers must pass col and row in 0..3.
     */
    private static void setCell(int grid[], int col, int row , int value){
        grid[(row << 2) + col] = value;
    }

    static void tick(){

        switch (state) {
            case STATE_MEMORIZE:
                // The memorize sweep takes 32 ticks. Index 0..15 sets shown to -3, which paint
                // leaves blank. Index 16..31 copies cards into shown, so index 16 restores cell 0.
                // At 32 the game moves to the countdown.
                if(index >= cards.length){
                    //second pass: uncover the cards one by one
                    if(index >= 2*cards.length){
                        state = STATE_INSTRUCTIONS;
                        GameScreen2.showHint(65655,3500);
                        revealCount = 0;
                    } else{
                        shown[index - cards.length] = cards[index - cards.length];
                    }
                }else{
                    shown[index] = -3;
                }
                index++;
                return;

	        case STATE_INSTRUCTIONS:
	            // The countdown leaves once revealCount passes revealDelay/(round+1). With 100 in
	            // round 1 the limit is 50, so the state changes on the 51st tick.
	            if(++revealCount > revealDelay/(round+1)){
	                state = STATE_HIDE;
                    // reveal entire board at the beginning of the next state
	                for(int i = 0; i < shown.length; i++){
	                    shown[i] = cards[i];
	                }
	                // Restarts the sweep so hide flips cells from cell 0.
	                index = 0;
	            }
	            return;

		    case STATE_HIDE:
                // The hide sweep takes 16 ticks and sets every shown cell to -1. Empty cells get
                // the same back, so they look like cards. A cell stays -1 until a correct pick
                // sets it to the target value.
                if(index >= cards.length){
                    state = STATE_PLAY;

                    //pick a random value
                    if (round == 0){
                        GameScreen2.startMenuAnimation(65656);
                    }
                    else{
                        TextRenderer.cacheSlot(65656, 0);
                        GameScreen2.showHint(65656, 3500);
                    }
                    // Also calls resetCpuDelay, so the CPU starts each target with a fresh pause
                    // and search.
                    pickTargetValue();
                }else{
                    shown[index] = -1;
                }
                index++;
                return;

            //wait for user input and process gameplay, 
            case STATE_PLAY:

                // lockTimer advances only while both sides are locked, because of the
                // short-circuit. Since select() resets it to 0, both sides unlock on the 11th
                // tick.
                if ((locked == 2) && (lockTimer++ >= 10)){
                    locked = -1;
                }

                int keys;

                // key masks: row up, row down, column left, column right, select
                if (!isLocked(0) && (keys = GameScreen.pressedKeys()) != 0) {
                    // The masks are tested in order, so each tick applies at most one move or a
                    // select, and up takes precedence.
                    if ((keys & 0xE00002) != 0){
                        cursorRow[0] = Math.max(0, cursorRow[0]-1);
                    }
                    else if ((keys & 0x38000040) != 0) {
                        cursorRow[0] = Math.min(3, cursorRow[0]+1);
                    }
                    else if ((keys & 0x9200004) != 0){
                        cursorCol[0] = Math.max(0, cursorCol[0]-1);
                    }
                    else if ((keys & 0x24800020) != 0) {
                        cursorCol[0] = Math.min(3, cursorCol[0]+1);
                    }
                    else if ((keys & 0x2000100) != 0) {
                        select(0);
                    }
                }

                if (!isLocked(1)) {

                    // cpuWait starts at a random 0..cpuThinkDelay/2 from resetCpuDelay, so the
                    // pause before acting varies between picks.
                    if (++cpuWait > cpuThinkDelay){

                        //look for the best position
                        if (cpuFound == false){
                            boolean valid = false;
                            // After 50 tries, the rule against the cell under the CPU cursor is
                            // dropped, and only the face-down rule still rejects cells.
                            int tries = 50;

                            while (!valid){
                                tries--;
                                cpuCol = MathUtil.randomRange(0, 3);
                                cpuRow = MathUtil.randomRange(0, 3);
                                
                                boolean isTarget = getCell(cards, cpuCol, cpuRow) == targetValue;
                                boolean nearTarget = false;

                                //check the surrounding cards
                                for (int col = cpuCol-1; col <= cpuCol+1; col++) {
                                    for (int row = cpuRow-1; row <= cpuRow+1; row++) {
                                        if (((col != cpuCol) || (row != cpuRow)) && (getCell(cards, col, row) == targetValue)){
                                            nearTarget = true;
                                        }
                                    }
                                }

                                /* 选择条件：位置正确 或 周围有正确且随机判定 或 随机判定 */
                                if (isTarget || nearTarget && MathUtil.randomRange(1, cpuNear) == 1 || MathUtil.randomRange(1, cpuAny) == 1) {
                                	valid = true;
                                }
                                
                                if (tries > 0 && cpuCol == cursorCol[1] && cpuRow == cursorRow[1]) valid = false; //avoid the cell the CPU cursor is already on
                                // Taken cells show their value, not -1, so they are rejected;
                                // empty cells still show -1 and can be chosen.
                                if (getCell(shown, cpuCol, cpuRow) != -1) valid = false; //不能选已经被点开的牌
                            }
                            cpuFound = true;
                        }

                        // The CPU acts once every cpuInterval ticks. Each action moves the cursor
                        // one cell along the axis with the larger distance; on a tie it moves
                        // along the row. It selects when it arrives. For example, a distance of dx
                        // 2, dy 1 moves a column first.
                        if (cpuTick++ % cpuInterval == 0){
                            int dx = Math.abs(cursorCol[1]-cpuCol);
                            int dy = Math.abs(cursorRow[1]-cpuRow);
                            if ((dx == 0) && (dy == 0)){
                                select(1);
                                // Clears cpuFound after the pick. A wrong pick has also locked the
                                // CPU, so it waits until a correct pick clears the lock.
                                resetCpuDelay();
                            }
                            else if (dx > dy){
                                if (cursorCol[1] > cpuCol){
                                    cursorCol[1]--;
                                }
                                else{
                                    cursorCol[1]++;
                                }
                            } else {
                                if (cursorRow[1] > cpuRow){
                                    cursorRow[1]--;
                                }
                                else{
                                    cursorRow[1]++;
                                }
                            }
                        }
                    }
                }

                //update moods
                for (int side = 0; side < 2; side++) {
                    // Each tick the side with more pairs gains 1 mood and the other loses 1; equal
                    // counts change nothing.
                    if (pairsFound[side] > pairsFound[1-side]){
                        GameScreen2.addMood(side, 1);                        
                    } else if (pairsFound[side] < pairsFound[1-side]){
                        GameScreen2.addMood(side, -1);
                    }
                }
                return;
		}

    }


    //随机选取一个仍在牌面上的目标值
    private static void pickTargetValue(){
        // Loops until the random value still appears in cards, so at least one card must remain
        // whenever this is called.
        boolean valid;
        do {
            targetValue = MathUtil.randomRange(1, 5);

            valid = false;
            for (int index = 0; index < cards.length; index++) {
                if (cards[index] == targetValue) {
                    valid = true;
                    break;
                }
            }
        } while (!valid);
        resetCpuDelay();
    }

    private static void select(int side){
        //被锁定时不能选牌
        if (isLocked(side)) return;

        //选中目标牌
        if (getCell(cards, cursorCol[side], cursorRow[side]) == targetValue){
            // A correct pick scores, changes mood by +300 for the picker and -100 for the other
            // side, reveals the target in shown, and empties the cell in cards so it cannot match
            // again.
            pairsFound[side]++;
            if(side == 0){
                consecutive++;
            }
        	GameScreen2.addMood(side, 300);
        	GameScreen2.addMood(1-side, -100);

            setCell(shown, cursorCol[side], cursorRow[side], targetValue);
            setCell(cards, cursorCol[side], cursorRow[side], -1);

            matchStreak++;

            //three matches end the round
            if (matchStreak >= 3) {
                matchStreak = 0;
                round++;

                //three rounds or more than four pairs end the game
                if ((round >= 3) || (pairsFound[0] > 4) || (pairsFound[1] > 4)) {
                    round = 0;
                    GameScreen2.chooseOption(pairsFound[0] > pairsFound[1] ? 0 : 1);
                    // The game is over: both sides stay locked, so the CPU cannot take the last
                    // card later in this tick (no card would be left for pickTargetValue).
                    locked = 2;
                    return;
                }
                else{
                    // The next round replays the memorize sweep over the cards that remain. The
                    // target is picked again only when hide ends.
                    state = STATE_MEMORIZE;
                    if(consecutive>1){
                        GameScreen2.startMenuAnimation(65657);//连击
                    }
                    else{
                        GameScreen2.startMenuAnimation(65658);//换题
                    }
                    consecutive = 0;
                    index = 0;
                }
            }
            else{
                pickTargetValue();
            }
            // Any correct pick clears every lock, including the other side's.
            locked = -1;
        }
        else{
            SoundPlayer.playTrack(196621, 0);
            // A wrong pick locks the picker. If the other side is already locked, both become
            // locked and lockTimer starts the 11-tick release.
            if (locked != 2){
                if (locked == 1-side){
                    locked = 2;
                    lockTimer = 0;
                }
                else{
                    locked = side;
                }
            }
        }
    }

    private static void resetCpuDelay(){
        cpuFound = false;
        cpuWait = MathUtil.randomRange(0, cpuThinkDelay/2);
    }

    //is this side blocked from selecting a card?
    private static boolean isLocked(int side){
        return ((locked == side) || (locked == 2));
    }


    /**
     * During memorize, instructions and hide, the cells are skipped while the current screen has
     * flag 1024. Play, hide and memorize draw shown; instructions draws cards. A value of 1 or
     * more picks the face frame, -1 draws the back, and -3 draws nothing.
     */
    static void paint(Graphics g) {
        g.setColor(0x0B0B0B);
        g.fillRect(boardX,boardY,4*cellSize,4*cellSize);

        if(!(state == STATE_INSTRUCTIONS ||
            state == STATE_HIDE ||
            state == STATE_MEMORIZE) || !MathUtil.currentScreen.hasFlag(1024)){

	        for (int col = 0; col < 4; col++) {
	            for (int row = 0; row < 4; row++) {
	                int color;
					if(state == STATE_PLAY || state == STATE_HIDE || state == STATE_MEMORIZE){
	                    color = getCell(shown, col, row);
	                } else {
	                    color = getCell(cards, col, row);
	                }
	                if (color >= 1){
	                    sprites[0].drawFrame(g, boardX + col * cellSize, boardY + row * cellSize, color, (byte) 0);
	                }
	                else if (color == -1){
	                    sprites[2].drawFrame(g, boardX + col * cellSize, boardY + row * cellSize, 1, (byte) 0);
	                }
	            }
	        }
    	}

    	if (state == STATE_PLAY){
            for (int side = 0; side < 2; side++) {
                // Frame 1 is the human cursor and frame 2 the CPU cursor; 2 is added while that
                // side is locked.
                int frame = side+1;
                if (isLocked(side)){
                    frame += 2;
                }
                sprites[1].drawFrame(g, boardX + cursorCol[side]*cellSize, boardY + cursorRow[side]*cellSize, frame, (byte) 0);
            }
    	}
        
    	GameScreen2.drawTimeBoard(g, pairsFound[0], pairsFound[1]);
    		
        // Centres one card in the panel below the board to show the current target.
        int cx = (GameScreen.width - cellSize)/2 + 1;
        int cy = GameScreen2.panelY + (GameScreen2.panelHeight - sprites[0].frameRect[3])/2 + 1;
        if (state == STATE_PLAY){
            sprites[0].drawFrame(g, cx, cy, targetValue, (byte) 0);
        }

        if (state == STATE_INSTRUCTIONS){
            int color = 0x555555;
            // Draws the countdown as delay-revealCount out of delay. The bar turns white on the
            // tick revealCount reaches delay.
            int delay = revealDelay/(round+1);
            if(revealCount >= delay)color = 0xFFFFFF;
            MathUtil.drawTextBar(g,
                    GameScreen2.panelInnerX,
                    GameScreen2.panelInnerY,
                    GameScreen2.panelInnerWidth,
                    GameScreen2.panelInnerHeight,
                    1,
                    1,
                    delay-revealCount,
                    delay,
                    color,
                    0x0B0B0B,
                    0x024FBC,
                    false,
                    true,
                    0x099EF9,
                    1);
        }
    }

    /**
     * Sheets used by paint: 0 holds card faces indexed by value, 1 the cursors, 2 the card back.
     */
    private static SpriteSheet[] sprites;

    /**
     * Card frame width plus a one-pixel gap, used for both board axes.
     */
    private static int cellSize;

    static void start(int progress, int myRating, int opponentRating) {

        // The sprites load only on the first start or after release(); a load failure becomes a
        // RuntimeException.
        if (sprites == null) {
            sprites = new SpriteSheet[3];
            try {
                if (false) { throw (IOException) null; }
                Storage.loadPackage("/hustle", null, false, progress).copyInto(1, 0, sprites);
            } catch (IOException ioe) {
                throw new RuntimeException("Pak IOException. " + ioe.toString());
            }
            cellSize = sprites[0].frameRect[2] + 1;
        }

        // difficulty, myRating and opponentRating index three-entry tables, so each must be 0..2.
        revealDelay = memorizeTime[GameScreen2.difficulty][myRating];
        cpuThinkDelay = cpuDelay[opponentRating];
        // For example, GameScreen2.difficulty 0 and opponentRating 0 give cpuInterval 9, cpuNear 20 and
        // cpuAny 4.
        cpuInterval = cpuStepTicks[opponentRating];
        cpuNear = nearOdds[GameScreen2.difficulty][opponentRating];
        cpuAny = anyOdds[GameScreen2.difficulty][opponentRating];

        // The board is four cells square; it is centred across areaWidth and within the height
        // above the panel.
        int boardDisplayWidth = cellSize << 2;
        //the board is centred in the area above the panel
        int boardDisplayHeight = (GameScreen2.panelY - GameScreen2.topY);

        boardX = GameScreen2.leftX + (GameScreen2.areaWidth-boardDisplayWidth)/2;
        boardY = GameScreen2.topY + ((boardDisplayHeight-boardDisplayWidth)/2);

        cards = new int[16];
        shown = new int[16];
        state = STATE_MEMORIZE;
        index = 0;
        // Every cell starts empty in cards and face down in shown.
        for (int index = 0; index < cards.length; index++)
            cards[index] = -1;
        for (int index = 0; index < shown.length; index++)
            shown[index] = -1;

        for (int side = 0; side < 2; side++)
            pairsFound[side] = 0;

        //random fill   以颜色为单位填充
        for (int color = 1; color <= 5; color++) {
			for (int i = 0; i < 2; i++) {
				int col, row;
				//get an empty position
				do {
					col = MathUtil.randomRange(0, 3);
					row = MathUtil.randomRange(0, 3);
				} while (getCell(cards, col, row) != -1);
				setCell(cards, col, row, color);
			}
        }

        // Resets lock, streak, round and combo; pairsFound was cleared above.
        locked = -1;
        matchStreak = 0;
        round = 0;
        consecutive = 0;
    }

    /**
     * Drops the sprites and boards; the next start() loads the sprites again.
     */
    static void release() {
        sprites = null;
        cards = null;
        shown = null;
    }

}
