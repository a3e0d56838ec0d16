import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * The cheat menu (GameScreen state 9): the pause menu's "Cheats" sends action 119, and
 * each of the 14 items does what its code does (Clear RMS, item 9, is in ProgressTest).
 */
public class CheatsTest {
	@Before
	public void toMainMenu() {
		Harness.ensureStarted();
		Harness.toMainMenu();
	}

	/** Cheats leaves the pause menu for the cheat menu over play; back on its top level goes on playing. */
	@Test
	public void thePauseMenusCheatsOpensTheCheatMenuAndBackReturnsToPlay() {
		play(0, 0);
		openCheats();
		assertNull(Game.currentMenu);
		// Page 0 is the top level. cheatMenu() reads it by reflection.
		assertEquals(0, cheatMenu());
		// drawCheatMenu: blue, the focused row yellow
		assertTrue(count(0x0000FF) > 240 * 320 / 2);
		assertTrue(count(0xFFFF00) > 0);
		Harness.press(Harness.SOFT_RIGHT);
		Harness.waitState(1, 2000);
		paintedFrames(3);
		assertNull(Game.currentMenu);
		assertEquals(0, count(0x0000FF));
	}

	/**
	 * Max health (83), max mana (82), unlock attacks (84), the enemies' health down to 1 (136) and
	 * unlock bonuses (103) change what their actions change and leave the menu open; "Debug on/off"
	 * (89) has no handler and does nothing.
	 */
	@Test
	public void theHeroEnemyAndBonusItemsDoTheirWork() {
		play(0, 0);
		GameScreen.hero.baseValue = 50;
		GameScreen.hero.hp = 20;
		// The flags are set first so that "Unlock attacks" clearing them to 0 shows.
		GameScreen.inputFlags = 1;
		openCheats();
		choose(0);
		assertEquals(1000, GameScreen.hero.baseValue);
		assertEquals(1000, GameScreen.maxHealth);
		choose(1);
		assertEquals(900, GameScreen.hero.hp);
		assertEquals(900, GameScreen.maxMana);
		choose(2);
		assertEquals(0, GameScreen.inputFlags);
		choose(3);
		int enemies = 0;
		for (int i = 0; i < GameScreen.stage.actors.length; i++) {
			ActorData actor = GameScreen.stage.actors[i];
			if (actor.category == 2) {
				assertEquals(1, actor.baseValue);
				enemies++;
			}
		}
		// The first stage has three enemies, and each is brought down to 1.
		assertEquals(3, enemies);
		choose(7);
		for (int i = 0; i < GameProgress.unlockFlags.length; i++) {
			assertEquals(1, GameProgress.unlockFlags[i][0]);
			assertEquals(1, GameProgress.unlockFlags[i][1]);
		}
		// Item 10 has no handler, so the menu stays open (state 9, page 0) and the hero keeps his
		// 1000.
		choose(10);
		assertEquals(9, GameScreen.screenState);
		assertEquals(0, cheatMenu());
		assertEquals(1000, GameScreen.hero.baseValue);
	}

	/** Go to level: the list's levels, then the tutorials, then the arena (also up from the top). */
	@Test
	public void goToLevelLoadsTheChosenLevel() {
		play(0, 0);
		goTo(1);
		assertEquals(1, GameScreen.arenaLevel);
		assertEquals(0, GameProgress.playMode);
		// Level 1 is the one with an enemy of type 14.
		assertNotNull(find(14));
		goTo(4);
		assertEquals(100, GameScreen.arenaLevel);
		assertEquals(1, GameScreen.stage.scripts.length);
		goTo(-1);
		assertEquals(200, GameScreen.arenaLevel);
		assertEquals(2, GameProgress.playMode);
		assertEquals(2, GameScreen.stage.scripts.length);
	}

	/** Start script: the stage's start script (0) runs again and opens its box. */
	@Test
	public void startScriptRunsTheChosenScript() {
		play(0, 0);
		openCheats();
		choose(5);
		assertEquals(3, cheatMenu());
		Harness.press(Harness.FIRE);
		Harness.waitFor("the start box", new Harness.Check() {
			public boolean ok() {
				return GameScreen.screenState == 1 && GameScreen.activeDialog != -1;
			}
		}, 3000);
	}

