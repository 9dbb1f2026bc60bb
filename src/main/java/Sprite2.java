import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of indexed frames, loaded from a resource.
 *
 * A .bin sheet holds a colour count and that many RGB ints, then a frame count and, per frame,
 * its width, height and one colour index byte per pixel, index 0 being transparent. A .pal file
 * holds the same colour list alone. A .png resource is a sheet of one frame, the image itself.
 */
public final class Sprite2 {
	/** Size of the frames. */
	public int width;
	public int height;

	/** The loaded frames; a frame that was not asked for stays null. */
	private Image[] frames;

	/**
	 * Loads a sheet. The lowest bit of flags mirrors every frame left to right. A palette, when
	 * given, replaces the sheet's own colours. Only the frames listed in load are made, or all of
	 * them when load is null.
	 */
	public Sprite2(String resource, int flags, int[] palette, byte[] load) {
		try {
			if (resource.endsWith(".png")) {
				Image image = Image.createImage(resource);
				width = image.getWidth();
				height = image.getHeight();
				int[] argb = new int[width * height];
				image.getRGB(argb, 0, width, 0, 0, width, height);
				frames = new Image[1];
				frames[0] = makeFrame(argb, flags);
				return;
			}
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resource));
			int[] colors = readColors(in, true);
			if (palette != null) {
				colors = palette;
			}
			frames = new Image[in.readInt()];
			for (int f = 0; f < frames.length; f++) {
				width = in.readInt();
				height = in.readInt();
				byte[] pixels = new byte[width * height];
				in.readFully(pixels);
				if (isListed(f, load)) {
					int[] argb = new int[pixels.length];
					for (int p = 0; p < pixels.length; p++) {
						argb[p] = colors[pixels[p] & 0xFF];
					}
					frames[f] = makeFrame(argb, flags);
				}
			}
			in.close();
		} catch (Exception e) {
			System.out.println("Error:" + resource);
		}
	}

	private static boolean isListed(int frame, byte[] load) {
		if (load == null) {
			return true;
		}
		for (int i = 0; i < load.length; i++) {
			if (load[i] == frame) {
				return true;
			}
		}
		return false;
	}

	private Image makeFrame(int[] argb, int flags) {
		if ((flags & 1) != 0) {
			for (int y = 0; y < height; y++) {
				for (int l = y * width, r = l + width - 1; l < r; l++, r--) {
					int c = argb[l];
					argb[l] = argb[r];
					argb[r] = c;
				}
			}
		}
		return Image.createRGBImage(argb, width, height, true);
	}

	private static int[] readColors(DataInputStream in, boolean transparent) throws Exception {
		int[] colors = new int[in.readInt()];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = 0xFF000000 | in.readInt();
		}
		if (transparent) {
			colors[0] = 0;
		}
		return colors;
	}

	/**
	 * Reads a palette file. With transparent set, colour 0 is see-through.
	 */
	public static int[] loadPalette(String resource, boolean transparent) {
		try {
			DataInputStream in = new DataInputStream(Sprite2.class.getResourceAsStream(resource));
			int[] colors = readColors(in, transparent);
			in.close();
			return colors;
		} catch (Exception e) {
			System.out.println("Error:" + resource);
		}
		return null;
	}

	/**
	 * Draws a frame with its top-left corner at (x, y). A frame the sheet does not hold draws
	 * nothing.
	 */
	public final void draw(Graphics g, int frame, int x, int y) {
		if (frames != null && frame >= 0 && frame < frames.length && frames[frame] != null) {
			g.drawImage(frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws a frame clipped to (x + clipX, y + clipY, clipW, clipH), then sets the clip back to
	 * the whole screen.
	 */
	public final void draw(Graphics g, int frame, int x, int y, int clipX, int clipY, int clipW,
			int clipH, int screenW, int screenH) {
		g.setClip(x + clipX, y + clipY, clipW, clipH);
		draw(g, frame, x, y);
		g.setClip(0, 0, screenW, screenH);
	}
}
