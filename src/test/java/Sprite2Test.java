/*
 * Draws sheets onto a 176 by 220 mutable image, which starts white. Single pixels are read back
 * with alpha masked off to check Sprite2's frame list, mirror flag, palette swap and clipped draw.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sprite2's rules, read back from the pixels of a mutable image. */
public class Sprite2Test {
	private static final int WHITE = 0xFFFFFF, WEAPON = 0x8B5A2B;

	private Image image;

	@BeforeClass
	public static void startTheDevice() {
		GameDriver.start();
	}

	private Graphics canvas() {
		image = Image.createImage(176, 220);
		return image.getGraphics();
	}

	private int pixel(int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void onlyListedFramesDraw() {
		// Only frame 1 is listed, so frame 0 draws nothing. width still reads 128, because the
		// constructor sets it from each frame in the file.
		Sprite2 sheet = new Sprite2("/w0.bin", 0, null, new byte[] { 1 });
		Graphics g = canvas();
		sheet.draw(g, 0, 0, 0);
		assertEquals(WHITE, pixel(80, 30));
		sheet.draw(g, 1, 0, 0);
		assertEquals(WEAPON, pixel(80, 30));
		assertEquals(128, sheet.width);
	}

	@Test
	public void theMirrorFlagFlipsFramesLeftToRight() {
		Sprite2 sheet = new Sprite2("/w0.bin", 1, null, null);
		Graphics g = canvas();
		sheet.draw(g, 0, 0, 0);
		assertEquals(WHITE, pixel(80, 30));
		// Mirroring a 128 px frame moves column 80 to 127 - 80 = 47.
		assertEquals(WEAPON, pixel(127 - 80, 30));
	}

	@Test
	public void aPaletteRecoloursTheSheetAndKeepsColourZeroClear() {
		Sprite2 sheet = new Sprite2("/b.bin", 0, Sprite2.loadPalette("/b1.pal", true), null);
		Graphics g = canvas();
		sheet.draw(g, 0, 0, 0);
		assertEquals(0x2F4FCF, pixel(60, 45));
		assertEquals(WHITE, pixel(10, 10));
	}

	@Test
	public void theClippedDrawCutsTheFrameAndLeavesTheWholeScreen() {
		Sprite2 sheet = new Sprite2("/n.bin", 0, null, null);
		Graphics g = canvas();
		// The clip is (10, 20, 63, 20), so y 30 falls inside the band 20 to 39 and y 45 falls
		// outside it. Afterwards the clip covers the whole 176 by 220.
		sheet.draw(g, 0, 10, 20, 0, 0, 63, 20, 176, 220);
		assertEquals(0x5A5A7A, pixel(40, 30));
		assertEquals(WHITE, pixel(40, 45));
		assertEquals(0, g.getClipX());
		assertEquals(0, g.getClipY());
		assertEquals(176, g.getClipWidth());
		assertEquals(220, g.getClipHeight());
	}
}
