import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
* Base game engine providing canvas, graphics, input, threading,
* sprite rendering, state management, and record store persistence.
*/
public abstract class LibGame extends MIDlet implements Runnable {
	
    /**
	 * Handles user input events and forwards them to the game.
	 */
	public static Canvas canvas = null;

	/**
	 * Blink timer interval in milliseconds.
	 */
	public static int blinkInterval = 300;

	/**
	 * Frame step duration in milliseconds.
	 */
	public static int frameInterval = 30;

	/**
	 * Last input key code received.
	 */
	public static int lastKey = 0;

	
	/**
	 * Errors while stopping are ignored; player is always cleared afterwards.
	 */
	public static final void stopMusic(){
		if(player != null){
			try
			{
				player.stop();				
				player.deallocate();	
				Thread.sleep(100);
				player.close();			
			}
			catch(Exception e){
			}
			player = null;
			System.gc();
		}
	}
	/**
	 * The current tune is always stopped, even when music is disabled. The resource is "/" + name
	 * + ".mid", and count goes to setLoopCount.
	 */
	public final void playMusic(String name, int count){
		stopMusic();
		if(musicEnabled){
		InputStream is = null;
		try
		{
			is = getClass().getResourceAsStream("/"+name+".mid");
			
			player = Manager.createPlayer(is, "audio/midi");
		
			try{
				player.setLoopCount(count);
				player.realize();
				player.prefetch();
				player.start();
				Thread.sleep(50);
			}
			finally{
				if(is!=null)is.close();
			}
			
		}
		catch(Exception e){
		}
		}
	}

	/**
	 * Music player.
	 */
	public static Player player = null;
	

	/**
	 * Current state.
	 */
	public static int currentState = -1;

	/**
	 * Pending state change request.
	 */
	public static int pendingState = -1;

	/**
	 * Screen width in pixels.
	 */
	public static int screenWidth;

	/**
	 * Screen height in pixels.
	 */
	public static int screenHeight;

	/**
	 * Flag to pause the game thread.
	 */
	public static boolean paused = true;

	/**
	 * Flag indicating a state transition is in progress.
	 */
	public static boolean switching = true;

	/**
	 * Flag to ignore input while processing.
	 */
	public static boolean inputLocked = true;

	/**
	 * Flag indicating the game is running.
	 */
	public static boolean running = true;

	/**
	 * Blinking indicator for animations.
	 */
	public static boolean blinkOn = true;

	/**
	 * Font used for painting.
	 */
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Synchronization object for pausing.
	 */
	public static Object pauseLock = null;

	/**
	 * Synchronization object for repainting.
	 */
	public static Object paintLock = null;

	/**
	 * Random number generator.
	 */
	public static Random random = null;

	/**
	 * Graphics context for current paint operation.
	 */
	public static Graphics graphics = null;

	/**
	 * Game thread reference.
	 */
	public static Thread gameThread = null;

	/** Image slots. Images are loaded from files using loadImageSlot. */
	public static Image[] images = new Image[9];

	/** Timestamp of the next frame to update. */
	public static long nextFrameTime = -1L;

	/** Timestamp of the next text blink toggle. */
	public static long nextBlinkTime = -1L;

	public static boolean musicEnabled = true;
	
	private static final String recordPrefix = "over";

