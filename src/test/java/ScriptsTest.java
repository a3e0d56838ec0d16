import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The level scripts of the shipped stages run in play (start scripts, region and prop-hit
 * triggers, dialogs, camera moves, letterbox and fades, moves and path walks, speech bubbles,
 * calls and loops, key waits, the state op), and the interpreter's rules on scripts of the test's
 * own (argument counts, delays, passes, conditions, freezing while a move runs).
 */
public class ScriptsTest {
	@Before
	public void toMainMenu() {
		Harness.ensureStarted();
		Harness.toMainMenu();
		// a test that ends in a move or a fade would leave them to the next (a level load resets
		// scriptsFrozen, not gameMode)
		GameScreen.scriptsFrozen = false;
		GameScreen.gameMode = 0;
	}

	/** Stage 1: start box, the guide's calls (a call and passes), a crate's hit, the guide's scene. */
	@Test
	public void theRoadsScriptsRunTheGuidesCallsACrateHitAndTheGuidesScene() {
		Harness.playLevel(0, 0);
		// the start script runs when fire ends the intro; the start region's box follows
		assertEquals(212, GameScreen.activeDialog);
		LevelTest.closeDialog(212);
		LevelTest.closeDialog(213);
		until("the start region locked", new Harness.Check() {
			public boolean ok() {
				// Regions are rows of 5 words. Bit 0 of a row's word 4 is the flag tested here for
				// the start region (row 0).
				return (GameScreen.stage.regions[4] & 1) == 1;
			}
		});

		// op 8 called script 1: the guide's bubble, three passes (the waits between them cut short)
		final ActorData guide = LevelTest.actor(1);
		// Script header: [0] read position (0 once the script has stopped), [1] delay, [2] passes
		// done, [3] passes.
		final short[] calls = GameScreen.stage.scripts[1];
		assertTrue(calls[0] > 0);
		assertEquals(240, guide.lastFrame);
		Harness.frames(2);
		assertBubble(Harness.screen(), guide);
		for (int pass = 1; pass <= 3; pass++) {
			final int next = pass;
			// Cleared, so the next pass's bubble text has to set it again.
			guide.lastFrame = -1;
			until("pass " + pass + " done", new Harness.Check() {
				public boolean ok() {
					if (calls[2] == next) {
						return true;
					}
					// Zeroing the delay each tick cuts the wait before the next pass short.
					calls[1] = 0;
					return false;
				}
			});
			Harness.frames(1);
			// Passes 1 and 2 leave bubble 240 showing, and the third pass clears it.
			assertEquals(pass < 3 ? 240 : -1, guide.lastFrame);
		}
		assertEquals(0, calls[0]);

		// the crate's hit (its row holds script 4): it breaks, the guide says so
		final ActorData crate = LevelTest.actor(5);
		// The view is forced too, because the camera rewrites it every tick.
		place(276, 290, 160);
		GameScreen.anim.facing = 0;
		Harness.press(Harness.FIRE);
		until("the crate broken", new Harness.Check() {
			public boolean ok() {
				return crate.group == 6 && guide.lastFrame == 243;
			}
		});
		assertEquals(1, crate.sprite.animId);

		// the guide's region: letterbox, the camera to the guide, his walk, the camera back, the
		// hero's walk to him, the enemies woken, then state 1 again (op 11)
		put(210, 170);
		until("the camera on the guide", new Harness.Check() {
			public boolean ok() {
				return GameScreen.screenState == 3 && GameScreen.scrollMode == 3 && !GameScreen.scriptsFrozen && guide.lastFrame == 241;
			}
		});
		// The camera puts the guide at screen point 120, 160.
		assertEquals((guide.posX >> 16) - 120, GameScreen.viewX);
		assertEquals((guide.posY >> 16) - 160, GameScreen.viewY);
		Harness.frames(2);
		int[] screen = Harness.screen();
		// The letterbox bars are black at the top and bottom, while the middle of the screen is
		// drawn.
		assertEquals(0, LevelTest.pixel(screen, 120, 10));
		assertEquals(0, LevelTest.pixel(screen, 120, 310));
		assertTrue(LevelTest.pixel(screen, 120, 160) != 0);
		assertBubble(screen, guide);
		until("the guide at tile 18, 9", new Harness.Check() {
			public boolean ok() {
				return guide.posX == 288 << 16 && guide.posY == 144 << 16;
			}
		});
		until("the hero beside the guide", new Harness.Check() {
			public boolean ok() {
				return GameScreen.hero.posX == 240 << 16 && GameScreen.hero.posY == 144 << 16;
			}
		});
		until("play again", new Harness.Check() {
			public boolean ok() {
				return GameScreen.screenState == 1;
			}
		});
		assertEquals(242, guide.lastFrame);
		for (int i = 2; i <= 4; i++) {
			assertTrue(LevelTest.actor(i).group != 0);
		}
		// Row 1 (words 5..9) is the guide's region, now locked.
		assertTrue((GameScreen.stage.regions[5 + 4] & 1) == 1);
	}

