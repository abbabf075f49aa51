/*
 * Runs a MIDlet whose game thread starts only after the SoundQuestion canvas reports an answer.
 * The thread loads shared resources in progress-bar steps and turns the sound answer into the
 * first two Storage options. It then loops over the main menu, entering, playing and releasing a
 * scene for each game choice. Leaving the menu any other way saves data and destroys the MIDlet,
 * and so does any exception, which is first shown through GameScreen.showError.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet implements Runnable
{ private Thread thread = null;
  private Display display;
  private SoundQuestion canvas; public Main() {
    display=Display.getDisplay(this);
    canvas=new SoundQuestion(this,display.getCurrent());
  }
  protected final void destroyApp(boolean unconditional)
  { SoundPlayer.close();
    notifyDestroyed();
  }
  protected final void pauseApp()
  { GameScreen.pause(true);
    notifyPaused();
  }
  protected final void startApp()
  { // Start the game thread once the sound question has been answered:
    // While the question is unanswered, n-- cancels the loop's increment, so startApp waits here;
    // after that, the thread==null test lets only one pass start the game thread.
    for (int n=0; n<30; n++)
    { if(!canvas.answered)
        n--;
      else if(thread==null)
      { try
        { GameScreen.start(this);
          thread=new Thread(this);
          thread.start();
        }
        catch(Exception e){e.printStackTrace();GameScreen.showError(e.toString());notifyDestroyed();}
      }
    }
  }

  public final void run(){
    try
    { int progressStep;
      // The total returned by beginProgress is split into six equal shares, one for each loading
      // call below.
      GameScreen.loadSharedSprites(progressStep=GameScreen.beginProgress(false)/6);
      MainMenu.loadMenu(progressStep);
      GameScreen2.computeLayout();
      Storage.checkVersion(progressStep);
      TextRenderer.loadFonts(progressStep);
      // A height of zero skips this check; heights from 1 to 149 stop the game with an error.
      if(GameScreen.height>0&&GameScreen.height<150)
        throw new RuntimeException("The hotel images does not fit on this screen. You should turn them off.");
      Storage.options[0]=1;
      Storage.options[1]=1;
      int storedLocale;
      if((storedLocale=Storage.getStoredValue(5))>=0 || TextRenderer.fontCount==1)
      { TextRenderer.loadLocale(storedLocale,progressStep);
      }
      GameScreen.endProgress(true,true);
      // After loading, options 0 and 1 become 0 when sound was chosen and 1 otherwise.
      if(SoundQuestion.soundOn)
      { Storage.options[0]=0;
        Storage.options[1]=0;
      }
      else
      { Storage.options[0]=1;
        Storage.options[1]=1;
      }
      GameScreen2.loadGame(true,0);
      // Menu loop; runs a game for each of the game choices until the menu is left:
      boolean firstRun=true;
      while(true)
      { int choice=MainMenu.runMainMenu(firstRun);
        firstRun=false;
        // Choices 37, 39 and 57 start a scene; any other choice saves through synchronizeData and
        // ends the loop, after which the MIDlet destroys itself.
        if(choice!=37&&choice!=39&&choice!=57)
        { GameScreen.beginProgress(true);
          Storage.synchronizeData();
          GameScreen.endProgress(true,false);
          break;
        }
        int progress=GameScreen.beginProgress(true);
        MainMenu.reset();
        GameScreen2.enterScene(choice,progress);
        GameScreen.endProgress(true,true);
        GameScreen.setBottomBar(false,false);
        GameScreen2.startGame();
        GameScreen.setTile(0,-1);
        GameScreen.setTile(1,-1);
        GameScreen.setBottomBar(true,false);
        GameScreen2.checkHighScore();
        System.out.println("\u56de\u65361");
        GameScreen2.releaseResources();
      }
    }
    catch(Exception e)
    { e.printStackTrace();
      GameScreen.showError(e.toString());
    }
    notifyDestroyed();
  }
}