	/**
	 * Constructs the engine, creates the canvas and resets state.
	 */
	public LibGame() {
		
		// pauseLock must exist before the canvas, since showNotify notifies it.
		pauseLock = new Object();

		canvas = new Canvas(){
			private final LibGame owner;
			{
				owner = LibGame.this;
				// paintLock is created here so repaintNow works from the first show.
				paintLock = new Object();
				random = new Random();
				random.setSeed(System.currentTimeMillis());
				setFullScreenMode(true);
			}
			public final void sizeChanged(int w, int h) {
				screenWidth = canvas.getWidth();
				screenHeight = canvas.getHeight();
			}
			// Pauses the loop and stops the music before the canvas goes away.
			public final void hideNotify() {
				paused = true;
				owner.onHide();
				stopMusic();
				super.hideNotify();
			}
			// The first show starts the game thread; later shows resume it and wake the paused
			// loop.
			public final void showNotify() {
				screenWidth = getWidth();
				screenHeight = getHeight();
				// Do this the first time
				if (gameThread == null) {
					owner.startThread();
				} else {
					paused = false;
					owner.onShow();
					try {
						synchronized(pauseLock) {
							pauseLock.notifyAll();
						}
					} catch (Exception e) {
					}
				}
			}
			// lastKey is updated even while input is locked. onKey only runs when neither
			// inputLocked nor switching is set.
			public final void keyPressed(int n) {
				lastKey = mapKey(n);
				if (!inputLocked && !switching) {
					inputLocked = true;
					synchronized(this) {
						owner.onKey(mapKey(n), true);
					}
					inputLocked = false;
				}
			}
			public final void keyRepeated(int n) {
			}
			public final void keyReleased(int n) {
				lastKey = 0;
				if (!inputLocked && !switching) {
					inputLocked = true;
					synchronized(this) {
						owner.onKey(mapKey(n), false);
					}
					inputLocked = false;
				}
			}
			// Maps raw codes to engine codes: UP -100, DOWN -101, LEFT -102, RIGHT -103, FIRE
			// -104, left soft -105, right soft -106. Digit keys pass through unchanged. Soft keys
			// are tested first, by absolute value. With fire code -5 the soft keys are 6 and 7. A
			// fire code of 53 is treated as 5, and a fire code of 14 gives soft keys 20 and 21.
			private int mapKey(int n){		
				// Soft key codes are derived from the fire key's code.
				int fireCode = Math.abs(getKeyCode(Canvas.FIRE));
				if(fireCode == 53) fireCode = 5;
				int leftSoft = fireCode + 1;
				int rightSoft = leftSoft + 1;
				
				if(fireCode == 14){
					leftSoft = 20;
					rightSoft = 21;
				}
				
				if(Math.abs(n) == leftSoft){
					return -105;
				}
				if(Math.abs(n) == rightSoft){
					return -106;
				}
				
				switch (n){
				case Canvas.KEY_NUM1:
				case Canvas.KEY_NUM2:
				case Canvas.KEY_NUM3:
				case Canvas.KEY_NUM4:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_NUM6:
				case Canvas.KEY_NUM7:
				case Canvas.KEY_NUM8:
				case Canvas.KEY_NUM9:
				case Canvas.KEY_NUM0:
				   return n;
			   }

				switch (getGameAction(n)) {
				case Canvas.UP:
					return -100;  
				case Canvas.DOWN:
					return -101;
					
				case Canvas.LEFT:
					return -102; 
				case Canvas.RIGHT:
					return -103;
				case Canvas.FIRE:
					return -104;
				}
				return n;
			}
			
			public final void flush() {
				synchronized(paintLock) {
					repaint();
					serviceRepaints();
				}
			}
			// graphics is non-null only inside this call, so every static drawing helper may only
			// be used from paintWorld. It shares the canvas monitor with the key handlers, so
			// onKey never runs during paintWorld.
			public final void paint(Graphics g) {
				synchronized(this) {
					graphics = g;
					graphics.setFont(font);
					owner.paintWorld();
					graphics = null;
				}
			}
		};
		
		// The fixed 176x220 layout size holds only until showNotify or sizeChanged stores the real
		// canvas size.
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		
		// Fixed layout size.
		screenWidth = 176;
		screenHeight = 220;
		resetState();
	}

	/**
	 * Called when the MIDlet starts or returns to foreground. A canvas that is still current is not
	 * set again, since the device would then show and hide it, leaving the loop paused.
	 */
	public final void startApp() {
		if (Display.getDisplay(this).getCurrent() != canvas) Display.getDisplay(this).setCurrent(canvas);
		paused = false;
		synchronized(pauseLock) {
			pauseLock.notifyAll();
		}
	}

	/**
	 * Called when the MIDlet is paused.
	 */
	public final void pauseApp() {
		paused = true;
	}

	/**
	 * Called when the MIDlet is terminated.
	 */
	public final void destroyApp(boolean unconditional) {
		shutdown();
	}

