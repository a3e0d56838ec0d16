import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * The level set and its loaders. A new game reaches play on stage 1, the hero, an enemy,
 * an item and the HUD are drawn, and the hero walks; the rules of the level table, the stage
 * queries, line tracing and the end of an animation.
 */
public class LevelTest {
	/**
	 * Flag bits of a tile value. getTile and traceLine keep other data in the low bits.
	 */
	static final int SOLID = 0xF0000, WATER = 0x100000;

	@Before
	public void toMainMenu() {
		Harness.ensureStarted();
		Harness.toMainMenu();
	}

	@Test
	public void aNewGameShowsStageOneAndTheHeroWalksInEightDirections() {
		Harness.choose(Game.T_NEW_GAME);
		Harness.waitState(2, 15000);
		assertEquals(0, GameScreen.arenaLevel);
		assertStage(0, GameScreen.stage);
		assertStage(11, GameScreen.overlayStage);
		assertStage(10, GameScreen.frontStage);
		assertEquals("The Road", GameProgress.messageLines[0]);
		Harness.press(Harness.FIRE);
		Harness.waitState(1, 5000);
		// the start script's box, then the start region's
		closeDialog(212);
		closeDialog(213);

		// an enemy (it stands until the guide's scene is over) moved into the view, beside an item
		ActorData enemy = actor(2);
		// Positions are 16.16 fixed point: 150 << 16 is pixel 150.
		enemy.posX = 150 << 16;
		enemy.posY = 230 << 16;
		Harness.frames(3);
		int[] screen = Harness.screen();
		assertDrawn(screen, GameScreen.hero);
		assertDrawn(screen, enemy);
		assertDrawn(screen, actor(7));
		// health and mana bars at the top, the special's gauge and the HUD image at the bottom
		assertEquals(colour(8), pixel(screen, 120, 4));
		assertEquals(colour(7), pixel(screen, 120, 20));
		assertEquals(colour(15), pixel(screen, 4, 310));
		assertEquals(colour(4), pixel(screen, 236, 310));

		// arrows, two arrows held together, and the number keys; letting go stops the hero
		GameScreen.hero.posX = 90 << 16;
		GameScreen.hero.posY = 270 << 16;
		// Each row: key, second key or 0, then the expected signs of dx and dy. The number keys 2,
		// 4, 6 and 8 act like the arrows; 1, 3, 7 and 9 walk diagonally.
		int[][] walks = {{Harness.RIGHT, 0, 1, 0}, {Harness.LEFT, 0, -1, 0}, {Harness.UP, 0, 0, -1}, {Harness.DOWN, 0, 0, 1},
			{Harness.UP, Harness.RIGHT, 1, -1}, {Harness.DOWN, Harness.LEFT, -1, 1}, {Harness.DOWN, Harness.RIGHT, 1, 1},
			{Harness.UP, Harness.LEFT, -1, -1}, {Harness.key('6'), 0, 1, 0}, {Harness.key('4'), 0, -1, 0},
			{Harness.key('2'), 0, 0, -1}, {Harness.key('8'), 0, 0, 1}, {Harness.key('3'), 0, 1, -1},
			{Harness.key('7'), 0, -1, 1}, {Harness.key('9'), 0, 1, 1}, {Harness.key('1'), 0, -1, -1}};
		for (int i = 0; i < walks.length; i++) {
			int x = GameScreen.hero.posX;
			int y = GameScreen.hero.posY;
			press(walks[i][0], walks[i][1]);
			Harness.ticks(4);
			release(walks[i][0], walks[i][1]);
			// Two ticks after the release pass before measuring, so the release has taken effect.
			// Three more ticks must then leave the hero where he is.
			Harness.ticks(2);
			int dx = GameScreen.hero.posX - x;
			int dy = GameScreen.hero.posY - y;
			assertEquals("walk " + i + " x", walks[i][2], sign(dx));
			assertEquals("walk " + i + " y", walks[i][3], sign(dy));
			Harness.ticks(3);
			assertEquals("stopped " + i, x + dx, GameScreen.hero.posX);
			assertEquals("stopped " + i, y + dy, GameScreen.hero.posY);
		}

		// walls: the left edge of the body stays on the wall column, the feet above the bottom wall
		walkUntil(Harness.LEFT, 1500);
		// With 16-pixel tiles, the body's left edge ends at x 16, the first pixel past wall column
		// 0.
		assertEquals(GameScreen.stage.tileSize, (GameScreen.hero.posX >> 16) + GameScreen.anim.getLeft());
		assertEquals(0, GameScreen.viewX);
		walkUntil(Harness.DOWN, 1500);
		// Stage 0 is 22 * 16 = 352 high, so the lowest row the feet may reach is 352 - 16 - 1 =
		// 335.
		assertEquals(GameScreen.stage.height - GameScreen.stage.tileSize - 1, (GameScreen.hero.posY >> 16) + GameScreen.anim.getBottom());

		// the camera follows to the right edge of the map and no further
		Harness.canvas.keyPressed(Harness.RIGHT);
		int lastView = GameScreen.viewX;
		boolean followed = false;
		// Walks right until pixel 540 or 8 seconds, whichever comes first.
		for (long end = System.currentTimeMillis() + 8000; (GameScreen.hero.posX >> 16) < 540 && System.currentTimeMillis() < end; ) {
			Harness.frames(1);
			followed |= GameScreen.viewX > lastView;
			assertTrue(GameScreen.viewX >= lastView && GameScreen.viewX <= GameScreen.stage.width - Config.screenWidth);
			// The view may start up to 24 pixels above the top of the map.
			assertTrue(GameScreen.viewY >= -24 && GameScreen.viewY <= GameScreen.stage.height - Config.screenHeight);
			int onScreen = (GameScreen.hero.posX >> 16) - GameScreen.viewX;
			assertTrue(onScreen > 0 && onScreen < Config.screenWidth);
			lastView = GameScreen.viewX;
		}
		Harness.canvas.keyReleased(Harness.RIGHT);
		assertTrue(followed);
		// With a 240-pixel-wide screen on the 640-pixel-wide stage, the view stops at 400.
		assertEquals(GameScreen.stage.width - Config.screenWidth, GameScreen.viewX);
		assertEquals(1, GameScreen.screenState);
	}

