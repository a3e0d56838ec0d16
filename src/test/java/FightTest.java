import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The hero's attacks on the first stage: the combo on enemies and props, the dash, the
 * slam, choosing a special with the left soft key, the four specials, and their mana costs.
 */
public class FightTest {
	@BeforeClass
	public static void start() {
		Harness.ensureStarted();
	}

	@Test
	public void threeFirePressesMakeTheComboThatHurtsMoreWithEachHit() {
		final ActorData enemy = play(100, 30);
		// a paused sprite is skipped by the actor loop: the enemy takes the hits where it stands
		enemy.sprite.paused = true;
		enemy.baseValue = 200;
		// fire again in the first half of anims 3 and 17 chains the next one
		final Vector anims = new Vector();
		final Vector health = new Vector();
		final boolean[] done = {false};
		// after each tick of the attack, until the hero is back in group 0
		Harness.everyFrame(new Runnable() {
			public void run() {
				// done is set only once the hero is back in group 0 after at least one recorded
				// anim, so the ticks before the attack starts don't end the recording.
				done[0] |= GameScreen.hero.group == 0 && !anims.isEmpty();
				if (!done[0] && GameScreen.hero.group != 0) {
					addChange(anims, GameScreen.anim.animId);
					addChange(health, enemy.baseValue);
				}
			}
		});
		Harness.press(Harness.FIRE);
		int seen = 0;
		for (long end = System.currentTimeMillis() + 5000; !done[0] && System.currentTimeMillis() < end; Harness.sleep(5)) {
			// Each recorded anim is read once, so each new 3 or 17 gives exactly one more press.
			int anim = anims.size() > seen ? ((Integer)anims.elementAt(seen++)).intValue() : -1;
			if (anim == 3 || anim == 17) {
				Harness.press(Harness.FIRE);
			}
		}
		Harness.everyFrame(null);
		assertEquals("3 17 18", Harness.join(anims));
		// Three hits of 25, 35 and 40.
		assertEquals("200 175 140 100", Harness.join(health));
		// stats[3] totals the damage dealt: 25 + 35 + 40 = 100.
		assertEquals(100, GameScreen.stats[3]);
		assertEquals(2, enemy.group);
	}

	@Test
	public void theComboBreaksAPropAndRunsItsScript() {
		// The melee enemy leaves play, so the combo can reach only the crate.
		play(100, 30).group = -1;
		ActorData crate = actor(3);
		crate.posX = GameScreen.hero.posX + (25 << 16);
		crate.posY = GameScreen.hero.posY;
		Harness.press(Harness.FIRE);
		waitIdle();
		// the crate's script (op 25) plays its breaking animation; op 37 then removes it
		assertEquals(-1, crate.baseValue);
		assertEquals(1, crate.sprite.animId);
		Harness.waitFor("the crate to go", new Harness.Check() {
			public boolean ok() {
				return actor(3) == null;
			}
		}, 3000);
	}

	@Test
	public void rightDuringTheComboDashesThroughAnEnemy() {
		ActorData enemy = play(100, 70);
		int x = GameScreen.hero.posX;
		Harness.press(Harness.FIRE);
		waitAnim(3);
		Harness.press(Harness.RIGHT);
		String anims = animsUntilIdle();
		assertTrue(anims, anims.indexOf("4 5") >= 0);
		// 120 px ahead; the dash's last step carries it one step (12 px) past that
		assertTrue(GameScreen.hero.posX >= x + (120 << 16));
		// The dash costs manaCost(5).
		assertEquals(100 - GameScreen2.manaCost(5), GameScreen.hero.hp);
		assertEquals(50 - 35, enemy.baseValue);
		assertEquals(1, GameScreen.stats[8]);
	}

