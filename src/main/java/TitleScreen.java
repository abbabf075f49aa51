/*
 * Draws the title screen: a checkerboard of 36 squares whose 50 corner points wobble by sines and
 * cosines of a phase, with a splash image near the top and the title image near the bottom.
 * loadImages and reset must both run before paint, which needs the images and the point arrays;
 * tickGame advances the phase.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TitleScreen extends MathUtil
{ private static int phase; // Animation phase
  private static int[] xPoints,yPoints;

  private static Image titleImage,splashImage;
  static void loadImages(int progress) throws IOException
  { Storage.loadPackage("/title",null,false,progress);
    titleImage=Image.createImage("/title.png");
    splashImage=Image.createImage("/titlesplash.png");
  }
  static void unloadImages()
  { titleImage=splashImage=null;
  }

  final void reset(){
    phase=0;
    xPoints=new int[50];
    yPoints=new int[50];
    setFlag(32,true);
    setFlag(16,true); // OK ends the title early (GameScreen.runScreen)
  }
  // Advances the animation of the title screen:
  final void tickGame(){
    // Every sine and cosine term in paint is offset by this phase, one of them by half of it.
    phase+=100;
  }
  final void paint(Graphics graph)
  { int size=110;
    int available=MainMenu.getAvailableHeight(true);
    if(110>available)
      size=available;
    // The grid is centred vertically in a box of at most 110 px; with 80 px available, top is the
    // centre minus 40, then plus 14.
    int top=MainMenu.getCenterY(true)-(size>>1);
    int left=GameScreen.centerX-110;
    top+=14;
    // Moving grid of 10x5 points:
    for(int row=0;row<5;row++)
    { for(int col=0;col<10;col++)
      { int index=col+row*10;
        int rowOffset=row-2;
        int sinA=MathUtil.sin(phase+rowOffset*70);
        int sinB=MathUtil.sin(phase+(rowOffset+col)*115);
        int sinC=MathUtil.sin(phase+col*455);
        int cosA=MathUtil.cos(phase+rowOffset*55);
        int cosB=MathUtil.cos(phase/2+(rowOffset+col)*205);
        int cosC=MathUtil.cos(phase+rowOffset*405);
        // The whole sum is shifted, so points sit 22 px apart (22528>>10) plus a wobble from the
        // fixed-point sine products.
        xPoints[index]=col*22528+(MathUtil.mul(sinA*33,sinB/2)+MathUtil.mul(sinC*33/2,sinB/3))>>10;
        yPoints[index]=row*22528+(MathUtil.mul(cosA*33,cosB/2)+MathUtil.mul(cosC*33,sinB/3))>>10;
        xPoints[index]+=left;
        yPoints[index]+=top;
      }
    }
    // Checkered squares between the points, each drawn as two triangles:
    for(int row=0;row<4;row++)
    { for(int col=0;col<9;col++)
      { if((row+col)%2==1)
          graph.setColor(0);
        else
          graph.setColor(16777215);
        // Square (col,row) uses point index and index+1 on this row and the next; squares with odd
        // col+row are black, the rest white.
        int topLeft=col+row*10;
        int bottomLeft=col+(row+1)*10;
        int topRight=col+1+row*10;
        int bottomRight=col+1+(row+1)*10;
        int x0=xPoints[topLeft];
        int y0=yPoints[topLeft];
        graph.fillTriangle(x0,y0,xPoints[bottomLeft],yPoints[bottomLeft],xPoints[bottomRight],yPoints[bottomRight]);
        graph.fillTriangle(x0,y0,xPoints[topRight],yPoints[topRight],xPoints[bottomRight],yPoints[bottomRight]);
      }
    }
    graph.drawImage(splashImage, (GameScreen.canvasWidth-splashImage.getWidth())>>1, 25, 0);
    graph.drawImage(titleImage, (GameScreen.canvasWidth-titleImage.getWidth())>>1, GameScreen.canvasHeight-titleImage.getHeight()-15, 0);
  }
}