	/** Stage 2: the path camera and its speed marks, the camera back, a walker sent along a path, the boss. */
	@Test
	public void theGatesScriptsRunThePathCameraAWalkerAndTheBossFight() {
		LevelTest.load(1);
		Harness.press(Harness.FIRE);
		final ActorData walker = LevelTest.actor(3);
		// after each tick until box 214: letterbox, path, slow, fast, back, slide-out; the widest view
		final boolean[] seen = new boolean[6];
		final int[] widest = {0};
		Harness.waitTick("box 214", new Harness.Check() {
			public boolean ok() {
				// op 10 ends the letterbox: the bars slide out while the box (op 22) is open
				seen[5] = GameScreen.screenState == 1 && GameScreen2.fadeLevel < 0;
				if (GameScreen.activeDialog == 214) {
					return true;
				}
				seen[0] |= GameScreen.screenState == 3;
				if (GameScreen.scrollMode == 4) {
					seen[1] = true;
					// cameraStep 17 and 25 are the slow and fast speed marks on the path.
					seen[2] |= GameScreen.cameraStep == 17;
					seen[3] |= GameScreen.cameraStep == 25;
				}
				seen[4] |= seen[1] && GameScreen.scrollMode == 5;
				widest[0] = Math.max(widest[0], GameScreen.viewX);
				return false;
			}
		}, 8000);
		assertTrue("letterbox " + seen[0] + " path " + seen[1] + " slow " + seen[2] + " fast " + seen[3] + " back " + seen[4] + " slide-out " + seen[5],
			seen[0] && seen[1] && seen[2] && seen[3] && seen[4] && seen[5]);
		// At its widest the path camera reaches the stage's right edge: stage width minus screen
		// width.
		assertEquals(GameScreen.stage.width - Config.screenWidth, widest[0]);
		assertEquals(0, GameScreen.viewX);
		// op 33: the walker follows the path from node 4 toward its attack node
		assertEquals(7, walker.group);
		LevelTest.closeDialog(214);
		until("the walker on its path", new Harness.Check() {
			public boolean ok() {
				return walker.posX > 180 << 16 && walker.posY == 200 << 16;
			}
		});
		// its path's play mode (every animation loops) ends with the path: hit at 1 health at its
		// attack node, it falls and leaves a drop
		until("the walker at its attack node", new Harness.Check() {
			public boolean ok() {
				return walker.group == 11;
			}
		});
		// At 1 health, one hit beats the walker.
		walker.baseValue = 1;
		GameScreen.anim.facing = 0;
		put((walker.posX >> 16) - 40, 200);
		Harness.press(Harness.FIRE);
		until("the walker's drop", new Harness.Check() {
			public boolean ok() {
				return walker.group == 8;
			}
		});

		// the boss's region: op 42 holds the camera (the hero faces right), the boss wakes
		GameScreen.anim.facing = 0;
		put(456, 200);
		final ActorData boss = LevelTest.actor(9);
		until("the boss's box", new Harness.Check() {
			public boolean ok() {
				return GameScreen.activeDialog == 215;
			}
		});
		assertEquals(1, GameScreen.scrollMode);
		assertEquals(3, boss.group);
		LevelTest.closeDialog(215);
		// while the boss stands, the spring (a looping script) gives the hero mana
		GameScreen.hero.hp = 0;
		until("the spring's mana", new Harness.Check() {
			public boolean ok() {
				return GameScreen.hero.hp == 40;
			}
		});
		// With the left arrow held for 300 ms, the held camera does not move the view.
		int view = GameScreen.viewX;
		Harness.hold(Harness.LEFT, 300);
		assertEquals(view, GameScreen.viewX);
		// script 4 waits (op 0 with retry) for the boss to go down, then frees the camera and the finish
		assertTrue((GameScreen.stage.regions[3 * 5 + 4] & 1) == 1);
		until("the beaten boss's box", new Harness.Check() {
			public boolean ok() {
				// Set again on every tick, so the boss is seen down whenever the script checks.
				boss.group = -1;
				return GameScreen.activeDialog == 216;
			}
		});
		assertEquals(0, GameScreen.scrollMode);
		assertEquals(0, GameScreen.stage.regions[3 * 5 + 4] & 1);
		LevelTest.closeDialog(216);
		put(600, 200);
		until("the story page", new Harness.Check() {
			public boolean ok() {
				return GameScreen.screenState == 11;
			}
		});
	}

