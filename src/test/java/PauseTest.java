/*
 * Checks pausing in combat and agility training. It covers the soft-key pause menu, where '2' and
 * '8' move the selection and '5' picks; the game pausing when another Displayable hides its
 * canvas; and the device calling pauseApp and then startApp. Frozen time is checked by reading
 * Game.elapsed, or the stage's elapsedTime, twice across a sleep.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The pause menu in both modes, pausing when another screen hides the game, and the device pausing
 * and resuming the MIDlet.
 */
public class PauseTest {
	@Test
	public void combatPausesAndTheMenuContinuesTogglesSoundAndQuits() {
		GameDriver.play(10, 0);
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertTrue(Game.gamePaused);
		int elapsed = Game.elapsed;
		GameDriver.sleep(300);
		assertEquals(elapsed, Game.elapsed);
		// After three '8' presses the selection is 2, and '2' brings it back to 1, the sound item.
		// Pressing '5' there toggles music off and on while play stays paused.
		GameDriver.press('8');
		GameDriver.press('8');
		GameDriver.press('8');
		assertEquals(2, Game.selected);
		GameDriver.press('2');
		assertEquals(1, Game.selected);
		GameDriver.press('5');
		assertFalse(LibGame.musicEnabled);
		assertNull(LibGame.player);
		GameDriver.press('5');
		assertTrue(LibGame.musicEnabled);
		assertNotNull(LibGame.player);
		assertTrue(Game.gamePaused);
		GameDriver.press('2');
		GameDriver.press('5');
		assertFalse(Game.gamePaused);
		GameDriver.waitFor("time to run again", () -> Game.elapsed > elapsed);

		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.press('8');
		GameDriver.press('8');
		GameDriver.press('5');
		GameDriver.waitState(25);
		assertFalse(Game.gamePaused);
	}

	@Test
	public void hidingAgilityTrainingPausesItUntilContinue() {
		GameDriver.play(11, 0);
		Display display = Display.getDisplay(GameDriver.start());
		display.setCurrent(new Form("another screen"));
		GameDriver.waitFor("the pause", () -> Game.gamePaused && LibGame.paused);
		display.setCurrent(LibGame.canvas);
		// LibGame runs again once the canvas is back, but the game stays paused and elapsedTime
		// holds still until '5' picks continue.
		GameDriver.waitFor("the canvas back", () -> !LibGame.paused);
		GameDriver.sleep(500);
		assertTrue(Game.gamePaused);
		int elapsed = (Integer) GameDriver.get(GameDriver.start().stage, "elapsedTime");
		GameDriver.sleep(300);
		assertEquals(elapsed, GameDriver.get(GameDriver.start().stage, "elapsedTime"));
		GameDriver.press('5');
		assertFalse(Game.gamePaused);

		GameDriver.press(GameDriver.LEFT_SOFT);
		assertTrue(Game.gamePaused);
		GameDriver.press('8');
		GameDriver.press('8');
		GameDriver.press('5');
		GameDriver.waitState(25);
		assertEquals(0, Stage.speedLevel);
	}

	@Test
	public void theDeviceResumingTheMidletResumesPlay() throws Exception {
		GameDriver.play(10, 0);
		MIDletAccess midlet = MIDletBridge.getMIDletAccess();
		// The calls are made as the device would make them. Play time must move again within 5 s.
		midlet.pauseApp();
		GameDriver.sleep(300);
		int elapsed = Game.elapsed;
		midlet.startApp();
		GameDriver.waitFor("play to run again", () -> Game.elapsed > elapsed, 5000);
	}
}
