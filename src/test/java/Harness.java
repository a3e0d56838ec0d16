import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;

/**
 * Starts the game headless the way the emulator starts it, with the game's classes loaded by the
 * test's own class loader, and drives it through the canvas as the emulator's key events do.
 */
final class Harness {
	/**
	 * Negative codes for the arrows, fire and the two soft keys; the number keys use their own
	 * codes (see key).
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	interface Check {
		boolean ok();
	}

	static Display2 canvas;

	/** Record stores in memory, or with "--rms", "file" under user.home (see inChildJvm). */
	static void start(final String... extra) {
		// The caller's options go first and the six fixed ones after, so the MIDlet class name
		// always comes last.
		final String[] args = new String[extra.length + 6];
		System.arraycopy(extra, 0, args, 0, extra.length);
		System.arraycopy(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "PlatformMIDlet"}, 0, args, extra.length, 6);
		Thread host = new Thread() {
			public void run() {
				org.microemu.app.Headless.main(args);
			}
		};
		// A daemon thread does not keep the JVM alive after the tests are done.
		host.setDaemon(true);
		host.start();
		waitFor("the main menu", new Check() {
			public boolean ok() {
				// All three must hold: the display exists, the game canvas is current, and a menu
				// has been built.
				return PlatformMIDlet.display != null && PlatformMIDlet.display.getCurrent() instanceof Display2 && Game.currentMenu != null;
			}
		}, 20000);
		canvas = (Display2) PlatformMIDlet.display.getCurrent();
	}

	/** Starts the program once per JVM (each test class runs in a JVM of its own). */
	static void ensureStarted() {
		if (canvas == null) {
			start();
		}
	}

	/** Back to the main menu from wherever a test left the program, as quitting play does. */
	static void toMainMenu() {
		// Any level load still running is allowed to end before the game is reset and the main
		// menu shown.
		waitFor("the level to load", new Check() {
			public boolean ok() {
				return !Config.running;
			}
		}, 15000);
		Display2.playing = false;
		GameScreen.resetGame();
		Game.instance.showScreen(2);
		sleep(100);
	}

	/**
	 * Starts a level the way the menus do (Config.startLevel) in a play mode, waits for its intro and
	 * starts play with fire. Tests of stages behind the trial limit begin there this way.
	 */
	static void playLevel(int level, int playMode) {
		GameProgress.playMode = playMode;
		Config.startLevel(level);
		waitState(2, 15000);
		press(FIRE);
		waitState(1, 5000);
	}

	/**
	 * The last frame the emulator drew (240 x 320 RGB, row by row), read in the emulator's event
	 * thread so that no paint is half done.
	 */
	static int[] screen() {
		// A one-element array holds the result so the runnable can set it; the lock makes that
		// write visible to this thread.
		final int[][] out = new int[1][];
		PlatformMIDlet.display.callSerially(new Runnable() {
			public void run() {
				int[] rgb = new int[240 * 320];
				((org.microemu.device.j2se.J2SEDeviceDisplay) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay())
					.getDisplayImage().getRGB(rgb, 0, 240, 0, 0, 240, 320);
				synchronized (out) {
					out[0] = rgb;
					out.notifyAll();
				}
			}
		});
		synchronized (out) {
			// The loop waits again after a spurious wakeup or an interrupt, until the event thread
			// has stored the frame.
			while (out[0] == null) {
				try {
					out.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		return out[0];
	}

	/**
	 * Runs r on the emulator's event thread after each frame it paints, until everyFrame(null).
	 * The game thread asks for a frame after each tick and waits in serviceRepaints till it is
	 * painted, so what r reads is what a whole tick finished with.
	 */
	static void everyFrame(final Runnable r) {
		try {
			java.lang.reflect.Field context = org.microemu.device.j2se.J2SEDeviceDisplay.class.getDeclaredField("context");
			context.setAccessible(true);
			org.microemu.app.ui.noui.NoUiDisplayComponent display = (org.microemu.app.ui.noui.NoUiDisplayComponent)
				((org.microemu.EmulatorContext) context.get(org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent();
			// A null r passes null on. waitTick calls this with null to end its checks.
			display.addDisplayRepaintListener(r == null ? null : new org.microemu.app.ui.DisplayRepaintListener() {
				public void repaintInvoked(org.microemu.device.MutableImage image) {
					r.run();
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits as waitFor does, with the check made on finished ticks (everyFrame) until it holds. */
	static void waitTick(String what, final Check check, long ms) {
		final boolean[] seen = {false};
		everyFrame(new Runnable() {
			public void run() {
				// Once true, it stays true. A check that held on any finished tick counts, even if
				// it no longer holds when waitFor polls.
				seen[0] = seen[0] || check.ok();
			}
		});
		try {
			waitFor(what, new Check() {
				public boolean ok() {
					return seen[0];
				}
			}, ms);
		} finally {
			// The listener is removed even when waitFor times out, so a later test's frames never
			// run this check.
			everyFrame(null);
		}
	}

	/**
	 * n game ticks of play (GameScreen.tutorialStep), checked on finished ticks: what they set is
	 * settled.
	 */
	static void ticks(int n) {
		// Counts n ticks from now. The timeout is 1000 ms plus 200 ms per tick: 4 ticks allow 1800
		// ms.
		final int end = GameScreen.tutorialStep + n;
		waitTick(n + " ticks", new Check() {
			public boolean ok() {
				return GameScreen.tutorialStep >= end;
			}
		}, 1000 + 200L * n);
	}

	/** About n game frames (71 ms each). */
	static void frames(int n) {
		// This is wall-clock time, not counted ticks: 4 frames sleep 284 ms.
		sleep(71L * n);
	}

	static void waitFor(String what, Check check, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** A tap: pressed, then released after one frame of the game. */
	static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		// 80 ms is longer than one 71 ms frame, so the game sees the key down on at least one
		// tick.
		sleep(80);
		canvas.keyReleased(keyCode);
		sleep(80);
	}

	static void hold(int keyCode, long ms) {
		canvas.keyPressed(keyCode);
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			sleep(100);
			// While the key is held, a repeat event is sent every 100 ms, as from a held device
			// key.
			canvas.keyRepeated(keyCode);
		}
		canvas.keyReleased(keyCode);
	}

	static int key(char digit) {
		// For example, key('6') is KEY_NUM0 + 6. Only the digits '0' to '9' give number keys.
		return Canvas.KEY_NUM0 + (digit - '0');
	}

	/** Moves the focus of the current menu with the down key to the item of that text, then fire. */
	static void choose(int textId) {
		Menu menu = Game.currentMenu;
		// At most size + 1 presses, enough for the focus to visit every item even after it wraps.
		for (int i = 0; i <= menu.items.size() && menu.focused.intValue != textId; i++) {
			press(DOWN);
		}
		if (menu.focused.intValue != textId) {
			throw new AssertionError("no menu item " + Config.texts[textId]);
		}
		press(FIRE);
	}

	/** Waits until a level has loaded and the game screen is in that state. */
	static void waitState(final int state, long ms) {
		waitFor("screen state " + state, new Check() {
			public boolean ok() {
				return Display2.playing && !Config.running && GameScreen.screenState == state;
			}
		}, ms);
	}

	/** New game from the main menu up to play (state 1) on the first stage. */
	static void newGame() {
		choose(Game.T_NEW_GAME);
		waitState(2, 15000);
		press(FIRE);
		waitState(1, 5000);
	}

	/** Closes dialogs with fire until none has opened for a few frames. */
	static void closeDialogs() {
		// quiet counts checks in a row with no dialog open. Two in a row (8 frames) end the loop;
		// 20 checks in all fail it.
		for (int i = 0, quiet = 0; quiet < 2; i++) {
			if (i >= 20) {
				throw new AssertionError("dialog " + GameScreen.activeDialog + " stays open");
			}
			if (GameScreen.activeDialog != -1) {
				press(FIRE);
				quiet = 0;
			} else {
				quiet++;
			}
			frames(4);
		}
	}

	/** The elements of v, space separated. */
	static String join(java.util.Vector v) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < v.size(); i++) {
			s.append(i == 0 ? "" : " ").append(v.elementAt(i));
		}
		return s.toString();
	}

	/** A pixel of the game screen as the canvas paints it, painted on the event thread. */
	static int pixel(final int x, final int y) {
		// -1 means "not painted yet". A pixel masked to 24 bits is never negative, so it cannot be
		// mistaken for this.
		final int[] rgb = {-1};
		PlatformMIDlet.display.callSerially(new Runnable() {
			public void run() {
				// Paints into an image of its own the size of the game screen, not into the
				// emulator's last frame.
				javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(Config.screenWidth, Config.screenHeight);
				canvas.paint(image.getGraphics());
				int[] out = new int[1];
				image.getRGB(out, 0, 1, x, y, 1, 1);
				rgb[0] = out[0] & 0xFFFFFF;
			}
		});
		waitFor("a painted frame", new Check() {
			public boolean ok() {
				return rgb[0] != -1;
			}
		}, 3000);
		return rgb[0];
	}

	/**
	 * Runs a static method of a test class in a JVM of its own that starts the program with record
	 * stores in files under home, so that a second call sees what the first one saved: the program
	 * started again.
	 */
	static void inChildJvm(File home, Class test, String method) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The child runs this class's main with the test class and method. Its user.home is home,
		// so file record stores are kept there.
		ProcessBuilder builder = new ProcessBuilder(java, "-Duser.home=" + home.getAbsolutePath(), "-cp", System.getProperty("java.class.path"), "Harness", test.getName(), method);
		builder.redirectErrorStream(true);
		Process process = builder.start();
		StringBuffer output = new StringBuffer();
		BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// The merged output is read to its end before waitFor, so the child never blocks on a full
		// pipe.
		for (String line; (line = in.readLine()) != null; ) {
			output.append(line).append('\n');
		}
		if (process.waitFor() != 0) {
			throw new AssertionError(method + " failed:\n" + output);
		}
	}

	/** An empty user.home under target/ for inChildJvm: no record stores from an earlier run. */
	static File freshHome(String name) {
		File home = new File("target/homes/" + name);
		delete(home);
		home.mkdirs();
		return home;
	}

	private static void delete(File file) {
		// listFiles gives null for a plain file or a missing path. Children are deleted first,
		// because a directory that is not empty is not deleted.
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	public static void main(String[] args) {
		try {
			start("--rms", "file");
			Class.forName(args[0]).getDeclaredMethod(args[1]).invoke(null);
			// The exit code is what inChildJvm checks: 0 for a passed method, 1 for anything
			// thrown.
			System.exit(0);
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}
}
