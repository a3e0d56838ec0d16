import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The other side of a fight: enemies chase, take the places around the hero, attack and
 * shoot, die and drop; the boss and its bar; the hero hurt, the cooldown between hits, death, the
 * game-over screen, continue and give up.
 */
public class EnemyTest {
	@BeforeClass
	public static void start() {
		Harness.ensureStarted();
	}

	@Test
	public void enemiesChaseIntoThePlacesBesideTheHeroAndAttack() {
		// Health 2000 lets the hero take several hits without falling.
		play(0, 2000);
		final ActorData a = enemy(1, 0);
		final ActorData b = enemy(1, 1);
		only(a, b);
		place(a, 60, -30, 3);
		place(b, 90, -30, 3);
		// one takes the place on the right, the other goes round the hero to the one on the left
		Harness.waitFor("both places beside the hero", new Harness.Check() {
			public boolean ok() {
				return a.posY == hero().posY && b.posY == hero().posY
					&& Math.abs(a.posX - b.posX) == 96 << 16 && a.posX + b.posX == 2 * hero().posX;
			}
		}, 15000);
		Harness.waitTick("an attack", new Harness.Check() {
			public boolean ok() {
				return hero().baseValue < 2000;
			}
		}, 5000);
		// stats[2] totals the damage the hero has taken.
		assertEquals(2000 - hero().baseValue, GameScreen.stats[2]);
		// Each hit takes the enemy's size, so the loss is a whole number of hits.
		assertEquals(0, (2000 - hero().baseValue) % a.size);
	}

	@Test
	public void aShooterKeepsItsDistanceAndShootsAtTheHero() {
		play(0, 200);
		final ActorData shooter = enemy(3, 0);
		only(shooter, null);
		place(shooter, 180, 0, 3);
		Harness.waitTick("a shot to hit", new Harness.Check() {
			public boolean ok() {
				return hero().baseValue < 200;
			}
		}, 8000);
		// a shot takes 8; the shooter stays its follow distance away
		assertEquals(200 - 8, hero().baseValue);
		assertEquals(8, GameScreen.stats[2]);
		// The shooter stays its bound width to the hero's right.
		assertEquals(hero().posX + (shooter.getBoundWidth() << 16), shooter.posX);
	}

	@Test
	public void aKilledEnemyFallsAndLeavesADropThatFades() {
		play(0, 200);
		final ActorData enemy = enemy(1, 0);
		only(enemy, null);
		place(enemy, 30, 0, 0);
		enemy.baseValue = 10;
		Harness.press(Harness.FIRE);
		String anims = anims(enemy, 8, 5000);
		// knocked back (3), down (4), then a drop of health (11), mana (12) or both (13)
		assertTrue(anims, anims.startsWith("0 3 4 "));
		assertEquals(1, GameScreen.stats[1]);
		int drop = enemy.sprite.animId;
		assertTrue(anims, drop >= 11 && drop <= 13);
		// A health drop (11) keeps half the full health in baseValue and a mana drop (12) keeps
		// half in hp. Drop 13 keeps both, and otherwise the other value is 0.
		assertEquals(drop == 12 ? 0 : enemy.fullHealth() / 2, enemy.baseValue);
		assertEquals(drop == 11 ? 0 : enemy.fullHealth() / 2, enemy.hp);
		Harness.waitFor("the drop to fade", new Harness.Check() {
			public boolean ok() {
				return enemy.group == -1;
			}
		}, 10000);
		assertEquals(200, hero().baseValue);
	}

