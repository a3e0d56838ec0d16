import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas: starts the program, runs the game thread, paints the menu, the loading screen or the
 * game, and turns device key codes into the game's codes 1..20.
 */
public final class Display2 extends Canvas implements Runnable {
	/** Set by tickFrame (SystemUtil.setReady): a tick has run, so the game may be painted. */
	static boolean ready;
	/** A level is loaded and the game screen runs (no menu). */
	static boolean playing;
	private static Display2 canvas;
	/**
	 * run loops only while this holds its own thread; release sets it to null, which ends the loop
	 * after the pass under way.
	 */
	private static Thread thread;
	/**
	 * Game keys pressed since the last tick. The game thread hands them to onKeyPressed right
	 * before the next tick, so a key that comes while a tick runs is not cleared by its end.
	 */
	private static final int[] pressed = new int[16];
	/**
	 * queue drops presses past 16 per tick.
	 */
	private static int pressedCount;
	/**
	 * Key bits of the queued presses and of those the running tick got; a release of one of them
	 * waits till a tick has seen the press.
	 */
	private static int queuedBits;
	private static int tickBits;
	private static int lateReleases;

	/** Bits of GameScreen.keyAccumulator by game key code, as onKeyPressed sets them. */
	private static final int[] keyBits = {0, 0, 64, 16, 128, 4, 2, 8, 256, 32, 512, 0, 0, 0, 0, 0, 2, 16, 32, 4, 8};

