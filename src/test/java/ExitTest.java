/*
 * Checks that choosing Exit in the main menu ends the MIDlet: the emulator drops its context and
 * stops reporting it as current, then no live thread still runs Display2.run.
 */
import static org.junit.Assert.*;

import java.util.Iterator;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import org.microemu.MIDletBridge;

/** Exit in the main menu ends the MIDlet; the emulator then shows its launcher. */
public class ExitTest {
	@Test
	public void exitEndsTheMidlet() {
		Harness.ensureStarted();
		final MIDlet game = PlatformMIDlet.instance;
		assertNotNull(MIDletBridge.getMIDletContext(game));
		// Seeing the game thread run first means its absence later shows it ended, not that it
		// never started.
		Harness.waitFor("the game thread", new Harness.Check() {
			public boolean ok() {
				return gameThreadRuns();
			}
		}, 5000);
		Harness.choose(Game.T_EXIT);
		Harness.waitFor("the emulator to end the MIDlet", new Harness.Check() {
			public boolean ok() {
				return MIDletBridge.getMIDletContext(game) == null && MIDletBridge.getCurrentMIDlet() != game;
			}
		}, 5000);
		Harness.waitFor("the game thread to end", new Harness.Check() {
			public boolean ok() {
				return !gameThreadRuns();
			}
		}, 2000);
	}

	/**
	 * Scans every live thread's stack for a Display2.run frame, so no reference to the thread
	 * itself is needed.
	 */
	private static boolean gameThreadRuns() {
		Map traces = Thread.getAllStackTraces();
		for (Iterator i = traces.values().iterator(); i.hasNext(); ) {
			StackTraceElement[] trace = (StackTraceElement[])i.next();
			for (int j = 0; j < trace.length; j++) {
				if (trace[j].getClassName().equals("Display2") && trace[j].getMethodName().equals("run")) {
					return true;
				}
			}
		}
		return false;
	}
}
