/*
 * JUnit tests that drive the menus, pausing and the results screen through the emulator's canvas
 * with Harness key presses, then check the game's static state. The program starts once per JVM in
 * the class setup, and every test first returns to the main menu, directly or through play, so the
 * tests share one running game but not a starting point. Menus are recognised by the text id of
 * their first item, because switching screens replaces Game.currentMenu. The results check reuses
 * ModesTest.waitResults, and one pause check reuses CheatsTest.paintedFrames.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menus, the keys, the pause menu and the results, driven through the canvas. */
public class MenusTest {
	@BeforeClass
	public static void start() {
		Harness.ensureStarted();
	}

	/**
	 * The int value of item 0 tells which menu is shown, for example T_RESUME for the pause menu.
	 */
	private static int first(Menu menu) {
		return ((MenuItem)menu.items.elementAt(0)).intValue;
	}

	private static void waitMenu(final int firstItem) {
		// Polls for up to three seconds; the text lookup only names the menu in a failure message.
		Harness.waitFor("the menu of " + Config.texts[firstItem], new Harness.Check() {
			public boolean ok() {
				return Game.currentMenu != null && first(Game.currentMenu) == firstItem;
			}
		}, 3000);
	}

	/** A new game from the main menu, its start dialogs closed. */
	private static void play() {
		Harness.toMainMenu();
		Harness.newGame();
		Harness.closeDialogs();
	}

	/** The right soft key in play: the game loop stops at the pause menu. */
	private static void pause() {
		Harness.press(Harness.SOFT_RIGHT);
		waitMenu(Game.T_RESUME);
	}

	private static void waitPlaying() {
		Harness.waitFor("play", new Harness.Check() {
			public boolean ok() {
				return Display2.playing && Game.currentMenu == null;
			}
		}, 3000);
	}

	/** The lines of a menu up to its first blank line, joined again. */
	static String text(Menu menu) {
		String text = "";
		// Stops at the first item whose value is a single space, so items "You", "won", " ", "OK"
		// give "You won".
		for (int i = 0; !" ".equals(((MenuItem)menu.items.elementAt(i)).value); i++) {
			text += (i > 0 ? " " : "") + ((MenuItem)menu.items.elementAt(i)).value;
		}
		return text;
	}

	@Test
	public void upAndDownMoveTheFocusAndWrap() {
		Harness.toMainMenu();
		Menu menu = Game.currentMenu;
		assertEquals(0, menu.focusIndex);
		Harness.press(Harness.DOWN);
		assertEquals(1, menu.focusIndex);
		Harness.press(Harness.UP);
		assertEquals(0, menu.focusIndex);
		Harness.press(Harness.UP);
		// From index 0, up wraps to the last item, which on the main menu is Exit.
		assertEquals(menu.items.size() - 1, menu.focusIndex);
		assertEquals(Game.T_EXIT, menu.focused.intValue);
		Harness.press(Harness.DOWN);
		assertEquals(0, menu.focusIndex);
	}

	@Test
	public void fireAndTheLeftSoftKeySelectTheRightSoftKeyGoesBack() {
		Harness.toMainMenu();
		Menu main = Game.currentMenu;
		while (main.focused.intValue != Game.T_OPTIONS) {
			Harness.press(Harness.DOWN);
		}
		Harness.press(Harness.SOFT_LEFT);
		waitMenu(Game.T_SOUND);
		Harness.press(Harness.SOFT_RIGHT);
		// Going back must restore the same Menu object, not a rebuilt one.
		assertSame(main, Game.currentMenu);
		Harness.choose(Game.T_OPTIONS);
		waitMenu(Game.T_SOUND);
	}

