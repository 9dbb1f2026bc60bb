/*
 * Runs the game past the splash to state 7 and checks the default saved tables, then presses the
 * left soft key and checks that music is on and LibGame.player exists by state 25.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest {
	@Test
	public void splashThenDefaultTablesThenSoundPromptThenMainMenu() throws Exception {
		GameDriver.start();
		GameDriver.waitFor("the splash", () -> LibGame.currentState == -1 && LibGame.images[0] != null);
		GameDriver.waitState(7);
		assertEquals("ENABLE SOUND ?", Game.menuLabels[0]);
		Object[][] combat = GameDriver.savedTable(10), agility = GameDriver.savedTable(11);
		int[] agilityScores = { 10000, 7500, 5000, 2500, 1000 };
		for (int i = 0; i < 5; i++) {
			// Combat defaults fall by 4000 per row: 24000, 20000, 16000, 12000, 8000.
			assertEquals(24000 - 4000 * i, combat[i][0]);
			assertEquals(agilityScores[i], agility[i][0]);
			assertEquals("MIKEY", agility[i][1]);
		}
		assertNull(LibGame.player);

		GameDriver.menu(GameDriver.LEFT_SOFT);
		GameDriver.waitState(25);
		assertTrue(LibGame.musicEnabled);
		assertEquals("Sound On", Game.menuLabels[3]);
		assertNotNull(LibGame.player);
	}
}