	@Test
	public void theBossHurtsShowsItsBarAndTakesDamageOnlyFromSpecials() {
		play(1, 2000);
		final ActorData boss = enemy(14, 0);
		only(boss, null);
		place(boss, 60, 0, 3);
		Harness.waitTick("the boss's attack", new Harness.Check() {
			public boolean ok() {
				return hero().baseValue < 2000;
			}
		}, 8000);
		assertEquals(2000 - boss.size, hero().baseValue);
		// the bar (image 22) shows the boss's health against its full health
		boss.sprite.paused = true;
		place(boss, 30, 0, 0);
		// untouched, full: its type's health (ActorData.fullHealth)
		assertEquals(2000, boss.baseValue);
		// At full health both sample points of the bar are coloured; at half health only the left
		// one is.
		assertEquals(BAR, Harness.pixel(100, 42));
		assertEquals(BAR, Harness.pixel(140, 42));
		boss.baseValue = 1000;
		assertEquals(BAR, Harness.pixel(100, 42));
		assertEquals(0, Harness.pixel(140, 42));
		// the combo only makes it flinch
		Harness.press(Harness.FIRE);
		waitHeroIdle();
		assertEquals(5, boss.sprite.animId);
		assertEquals(1000, boss.baseValue);
		// the thrown object of special 0 hurts it, and a boss that falls opens the stage's end
		place(boss, 90, 0, 0);
		boss.baseValue = 40;
		hero().hp = 100;
		Harness.press(Harness.FIRE);
		Harness.waitFor("the combo", new Harness.Check() {
			public boolean ok() {
				return GameScreen.anim.animId == 3;
			}
		}, 3000);
		Harness.press(Harness.UP);
		Harness.waitFor("the boss to fall", new Harness.Check() {
			public boolean ok() {
				return boss.group == 6;
			}
		}, 5000);
		boss.sprite.paused = false;
		Harness.waitFor("the stage's end to open", new Harness.Check() {
			public boolean ok() {
				// Bit 0 of regions[19] is cleared once the boss has fallen.
				return (GameScreen.stage.regions[3 * 5 + 4] & 1) == 0;
			}
		}, 8000);
	}

	@Test
	public void aHitHurtsTheHeroOnceUntilTheCooldownIsOver() {
		play(0, 200);
		ActorData enemy = enemy(1, 0);
		only(enemy, null);
		// group 11 swings anim 2 for ever; its attack box is out for two ticks of each swing
		place(enemy, 48, 0, 11);
		enemy.sprite.facing = 1;
		// scrollX after each tick, from the tick of the first hit until the second
		final int hurt = 200 - enemy.size;
		final Vector cooldown = new Vector();
		Harness.everyFrame(new Runnable() {
			int tick = -1;

			public void run() {
				// Takes one sample per tick, since tutorialStep changes each tick, for as long as
				// the hero has taken exactly one hit.
				if (GameScreen.tutorialStep != tick && hero().baseValue == hurt) {
					tick = GameScreen.tutorialStep;
					cooldown.addElement(new Integer(GameScreen.scrollX));
				}
			}
		});
		Harness.waitFor("a second hit", new Harness.Check() {
			public boolean ok() {
				return hero().baseValue < hurt;
			}
		}, 8000);
		Harness.everyFrame(null);
		// 7 ticks without damage (the attack box's second tick among them), counted down one per
		// tick from the hit's own; the next swing hurts again
		String counted = cooldown.toString();
		assertTrue(counted, counted.startsWith("[6, 5, 4, 3, 2, 1, 0, 0"));
		assertEquals(200 - 2 * enemy.size, hero().baseValue);
		assertEquals(2 * enemy.size, GameScreen.stats[2]);
		// the health bar (image 8, 46 px with its caps) is blacked from the right: 14 of 200 is 3 px
		assertEquals(0, Harness.pixel(141, 10));
		assertEquals(HEALTH, Harness.pixel(139, 10));
	}

	@Test
	public void theHeroFallsAndTheLeftSoftKeyContinues() {
		play(0, 200);
		die();
		assertEquals(1, GameScreen.stats[4]);
		assertEquals(Menu.wrapText(Config.texts[149], Config.screenWidth - 4, 3)[0], GameProgress.messageLines[0]);
		Harness.press(Harness.SOFT_LEFT);
		Harness.waitFor("the revive", new Harness.Check() {
			public boolean ok() {
				return GameScreen.screenState == 4 && GameScreen.anim.animId == 16;
			}
		}, 5000);
		// the same stage again, from its intro, with full health
		Harness.waitState(2, 15000);
		assertEquals(0, GameScreen.arenaLevel);
		Harness.press(Harness.FIRE);
		Harness.waitState(1, 5000);
		assertEquals(200, hero().baseValue);
		assertEquals(0, hero().group);
	}

	@Test
	public void theRightSoftKeyGivesUpAndGoesBackToTheMenus() {
		play(0, 200);
		die();
		Harness.press(Harness.SOFT_RIGHT);
		Harness.waitFor("the results", new Harness.Check() {
			public boolean ok() {
				return !Display2.playing && Game.currentMenu != null;
			}
		}, 5000);
		// result 2, "not done", and OK back to the main menu
		assertEquals(2, GameScreen.resultState);
		assertTrue(Config.texts[Game.T_RESULT_1 + 1].startsWith((String)((MenuItem)Game.currentMenu.items.elementAt(0)).value));
		Harness.choose(Game.T_OK);
		assertTrue(hasItem(Game.T_NEW_GAME));
		assertFalse(Display2.playing);
	}

	// ---------------------------------------------------------------- helpers