	@Test
	public void theLevelTableHasTwoGroupsOfTwoStagesATutorialAndTheArena() {
		// per stage: actor layer (tag 2), middle layer (tag 3), back layer (tag 4)
		assertArrayEquals(new short[][] {{0, 1}, {2, 3}}, GameScreen.levelNext);
		assertArrayEquals(new short[][] {{11, -1}, {11, -1}}, GameScreen.levelGoto);
		assertArrayEquals(new short[][] {{10, 10}, {-1, -1}}, GameScreen.levelTarget);
		assertArrayEquals(new short[][] {{0, 1}, {2, 3}}, GameScreen.levelTypes);
		assertEquals("The Gate", GameScreen.levelNames[0][1]);
		assertEquals("The Keep", GameScreen.levelNames[1][1]);
		assertArrayEquals(new short[] {4}, GameScreen.tutorialNext);
		assertEquals("Tutorial", GameScreen.tutorialNames[0]);
		// the arena entry and its challenge triggers (bit, count, minutes)
		assertEquals(5, GameScreen.scriptNext);
		assertArrayEquals(new int[] {0, 0, 1, 1, 3, 0, 2, 5, 2, 3, 0, 1, 4, 3, 0}, GameScreen.scriptOps);
	}

	@Test
	public void loadStepFourFindsTheStageOfEachLevelRange() throws Exception {
		// a group's stage: the running level number counts through the groups
		load(3);
		// Level 3 is the second stage (frameIndex 1) of the second group (currentLevel 1). Levels
		// 0 and 1 make up group 0, levels 2 and 3 group 1.
		assertEquals(1, field("currentLevel"));
		assertEquals(1, field("frameIndex"));
		assertStage(3, GameScreen.stage);
		assertNull(GameScreen.overlayStage);
		assertNull(GameScreen.frontStage);
		load(1);
		assertEquals(0, field("currentLevel"));
		assertStage(1, GameScreen.stage);
		assertNull(GameScreen.overlayStage);
		assertStage(10, GameScreen.frontStage);
		// 100 and up: the tutorials; 200 and up: the arena
		load(100);
		assertStage(4, GameScreen.stage);
		load(200);
		assertStage(5, GameScreen.stage);
		assertTrue(GameScreen.hero != null && GameScreen.hero.category == 1 && GameScreen.anim == GameScreen.hero.sprite);
	}

