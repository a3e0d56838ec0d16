import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.sound.sampled.Clip;

import org.junit.Before;
import org.junit.Test;

/**
 * Sound: the bank "/snd" is loaded at start and its clips reach MicroEmulator's player
 * (SampledAudioPlayer), whose Java Sound clip comes from the tests' stand-in device
 * (stubs/java/SoundDevice.java). A sound "plays" when the clip of its player is running.
 */
public class SoundTest {
	@Before
	public void toMainMenu() {
		Harness.ensureStarted();
		Harness.toMainMenu();
		// Option 2 at 3 lets every sound through, so each test starts with all sounds on, whatever
		// an earlier test set.
		Config.settings[2] = 3;
	}

	/**
	 * Sound 0 (the title) on the main menu, stopped by the sound option off and back with music;
	 * a run stops it and its level's load ends with sound 1.
	 */
	@Test
	public void theTitlePlaysOnTheMenuAndTheLevelsMusicAtItsStart() throws Exception {
		waitPlaying(0);
		Harness.choose(Game.T_OPTIONS);
		Harness.press(Harness.FIRE);
		// Each fire steps option 2 by one, with 3 wrapping to 0, which stops the title. From 0,
		// three fires (1, 2, 3) bring it back, and the title returns at 1.
		assertEquals(0, Config.getOption(2));
		assertFalse(playing(0));
		Harness.press(Harness.FIRE);
		waitPlaying(0);
		Harness.press(Harness.FIRE);
		Harness.press(Harness.FIRE);
		assertEquals(3, Config.getOption(2));
		Harness.press(Harness.SOFT_RIGHT);
		Harness.choose(Game.T_NEW_GAME);
		Harness.waitState(2, 15000);
		waitPlaying(1);
		assertFalse(playing(0));
	}

	/** An attack's swish is sound 2 or 3. */
	@Test
	public void anAttackPlaysASwish() throws Exception {
		Harness.newGame();
		Harness.closeDialogs();
		Harness.canvas.keyPressed(Harness.FIRE);
		try {
			Harness.waitFor("sound 2 or 3", new Harness.Check() {
				public boolean ok() {
					return playing(2) || playing(3);
				}
			}, 1000);
		} finally {
			// Released even on failure, so FIRE is not left held for the next test.
			Harness.canvas.keyReleased(Harness.FIRE);
		}
		assertFalse(playing(1));
	}

	/**
	 * The cheat menu's sound test (item 12) plays the sound chosen; option 2 lets through nothing
	 * (0), only sounds 0 and 1 (1: music), all but sound 1 (2: effects), or all (3).
	 */
	@Test
	public void theSoundTestObeysTheSoundOption() throws Exception {
		soundTest();
		// Rows are options 0 to 3 and columns are sounds 0 to 2. For example, option 2 (effects)
		// plays 0 and 2 but not 1.
		boolean[][] plays = {{false, false, false}, {true, true, false}, {true, false, true}, {true, true, true}};
		for (int option = 0; option < 4; option++) {
			// silence, as the options menu does (Game.playTitle)
			Config.settings[2] = (byte)option;
			Channel.stopAll();
			SlotCache.releaseAll();
			for (int sound = 0; sound < 3; sound++) {
				assertEquals("option " + option + " sound " + sound, plays[option][sound], fireAndListen(sound));
				if (sound < 2) {
					Harness.press(Harness.DOWN);
				}
			}
			// The three sounds leave the cursor on sound 2. Two ups bring it back to sound 0 for
			// the next option.
			Harness.press(Harness.UP);
			Harness.press(Harness.UP);
		}
	}

	/** An effect played again after its end plays again. */
	@Test
	public void anEffectPlaysAgainAfterItsEnd() throws Exception {
		soundTest();
		Harness.press(Harness.DOWN);
		Harness.press(Harness.DOWN);
		assertTrue("first", fireAndListen(2));
		// This is longer than an effect's 0.24 s, so the first play's clip has stopped before the
		// second fire.
		Harness.sleep(500);
		assertTrue("again", fireAndListen(2));
	}

	// ------------------------------------------------------------------ helpers

	/** A new game, then the cheat menu's sound test (item 12, up twice from the top) at sound 0. */
	private static void soundTest() {
		Harness.newGame();
		Harness.closeDialogs();
		CheatsTest.openCheats();
		CheatsTest.choose(12);
		// the list keeps the top level's focus (12): down wraps to sound 0
		Harness.press(Harness.DOWN);
	}

	/** Fire, and whether the sound starts within a few frames (an effect lasts 0.24 s). */
	private static boolean fireAndListen(int sound) {
		Harness.canvas.keyPressed(Harness.FIRE);
		boolean heard = false;
		// Stops at the first running poll, since a 0.24 s effect may already have ended before the
		// 400 ms run out.
		for (long end = System.currentTimeMillis() + 400; !heard && System.currentTimeMillis() < end; ) {
			Harness.sleep(10);
			heard = playing(sound);
		}
		Harness.canvas.keyReleased(Harness.FIRE);
		Harness.frames(2);
		return heard;
	}

	private static void waitPlaying(final int sound) {
		Harness.waitFor("sound " + sound, new Harness.Check() {
			public boolean ok() {
				return playing(sound);
			}
		}, 3000);
	}

	/** The clip of the player that SoundClip made for this sound is running. */
	static boolean playing(int sound) {
		try {
			// A sound's slot is slots[slotIndex[sound]]. A slot with no player yet counts as not
			// playing, and any reflection failure fails the test.
			int[] slotIndex = (int[])get(SlotCache.class, "slotIndex", null);
			Channel[] slots = (Channel[])get(SlotCache.class, "slots", null);
			Object player = get(SoundClip.class, "player", slots[slotIndex[sound]]);
			Clip clip = player == null ? null : (Clip)get(player.getClass(), "clip", player);
			return clip != null && clip.isRunning();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static Object get(Class type, String name, Object object) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}
}
