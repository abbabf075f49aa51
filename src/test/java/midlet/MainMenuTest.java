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

  /** Text ids of the items of the menu the game runs now, -1 for gaps; null when none runs. */
  private int[] menuItemIds() {
    Object screen = game.get("GameScreen", "currentScreen");
    if (screen == null || !screen.getClass().getName().equals("MainMenu")) {
      return null;
    }
    Object[] items = (Object[]) game.get(screen, "items");
    int[] ids = new int[items.length];
    for (int i = 0; i < items.length; i++) {
      ids[i] = items[i] == null ? -1 : ((Integer) game.get(items[i], "itemId")).intValue();
    }
    return ids;
  }

  @Test
  public void startReachesMainMenu() {
    game.start();
    game.waitFor("the main menu", 30000, () -> Arrays.equals(menuItemIds(), MAIN_MENU));
    assertArrayEquals(MAIN_MENU, menuItemIds());
  }
}
