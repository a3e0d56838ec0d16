import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * In play: items and drops, a stage's finish, the story pages, the trial limit, the end of
 * the game and clearing progress (record stores in memory; SaveTest restarts the program).
 */
public class ProgressTest {
	@Before
	public void toMainMenu() {
		Harness.ensureStarted();
		Harness.toMainMenu();
	}

	@Test
	public void levelItemsRaiseACapRefillItAndAreRecorded() {
		Harness.newGame();
		closeDialogs();
		// type 0: max mana + 100, mana refilled; the item pops up to the top of the view and goes
		ActorData item = item(0);
		int x = item.posX;
		// hero.hp holds mana here. It is set low so that the refill to the new cap of 200 shows.
		GameScreen.hero.hp = 10;
		touch(item);
		assertEquals(200, GameScreen.maxMana);
		assertEquals(200, GameScreen.hero.hp);
		// The new game plays arenaLevel 0, so the row is {0 + 1, posX}.
		assertRow(GameProgress.bonusKeys, 1, x);
		waitUntil("the item at the top", item, 6);
		assertEquals(1, item.sprite.animId);
		// Positions are 16.16 fixed point, so >> 16 gives pixels. The item sits within 4 px of the
		// view's middle column.
		assertEquals(Config.screenWidth / 2, (item.posX >> 16) - GameScreen.viewX, 4);
		// Any row from 0 to 30 of the view counts as the top.
		assertEquals(15, (item.posY >> 16) - GameScreen.viewY, 15);
		waitUntil("the item gone", item, -1);
		// type 1: max health + 100, health refilled
		item = item(1);
		x = item.posX;
		// baseValue holds health. It is set low so the refill to 300 shows.
		GameScreen.hero.baseValue = 10;
		touch(item);
		assertEquals(300, GameScreen.maxHealth);
		assertEquals(300, GameScreen.hero.baseValue);
		assertRow(GameProgress.rareKeys, 1, x);
		// type 2: only recorded
		item = item(2);
		x = item.posX;
		touch(item);
		assertEquals(300, GameScreen.maxHealth);
		assertEquals(200, GameScreen.maxMana);
		assertRow(GameProgress.unlockFlags, 1, x);
	}

	@Test
	public void collectedItemsAreHiddenOnTheirOwnLevelAndAFullTableGivesNothing() {
		GameProgress.setDefaults(true);
		Harness.playLevel(0, 0);
		int x0 = item(0).posX;
		int x1 = item(1).posX;
		int x2 = item(2).posX;
		Harness.toMainMenu();
		// rows are {arenaLevel + 1, posX of the level data}: only both together hide an item
		GameProgress.bonusKeys[0] = new int[] {1, x0};
		GameProgress.rareKeys[0] = new int[] {2, x1};
		GameProgress.unlockFlags[0] = new int[] {1, x2 + 1};
		// Rows that match nothing but are not {0, ...} fill the rest of the type 1 table, so no
		// free row is left.
		for (int i = 1; i < GameProgress.rareKeys.length; i++) {
			GameProgress.rareKeys[i] = new int[] {50, 1};
		}
		Harness.playLevel(0, 0);
		closeDialogs();
		assertEquals(-1, item(0).group);
		assertEquals(0, item(1).group);
		assertEquals(0, item(2).group);
		// every row of type 1 taken: the item is picked up but raises nothing
		touch(item(1));
		assertEquals(200, GameScreen.maxHealth);
		// Row 0 is unchanged, so the pickup recorded nothing.
		assertEquals(2, GameProgress.rareKeys[0][0]);
	}

	@Test
	public void aBeatenEnemyDropsHealthOrManaThatFillsUpToTheCaps() {
		GameProgress.setDefaults(true);
		Harness.playLevel(0, 0);
		closeDialogs();
		ActorData enemy = null;
		// This stops at the first actor of category 2, so the stage must hold an enemy.
		for (int i = 0; enemy == null; i++) {
			if (GameScreen.stage.actors[i].category == 2) {
				enemy = GameScreen.stage.actors[i];
			}
		}
		// beaten: the end of its down animation turns it into a drop (anims 11 health, 12 mana, 13 both)
		enemy.group = 6;
		enemy.sprite.setAnim(4);
		waitUntil("the drop", enemy, 8);
		int anim = enemy.sprite.animId;
		assertTrue(anim >= 11 && anim <= 13);
		// Anim 12 drops mana only and anim 11 drops health only, so the missing part counts as 0.
		int health = anim == 12 ? 0 : enemy.healthDrop();
		int mana = anim == 11 ? 0 : enemy.manaDrop();
		assertEquals(health, enemy.baseValue);
		assertEquals(mana, enemy.hp);
		assertTrue(health + mana > 10);
		// Each pool is 10 below its cap. Any drop part above 10 fills that pool exactly to the
		// cap, and a pool the drop leaves out stays 10 short.
		GameScreen.hero.baseValue = (short)(GameScreen.maxHealth - 10);
		GameScreen.hero.hp = (short)(GameScreen.maxMana - 10);
		touch(enemy);
		assertEquals(-1, enemy.group);
		assertEquals(GameScreen.maxHealth - (health == 0 ? 10 : 0), GameScreen.hero.baseValue);
		assertEquals(GameScreen.maxMana - (mana == 0 ? 10 : 0), GameScreen.hero.hp);
	}