	/** Stage 3 (behind the trial stop): a move without freeze, the teleport's fades, the hero's path. */
	@Test
	public void theLakesScriptsFadeATeleportAndWalkTheHeroAlongAPath() {
		Harness.playLevel(2, 0);
		final ActorData guide = LevelTest.actor(1);
		LevelTest.closeDialog(217);
		// op 15 without freeze: the script goes on while the guide walks to tile 4, 12
		until("the guide walking", new Harness.Check() {
			public boolean ok() {
				return guide.group == 1;
			}
		});
		assertFalse(GameScreen.scriptsFrozen);
		until("the guide there", new Harness.Check() {
			public boolean ok() {
				return guide.group == 0 && guide.posX == 64 << 16 && guide.posY == 192 << 16;
			}
		});
		assertEquals(245, guide.lastFrame);

		// the pad: fade out (op 32), the hero moved while dark (op 37), fade in (op 31), camera (op 17)
		put(168, 290);
		until("the fade-out", new Harness.Check() {
			public boolean ok() {
				return GameScreen.gameMode == 2;
			}
		});
		// Still at the pad while it is dark. The move comes after the fade-out.
		assertEquals(168, GameScreen.hero.posX >> 16);
		until("the fade-in", new Harness.Check() {
			public boolean ok() {
				return GameScreen.gameMode == 1;
			}
		});
		// The teleport target, with the camera following at 440 - 120.
		assertEquals(440, GameScreen.hero.posX >> 16);
		assertEquals(300, GameScreen.hero.posY >> 16);
		until("the teleport's box", new Harness.Check() {
			public boolean ok() {
				return GameScreen.activeDialog == 218;
			}
		});
		assertEquals(440 - 120, GameScreen.viewX);
		LevelTest.closeDialog(218);

		// the crossing: the hero's bubble, the path (op 33) with the script frozen, the enemies woken
		put(236, 160);
		until("the hero on the path", new Harness.Check() {
			public boolean ok() {
				return GameScreen.hero.group == 2;
			}
		});
		assertEquals(246, GameScreen.hero.lastFrame);
		assertTrue(GameScreen.scriptsFrozen);
		// op 16 on the hero: scroll mode 3 keeps him in the view on his path
		assertEquals(3, GameScreen.scrollMode);
		assertEquals(0, LevelTest.actor(2).group);
		until("the hero at the path's end", new Harness.Check() {
			public boolean ok() {
				return GameScreen.hero.group == 0 && GameScreen.hero.posX == 410 << 16 && GameScreen.hero.posY == 170 << 16;
			}
		});
		assertEquals(410 - 120, GameScreen.viewX);
		until("the enemies awake", new Harness.Check() {
			public boolean ok() {
				return LevelTest.actor(2).group != 0 && LevelTest.actor(3).group != 0;
			}
		});
		// the path's play mode ends with it: a hit's flinch ends, and the hero walks again
		ActorData enemy = LevelTest.actor(2);
		// 48 px to the hero's right, set as attacking (group 11) and facing back toward him.
		enemy.posX = GameScreen.hero.posX + (48 << 16);
		enemy.posY = GameScreen.hero.posY;
		enemy.group = 11;
		enemy.sprite.facing = 1;
		until("the flinch", new Harness.Check() {
			public boolean ok() {
				return GameScreen.anim.animId == 2;
			}
		});
		// Both enemies are removed, so no new hit restarts the flinch.
		enemy.group = -1;
		LevelTest.actor(3).group = -1;
		until("the flinch's end", new Harness.Check() {
			public boolean ok() {
				return GameScreen.anim.animId != 2;
			}
		});
		Harness.hold(Harness.LEFT, 300);
		assertTrue(GameScreen.hero.posX < 410 << 16);
	}

