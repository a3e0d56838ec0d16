/*
 * Checks that option 2 reads 3, turns to 0 after choosing the options entry and pressing fire, and
 * still reads 0 in a second step run against the same fresh home.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class OptionsTest {
	@Test
	public void anOptionKeepsItsValueAfterARestart() throws Exception {
		File home = Harness.freshHome("options");
		Harness.inChildJvm(home, OptionsTest.class, "setSoundOff");
		Harness.inChildJvm(home, OptionsTest.class, "soundIsOff");
	}

	static void setSoundOff() {
		assertEquals(3, Config.getOption(2));
		Harness.choose(Game.T_OPTIONS);
		Harness.press(Harness.FIRE);
		assertEquals(0, Config.getOption(2));
	}

	static void soundIsOff() {
		assertEquals(0, Config.getOption(2));
	}
}