	/**
	 * The running check makes cleanup and notifyDestroyed happen once.
	 */
	public final void shutdown() {
		try {
			if (running) {
				paused = true;
				switching = true;
                stopMusic();
				running = false;
				if(images!=null){
					for(int a =0;a < 9;a++){
						images[a]=null;					
					}
				}
				images = null;
				paintLock = null;
				pauseLock = null;
				random = null;
				graphics = null;
				gameThread = null;
				canvas = null;
				
				notifyDestroyed();
			}
			return;
		} catch (Exception e) {
			
			running = true;			
			shutdown();
			return;
		}
	}

	/**
	 * Repaints the canvas immediately.
	 */
	public static final void repaintNow() {
		synchronized (paintLock) {
			canvas.repaint();
			canvas.serviceRepaints();
		}
	}

	/**
	 * Resets all internal game state variables.
	 */
	public static final void resetState() {
		// switching and inputLocked start true, so no input is handled until the loop clears them.
		currentState = -1;
		pendingState = -1;
		blinkInterval = 300;
		frameInterval = 30;
		nextFrameTime = -1L;
		nextBlinkTime = -1L;
		switching = true;
		blinkOn = true;
		inputLocked = true;
	}

	/**
	 * Starts the background game thread.
	 */
	public final void startThread() {
		gameThread = new Thread(this);
		running = true;
		paused = false;
		gameThread.start();
	}

	/**
	 * Main game loop executed on a background thread.
	 */
	public final void run() {
		// Start-up sequence. Slot 2, which the digit and styled-text helpers read, is loaded
		// first. Then intro images s0, s1 and s2 are shown for 3 s each, and loadAssets runs while
		// s2 is shown. Input is unlocked only after all of this.
		try {
			
				Thread current = Thread.currentThread();
				
				repaintNow();
				
				loadImageSlot(2, "a");
			
			 
				loadImageSlot(0, "s0"); // Load intro image into slot 0
				
				
				repaintNow();
				
				try{Thread.sleep(3000);}
				catch(Exception e){}
				
				loadImageSlot(0, "s1"); // Load intro image into slot 0
				repaintNow();
				try{Thread.sleep(3000);}
				catch(Exception e){}
				loadImageSlot(0,"s2");
				
				repaintNow();
				loadAssets();
				try{Thread.sleep(3000);}
				catch(Exception e){}
				inputLocked = false;
				// Main game loop.
				while (running && (current == gameThread)) {
					// A paused loop blocks here until showNotify or startApp notifies pauseLock.
					if (paused) {
						synchronized(pauseLock) {
							if (paused) pauseLock.wait();
						}
					} else {
						try {
	
							// Handle a state change if necessary.
							if (pendingState != -1) {
								repaintNow();
								onStateChange();
								currentState =pendingState;
								pendingState = -1;
												
								switching = false;
							}
	
							// Count the blink timer.
							
							if (nextBlinkTime <  System.currentTimeMillis()) {
								nextBlinkTime = System.currentTimeMillis()+blinkInterval;
								blinkOn  = !blinkOn ;
							}
	
							// Wait for the next time tick.
							if (!switching) { // Must not be switching!
								// Repainting before updateWorld means each frame shows the state
								// from the previous update.
								if (nextFrameTime < System.currentTimeMillis()) {
									nextFrameTime =System.currentTimeMillis()+ frameInterval;
									// Make sure the image gets drawn.
									repaintNow();
									updateWorld();
								} else {
									try {
										// If the clock passes nextFrameTime first, the negative
										// sleep throws and is ignored.
										Thread.sleep(nextFrameTime- System.currentTimeMillis());
									} catch (Exception e) {
									}
								}
							}
						} catch (Exception e) {
						
						}
					} // If we are paused
				}
			
			
		} catch (Exception e) {
		}
		shutdown();
	}

	/**
	 * Generates a random integer between 0 and the specified number.
	 *
	 * @param max The exclusive upper bound.
	 * @return A random number between 0 and max - 1.
	 */
	public static final int randomInt(int max) {
		// The result is in 0..max-1, because the remainder's magnitude is below max. For example,
		// randomInt(3) gives 0, 1 or 2. A max of 0 throws ArithmeticException.
		return Math.abs(random.nextInt() % max);
	}