	@Test
	public void downDuringTheComboSlamsAndKnocksEnemiesBack() {
		final ActorData enemy = play(100, 70);
		int x = enemy.posX;
		Harness.press(Harness.FIRE);
		waitAnim(3);
		Harness.press(Harness.DOWN);
		waitAnim(6);
		// knocked back (3) two steps of 24 px, up again (6), then it comes back (group 3) to fight
		final Vector seen = new Vector();
		final int[] farthest = {x};
		Harness.waitTick("the enemy back in group 3", new Harness.Check() {
			public boolean ok() {
				if (enemy.group != 3) {
					addChange(seen, enemy.sprite.animId);
					farthest[0] = Math.max(farthest[0], enemy.posX);
				}
				return enemy.group == 3;
			}
		}, 3000);
		assertEquals("0 3 6", Harness.join(seen));
		// Two steps of 24 px make 48 px.
		assertEquals(x + (48 << 16), farthest[0]);
		assertEquals(3, enemy.group);
		assertEquals(50, enemy.baseValue);
		assertEquals(1, GameScreen.stats[7]);
	}

	@Test
	public void theLeftSoftKeyChoosesTheSpecialThatTheGaugeShows() {
		play(100, 70);
		assertEquals(0, GameScreen2.bitIndex);
		// mana 100 fills the gauge of special 0 (40) ...
		assertEquals(GAUGE[0], Harness.pixel(16, 290));
		pressSoftLeft(1);
		pressSoftLeft(2);
		// ... but not the one of special 2 (150): its top third is covered
		assertEquals(COVER, Harness.pixel(16, 290));
		assertEquals(GAUGE[2], Harness.pixel(16, 310));
		pressSoftLeft(3);
		pressSoftLeft(0);
	}

	/**
	 * The tutorial locks specials 2 and 3 (op 41, inputFlags bits 7 and 8) until it has taught the
	 * others: the chosen slot moves off a locked one, the left soft key skips them, and the cheat
	 * menu's "Unlock attacks" frees them at once.
	 */
	@Test
	public void theTutorialsLockedSpecialsAreSkippedUntilTheCheatFreesThem() {
		GameScreen2.bitIndex = 2;
		Harness.toMainMenu();
		Harness.choose(Game.T_TUTORIALS);
		Harness.press(Harness.FIRE);
		Harness.waitState(2, 15000);
		Harness.press(Harness.FIRE);
		Harness.waitState(1, 5000);
		// 0x180 is bits 7 and 8, which lock specials 2 and 3. The chosen slot has moved from 2 to
		// 0.
		assertEquals(0x180, GameScreen.inputFlags);
		assertEquals(0, GameScreen2.bitIndex);
		// the boxes up to the one that waits for the left soft key, then play
		for (int i = 0; i < 5 && GameScreen.activeDialog != 222; i++) {
			Harness.press(Harness.FIRE);
			Harness.frames(4);
		}
		Harness.press(Harness.SOFT_LEFT);
		Harness.closeDialogs();
		setSlot(1);
		// From slot 1 the key skips the locked 2 and 3 and wraps to 0.
		pressSoftLeft(0);
		// "Unlock attacks"
		CheatsTest.openCheats();
		CheatsTest.choose(2);
		Harness.press(Harness.SOFT_RIGHT);
		Harness.waitState(1, 2000);
		assertEquals(0, GameScreen.inputFlags);
		// With the lock gone, the key steps through 1 and 2 again.
		pressSoftLeft(1);
		pressSoftLeft(2);
	}

	@Test
	public void special0ThrowsAnObject() {
		ActorData enemy = play(100, 90);
		enemy.baseValue = 200;
		special(0);
		waitAnim(9);
		assertEquals(100 - GameScreen2.manaCost(0), GameScreen.hero.hp);
		Harness.waitTick("the throw", new Harness.Check() {
			public boolean ok() {
				return actor(4) != null;
			}
		}, 3000);
		ActorData thrown = actor(4);
		int x = thrown.posX;
		Harness.ticks(2);
		// The thrown object moves right, the way the hero faces.
		assertTrue(thrown.posX > x);
		waitIdle();
		assertEquals(200 - 50, enemy.baseValue);
		assertEquals(1, GameScreen.stats[9]);
	}