	private static final int BAR = 0x9030C0, HEALTH = 0xD02020;

	/**
	 * A level in play, its dialogs closed, the hero facing right with the given health at x 120 on
	 * a row where enemies beside him meet no wall: y 230 on stage 1, 250 on stage 2.
	 */
	private static void play(int level, int health) {
		// Set before the level starts, because the hero's health and mana come from these.
		GameScreen.maxHealth = (short)health;
		GameScreen.maxMana = 100;
		GameScreen2.bitIndex = 0;
		Harness.toMainMenu();
		Harness.playLevel(level, 0);
		Harness.closeDialogs();
		waitHeroIdle();
		hero().posX = 120 << 16;
		hero().posY = (level == 0 ? 230 : 250) << 16;
		GameScreen.anim.facing = 0;
		Harness.frames(2);
		// The stats are cleared after setup, so each test counts only its own hits.
		Images.fill(GameScreen.stats, 0);
	}

	private static boolean hasItem(int textId) {
		for (int i = 0; i < Game.currentMenu.items.size(); i++) {
			if (((MenuItem)Game.currentMenu.items.elementAt(i)).intValue == textId) {
				return true;
			}
		}
		return false;
	}

	private static ActorData hero() {
		return GameScreen.hero;
	}

	/** The n-th enemy of a type on the stage. */
	private static ActorData enemy(int type, int n) {
		ActorData[] actors = GameScreen.stage.actors;
		for (int i = 0; i < actors.length; i++) {
			// n counts down only on matching enemies, so n = 1 returns the second enemy of the
			// type.
			if (actors[i].category == 2 && actors[i].typeId == type && n-- == 0) {
				return actors[i];
			}
		}
		return null;
	}

	/** Every other enemy leaves play (group -1). */
	private static void only(ActorData a, ActorData b) {
		ActorData[] actors = GameScreen.stage.actors;
		for (int i = 0; i < actors.length; i++) {
			if (actors[i].category == 2 && actors[i] != a && actors[i] != b) {
				actors[i].group = -1;
			}
		}
	}

	/** An enemy dx, dy px from the hero, in a group, its animation restarted. */
	private static void place(ActorData enemy, int dx, int dy, int group) {
		enemy.posX = hero().posX + (dx << 16);
		enemy.posY = hero().posY + (dy << 16);
		enemy.group = (byte)group;
		// The animation restarts at 0, so a leftover swing or fall does not carry over.
		enemy.sprite.setAnim(0);
	}

	/** An enemy right next to the hero swings at him until he falls and the game-over screen shows. */
	private static void die() {
		// Health 5 is less than one hit, so the first swing kills.
		hero().baseValue = 5;
		ActorData enemy = enemy(1, 0);
		only(enemy, null);
		place(enemy, 48, 0, 11);
		enemy.sprite.facing = 1;
		Harness.waitFor("the hero to fall", new Harness.Check() {
			public boolean ok() {
				return GameScreen.anim.animId == 7;
			}
		}, 5000);
		assertEquals(0, hero().baseValue);
		assertEquals(4, hero().group);
		Harness.waitFor("the game-over screen", new Harness.Check() {
			public boolean ok() {
				return GameScreen.screenState == 6;
			}
		}, 5000);
	}

	private static void waitHeroIdle() {
		Harness.waitFor("the hero back in group 0", new Harness.Check() {
			public boolean ok() {
				// Group 0 alone is not enough: an open dialog or frozen scripts would still hold
				// play.
				return GameScreen.hero.group == 0 && GameScreen.activeDialog == -1 && !GameScreen.scriptsFrozen;
			}
		}, 15000);
	}

	/** An enemy's animations in the order they start, until it is in a group or ms have passed. */
	private static String anims(final ActorData enemy, final int group, long ms) {
		final Vector seen = new Vector();
		final boolean[] done = {false};
		// sampled after each tick, so an animation of one tick is seen too
		Harness.everyFrame(new Runnable() {
			public void run() {
				Integer anim = new Integer(enemy.sprite.animId);
				if (!done[0] && (seen.isEmpty() || !seen.lastElement().equals(anim))) {
					seen.addElement(anim);
				}
				// done is set after the sample, so the animation of the tick that reaches the
				// group is still recorded.
				done[0] |= enemy.group == group;
			}
		});
		long end = System.currentTimeMillis() + ms;
		// If ms pass first, this returns what was seen so far.
		while (!done[0] && System.currentTimeMillis() < end) {
			Harness.sleep(20);
		}
		Harness.everyFrame(null);
		return Harness.join(seen);
	}

}