	/** Start script on a stage without scripts: up or down goes back to the top level. */
	@Test
	public void startScriptWithoutScriptsGoesBackToTheTop() {
		play(0, 0);
		openCheats();
		choose(5);
		// Cleared after the page has opened, so the next key finds no scripts.
		GameScreen.stage.scripts = null;
		Harness.press(Harness.DOWN);
		paintedFrames(2);
		assertEquals(0, cheatMenu());
		assertEquals(9, GameScreen.screenState);
	}

	/** End arena wave: the first wave counts as beaten, so the arena's script shows the second. */
	@Test
	public void endArenaWaveBringsTheNextWave() {
		play(200, 2);
		final java.util.Vector first = new java.util.Vector();
		final java.util.Vector second = new java.util.Vector();
		for (int i = 0; i < GameScreen.stage.actors.length; i++) {
			ActorData actor = GameScreen.stage.actors[i];
			if (actor.category == 2) {
				(actor.group == -1 ? second : first).addElement(actor);
			}
		}
		assertEquals(3, first.size());
		assertEquals(2, second.size());
		openCheats();
		choose(6);
		Harness.waitState(1, 2000);
		Harness.waitFor("the second wave", new Harness.Check() {
			public boolean ok() {
				return ((ActorData)second.elementAt(0)).group != -1 && ((ActorData)second.elementAt(1)).group != -1;
			}
		}, 5000);
		for (int i = 0; i < first.size(); i++) {
			assertEquals(-1, ((ActorData)first.elementAt(i)).group);
		}
	}

	/** Frames and states (81) turns the frame counter's box on over play, and off again. */
	@Test
	public void framesAndStatesShowsTheFrameCounter() {
		play(0, 0);
		openCheats();
		choose(8);
		assertTrue(GameScreen.debugOverlay);
		Harness.press(Harness.SOFT_RIGHT);
		Harness.waitState(1, 2000);
		paintedFrames(3);
		// a white box at the top left, as wide as half the screen + 10 and 55 high
		assertTrue(overlay());
		openCheats();
		choose(8);
		assertFalse(GameScreen.debugOverlay);
		Harness.press(Harness.SOFT_RIGHT);
		Harness.waitState(1, 2000);
		paintedFrames(3);
		assertFalse(overlay());
	}

	/** The counter "Fr:" + ticks is drawn on the white box in green. */
	@Test
	public void theFrameCounterIsReadable() {
		play(0, 0);
		GameScreen.debugOverlay = true;
		paintedFrames(3);
		int[] screen = Harness.screen();
		int marks = 0;
		for (int y = 0; y < 20; y++) {
			for (int x = 0; x < 40; x++) {
				// The screen is row-major and 240 wide. This scans the top-left 40 x 20 for any
				// non-white pixel, which is the counter's text.
				marks += (screen[y * 240 + x] & 0xFFFFFF) != 0xFFFFFF ? 1 : 0;
			}
		}
		GameScreen.debugOverlay = false;
		assertTrue(marks > 0);
	}

	/** Statistics (the level), sound (a list of 13) and fonts (every font) are pages that back leaves. */
	@Test
	public void statisticsSoundAndFontsArePagesOfTheirOwn() {
		play(0, 0);
		openCheats();
		choose(11);
		assertEquals(4, cheatMenu());
		assertEquals(0, count(0xFFFF00));
		assertTrue(count(0xFFFFFF) > 0);
		Harness.press(Harness.SOFT_RIGHT);
		paintedFrames(2);
		assertEquals(0, cheatMenu());
		choose(12);
		assertEquals(6, cheatMenu());
		Harness.press(Harness.SOFT_RIGHT);
		paintedFrames(2);
		choose(13);
		assertEquals(7, cheatMenu());
		// the menu fonts' focus colour shows only here
		assertTrue(count(0xFFCC00) > 0);
		Harness.press(Harness.SOFT_RIGHT);
		paintedFrames(2);
		assertEquals(0, cheatMenu());
	}

	// ------------------------------------------------------------------ helpers