	@Test
	public void tilesAndRegionsAnswerByCellAndLocksHideARegion() {
		Stage s = Stage.loadStage("/a", 0);
		assertEquals(40 * 16, s.width);
		assertEquals(22 * 16, s.height);
		// outside the map: -1; the sky is solid and clear, the border solid, the floor walkable
		assertEquals(-1, s.getTile(-1, 100));
		assertEquals(-1, s.getTile(100, -1));
		assertEquals(-1, s.getTile(s.width, 100));
		assertEquals(-1, s.getTile(100, s.height));
		assertEquals(SOLID, s.getTile(s.width - 1, 0));
		// Pixel 15 lies in column 0, the wall; pixel 16 lies in column 1, the floor.
		assertEquals(SOLID | 2, s.getTile(15, 200));
		assertEquals(0, s.getTile(16, 200) & (SOLID | WATER));
		assertEquals(SOLID | 2, s.getTile(160, 240));
		// region 0 spans columns 1..6 and rows 7..20; its row holds script 2
		assertEquals(0, s.regionAt(1, 7));
		assertEquals(0, s.regionAt(6, 20));
		assertEquals(-1, s.regionAt(7, 7));
		assertEquals(-1, s.regionAt(1, 21));
		assertEquals(-1, s.regionAt(0, 0));
		assertEquals(3, s.regionAt(38, 10));
		s.setLocked(0, true);
		assertEquals(-1, s.regionAt(1, 7));
		// regions holds five ints per row. The fifth int's bits from 8 up hold the row's script.
		assertEquals(2, s.regions[4] >>> 8);
		s.setLocked(0, false);
		assertEquals(0, s.regionAt(1, 7));
		// a script without a row asks for row -1
		s.setLocked(-1, true);
		s.setLocked(4, true);
		assertEquals(3, s.regionAt(38, 10));
	}

	@Test
	public void aTracedLineReportsTheFirstTileOfTheMaskFromItsStartingEnd() {
		Stage s = Stage.loadStage("/a", 0);
		// the wall block at columns 10..11, rows 15..17
		assertEquals(SOLID | 15 * 40 + 10, s.traceLine(100, 250, 300, 250, true, 0xFF0000));
		assertEquals(SOLID | 15 * 40 + 11, s.traceLine(100, 250, 300, 250, false, 0xFF0000));
		assertEquals(SOLID | 17 * 40 + 10, s.traceLine(170, 200, 170, 330, false, SOLID));
		assertEquals(0, s.traceLine(20, 300, 150, 300, true, SOLID));
		// outside the map counts as solid, at the nearest cell
		assertEquals(SOLID | 12 * 40, s.traceLine(-30, 200, -5, 200, true, SOLID));
		// only the bits of the mask: water on the lake stage
		Stage lake = Stage.loadStage("/a", 2);
		assertEquals(WATER | 12 * 40 + 17, lake.traceLine(200, 200, 500, 200, true, WATER));
		assertEquals(0, lake.traceLine(200, 200, 500, 200, true, SOLID));
		// a one-tile wall is met by a long segment
		Stage gate = Stage.loadStage("/a", 1);
		assertEquals(SOLID | 7 * 40 + 33, gate.traceLine(300, 120, 620, 120, true, SOLID));
	}

	@Test
	public void anAnimationEndsAfterItsLastStepUnlessItLoops() {
		Spinner s = new Spinner(5);
		// hurt: six steps, no loop; the first tick shows step 0
		s.setAnim(2);
		assertEquals(6, s.frameCount());
		for (int step = 0; step < 6; step++) {
			// advance returns the step shown on this tick, and -1 once a step-limited animation
			// has ended.
			assertEquals(step, s.advance());
		}
		assertEquals(-1, s.advance());
		assertEquals(-1, s.framesLeft());
		assertEquals(-1, s.advance());
		// idle loops; mode 1 makes the animation playing loop (restart keeps it) until the next setAnim
		s.setAnim(0);
		for (int step = 0; step < 5; step++) {
			assertEquals(step % 4, s.advance());
		}
		s.setAnim(2);
		s.setPlayMode(1);
		s.restart();
		for (int step = 0; step < 7; step++) {
			assertEquals(step % 6, s.advance());
		}
		// Jumps to anim 2's last step. After it, advance gives -1 again.
		s.setFrame(2, 5);
		assertEquals(5, s.advance());
		assertEquals(-1, s.advance());
		s.setAnim(0);
		s.advance();
		s.paused = true;
		// While paused, advance returns the step it stands on without moving on.
		assertEquals(0, s.advance());
	}

