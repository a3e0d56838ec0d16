/*
 * Checks progress and settings kept in the RMS record stores. The first test runs two static steps
 * through Harness.inChildJvm with one fresh home: the first collects item 0 and finishes the first
 * stage, and the second expects Continue, the raised mana cap and the item still hidden.
 * theSaveLayoutRoundTrips writes non-default values with save and saveSettings, resets them, and
 * checks that load brings each one back. The last test deletes, empties or cuts short the stores
 * and checks that load falls back to the new-game values listed in assertNewGame.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Progress in the record stores, loaded at start; continue after a restart. */
public class SaveTest {
	@Test
	public void continueAfterARestartResumesAtTheLevelReachedAndItemsStayCollected() throws Exception {
		File home = Harness.freshHome("continue");
		Harness.inChildJvm(home, SaveTest.class, "collectAnItemAndFinishTheFirstStage");
		Harness.inChildJvm(home, SaveTest.class, "continueAtTheSecondStage");
	}

	static void collectAnItemAndFinishTheFirstStage() {
		// The home is fresh, so nothing is saved yet; otherwise the later Continue check would
		// prove nothing.
		assertFalse(GameProgress.hasSavedGame());
		// tutorials off: The Road's finish leads to The Gate
		Config.settings[4] = 0;
		Harness.newGame();
		ProgressTest.closeDialogs();
		ProgressTest.touch(ProgressTest.item(0));
		ProgressTest.reachFinish();
		ProgressTest.waitScreen(5);
	}

	static void continueAtTheSecondStage() {
		// Continue as the first main menu item shows the saved game was found at start.
		assertEquals(Game.T_CONTINUE, ((MenuItem)Game.currentMenu.items.elementAt(0)).intValue);
		// The new game's cap of 100 plus 100 from the type 0 item gives 200.
		assertEquals(200, GameScreen.maxMana);
		assertEquals(3, GameScreen.levelRecords[0][2]);
		Harness.choose(Game.T_CONTINUE);
		Harness.waitState(2, 15000);
		assertEquals(1, GameScreen.arenaLevel);
		Harness.toMainMenu();
		Harness.playLevel(0, 0);
		// The collected item 0 is hidden on its level (group -1), while the untouched item 1 keeps
		// group 0.
		assertEquals(-1, ProgressTest.item(0).group);
		assertEquals(0, ProgressTest.item(1).group);
	}

	@Test
	public void theSaveLayoutRoundTrips() {
		Harness.ensureStarted();
		GameProgress.setDefaults(true);
		GameProgress.highestLevel = 3;
		// A lastLevel above highestLevel and a negative posX in rareKeys must also come back
		// unchanged.
		GameProgress.lastLevel = 101;
		GameScreen.maxHealth = 1000;
		GameScreen.maxMana = 400;
		GameScreen.achievedBits[0] = 125;
		GameScreen.achievedBits[1] = 0x15;
		GameProgress.progressFlags[0][0] = 7;
		GameProgress.progressFlags[6][0] = 1;
		GameProgress.bonusKeys[0] = new int[] {1, 150 << 16};
		GameProgress.rareKeys[31] = new int[] {4, -(3 << 16)};
		GameProgress.unlockFlags[5] = new int[] {201, 600 << 16};
		GameProgress.unlockMask = 4;
		GameScreen.levelRecords[1] = new int[] {0, 2, 3};
		Config.settings[2] = 1;
		Config.settings[4] = 0;
		GameProgress.save();
		GameProgress.saveSettings();
		// Every field goes back to its default, and options 2 and 4 to the new game's 3 and 1, so
		// each assert below passes only if load restores the value.
		GameProgress.setDefaults(true);
		Config.settings[2] = 3;
		Config.settings[4] = 1;

		GameProgress.load();
		assertEquals(3, GameProgress.highestLevel);
		assertEquals(101, GameProgress.lastLevel);
		assertEquals(1000, GameScreen.maxHealth);
		assertEquals(400, GameScreen.maxMana);
		assertArrayEquals(new int[] {125, 0x15}, GameScreen.achievedBits);
		assertEquals(7, GameProgress.progressFlags[0][0]);
		assertEquals(1, GameProgress.progressFlags[6][0]);
		assertArrayEquals(new int[] {1, 150 << 16}, GameProgress.bonusKeys[0]);
		assertArrayEquals(new int[] {4, -(3 << 16)}, GameProgress.rareKeys[31]);
		assertArrayEquals(new int[] {201, 600 << 16}, GameProgress.unlockFlags[5]);
		// Rows never written must read back as zeros, not as values from another row.
		assertArrayEquals(new int[] {0, 0}, GameProgress.unlockFlags[0]);
		assertEquals(4, GameProgress.unlockMask);
		assertArrayEquals(new int[] {0, 2, 3}, GameScreen.levelRecords[1]);
		assertArrayEquals(new int[] {0, 0, 0}, GameScreen.levelRecords[0]);
		assertEquals(1, Config.getOption(2));
		assertEquals(0, Config.getOption(4));
	}

	@Test
	public void aMissingEmptyOrShortStoreLeavesTheDefaults() throws Exception {
		Harness.ensureStarted();
		GameProgress.setDefaults(true);
		GameProgress.lastLevel = 2;
		GameProgress.bonusKeys[0] = new int[] {1, 150 << 16};
		GameProgress.unlockMask = 4;
		GameScreen.levelRecords[0][1] = 2;
		Config.settings[2] = 0;
		GameProgress.save();
		GameProgress.saveSettings();
		int[] stores = {1, 2, 6};
		for (int i = 0; i < stores.length; i++) {
			// With the stores gone, load must not fail and must leave the new-game values.
			RecordStore.deleteRecordStore("RMS" + stores[i]);
		}
		GameProgress.load();
		assertNewGame();
		// stores without a record
		for (int i = 0; i < stores.length; i++) {
			RecordStore.openRecordStore("RMS" + stores[i], true).closeRecordStore();
		}
		GameProgress.load();
		assertNewGame();
		// progress cut short after highestLevel: the rest reads as 0, and caps of 0 get the new game's
		SystemUtil.saveRecord(1, new byte[] {0, 0, 0, 2}, 4);
		GameProgress.load();
		assertEquals(2, GameProgress.highestLevel);
		assertEquals(0, GameProgress.lastLevel);
		assertEquals(200, GameScreen.maxHealth);
		assertEquals(100, GameScreen.maxMana);
	}

	private static void assertNewGame() {
		assertFalse(GameProgress.hasSavedGame());
		assertEquals(200, GameScreen.maxHealth);
		assertEquals(100, GameScreen.maxMana);
		assertEquals(0, GameProgress.bonusKeys[0][0]);
		assertEquals(0, GameProgress.unlockMask);
		assertEquals(GameScreen.levelTotal, GameScreen.levelRecords.length);
		assertEquals(0, GameScreen.levelRecords[0][1]);
		assertEquals(3, Config.getOption(2));
		assertEquals(1, Config.getOption(4));
	}
}