	/**
	 * A camera scene (op 12 .. op 2) drops the play keys: an arrow held through The Gate's opening
	 * leaves the hero where he stands (a step out of the view is never set back past a wall), and
	 * he walks once the scene is over.
	 */
	@Test
	public void anArrowHeldThroughTheGatesOpeningSceneWaitsForItsEnd() {
		LevelTest.load(1);
		Harness.press(Harness.FIRE);
		int x = GameScreen.hero.posX;
		Harness.hold(Harness.RIGHT, 2000);
		assertTrue(Display2.playing && GameScreen.freeCamera);
		assertEquals(x, GameScreen.hero.posX);
		LevelTest.closeDialog(214);
		Harness.hold(Harness.RIGHT, 500);
		assertTrue(GameScreen.hero.posX > x);
	}

	/**
	 * The tutorial: op 4 waits for the left soft key with its instruction open as a popup, op 3
	 * shows its box until fire.
	 */
	@Test
	public void theTutorialWaitsForTheSoftKeyAndThenForFire() {
		Harness.playLevel(100, 0);
		for (int i = 0; i < 5 && GameScreen.activeDialog != 222; i++) {
			Harness.press(Harness.FIRE);
			Harness.frames(4);
		}
		assertEquals(222, GameScreen.activeDialog);
		short[] script = GameScreen.stage.scripts[0];
		// The read position is kept to show that fire does not get op 4 past its wait.
		int waiting = script[0];
		Harness.press(Harness.FIRE);
		Harness.frames(3);
		assertEquals(waiting, script[0]);
		assertEquals(222, GameScreen.activeDialog);
		Harness.press(Harness.SOFT_LEFT);
		LevelTest.closeDialog(223);
		// op 0 waits for the dummy to go down
		Harness.frames(3);
		assertEquals(-1, GameScreen.activeDialog);
		LevelTest.actor(1).group = -1;
		LevelTest.closeDialog(228);
		LevelTest.closeDialog(224);
		until("the level's end", new Harness.Check() {
			public boolean ok() {
				return GameScreen.screenState == 5;
			}
		});
	}