	@Test
	public void aRunFromTheFirstStageGoesOnUpToTheTrialLimit() {
		// tutorials off: The Road's finish leads to The Gate (ModesTest has the way through the tutorial)
		Config.settings[4] = 0;
		Harness.newGame();
		closeDialogs();
		// the finish region runs op 7: progress moves on and is saved, then the level-done screen
		reachFinish();
		waitScreen(5);
		assertEquals(1, GameScreen.arenaLevel);
		assertEquals(1, GameProgress.lastLevel);
		assertEquals(1, GameProgress.highestLevel);
		assertTrue(GameScreen.levelCleared);
		assertEquals("Stage cleared!", Config.texts[160]);
		assertSaved(1, 1);
		// After 8 more frames the level-done screen still shows, because it leaves only on fire.
		Harness.frames(8);
		assertEquals("waits for fire", 5, GameScreen.screenState);
		Harness.press(Harness.FIRE);
		Harness.waitState(2, 15000);
		assertEquals(1, GameScreen.arenaLevel);
		assertEquals("The Gate", GameProgress.messageLines[0]);
		Harness.press(Harness.FIRE);
		Harness.waitState(1, 5000);
		closeDialogs();
		beatBossAndFinish();
		// the last stage of the group: the best record (no damage) and the story page
		Harness.waitState(11, 5000);
		assertEquals(2, GameScreen.levelRecords[0][1]);
		assertEquals(2, GameProgress.lastLevel);
		assertSaved(2, 2);
		Harness.press(Harness.SOFT_RIGHT);
		waitScreen(5);
		// the trial stops the story on the level-done screen of arenaLevel 2 and saves nothing
		byte[] progress = SystemUtil.loadRecord(1);
		byte[] records = SystemUtil.loadRecord(6);
		Harness.press(Harness.FIRE);
		waitResults();
		assertEquals(3, GameScreen.resultState);
		assertTrue(menuText().startsWith("This is the end of the trial"));
		assertArrayEquals(progress, SystemUtil.loadRecord(1));
		assertArrayEquals(records, SystemUtil.loadRecord(6));
		Harness.press(Harness.FIRE);
		assertEquals(Game.T_CONTINUE, ((MenuItem)Game.currentMenu.items.elementAt(0)).intValue);
		Config.settings[4] = 1;
	}

	@Test
	public void theStoryPagesPageForwardAndBackAndLeaveToTheLevelDoneScreen() {
		GameProgress.setDefaults(true);
		Harness.playLevel(1, 0);
		closeDialogs();
		beatBossAndFinish();
		Harness.waitState(11, 5000);
		// each entry of /st1: the mover (anim, x, y) and its text 120..123
		assertEntry(0, 0, 1, 40, 200, 120);
		Harness.press(Harness.FIRE);
		assertEntry(0, 1, 0, 160, 120, 121);
		// Read before the page turn, so a scroll can be told from a camera that stays put.
		int camera = ((Integer)field("cameraX2")).intValue();
		Harness.press(Harness.RIGHT);
		assertEntry(1, 0, 1, 200, 100, 122);
		Harness.frames(20);
		assertTrue("the path scrolls to the next page", camera != ((Integer)field("cameraX2")).intValue());
		Harness.press(Harness.LEFT);
		assertEntry(0, 1, 0, 160, 120, 121);
		Harness.press(Harness.UP);
		assertEntry(0, 0, 1, 40, 200, 120);
		// UP at the first entry stays there.
		Harness.press(Harness.UP);
		assertEntry(0, 0, 1, 40, 200, 120);
		// DOWN steps one entry across the page break, so three from the first entry reach the last
		// one.
		Harness.press(Harness.DOWN);
		Harness.press(Harness.DOWN);
		Harness.press(Harness.DOWN);
		assertEntry(1, 1, 0, 320, 200, 123);
		// next past the last entry leaves the pages
		Harness.press(Harness.FIRE);
		waitScreen(5);
		assertNull(field("pathData"));
	}

