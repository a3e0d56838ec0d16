import javax.microedition.lcdui.Canvas;

/**
 * Starts the game headless the way the emulator starts it, with the game's classes loaded by the
 * test's own class loader, and drives it through the canvas as the emulator's key events do.
 */
final class Harness {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	interface Check {
		boolean ok();
	}

	static Display2 canvas;

	static void start() {
		Thread host = new Thread() {
			public void run() {
				org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "PlatformMIDlet"});
			}
		};
		host.setDaemon(true);
		host.start();
		waitFor("the main menu", new Check() {
			public boolean ok() {
				return PlatformMIDlet.display != null && PlatformMIDlet.display.getCurrent() instanceof Display2 && Game.currentMenu != null;
			}
		}, 20000);
		canvas = (Display2) PlatformMIDlet.display.getCurrent();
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
		sleep(80);
		canvas.keyReleased(keyCode);
		sleep(80);
	}

	static void hold(int keyCode, long ms) {
		canvas.keyPressed(keyCode);
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			sleep(100);
			canvas.keyRepeated(keyCode);
		}
		canvas.keyReleased(keyCode);
	}

	static int key(char digit) {
		return Canvas.KEY_NUM0 + (digit - '0');
	}
}