	/**
	 * Changes the current state. This will be called asynchronous to the
	 * main game loop, so don't mess with variables there!
	 *
	 * @param state State number to transfer to.
	 */
	public static final void setState(int state) {
		// switching is set before pendingState so input and frame updates stop before the loop can
		// see the request.
		switching = true;
		pendingState = state;
	}


/**
 * Store names are "over" + MIDlet-Name + recordId, one store per record ID.
 */
private final String recordKey() {
    return recordPrefix + getAppProperty("MIDlet-Name");
}

/**
 * Saves the state of a record.
 *
 * @param recordId The record ID.
 */
public final void saveRecord(int recordId) {
    // switching blocks input and frame updates during the save and is restored even when the save
    // fails.
    boolean prevSwitching = switching;
    switching = true;

    try {
        try {
            // Deleting first leaves the store with exactly one record.
            RecordStore.deleteRecordStore(recordKey() + recordId);
        } catch (RecordStoreNotFoundException e) {
        }

        RecordStore store = RecordStore.openRecordStore(recordKey() + recordId, true);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            syncRecord(recordId, null, out);

            byte[] data = bytes.toByteArray();
            store.addRecord(data, 0, data.length);

            out.close();
            bytes.close();
        } finally {
            store.closeRecordStore();
        }
    } catch (Exception e) {
    }

    switching = prevSwitching;
}

/**
 * Loads the state of a record.
 *
 * @param recordId The record ID.
 */
public final void loadRecord(int recordId) {
    boolean prevSwitching = switching;
    switching = true;

    try {
        // A missing store is silently ignored, and only the first record is read.
        RecordStore store = RecordStore.openRecordStore(recordKey() + recordId, false);

        try {
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (records.hasNextElement()) {
                byte[] data = records.nextRecord();
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bytes);

                syncRecord(recordId, in, null);

                in.close();
                bytes.close();
            }
        } catch (Exception e) {
        }

        store.closeRecordStore();
    } catch (Exception e) {
    }

    switching = prevSwitching;
}

/**
 * Loads a game record. This version throws an exception if the record
 * isn't found.
 *
 * @param recordId The record ID.
 * @throws Exception if something fails to load.
 */