	/** A finish whose story page is not shipped goes on to the level-done screen. */
	@Test
	public void aFinishWithAMissingStoryPageGoesToTheLevelDoneScreen() {
		GameProgress.setDefaults(true);
		Harness.playLevel(1, 0);
		closeDialogs();
		// With no regions, only this script's op 7 can end the stage. resetEntry(0) starts it.
		GameScreen.stage.regions = new int[0];
		GameScreen.stage.scripts = new short[][] {ScriptsTest.script(1, ScriptsTest.op(7, 0, 2, 9))};
		GameScreen2.resetEntry(0);
		waitScreen(5);
	}

	@Test
	public void theTrialStopsTheSecondStageAtItsFinishAndSavesNothing() {
		GameProgress.setDefaults(true);
		// lastLevel 2 makes Continue start arenaLevel 2.
		GameProgress.lastLevel = 2;
		GameProgress.highestLevel = 2;
		Game.instance.showScreen(2);
		Harness.choose(Game.T_CONTINUE);
		Harness.waitState(2, 15000);
		Harness.press(Harness.FIRE);
		Harness.waitState(1, 5000);
		assertEquals(2, GameScreen.arenaLevel);
		closeDialogs();
		byte[] progress = SystemUtil.loadRecord(1);
		byte[] records = SystemUtil.loadRecord(6);
		reachFinish();
		waitResults();
		assertEquals(3, GameScreen.resultState);
		assertEquals(2, GameProgress.lastLevel);
		assertFalse(GameScreen.levelCleared);
		assertArrayEquals(progress, SystemUtil.loadRecord(1));
		assertArrayEquals(records, SystemUtil.loadRecord(6));
	}

	/**
	 * Stage 3 lies behind the trial limit, so the test begins there. Its op 7 (level 99) ends the
	 * game: records, saved progress, and a level-done screen that goes on without a key. State 5
	 * tests the trial flag before arenaLevel 99, so the flag ends this run with result 3; what lies
	 * behind that check (result 4) is begun behind it, with the values state 5 sets there.
	 */
	@Test
	public void theLastStageEndsTheGame() {
		GameProgress.setDefaults(true);
		Harness.playLevel(3, 0);
		closeDialogs();
		beatBossAndFinish();
		waitResults();
		assertEquals(99, GameProgress.lastLevel);
		assertEquals(99, GameProgress.highestLevel);
		assertEquals(2, GameScreen.levelRecords[1][1]);
		assertEquals(4, GameProgress.unlockMask & 4);
		assertSaved(99, 99);
		assertEquals(3, GameScreen.resultState);
		Harness.press(Harness.FIRE);
		// The stage is loaded again and state 5 is given the values it sets past the trial check,
		// so result 4 runs.
		Harness.playLevel(3, 0);
		GameScreen.screenState = 0;
		Config.nextScreen = 2;
		GameScreen.resultState = 4;
		waitResults();
		assertTrue(menuText().startsWith("Congratulations! You have finished the game."));
		Harness.press(Harness.FIRE);
		// highestLevel 99: every level group can be replayed
		Harness.choose(Game.T_REPLAY);
		// With highestLevel 99, the replay menu lists both groups.
		assertEquals(2, Game.currentMenu.items.size());
	}

	@Test
	public void clearingProgressEmptiesTheStoresAndRestartsTheStage() {
		Harness.newGame();
		closeDialogs();
		touch(item(0));
		GameProgress.lastLevel = 1;
		GameProgress.highestLevel = 1;
		GameProgress.updateProgress();
		assertSaved(1, 1);
		// the cheat menu's "Clear RMS" (item 9) sends action 17
		GameScreen2.instance.onAction(119);
		waitScreen(9);
		// Nine DOWNs from item 0 select item 9, "Clear RMS".
		for (int i = 0; i < 9; i++) {
			Harness.press(Harness.DOWN);
		}
		Harness.press(Harness.FIRE);
		waitScreen(5);
		assertFalse("text 159", GameScreen.levelCleared);
		assertSaved(0, 0);
		assertEquals(0, GameProgress.bonusKeys[0][0]);
		// The caps are back to the new game's values.
		assertEquals(100, GameScreen.maxMana);
		// Loading after the clear finds no saved game and keeps the emptied tables.
		GameProgress.load();
		assertFalse(GameProgress.hasSavedGame());
		assertEquals(0, GameProgress.bonusKeys[0][0]);
		Harness.press(Harness.FIRE);
		Harness.waitState(2, 15000);
		assertEquals(0, GameScreen.arenaLevel);
	}

	// ------------------------------------------------------------------ helpers

	/** Fire until no dialog box is open (a closed box may lead to the next one). */
	static void closeDialogs() {
		// At most 10 presses, so a box that never closes fails at the assert instead of looping.
		for (int i = 0; i < 10 && GameScreen.activeDialog != -1; i++) {
			Harness.press(Harness.FIRE);
			Harness.frames(3);
		}
		assertEquals(-1, GameScreen.activeDialog);
	}