	/**
	 * The tutorial's first box is longer than the screen: fire shows its second page, then the next
	 * box. A page turn takes fire out of lastKey (GameScreen.advanceDialog), so one press turns
	 * one page.
	 */
	@Test
	public void aLongBoxIsPagedWithFire() {
		Harness.playLevel(100, 0);
		assertEquals(221, GameScreen.activeDialog);
		int lines = GameScreen.dialogVisibleLines;
		// Box numbers start at 212, so box 221 is row 9 of dialogLines.
		assertTrue(GameScreen.dialogLines[221 - 212].length > lines);
		Harness.press(Harness.FIRE);
		Harness.frames(3);
		assertEquals(221, GameScreen.activeDialog);
		// One page turn scrolls by exactly the visible line count.
		assertEquals(lines, GameScreen.dialogScroll);
		LevelTest.closeDialog(221);
		assertEquals(222, GameScreen.activeDialog);
	}

	/**
	 * Quitting from the pause menu while a move holds the scripts: the next game's scripts must run.
	 * Load step 2 sets frameSkip and GameScreen.scriptsFrozen back, so the new game shows its
	 * start box.
	 */
	@Test
	public void aNewGameRunsItsScriptsAfterQuittingDuringAFrozenScene() {
		Harness.playLevel(0, 0);
		LevelTest.closeDialog(212);
		LevelTest.closeDialog(213);
		put(210, 170);
		until("the scene frozen", new Harness.Check() {
			public boolean ok() {
				return GameScreen.scriptsFrozen;
			}
		});
		Harness.press(Harness.SOFT_RIGHT);
		until("the pause menu", new Harness.Check() {
			public boolean ok() {
				return Game.currentMenu != null;
			}
		});
		Harness.choose(Game.T_QUIT);
		Harness.newGame();
		assertEquals(212, GameScreen.activeDialog);
	}

	// ------------------------------------------------------------ the interpreter's rules

	/** Every op reads its own number of words: a marker after each op sees the script stay in step. */
	@Test
	public void everyOpReadsItsArgumentCount() {
		int[][] ops = {op(0, 0, 7, 0, 0, 0, -1), op(2, 0), op(5, 0, 1), op(6, 0, 0), op(8, 0, 1), op(9, 0), op(10, 0),
			op(11, 0, 1), op(12, 0), op(2, 0), op(13, 0, 99), op(14, 0, 99), op(15, 0, 99, 0, 0, 0), op(16, 1, 1, 100),
			op(23, 0, 0, 0), op(17, 0, 0), op(18, 1, 0, 100), op(23, 0, 0, 0), op(19, 0, -1), op(20, 0, -1),
			op(21, 0, 99, 0), op(22, 0, 212, 1, 0), op(30, 0), op(24, 0, 99, 0, 0, 0, 0), op(25, 0, 99, 0),
			op(26, 0, 0, 0), op(27, 0, 0, -1), op(28, 0, 0, 0, 0), op(29, 0, 0, 0, -1), op(31, 0), op(32, 0),
			op(33, 0, 99, 0, 0, 0), op(35, 0, 0), op(36, 0, 99, 0, 0, 0), op(38, 0, 0, -1, -1), op(39, 0, 100, -1),
			op(40, 0, -1), op(41, 0, 0), op(42, 0, 0), op(23, 0, 0, 0), op(43, 0, 0, 0, 0, -1)};
		// Each op is followed by a marker 1000 + i, and the last marker sets 9999.
		int[][] words = new int[ops.length * 2 + 1][];
		for (int i = 0; i < ops.length; i++) {
			words[i * 2] = ops[i];
			words[i * 2 + 1] = marker(1000 + i);
		}
		words[ops.length * 2] = marker(9999);
		final ActorData crate = crafted(new short[][] {script(1, words), script(1, op(30, 0))});
		GameScreen.stage.boxes = new short[] {0, 0, 1, 1};
		GameScreen2.resetEntry(0);
		try {
			until("the last marker", new Harness.Check() {
				public boolean ok() {
					return crate.baseValue == 9999;
				}
			});
		} catch (AssertionError e) {
			// The last marker seen is op i's, so op i + 1 is the first one out of step. With no
			// marker at all it is op 0.
			int next = crate.baseValue >= 1000 ? crate.baseValue - 1000 + 1 : 0;
			fail("out of step at op " + (next < ops.length ? ops[next][0] : -1));
		}
	}