public final void loadRecordOrFail(int recordId) throws Exception {
    boolean prevSwitching = switching;
    switching = true;

    // Unlike loadRecord, a failure to open the store propagates to the caller; read errors are
    // still swallowed.
    RecordStore store;
    try {
        store = RecordStore.openRecordStore(recordKey() + recordId, false);
    } catch (Exception e) {
        switching = prevSwitching;
        throw e;
    }

    try {
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        if (records.hasNextElement()) {
            byte[] data = records.nextRecord();
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);

            syncRecord(recordId, in, null);

            in.close();
            bytes.close();
        }
    } catch (Exception e) {
    }

    store.closeRecordStore();
    switching = prevSwitching;
}

	/**
	 * Checks if the passed key is the left soft key, fire or the 5 key.
	 *
	 * @param key Key code.
	 * @return True if it was one of these keys.
	 */
	public static final boolean isSelectKey(int key) {
		// Compares mapped codes: -105 is left soft and -104 is fire.
		if (key == -105 || key == -104 || key == Canvas.KEY_NUM5 ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Combines separate components into a 24-bit RGB color code.
	 *
	 * @param red The red component (0-255).
	 * @param green The green component (0-255).
	 * @param blue The blue component (0-255).
	 * @return A 24-bit RGB color.
	 */
	public static final int packColor(int red, int green, int blue) {
		// Components are not masked, so a value above 255 spills into the next channel. For
		// example, (255, 128, 0) gives 0xFF8000.
		return blue + (green << 8) + (red << 16);
	}

	/**
	 * Loads an image for rendering at the provided slot and image resource name.
	 *
	 * @param slot Where to store the image.
	 * @param name Image resource name.
	 */
	public static final void loadImageSlot(int slot, String name) {
		// The old image is released before loading, so it can be collected first. A failed load
		// leaves the slot null.
		releaseImage(slot);
		images[slot] = loadImage(name);
	}

	/**
	 * Loads a PNG image from resources.
	 *
	 * @param path Image resource name without extension.
	 * @return The image object or null on failure.
	 */
	public static final Image loadImage(String path) {
		try {
			return Image.createImage("/" + path + ".png");
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Deletes an image from a slot.
	 *
	 * @param slot Image slot index.
	 */
	public static final void releaseImage(int slot) {
		if (images[slot] != null) {
			images[slot] = null;
			System.gc();
		}
	}

	/**
	 * Paints an image onto the screen.
	 *
	 * @param x The x coordinate.
	 * @param y The y coordinate.
	 * @param slot Image slot.
	 */
	public static final void drawImageAt(int x, int y, int slot) {
		try {
			// A missing image throws inside drawImage; the error is caught and the slot printed.
			graphics.drawImage(images[slot], x, y, Graphics.TOP | Graphics.LEFT);
		} catch (Exception e) {
			System.out.println("Error:" + slot);
		}
	}

	public static final void drawImageCentered(int slot) {
		graphics.drawImage(images[slot], (screenWidth >> 1), (screenHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
	}

	public static final void blitImage(int x, int y, int x2, int y2, int w, int h, int slot) {

		// Draws the w x h region at (x2, y2) of the image at (x, y) by offsetting and clipping. It
		// is skipped when entirely off screen, and the clip is reset to the full screen
		// afterwards.
		if (x >= screenWidth || y >= screenHeight || x + w < 0
				|| y + h < 0) { // nothing for us here
			return;
		}

		graphics.setClip(x, y, w, h);
		graphics.drawImage(images[slot], x - x2, y - y2, Graphics.TOP
				| Graphics.LEFT);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws a line on the screen.
	 *
	 * @param x The x position of the first point.
	 * @param y The y position of the first point.
	 * @param x2 The x position of the second point.
	 * @param y2 The y position of the second point.
	 */
	public static final void drawLine(int x, int y, int x2, int y2) {
		graphics.drawLine(x, y, x2, y2);
	}

	/**
	 * Fills a rectangle on the screen.
	 *
	 * @param x The x position of the top-left corner.
	 * @param y The y position of the top-left corner.
	 * @param x2 The width.
	 * @param y2 The height.
	 */
	public static final void fillRect(int x, int y, int x2, int y2) {
		graphics.fillRect(x, y, x2, y2);
	}

	/**
	 * Draws an empty rectangle on the screen.
	 *
	 * @param x The x position of the top-left corner.
	 * @param y The y position of the top-left corner.
	 * @param x2 The width.
	 * @param y2 The height.
	 */
	public static final void drawRect(int x, int y, int x2, int y2) {
		graphics.drawRect(x, y, x2, y2);
	}

	/**
	 * Sets the current draw color.
	 *
	 * @param color The RGB value.
	 */
	public static final void setColor(int color) {
		graphics.setColor(color);
	}

	public static final void clearScreen(int color) {
		setColor(color);
		fillRect( 0, 0, screenWidth, screenHeight);
	}
	
	public static final void fillRoundRect(int x, int y, int x2, int y2, int x3, int y3){
		graphics.fillRoundRect(x,y, x2, y2, x3, y3);
	}

	/**
	 * Draws a list of digits.
	 *
	 * @param number A string containing the digits to be drawn.
	 * @param x The x position of the first digit.
	 * @param y The y position of the digits.
	 * @param mode The layout style.
	 */
	public static final void drawDigits(String number, int x, int y, int mode) {
		// Digit glyphs are 12x14 at row 40 of slot 2 but advance 10 px. '+' becomes ':', the glyph
		// after '9' at source x 120. For example, "123" in mode 2 is 30 px wide, so x gains 73 on
		// a 176 px screen.
		int w = number.length();
		int totalWidth = w * 10;
		byte[] buffer = number.getBytes();

		if (mode > 1) {
			x = x + ((screenWidth - totalWidth) >> 1);
		} else if (mode > 0) {
			x = screenWidth - totalWidth - x;
		}

		for (int a = 0; a < w; a++) // Draw each digit
		{
			byte ascii = buffer[a];

			if (ascii == '+') {
				ascii = ':';
			}

			blitImage(x, y, (ascii - '0') * 12, 40, 12, 14, 2);
			x += 10;
		}
	}

	// Below this line are two sets of related methods for doing text rendering,
	// each with its own font image and kerning.
	public static final int textWidth(String s) {
		// Estimates width as 9 per character, then applies kern to each drawText glyph index.
		int len = s.length();
		int width = 9 * len;
		byte[] bytes = s.getBytes();

		for (int a = 0; a < len; a++) {
			width = kern(width, glyphIndex(bytes[a]));
		}

		return width;
	}

	/**
	 * The drawText glyph of a character. Upper and lower case share glyph indices, 'A' and 'a'
	 * both being 0, and '?' has its own glyph, 26.
	 */
	public static final int glyphIndex(int c) {
		return (c == '?') ? 26 : c - ((c < 96) ? 'A' : 'a');
	}

	/**
	 * Helper function to do the kerning for drawText. I know it's ugly.
	 */
	public static final int kern(int x, int a) {
		// Keyed by drawText glyph index, not by character.
		if (a == 6 || a == 7 || a == 13 || a == 16 || a == 24) {
			x = x + 1;
		} else if (a == 4 || a == 5 || a == 11 || a == 25) {
			x = x - 1;
		} else if (a == 8) {
			x = x - 5;
		} else if (a == 12) {
			x = x + 3;
		} else if (a == 22) {
			x = x + 4;
		}

		return x;
	}

	public static final void drawText(String s, int x, int y,
			int frx, int frw) {
		int len = s.length();
		byte[] ch = s.getBytes();

		for (int a = 0; a < len; a++) {
			// Glyphs sit 13 px apart in slot 3, at row 118.
			int c = glyphIndex(ch[a]);

			// Each glyph is clipped to both the frame frx..frx+frw and its own 13x16 cell.
			graphics.setClip(frx, y, frw, 16);
			graphics.clipRect(x, y, 13, 16);

			if ((x + 9) > frx && x < (frx + frw)) // Only render this letter if
			// it's visible.
			{
				graphics.drawImage(images[3], x - 13 * c, y - 118,
						Graphics.TOP | Graphics.LEFT);
			}

			graphics.setClip(0, 0, LibGame.screenWidth,
					LibGame.screenHeight);

			// Add kerning information here.
			x = kern(x, c);

			// Drawing stops once the next glyph would pass the frame's right edge.
			if ((x + 9) > (frx + frw)) {
				return; // Still too long?
			}

			x += 9;
		}
	}

	/**
	 * Delegates to the left-aligned drawStyledText, not to the framed drawText.
	 */
	public static final void drawText(String s, int x, int y) {
		drawStyledText(s, x, y, 0);
	}

	/**
	 * Helper function to do the kerning for drawStyledText. I know it's ugly.
	 */
	public static final int kernStyled(int x, int a) {
		if (a == '\'' || a == ',' || a == '.' || a == ':' || a == 'I'
				|| a == 'i' || a == 'l') {
			x = x - 4;
		} else if (a == '-' || a == 'f' || a == 't') {
			x = x - 2;
		} else if (a == '1' || a == 'j') {
			x = x - 3;
		} else if (a == '2' || a == '7' || a == 'B' || a == 'C' || a == 'D'
				|| a == 'G' || a == 'H' || a == 'J' || a == 'K' || a == 'N'
				|| a == 'O' || a == 'P' || a == 'R' || a == 'S' || a == 'X'
				|| a == 'x') {
			x = x + 1;
		} else if (a == '4' || a == 'A' || a == 'Q' || a == 'U' || a == 'Y') {
			x = x + 2;
		} else if (a == 'E' || a == 'F' || a == 'L' || a == 'z') {
			x = x - 1;
		} else if (a == 'M') {
			x = x + 3;
		} else if (a == 'W' || a == 'm' || a == 'w') {
			x = x + 4;
		}

		return x;
	}

	/**
	 * Draws a string on the screen.
	 *
	 * @param s The string to draw.
	 * @param x The x position of the string where it is drawn.
	 * @param y The y position of the string where it is drawn.
	 * @param just Alignment of the string. 0=left, 1=right, 2=center.
	 */
	public static final void drawStyledText(String s, int x, int y, int just) {
		// Width is 8 px per character plus kernStyled adjustments. For example, "Hi" is 16 + 1 - 4 =
		// 13, so centering on 176 adds 81 to x. Rule: 0 means left, 1 means right with x as
		// margin, 2 means centered with x as offset.
		int w = s.length();
		int totalWidth = w << 3;
		byte[] ch = s.getBytes();

		if (just > 0) {
			for (int a = 0; a < w; a++) // Calculate total width.
			{
				totalWidth = kernStyled(totalWidth, ch[a]);
			}

			if (just > 1) { // The string is to be justified to the center.
				x = x + ((screenWidth - totalWidth) >> 1);
			} else { // The string is to be justified to the right edge of the
						// screen.
				x = screenWidth - totalWidth - x;
			}
		}

		for (int a = 0; a < w; a++) // Draw each character.
		{
			// Glyph index and row. Upper case uses row 0, indices 0-25. Digits use row 0, indices
			// 26-35 ('0' - 22 = 26). Lower case uses row 18, indices 0-25. The punctuation below
			// uses row 18, indices 26-31. Source x is index * 14.
			int c = ch[a] - ((ch[a] < ':') ? 22 : ((ch[a] < 96) ? 'A' : 'a'));

			if (ch[a] == ':') {
				c = 26;
			} else if (ch[a] == ',') {
				c = 27;
			} else if (ch[a] == '-') {
				c = 28;
			} else if (ch[a] == '.') {
				c = 29;
			} else if (ch[a] == '\'') {
				c = 30;
			} else if (ch[a] == '!') {
				c = 31;
			} else if (ch[a] == -87 || ch[a] == '@') {
				c = 36;
			}

			// A space draws nothing but still advances 8 px.
			if (ch[a] != ' ') {
				blitImage(x, y,
						c * 14,
						(ch[a] == -87 || ch[a] == ':'
								|| ch[a] == ',' || ch[a] == '-'
								|| ch[a] == '.' || ch[a] == '\''
								|| ch[a] == '!' || ch[a] >= 96) ? 18
								: 0,
						(c == 36) ? 16 : 14,
						(ch[a] == ',' || ch[a] >= 96) ? 22 : 18,
						2);
			}

			if (c == 36) { // Wide glyph.
				x = x + 2;
			} else {
				x = kernStyled(x, ch[a]);
			}

			x = x + 8;
		}
	} // End of drawStyledText

	/**
	 * Checks whether the music has stopped playing.
	 *
	 * @return True if no music is being played. False otherwise.
	 */
	public final static boolean isMusicDone() {
		if (player == null) {
			return true;
		}

		if (player.getState() != Player.STARTED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Called once after the intro screens are loaded. Load the game's images
	 * here using loadImageSlot.
	 */
	public abstract void loadAssets();

	/**
	 * Update the game state. This is called periodically according to
	 * frameInterval.
	 */
	public abstract void updateWorld();

	/**
	 * Paint the game on the screen. This is called periodically, so it is very
	 * important it is as fast as possible.
	 */
	public abstract void paintWorld();

	/**
	 * Called when a state change is about to happen.
	 */
	public abstract void onStateChange();

	/**
	 * Called by the canvas when a key event has occurred.
	 *
	 * @param keyCode The key code for the keypress event.
	 * @param pressed If true, a key has been pressed. Otherwise, a key has been
	 *            released.
	 */
	public abstract void onKey(int keyCode, boolean pressed);

	/**
	 * Reads or writes the data of a record; the stream not in use is null.
	 */
	public abstract void syncRecord(int itemToSave,
			DataInputStream inputStream, DataOutputStream outputStream);

	/**
	 * Called whenever the canvas is hidden.
	 */
	public abstract void onHide();

	/**
	 * Called when the canvas is in the foreground.
	 */
	public abstract void onShow();
}