	@Test
	public void special1CastsABeamUntilAKeyIsPressed() {
		ActorData enemy = play(100, 90);
		enemy.baseValue = 200;
		special(1);
		waitAnim(10);
		// the mana goes when the beam starts
		assertEquals(100, GameScreen.hero.hp);
		waitAnim(11);
		Harness.ticks(3);
		assertEquals(100 - GameScreen2.manaCost(1), GameScreen.hero.hp);
		assertEquals(200 - 25, enemy.baseValue);
		assertEquals(7, enemy.sprite.animId);
		assertEquals(11, GameScreen.anim.animId);
		Harness.press(Harness.LEFT);
		waitIdle();
		assertEquals(0, GameScreen.anim.animId);
	}

	@Test
	public void special2PicksItsTargetsWithNumberKeys() {
		final ActorData enemy = play(200, 90);
		enemy.baseValue = 200;
		special(2);
		waitAnim(12);
		// the rings freeze the enemies in range (anim 9) and mark them with numbers
		Harness.waitFor("the marks", new Harness.Check() {
			public boolean ok() {
				return enemy.sprite.animId == 9;
			}
		}, 5000);
		assertEquals(200 - GameScreen2.manaCost(2), GameScreen.hero.hp);
		assertEquals(200 - 5, enemy.baseValue);
		// the one enemy has one of the nine numbers; once it is picked the hero's sprite strikes
		// it where it stands, 90 px away (his own attack box reaches 40), and comes back
		for (char digit = '1'; digit <= '9' && enemy.baseValue == 200 - 5; digit++) {
			// Tries digits until the enemy's health leaves 195, which means its number was picked.
			Harness.press(Harness.key(digit));
			Harness.ticks(2);
		}
		waitIdle();
		// The sprite's x is back at 0, so it has returned to the hero.
		assertEquals(0, GameScreen.anim.x);
		assertEquals(200 - 5 - 75, enemy.baseValue);
		assertEquals(10, enemy.sprite.animId);
	}

	@Test
	public void special3SendsHomingMarks() {
		ActorData enemy = play(400, 90);
		enemy.baseValue = 150;
		special(3);
		String anims = animsUntilIdle();
		assertTrue(anims, anims.startsWith("13 14"));
		assertEquals(400 - GameScreen2.manaCost(3), GameScreen.hero.hp);
		// two marks of 75 each; then no one is left and the anim ends
		assertTrue(enemy.group == 6 || enemy.group == 8);
		assertEquals(150, GameScreen.stats[3]);
	}

	@Test
	public void aSpecialNeedsItsManaAndTheBeamEndsWithIt() {
		ActorData enemy = play(100, 90);
		enemy.sprite.paused = true;
		for (int slot = 0; slot < 4; slot++) {
			setSlot(slot);
			// One short of the cost, the special is refused: only the combo's anim 3 plays and the
			// mana stays.
			GameScreen.hero.hp = (short)(GameScreen2.manaCost(slot) - 1);
			special(slot);
			assertEquals("special " + slot, "3", animsUntilIdle());
			assertEquals(GameScreen2.manaCost(slot) - 1, GameScreen.hero.hp);
		}
		// the dash needs 80 too
		GameScreen.hero.hp = 79;
		Harness.press(Harness.FIRE);
		waitAnim(3);
		Harness.press(Harness.LEFT);
		assertEquals("3", animsUntilIdle());
		assertEquals(79, GameScreen.hero.hp);
		// the beam takes 40 when it starts and stops below 40
		setSlot(1);
		GameScreen.hero.hp = 40;
		special(1);
		Harness.waitFor("the beam's mana", new Harness.Check() {
			public boolean ok() {
				return GameScreen.hero.hp == 0;
			}
		}, 5000);
		Harness.ticks(2);
		assertEquals(0, GameScreen.hero.group);
		assertEquals(0, GameScreen.anim.animId);
	}

	// ---------------------------------------------------------------- helpers

	/** The gauge's frame of each special (image 15) and its cover (image 16). */
	private static final int[] GAUGE = {0xE0C040, 0x40A0E0, 0x60D060, 0xE06060};
	private static final int COVER = 0x404040;

