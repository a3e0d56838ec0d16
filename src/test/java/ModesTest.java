import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Replay of a cleared level group (playMode 1), the challenge (playMode 2, arena 200) and
 * the tutorials (levels 100+), each started from the menus and ended on its results, and the
 * rules they follow.
 */
public class ModesTest {
	@BeforeClass
	public static void start() {
		Harness.ensureStarted();
	}

	// ---------------------------------------------------------------- helpers

	/** The right soft key stops the game loop at the pause menu; the game's state can be set then. */
	private static void pause() {
		Harness.press(Harness.SOFT_RIGHT);
		Harness.waitFor("the pause menu", new Harness.Check() {
			public boolean ok() {
				return Game.currentMenu != null && Game.currentMenu.focused.intValue == Game.T_RESUME;
			}
		}, 3000);
	}

	private static void resume() {
		Harness.press(Harness.FIRE);
		Harness.waitFor("play", new Harness.Check() {
			public boolean ok() {
				return Display2.playing && Game.currentMenu == null;
			}
		}, 3000);
	}

	private static void waitDialog(final int text) {
		Harness.waitFor("dialog " + text, new Harness.Check() {
			public boolean ok() {
				return GameScreen.activeDialog == text;
			}
		}, 5000);
	}

	/** Every enemy on the stage goes down (group -1), as the game leaves a beaten one. */
	private static void beatEnemies() {
		pause();
		ActorData[] actors = GameScreen.stage.actors;
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null && actors[i].category == 2) {
				// Only category 2 actors are put down; the hero and the items are left as they
				// are.
				actors[i].group = -1;
			}
		}
		resume();
	}

	/** The tutorial's first box (two pages), then the instruction that stays open while op 4 waits. */
	private static void upToTheKeyWait() {
		// At most 5 presses, in case dialog 222 is already open or never opens.
		for (int i = 0; i < 5 && GameScreen.activeDialog != 222; i++) {
			Harness.press(Harness.FIRE);
			Harness.frames(4);
		}
	}

	/**
	 * From the tutorial's op 4: the left soft key, the dummy down, specials 2 and 3 free (op 35),
	 * the last boxes and the level-done screen.
	 */
	private static void finishTheTutorial() {
		Harness.press(Harness.SOFT_LEFT);
		waitDialog(223);
		Harness.press(Harness.FIRE);
		Harness.frames(2);
		beatEnemies();
		waitDialog(228);
		assertEquals(0, GameScreen.inputFlags);
		Harness.press(Harness.FIRE);
		waitDialog(224);
		Harness.press(Harness.FIRE);
		Harness.waitState(5, 5000);
	}

	/** Puts the hero into region row of the stage (unlocked) and waits for the level-done screen. */
	private static void reachRegion(int row) {
		pause();
		Stage stage = GameScreen.stage;
		stage.setLocked(row, false);
		// * binds tighter than <<, so the tile position is shifted into 16.16 as a whole. For a
		// region at column 1, row 7 with 16-pixel tiles, the hero goes to x 32, y 208, one tile in
		// and six tiles down.
		GameScreen.hero.posX = (stage.regions[row * 5] + 1) * stage.tileSize << 16;
		GameScreen.hero.posY = (stage.regions[row * 5 + 1] + 6) * stage.tileSize << 16;
		resume();
	}

	/** The hero's health runs out, as consumeEnergy leaves him. */
	private static void die() {
		pause();
		// All of these are set while paused, so no tick sees only part of the death.
		GameScreen.hero.baseValue = 0;
		GameScreen.hero.group = 4;
		GameScreen.anim.setAnimation(7);
		GameScreen.deathTimer = 0;
		GameScreen.deathState = 1;
		GameScreen.playerDead = true;
		resume();
	}

	static void waitResults() {
		Harness.waitFor("the results", new Harness.Check() {
			public boolean ok() {
				Menu menu = Game.currentMenu;
				return menu != null && menu.focused != null && menu.focused.intValue == Game.T_OK;
			}
		}, 5000);
	}

	/** The progress store's best time and challenge bits (GameProgress layout, store 1). */
	private static int[] savedAchievements() throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(SystemUtil.loadRecord(1)));
		// The best time and the challenge bits are the two ints after the first 12 bytes.
		in.skipBytes(12);
		return new int[] {in.readInt(), in.readInt()};
	}

	/** The main menu of a player who got that far in the story. */
	private static void mainMenu(int highest, int last) {
		Harness.toMainMenu();
		// Progress is reset and then set, and showScreen(2) builds the main menu again from the
		// new values.
		GameProgress.setDefaults(true);
		GameProgress.highestLevel = highest;
		GameProgress.lastLevel = last;
		Game.instance.showScreen(2);
	}

	// ---------------------------------------------------------------- replay

	/**
	 * A group is offered once the story has gone past its last stage; its stages follow one
	 * another; the story's progress stays. The group's finish points at level 2, so the trial
	 * check of state 5 ends the run there with result 3.
	 */
	@Test
	public void replayPlaysTheStagesOfAClearedGroup() {
		mainMenu(2, 2);
		// tutorials off: with them on, The Road's finish leads to the tutorial (100), where the
		// trial check ends the replay
		Config.settings[4] = 0;
		Harness.choose(Game.T_REPLAY);
		assertEquals(1, Game.currentMenu.items.size());
		assertEquals("The Road", ((MenuItem)Game.currentMenu.items.elementAt(0)).value);
		Harness.press(Harness.FIRE);
		Harness.waitState(2, 15000);
		assertEquals(1, GameProgress.playMode);
		assertEquals(0, GameScreen.arenaLevel);
		Harness.press(Harness.FIRE);
		Harness.waitState(1, 5000);
		Harness.closeDialogs();
		reachRegion(3);
		Harness.waitState(5, 5000);
		Harness.press(Harness.FIRE);
		Harness.waitState(2, 15000);
		assertEquals(1, GameScreen.arenaLevel);
		Harness.press(Harness.FIRE);
		Harness.waitState(1, 5000);
		Harness.closeDialogs();
		reachRegion(3);
		// no story pages in a replay
		Harness.waitState(5, 5000);
		Harness.press(Harness.FIRE);
		waitResults();
		assertEquals(3, GameScreen.resultState);
		assertEquals(Config.texts[Game.T_RESULT_1 + 2], MenusTest.text(Game.currentMenu));
		assertEquals(2, GameProgress.highestLevel);
		assertEquals(2, GameProgress.lastLevel);
		// Back on for the tests that follow.
		Config.settings[4] = 1;
	}

	/**
	 * The group's last stage ends a replay with result 1 once it is cleared. The test begins
	 * behind the trial check of state 5 by setting arenaLevel below 2 there.
	 */
	@Test
	public void theGroupsLastStageEndsAReplayWithResult1() {
		mainMenu(2, 2);
		Harness.playLevel(1, 1);
		Harness.closeDialogs();
		reachRegion(3);
		Harness.waitState(5, 5000);
		GameScreen.arenaLevel = 1;
		Harness.press(Harness.FIRE);
		waitResults();
		assertEquals(1, GameScreen.resultState);
		assertEquals(1, GameProgress.levelDone);
		assertEquals(Config.texts[Game.T_RESULT_1], MenusTest.text(Game.currentMenu));
	}

	/** Giving up on the game-over screen ends any run other than the challenge with result 2. */
	@Test
	public void givingUpAfterDeathEndsAReplayWithResult2() {
		mainMenu(2, 2);
		Harness.playLevel(0, 1);
		Harness.closeDialogs();
		die();
		Harness.waitFor("the game-over screen", new Harness.Check() {
			public boolean ok() {
				return GameScreen.screenState == 6;
			}
		}, 5000);
		Harness.press(Harness.SOFT_RIGHT);
		waitResults();
		assertEquals(2, GameScreen.resultState);
		assertEquals(Config.texts[Game.T_RESULT_1 + 1], MenusTest.text(Game.currentMenu));
	}

	// ---------------------------------------------------------------- challenge

	/** The arena entry with its timer; op 7 after the waves leads to state 10 and the results on tab 5. */
	@Test
	public void theChallengeEndsOnItsResultsAndRecordsTheBestTime() throws IOException {
		mainMenu(0, 0);
		Harness.choose(Game.T_CHALLENGE);
		Harness.waitState(2, 15000);
		assertEquals(200, GameScreen.arenaLevel);
		assertEquals(2, GameProgress.playMode);
		assertEquals(2, GameProgress.timerMode);
		Harness.press(Harness.FIRE);
		Harness.waitState(1, 5000);
		Harness.closeDialogs();
		beatEnemies();
		waitDialog(226);
		Harness.closeDialogs();
		pause();
		// 71 seconds of play
		GameScreen.tutorialStep = 1000;
		resume();
		beatEnemies();
		waitDialog(227);
		Harness.press(Harness.FIRE);
		waitResults();
		assertEquals(5, GameScreen.resultState);
		assertEquals(Config.texts[Game.T_RESULT_1 + 4], MenusTest.text(Game.currentMenu));
		// The time starts with the minutes: about 71 seconds shows as 1:xx.
		assertTrue(((String)((MenuItem)Game.currentMenu.items.elementAt(2)).value).startsWith(Config.texts[Game.T_TIME] + " 1:"));
		// 1000 ticks at 71 ms each come to 71 000 ms.
		assertTrue(GameScreen.achievedBits[0] >= 71);
		assertEquals(GameScreen.achievedBits[0], savedAchievements()[0]);
		assertEquals(1, GameProgress.progressFlags[6][0]);
	}

	/**
	 * The arena entry's triggers (bit, kills, minutes): 0 time >= 1, 1 kills >= 3, 2 time <= 2 and
	 * kills >= 5, 3 time >= 1 without damage, 4 kills >= 3 without damage. Only the challenge
	 * checks them; a bit once set stays.
	 */
	@Test
	public void challengeTriggersSetTheAchievementBits() throws IOException {
		mainMenu(0, 0);
		Harness.playLevel(200, 2);
		Harness.closeDialogs();
		pause();
		// stats[1] holds the kills and stats[2] the damage. Five kills and no damage in under a
		// minute set bits 1, 2 and 4: 2 | 4 | 16 = 22.
		GameScreen.stats[1] = 5;
		GameScreen.stats[2] = 0;
		resume();
		Harness.ticks(2);
		assertEquals(2 | 4 | 16, GameScreen.achievedBits[1]);
		pause();
		GameScreen.stats[2] = 10;
		// 900 ticks at 71 ms is about 64 seconds, a full minute, which sets bit 0. Bit 3 stays
		// clear because damage is now 10, and the earlier bits stay: 23.
		GameScreen.tutorialStep = 900;
		resume();
		Harness.ticks(2);
		assertEquals(1 | 2 | 4 | 16, GameScreen.achievedBits[1]);
		// the results record them
		die();
		waitResults();
		assertEquals(5, GameScreen.resultState);
		assertEquals(1 | 2 | 4 | 16, savedAchievements()[1]);

		// Cleared, so any bit the story run set would show.
		GameScreen.achievedBits[1] = 0;
		Harness.toMainMenu();
		Harness.playLevel(0, 0);
		Harness.closeDialogs();
		pause();
		GameScreen.stats[1] = 5;
		GameScreen.tutorialStep = 900;
		resume();
		Harness.ticks(2);
		assertEquals(0, GameScreen.achievedBits[1]);
	}

	// ---------------------------------------------------------------- tutorials

	/**
	 * A tutorial chosen from the menu: op 4 holds its script until the left soft key; its finish
	 * ends the run with result 1 and leaves the story's progress as it was.
	 */
	@Test
	public void aTutorialWaitsForItsKeyAndEndsOnItsResults() {
		mainMenu(1, 1);
		Harness.choose(Game.T_TUTORIALS);
		Harness.press(Harness.FIRE);
		Harness.waitState(2, 15000);
		assertEquals(100, GameScreen.arenaLevel);
		Harness.press(Harness.FIRE);
		Harness.waitState(1, 5000);
		waitDialog(221);
		upToTheKeyWait();
		// op 4 waits for the left soft key: fire does not go on
		for (int i = 0; i < 3; i++) {
			Harness.press(Harness.FIRE);
			Harness.frames(2);
		}
		assertEquals(222, GameScreen.activeDialog);
		// specials 2 and 3 are locked (op 41) until the dummy is down (op 35)
		assertEquals(0x180, GameScreen.inputFlags);
		finishTheTutorial();
		Harness.press(Harness.FIRE);
		waitResults();
		assertEquals(1, GameScreen.resultState);
		assertEquals(1, GameProgress.highestLevel);
		assertEquals(1, GameProgress.lastLevel);
	}

	/**
	 * The Road's finish leads to the tutorial (op 7 to 100). With option 4 off the story goes on to
	 * The Gate; with it on to the tutorial, where the trial stops the run first and Continue goes
	 * on, and the tutorial's finish leads to The Gate.
	 */
	@Test
	public void theTutorialsOptionLeadsTheStoryThroughTheTutorialOrPastIt() {
		// Both runs reach The Road's finish. Only the second, with option 1, goes on past the
		// loop, at the trial stop.
		for (int option = 0; option <= 1; option++) {
			mainMenu(0, 0);
			Config.settings[4] = (byte)option;
			Harness.newGame();
			Harness.closeDialogs();
			reachRegion(3);
			Harness.waitState(5, 5000);
			assertEquals(option == 0 ? 1 : 100, GameProgress.lastLevel);
		}
		Harness.press(Harness.FIRE);
		waitResults();
		assertEquals(3, GameScreen.resultState);
		// OK closes the results; Continue then starts the tutorial the story stopped at.
		Harness.choose(Game.T_OK);
		Harness.choose(Game.T_CONTINUE);
		Harness.waitState(2, 15000);
		assertEquals("Tutorial", GameProgress.messageLines[0]);
		Harness.press(Harness.FIRE);
		Harness.waitState(1, 5000);
		upToTheKeyWait();
		finishTheTutorial();
		assertEquals(1, GameProgress.lastLevel);
		Harness.press(Harness.FIRE);
		Harness.waitState(2, 15000);
		assertEquals("The Gate", GameProgress.messageLines[0]);
	}
}
