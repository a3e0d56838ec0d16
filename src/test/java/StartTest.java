import static org.junit.Assert.*;

import org.junit.Test;

/** The program starts in the emulator and shows its first screen, the main menu. */
public class StartTest {
	@Test
	public void startShowsTheMainMenu() {
		Harness.start();
		Menu menu = Game.currentMenu;
		// The first screen counts as the main menu when its top item is New game, by value and by
		// text.
		assertEquals(Game.T_NEW_GAME, ((MenuItem)menu.items.elementAt(0)).intValue);
		assertEquals("New game", Config.texts[Game.T_NEW_GAME]);
		assertTrue(Config.screenWidth == 240 && Config.screenHeight == 320);
		assertFalse(Display2.playing);
	}
}
