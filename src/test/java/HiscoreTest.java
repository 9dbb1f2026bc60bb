/*
 * Ends runs at game over with a set score, then checks the name editor for a ranking total, the
 * rows savedTable reads from the record store, and the table pages of the main menu.
 * Game.hiscoreValues is cleared before a page is opened, so what is shown must come from the
 * store.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Hiscore tables: entered from GAME OVER, saved, and shown from the record store. */
public class HiscoreTest {
	@Test
	public void aHighTotalIsNamedSavedAndShown() throws Exception {
		GameDriver.play(10, 3);
		Game.score = 15000;
		Game.playerState[5] = 0;
		GameDriver.waitState(24);
		GameDriver.menu('5');
		GameDriver.waitState(37);
		assertEquals(3, Game.selected);
		assertEquals("RAPH  ", Game.hiscoreNames[3]);
		// '4' and then five '6' presses leave the cursor at column 4; there '2', '2', '8' give A,
		// and two more '8' presses give Z.
		GameDriver.menu('4', '6', '6', '6', '6', '6');
		assertEquals(4, Game.maxSelected);
		GameDriver.menu('2', '2', '8');
		assertEquals("RAPHA ", Game.hiscoreNames[3]);
		GameDriver.menu('8', '8');
		assertEquals("RAPHZ ", Game.hiscoreNames[3]);
		GameDriver.menu('5');
		GameDriver.waitState(25);
		Object[][] table = GameDriver.savedTable(10);
		assertArrayEquals(new Object[] { 15000, "RAPHZ " }, table[3]);
		assertArrayEquals(new Object[] { 12000, "MIKEY" }, table[4]);

		Arrays.fill(Game.hiscoreValues, 0);
		GameDriver.menu('6', '5');
		GameDriver.waitState(2);
		GameDriver.menu('5');
		GameDriver.waitState(3);
		assertEquals("4. RAPHZ  ... 15000", Game.menuLabels[4]);
		assertEquals("5. MIKEY ... 12000", Game.menuLabels[5]);
	}

	@Test
	public void aTotalAboveNoRowLeavesTheTableAsItWas() throws Exception {
		GameDriver.play(11, 0);
		Game.score = 900;
		// This ends the run as AgilityTest does. 900 is below the last row's 1000, so '5' skips
		// name entry and the saved table keeps its fifth row.
		Stage.cameraY = ((Game.playerState[1] >> 4) + 40) << 4;
		GameDriver.waitState(24);
		GameDriver.menu('5');
		GameDriver.waitState(25);
		assertArrayEquals(new Object[] { 1000, "MIKEY" }, GameDriver.savedTable(11)[4]);
		GameDriver.menu('6', '5');
		GameDriver.waitState(2);
		GameDriver.menu('8', '5');
		GameDriver.waitState(4);
		assertEquals("5. MIKEY ... 1000", Game.menuLabels[5]);
	}
}