	@Test
	public void anOptionItemCyclesItsValuesAndIsStored() {
		Harness.toMainMenu();
		Harness.choose(Game.T_OPTIONS);
		assertEquals(Game.T_SOUND, Game.currentMenu.focused.intValue);
		int[] expected = {0, 1, 2, 3};
		// Option 2 starts at 3 here, so four presses step it 0, 1, 2, 3; each press must also
		// write byte 2 of record store 2.
		assertEquals(3, Config.getOption(2));
		for (int i = 0; i < expected.length; i++) {
			Harness.press(Harness.FIRE);
			assertEquals(expected[i], Config.getOption(2));
			assertEquals(expected[i], SystemUtil.loadRecord(2)[2]);
		}
	}

	@Test
	public void theRightSoftKeyPausesPlayAndResumeGoesOnWherePlayStopped() {
		play();
		Stage stage = GameScreen.stage;
		// Holding right first means the hero is walking when the pause arrives, so a frozen
		// position shows the loop stopped.
		Harness.hold(Harness.RIGHT, 500);
		pause();
		assertFalse(Display2.playing);
		int x = GameScreen.hero.posX;
		int ticks = GameScreen.tutorialStep;
		// Eight frames, about 568 ms, with no change to position or tick count.
		Harness.frames(8);
		assertEquals(x, GameScreen.hero.posX);
		assertEquals(ticks, GameScreen.tutorialStep);
		// Resume has the focus
		Harness.press(Harness.FIRE);
		waitPlaying();
		assertSame(stage, GameScreen.stage);
		assertEquals(1, GameScreen.screenState);
		assertEquals(x, GameScreen.hero.posX);
		Harness.hold(Harness.RIGHT, 500);
		CheatsTest.paintedFrames(2);
		assertTrue(GameScreen.hero.posX > x);
		assertTrue(GameScreen.tutorialStep > ticks);
	}

	@Test
	public void quitReturnsToTheMainMenu() {
		play();
		pause();
		Harness.choose(Game.T_QUIT);
		assertEquals(Game.T_NEW_GAME, first(Game.currentMenu));
		assertFalse(Display2.playing);
		assertEquals(0, GameScreen.screenState);
	}

	@Test
	public void hidingTheProgramPausesPlay() {
		play();
		// Called directly, the way the platform calls it when the program is hidden.
		PlatformMIDlet.instance.pauseApp();
		waitMenu(Game.T_RESUME);
		Harness.press(Harness.SOFT_RIGHT);
		waitPlaying();
	}

	/** Number keys before game actions (the emulator gives 3 the action GAME_B); release stops. */
	@Test
	public void keysReachPlayAsTheGameCodesAndAReleaseClearsTheirBit() {
		play();
		int x = GameScreen.hero.posX;
		int y = GameScreen.hero.posY;
		Harness.canvas.keyPressed(Harness.key('3'));
		Harness.ticks(6);
		// Key 3 must show up as game key 4 and set bit 128; the hero then moves right and up.
		assertEquals(4, GameScreen.lastKey);
		assertEquals(128, GameScreen.keyAccumulator & 128);
		Harness.canvas.keyReleased(Harness.key('3'));
		Harness.ticks(2);
		assertEquals(0, GameScreen.keyAccumulator & 128);
		assertTrue(GameScreen.hero.posX > x && GameScreen.hero.posY < y);
		x = GameScreen.hero.posX;
		Harness.ticks(4);
		assertEquals(x, GameScreen.hero.posX);
	}

	/** tickFrame returning true leaves play for the results of GameScreen.resultState. */
	@Test
	public void theResultsShowTheTextOfEachResult() {
		for (int result = 1; result <= 5; result++) {
			Harness.toMainMenu();
			Harness.playLevel(0, 0);
			pause();
			// Set while the loop is stopped, so no tick runs before resume ends play with this
			// result.
			GameScreen.resultState = result;
			Harness.press(Harness.FIRE);
			ModesTest.waitResults();
			assertEquals(Config.texts[Game.T_RESULT_1 + result - 1], text(Game.currentMenu));
			// Only result 5 adds lines, which push the menu past six items.
			assertEquals(result == 5, Game.currentMenu.items.size() > 6);
			Harness.press(Harness.FIRE);
			waitMenu(Game.T_NEW_GAME);
		}
	}
}