	/** A delay of d runs the next op d ticks later; ops with a delay of 0 run in the same tick. */
	@Test
	public void aDelayWaitsThatManyTicks() {
		// op 37 with field 6 writes the crate's speed, as the checks below read it. A delay of 3
		// puts marker 2 three ticks after speed 9, and a delay of 0 puts speed 10 on the same tick
		// as marker 2.
		final ActorData crate = crafted(new short[][] {script(1, marker(1), op(37, 3, 4, 6, 9), marker(2), op(37, 0, 4, 6, 10))});
		GameScreen2.resetEntry(0);
		int[] ticks = firstTicks(new Harness.Check[] {new Harness.Check() {
			public boolean ok() {
				return crate.baseValue == 1;
			}
		}, new Harness.Check() {
			public boolean ok() {
				return crate.speed == 9;
			}
		}, new Harness.Check() {
			public boolean ok() {
				return crate.baseValue == 2;
			}
		}, new Harness.Check() {
			public boolean ok() {
				return crate.speed == 10;
			}
		}});
		assertEquals(ticks[0], ticks[1]);
		assertEquals(ticks[1] + 3, ticks[2]);
		assertEquals(ticks[2], ticks[3]);
	}

	/**
	 * A move with freeze 1 holds every script until the mover arrives, and the delay of the moving
	 * op is counted only from then; with freeze 0 the script goes on at once.
	 */
	@Test
	public void aMoveWithFreezeHoldsTheScriptsUntilItArrives() {
		// Tile 10, 12 is 160, 192 px with 16 px tiles. Freeze 1 with delay 3 means marker 1 comes
		// three ticks after the guide arrives.
		final ActorData crate = crafted(new short[][] {
			script(1, op(15, 3, 1, 10, 12, 1), marker(1), op(24, 1, 0, 1, 0, 2, 1), op(37, 4, 4, 1, 2), op(33, 1, 0, 0, 1, 50), op(37, 2, 4, 1, 3),
				op(15, 0, 1, 4, 12, 0), marker(4))});
		final ActorData guide = LevelTest.actor(1);
		GameScreen2.resetEntry(0);
		int[] ticks = firstTicks(new Harness.Check[] {new Harness.Check() {
			public boolean ok() {
				return guide.posX == 160 << 16 && guide.posY == 192 << 16 && guide.group == 0;
			}
		}, new Harness.Check() {
			public boolean ok() {
				return crate.baseValue == 1;
			}
		}});
		// The delay of 3 counts only from the arrival tick.
		assertEquals(ticks[0] + 3, ticks[1]);
		assertTrue(GameScreen.scriptsFrozen);
		until("the hero two steps below the guide", new Harness.Check() {
			public boolean ok() {
				return crate.baseValue == 2;
			}
		});
		assertEquals(guide.posX, GameScreen.hero.posX);
		assertEquals(guide.posY + (48 << 16), GameScreen.hero.posY);
		until("the hero at the path's end", new Harness.Check() {
			public boolean ok() {
				return crate.baseValue == 3;
			}
		});
		assertEquals(410 << 16, GameScreen.hero.posX);
		assertEquals(0, GameScreen.hero.group);
		until("the last marker", new Harness.Check() {
			public boolean ok() {
				return crate.baseValue == 4;
			}
		});
		// The freeze-0 move is still running when the marker after it runs.
		assertEquals(1, guide.group);
		assertFalse(GameScreen.scriptsFrozen);
	}

