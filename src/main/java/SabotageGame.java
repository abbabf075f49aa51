/*
 * Runs a duel on two 3x3 sliding puzzles, advanced by update once per frame and drawn by render.
 * In state 0 the player scrambles board 0 with keys while board 1 gets random moves; a random hold
 * time after the player's first move starts state 1, which swaps the boards' positions and sizes
 * over 800 ms. In state 2 the player solves board 1 and a depth-limited search solves board 0,
 * until one board is solved and state 3 passes the result to GameScreen2.chooseOption. init must
 * run before update or render, since it allocates the boards and search buffers.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// Game logic for two 3x3 sliding puzzles played against each other.
// Board layout: cells 0-8, 9: last moved piece, 10-11: its old position,
// 12: time of the move, 13-14: previous position of the empty cell.
public final class SabotageGame
{ private static int holdLimit;
  /**
   * Start time of the hold period in state 0 or of the swap in state 1; render shifts it forward
   * while flag 1024 is set.
   */
  private static int playerTickStart=0;
  private static long lastFrameTime=-1L;
  private static int searchDepth=9;
  private static int distanceWeight=5;
  private static int moveWeight=10;
  private static int minGain=1;
  // 0: waiting, 1: boards moving, 2: playing, 3: finished
  private static int state=0;
  private static boolean pressed=false;
  private static int[] boardY={30,220};
  private static int[] boardSize={179,74};
  private static int[] animY={-1,-1};
  private static int[] animSize={-1,-1};
  /**
   * Per side move durations in ms: index 0 is used in state 0 and index 1 in state 2.
   */
  private static int[][] moveTimes={new int[2],new int[2]};
  private static int remaining=0;
  private static int selectedSide=-1;
  private static final int[][] baseMoveTimes={{1250,600},{1050,450},{850,375}};
  private static final int[] searchDepths={6,9,9};
  private static final int[] cpuTimePercent={200,140,70};
  private static final int[] playerTimePercent={25,33,33};
  private static int[][] boards;
  /**
   * One scratch board per search depth, so each recursion level of evaluate writes its own entry
   * and index 0 stays free for chooseMove.
   */
  private static int[][] searchStates;
  private static SpriteSheet[] sprites;
  private static int[] scores=new int[2];
  private static final int[] deltaX={0,0,-1,1}, deltaY={-1,1,0,0};
  private static int evalCount=0;
  private static boolean initDone=false;
  private static int activeTile, idleTile; // Tile sizes of the two sprite sheets
  private static int tick=0;

  /**
   * Off-grid cells give -1, which callers treat as neither a piece nor the empty cell.
   */
  private static int getPiece(int[] board,int x,int y)
  { if(x>=0&&y>=0&&x<3&&y<3)
      return board[y*3+x];
    else
      return -1;
  }
  private static void setPiece(int[] board,int x,int y,int newVal)
  { board[y*3+x]=newVal;
  }
  // Moves the piece at (x,y) into the adjacent empty cell:
  private static boolean movePuzzlePiece(int[] board,int x,int y)
  { if(x>=0&&y>=0&&x<3&&y<3)
    { int empty=findEmpty(board);
      int emptyY=empty/3;
      int emptyX=empty-emptyY*3;
      // Accepts only an orthogonal neighbour of the empty cell: both offsets at most 1, one of
      // them 0, and not the empty cell itself. Slots 9 to 14 then record the move for the slide
      // animation, the move timer and the no-undo rule.
      if(Math.abs(emptyX-x)<=1 && Math.abs(emptyY-y)<=1 &&
          (Math.abs(emptyX-x)<=0 || Math.abs(emptyY-y)<=0) && (emptyX!=x||emptyY!=y))
      { int piece=getPiece(board,x,y);
        board[9]=piece;
        board[10]=x;
        board[11]=y;
        board[12]=currentTime();
        board[13]=emptyX;
        board[14]=emptyY;
        setPiece(board,emptyX,emptyY,piece);
        setPiece(board,x,y,0);
        return true;
      }
      new StringBuffer("SabotageGame.movePuzzlePiece() Trying to move a piece, that is not adjacent to the empty piece! : (").append(x).append(", ").append(y).append(" ), (").append(emptyX).append(", ").append(emptyY).append(" )").toString();
      return false;
    }
    else
      return false;
  }
  /**
   * Frame time folded into the positive int range so it fits in board slot 12.
   */
  private static int currentTime(){ return (int)(GameScreen.frameTime%2147483647L); }
  private static int findEmpty(int[] board)
  { for(int y=0;y<3;y++)
      for(int x=0;x<3;x++)
        if(getPiece(board,x,y)==0)
          return y*3+x;
    return -1;
  }
  private static void resetBoard(int[] board)
  { int piece=0;
    for(int y=0;y<3;y++)
      for(int x=0;x<3;x++)
      { setPiece(board,x,y,piece);
        piece++;
      }
    board[9]=-1;
    board[10]=-1;
    board[11]=-1;
    board[12]=0;
    clearPreviousEmpty(board);
  }
  private static void clearPreviousEmpty(int[] board)
  { board[13]=-1;
    board[14]=-1;
  }
  // Distance of the board from the solved state, searched to the given depth:
  private static int evaluate(int[] board,int depth)
  { evalCount++;
    // Static value is each piece's Manhattan distance to its home cell times moveWeight; piece 5
    // at (0,0) belongs at (2,1), adding 3*10=30. The empty cell is skipped.
    int value=0;
    for(int y=0;y<3;y++)
      for(int x=0;x<3;x++)
      { int piece;
        if((piece=getPiece(board,x,y))>0)
        { int targetY=piece/3;
          int targetX=piece-targetY*3;
          value+=(Math.abs(x-targetX)+Math.abs(y-targetY))*moveWeight;
        }
      }
    if(depth==0)
      return value;
    int empty=findEmpty(board);
    int emptyY=empty/3;
    int emptyX=empty-emptyY*3;
    int best=100000;
    for(int dir=0;dir<4;dir++)
    { int x=emptyX+deltaX[dir];
      int y=emptyY+deltaY[dir];
      // Skips moving the empty cell back where it just came from, which would undo the last move.
      if(x>=0&&y>=0&&x<3&&y<3&&(x!=board[13] || y!=board[14]))
      { int[] childState=searchStates[depth];
        copyState(board,childState);
        movePuzzlePiece(childState,x,y);
        // Each child adds searchDepth-depth, so solutions found deeper score worse; the result is
        // the lower of the static value and the best child.
        best=Math.min(best,evaluate(childState,depth-1)+searchDepth-depth);
      }
    }
    return Math.min(value,best);
  }
  /**
   * Clears the last-move slots 9 to 12, so a search copy carries no slide or timer state.
   */
  private static void copyState(int[] src, int[] dst){
    for (int i = 0; i < src.length; i++) {
      dst[i] = src[i];
    }
    dst[12] = 0;
    dst[10] = 0;
    dst[11] = 0;
    dst[9] = 0;
  }

  // Computer move, picked at random with weights from the search (or equal weights):
  private static void chooseMove(int[] board,boolean random)
  { evalCount=0;
    // Illegal directions keep -1 and later get weight 0. With search, each legal move gets
    // (max-score)*distanceWeight+minGain, so the move leaving the board nearest to solved is
    // likeliest; scores 40 and 60 give weights 101 and 1.
    int[] weights={-1,-1,-1,-1};
    int empty=findEmpty(board);
    int emptyY=empty/3;
    int emptyX=empty-emptyY*3;
    int max=0;
    for(int dir=0;dir<4;dir++)
    { int x=emptyX+deltaX[dir];
      int y=emptyY+deltaY[dir];
      if(x>=0&&y>=0&&x<3&&y<3&&(x!=board[13] || y!=board[14]))
      { if(random)
          weights[dir]=1;
        else
        { int[] childState=searchStates[0];
          copyState(board,childState);
          movePuzzlePiece(childState,x,y);
          int score=evaluate(childState,searchDepth);
          weights[dir]=score;
          max=Math.max(max,score);
        }
      }
    }
    int total=0;
    for(int dir=0;dir<4;dir++)
    { if(weights[dir]>=0)
      { if(!random)
          weights[dir]=(max-weights[dir])*distanceWeight+minGain;
        total+=weights[dir];
      }
      else
        weights[dir]=0;
    }
    // Takes the first direction whose running total of weights exceeds the random number.
    int randNumber=MathUtil.randomRange(0,total-1), accScore=0;
    for(int dir=0;dir<4;dir++)
    { accScore+=weights[dir];
      if(randNumber<accScore)
      { movePuzzlePiece(board,emptyX+deltaX[dir],emptyY+deltaY[dir]);
        return;
      }
    }
  }

  // Called for each animation frame:
  static void update()
  { switch(state)
    { case 0:
        { if(!initDone&&!MathUtil.currentScreen.hasFlag(4194304))
          { GameScreen2.startMenuAnimation(65647);
            initDone=true;
          }
          if(!pressed)
          { if(tryPlayerMove(boards[0]))
            { pressed=true;
              playerTickStart=currentTime();
            }
            break;
          }
          // After holdLimit ms the swap starts; clearing the previous empty cell lets the next
          // mover go in any direction.
          if(currentTime()-playerTickStart>=holdLimit)
          { state=1;
            pressed=false;
            playerTickStart=currentTime();
            clearPreviousEmpty(boards[0]);
          }
          for(int side=0;side<2;side++)
          { if(currentTime()-boards[side][12]>moveTimes[side][0])
              boards[side][12]=0;
            // A side moves only once its last move is older than its state-0 move time, which
            // resets slot 12 to 0 above.
            if(boards[side][12]==0)
            { if(side==0)
                tryPlayerMove(boards[side]);
              else
                chooseMove(boards[side],true);
            }
          }
          break;
        }
      case 1:
        { int shift=Math.min(currentTime()-playerTickStart,800);
          // Linear interpolation over 800 ms: each board's y and size move from its own values to
          // the other board's, so the two trade places.
          for(int side=0;side<2;side++)
          { animY[side]=boardY[side]+(boardY[1-side]-boardY[side])*shift/800;
            animSize[side]=boardSize[side]+(boardSize[1-side]-boardSize[side])*shift/800;
          }
          if(shift>=800)
          { state=2;
            GameScreen2.startMenuAnimation(65648);
          }
          break;
        }
      case 2:
        for(int side=0;side<2;side++)
        { if(currentTime()-boards[side][12]>moveTimes[1-side][1])
            boards[side][12]=0;
          if(boards[side][12]==0)
          { // A solved board ends the game:
            // A static value of 0 means every piece is home; selectedSide then marks the solved
            // board for the glow in render and the choice in state 3.
            if(evaluate(boards[side],0)==0)
            { playerTickStart=currentTime();
              state=3;
              GameScreen2.addMood(1-side,700);
              GameScreen2.addMood(side,-700);
              selectedSide=side;
              // This break leaves only the side loop; the scores below are still updated.
              break;
            }
            // Board 1 takes the player's keys; the search on board 0 waits for the player's first
            // move in this state.
            if(side==1)
            { if(tryPlayerMove(boards[side]))
                pressed=true;
            }
            else if(pressed)
              chooseMove(boards[side],false);
          }
        }
        // scores[s] is the distance left on the board other than s; a side whose score exceeds the
        // other's gets -3 mood each frame, otherwise +3.
        scores[0]=evaluate(boards[1],0);
        scores[1]=evaluate(boards[0],0);
        for(int side=0;side<2;side++)
        { if(scores[side]>scores[1-side])
            GameScreen2.addMood(side,-3);
          else
            GameScreen2.addMood(side,3);
        }
        break;
      case 3:
        // The result is chosen on any key press or after more than 20 updates in this state.
        if(GameScreen.pressedKeys()!=0||remaining>20)
          GameScreen2.chooseOption(1-selectedSide);
        remaining++;
        break;
      default:
        break;
    }
    tick+=32;
  }

  // True, if a piece is moved:
  private static boolean tryPlayerMove(int[] board)
  { boolean moved=false;
    int keys;
    // Each key group tries to slide one neighbour into the empty cell; if several groups are held,
    // moved reflects the last attempt.
    if((keys=GameScreen.pressedKeys())!=0)
    { int empty=findEmpty(board);
      int emptyY=empty/3;
      int emptyX=empty-emptyY*3;
      if((keys&0xe00002)!=0)
        moved=movePuzzlePiece(board,emptyX,emptyY+1);
      if((keys&0x38000040)!=0)
        moved=movePuzzlePiece(board,emptyX,emptyY-1);
      if((keys&0x9200004)!=0)
        moved=movePuzzlePiece(board,emptyX+1,emptyY);
      if((keys&0x24800020)!=0)
        moved=movePuzzlePiece(board,emptyX-1,emptyY);
    }
    return moved;
  }

  // Draws one puzzle board:
  private static void draw(Graphics graph,int[] board,int x,int y,int side,boolean active,boolean showPieces,int borderLevel)
  { if(MathUtil.currentScreen.hasFlag(1024))
      board[12]+=(int)(GameScreen.frameTime-lastFrameTime);
    graph.setColor(723723);
    graph.fillRect(x+1,y+1,animSize[side]-2,animSize[side]-2);
    if(showPieces)
    { int duration=state==0?moveTimes[side][0]:moveTimes[1-side][1];
      int cell=active?activeTile+1:idleTile+1;
      for(int row=0;row<3;row++)
      { for(int col=0;col<3;col++)
        { int piece;
          if((piece=getPiece(board,col,row))==0)
          { // Arrows around the empty cell:
            // Arrows go on each side of the empty cell that has a neighbour, only on the active
            // board and only once it may move again; bounce sways them with a wave of tick.
            if(active&&(board[12]==0||currentTime()-board[12]>=duration))
            { int margin=cell/18;
              int arrow=cell/8;
              int bounce=MathUtil.wave(tick)*arrow/256/5;
              graph.setColor(16777215);
              if(row>0)
                MathUtil.drawArrow(graph,6,x+col*cell+cell/2-arrow,y+row*cell+margin+bounce,arrow);
              if(row<2)
                MathUtil.drawArrow(graph,5,x+col*cell+cell/2-arrow,y+row*cell+cell-margin-arrow-bounce,arrow);
              if(col>0)
                MathUtil.drawArrow(graph,0,x+col*cell+margin+bounce,y+row*cell+cell/2-arrow,arrow);
              if(col<2)
                MathUtil.drawArrow(graph,3,x+col*cell+cell-margin-arrow-bounce,y+row*cell+cell/2-arrow,arrow);
            }
          }
          else
          { int offsetX=0;
            int offsetY=0;
            // Slides the last moved piece from its old position:
            if(board[9]==piece&&board[12]!=0&&currentTime()-board[12]<duration)
            { offsetX=cell*(board[10]-col)*(duration-(currentTime()-board[12]))/duration;
              offsetY=cell*(board[11]-row)*(duration-(currentTime()-board[12]))/duration;
            }
            int sheet=active?0:1;
            sprites[sheet].drawFrame(graph,x+col*cell+offsetX,y+row*cell+offsetY,piece+1,(byte)0);
          }
        }
      }
    }
    if(borderLevel>0)
    { graph.setColor(borderLevel*(16777215/255));
      graph.drawRect(x+1,y+1,animSize[side]-3,animSize[side]-3);
      graph.drawRect(x,y,animSize[side]-1,animSize[side]-1);
    }
  }

  // Renders the puzzles:
  static void render(Graphics graph)
  { if(MathUtil.currentScreen.hasFlag(1024))
      playerTickStart+=(int)(GameScreen.frameTime-lastFrameTime);
    int shake=0;
    int glowAmount=255;
    if(state==3)
    { int glowPhase;
      // remaining%8 folds to 0..4 and scales to 0..255: phase 4 gives 255, and 6 folds to 2,
      // giving 127. shake alternates -1 and +1 on each update.
      if((glowPhase=remaining%8)>4)
        glowPhase=8-glowPhase;
      glowAmount=glowPhase*510/8;
      shake=((remaining%2)<<1)-1;
    }
    int border=state==1?255:0;
    if(!MathUtil.currentScreen.hasFlag(1024)||state!=2)
    { draw(graph,boards[0],(GameScreen.width-animSize[0])/2+(selectedSide==0?shake:0),animY[0],0,state==0,state!=1,selectedSide==0?glowAmount:border);
      draw(graph,boards[1],(GameScreen.width-animSize[1])/2+(selectedSide==1?shake:0),animY[1],1,state!=0,state!=1,selectedSide==1?glowAmount:border);
    }
    if(state==0&&!MathUtil.currentScreen.hasFlag(4194304)&&pressed)
    { int color=5592405;
      int elapsed=currentTime()-playerTickStart;
      if(elapsed>=holdLimit)
        color=16777215;
      // In state 0 after the first move, the bar counts down holdLimit-elapsed and turns white
      // once the hold time is over.
      MathUtil.drawTextBar(graph,GameScreen2.panelInnerX,GameScreen2.panelInnerY,GameScreen2.panelInnerWidth,GameScreen2.panelInnerHeight,1,1,holdLimit-elapsed,holdLimit,color,723723,151484,false,true,630521,1);
    }
    lastFrameTime=GameScreen.frameTime;
  }

  /**
  Prepares both boards for a new game.
  @param progress Loading progress share
  @param myRating The player's rating for this game
  @param opponentRating The opponent's rating for this game
  */
  static void init(int progress,int myRating,int opponentRating)
  { if (sprites == null)
    { sprites=new SpriteSheet[2];
      // Sprites load only once; release clears them, so the next init loads them again.
      try
      { Storage pak=Storage.loadPackage("/sabotage",null,false,progress);
        if (false) { throw (IOException) null; }
        pak.copyInto(1,0,sprites);
      }catch(IOException e){throw new RuntimeException("Pak IOException. "+e.toString());}
      activeTile=sprites[0].frameRect[2];
      idleTile=sprites[1].frameRect[2];
    }
    searchDepth=searchDepths[opponentRating];
    // myRating, opponentRating and difficulty must be 0 to 2; myRating 0 at difficulty 1 gives
    // 1250*33/100=412 ms here.
    moveTimes[0][0]=baseMoveTimes[myRating][0]*playerTimePercent[GameScreen2.difficulty]/100;
    moveTimes[0][1]=baseMoveTimes[myRating][1]*playerTimePercent[GameScreen2.difficulty]/100;
    moveTimes[1][0]=baseMoveTimes[opponentRating][0]*cpuTimePercent[GameScreen2.difficulty]/100;
    // Board 1's play-phase time uses a fixed 170 percent instead of a difficulty table.
    moveTimes[1][1]=baseMoveTimes[opponentRating][1]*170/100;
    boardSize[0]=activeTile*3+2;
    boardSize[1]=idleTile*3+2;
    // gap is a quarter of the height left after both boards: one gap above board 0, two between
    // them and one below board 1.
    int gap=(GameScreen2.areaHeight-boardSize[0]-boardSize[1])/4;
    boardY[0]=GameScreen2.topY+gap;
    boardY[1]=GameScreen2.topY+boardSize[0]+gap*3;
    boards=new int[2][15];
    // searchDepth+1 buffers cover evaluate's depths 1 to searchDepth plus index 0 for chooseMove.
    searchStates=new int[searchDepth+1][15];
    state=0;
    initDone=false;
    playerTickStart=currentTime();
    resetBoard(boards[0]);
    resetBoard(boards[1]);
    animY[0]=boardY[0];
    animY[1]=boardY[1];
    animSize[0]=boardSize[0];
    animSize[1]=boardSize[1];
    pressed=false;
    // The hold phase lasts a random time between 7000 and 10500 ms after the player's first move.
    holdLimit=MathUtil.randomRange(7000,10500);
    selectedSide=-1;
    remaining=0;
  }
  /**
  Releases resources allocated when loading board.
  */
  static void release()
  { sprites=null;
    boards=null;
    searchStates=null;
  }
}
