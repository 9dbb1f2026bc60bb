/*
 * Drives the main menu's HELP, CREDITS and sound items by key, reading Game.selected as a page's
 * scroll offset. PageReader is a Graphics that records a character each time clipRect is followed
 * by a draw of font image slot 2. This lets a test read the credits text without looking at
 * pixels.
 */
import static org.junit.Assert.*;

import java.util.Map;
import java.util.TreeMap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The main menu's HELP, CREDITS and sound items. */
public class MenuPagesTest {
	@Test
	public void helpPagesScrollToTheirEndAndBack() {
		GameDriver.toMainMenu();
		GameDriver.menu('6', '6', '5');
		GameDriver.waitState(138);
		GameDriver.menu('8', '5');
		GameDriver.waitState(176);
		GameDriver.down('8');
		// The scroll stops at 300. Sleeping 300 ms with '8' still down checks that it stays there.
		GameDriver.waitFor("the end of the page", () -> Game.selected == 300);
		GameDriver.sleep(300);
		GameDriver.up('8');
		assertEquals(300, Game.selected);
		GameDriver.hold('2', 200);
		assertTrue(Game.selected < 300);
		GameDriver.down('2');
		GameDriver.waitFor("the top of the page", () -> Game.selected == 0);
		GameDriver.up('2');
		GameDriver.menu('5');
		GameDriver.waitState(138);
		GameDriver.menu('2', '5');
		GameDriver.waitState(139);
		assertEquals(620, Game.maxSelected);
		GameDriver.menu('5');
		GameDriver.waitState(138);
	}

	@Test
	public void creditsScrollToTheVersionLine() {
		GameDriver.toMainMenu();
		GameDriver.menu('6', '6', '6', '6', '5');
		GameDriver.waitState(82);
		GameDriver.down('8');
		GameDriver.waitFor("the version line", () -> Game.selected >= 40);
		GameDriver.up('8');
		GameDriver.waitMenu();
		assertTrue(new PageReader().read().containsValue("Version:1.0.0"));
		GameDriver.menu('5');
		GameDriver.waitState(25);
	}

	@Test
	public void theSoundItemTurnsMusicOffAndOn() {
		GameDriver.toMainMenu();
		GameDriver.menu('6', '6', '6', '5');
		assertFalse(LibGame.musicEnabled);
		assertEquals("Sound Off", Game.menuLabels[3]);
		assertNull(LibGame.player);
		GameDriver.menu('5');
		assertTrue(LibGame.musicEnabled);
		assertEquals("Sound On", Game.menuLabels[3]);
		assertNotNull(LibGame.player);
	}

	/**
	 * Paints the text page and reads back its lines from the glyph cells it cuts out of the
	 * font image (slot 2): 14 px cells, capitals and digits on the top row, the rest 18 px lower.
	 * Spaces draw nothing, so they are not read.
	 */
	static final class PageReader extends Graphics {
		private final Map<Integer, String> lines = new TreeMap<>();
		private int cellX, cellY;
		private boolean cell;

		Map<Integer, String> read() {
			// Holding the canvas lock keeps the game's own paint out while LibGame.graphics points
			// at the reader. The reader is cleared again afterwards.
			synchronized (LibGame.canvas) {
				LibGame.graphics = this;
				GameDriver.start().paintWorld();
				LibGame.graphics = null;
			}
			return lines;
		}

		@Override
		public void clipRect(int x, int y, int w, int h) {
			cellX = x;
			cellY = y;
			cell = true;
		}

		@Override
		public void drawImage(Image image, int x, int y, int anchor) {
			if (cell && image == LibGame.images[2]) {
				// The font image is offset so that the cell shows one glyph, and cellX - x divided
				// by 14 gives its column; e.g. a cell at 50 with the image at -230 gives 280 / 14
				// = 20, which is 'U' on the top row.
				int glyph = (cellX - x) / 14;
				// A cell level with the image's top is the top row: 26 capitals, then digits. Any
				// lower cell gives lowercase, then the six marks.
				char c = (cellY - y == 0) ? (char) (glyph < 26 ? 'A' + glyph : '0' + glyph - 26)
						: (glyph < 26 ? (char) ('a' + glyph) : ":,-.'!".charAt(glyph - 26));
				lines.merge(cellY, String.valueOf(c), String::concat);
			}
			cell = false;
		}

		/**
		 * setClip, unlike clipRect, marks no cell. This and the other empty overrides let the page
		 * paint without a surface.
		 */
		@Override
		public void setClip(int x, int y, int w, int h) {
		}

		@Override
		public void setColor(int rgb) {
		}

		@Override
		public void setColor(int r, int g, int b) {
		}

		@Override
		public void fillRect(int x, int y, int w, int h) {
		}

		@Override
		public void drawRect(int x, int y, int w, int h) {
		}

		@Override
		public void drawLine(int x1, int y1, int x2, int y2) {
		}
	}
}
