/*
 * Runs a two-mode training game on the MIDP lcdui canvas: combat (state and gameMode 10), with
 * enemies closing in on a centred fighter, and agility (11), driven by a Stage object, plus menus,
 * text pages and two five-entry high-score tables. Nearly all game state sits in static fields
 * shared by the methods. updateWorld advances timers, enemy movement, the shuriken and spawning.
 * paintWorld draws each state and also applies enemy action changes and bonus timers, and
 * drawFighter draws the fighter and advances its animation. onKey turns keys into actions or
 * setState calls, and onStateChange, run on entering a screen, fills menuLabels, swaps images and
 * sprites and starts music.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends LibGame {
	
	// Game colors
	
	public static final int colorYellow = packColor(255, 255, 0);
	/**
	 * Each colour is packed once from its RGB components by packColor; Yellow and Gold fill and
	 * outline the health bar.
	 */
	public static final int colorGold = packColor(230, 190, 0);
	/**
	 * Orchid/Purple, SkyBlue/Teal, Orange/BurntOrange and Red/Maroon are the fill and outline
	 * pairs of the power meter for turtleIndex 0 to 3.
	 */
	public static final int colorOrchid = packColor(206, 51, 255);
	public static final int colorPurple = packColor(123, 33, 148);
	public static final int colorSkyBlue = packColor(4, 174, 244);
	public static final int colorTeal = packColor(4, 106, 160);

	public static final int colorOrange = packColor(255, 150, 0);
	public static final int colorBurntOrange = packColor(196, 94, 0);
	public static final int colorRed = packColor(241, 24, 0);
	public static final int colorMaroon = packColor(155, 16, 0);
	
	/**
	 * Lilac, Aqua, Peach and Rose colour the super power beams in drawFighter, one per turtleIndex
	 * 0 to 3.
	 */
	public static final int colorLilac = packColor(206, 92, 255);
	public static final int colorAqua = packColor(4, 254, 252);	
	public static final int colorPeach = packColor(255, 146, 92);
	public static final int colorRose = packColor(255, 102, 122);
	
	// level colors
	
	public static final int colorTaupe = packColor(106, 96, 86);
	/**
	 * Indexed by zone (levelNumber / 3) % 6 in the order Taupe, Brown, SteelBlue, Navy, Tan,
	 * Slate, these colour the ground shadows under enemies and the fighter.
	 */
	public static final int colorBrown = packColor(84, 62, 38);
	public static final int colorSteelBlue = packColor(71, 106, 167);
	public static final int colorNavy = packColor(50, 70, 127);
	public static final int colorTan = packColor(155, 126, 97);
	public static final int colorSlate = packColor(49, 61, 100);
	
	// menu colors
	
	public static final int colorSage = packColor(61, 167, 136);
	/**
	 * Menu boxes use these in sets of five: Sage to Jade for a selected box, GrayGreen to
	 * DarkForest for an unselected one, and Ivory to PaleSage for the flash frames.
	 */
	public static final int colorMint = packColor(72, 203, 167);
	public static final int colorPaleMint = packColor(74, 218, 179);
	public static final int colorGreen = packColor(0, 139, 79);
	public static final int colorDeepGreen = packColor(0, 112, 64);
	public static final int colorLeafGreen = packColor(20, 135, 89);
	public static final int colorJade = packColor(24, 162, 108);
	public static final int colorGrayGreen = packColor(43, 106, 91);
	public static final int colorTealGray = packColor(52, 123, 106);
	public static final int colorSlateTeal = packColor(53, 127, 112);
	public static final int colorForest = packColor(0, 69, 40);
	public static final int colorDarkForest = packColor(0, 55, 31);
	public static final int colorIvory = packColor(200, 252, 240);
	public static final int colorCream = packColor(212, 255, 245);
	public static final int colorLinen = packColor(215, 255, 247);
	public static final int colorMintCream = packColor(177, 233, 208);
	public static final int colorPaleSage = packColor(179, 223, 204);
	/**
	 * Plain background of the sound prompt, the exit prompt and the result screens.
	 */
	public static final int colorDarkGray = packColor(50, 50, 50);
	
	
	/**
	 * Clock reading of the previous updateWorld call, from which frameDelta is measured.
	 */
	public static long lastFrameTime = 0L;
	/**
	 * True while the low attack key (-101) is held after it started action 4; holding keeps that
	 * action looping and shields the fighter from melee blows of enemies without enemyFlags[3].
	 */
	public static boolean attackHeld;
	/**
	 * Gate for menu input: drawMenuList clears it on each call and sets it once its box has
	 * settled, and onKey ignores menu keys while it is false.
	 */
	public static boolean menuReady;

	/**
	 * While set, updateWorld stops after sampling the time, onKey drives the three-row pause menu
	 * and paintWorld draws that menu over the scene.
	 */
	public static boolean gamePaused = false;
	
	/**
	 * facing[0] is true when the fighter faces right (+x). facing[1] is the reach bonus from
	 * collectBonus; any hit clears it, and while set the effect sprites switch to slots 30/31 and
	 * new enemies get one hit point less.
	 */
	public static boolean[] facing = new boolean[2];
	/**
	 * Per enemy slot: [0] moves right, [1] double speed, [2] tougher type that can throw, [3]
	 * blocks mid attacks, [4] has reached its fighting spot beside the fighter, [5] blocks the low
	 * attack, [6] bomb variant drawn with sheets 28/29 and 26/27.
	 */
	public static boolean[][] enemyFlags = new boolean[20][7];
	/**
	 * Shuriken state: [0] moving right, [1] in flight, [2] deflected, [3] alternates its image
	 * frame.
	 */
	public static boolean[] attackFlags = new boolean[4];
	
	/**
	 * When false, paintWorld adds ui sprite 14 at the bottom right; onStateChange sets it per
	 * screen.
	 */
	public static boolean hudVisible;
	/**
	 * Set by menu key presses (right for -106, left for any other key) and consumed by paintWorld
	 * during a screen switch to draw corner sprite 26 or 27 once.
	 */
	public static boolean leftKeyPressed = false;
	public static boolean rightKeyPressed = false;
	
	/**
	 * frameDelta is the clamped milliseconds since the last update. damageTrail follows health
	 * (playerState[5]) down one unit per fighter frame to show recent loss. powerMeter fills to 60
	 * for the super power.
	 */
	public static int frameDelta = 0, weaponIndex = 0, damageTrail, powerMeter;
	/**
	 * Menu animation counter, one step per 50 ms in non-game states; above 6000 it wraps back to
	 * 600.
	 */
	public static int tick;
	/**
	 * Scroll offset of the selected menu label in pixels; it is reset to screenWidth when the
	 * selection or the screen changes.
	 */
	public static int scrollX;
	/**
	 * selected and maxSelected are reused per screen: a menu choice and its highest index, a
	 * scroll offset and its limit on text pages, or a high-score row and cursor column during name
	 * entry. previousScreen drives the transition animations.
	 */
	public static int tickTimer, selected, maxSelected, previousScreen, killCount, comboCount;
	/**
	 * enemiesLeft counts enemies not yet defeated and enemiesToSpawn those not yet placed.
	 * spawnTimer counts 100 ms steps against spawnInterval, and enemyCount is the number of enemy
	 * slots in use, capped at maxEnemies.
	 */
	public static int enemiesLeft, enemiesToSpawn, spawnTimer, spawnInterval, spawnAccum, enemyCount, maxEnemies;
	
	/**
	 * Chosen fighter, 0 to 3; it selects palettes, weapon sprites and per-fighter rules.
	 */
	public static int turtleIndex;
	/**
	 * gameMode is 10 for combat or 11 for agility, and it doubles as the play state number and the
	 * high-score record id. levelNumber counts combat waves from 0, three per level.
	 */
	public static int gameMode, levelNumber; 
	/**
	 * Combo award: bonusTier 1 to 4 picks the text and the points, and bonusTimer is the
	 * millisecond clock of its display, parked at 6000 when idle.
	 */
	public static int bonusTier, bonusTimer;
	
	/**
	 * Key code that started the current fighter action, passed to checkAttack to decide which
	 * targets the attack can reach.
	 */
	public static int lastInput;

	/**
	 * Fighter: [0] and [1] position in sixteenths of a pixel (agility), [2] animation frame, [3]
	 * action, [4] ms into the frame, [5] health 0 to 60, [6] attack reach in pixels, [8]
	 * invulnerability frames after a hit.
	 */
	public static int[] playerState = new int[9];
	/**
	 * Per enemy slot: [0] x in sixteenths of a pixel, [1] y row (38 back, 127 front), [2] frame,
	 * [3] action, [4] ms into the frame, [5] hit points with -1 marking a free slot, [6] ms to
	 * wait before acting.
	 */
	public static int[][] enemyState = new int[20][7];
	/**
	 * attackX is in sixteenths of a pixel and attackY in pixels. elapsed is the ms since the wave
	 * started. scoreFlash counts up from -2000 while the last kill's points (lastBonus) show.
	 * totalScore sums the finished levels.
	 */
	public static int attackX, attackY, elapsed, scoreFlash, score, lastBonus, totalScore;
	/**
	 * Three pickup slots (0 above, 1 left, 2 right): -1 means empty, otherwise the item kind 0 to
	 * 2. bonusTimers holds the remaining ms of each slot.
	 */
	public static int[] bonusActive = new int[3];
	public static int[] bonusTimers = new int[3];
	/**
	 * Holds one table at a time, five values with their names, loaded from record 10 or 11.
	 */
	public static int[] hiscoreValues = new int[5];
	/**
	 * Filled in onStateChange for the game modes. Each slot number has a fixed role used by
	 * paintWorld and drawFighter, for example 12/13 for enemies and 10/11 for effects.
	 */
	public static Sprite2[] sprites = new Sprite2[32];
	public static String[] menuLabels = new String[9]; // menu options
	
	public static String[] hiscoreNames = new String[5];
	/**
	 * Created when agility mode is entered; paintWorld, updateWorld and onKey hand that mode to
	 * it.
	 */
	public Stage stage = null;
	
	/**
	 * Returns the fixed string at index. A negative index gives a single space, and an index past
	 * the end throws ArrayIndexOutOfBoundsException. Several screen numbers equal the index of
	 * their title, so onStateChange uses getText(pendingState) as the default heading, and text
	 * pages read the lines that follow.
	 */
	public static final String getText(int index) {
		if (index < 0) { return " "; }
		// The array is built anew on every call. Text pages take consecutive ranges: state 82
		// shows the lines from 83 on, and state 139 those from 140 on.
		String[] texts={
				"LOADING", 
				"START", 
				"HISCORES", 
				"HISCORES COMBAT TRAINING", 
				"HISCORES AGILITY TRAINING", 
				"Sound Off", 
				"Sound On", 
				"ENABLE SOUND ?", 
				"EXIT", 
				"EXIT GAME ?", 
				"COMBAT TRAINING", 
				"AGILITY TRAINING", 
				"SELECT TURTLE", 
				"DONATELLO", 
				"LEONARDO", 
				"MICHELANGELO", 
				"RAPHAEL",
								"weapon: bo staff",
								"weapon: katana",
								"weapon: nunchaku",		
								"weapon: sai",
								"GAME PAUSED", 
								"Quit", 
								"Continue", "GAME OVER", 
								"LEVEL", "WAVE", 
								"NYC Streets", "Cody Jones Labs", "Phantom Dojo", "Day", "Night", "Get Ready !", "LEVEL CLEARED", "LEVEL SCORE", "TOTAL SCORE", "LEVEL BONUS", "ENTER NAME", 
								"COMBO!", "TURTLE COMBO!", "SPLINTER COMBO!", "COWABUNGA COMBO!",
								"Welcome, my student.", 	
								"With the help of",
								"Cody's virtual",
								"training simulator",
								"you can measure", "your ninja combat", "skill.", 
								"Remember that", "enemies can block", "some of your attacks", "and you can deflect", "their shuriken.", 
								"Use your super ninja", "technique to aid you", "in dealing with a", "large amount of", "enemies.", 
								"Now go, sharpen", "your ninja combat", "skills.", 
								"Time to train!", "And no excuses!",
								"With the virtual", "training simulator", "you can familiarize", "yourself with the", "city's terrain.",
								"In agility training", "you will move down", "through the city's", "aerial traffic as", "quickly as possible", "in a specified", "amount of time.", "Remember to avoid",
								"high falls, mines", "and enemies as much", "as possible.", "Now go, hone your", "ninja agility.", "CREDITS", 
								"Teenage Mutant", "Ninja Turtles", "Fast Forward", "2006 Mirage Studios", "All Rights Reserved", " ", "Ninja Training NYC", "Version", "Developed By:", "Studio Nova", "www.studionova.example",
								"For Brightpage,", "Sample Media Inc", " ", "Get wallpapers,", "comics, video, games", "and more !", "Visit brightpage.example", "or text TMNT", "to 55555 ", "For support:", "send email to",
								"help@", "samplemedia.example", "be sure to include", "' TMNT FF game '", "as the subject.", " ", "Studio Nova", "Game Team:", " ", "Game Design", "Jordan Pike", "Casey Reed", " ",
								"Graphics:", "Jordan Pike", "Morgan Hale",  " ","Programming:", "Taylor Quinn", "Robin Vale", " ", "Sound FX:", "Jamie Cole", " ", "TMNT", "Title Theme Music", "Avery Stone,",
								"Riley Brooks,", "Skyler Dunn,", "Cherry Lane (ASCAP)", " ", "All Right Reserved.", "Used By Permission.", "HELP", "HELP COMBAT TRANING", "Use 4 key to attack", "middle left and", "6 key to attack", "middle right.",
								" ", "Use 8 key to attack", "low in the direction", "the turtle is facing.", " ", "Use 2 key for jump", "attack.", " ", "Shuriken can be", "deflected by", "attacking middle", "or low at the", "correct time.", " ",
								"When power bar", "is full, press", "5 key for super", "ninja power.", " ", "Leonardo's katana", "increase his", "attack power.", "Donatello's bo", "staff increases", "his attack range.","Raphael's sai",
								"provide a better", "defense.","Michelangelo's","nunchaku allows him","quicker use of his","super ninja power.",							
								"HELP AGILITY TRANING", "Use 4 key to move", "left and 6 key to", "move right.", " ", 
								"Use 5 key to attack", "in the direction", "the turtle is facing.", " ", 
								"Leonardo's katana", "increase his", "attack power.", "Donatello's bo", "staff increases", "his attack range.","Raphael's sai",
								"provide a better", "defense.", "Michelangelo's","nunchaku allows", "him to move quicker."
				}; 
		return texts[index]; 
	}
	
	/**
	 * Probes record 10 by loading it; if that throws, both tables are seeded and saved before the
	 * first screen.
	 */
	public final void loadAssets()
	{
		boolean invalid=false;
		try
		{
			loadRecordOrFail(10);
		}
		catch (Exception ex)
		{
			invalid=true;
		}
		if (invalid)
		{
			// Seeds table 10 with 24000, 20000, 16000, 12000 and 8000.
			for (int i=0;i<5;i++) { hiscoreValues[i]=(6 - i) * 4000; hiscoreNames[i]="MIKEY"; }
			saveRecord(10);
			
			// Table 11 gets 10000, 7500, 5000, 2500 and 1000, and keeps the names set by the loop
			// above.
			for (int i=0;i<5;i++) { hiscoreValues[i]=(i != 4) ? (4 - i) * 2500 : 1000; }
			saveRecord(11);
		}
		// State 7 is the sound prompt.
		setState(7);
	}
	
	
	public final void onHide() // the app is hidden, so pause a running game
	{
		// Only the two play states pause; in menus the music is just stopped.
		if ((currentState==10) || (currentState==11)) { gamePaused=true; }
		stopMusic();
	}
	
	public final void onShow() 
	{
		// Play states come back paused, so play resumes only through the pause menu.
		if ((currentState==10) || (currentState==11)) { gamePaused=true; }
		// The sound and exit prompts (states 7 and 9) stay silent.
		if ((currentState!=7) && (currentState!=9))
		{
			stopMusic();
			// Short wait between stopping and restarting the track.
			try { Thread.sleep(300L); }
			catch (Exception e) {}
			// Picks the track by state: one each for combat, agility, level cleared (33), game
			// over (24) and name entry (37), else the menu track. The second argument is 1 for
			// those three result screens and -1 otherwise.
			playMusic((currentState==10) ? "c" : ((currentState==11) ? "a" : ((currentState==33) ? "w" : ((currentState==24) ? "g" : ((currentState==37) ? "h" : "m")))),
					((currentState!=33) && (currentState!=24) && (currentState!=37)) ? -1 : 1);
		}
	}
	
	/**
	 * Prepares the screen in pendingState and treats currentState as the one being left. Shared
	 * menu fields are reset first. The switch then sets labels and limits per screen, images are
	 * swapped between the menu set and the game set, and music is started last.
	 */
	public final void onStateChange()
	{
		// Kept so paintWorld can animate the move out of the old screen.
		previousScreen=currentState;
		scrollX=screenWidth;
		tick=0;
		tickTimer=0;
		selected=0;
		maxSelected=-1;
		hudVisible=true;
		menuReady=false;
		// Default heading, since screen numbers double as title text indices.
		menuLabels[0] = getText(pendingState); 
		switch (pendingState)
		{
			case 1:
				// Mode choice: combat or agility.
				maxSelected=1;
				menuLabels[0] = getText(10);
				menuLabels[1] = getText(11);
				break;
			case 2:
				maxSelected=1;
				menuLabels[0] = getText(3);
				menuLabels[1] = getText(4);
				break;
			case 3: case 4:
				// States 3 and 4 show records 10 and 11.
				loadRecord((pendingState == 3) ? 10 : 11);
				// Each label reads like '1. NAME ... 24000'.
				for (int i=0;i<5;i++) { menuLabels[i + 1] = "" + (i + 1) + ". " + hiscoreNames[i] + " ... " + hiscoreValues[i]; }
				hudVisible=false;
				break;
			case 10: case 11:
				// Frame reset so the fighter's current action restarts from its first frame.
				playerState[2]=0;
				stopMusic(); 
				break;	
			case 12:
				maxSelected=3;
				for (int i=0;i<8;i++) { menuLabels[i+1] = getText(13 + i); }
				break;
			case 24:
				// Game over adds the score of the level in progress, which has not been banked
				// yet.
				totalScore += score;
				menuLabels[1] = getText(34) + " " + score;
				menuLabels[2] = getText(35);
				stopMusic();
				break;
			case 25:
				// After start-up, a prompt, game over or play, the main menu runs its own slide-in
				// (previousScreen -1) instead of a transition.
				if ((currentState==-1) || (currentState==7) || (currentState==9) || (currentState==24) || (currentState==10) || (currentState==11)) { previousScreen=-1; }
				maxSelected=5;
				menuLabels[0] = getText(1);
				menuLabels[1] = getText(2);
				menuLabels[2] = getText(138);
				// The sound row shows the current setting.
				menuLabels[3] = getText(musicEnabled ? 6 : 5);
				menuLabels[4] = getText(82);
				menuLabels[5] = getText(8);
				hudVisible=false;
				break;
			case 33:
				{
					// The bonus is 1000 per completed level. In combat this is levelNumber / 3, so
					// levelNumber 6 gives 2 and 2000 points; in agility it is speedLevel - 1.
					int wave = (gameMode == 10) ? (levelNumber / 3) : (Stage.speedLevel - 1);
					int bonus = wave * 1000;
					totalScore += score + bonus;
					menuLabels[1] = getText(34) + "  " + score;
					menuLabels[2] = getText(35);
					menuLabels[3] = getText(36) + "  " + bonus;
					// The score is banked into totalScore and restarts for the next level;
					// enemies, the shuriken and pickups are cleared.
					score = 0;
					for (int i=0;i<20;i++) { enemyState[i][5] = -1; }
					attackFlags[1] = false;
					for (int i=0;i<3;i++) { bonusActive[i] = -1; }
					stopMusic();
					break;
				}
			case 37:
				maxSelected=0;
				// Marks the row that holds the new score for name entry; with equal values the
				// last matching row wins.
				for (int i=0;i<5;i++) { if (totalScore == hiscoreValues[i]) { selected = i; } }
				hudVisible=false;
				stopMusic();
				break;
			case 42: case 82: case 139: case 176:
				// scroll range in pixels, 20 per text line, for the text page of this state
				maxSelected = 20 * (((pendingState == 42) ? 20 : ((pendingState == 139) ? 36 : ((pendingState == 176) ? 20 : 55))) - 6 + 1);
				// Only the briefing page 42 keeps hudVisible.
				hudVisible=(pendingState==42);
				break;
			case 138:
				maxSelected=1;
				menuLabels[0] = getText(139);
				menuLabels[1] = getText(176);
				break;
			default:
				break;
		}
	
		if ((pendingState!=10) && (pendingState!=11))
		{
			// Menu art in slot 3 is freed when play starts, so a null slot means the menu set must
			// be rebuilt.
			if (images[3] == null)
			{
				// Slot 8 and the game sprites are dropped first to free memory for the menu
				// images.
				releaseImage(8);
				for (int i=0;i<32;i++) { sprites[i] = null; }
				System.gc();
				// Slots 4 to 7 hold the four fighter portraits used on the selection screen.
				for (int i=0;i<4;i++) { loadImageSlot(4 + i, "i" + i); }
				loadImageSlot(3, "b");
				Image image = null;
				try { image = Image.createImage("/c.png"); }
				catch (Exception e) {}
				// menu background: stretch the strip horizontally, then tile sprite 5 over it
				images[0] = Image.createImage(screenWidth, screenHeight);
				graphics = images[0].getGraphics();
				for (int i=0;i<screenWidth;i++) { graphics.drawImage(image, i, 0, Graphics.TOP | Graphics.LEFT); }
				// Steps of 38 and 70 equal the 37x69 source of ui sprite 5 plus the extra pixel
				// that drawUiSprite adds.
				for (int i=0;i<screenWidth;i+=38)
				{
					for (int j=0;j<screenHeight;j+=70) { drawUiSprite(5, i, j); }
				}
				System.gc();
				releaseImage(1);
				// bottom bar between the menu corners
				images[1] = Image.createImage(screenWidth - 116, 13);
				graphics = images[1].getGraphics();
				graphics.setColor(16580348);
				// Lines run to x 300 and the image edge cuts them; each colour change sets a
				// horizontal band of the 13-pixel bar.
				graphics.drawLine(0, 0, 300, 0);
				graphics.setColor(14539996);
				graphics.drawLine(0, 1, 300, 1);
				graphics.drawLine(0, 2, 300, 2);
				graphics.drawLine(0, 3, 300, 3);
				graphics.setColor(16580348);
				graphics.drawLine(0, 4, 300, 4);
				graphics.setColor(12434877);
				graphics.drawLine(0, 5, 300, 5);
				graphics.drawLine(0, 6, 300, 6);
				graphics.drawLine(0, 7, 300, 7);
				graphics.drawLine(0, 8, 300, 8);
				graphics.drawLine(0, 9, 300, 9);
				graphics.drawLine(0, 10, 300, 10);
				graphics.setColor(13240616);
				graphics.drawLine(0, 11, 300, 11);
				graphics.drawLine(0, 12, 300, 12);
			}
		}
		else
		{
			// Entering play releases the menu art and the portraits, collecting garbage between
			// steps, before the game set is loaded.
			System.gc();
			releaseImage(3);
			System.gc();
			releaseImage(0);
			System.gc();
			for (int i=0;i<4;i++) { releaseImage(4 + i); }
			System.gc();
			// Only the chosen fighter's portrait is kept, in slot 4, for the HUD.
			loadImageSlot(4, "i" + turtleIndex);
			if (gameMode == 10)
			{
				// Slot 1 supplies the shuriken frames; slot 8 holds the large portrait drawn
				// during the super power.
				loadImageSlot(1, "y");
				loadImageSlot(8, "p" + turtleIndex);
				// Load zones 
				int zone = (levelNumber / 3) % 6;
				int n=(zone < 2 ? 0 : (zone < 4 ? 1 : 2));
				sprites[0] = new Sprite2("/z" + n + ".bin", 4, (zone % 2 == 0) ? null : Sprite2.loadPalette("/z" + n + ".pal", true), null);
				sprites[1] = new Sprite2("/z" + n + ".bin", 5, (zone % 2 == 0) ? null : Sprite2.loadPalette("/z" + n + ".pal", true), null);
				// Set 0 adds two scenery sprites, which paintWorld draws for zones 0 and 1.
				if (n == 0)
				{
					sprites[17] = new Sprite2("/z0a.bin", 4, (zone == 1) ? Sprite2.loadPalette("/z0a.pal", true) : null, null);
					sprites[18] = new Sprite2("/z0b.bin", 4, (zone == 1) ? Sprite2.loadPalette("/z0b.pal", true) : null, null);
				}
				System.gc();
			
				menuLabels[0] = getText(27 + n);
				// Set day or night
				menuLabels[1] = getText(30 + (zone % 2));
				// Enemy sheets 12/13, 14/15 and 28/29 share one file under three palettes; 26/27
				// hold the bomb overlay and 16 the ground shadow frames.
				sprites[12] = new Sprite2("/n.bin", 0, null, null);
				sprites[13] = new Sprite2("/n.bin", 1, null, null);
				sprites[14] = new Sprite2("/n.bin", 0, Sprite2.loadPalette("/n1.pal", true), null);
				sprites[15] = new Sprite2("/n.bin", 1, Sprite2.loadPalette("/n1.pal", true), null);
				sprites[28] = new Sprite2("/n.bin", 0, Sprite2.loadPalette("/n2.pal", true), null);
				sprites[29] = new Sprite2("/n.bin", 1, Sprite2.loadPalette("/n2.pal", true), null);

				sprites[26] = new Sprite2("/n2.bin", 0, null, null);
				sprites[27] = new Sprite2("/n2.bin", 1, null, null);

				sprites[16] = new Sprite2("/x.bin", 0, null, null);
			
				System.gc();
			}
			else
			{
				// Agility loads a reduced enemy set and the stage art, then creates the Stage
				// after those slots are filled.
				byte[] shellLoadingSequence={0,7,8,11,12,13,14,15};
				sprites[12]= new Sprite2("/n.bin", 0, null, shellLoadingSequence);
				sprites[13]= new Sprite2("/n.bin", 1, null, shellLoadingSequence);
				
				sprites[0]=new Sprite2("/z3.bin", 4, (Stage.speedLevel % 2 == 0) ? Sprite2.loadPalette("/z3.pal", true) : null, null);
				sprites[22]=new Sprite2("/d.bin", 0, null, null);
				sprites[23]=new Sprite2("/d.bin", 0, Sprite2.loadPalette("/d2.pal", true), null);
				sprites[24]=new Sprite2("/d.bin", 0, Sprite2.loadPalette("/d3.pal", true), null);
				sprites[25]=new Sprite2("/d1.bin", 0, null, null);
				sprites[19] = new Sprite2("/m.png", 0, null, null);
				sprites[20] = new Sprite2("/m.bin", 0, null, null);
				sprites[21] = new Sprite2("/e.bin", 0, null, null);
				stage = new Stage(this, turtleIndex);
			}
			// Frame lists for the fighter sheets; which list each sheet gets depends on gameMode
			// and, for some sheets, on turtleIndex.
			byte[] turtleLoadingSeqT={0,1,2,5,6,7,8,9,10,11,12};
			byte[] turtleLoadingSeq={0,1,2,3,4,5,6,7,8};
			byte[] turtleLoadingSeqB={0,1,3,4,5,6,7,8}; 
			byte[] turtleLoadingTL1={0,1,2,3,4,5,6,7,8,9,10,11,12,13,14};
			byte[] turtleLoadingTL2={0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,16};
			byte[] turtleLoadingTL3=(turtleIndex==0 || turtleIndex == 2) ? turtleLoadingTL2: turtleLoadingTL1;
			byte[] turtleLoadingBS1={0,1,2,6,7,8,9,10,11,12,13,14};
			byte[] turtleLoadingBS2={0,1,2,7,8,9,10,11,12,13,14};
			byte[] turtleLoadingBS3=(turtleIndex==0)? turtleLoadingBS2: turtleLoadingBS1;
			byte[] turtleLoadingKL1={0,1,2,3,5,6,7,8,9,10,11,12};
			byte[] turtleLoadingKL2={0,1,2,5,6,7,8,9,10,11,12};	
			byte[] turtleLoadingLS1={0,1,3,4,5,6,7,8,9,10,11,12,13,14};
			byte[] turtleLoadingDS1={0,1,2,3,5,6,7,8,9,10,11,12,13,14,15};
			byte[] turtleLoadingDS2={0,1,2,3,7,8,9,10,11,12,13,14,15};
			byte[] turtleLoadingDS3=(turtleIndex==0)? turtleLoadingDS2 :turtleLoadingDS1;
			byte[] turtleLoadingMS1={0,1,2,3,6,7,8,9,10,11,12,13,14,15};
			byte[] turtleLoadingMS2={0,1,2,3,7,8,9,10,11,12,13,14,15};
			byte[] turtleLoadingMS3=(turtleIndex==0) ? turtleLoadingMS2 :turtleLoadingMS1;
			
			// Fighter layers come in side pairs: 2/3 arm, 4/5 body, 6/7 legs, 8/9 weapon front and
			// back, 10/11 effects, and 30/31 the same effects under another palette. Fighters
			// other than 0 load their own palette files.
			sprites[2]=new Sprite2("/b.bin", 0, (turtleIndex > 0) ? Sprite2.loadPalette("/b" + turtleIndex + ".pal", true): null, null); 
			System.gc();
			sprites[3]=new Sprite2("/b.bin", 1, (turtleIndex > 0) ? Sprite2.loadPalette("/b" + turtleIndex + ".pal", true): null, null); 
			sprites[6]=new Sprite2("/l.bin", 0, (turtleIndex > 0) ? Sprite2.loadPalette("/l" + turtleIndex + ".pal", true): null, (gameMode==10)?turtleLoadingSeq:null);
			System.gc();
			sprites[7]=new Sprite2("/l.bin", 1, (turtleIndex > 0) ? Sprite2.loadPalette("/l" + turtleIndex + ".pal", true): null, (gameMode==10)?turtleLoadingSeqB:turtleLoadingLS1);
			System.gc();
			sprites[4]=new Sprite2("/c.bin", 0, (turtleIndex > 0) ? Sprite2.loadPalette("/c" + turtleIndex + ".pal", true): null, (gameMode==10)?null:turtleLoadingKL1);
			sprites[5]=new Sprite2("/c.bin", 1, (turtleIndex > 0) ? Sprite2.loadPalette("/c" + turtleIndex + ".pal", true): null, (gameMode==10)?turtleLoadingSeqT:turtleLoadingKL2);
			
			sprites[8]=new Sprite2("/w" + turtleIndex + ".bin", 0, null, (gameMode==10)?turtleLoadingTL3:turtleLoadingDS3);
			sprites[9]=new Sprite2("/w" + turtleIndex + ".bin", 1, null, (gameMode==10)?turtleLoadingBS3:turtleLoadingMS3);
			sprites[10] = new Sprite2("/f.bin", 0, null, null); 
			sprites[11] = new Sprite2("/f.bin", 1, null, null);
			
			sprites[30] = new Sprite2("/f.bin", 0, Sprite2.loadPalette("/f.pal", true), null); 
			sprites[31] = new Sprite2("/f.bin", 1, Sprite2.loadPalette("/f.pal", true), null);
		}
		
		// Same track choice as onShow, keyed on the state being entered. Music starts only when it
		// is enabled and the previous track is done.
		if ((pendingState!=7) && (pendingState!=9) && (musicEnabled) && (isMusicDone()))
		{
			playMusic((pendingState==10) ? "c" : ((pendingState==11) ? "a" : ((pendingState==33) ? "w" : ((pendingState==24) ? "g" : ((pendingState==37) ? "h" : "m")))),
				((pendingState!=33) && (pendingState!=24) && (pendingState!=37)) ? -1 : 1);
		}
	}
	
	/**
	 * Moves the current table to or from record 10 or 11. With no input stream it writes five int
	 * and UTF pairs to the output; otherwise it reads five pairs back over hiscoreValues and
	 * hiscoreNames. Other ids are ignored. Any stream exception is swallowed, so a short read
	 * leaves the entries read so far replaced.
	 */
	public final void syncRecord(int i, DataInputStream dataInputStream, DataOutputStream dataOutputStream)
	{
		try
		{
			if ((i!=10) && (i!=11)) { return; }
			if (dataInputStream==null)
			{
				if (dataOutputStream!=null)
				{
					for (int j=0;j<5;j++)
					{
						dataOutputStream.writeInt(hiscoreValues[j]);
						dataOutputStream.writeUTF(hiscoreNames[j]);
					}
				}
			}
			else
			{
				for (int j=0;j<5;j++)
				{
					hiscoreValues[j]=dataInputStream.readInt();
					hiscoreNames[j]=dataInputStream.readUTF();
				}
			}
		}
		catch (Exception ex) { }
	}

	/**
	 * Draws the current state. In combat it also applies enemy action changes, pickup timing, the
	 * combo award and the game-over delay, so these advance only as frames are painted.
	 */
	public final void paintWorld()
	{
		// State -1 is the splash: the centred slot 0 image on a cleared screen.
		if (currentState==-1)
		{
			clearScreen(16777215);
			if (images[0]!=null) { drawImageCentered(0); }
			return;
		}
		// During a screen switch only the loading text and, once, the marker for the last menu key
		// are drawn.
		if (switching)
		{
			drawStyledText(getText(0), 0, screenHeight - 33, 2);
			if (leftKeyPressed)
			{
				leftKeyPressed = false;
				drawUiSprite(26, 7, screenHeight - 18);
			}
			else
			{
				if (!rightKeyPressed) { return; }
				rightKeyPressed = false;
				drawUiSprite(27, screenWidth - 22, screenHeight - 19);
			}
			return;
		}
		if (currentState==10)
		{
			// Backdrop halves: sprite 1 from the left edge, sprite 0 from the centre.
			sprites[1].draw(graphics,0,0,0);
			sprites[0].draw(graphics,0,screenWidth >> 1,0);
			int zone=(levelNumber / 3) % 6;
			if ((zone == 0) || (zone == 1))
			{
				sprites[17].draw(graphics,0,(screenWidth >> 1) + 43,112);
				sprites[18].draw(graphics,1,(screenWidth >> 1) + 56,27);
				sprites[18].draw(graphics,0,(screenWidth >> 1) - 52,27);
			}
			for (int i=0;i<enemyCount;i++)
			{ if (enemyState[i][5] > -1)
			{
				// Sheet choice: bomb variant 28, tougher type 14, else 12, plus one when the enemy
				// is not moving right.
				int enemy = ((enemyFlags[i][6]) ? 28 : ((enemyFlags[i][2]) ? 14 : 12)) + ((enemyFlags[i][0]) ? 0 : 1);
				if ((enemyState[i][3] == 7) || (enemyState[i][3] == 4))
				{
					// sinking into the ground
					int shadowFrame = 3;
					int j = ((enemyState[i][3] == 7) ? 71: 0);
					// k lowers the sprite 10 pixels per frame and crops its height to 53 - k;
					// frame 4 gives 50, leaving 3 rows.
					int k = enemyState[i][2] * 10 + 10;
					if (enemyState[i][2] > 3)
					{
						shadowFrame = 7 - enemyState[i][2];
					}
					// After frame 6 the slot is freed for spawning.
					if (enemyState[i][2] > 6)
					{
						enemyState[i][5] = -1;
					}
					sprites[16].draw(graphics,shadowFrame, (enemyState[i][0] >> 4) - 31, enemyState[i][1] + 49);
					
					sprites[enemy].draw(graphics,j, (enemyState[i][0] >> 4) - 31, enemyState[i][1] + k, 0, 0, 63, 53 - k, screenWidth, screenHeight);
				}
				else if (enemyState[i][3] == 5)
				{
					// rising out of the ground
					int k = -1;
					int j = 3;
					// The first three frames only grow the shadow. From frame 3 the body rises,
					// with k going 40, 30, 20, 10, and after frame 6 the enemy starts walking.
					if (enemyState[i][2] < 3)
					{
						j=enemyState[i][2];
					}
					else
					{
						k = 70 - enemyState[i][2] * 10;
					}
					if (enemyState[i][2] > 6)
					{
						enemyState[i][3] = 0;
					}
					sprites[16].draw(graphics,j, (enemyState[i][0] >> 4) - 31, enemyState[i][1] + 49);
					if (k > -1)
					{ sprites[enemy].draw(graphics,0, (enemyState[i][0] >> 4) - 31, enemyState[i][1] + k, 0, 0, 63, 53 - k, screenWidth, screenHeight); }
				}
				else
				{
					int j = 0,x = 0;
					if (enemyState[i][3] == 0)
					{
						// Walking frame: a waiting enemy stands, an engaged one poses (9 for
						// blockers), a fast one cycles 4, 5, 6, 5, and a normal walker runs 0, 1,
						// 2, 3, 2, 1.
						j = (enemyState[i][6] > 0) ? 0 : (enemyFlags[i][4] ? ((enemyFlags[i][3]) ? 9 : 0) : (enemyFlags[i][1] ? ((enemyState[i][2] == 0) ? 4 : ((enemyState[i][2] == 1) ? 5 : ((enemyState[i][2] == 2) ? 6 : 5))) : ((enemyState[i][2] < 4) ? enemyState[i][2] : ((enemyState[i][2] == 4) ? 2 : 1))));
					}
					else if (enemyState[i][3] == 1)
					{
						// Melee attack in wind-up, strike and recovery frames, back to walking at
						// frame 4. The sprite lunges 6 or 9 pixels toward its direction on every
						// frame but 2.
						if (enemyState[i][2] < 2) { j = (enemyFlags[i][3]) ? 10 : 7; }
						else if (enemyState[i][2] < 3) { j = (enemyFlags[i][3]) ? 9 : 0; }
						else if (enemyState[i][2] < 5) { j = (enemyFlags[i][3]) ? 10 : 8; }
						if (enemyState[i][2] == 4) { enemyState[i][3] = 0; }
						if (enemyState[i][2] != 2)
						{ x = (enemyFlags[i][3]) ? ((enemyFlags[i][0]) ? 6 : -6) : ((enemyFlags[i][0]) ? 9 : -9); }
					}
					else if (enemyState[i][3] == 2)
					{
						// Throw: on frame 3 the shuriken leaves from 31 pixels ahead of the enemy.
						// Blockers ([3]) throw at y 152 and others at 137, the height checkAttack
						// lets a mid attack deflect.
						j = (enemyState[i][2] == 3) ? ((enemyFlags[i][3]) ? 10 : 7) : ((enemyFlags[i][3]) ? 9 : 0);
						x = (enemyFlags[i][3]) ? ((enemyFlags[i][0]) ? 6 : -6) : ((enemyFlags[i][0]) ? 9 : -9);
						
						if (enemyState[i][2] == 3){ tryStartAttack(enemyFlags[i][0], enemyState[i][0]+ ((enemyFlags[i][0])? 496 : -496),127 + ((enemyFlags[i][3]) ? 25 : 10)); }
						else if (enemyState[i][2] == 4){ enemyState[i][3] = 0; }
					}
					else if (enemyState[i][3] == 3)
					{
						// Block pose, back to walking at frame 2.
						j = (enemyFlags[i][3]) ? 13 : 14;
						if (enemyState[i][2] == 2){ enemyState[i][3] = 0; }
					}
					else if (enemyState[i][3] == 6)
					{
						// Hit reaction: at frame 2 an enemy with no hit points left starts sinking
						// and is taken off enemiesLeft; otherwise it resumes walking.
						j = 12;
						if (enemyState[i][2] == 2)
						{
							j = 11;
							if (enemyState[i][5] == 0){ enemyState[i][2] = 0; enemyState[i][3] = 7; enemiesLeft--; }
							else { enemyState[i][3] = 0; }
						}
					}

					// Ground shadow in the zone colour.
					setColor((zone == 0) ? colorTaupe : (zone == 1) ? colorBrown : (zone == 2) ? colorSteelBlue : (zone == 3) ? colorNavy : (zone == 4) ? colorTan : colorSlate);
					
					fillRoundRect((enemyState[i][0] >> 4) - 20, enemyState[i][1] + 48, 40, 7, 30, 30);
					sprites[enemy].draw(graphics,j, (enemyState[i][0] >> 4) - 31+x, enemyState[i][1]);

					// Bomb variant: the overlay from sheet 26/27 follows the body, with its frame
					// and offset adjusted for poses 7, 8 and 14.
					if (enemyFlags[i][6])
					{
						int bombSpriteX = 0;
						int bombSpriteY = 0;
						
						if (j == 8)
						{
							j = 5;
						}
						else if (j == 7)
						{
							bombSpriteX = (enemyFlags[i][0]) ? 22 : -22;
							j = 4;
						}
						else if (j == 14)
						{
							bombSpriteX = (enemyFlags[i][0]) ? 2 : -2;
							bombSpriteY -= 6;
							j = 1;
						}
						sprites[26 + ((enemyFlags[i][0]) ? 0 : 1)].draw(graphics, j, (enemyState[i][0] >> 4) - 31 + x + bombSpriteX, enemyState[i][1] + bombSpriteY);
					}
				}
			}
			}
			// Pickups: slot 0 above the fighter, slots 1 and 2 to its left and right.
			for (int i=0;i<3;i++)
			{
				if (bonusActive[i] > -1)
				{
					int x = (screenWidth >> 1) - ((i == 0) ? 11 : ((i == 1) ? 49 : -22));
					int y = (i == 0) ? 67 : 165;
					// Drop-in bounce: over the first 250 ms from 5000 the icon is raised 10, 8, 6,
					// 4, then 2 pixels.
					int offset = ((bonusTimers[i] > 5000) ? 0 : ((bonusTimers[i] > 4950) ? 10 : ((bonusTimers[i] > 4900) ? 8 : ((bonusTimers[i] > 4850) ? 6 :((bonusTimers[i] > 4800) ? 4 : ((bonusTimers[i] > 4750) ? 2 : 0))))));
					bonusTimers[i] -= frameDelta;
					if (bonusTimers[i] < 0){ bonusActive[i] = -1; } 
					// Below 2000 ms left, the icon shows only on blink frames.
					if ((bonusTimers[i] > 2000) || (blinkOn)){ drawUiSprite((bonusActive[i] == 0) ? 21 : ((bonusActive[i] == 1) ? 22 : (8 + turtleIndex)), x, y - offset); }
					// Collected items run from 7000: a box flashes over the icon three times, and
					// the slot empties below 6300.
					if (bonusTimers[i] > 5000)
					{
						if ((bonusTimers[i] > 6900) || ((bonusTimers[i] < 6700) && (bonusTimers[i] > 6600)) || ((bonusTimers[i] < 6400) && (bonusTimers[i] > 6300)))
						{
							setColor(16777215);
							fillRect(x + 3, y + 3, 17, 17);
						}
						if (bonusTimers[i] < 6300){ bonusActive[i] = -1; } 
					} 
				}
			}
			drawFighter();
			// Shuriken from image 1, one of two 9-pixel frames picked by attackFlags[3].
			if (attackFlags[1]) { blitImage((attackX >> 4) - 4, attackY, (attackFlags[3]) ? 0 : 9, 0, 9, 9, 1); }
			setColor(16777215);
			// HUD frames: health bar at y 2 and power bar at y 16, each sized for values up to 60.
			drawRect(2, 2, 64, 11);
			drawRect(2, 16, 64, 11);
			setColor(0);
			fillRect(3, 17, 63, 10);
			fillRect(3, 3, 63, 10);
			setColor(colorGold);
			drawRect(4, 4, playerState[5], 7);
			// The trail fills the gap between old and new health and shrinks one unit each time
			// drawFighter has just reset playerState[4].
			if (damageTrail > playerState[5])
			{
				if (playerState[4] == 0) { damageTrail--; }
				fillRect(4, 4, damageTrail, 8);
			}
			else { damageTrail = playerState[5]; }
			// At damageTrail 10 or less, the fill keeps the outline colour on non-blink frames, so
			// low health flickers.
			if ((damageTrail > 10) || (blinkOn)) { setColor(colorYellow); }
			fillRect(5, 5, playerState[5], 6);
			setColor((turtleIndex == 0) ? colorPurple : ((turtleIndex == 1) ? colorTeal : ((turtleIndex == 2) ? colorBurntOrange : colorMaroon)));
			drawRect(4, 18, powerMeter, 7);
			// A full meter blinks to show the super power is ready, except while the fighter is
			// down or play is paused.
			if ((powerMeter != 60) || (blinkOn) || (playerState[5] < 1) || (gamePaused)) { setColor((turtleIndex == 0) ? colorOrchid : ((turtleIndex == 1) ? colorSkyBlue : ((turtleIndex == 2) ? colorOrange : colorRed))); }
			
			fillRect(5, 19, powerMeter, 6);
			// Portrait from slot 4, then the count of enemies left and the score.
			drawImageAt(0, 10, 4);
			drawStyledText(""+enemiesLeft, 0, 1, 2);
			drawDigits(""+score, 3, 1, 1);
			if (playerState[5] < 1)
			{
				// After death the game-over text stays until elapsed passes 9000 ms, then the
				// result screen opens.
				drawStyledText(getText(24), 0, screenHeight >> 1, 2);
				if (elapsed > 9000){ setState(24); }
			}
			else if ((levelNumber % 3 == 2) && (enemiesLeft < 1))
			{
				// Last wave of a level cleared: the text shows until nextWave moves on.
				drawStyledText(getText(33), 0, screenHeight >> 1, 2);
			}
			else if (gamePaused)
			{
				drawPauseMenu();
			}
			else
			{
				// Both clocks advance only while play runs.
				bonusTimer += frameDelta;
				scoreFlash += frameDelta;
				// The last kill's points show for 2000 ms, since a kill sets scoreFlash to -2000.
				if (scoreFlash < 0) { drawDigits("+" + lastBonus, 3, 16, 1); }
				else { scoreFlash = 0; }
				// Wave intro: level, zone and text 30 or 31 up to 2500 ms, then the wave number
				// and the ready text up to 5000 ms. Later waves of a level start at 2500 and skip
				// the first part.
				if (elapsed < 2500)
				{
					drawStyledText(getText(25) + " " + ((levelNumber / 3) + 1), 0, (screenHeight >> 1) - 20, 2);
					drawStyledText(menuLabels[0], 0, (screenHeight >> 1), 2);
					drawStyledText(menuLabels[1], 0, (screenHeight >> 1) + 20, 2);
				}
				else if (elapsed < 5000)
				{
					drawStyledText(getText(26) + " " + ((levelNumber % 3)+1), 0, (screenHeight >> 1) - 20, 2);
					drawStyledText(getText(32), 0, screenHeight >> 1, 2);
				}
				else
				{
					// Held at 7000 while enemies remain, so the 11000 ms check in updateWorld
					// passes only about four seconds after the last kill.
					if ((enemiesLeft > 0) && (elapsed > 7000))
					{
						elapsed=7000;
					}
					// Combo award on bonusTimer: text for 1.5 s, then the points fly until 2300
					// ms, then they are added once and the timer parks at 6000. If the timer runs
					// past 9000 with a tier pending, the sequence restarts from 0.
					if (bonusTimer < 1500)
					{
						if (blinkOn){ drawStyledText(getText(38 + bonusTier - 1), 0, screenHeight >> 1, 2); }
					}
					else if (bonusTimer < 2300)
					{
						int x = screenWidth >> 1, y = screenHeight >> 1, xx = screenWidth / 16, yy = screenHeight / 16;
						// i steps 0 to 7, one per 100 ms; each step moves the text a sixteenth of
						// the screen toward the top-left corner.
						int i = (bonusTimer - 1500) / 100;
						// Points by tier: 5, 25, 50, 100.
						drawDigits("+" + ((bonusTier == 1) ? "5" : ((bonusTier == 2) ? "25" : ((bonusTier == 3) ? "50" : "100"))), x - i * xx, y - i * yy, 1);
					}
					else if (bonusTimer < 4000)
					{
						score += (bonusTier == 1) ? 5 : ((bonusTier == 2) ? 25 : ((bonusTier == 3) ? 50 : 100));
						bonusTimer = 6000;
						bonusTier = 0;
					}
					else if (bonusTimer > 9000) { bonusTimer = (bonusTier > 0) ? 0 : 9000; }
				}
			}
			return;
		}
		if (currentState==11)
		{
			// Agility mode draws itself through Stage.
			stage.render(graphics);
			if (gamePaused)
			{
				drawPauseMenu();
			}
			return;
		}
		if ((currentState==33) || (currentState==24))
		{
			// Result screens: title box, level score, bonus on state 33 only, a divider and the
			// running total.
			clearScreen(colorDarkGray);
			drawMenuList(0, true, false, 10, tick);
			drawStyledText(menuLabels[1], 0, 80, 2);
			if (currentState==33) { drawStyledText(menuLabels[3], 0, 100, 2); } //bonus
			drawStyledText(menuLabels[2], 0, 135, 2); //total score label
			drawStyledText(""+totalScore, 0, 155, 2); //total score value
			setColor(16777215);
			fillRect(20, 125, screenWidth - 40, 3);
			// The bottom bar rises 6 pixels per tick from 35 pixels down over the first six ticks.
			int y = (tick < 6) ? 35 - (6 * tick) : 0;
			if (y != 0)
			{
				menuReady=false; 
			}
			drawImageAt(58, screenHeight - 13 + y, 1);
			drawUiSprite(0, 0, screenHeight - 35 + y);
			drawUiSprite(1, screenWidth - 58, screenHeight - 35 + y);
			drawUiSprite(14, screenWidth - 22, screenHeight - 19 + y);
			return;
		}
		
		// Other screens get menu background image 0, or a plain fill for the two prompts, then the
		// bottom bar and its corners.
		if ((currentState!=7) && (currentState!=9)) { drawImageAt(0, 0, 0); }
		else { clearScreen(colorDarkGray); }
		// Main menu entered fresh (previousScreen -1): the bar stays 35 pixels low for 10 ticks,
		// then rises 6 per tick and reaches 0 at tick 16.
		int y = (currentState==25 && previousScreen < 0) ? ((tick < 10) ? 35 : ((tick < 16) ? 35 - (6 * (tick - 10)) : 0)) : 0;
		drawImageAt(58, screenHeight - 13 + y, 1);
		drawUiSprite(0, 0, screenHeight - 35 + y);
		drawUiSprite(1, screenWidth - 58, screenHeight - 35 + y);
		if (!hudVisible) { drawUiSprite(14, screenWidth - 22, screenHeight - 19 + y); }
		// leaving the main menu: shell and pizza slide out
		if ((previousScreen==25) && (currentState != 9))
		{
			// The title art and bar sprite move 4x pixels and the side pieces x pixels. At tick
			// 14, x reaches 42, and the next screen's animation restarts from tick 0.
			int x = 3 * tick;
			if (x > 41) { previousScreen=-1; tick=0; }
			drawUiSprite(12, (screenWidth >> 1) - 85, -(x << 2));
			drawUiSprite(13, 4 + (x << 2), 106);
			drawUiSprite(3, -41 - x, 125);
			drawUiSprite(4, screenWidth - 39 + x, 125);
			return;
		}
		if ((currentState==25 || currentState==42 || currentState==1) && previousScreen>0)
		{
			// Returning to screen 25, 42 or 1 parts the end pieces of the old screen's two boxes,
			// the upper pair twice as fast, until tick 14.
			int y1 = 6 * tick, y2 = 3 * tick;
			if (y2 > 41)
			{
				previousScreen=0; tick=0; 
				// Page 42 does not call drawMenuList, so its input is enabled here.
				if (currentState==42) { menuReady=true; }
			}
			// Screens 82, 37 and 12 had a single box at y 10, so only that pair is drawn.
			if ((previousScreen!=82) && (previousScreen!=37) && (previousScreen!=12))
			{
				drawUiSprite(3, -41 - y1, 50);
				drawUiSprite(4, screenWidth - 39 + y1, 50);
				drawUiSprite(3, -41 - y2, 100);
				drawUiSprite(4, screenWidth - 39 + y2, 100);
			}
			else
			{
				drawUiSprite(3, -41 - y2, 10);
				drawUiSprite(4, screenWidth - 39 + y2, 10);
			}
			return;
		}
		if (((currentState==3) || (currentState==4) || (currentState==139) || (currentState==176)) && previousScreen > -1)
		{
			// The chosen option box moves from its menu row (50 for states 3 and 139, 100 for 4
			// and 176) up to y 10 at 3 or 6 pixels per tick while the other option's ends slide
			// out. Example: state 4 reaches 10 at tick 16, state 3 at tick 14.
			int x = 50 + (((currentState != 3) && (currentState != 139)) ? 1 : 0) * 50;
			int x2 = (x == 50) ? 100 : 50;
			int yy = ((x == 50) ? 3 : 6) * tick; //move menu
			int z = x - yy; //position menu
			int n = ((tick != 1) && (tick != 3)) ? 0 : 1; //blink frame when popping up
			if (z < 10)
			{
				z = 10;
				// Handing over with tick 10 makes drawMenuList skip its slide-in and show the box
				// in place.
				if (yy > 41){ previousScreen=-1; tick=10; }
			}
			drawUiSprite(3, -41, z);
			drawUiSprite(4, screenWidth - 39, z);
			setColor((n != 0) ? colorIvory : colorSage);
			drawRect(39, z, 97, 39);
			setColor((n != 0) ? colorCream : colorMint);
			drawRect(40, z+1, 95, 37);
			setColor((n != 0) ? colorLinen : colorPaleMint);
			fillRect(41, z+2, 94, 36);
			setColor((n != 0) ? colorMintCream : ((blinkOn) ? colorGreen : colorLeafGreen));
			fillRect(43, z+4, 90, 32);
			setColor((n != 0) ? colorPaleSage : ((tick % 3 == 0) ? colorDeepGreen : colorJade));
			for (int i=0;i<32;i+=2) { drawLine(43, z + 5 + i, 132, z + 5 + i); }
			drawUiSprite(3, -41 - yy, x2);
			drawUiSprite(4, screenWidth - 39 + yy, x2);
			return; 
		}
		
		switch (currentState)
		{
			case 1:
			case 2:
			case 138:
				// The second box starts five ticks later, so input opens only at tick 19.
				drawMenuList(0, (selected == 0), false, 50, tick);
				drawMenuList(1, (selected == 1), false, 100, tick - 5);
				return;
			case 3:
			case 4:
			case 37:
				{
					drawMenuList(0, true, false, 10, tick);
					// Names are padded to six characters so the columns line up.
					String[] names = new String[5];
					for (int i=0;i<5;i++)
					{
						names[i] = hiscoreNames[i];
						while (names[i].length() < 6){ names[i] = names[i] + " "; }
					} 
					// Name entry: the cursor column (maxSelected) blanks on blink frames.
					if ((currentState==37) && (blinkOn))
					{
						char[] c = names[selected].toCharArray();
						c[maxSelected] = ' ';
						names[selected] = String.valueOf(c);
					}
					for (int i=0;i<5;i++)
					{
						drawText("" + (i + 1) + ".", 20, 70 + i * 20);
						drawText(names[i], 40, 70 + i * 20);
						drawStyledText(""+ hiscoreValues[i], 20, 70 + i * 20, 1);				
					}
					return;
				}
			case 7:
			case 9:
				drawMenuList(0, true, false, 100, tick);
				return;
			case 12:
				drawMenuList(0, true, true, 10, tick);
				// Portrait from image 4 + selected, 28x17 pixels.
				blitImage((screenWidth >> 1) - 14, 60, 0, 0, 28, 17, 4 + selected);
				drawStyledText(menuLabels[selected + 1], 0, 85, 2);
				drawStyledText(menuLabels[selected + 5], 0, 105, 2);
				drawUiSprite(6, (screenWidth >> 1) - 61, 135);
				// Icon row at 33-pixel spacing. The second icon shows the mode (21 for combat, 23
				// for agility), and the fourth shows the selected fighter.
				drawUiSprite((gameMode == 10) ? 21 : 23, (screenWidth >> 1) - 28, 135);
				drawUiSprite(7, (screenWidth >> 1) + 5, 135);
				drawUiSprite(8 + selected, (screenWidth >> 1) + 38, 135);
				// One marker per fighter: selected 0, 1, 2, 3 map to positions 2, 3, 1, 0, at x
				// -53 + 33 * position from the centre.
				drawUiSprite(15, 33 * ((selected == 0) ? 2 : ((selected == 1) ? 3 : ((selected == 2) ? 1 : 0))) + (screenWidth >> 1) - 53, 153);
				return;
			case 25:
				// Title art drops 16 pixels per tick until y 0; the menu list starts 15 ticks
				// after the screen opens.
				drawUiSprite(12, (screenWidth >> 1) - 85, Math.min(0, -100 + (tick << 4)));
				if (tick > 5)
				{
					// Bar sprite enters from the right in eighths of the screen width and stops at
					// four eighths from tick 10.
					drawUiSprite(13, Math.max(4, 14 - tick) * (screenWidth / 8) - 68, 106);
				}
				drawMenuList(selected, true, true, 125, tick - 15);
				return;
			case 42:
			case 82:
			case 139:
			case 176:
				{
					// Pages other than 42 have a title box; page 42 shows sprite 24, with sprite
					// 25 added for 4 of every 40 ticks.
					int top = 70;
					int textIndex = currentState + 1;
					if (currentState != 42)
					{
						drawMenuList(0, true, false, 10, tick);
					}
					else
					{
						top = 30;
						// Briefing text depends on the chosen mode.
						textIndex = (gameMode == 10) ? 42 : 62;
						drawUiSprite(24, screenWidth - 106, screenHeight - 75);
						if (tick % 40 < 4) { drawUiSprite(25, screenWidth - 48, screenHeight - 60); }
					}
					// scrolling text page drawn glyph by glyph from the font image
					for (int line=0;line<6 - ((selected == maxSelected) ? 1 : 0);line++)
					{
						// selected / 20 picks the first line, and selected % 20 shifts every line
						// up, so text scrolls in 2-pixel steps. At the end of the range the sixth
						// line would be the first line past the page, so it is dropped.
						String s = getText(textIndex + selected / 20 + line);
						if ((currentState == 82) && (selected / 20 + line == 7))
						{
							// The eighth line of the credits page (offset 7) gets the
							// MIDlet-Version property appended.
							s = s + ": " + getAppProperty("MIDlet-Version");
						}
						int x = 15;
						int lineY = top + line * 20 - selected % 20;
						int length = s.length();
						int width = length << 3;
						byte[] bytes = s.getBytes();
						if (currentState == 82)
						{
							// Credits lines are centred using the kerned width.
							for (int c=0;c<length;c++) { width = kernStyled(width, bytes[c]); }
							x = (screenWidth - width) >> 1;
						}
						for (int c=0;c<length;c++)
						{
							byte b = bytes[c];
							// Glyph index in the 14-pixel font cells: letters from 0 and digits
							// from 26 on the top row. Punctuation, lower case and byte -87 are
							// read from a row 18 pixels lower.
							int glyph = b - ((b < ':') ? 22 : ((b < 96) ? 'A' : 'a'));
							if (b == ':') { glyph = 26; }
							else if (b == ',') { glyph = 27; }
							else if (b == '-') { glyph = 28; }
							else if (b == '.') { glyph = 29; }
							else if (b == '\'') { glyph = 30; }
							else if (b == '!') { glyph = 31; }
							else if ((b == -87) || (b == '@')) { glyph = 36; }
							if (b != ' ')
							{
								// Clips to the 102-pixel text window and then to one glyph cell,
								// so drawing the whole font image shifted left by glyph * 14 shows
								// only that glyph. Lower case and comma get 22 pixels of height.
								// The full clip is restored afterwards.
								graphics.setClip(0, top, screenWidth, 102);
								graphics.clipRect(x, lineY, (glyph == 36) ? 16 : 14, ((b != ',') && (b < 96)) ? 18 : 22);
								graphics.drawImage(images[2], x - glyph * 14,
										lineY - (((b != -87) && (b != ':') && (b != ',') && (b != '-') && (b != '.') && (b != '\'') && (b != '!') && (b < 96)) ? 0 : 18), Graphics.TOP | Graphics.LEFT);
								graphics.setClip(0, 0, screenWidth, screenHeight);
							}
							// Advance: 14 pixels for glyph 36, otherwise 8 plus kernStyled's
							// adjustment.
							if (glyph == 36) { x += 6; }
							else { x = kernStyled(x, b); }
							x += 8;
						}
					}
					// Arrows show while more text lies above or below.
					if (selected > 0)
					{
						drawUiSprite(18, (screenWidth >> 1) - 11, (currentState != 42) ? 55 : 17);
					}
					if (selected < maxSelected)
					{
						drawUiSprite(19, (screenWidth >> 1) - 11, (currentState != 42) ? 180 : 136);
					}
					return;
				}
			default:
				return;
		}
	}
	
	/**
	 * Advances time-based state once per frame. Combat applies the fighter's hits, moves the
	 * shuriken and enemies and spawns new ones. Agility is handed to Stage. Other states count
	 * menu ticks and scroll text pages.
	 */
	public final void updateWorld()
	{
		frameDelta = (int)(System.currentTimeMillis() - lastFrameTime);
		// Deltas above 200 ms or negative become 200, so a stall cannot move objects far: a 900 ms
		// gap moves a walker 200/16 = 12.5 pixels, not 56.
		if ((frameDelta > 200) || (frameDelta < 0)) { frameDelta = 200; }
		lastFrameTime = System.currentTimeMillis();
		// The time is still sampled above while paused, so resuming does not produce a large
		// delta.
		if (gamePaused) { return; } 
		if (currentState==10)
		{
			// Score is capped at six digits.
			if (score > 999999) { score = 999999; }	
			if (playerState[4] == 0)
			{
				// Hit window: frames 2 and 3 of actions 1 to 4, or frames 4 to 7 of the jump. A
				// struck enemy leaves action 0, and checkAttack skips it, so one attack strikes
				// each enemy once.
				if (((playerState[3] == 4) || (playerState[3] == 1) || (playerState[3] == 2) || (playerState[3] == 3)) && ((playerState[2] == 2) || (playerState[2] == 3)) || ((playerState[3] == 5) && ((playerState[2] > 3) && (playerState[2] < 8))))
				{
					checkAttack(lastInput);
				}
				else if ((playerState[3] == 7) && (playerState[2] > 13))
				{
					for (int i=0;i<enemyCount;i++)
					{ if (enemyState[i][5] > -1)
					{
						enemyState[i][5] = 0; enemyState[i][2] = 0;
						enemyState[i][3] = 6;
					}
					}
					attackFlags[2] = true;
				}
			}
			if (attackFlags[1])
			{
				if (attackFlags[2])
				{
					// Deflected: flies up and back outward at 3 units per ms until it leaves the
					// screen.
					attackY -= (3 * frameDelta) >> 4;
					attackX += (((attackFlags[0]) ? -3 : 3) * frameDelta);
					if ((attackX < 0) || (attackX > (screenWidth << 4))) { attackFlags[1] = false; }
				}
				else
				{
					// Incoming at 2 units (an eighth of a pixel) per ms. Crossing the centre,
					// where the fighter stands, counts as a hit unless the super power is running.
					attackX += (((attackFlags[0]) ? 1 : -1) * frameDelta) << 1;
					if (playerState[4] == 0) { attackFlags[3] = !attackFlags[3]; }
					if (((attackFlags[0]) && (attackX > (screenWidth << 3))) || ((!attackFlags[0]) && (attackX < (screenWidth << 3))))
					{
						attackFlags[1] = false;
						if (playerState[3] != 7)
						{
							// A shuriken hit costs 2 health (1 for turtle 3), ends the reach
							// bonus, resets reach and combo, and puts the fighter in the hit
							// action with 30 frames of invulnerability. A pending combo award is
							// shown at once by restarting its timer.
							playerState[5] -= (turtleIndex == 3) ? 1 : 2;
							if (playerState[5] < 0){ playerState[5] = 0; }
							facing[1] = false;
							playerState[6] = (turtleIndex == 0) ? 65 : 55;
							comboCount = 0;
							if ((enemiesLeft > 2) && (bonusTier > 0)){ bonusTimer = 0; }
							playerState[2] = 0;
							playerState[3] = 6;
							playerState[8] = 30;
						}
					}
				}
			}
			for (int i=0;i<enemyCount;i++)
			{
				if (enemyState[i][5] > -1)
				{
					// Waiting enemies count down [6] without animating.
					if (enemyState[i][6] > 0)
					{
						enemyState[i][6] -= frameDelta;
					}
					else
					{
						enemyState[i][4] += frameDelta;
						
						// Enemy frames advance every 100 ms.
						if (enemyState[i][4] > 100)
						{
							enemyState[i][4] = 0;
							enemyState[i][2]++;
						}
						// Frame counts: 4 for fast walkers, 6 for walkers and 8 for other actions.
						enemyState[i][2] %= ((enemyState[i][3] == 0) ? ((enemyFlags[i][1]) ? 4 : 6) : 8);
						if (enemyState[i][3] == 0)
						{
							// With the fighter down, enemies switch to action 4 and sink away.
							if (playerState[5] < 1){ enemyState[i][3] = 4; enemyState[i][2] = 0; }
							else if (enemyFlags[i][4])
							{
								// An engaged enemy strikes when the fighter is idle, in action 4,
								// or busy with its back turned (facing[0] equal to the enemy's
								// direction). It does not strike while the fighter is hit or using
								// the super power.
								if ((playerState[3] == 0) || (playerState[3] == 4) || ((playerState[3] != 6) && (playerState[3] != 7) && (facing[0] == enemyFlags[i][0])))
								{
									// Only at an enemy frame boundary ([4] just reset), without
									// fighter invulnerability, and when randomInt(5) < 1.
									if ((playerState[8] < 1) && (enemyState[i][4] == 0) && (randomInt(5) < 1))
									{
										enemyState[i][3] = 1;
										enemyState[i][2] = 0;
										// Holding the low attack blocks the blow, except from
										// enemies with [3] set.
										if ((!attackHeld) || (enemyFlags[i][3]))
										{
											playerState[5] -= (turtleIndex == 3) ? 4 : 5;
											if (playerState[5] < 0){ playerState[5] = 0; }
											facing[1] = false;
											playerState[6] = (turtleIndex == 0) ? 65 : 55;
											comboCount = 0;
											if ((enemiesLeft > 2) && (bonusTier > 0)){ bonusTimer = 0; }
											playerState[2] = 0;
											playerState[3] = 6;
											playerState[8] = 30;
										}
									}
								}
							}
							else
							{
								// Walk speed is frameDelta sixteenths of a pixel per ms, doubled
								// for fast enemies.
								enemyState[i][0] += ((enemyFlags[i][0]) ? 1 : -1) * ((enemyFlags[i][1]) ? (frameDelta << 1) : frameDelta);
								// Back-row walkers cross the screen. Once more than 31 pixels past
								// either edge, they drop to the front row, and some non-bomb ones
								// become fast.
								if (enemyState[i][1] == 38)
								{
									if ((enemyState[i][0] < -496) || enemyState[i][0] > (screenWidth + 31) << 4)
									{
										enemyState[i][1] = 127;
										
										if (randomInt(5) < 1 && !enemyFlags[i][6]){
											enemyFlags[i][1]=true;
										}
									}
								}
								else if (enemyState[i][0] < (screenWidth << 3))
								{
									// Left of centre the fighting spot is 40 pixels from the
									// centre, or 60 for the bomb variant. On reaching it the enemy
									// snaps there with a small random offset and becomes engaged
									// at normal speed.
									int x = (screenWidth << 3) - 640;
									if (enemyFlags[i][6]) { x -= 320; }
									enemyFlags[i][0] = true;
									// The shift binds after the multiplication, so the offset is a
									// whole number of pixels.
									if (enemyState[i][0] > x){ enemyState[i][0] = x + (((randomInt(2) < 1) ? 1 : -1) * randomInt(5) << 4); enemyState[i][2] = 0; enemyFlags[i][1] = false; enemyFlags[i][4] = true; }
									else
									{
										// While still in the outer sixth of the screen, a throwing
										// type may start a throw, 1 in 10 per update. This needs a
										// fighter frame boundary, no invulnerability and no
										// shuriken in flight.
										if ((playerState[4] == 0) && (enemyFlags[i][2]) && (enemyState[i][0] < ((screenWidth << 4) / 6)) && (!attackFlags[1]) && (playerState[8] < 1) && (randomInt(10) < 1))
										{ enemyState[i][2] = 0; enemyState[i][3] = 2; }
									}
								}
								else
								{
									// Mirror of the left-side case for enemies right of centre.
									int x = (screenWidth << 3) + 640;
									if (enemyFlags[i][6]) { x += 320; }
									enemyFlags[i][0] = false;
									if (enemyState[i][0] < x){ enemyState[i][0] = x + (((randomInt(2) < 1) ? 1 : -1) * randomInt(5) << 4); enemyState[i][2] = 0; enemyFlags[i][1] = false; enemyFlags[i][4] = true; }
									else
									{
										if ((playerState[4] == 0) && (enemyFlags[i][2]) && (enemyState[i][0] > ((5 * screenWidth) << 4) / 6) && (!attackFlags[1]) && (playerState[8] < 1) && (randomInt(10) < 1))
										{ enemyState[i][2] = 0; enemyState[i][3] = 2; }
									}
								}
							}
						}
					}
				}
			}
			// elapsed keeps growing after death, which times the game-over delay.
			elapsed += frameDelta;
			if (playerState[5] < 1) { return; }
			// All enemies defeated and elapsed past 11000 ms: next wave.
			if ((enemiesLeft < 1) && (elapsed > 11000)) { nextWave(); return; }
			if ((enemiesToSpawn > 0) && (elapsed > 6999))
			{
				spawnAccum += frameDelta;
				// spawnTimer counts 100 ms steps; an enemy appears after spawnInterval + 1 of
				// them, so 21 steps (over 2.1 s) when spawnInterval is 20.
				if (spawnAccum > 100) { spawnAccum = 0; spawnTimer++; }
				if (spawnTimer > spawnInterval)
				{
					spawnTimer = 0;
					int i=0;
					// Reuses the first free slot. Otherwise it opens a new slot, unless maxEnemies
					// are already in use, in which case this round places nothing.
					for (;i < enemyCount;i++)
					{ if (enemyState[i][5] < 0) { spawnEnemy(i); break; } }
					if (i == enemyCount)
					{
						enemyCount++;
						if (enemyCount > maxEnemies) { enemyCount = maxEnemies; return; }
						spawnEnemy(enemyCount - 1);
					}
					return;
				}
			}
		}
		else if (currentState==11)
		{
			if (score > 999999) { score = 999999; }
			// Agility logic runs in Stage.tick.
			stage.tick();
		}
		else
		{
			// tick advances once more than 50 ms have gathered.
			tickTimer += (frameDelta <= 0) ? 1 : frameDelta;
			if (tickTimer > 50)
			{
				tickTimer = 0;
				tick++;
				// Wrapping to 600 keeps tick past every intro threshold.
				if (tick > 6000) { tick = 600; }
			}
			// text pages scroll while the up or down key is held
			if ((currentState==82) || (currentState==139) || (currentState==176) || (currentState==42))
			{
				if ((lastKey == -100) || (lastKey == Canvas.KEY_NUM2))
				{
					// Scrolls 2 pixels per update, clamped to 0..maxSelected.
					selected -= 2;
					if (selected >= 0){ return; }
					selected = 0;
				}
				else if ((lastKey == -101) || (lastKey == Canvas.KEY_NUM8))
				{
					selected += 2;
					if (selected <= maxSelected){ return; }
					selected = maxSelected;
				}
			}
		}
	}
	
	/**
	 * Applies the fighter's attack, keyed by code i, to enemy slot j. The enemy either blocks, or
	 * takes a hit that knocks it back and can drop a pickup; on the last hit point the kill is
	 * scored and the power meter fills.
	 */
	private static void hitEnemy(int i, int j)
	{
		// blocked by the enemy
		if ((i!=-100) && (((i!=-101) && enemyFlags[j][3]) || ((i==-101) && enemyFlags[j][5])) && (playerState[3]!=2) && (playerState[3]!=3))
		{
			// Blocks apply to mid attacks against [3] enemies and low attacks (-101) against [5]
			// enemies. They never stop jumps or the chained hits of actions 2 and 3.
			enemyState[j][2]=0;
			enemyState[j][3]=3;
			return;
		}
		// A third chained hit raises the combo tier while no award is showing (timer above 6000).
		// Tier 4 shows at once; lower tiers wait until the timer passes 9000 with no further tier.
		if ((enemiesLeft>2) && (playerState[3]==3) && (bonusTimer>6000))
		{
			bonusTier++; if (bonusTier>3) { bonusTier=4; bonusTimer=0; }
			else { bonusTimer=6000; }
		} 
		enemyState[j][2]=0; enemyState[j][3]=6;
		// Knockback of 3 pixels away from the fighter.
		enemyState[j][0]+= ((enemyFlags[j][0]) ? -3 : 3)<<4;
		
		// Jump hits may drop a random pickup above the fighter, except in a level's last wave once
		// two or fewer enemies remain.
		if ((i==-100) && ((enemiesLeft > 2) || (levelNumber%3!=2)) && (bonusActive[0]<0) && (randomInt(10)<1)) { bonusActive[0]=randomInt(3); bonusTimers[0] = 5000; }
		
		enemyState[j][5]--;
		
		if (enemyState[j][5]<1)
		{
			// Kill points grow with the streak: 5, 10, 15 for kills without being hit in between.
			lastBonus=5+(comboCount*5); score+=lastBonus; scoreFlash=-2000; comboCount++; killCount++;
			
			// i now names the pickup slot on the attacked side: 0 for a jump, 2 when facing right,
			// 1 when facing left.
			i=(i==-100) ? 0 : (facing[0] ? 2 : 1);
			if (((enemiesLeft > 2) || (levelNumber % 3 != 2)) && (bonusActive[i] < 0))
			{
				// Every tenth kill drops a power pickup (kind 0); other kills drop a random kind
				// when randomInt(10) < 1.
				if (killCount % 10 == 0) { bonusActive[i] = 0; bonusTimers[i] = 5000; }
				else if (randomInt(10) < 1) { bonusActive[i] = randomInt(3); bonusTimers[i] = 5000; }
			}
			// Turtle 2 gains 5 power per kill and the others 3; the meter caps at 60.
			powerMeter+= (turtleIndex==2) ? 5 : 3;
			
			if (powerMeter>60) { powerMeter=60; }
		}
	}
	
	/**
	 * Hits the enemies within the current attack's reach, then tests whether the attack deflects
	 * the shuriken. A jump (-100) reaches back-row enemies within playerState[6] pixels of the
	 * centre. Other attacks reach front-row enemies on the facing side that are engaged or within
	 * reach.
	 */
	private static void checkAttack(int key)
	{
		if (key == -100)
		{
			for (int j=0;j<enemyCount;j++)
			{
				if ((enemyState[j][5] > 0) && (enemyState[j][3] == 0) && (enemyState[j][1] == 38)
						&& ((enemyState[j][0] >> 4) < (screenWidth >> 1) + playerState[6])
						&& ((enemyState[j][0] >> 4) > (screenWidth >> 1) - playerState[6]))
				{
					hitEnemy(key, j);
				}
			}
			return;
		}
		if (facing[0])
		{
			for (int j=0;j<enemyCount;j++)
			{
				if ((enemyState[j][5] > 0) && (enemyState[j][3] == 0) && (enemyState[j][1] == 127) && (enemyState[j][0] > (screenWidth << 3))
						&& (enemyFlags[j][4] || ((enemyState[j][0] >> 4) < (screenWidth >> 1) + playerState[6])))
				{
					hitEnemy(key, j);
				}
			}
			// Deflection needs a shuriken coming toward the facing side and within reach, at the
			// mid height 137 unless the attack is the low one (-101).
			if (!attackFlags[1] || attackFlags[0] || ((attackX >> 4) >= (screenWidth >> 1) + playerState[6]) || ((attackY != 137) && (key != -101))) { return; }
		}
		else
		{
			for (int j=0;j<enemyCount;j++)
			{
				if ((enemyState[j][5] > 0) && (enemyState[j][3] == 0) && (enemyState[j][1] == 127) && (enemyState[j][0] < (screenWidth << 3))
						&& (enemyFlags[j][4] || ((enemyState[j][0] >> 4) > (screenWidth >> 1) - playerState[6])))
				{
					hitEnemy(key, j);
				}
			}
			if (!attackFlags[1] || !attackFlags[0] || ((attackX >> 4) <= (screenWidth >> 1) - playerState[6]) || ((attackY != 137) && (key != -101))) { return; }
		}
		// the shuriken is deflected
		attackFlags[2] = true;
	}
	
	/**
	 * Launches a shuriken only when none is flying, so at most one exists at a time, and returns
	 * whether it launched.
	 */
	private static boolean tryStartAttack(boolean toRight, int x, int y)
	{
		if (!attackFlags[1])
		{
			attackFlags[1] = true;
			attackFlags[2] = false;
			attackFlags[0] = toRight;
			attackFlags[3] = true;
			attackX = x;
			attackY = y;
			return true;
		}
		return false;
	}
	
	/**
	 * Fills slot i with a new enemy whose type odds depend on levelNumber, and uses up one of
	 * enemiesToSpawn.
	 */
	private static void spawnEnemy(int i)
	{
		int roll=randomInt(100);
		int x=-1;
		int enemyType=-1;
		// chance weights of the four enemy types
		int weight1=100;
		int weight2=0;
		int weight3=0;
		int weight4=0;
		int flipperChance=0;
		int dragonChance=0;
		
		// Weights by wave number; each set sums to 100.
		if (levelNumber == 2){ weight1 = 95; weight2 = 5; }
		else if (levelNumber == 3) { weight1 = 90; weight2 = 10; }
		else if (levelNumber == 4) { weight1 = 80; weight2 = 10; weight3 = 10; }
		else if (levelNumber == 5) { weight1 = 70; weight2 = 15; weight3 = 15; dragonChance = 5; }
		else if (levelNumber == 6) { weight1 = 50; weight2 = 30; weight3 = 15; weight4 = 5; dragonChance = 5; }
		else if (levelNumber == 7) { weight1 = 40; weight2 = 30; weight3 = 15; weight4 = 15; dragonChance = 4; flipperChance = 6; }
		else if (levelNumber == 8) { weight1 = 30; weight2 = 30; weight3 = 20; weight4 = 20; dragonChance = 4; flipperChance = 6; }
		else if (levelNumber > 8) { weight1 = 25; weight2 = 25; weight3 = 25; weight4 = 25; dragonChance = 3; flipperChance = 5; }
		// From wave 11 on, fast enemies and jumping entries become more common.
		if (levelNumber > 10) { dragonChance = 2; flipperChance = 4; }
		int[] weights={weight1,weight2,weight3,weight4}; 
		
		// Cumulative pick. With weights 80, 10, 10, 0, rolls 0-79 give type 0, 80-89 type 1 and
		// 90-99 type 2. For roll 85, x goes -1, 79, 89, so the type is 1.
		while (x<roll) { enemyType++; x+=weights[enemyType]; } 
		enemiesToSpawn--;
		// Types 2 and 3 are the tougher throwers and types 1 and 3 block mid attacks; others may
		// block the low attack instead.
		enemyFlags[i][2]=(enemyType>1);
		enemyFlags[i][3]=(enemyType==1 || enemyType==3);
		enemyFlags[i][5]= (!enemyFlags[i][3]) && (randomInt(4)<1);
		
		// From wave 12, half the basic enemies become the bomb variant, which is never fast.
		if ((enemyType == 0) && (levelNumber>11) && (randomInt(2)<1))
		{
			enemyFlags[i][6]=true;
			enemyFlags[i][1]=false;
		}
		else
		{
			enemyFlags[i][6]=false;
			// Fast only when dragonChance is set, and then when randomInt(dragonChance) < 1.
			enemyFlags[i][1]=(dragonChance > 0 && randomInt(dragonChance)<1);
		}
		
		enemyFlags[i][0]=(randomInt(2)<1);
		enemyFlags[i][4]=false;
		enemyState[i][2]=0;
		enemyState[i][6]=0;
		enemyState[i][4]=0;
		// Hit points: 3, or 2 for turtle 1 or while the reach bonus is on, plus one for the
		// tougher types.
		enemyState[i][5]=(turtleIndex==1 || facing[1])?2:3;
		enemyState[i][5]+= enemyFlags[i][2] ? 1 : 0;

		if ((flipperChance > 0) && (randomInt(flipperChance) < 1)) //enemy jumps in
		{
			// Jump-in entry lands on the front row 15.5 pixels inside the edge behind its
			// direction of travel and starts with the rise animation.
			enemyState[i][0] = enemyFlags[i][0] ? 248 : ((screenWidth << 4) - 248);
			enemyState[i][1] = 127;
			enemyState[i][3] = 5;
		}
		else
		{
			int[] startX={-496, (screenWidth + 31) << 4, (screenWidth << 3)};
			
			int start=randomInt(5);
			
			// When randomInt(5) gives 2 or more, or in wave 0, the enemy starts at the back-row
			// centre after a 500 ms wait. For 0 and 1 it enters the front row from 31 pixels
			// beyond the left or right edge.
			if (levelNumber==0 || start>1) { start=2; enemyState[i][6]=500; }
			enemyState[i][0] = startX[start];
			enemyState[i][1] = (start < 2) ? 127 : 38;
			enemyState[i][3] = 0;
		}
	}
		
	/**
	 * The title blinks; rows at y 90, 120 and 150 match the cursor at selected * 30 + 89.
	 */
	private static void drawPauseMenu()
	{
		if (blinkOn){ drawStyledText(getText(21), 0, 40, 2); }
		drawText(getText(23), 60, 90);
		drawText(getText(musicEnabled ? 6 : 5), 60, 120);
		drawText(getText(22), 60, 150);
		//cursor
		drawUiSprite(20, 44, selected * 30 + 89);
	}
	
	/**
	 * Draws one menu box at screenPosY for animation step tick: the end pieces slide in, then the
	 * frame appears, then the label. It clears menuReady on entry and sets it once the box has
	 * settled, so onKey waits for the last box drawn.
	 */
	private static void drawMenuList(int pos, boolean selected, boolean helper, int screenPosY, int tick)
	{
		// Ticks 11 and 13 flash the box in the light set.
		boolean flash=(tick==11)||(tick==13);
		
		int slide=0;
		
		menuReady=false;
		
		// Negative ticks hold back a box drawn later than others.
		if (tick < 0) { return; }
		
		// End pieces start 39 pixels out, overshoot 21 pixels inward by tick 6 and settle at 0 by
		// tick 10.
		if (tick < 6){ slide = (39 - (10 * tick)); }
		else if (tick < 10){ slide = (-21 + (6 * (tick - 6))); }
		drawUiSprite(3, -41-slide, screenPosY);
		drawUiSprite(4, screenWidth -39 + slide, screenPosY);

		if (tick < 10) { return; }
		// Box width between the two 39-pixel end pieces.
		int w = screenWidth - 39 - 39;
		
		setColor((flash) ? colorIvory : ((selected) ? colorSage : colorGrayGreen));
		drawRect(39, screenPosY, w - 2, 39);
		setColor((flash) ? colorCream : ((selected) ? colorMint : colorTealGray));
		drawRect(40, screenPosY + 1, w - 2, 37);
		setColor((flash) ? colorLinen : ((selected) ? colorPaleMint : colorSlateTeal));
		fillRect(41, screenPosY + 2, w - 3, 36);
		setColor((flash) ? colorMintCream : ((selected) ? ((blinkOn) ? colorGreen : colorLeafGreen) : colorForest));
		fillRect(43, screenPosY + 4, w - 7, 32);
		// Unselected labels appear from tick 14, clipped to the box.
		if ((tick > 13) && (!selected)) { drawText(menuLabels[pos], 52, screenPosY + 12, 52, w - 7 - 4 - 6 - 7); }
		// Game.tick is named in full because the parameter tick hides the field.
		setColor((flash) ? colorPaleSage : ((selected) ? ((Game.tick % 3 == 0) ? colorDeepGreen : colorJade) : colorDarkForest));
		for (int i=0;i<32;i+=2) { drawLine(43, screenPosY + 5 + i, 43 + w - 8, screenPosY + 5 + i); }
		if (tick < 14) { return; }

		menuReady=true;
		if (helper)
		{
			drawUiSprite(16, 45, screenPosY + 14);
			drawUiSprite(17, 39 + w - 7 - 4, screenPosY + 14);
		}
		
		if (selected)
		{
			// scrolling label with a moving highlight stripe
			drawText(menuLabels[pos], 52 - scrollX, screenPosY + 12, 52, w - 7 - 4 - 6 - 7);
			// tickTimer is 0 right after a tick, so the label moves 4 pixels per tick.
			if (tickTimer == 0) {
				scrollX+=4;
			}
			// The label scrolls left 4 px per tick and restarts from -w once it has passed its
			// textWidth.
			if (scrollX > textWidth(menuLabels[pos]))
			{
				scrollX = -w;
			}
			// A stripe sweeps down 2 pixels per tick for 14 of every 60 ticks.
			int stripe = (Game.tick % 60);
			if (stripe < 14)
			{
				setColor(16777215);
				fillRect(42, screenPosY + 3 + (stripe << 1), w - 7, 7);
			}
		}
	}

	/**
	 * Chooses frames for up to six layered sprites from the action (playerState[3]) and frame
	 * ([2]), draws them with a ground shadow or camera offset, and advances the fighter's
	 * animation every 90 ms. The super power also draws colour beams and the sliding portrait.
	 */
	public static final void drawFighter()
	{
		int side = (facing[0]) ? 1 : 0; // side of the turtle sprites
		int fxSide = side; // side of the effect sprites
		int legsFrame = 1;
		int bodyFrame = 2;
		int armFrame = -1;
		int frontFrame = 2;
		int backFrame = -1;
		int fxFrame = -1;
		// Combat draws around the screen centre and agility from playerState[0] in sixteenths of a
		// pixel; both shift 64 pixels left of that point.
		int x = ((gameMode == 10) ? (screenWidth >> 1) : (playerState[0] >> 4)) - 64;
		int jumpHeight = 0;
		int fxX = 0, fxY = 0, backX = 0, frontX = 0;
		// When down, only a single body frame is drawn, and the action is forced to 0.
		if (playerState[5] < 1) { legsFrame = -1; bodyFrame = 12; frontFrame = -1; playerState[3] = 0; }
		else
		{
			switch (playerState[3])
			{
				case 0:
					if (playerState[2] < 2){ legsFrame = 0; bodyFrame = 0; armFrame = 0; frontFrame = 0; }
					else if (playerState[2] < 4) { legsFrame = 0; bodyFrame = 1; armFrame = 1; frontFrame = 1; }
					else { legsFrame = 0; bodyFrame = 0; armFrame = 2; frontFrame = 0; }
					break;
				case 1: 
					if (playerState[2] < 2)
					{
						// Turtle 0 uses other frames for the first attack; attack frames shift 4
						// pixels toward the facing side.
						legsFrame = (turtleIndex == 0) ? 5 : 3; bodyFrame = (turtleIndex == 0) ? 7 : 5; frontFrame = (turtleIndex == 0) ? 8 : 6; x += (facing[0]) ? 4 : -4;
					}
					else if (playerState[2] < 4)
					{
						legsFrame = 4; bodyFrame = (turtleIndex == 0) ? 0 : 6; armFrame = (turtleIndex == 0) ? 2 : 4; frontFrame = 7; x += (facing[0]) ? 4 : -4;
						if (turtleIndex == 0)
						{
							backX = ((facing[0]) ? 1 : -1) * 3;
							frontX = ((facing[0]) ? 1 : -1) * 7;
						}
						fxFrame = 4;
						fxX = (facing[0]) ? 20 : -19;
						fxY = -9;
					}
					else
					{
						legsFrame = 5; bodyFrame = 7; frontFrame = 8; fxFrame = 5; x += (facing[0]) ? 4 : -4;
						fxX = (facing[0]) ? 33 : -32;
						fxY = 9;
					}
					break;
				case 2:
					if (playerState[2] < 2)
					{
						legsFrame = 5; bodyFrame = 8; armFrame = 5; frontFrame = 9; fxFrame = 8; x += (facing[0]) ? 4 : -4;
					}
					else if (playerState[2] < 4)
					{
						legsFrame = 5; bodyFrame = 8; frontFrame = 9; fxFrame = 9; x += (facing[0]) ? 4 : -4;
					}
					else
					{
						legsFrame = 5; bodyFrame = 7; frontFrame = 8; x += (facing[0]) ? 4 : -4;
					}
					break;
				case 3:
					if (playerState[2] < 2) { legsFrame = 6; bodyFrame = 9; armFrame = 6; frontFrame = 10; fxFrame = 0; }
					else if (playerState[2] < 4) { legsFrame = 6; bodyFrame = 9; frontFrame = 10; fxFrame = 1; }
					else
					{
						legsFrame = 5; bodyFrame = 7; frontFrame = 8; x += (facing[0]) ? 4 : -4;
					}
					break;
				case 4: // block
					// Frame 6 is the held pose reached while attackHeld, drawn with the default
					// frames.
					if (playerState[2] != 6)
					{
						legsFrame = 7; bodyFrame = 10; frontFrame = 11;
						if (playerState[2] < 2) { fxFrame = 2; }
						else if (playerState[2] < 4) { fxFrame = 3; }
					}	
					break;
				case 5: // jump attack
					// Jump frames use side 0 and rise 30, 50, 70, 100, 90, 70, 50 and 20 pixels
					// over frames 2 to 9.
					if (playerState[2] == 2)
					{ 
						legsFrame = 2; bodyFrame = 3; frontFrame = 3; 
						jumpHeight = 30;
						side = 0;
					}
					else if (playerState[2] == 3)
					{ 
						legsFrame = 2; bodyFrame = 4; frontFrame = 4;
						if (turtleIndex == 0)
						{
							fxFrame = 8;
							fxX = 14;
							fxY = 20;
							fxSide = 0;
						}
						jumpHeight = 50;
						side = 0;
					}
					else if ((playerState[2] == 4) || (playerState[2] == 5)) 
					{
						legsFrame = 2; 
						bodyFrame = (turtleIndex == 0) ? 4 : 3; 
						frontFrame = (turtleIndex == 0 && playerState[2] == 5) ? 6 : 5;
						jumpHeight = (playerState[2] == 4) ? 70 : 100;
						if (turtleIndex == 0)
						{
							if (playerState[2] == 4) { fxFrame = 9; fxX = 14; fxY = 20; }
							else { fxFrame = 2; fxX = 10; }
						}
						else { fxFrame = 4; }
						side = 0;
						fxSide = 0;
					}
					else if ((playerState[2] == 6) || (playerState[2] == 7))
					{
						legsFrame = 2; 
						bodyFrame = (turtleIndex == 0) ? 4 : 3; 
						armFrame = 3;
						frontFrame = (turtleIndex == 0) ? ((playerState[2] == 6) ? 16 : 4) : ((turtleIndex == 2) ? 16 : 5);
						jumpHeight = (playerState[2] == 6) ? 90 : 70; 
						if (turtleIndex == 0)
						{
							fxFrame = (playerState[2] == 6) ? 3 : -1;
							fxX = 10;
						}
						else { fxFrame = 5; }
						side = 0;
						fxSide = 0;
					}
					else if ((playerState[2] == 8) || (playerState[2] == 9)) 
					{
						legsFrame = 2; 
						bodyFrame = (turtleIndex == 0) ? 4 : 3; 
						armFrame = 3; 
						frontFrame = (turtleIndex == 0 && playerState[2] == 9) ? 6 : 5;
						jumpHeight = (playerState[2] == 8) ? 50 : 20;
						side = 0;
						fxSide = 0;
						if (turtleIndex == 0)
						{
							fxFrame = (playerState[2] == 8) ? 2 : 3;
							fxX = -16;
							fxY = -15;
							fxSide = 1;
						}
					}
					break;
				case 6: // hit
					if (playerState[2] < 2) { legsFrame = -1; bodyFrame = -1; frontFrame = 13; }
					else if (playerState[2] < 4) { legsFrame = 8; bodyFrame = 11; armFrame = 7; frontFrame = 12; fxFrame = 6; }
					else { legsFrame = 8; bodyFrame = 11; armFrame = 8; frontFrame = 12; fxFrame = 7; }
					break;
				case 7: // super ninja power
					if (playerState[2] < 10)
					{
						// Frames 0 to 9 keep the default pose and add back layer 14 except on
						// frames 2, 3, 6 and 7, so it flickers.
						backFrame = ((playerState[2] != 2) && (playerState[2] != 3) && (playerState[2] != 6) && (playerState[2] != 7)) ? 14 : -1;
					}
					else if (playerState[2] < 12) { legsFrame = -1; bodyFrame = -1; frontFrame = 14; }
					else if ((playerState[2] == 12) || (playerState[2] == 13)) { legsFrame = 2; bodyFrame = 3; frontFrame = 3; side = 0; jumpHeight = 30; }
					else if ((playerState[2] == 14) || (playerState[2] == 15)) { legsFrame = 2; bodyFrame = 4; frontFrame = 4; side = 0; jumpHeight = 50; }
					else if ((playerState[2] == 16) || (playerState[2] == 17)) 
					{ legsFrame = 2; bodyFrame = (turtleIndex == 0) ? 4 : 3; frontFrame = 5; side = 0; jumpHeight = 100; }
					else if ((playerState[2] == 18) || (playerState[2] == 19)) 
					{ legsFrame = 2; bodyFrame = (turtleIndex == 0) ? 4 : 3; frontFrame = (turtleIndex == 0) ? 6 : 5; armFrame = 3; side = 0; jumpHeight = 50; }
					int r = 0;
					setColor((turtleIndex == 0) ? colorLilac : ((turtleIndex == 1) ? colorAqua : ((turtleIndex == 2) ? colorPeach : colorRose))); 
					int ww = 0, l = 0;
					// Beams: a thin line at frame 11 and widening bands at 12 to 14. From frame
					// 15, two beams move outward 20 pixels per frame, each a 33-pixel coloured
					// band around a 14-pixel core.
					if (playerState[2] == 11) { l = (screenWidth >> 1) - 2; ww = 4; }
					else if (playerState[2] == 12) { fillRect((screenWidth >> 1) - 7, 0, 14, 184); setColor(16777215); l = (screenWidth >> 1) - 3; ww = 6; }
					else if (playerState[2] == 13) { fillRect((screenWidth >> 1) - 11, 0, 25, 184); setColor(16777215); l = (screenWidth >> 1) - 7; ww = 14; }
					else if (playerState[2] == 14) { l = ((screenWidth >> 1) - 28); ww = 57; }
					else if (playerState[2] > 14) 
					{
						r = (playerState[2] - 15) * 20; fillRect(l = ((screenWidth >> 1) - 33) - r, 0, 33, 184); setColor(16777215); fillRect(l + 10, 0, 14, 184);
						l = (screenWidth >> 1) + r;
						setColor((turtleIndex == 0) ? colorLilac : ((turtleIndex == 1) ? colorAqua : ((turtleIndex == 2) ? colorPeach : colorRose))); 
						fillRect(l, 0, 33, 184);
						setColor(16777215); l += 10; ww = 14;
					}
					if (playerState[2] > 10) { fillRect(l, 0, ww, 184); }
					break;
				default:
					break;
			}
		}
		int yy; // shadow ypos
		int my; // main ypos
		
		// Combat subtracts the jump height from a shadow line at y 86; agility places the sprite
		// 71 pixels above playerState[1].
		if (gameMode == 10) 
		{
			yy = 86; 
			my = jumpHeight;
		}
		else 
		{
			yy = playerState[1] >> 4; 
			my = 71;
		}
		
		my = yy-my;
		
		// Animation step every 90 ms. The invulnerability count runs down even while paused, but
		// the frames do not advance.
		playerState[4] += frameDelta;
		if (playerState[4] > 90)
		{
			playerState[4] = 0;
			if (playerState[8] > 0) { playerState[8]--; }
			if (!gamePaused)
			{
				playerState[2]++;
				// Actions end after frame 20 (super), 10 (jump), 6 (hit) or 5 (others); the low
				// attack loops on its held frame while attackHeld.
				if (playerState[2] > ((playerState[3] == 7) ? 20 : ((playerState[3] == 5) ? 10 : ((playerState[3] == 6) ? 6 : 5))))
				{
					if ((playerState[3] == 4) && (attackHeld)) { playerState[2] = 6; }
					else
					{
						playerState[3] = 0;
						playerState[2] = 0;
					}
				}
			}
		}
		
		if (gameMode == 10) 
		{
			int c = (levelNumber / 3) % 6;
			setColor((c == 0) ? colorTaupe : ((c == 1) ? colorBrown : ((c == 2) ? colorSteelBlue : ((c == 3) ? colorNavy : ((c == 4) ? colorTan : colorSlate))))); 
			// Shadow half-width: 17 standing and 22 in attacks, shrinking to 15, 13, 11 and 9 as
			// the jump passes 0, 20, 40 and 70 pixels.
			int shadowW = ((playerState[3] != 1) && (playerState[3] != 2) && (playerState[3] != 3) && (playerState[3] != 4)) ? 17 : 22;
			if (jumpHeight > 70) { shadowW = 9; }
			else if (jumpHeight > 40) { shadowW = 11; }
			else if (jumpHeight > 20) { shadowW = 13; }
			else if (jumpHeight > 0) { shadowW = 15; }
			// The shadow narrows as jumpHeight grows.
			fillRoundRect((screenWidth >> 1) - shadowW, 176, shadowW << 1, (shadowW < 10) ? 6 : ((shadowW < 15) ? 7 : 8), 30, 30);
		}
		else
		{
			// Agility: screen position is taken relative to the Stage camera.
			x -= Stage.cameraX;
			my -= Stage.cameraY >> 4;	
		}
			
		// Draw order from back to front: back weapon, legs, body, arm, front weapon, effect.
		if (backFrame > -1){ sprites[8 + side].draw(graphics, backFrame, x, my); }
		
		if (legsFrame > -1){ sprites[6 + side].draw(graphics, legsFrame, x, my); }
		
		if (bodyFrame > -1){ sprites[4 + side].draw(graphics, bodyFrame, x + backX, my); }
		
		if (armFrame > -1){ sprites[2 + side].draw(graphics, armFrame, x + backX, my); }
		
		if (frontFrame > -1){ sprites[8 + side].draw(graphics, frontFrame, x + frontX, my); }
		
		try
		{
			// Effects use slots 30/31 while the reach bonus is on.
			if (fxFrame > -1) { sprites[(facing[1] ? 30 : 10) + fxSide].draw(graphics, fxFrame, x + fxX + frontX, my + fxY); }
		}
		catch (Exception ex2) { ex2.printStackTrace(); }
		if (playerState[3] == 7)
		{
			// turtle portrait flying in and shaking
			int step = screenWidth / 10;
			int size;
			// size goes from 10 to 6 over frames 0-4, holds 5 with a 5-pixel shake through frame
			// 15, then falls toward 0. x = size * step - 44, so screenWidth 176 gives step 17 and
			// x 41 at size 5.
			if (playerState[2] < 5) { size = 10 - playerState[2]; }
			else if (playerState[2] < 16) { size = 5; }
			else { size = 20 - playerState[2]; }
			int ix = 0, iy = 0;
			if (size == 5) { ix = randomInt(11); iy = randomInt(11); ix -= 5; iy -= 5; }
			drawImageAt(size * step - 44 + ix, ((screenHeight >> 1) - 25) + iy, 8);
		}
	}

	/**
	 * Picks up the item in slot i for 20 points. An item with no effect (full power, full health,
	 * bonus already on) vanishes at once. Otherwise its effect applies and the timer is set to
	 * 7000 for the collected flash.
	 */
	private static void collectBonus(int i)
	{
		score+=20;
		if ((bonusActive[i]==0 && powerMeter==60) || (bonusActive[i]==1 && playerState[5]==60) || (bonusActive[i]==2 && facing[1]))
		{ bonusActive[i]=-1; return; }
		bonusTimers[i]=7000;
		if (bonusActive[i]==0) { powerMeter+=20; if (powerMeter>60){ powerMeter=60; } } 
		else if (bonusActive[i]==1) { playerState[5]+=40; if (playerState[5]>60) { playerState[5]=60; } } 
		else
		{
			facing[1]=true;
			playerState[6] = 65;
		}
	}
	
	/**
	 * Starts the next combat wave or raises the agility speed level. In combat every third wave
	 * opens a new level, which resets the fighter and meters and shows the level-cleared screen.
	 * Other waves start at 2500 ms, skipping the level intro, and begin with a health pickup above
	 * the fighter.
	 */
	public static final void nextWave()
	{
		if (gameMode == 10)
		{
			levelNumber++;
			boolean boss = (levelNumber % 3 == 0);
			elapsed = boss ? 0 : 2500;
			scoreFlash = 0;
			spawnTimer = 0;
			spawnAccum = 0;
			bonusTier = 0;
			bonusTimer = 6000;
			enemyCount = 0;
			// Example: levelNumber 7 gives spawnInterval 20, at most 3 enemies at once and 17 to
			// defeat.
			spawnInterval = (levelNumber < 10) ? 20 : ((levelNumber < 20) ? 15 : 10);
			maxEnemies = 2 + (levelNumber / 6);
			enemiesLeft = 10 + levelNumber;
			enemiesToSpawn = enemiesLeft;
			comboCount = 0;
			killCount = 0;
			attackFlags[1] = false;
			
			if (!boss)
			{
				bonusActive[0] = 1;
				bonusTimers[0] = 5000;
				return;
			}
			facing[0] = true;			
			playerState[3] = 0;
			playerState[2] = 0;
			playerState[4] = 0;
			playerState[8] = 0;
			facing[1] = false;
			playerState[6] = (turtleIndex == 0) ? 65 : 55;
			playerState[5] = 60;
			damageTrail = 60;
			powerMeter = 0;
			setState(33);
		}
		else if (gameMode == 11)
		{
			Stage.cameraX = 0;
			Stage.cameraY = 0;
			// Agility restart: the camera goes to the origin and the fighter to a quarter of the
			// screen width, in sixteenths of a pixel.
			playerState[0] = (screenWidth << 2);
			playerState[1] = 0;
			Stage.attackQueued = false;
			Stage.speedLevel++;
		}
	}
	
	/**
	 * Begins a new run. It clears the scores and sets levelNumber to -1 so nextWave starts wave 0;
	 * in combat it also empties every enemy and pickup slot.
	 */
	private static void resetGame()
	{
		score=0;
		totalScore=0;
		levelNumber=-1;
		nextWave();
		facing[1]=false;
		playerState[3]=0;
		playerState[2]=0;
		if (gameMode == 10)
		{
			playerState[0]=0;
			playerState[1]=0;	
			for (int i=0;i<20;i++)
			{ enemyState[i][5]=-1; }
			for (int i=0;i<3;i++)
			{ bonusActive[i]=-1; }
		}
	}
	
	/**
	 * Handles key presses and releases. Pause, combat and agility keys change the fighter state
	 * directly. Menu keys, accepted only when menuReady, move the selection or pick newScreen,
	 * which reaches setState at the end; branches that return early do not change the screen.
	 */
	public final void onKey(int key, boolean down)
	{
		// digit keys 2, 8, 4 and 6 share the codes of the direction keys
		key =
			(key == Canvas.KEY_NUM2) ? -100 :
			(key == Canvas.KEY_NUM8) ? -101 :
			(key == Canvas.KEY_NUM4) ? -102 :
			(key == Canvas.KEY_NUM6) ? -103 :
			key;
		int newScreen;
		if (gamePaused)
		{
			// Pause menu: up and down move among continue, sound and quit, and select or -106
			// confirms.
			if (!down) { return; }
			if (key == -100)
			{
				selected--;
				if (selected < 0){ selected=0; }
				return;
			}
			if (key == -101)
			{
				selected++;
				if (selected > 2){ selected=2; }
				return;
			}
			if ((key != -106) && (!isSelectKey(key))) { return; }
			if (selected == 0)
			{
				gamePaused = false;
				return;
			}
			if (selected == 1)
			{
				musicEnabled=!musicEnabled;
				playMusic((gameMode == 10) ? "c" : "a", -1);
				return;
			}
			// Quit resets the agility speed level and returns to the main menu.
			Stage.speedLevel=0;
			gamePaused =false;
			stopMusic();
			newScreen = 25;
		}
		else if (currentState == 10)
		{
			if (playerState[5] >= 1)
			{
				// No input once the level's last wave is cleared.
				if ((levelNumber % 3 == 2) && (enemiesLeft < 1)) { return; }
				if (key == -101)
				{
					// Releasing the low attack clears attackHeld, which lets action 4 finish.
					if (!down) { attackHeld = false; return; }
					if (playerState[3] == 0)
					{
						attackHeld = true;
						playerState[3] = 4;
						playerState[2] = 0;
						lastInput = -101;
						// Attacking toward a side also collects the pickup on that side.
						if (facing[0]){ if (bonusActive[2]>-1){ collectBonus(2); } }
						else{ if (bonusActive[1]>-1){ collectBonus(1); } }
					}
					return;
				}
				if (!down) { return; }
				if ((key == -105) || (key == -106))
				{
					gamePaused=true;
					return;
				}
				if ((key == -103) || (key == -102))
				{
					// Pressing toward the facing side after frame 3 of the first or second attack
					// chains into the next one (1 to 2, 2 to 3).
					if ((facing[0] == (key == -103)) && ((playerState[3]==1) || (playerState[3]==2)) && (playerState[2]>3))
					{
						playerState[3] = (playerState[3] == 1) ? 2 : 3;
						playerState[2]=0;
						lastInput=key;
						if (facing[0]){ if (bonusActive[2]>-1){ collectBonus(2); } }
						else if (bonusActive[1]>-1){ collectBonus(1); }
						return;
					}
					if (playerState[3]==0)
					{
						// From idle, a side key turns the fighter that way and starts the first
						// attack.
						facing[0]=(key == -103);
						playerState[3]=1;
						playerState[2]=0;
						lastInput=key;
						if (facing[0]){ if (bonusActive[2]>-1){ collectBonus(2); } }
						else if (bonusActive[1]>-1){ collectBonus(1); }
					}
					return;
				}
				if (playerState[3]!=0) { return; }
				if (key == -100)
				{
					playerState[3]=5;
					playerState[2]=0;
					lastInput=-100;
					if (bonusActive[0]>-1) { collectBonus(0); }
					return;
				}
				// Select with a full meter starts the super power and adds 50 points.
				if (isSelectKey(key) && (powerMeter==60))
				{
					powerMeter=0;
					playerState[3]=7;
					playerState[2]=0;
					score+=50;
				}
				return;
			}
			// When the fighter is down, only -105 or -106 lead to the game-over screen.
			if ((!down) || ((key != -105) && (key != -106))) { return; }
			newScreen = 24;
		}
		else if (currentState == 11)
		{
			// Stage states 7 and 8 ignore keys.
			if ((stage.state==8) || (stage.state==7)) { return; }
			if (key == -101)
			{
				if (!down)
				{
					attackHeld=false;
				}
				else if (playerState[3]==0)
				{
					attackHeld = true;
					playerState[3] = 4;
					playerState[2] = 0;
					lastInput=-101;
					Stage.attackQueued = true;
					Stage.stompQueued = true;
				}
			}
			if (!down) { return; }
			if ((key == -105) || (key == -106))
			{
				gamePaused=true;
				return;
			}
			if (isSelectKey(key) && (playerState[3]==0))
			{
				// Select cycles weaponIndex through 0, 1, 2 and starts action 1 to 3.
				weaponIndex++; if (weaponIndex>2) { weaponIndex=0; }
				playerState[3] = 1 + weaponIndex;
				playerState[2] = 0;
				Stage.attackQueued = true;
			}
			return;
		}
		else
		{
			// Menus act on presses only, and only after their boxes have settled.
			if ((!down) || (!menuReady)) { return; }
			leftKeyPressed = (key != -106);
			rightKeyPressed = (key == -106);
			if (currentState == 37)
			{
				// Name entry: left and right move the cursor over columns 0 to 4. Up and down
				// cycle the letter there through space, A to Z and back to space.
				if (key == -102)
				{
					maxSelected--;
					if (maxSelected < 0) { maxSelected=0; }
				}
				else if (key == -103)
				{
					maxSelected++;
					if (maxSelected > 4) { maxSelected=4; }
				}
				else if ((key == -100) || (key == -101))
				{
					while (hiscoreNames[selected].length() < 6) { hiscoreNames[selected] = hiscoreNames[selected] + " "; }
					char[] c = hiscoreNames[selected].toCharArray();
					if (c[maxSelected] == ' ')
					{
						c[maxSelected] = (key == -100) ? 'A' : 'Z';
					}
					else if (key == -100)
					{
						c[maxSelected]++; if (c[maxSelected] == '[') { c[maxSelected]=' '; }
					}
					else if (key == -101)
					{
						c[maxSelected]--; 
						if (c[maxSelected] == '@') { c[maxSelected]=' '; }
					}
					hiscoreNames[selected] = String.valueOf(c);
				}
				else if (isSelectKey(key))
				{
					// Saving to record gameMode (10 or 11) matches the tables shown by states 3
					// and 4.
					saveRecord(gameMode);
					setState(25);
				}
				return;
			}
			if ((currentState == 139) || (currentState == 176) || (currentState == 82) || (currentState == 42))
			{
				if (isSelectKey(key))
				{
					// Select leaves a text page: the briefing goes to fighter choice, credits to
					// the main menu, and help pages to the help menu.
					setState((currentState == 42) ? 12 : ((currentState == 82) ? 25 : 138));
				}
				return;
			}
			if (maxSelected > -1)
			{
				// Two-option screens use up and down; the others cycle with left and right and
				// wrap around. Changing the highlighted box restarts its label scroll.
				boolean twoway = ((currentState == 1) || (currentState == 138) || (currentState == 2));
				if ((twoway) && (key == -100))
				{
					if (selected == 1){ scrollX = screenWidth; }
					selected=0;
					return;
				}
				if ((twoway) && (key == -101))
				{
					if (selected == 0){ scrollX = screenWidth; }
					selected=1;
					return;
				}
				if ((!twoway) && (key == -102))
				{
					selected--;
					if (selected < 0){ selected=maxSelected; }
					if (currentState!=12) { scrollX = screenWidth; }
					return;
				}
				if ((!twoway) && (key == -103))
				{
					selected++;
					if (selected > maxSelected){ selected=0; }
					if (currentState!=12) { scrollX = screenWidth; }
					return;
				}
			}
			switch (currentState)
			{
				case 1:
					if (key == -106) { newScreen = 25; break; }
					if (isSelectKey(key))
					{
						// gameMode becomes 10 or 11 from the choice.
						gameMode=10+selected;
						newScreen=42;
						break;
					}
					return;
				case 2:
					if (key == -106) { newScreen = 25; break; }
					if (isSelectKey(key))
					{
						setState((selected==0) ? 3 : 4);
					}
					return;
				case 3: case 4:
					if (isSelectKey(key)) { newScreen = 2; break; }
					return;
				case 7:
					if ((key != -105) && (key != -106)) { return; }
					// -105 answers yes to the sound prompt.
					musicEnabled=(key==-105);
					playMusic("m", -1);
					newScreen = 25;
					break;
				case 9:
					if (key == -105){ shutdown(); return; }
					if (key == -106) { newScreen = 25; break; }
					return;
				case 12:
					if (key == -106) { newScreen = 1; break; }
					if (isSelectKey(key))
					{
						turtleIndex = selected;
						// resetGame runs before the switch so the play screen starts from a fresh
						// run.
						resetGame();
						newScreen = gameMode;
						break;
					}
					return;
				case 24:
					if (isSelectKey(key))
					{
						int next = 25;
						loadRecord(gameMode);
						// Inserts totalScore above the first lower entry, shifting the rest down
						// and dropping the last. With 24000, 20000, 16000, 12000, 8000, a total of
						// 18000 lands at row 2 and 8000 is lost. A placed score leads to name
						// entry (37); otherwise the player goes to the main menu.
						for (int i=0;i<5;i++)
						{
							if (totalScore > hiscoreValues[i])
							{
								for (int j=4;j>i;j--)
								{
									hiscoreValues[j] = hiscoreValues[j - 1];
									hiscoreNames[j] = hiscoreNames[j - 1];
								}
								hiscoreValues[i] = totalScore;
								// Default names are padded to six characters for the editor.
								hiscoreNames[i] = ((turtleIndex == 0) ? "DON   " : ((turtleIndex == 1) ? "LEO   " : ((turtleIndex == 2) ? "MIKEY " : "RAPH  ")));
								saveRecord(gameMode);
								next = 37;
								break;
							}
						}
						stopMusic();
						newScreen = next;
						break;
					}
					return;
				case 25:
					if (isSelectKey(key))
					{
						// Main menu rows: start, high scores, help, sound toggle (which stays on
						// this screen), credits, exit.
						if (selected == 0) { newScreen = 1; }
						else if (selected == 1) { newScreen = 2; }
						else if (selected == 2) { newScreen = 138; }
						else if (selected == 3)
						{
							musicEnabled = !musicEnabled;
							playMusic("m", -1);
							menuLabels[3] = getText(musicEnabled ? 6 : 5);
							return;
						}
						else if (selected == 4)
						{
							newScreen = 82;
						}
						else 
						{
							stopMusic();
							newScreen = 9;
						}
						break;
					}
					return;
				case 33:
					if (isSelectKey(key)) { newScreen = gameMode; break; }
					return;
				case 138:
					if (key == -106) { newScreen = 25; break; }
					if (isSelectKey(key))
					{
						setState((selected == 0) ? 139 : 176);
					}
					return;
				default:
					return;
			}
		}
		setState(newScreen);
	}
	
	/**
	 * Maps a UI sprite id to a rectangle in image 3, or image 2 for some ids, and blits one pixel
	 * more than the listed width and height. Unknown ids fall back to a 22x22 cell at y 40.
	 */
	public static final void drawUiSprite(int id, int x, int y)
	{
		// srcX/srcY: source position in the image, iw/ih: size
		int srcX = 0;
		int srcY = 40;
		int iw = 22;
		int ih = 22;
		int imageIndex = 3;
		switch (id)
		{
			case 0: srcY = 0; iw = 57; ih = 34; break;
			case 1: srcX = 58; srcY = 0; iw = 57; ih = 34; break;
			case 2: srcY = 0; iw = 1; ih = 12; break;
			case 3: srcY = 35; iw = 79; ih = 39; break;
			case 4: srcY = 75; iw = 79; ih = 39; break;
			case 5: srcX = 80; srcY = 35; iw = 37; ih = 69; break;
			case 6: srcX = 333; srcY = 75; break;
			case 7: srcX = 356; srcY = 75; break;
			// Icons sit in 23-pixel cells on the row at y 40: ids 21, 22 and 23 at x 133, 156 and
			// 179, and ids 8 to 11 at x 202 to 271.
			case 8: srcX = 202; imageIndex = 2; break;
			case 9: srcX = 225; imageIndex = 2; break;
			case 10: srcX = 248; imageIndex = 2; break;
			case 11: srcX = 271; imageIndex = 2; break;
			case 12: srcX = 118; srcY = 0; iw = 168; ih = 102; break;
			case 13: srcX = 118; srcY = 103; iw = 135; ih = 14; break;
			case 14: srcX = 287; srcY = 83; iw = 14; ih = 14; break;
			case 15: srcX = 287; srcY = 98; iw = 13; ih = 10; break;
			case 16: srcX = 301; srcY = 98; iw = 6; ih = 11; break;
			case 17: srcX = 308; srcY = 98; iw = 6; ih = 11; break;
			case 18: srcX = 315; srcY = 98; iw = 21; ih = 8; break;
			case 19: srcX = 337; srcY = 98; iw = 21; ih = 8; break;
			case 20: srcX = 294; srcY = 40; iw = 8; ih = 21; imageIndex = 2; break;
			case 21: srcX = 133; imageIndex = 2; break;
			case 22: srcX = 156; imageIndex = 2; break;
			case 23: srcX = 179; imageIndex = 2; break;
			case 24: srcX = 287; srcY = 0; iw = 105; ih = 74; break;
			case 25: srcX = 287; srcY = 75; iw = 26; ih = 7; break;
			case 26: srcX = 302; srcY = 83; iw = 15; ih = 12; break;
			case 27: srcX = 318; srcY = 83; iw = 14; ih = 14; break;
			default: break;
		}
		blitImage(x, y, srcX, srcY, iw + 1, ih + 1, imageIndex);
	}
}
