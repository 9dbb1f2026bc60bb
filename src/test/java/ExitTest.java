import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** EXIT: its prompt, the way back, and the end of the MIDlet (in a JVM of its own). */
public class ExitTest {
	@Test
	public void exitAsksThenGoesBackOrEndsTheMidlet() {
		Game game = GameDriver.start();
		GameDriver.toMainMenu();
		GameDriver.menu('4', '5');
		GameDriver.waitState(9);
		assertEquals("EXIT GAME ?", Game.menuLabels[0]);
		GameDriver.menu(GameDriver.RIGHT_SOFT);
		GameDriver.waitState(25);
		GameDriver.menu('4', '5');
		GameDriver.waitState(9);
		// the device would end this JVM with the MIDlet; the test keeps it
		GameDriver.set(MIDletBridge.getMicroEmulator(), "exitOnMIDletDestroy", false);
		GameDriver.waitMenu();
		GameDriver.down(GameDriver.LEFT_SOFT);
		GameDriver.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game);
		assertFalse(LibGame.running);
		assertNull(LibGame.canvas);
	}
}
