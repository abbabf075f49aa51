// Starts the game through Main, as the emulator does, and checks that it reaches the main menu.
package midlet;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class MainMenuTest {
  /** Start, More games, Help, Options, About, two gaps, Exit (MainMenu.mainUiNodeIds). */
  private static final int[] MAIN_MENU = {37, 64, 22, 3, 34, -1, -1, 2};

  private final MidletRunner game = new MidletRunner();

  @After
  public void stopGame() {
    game.stop();
  }

  @Test
  public void startReachesMainMenu() {
    game.start();
    game.waitFor("the main menu", 30000, () -> Arrays.equals(game.menuItems("itemId"), MAIN_MENU));
    assertArrayEquals(MAIN_MENU, game.menuItems("itemId"));
  }
}