	void init() {
		canvas = this;
		Config.screenWidth = getWidth();
		Config.screenHeight = getHeight();
		SystemUtil.initFonts();
		Config.loadTexts();
		Config.loadImages();
		DataReader levels = SystemUtil.openResource("/lv");
		if (levels != null) {
			GameScreen.loadLevels(levels);
			levels.close();
		}
		// Runs after loadLevels, because the level records get one row per level group
		// (GameScreen.levelTotal).
		GameProgress.load();
		// tables the game indexes but never allocates
		GameScreen.dialogLines = new String[Math.max(0, Config.texts.length - 212)][];
		GameScreen2.messages = new String[Config.texts.length][];
		GameScreen.preloadSprites(null, null);
		Game.instance = new Game();
		new GameScreen2();
		// Runs before showScreen(2), which starts the title music from the bank loaded here.
		GameProgress.prepareAudio();
		Game.instance.showScreen(2);
		// The thread starts last, once Game.instance and the main menu exist, because run and
		// paint use them.
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * One frame per pass: a loading step, a game tick, or a menu repaint. tickFrame paces play
	 * itself; loading and menus sleep here.
	 */
	public void run() {
		Thread self = Thread.currentThread();
		while (thread == self) {
			try {
				if (Config.running) {
					// While loading, playing stays false, so keyPressed queues nothing.
					playing = false;
					GameScreen2.advanceScript();
					if (!Config.running) {
						// The load finished in this step, so the frame timer starts from the end
						// of the load.
						GameScreen2.instance.resetFrameTimer();
						playing = true;
					}
					repaintScreen();
					SystemUtil.sleep(20);
				} else if (playing) {
					synchronized (pressed) {
						for (int i = 0; i < pressedCount; i++) {
							GameScreen2.instance.onKeyPressed(pressed[i]);
						}
						pressedCount = 0;
						// A release that arrives while the tick runs finds its bit in tickBits and
						// is deferred.
						tickBits = queuedBits;
						queuedBits = 0;
					}
					boolean done = GameScreen2.instance.tickFrame();
					// the bits released before this tick saw them
					synchronized (pressed) {
						// Deferred releases are applied unless the key was pressed again during
						// the tick; those stay pending for the next tick.
						GameScreen.keyAccumulator &= ~(lateReleases & ~queuedBits);
						lateReleases &= queuedBits;
						tickBits = 0;
					}
					if (Config.running) {
						// state 4 (restartLevel) or state 5 (nextStage) started the next load
						continue;
					}
					if (done) {
						playing = false;
						GameScreen.resetGame();
						Game.instance.showResults(GameScreen.resultState);
					} else if (GameScreen.exitFlag) {
						playing = false;
						Game.instance.showPause();
					}
					repaintScreen();
				} else {
					repaintScreen();
					SystemUtil.sleep(50);
				}
			} catch (Throwable t) {
				// a broken level must not stop the thread: back to the main menu
				t.printStackTrace();
				Config.running = false;
				playing = false;
				GameScreen.resetGame();
				Game.instance.showScreen(2);
			}
		}
	}

	/** The pause menu's resume: play goes on where it stopped. */
	static void resume() {
		Game.currentMenu = null;
		GameScreen2.instance.resetFrameTimer();
		playing = true;
	}

	protected void paint(Graphics g) {
		SystemUtil.graphics = g;
		SystemUtil.renderer.graphics = g;
		if (Game.instance == null) {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
		} else if (Config.running) {
			// plain loading screen with a bar for the eleven load steps
			Painter painter = SystemUtil.getRenderer();
			int w = Config.screenWidth;
			int h = Config.screenHeight;
			painter.setClip(0, 0, w, h);
			painter.setColor(0);
			painter.fillRect(0, 0, w, h);
			Text.drawText(3, Config.texts[Game.T_LOADING], w / 2, h / 2 - 20, Graphics.TOP | Graphics.HCENTER);
			painter.setColor(0xFFFFFF);
			// Bar width is w / 2 * step / 11: with w = 240 and step 4 it is 120 * 4 / 11 = 43 px.
			painter.fillRect(w / 4, h / 2 + 4, w / 2 * Math.min(Config.scriptStep, 11) / 11, 6);
		} else if (Game.currentMenu != null) {
			Game.instance.paint();
		} else if (playing && ready) {
			GameScreen2.instance.renderFrame();
		} else {
			g.setColor(0);
			g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
		}
	}

	static void repaintScreen() {
		// serviceRepaints blocks until paint has returned, so the game thread keeps pace with
		// painting.
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/** Numbers before game actions: the emulator maps 1, 3, 7, 9 to GAME_A..D. */
	private int gameKey(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			// KEY_NUM0..KEY_NUM9 become 1..10: key 5 gives 6.
			return keyCode - KEY_NUM0 + 1;
		}
		switch (keyCode) {
			case KEY_STAR:
				return 11;
			case KEY_POUND:
				return 12;
			case -8:
				return 13;
			case -6:
				return 14;
			case -7:
				return 15;
		}
		int action = 0;
		try {
			// getGameAction throws IllegalArgumentException for a code that is not a valid key;
			// such codes give 0.
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		switch (action) {
			case FIRE:
				return 16;
			case UP:
				return 17;
			case DOWN:
				return 18;
			case LEFT:
				return 19;
			case RIGHT:
				return 20;
		}
		return 0;
	}

	protected void keyPressed(int keyCode) {
		int key = gameKey(keyCode);
		if (key == 0 || Game.instance == null) {
			return;
		}
		if (Game.currentMenu != null) {
			Game.currentMenu.handleKey(key);
			repaint();
		} else if (playing) {
			synchronized (pressed) {
				// The bit is set before the press is queued, so a quick release is deferred;
				// clearing lateReleases cancels an earlier deferred release of the same key.
				queuedBits |= keyBits[key];
				lateReleases &= ~keyBits[key];
				queue(key);
			}
		}
	}

	private static void queue(int key) {
		if (pressedCount < pressed.length) {
			pressed[pressedCount++] = key;
		}
	}

	protected void keyRepeated(int keyCode) {
		int key = gameKey(keyCode);
		if (key == 0 || Game.instance == null) {
			return;
		}
		if (Game.currentMenu != null) {
			// held up/down scroll the menu; other keys act once
			if (key == 17 || key == 18) {
				Game.currentMenu.handleKey(key);
				repaint();
			}
		} else if (playing) {
			synchronized (pressed) {
				// Repeats are queued as presses but set no bits.
				queue(key);
			}
		}
	}

	/**
	 * The walking code never clears a key's bit; a tap shorter than a frame is kept for one tick.
	 * lastKey stays until the game consumes it: op 3 passes on the fire press that closed its box.
	 */
	protected void keyReleased(int keyCode) {
		// Fire and the arrows (codes 16..20) share bits with number keys 5, 2, 8, 4 and 6 (codes
		// 6, 3, 9, 5, 7); codes without a bit give 0 and change nothing.
		int bit = keyBits[gameKey(keyCode)];
		synchronized (pressed) {
			if (((queuedBits | tickBits) & bit) != 0) {
				lateReleases |= bit;
			} else {
				GameScreen.keyAccumulator &= ~bit;
			}
		}
	}

	/** Public so that PlatformMIDlet.pauseApp can call it; play stops at the pause menu. */
	public void hideNotify() {
		// Only while play runs; a level that is still loading goes on.
		if (playing && !Config.running) {
			GameScreen.requestExit();
		}
		SlotCache.releaseAll();
	}

	/** destroyApp: stop sound and the game thread, then end the MIDlet. */
	static void release() {
		Channel.stopAll();
		thread = null;
		PlatformMIDlet.instance.notifyDestroyed();
	}
}