	/**
	 * The first stage in play, its dialogs closed: the hero at (120, 230) facing right with full
	 * health and the given mana, one melee enemy standing distance px ahead; the other enemies are
	 * gone.
	 */
	private static ActorData play(int mana, int distance) {
		GameScreen.maxHealth = 200;
		// maxMana is at least the mana given, so tests with mana above 100 get it.
		GameScreen.maxMana = (short)Math.max(100, mana);
		GameScreen2.bitIndex = 0;
		Harness.toMainMenu();
		Harness.playLevel(0, 0);
		Harness.closeDialogs();
		waitIdle();
		ActorData enemy = null;
		ActorData[] actors = GameScreen.stage.actors;
		for (int i = 0; i < actors.length; i++) {
			if (actors[i].category == 2) {
				if (enemy == null && actors[i].typeId == 1) {
					enemy = actors[i];
				} else {
					// Every enemy but the first of type 1 leaves play.
					actors[i].group = -1;
				}
			}
		}
		ActorData hero = GameScreen.hero;
		hero.hp = (short)mana;
		hero.posX = 120 << 16;
		hero.posY = 230 << 16;
		GameScreen.anim.facing = 0;
		enemy.posX = hero.posX + (distance << 16);
		enemy.posY = hero.posY;
		enemy.group = 0;
		enemy.sprite.setAnim(0);
		// Two ticks let the new positions take effect before the stats are cleared.
		Harness.ticks(2);
		Images.fill(GameScreen.stats, 0);
		return enemy;
	}

	/** The first actor of a category that is still in play, or null. */
	private static ActorData actor(int category) {
		ActorData[] actors = GameScreen.stage.actors;
		for (int i = 0; i < actors.length; i++) {
			if (actors[i].category == category && actors[i].group != -1) {
				return actors[i];
			}
		}
		return null;
	}

	/** Up during the combo's first half starts the chosen special. */
	private static void special(int slot) {
		setSlot(slot);
		Harness.press(Harness.FIRE);
		waitAnim(3);
		Harness.press(Harness.UP);
	}

	private static void setSlot(int slot) {
		while (GameScreen2.bitIndex != slot) {
			// Each step asserts the next slot in turn, so a locked slot on the way fails the test.
			pressSoftLeft((GameScreen2.bitIndex + 1) % 4);
		}
	}

	private static void pressSoftLeft(int expected) {
		Harness.press(Harness.SOFT_LEFT);
		Harness.ticks(1);
		assertEquals(expected, GameScreen2.bitIndex);
	}

	private static void waitAnim(final int anim) {
		Harness.waitFor("hero anim " + anim, new Harness.Check() {
			public boolean ok() {
				return GameScreen.anim.animId == anim;
			}
		}, 5000);
	}

	private static void waitIdle() {
		Harness.waitFor("the hero back in group 0", new Harness.Check() {
			public boolean ok() {
				return GameScreen.hero.group == 0 && GameScreen.activeDialog == -1;
			}
		}, 15000);
	}

	/** The hero's animations in the order they start, until he is back in group 0. */
	private static String animsUntilIdle() {
		// Waits for the attack to start first. Otherwise group 0 from before the press is handled
		// would end the recording at once.
		Harness.waitFor("an attack", new Harness.Check() {
			public boolean ok() {
				return GameScreen.hero.group != 0;
			}
		}, 3000);
		final Vector seen = new Vector();
		Harness.waitTick("the hero back in group 0", new Harness.Check() {
			public boolean ok() {
				if (GameScreen.hero.group != 0) {
					addChange(seen, GameScreen.anim.animId);
				}
				return GameScreen.hero.group == 0;
			}
		}, 15000);
		return Harness.join(seen);
	}

	/** Adds the value unless it is the last one already: the values in the order they start. */
	private static void addChange(Vector seen, int value) {
		Integer v = new Integer(value);
		if (seen.isEmpty() || !seen.lastElement().equals(v)) {
			seen.addElement(v);
		}
	}

}