	/**
	 * The header's pass count: 3 passes then the script stops; 0 repeats for ever until op 40
	 * stops it. Op 8 counts a call of a running script but does not restart it.
	 */
	@Test
	public void aScriptRunsItsPassesAndACallDoesNotRestartARunningScript() {
		// Each pass adds one to the target's baseValue, as the checks count. Script 0 runs 3
		// passes, and script 1 (passes 0) repeats until script 3's op 40 stops it.
		final ActorData crate = crafted(new short[][] {script(3, op(37, 1, 4, 9, 1)), script(0, op(37, 1, 1, 9, 1)),
			script(1, op(8, 0, 1)), script(1, op(40, 0, 1))});
		final ActorData guide = LevelTest.actor(1);
		crate.baseValue = 0;
		guide.baseValue = 0;
		final short[][] scripts = GameScreen.stage.scripts;
		GameScreen2.resetEntry(0);
		until("three passes", new Harness.Check() {
			public boolean ok() {
				return scripts[0][0] == 0;
			}
		});
		assertEquals(3, crate.baseValue);
		assertEquals(0, GameScreen.frameSkip);
		Harness.frames(3);
		assertEquals(3, crate.baseValue);

		GameScreen2.resetEntry(1);
		until("five passes", new Harness.Check() {
			public boolean ok() {
				return guide.baseValue >= 5;
			}
		});
		int passes = scripts[1][2];
		GameScreen2.resetEntry(2);
		until("the call done", new Harness.Check() {
			public boolean ok() {
				return scripts[2][0] == 0;
			}
		});
		// The call neither restarts nor resets script 1, so its passes-done count does not drop.
		assertTrue(scripts[1][2] >= passes);
		assertEquals(2, GameScreen.frameSkip);
		GameScreen2.resetEntry(3);
		until("script 1 stopped", new Harness.Check() {
			public boolean ok() {
				return scripts[1][0] == 0;
			}
		});
		int count = guide.baseValue;
		Harness.frames(3);
		assertEquals(count, guide.baseValue);
	}

	/**
	 * Op 0: a condition met goes on (and takes the last key); with retry a failed one is checked
	 * again every tick; without, the script ends and its fallback script starts.
	 */
	@Test
	public void aConditionRetriesOrEndsTheScriptAndStartsItsFallback() {
		// Script 0 retries until the crate's group is 77. Script 1 fails once and starts fallback
		// script 2, which writes marker 3.
		final ActorData crate = crafted(new short[][] {script(1, op(0, 1, 5, 4, 77, 1, -1), marker(1)),
			script(1, op(0, 0, 5, 4, 55, 0, 2), marker(2)), script(1, marker(3)), script(1, op(0, 0, 7, 0, 0, 0, -1))});
		GameScreen2.resetEntry(0);
		Harness.frames(4);
		assertEquals(0, crate.baseValue);
		assertTrue(GameScreen.stage.scripts[0][0] > 0);
		crate.group = 77;
		until("the condition met", new Harness.Check() {
			public boolean ok() {
				return crate.baseValue == 1;
			}
		});
		crate.group = 0;
		GameScreen2.resetEntry(1);
		until("the fallback", new Harness.Check() {
			public boolean ok() {
				return crate.baseValue == 3;
			}
		});
		assertEquals(0, GameScreen.stage.scripts[1][0]);
		// Script 3's condition is met, and meeting it takes the last key.
		GameScreen.lastKey = 16;
		GameScreen2.resetEntry(3);
		until("the key taken", new Harness.Check() {
			public boolean ok() {
				return GameScreen.lastKey == 0;
			}
		});
	}

	// ------------------------------------------------------------ helpers

	static int[] op(int code, int delay, int... args) {
		// Layout: code, delay, then the op's own arguments.
		int[] words = new int[args.length + 2];
		words[0] = code;
		words[1] = delay;
		System.arraycopy(args, 0, words, 2, args.length);
		return words;
	}

	/** Op 37: the crate's (actor 4) baseValue set to v. */
	static int[] marker(int v) {
		return op(37, 0, 4, 1, v);
	}