	/** The level item of that type on the loaded stage. */
	static ActorData item(int type) {
		ActorData[] actors = GameScreen.stage.actors;
		for (int i = 0; i < actors.length; i++) {
			if (actors[i].category == 5 && actors[i].typeId == type) {
				return actors[i];
			}
		}
		throw new AssertionError("no item of type " + type);
	}

	/**
	 * Puts the hero beside the actor and lets the view settle, then on it, and waits for the pickup
	 * (group 0 or 8 left).
	 */
	static void touch(final ActorData actor) {
		final int group = actor.group;
		// 40 px to the left first, so the view can settle before the overlap.
		GameScreen.hero.posX = actor.posX - (40 << 16);
		GameScreen.hero.posY = actor.posY;
		Harness.frames(12);
		GameScreen.hero.posX = actor.posX;
		GameScreen.hero.posY = actor.posY;
		Harness.waitTick("the pickup", new Harness.Check() {
			public boolean ok() {
				// Any change of group counts as the pickup, whether it goes to 0 or 8.
				return actor.group != group;
			}
		}, 3000);
	}

	static void waitUntil(String what, final ActorData actor, final int group) {
		Harness.waitTick(what, new Harness.Check() {
			public boolean ok() {
				return actor.group == group;
			}
		}, 5000);
	}

	/** Every stage's finish region covers columns 37-38. */
	static void reachFinish() {
		// With 16 px tiles, 600 px is column 37 (600 / 16 = 37.5).
		GameScreen.hero.posX = 600 << 16;
		GameScreen.hero.posY = 200 << 16;
	}

	/** The boss (type 14) beaten opens the locked finish; then the hero walks into it. */
	private static void beatBossAndFinish() {
		final ActorData boss = find(14);
		// Group 6 with anim 4 beats the boss as in the drop test. It turns to group 8 once its
		// down animation ends.
		boss.group = 6;
		boss.sprite.setAnim(4);
		Harness.waitFor("the finish unlocked", new Harness.Check() {
			public boolean ok() {
				return GameScreen.activeDialog != -1 && boss.group == 8;
			}
		}, 5000);
		closeDialogs();
		reachFinish();
	}

	private static ActorData find(int type) {
		ActorData[] actors = GameScreen.stage.actors;
		for (int i = 0; i < actors.length; i++) {
			if (actors[i].category == 2 && actors[i].typeId == type) {
				return actors[i];
			}
		}
		throw new AssertionError("no enemy of type " + type);
	}

	static void waitScreen(final int state) {
		Harness.waitFor("screen state " + state, new Harness.Check() {
			public boolean ok() {
				return GameScreen.screenState == state;
			}
		}, 5000);
	}

	/** The game was left for the results menu. */
	static void waitResults() {
		Harness.waitFor("the results", new Harness.Check() {
			public boolean ok() {
				// A menu can show before its text lines, so this also waits for some text.
				return !Display2.playing && Game.currentMenu != null && menuText().length() > 0;
			}
		}, 5000);
	}

	/** The text lines of the current menu. */
	static String menuText() {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < Game.currentMenu.items.size(); i++) {
			MenuItem item = (MenuItem)Game.currentMenu.items.elementAt(i);
			// Only kind 1 items with String values are text lines. Each is trimmed and joined with
			// single spaces.
			if (item.kind == 1 && item.value instanceof String) {
				text.append(((String)item.value).trim()).append(' ');
			}
		}
		return text.toString().trim();
	}

	static void assertRow(int[][] table, int level, int posX) {
		for (int i = 0; i < table.length; i++) {
			if (table[i][0] == level && table[i][1] == posX) {
				return;
			}
		}
		fail("no row {" + level + ", " + posX + "}");
	}

	/** The progress store begins with highestLevel, lastLevel. */
	static void assertSaved(int highest, int last) {
		try {
			// DataInputStream reads big-endian ints, so the first 8 bytes of store 1 hold the two
			// values.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(SystemUtil.loadRecord(1)));
			assertEquals(highest, in.readInt());
			assertEquals(last, in.readInt());
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	private static void assertEntry(int page, int entry, int anim, int x, int y, int text) {
		// The screen state is read after two painted frames, so it matches what was drawn.
		CheatsTest.paintedFrames(2);
		assertEquals(page, ((Integer)field("pageIndex")).intValue());
		assertEquals(entry, ((Integer)field("entryIndex")).intValue());
		assertEquals(text, ((Integer)field("messageIndex")).intValue());
		Spinner mover = (Spinner)field("downMover");
		assertTrue(mover.visible);
		assertEquals(anim, mover.animId);
		assertEquals(x, mover.x);
		assertEquals(y, mover.y);
	}

	/** A private member of the game screen. */
	private static Object field(String name) {
		try {
			// Any lookup or access failure fails the test.
			Field f = GameScreen2.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(GameScreen2.instance);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