	/** The stage as loaded has the layout of resource /a + id (its tiles and its tables). */
	static void assertStage(int id, Stage s) {
		Stage expected = Stage.loadStage("/a", id);
		assertNotNull("stage " + id, s);
		assertEquals(expected.width, s.width);
		assertEquals(expected.height, s.height);
		// Compares one tile per cell, at the cell's top-left pixel.
		for (int y = 0; y < s.height; y += s.tileSize) {
			for (int x = 0; x < s.width; x += s.tileSize) {
				assertEquals(expected.getTile(x, y), s.getTile(x, y));
			}
		}
		assertEquals(expected.actors.length, s.actors.length);
		assertEquals(expected.scripts.length, s.scripts.length);
		assertEquals(expected.nodeX.length, s.nodeX.length);
	}

	static void load(int level) {
		Harness.toMainMenu();
		GameProgress.playMode = 0;
		Config.startLevel(level);
		Harness.waitState(2, 15000);
	}

	static int field(String name) throws Exception {
		Field f = GameScreen2.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(null);
	}

	/** The actor of the stage data with that index (load step 6 keeps it in stageIndex). */
	static ActorData actor(int index) {
		for (int i = 0; i < GameScreen.stage.actors.length; i++) {
			if (GameScreen.stage.actors[i].stageIndex == index) {
				return GameScreen.stage.actors[i];
			}
		}
		throw new AssertionError("no actor " + index);
	}

	static void closeDialog(final int id) {
		Harness.waitFor("dialog " + id, new Harness.Check() {
			public boolean ok() {
				return GameScreen.activeDialog == id;
			}
		}, 5000);
		Harness.press(Harness.FIRE);
		Harness.waitFor("dialog " + id + " closed", new Harness.Check() {
			public boolean ok() {
				return GameScreen.activeDialog != id;
			}
		}, 5000);
	}

	/** Something other than the stage is drawn just above the actor's feet. */
	static void assertDrawn(int[] screen, ActorData actor) {
		int x = actor.posX >> 16;
		// Samples 6 pixels above the feet, in map coordinates; the screen pixel is the map pixel
		// minus the view.
		int y = (actor.posY >> 16) - 6;
		int[] ground = new int[1];
		GameScreen.stage.cache.getRGB(ground, 0, 1, x, y, 1, 1);
		assertTrue("actor " + actor.stageIndex + " drawn", pixel(screen, x - GameScreen.viewX, y - GameScreen.viewY) != (ground[0] & 0xFFFFFF));
	}

	static int pixel(int[] screen, int x, int y) {
		// The screen is stored row by row, Config.screenWidth pixels per row.
		return screen[y * Config.screenWidth + x] & 0xFFFFFF;
	}

	/** The colour of a flat placeholder image. */
	static int colour(int slot) {
		int[] rgb = new int[1];
		// A flat image has one colour, so its top-left pixel gives it.
		Config.images[slot].image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	static void press(int key1, int key2) {
		Harness.canvas.keyPressed(key1);
		if (key2 != 0) {
			Harness.canvas.keyPressed(key2);
		}
	}

	static void release(int key1, int key2) {
		Harness.canvas.keyReleased(key1);
		if (key2 != 0) {
			Harness.canvas.keyReleased(key2);
		}
	}

	/** Holds the key until the hero has not moved for three ticks. */
	static void walkUntil(int key, long ms) {
		Harness.canvas.keyPressed(key);
		// x, y after the last tick, and for how many ticks they stayed
		final int[] last = {-1, -1, 0};
		Harness.waitTick("stopped at a wall", new Harness.Check() {
			public boolean ok() {
				// Any movement resets the count; the check holds after three ticks without a move.
				last[2] = last[0] == GameScreen.hero.posX && last[1] == GameScreen.hero.posY ? last[2] + 1 : 0;
				last[0] = GameScreen.hero.posX;
				last[1] = GameScreen.hero.posY;
				return last[2] >= 3;
			}
		}, ms);
		Harness.canvas.keyReleased(key);
	}

	static int sign(int v) {
		return v > 0 ? 1 : v < 0 ? -1 : 0;
	}
}