	/** The header (read position, delay, passes done, passes), then the ops. */
	static short[] script(int passes, int[]... ops) {
		// Words 0..2 of the header stay 0: not started, no delay, no passes done.
		int n = 4;
		for (int i = 0; i < ops.length; i++) {
			n += ops[i].length;
		}
		short[] s = new short[n];
		s[3] = (short) passes;
		n = 4;
		for (int i = 0; i < ops.length; i++) {
			for (int j = 0; j < ops[i].length; j++) {
				s[n++] = (short) ops[i][j];
			}
		}
		return s;
	}

	/**
	 * The lake stage (it has a guide, a crate and a path) with these scripts instead of its own,
	 * without regions; its start box closed. Returns the crate.
	 */
	static ActorData crafted(short[][] scripts) {
		Harness.playLevel(2, 0);
		Stage s = GameScreen.stage;
		// The stage's own scripts are stopped before they are replaced, and without regions
		// nothing starts them again.
		for (int i = 0; i < s.scripts.length; i++) {
			s.scripts[i][0] = 0;
		}
		s.regions = new int[0];
		s.scripts = scripts;
		GameScreen.frameSkip = 0;
		ActorData crate = LevelTest.actor(4);
		crate.baseValue = 0;
		// The start box is closed by hand, so the crafted scripts start with no dialog open.
		GameScreen.activeDialog = -1;
		GameScreen.dialogSequence = 0;
		Harness.frames(2);
		return crate;
	}

	/** The hero, standing, moved to (x, y). */
	static void put(int x, int y) {
		GameScreen.hero.posX = x << 16;
		GameScreen.hero.posY = y << 16;
	}

	/**
	 * Puts the hero at (x, y) with the view at viewX, again until a tick has kept them: the camera
	 * writes the view every tick.
	 */
	static void place(final int x, final int y, final int viewX) {
		until("the hero placed", new Harness.Check() {
			public boolean ok() {
				if (GameScreen.hero.posX == x << 16 && GameScreen.hero.posY == y << 16 && GameScreen.viewX == viewX) {
					return true;
				}
				// Rewritten every tick until a whole tick keeps position and view together.
				GameScreen.hero.posX = x << 16;
				GameScreen.hero.posY = y << 16;
				GameScreen.viewX = viewX;
				return false;
			}
		});
	}

	static void until(String what, Harness.Check check) {
		Harness.waitTick(what, check, 6000);
	}

	/** The play tick (GameScreen.tutorialStep) after which each check is first seen true. */
	static int[] firstTicks(final Harness.Check[] checks) {
		final int[] ticks = new int[checks.length];
		java.util.Arrays.fill(ticks, -1);
		until("all seen", new Harness.Check() {
			int seen = 0;

			public boolean ok() {
				for (int i = 0; i < checks.length; i++) {
					// Each check is recorded only once, on the first tick it is true. Checks true
					// on the same tick get the same number.
					if (ticks[i] == -1 && checks[i].ok()) {
						ticks[i] = GameScreen.tutorialStep;
						seen++;
					}
				}
				return seen == checks.length;
			}
		});
		return ticks;
	}

	/** A speech bubble (white) in the column just inside its left edge, above the actor's head. */
	static void assertBubble(int[] screen, ActorData actor) {
		// A column 46 px left of the actor's centre. getBound(1) gives the head's offset from
		// posY.
		int x = (actor.posX >> 16) - GameScreen.viewX - 46;
		int head = (actor.posY >> 16) - GameScreen.viewY + actor.sprite.getBound(1);
		// Searches up to 60 rows above the head, clamped at the top of the screen.
		for (int y = Math.max(0, head - 60); y < head; y++) {
			if (LevelTest.pixel(screen, x, y) == 0xFFFFFF) {
				return;
			}
		}
		fail("no bubble above actor " + actor.stageIndex + " at " + (actor.posX >> 16) + ", " + (actor.posY >> 16) + " in the view at "
			+ GameScreen.viewX + ", " + GameScreen.viewY + ", text " + actor.lastFrame);
	}
}