	private static void play(int level, int mode) {
		Harness.playLevel(level, mode);
		Harness.closeDialogs();
	}

	/** From play: the pause menu, then its Cheats item. */
	static void openCheats() {
		Harness.press(Harness.SOFT_RIGHT);
		Harness.waitFor("the pause menu", new Harness.Check() {
			public boolean ok() {
				return Game.currentMenu != null;
			}
		}, 2000);
		Harness.choose(Game.T_CHEATS);
		Harness.waitState(9, 2000);
		// The top level opens on item 0, and choose() counts its presses from here.
		focus = 0;
		paintedFrames(2);
	}

	/** The top level's focus (GameScreen.cheatItemIndex): 0 when the menu opens, then the last item chosen. */
	private static int focus;

	/** Moves the top level's focus the shorter way round to the item and selects it. */
	static void choose(int item) {
		// The 14 top-level items wrap round. From focus 12 to item 2, down is (2 - 12 + 14) % 14 =
		// 4, so it presses DOWN four times. From 0 to 13, down is 13, so it presses UP once. At
		// exactly 7 it goes down.
		int down = (item - focus + 14) % 14;
		for (int i = down <= 7 ? down : 14 - down; i > 0; i--) {
			Harness.press(down <= 7 ? Harness.DOWN : Harness.UP);
			paintedFrames(2);
		}
		focus = item;
		Harness.press(Harness.FIRE);
		paintedFrames(2);
	}

	/**
	 * n frames painted, each after a whole tick (tutorialStep stands still in the cheat menu): a key
	 * pressed before the call has been handled by a finished tick by the second.
	 */
	static void paintedFrames(final int n) {
		// ok() counts its own calls, one per tick. The time limit grows with n: 1400 ms for n = 2.
		Harness.waitTick(n + " frames", new Harness.Check() {
			int seen = 0;

			public boolean ok() {
				return ++seen >= n;
			}
		}, 1000 + 200L * n);
	}

	/** Go to level with the level list's focus moved by n (down, or up if negative), then its intro and play. */
	private static void goTo(int n) {
		ActorData[] old = GameScreen.stage.actors;
		openCheats();
		choose(4);
		for (int i = 0; i < Math.abs(n); i++) {
			Harness.press(n > 0 ? Harness.DOWN : Harness.UP);
			paintedFrames(2);
		}
		Harness.press(Harness.FIRE);
		// State 2 is the level's intro. FIRE there starts play (state 1).
		Harness.waitState(2, 15000);
		// A loaded level brings a new actors array.
		assertNotSame(old, GameScreen.stage.actors);
		Harness.press(Harness.FIRE);
		Harness.waitState(1, 5000);
	}

	private static ActorData find(int type) {
		for (int i = 0; i < GameScreen.stage.actors.length; i++) {
			if (GameScreen.stage.actors[i].typeId == type && GameScreen.stage.actors[i].category == 2) {
				return GameScreen.stage.actors[i];
			}
		}
		return null;
	}

	/** Which page of the cheat menu is shown (GameScreen.cheatMenu: 0 top, 2 levels, 3 scripts, 4, 6, 7). */
	private static int cheatMenu() {
		try {
			// The field is read by its name, so renaming cheatMenu in GameScreen breaks this
			// helper.
			Field field = GameScreen.class.getDeclaredField("cheatMenu");
			field.setAccessible(true);
			return field.getInt(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static int count(int rgb) {
		int[] screen = Harness.screen();
		int n = 0;
		for (int i = 0; i < screen.length; i++) {
			if ((screen[i] & 0xFFFFFF) == rgb) {
				n++;
			}
		}
		return n;
	}

	/** Row 50 of the overlay's box is white from the left edge to half the screen + 9. */
	private static boolean overlay() {
		int[] screen = Harness.screen();
		for (int x = 0; x < Config.screenWidth / 2 + 10; x++) {
			// The index 50 * 240 + x assumes a 240-wide screen. With Config.screenWidth 240 it
			// checks x from 0 to 129.
			if ((screen[50 * 240 + x] & 0xFFFFFF) != 0xFFFFFF) {
				return false;
			}
		}
		return true;
	}
}
