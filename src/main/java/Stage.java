/*
 * Runs one timed level: a 448-pixel-wide field of platform tiles that the view scrolls down
 * through on its own, while the player walks and falls to stay on screen for 60 seconds. The
 * constructor builds a sorted tile list from one of four patterns, then places pickups, enemies
 * and hazards on tiles chosen by their list index. tick() moves the player, then tiles and actors,
 * then tests overlaps, then moves the camera, and render() draws tiles, actors, player and HUD in
 * that order. Player x, y and energy live in Game.playerState, with x and y kept in sixteenths of
 * a pixel like cameraY, while cameraX is in whole pixels.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Stage
{
    /**
     * Column width in pixels; with COLS it fixes the level width at 14 × 32 = 448, which bounds
     * the camera clamp and the parallax range.
     */
    private static final int TILE_W = 32;
    /**
     * Row height in pixels; only every second row holds tiles, so platform rows are 86 pixels
     * apart, the same step updateCamera uses for distance points.
     */
    private static final int TILE_H = 43;
    private static final int COLS   = 14;
    /**
     * Grid height: 120 rows of 43 pixels make a 5160-pixel-tall field.
     */
    private static final int ROWS   = 120;

    public  Game          game;
    public  Sprite2[]     sprites;
    /**
     * Width in pixels of the trailing strip behind the energy bar; it is static, so it carries
     * over into the next Stage instance.
     */
    public  static int    barFill  = 0;
    public  static int    barTick  = 0;
    /**
     * Time stamp of the previous tick, shared by all instances; the constructor resets it so the
     * first frame does not count the time since the last level.
     */
    public  static long   lastTickMs = 0;
    /**
     * Milliseconds since the previous tick, capped at 200 by tick(); every timer, step and scroll
     * amount is scaled by it.
     */
    public  int           frameDelta = 0;

    /**
     * Indexed [column][row]; 0 is empty, any other value is the tile kind handed to Sprite.
     */
    private byte[][]      grid     = null;

    /**
     * Player state code: 1 idle, 2 and 6 timed poses, 3 walking right, 4 walking left, 5 landing
     * stagger, 7 won, 8 lost.
     */
    public  int           state    = 1;
    /**
     * One timer shared by whichever state is active; each transition sets it back to 0 so the next
     * state counts from scratch.
     */
    public  int           stateTimer = 0;
    public  int           animFrame = 0;
    /**
     * True from the first frame the player box meets no tile until the frame it lands again.
     */
    private boolean       airborne = false;
    /**
     * Stagger length in ms, set to a quarter of the air time on landing; a hard landing also
     * charges landingDelay / 30 energy.
     */
    private int           landingDelay = 0;
    /**
     * Picks the one stat the constructor raises and the weapon frame renderPlayer draws while
     * airborne.
     */
    private int           turtle   = 0;
    private int           speedBoostTimer = 0;
    private boolean       speedBoosted = false;
    private int           shieldTimer = 0;
    private boolean       shielded = false;
    private boolean       introDone = false;
    private int           introTimer = 0;
    /**
     * Tile the player landed on while it was springing; cleared while airborne or on landing on a
     * tile that is not springing.
     */
    public  Sprite        standingTile = null;
    /**
     * Like enemies and hazards, one slot per tile in the same index order as tiles, null where
     * nothing was placed or an actor was removed.
     */
    private Actor[]       pickups  = new Actor[0];
    private Actor[]       enemies  = new Actor[0];
    private Actor[]       hazards  = new Actor[0];
    /**
     * Kept in the grid's row-major order (top row first, left to right within a row); renderTiles,
     * updateEntities, isSupported and activateTilesAt stop scanning early on the strength of that
     * order, and removeTile keeps it.
     */
    private Sprite[]      tiles    = null;

    /**
     * Left edge of the view in whole pixels, clamped to 0..448 - screenWidth.
     */
    public  static int    cameraX  = 0;
    /**
     * Top edge of the view in sixteenths of a pixel; it is compared with pixel values only after
     * >> 4.
     */
    public  static int    cameraY  = 0;
    /**
     * Multiplier of the horizontal step per frame; turtle 2 raises it from 5 to 6.
     */
    private int           jumpSpeed = 5;
    /**
     * Full energy; the HUD maps 0..barMax onto a 60-pixel bar.
     */
    private int           barMax   = 60;
    /**
     * How far the attack box reaches past the player in the facing direction.
     */
    private int           reach    = 25;
    /**
     * Health taken from an enemy per hit.
     */
    private int           damage   = 1;
    /**
     * Play time in ms, counted only outside the win and lose states; it drives the clock, the
     * scroll speed-up and the win at 60200 ms.
     */
    private int           elapsedTime = 0;
    /**
     * Length in ms of the current fall; it decides the landing pose, the stagger, the tile bounce
     * strength and the airborne sprite.
     */
    private int           airTime  = 0;
    /**
     * Consumed and cleared by updatePlayer only on a grounded frame with energy left, so a request
     * made in the air waits for the landing.
     */
    public  static boolean attackQueued = false;
    /**
     * Handled like attackQueued: used and cleared only on a grounded frame with energy left.
     */
    public  static boolean stompQueued  = false;
    /**
     * Static level number: speedLevel % 4 picks the pattern, and it speeds up scrolling, changes
     * how enemies react to touch and raises the cost of a timed pose; losing sets it back to 0.
     */
    public  static int    speedLevel    = 0;
    private static String centerMessage = null;
    private static String levelLabel    = null;
    private static String hintRight     = null;
    private static String hintLeft      = null;
    private static String winMessage    = null;
    private static String loseMessage   = null;
    /**
     * Number of 86-pixel platform steps already paid for in score.
     */
    private int           milestones   = 0;

    // Level patterns (tile type codes per row)

    private byte[][] patternA = new byte[][] {
        {2,0,2,0,2,0,1,0,0,3,0,2,0,0},
        {2,0,0,0,0,2,0,2,0,0,0,0,2,0},
        {2,0,0,0,0,2,0,2,0,3,0,0,1,0},
        {2,0,0,0,0,2,0,2,0,0,0,0,1,0},
        {2,0,2,0,0,0,0,1,0,0,3,0,0,0},
        {0,5,0,0,0,0,0,1,0,0,0,0,0,0},
        {2,0,2,0,0,0,0,2,0,2,0,4,0,0},
        {2,0,0,0,0,2,0,2,0,2,0,0,0,0},
        {2,0,0,0,0,0,6,0,0,0,4,0,1,0},
        {2,0,0,0,0,2,0,1,0,0,0,0,2,0},
        {8,0,0,0,0,0,8,0,0,0,0,7,0,0},
        {8,0,0,0,0,0,0,8,0,0,0,0,0,7},
        {8,0,0,0,0,8,0,0,0,0,7,0,0,0},
        {2,0,3,0,0,1,0,0,4,0,2,0,2,0},
        {2,0,0,0,0,0,0,0,0,0,2,0,1,0},
        {1,0,0,4,0,0,0,0,3,0,0,1,0,0},
        {1,0,0,0,0,0,0,0,0,0,0,1,0,0},
        {0,2,0,4,0,0,0,0,3,0,0,0,0,0},
        {1,0,0,0,0,0,0,0,0,0,0,2,0,0},
        {1,0,0,1,0,0,3,0,0,2,0,2,0,0},
        {0,0,0,3,0,0,0,0,0,0,0,0,0,0},
        {0,0,0,0,0,0,1,0,0,0,0,0,0,0}
    };

    /**
     * Chosen when speedLevel % 4 is 2; like every pattern it holds 22 rows of 14 codes, one per
     * column.
     */
    private byte[][] patternB = new byte[][] {
        {6,0,0,0,2,0,2,0,2,0,0,0,6,0},
        {0,8,0,0,0,0,0,0,0,7,0,0,0,0},
        {0,0,8,0,0,0,0,0,7,0,0,0,0,0},
        {2,0,1,0,0,3,0,0,1,0,0,1,0,0},
        {0,0,0,2,0,0,0,0,2,0,0,0,0,0},
        {0,0,7,0,0,0,0,0,0,0,0,0,0,0},
        {6,0,0,0,0,1,0,0,0,0,0,0,0,0},
        {0,0,0,0,6,0,0,0,1,0,0,2,0,0},
        {0,6,0,0,0,1,0,0,0,0,6,0,0,0},
        {8,0,0,0,0,0,0,0,0,8,0,0,0,0},
        {0,0,8,0,0,0,0,8,0,0,0,0,0,0},
        {0,0,0,0,7,0,0,0,0,0,0,0,0,0},
        {0,0,0,0,0,3,0,0,2,0,1,0,0,0},
        {0,0,1,0,0,0,0,0,2,0,0,0,0,0},
        {0,8,0,0,0,0,0,0,0,7,0,0,0,0},
        {0,0,8,0,0,0,0,0,7,0,0,0,0,0},
        {6,0,0,0,2,0,4,0,1,0,0,4,0,0},
        {0,0,0,0,0,0,0,0,0,0,0,0,0,0},
        {2,0,3,0,0,2,0,1,0,0,1,0,0,0},
        {4,0,0,0,0,0,0,0,0,0,0,0,0,0},
        {0,0,3,0,0,0,0,0,0,0,0,0,0,0},
        {0,0,0,0,0,0,0,0,0,0,0,0,0,0}
    };

    /**
     * Chosen when speedLevel % 4 is 3.
     */
    private byte[][] patternC = new byte[][] {
        {0,0,1,0,0,1,0,0,2,0,0,0,0,0},
        {1,0,0,1,0,3,0,0,2,0,1,0,0,0},
        {3,0,1,0,0,0,0,0,0,1,0,0,4,0},
        {0,0,0,1,0,0,2,0,0,0,0,0,0,0},
        {4,0,1,0,0,1,0,0,1,0,0,4,0,0},
        {0,0,0,0,0,1,0,0,1,0,0,0,0,0},
        {4,0,1,0,0,1,0,0,1,0,0,0,0,0},
        {0,0,1,0,0,3,0,0,2,0,1,0,0,0},
        {4,0,1,0,0,0,0,0,2,0,4,0,0,0},
        {0,0,1,0,0,2,0,3,0,0,0,0,0,0},
        {0,1,0,0,1,0,0,0,0,0,1,0,0,0},
        {0,1,0,0,0,0,6,0,0,0,0,1,0,0},
        {3,0,0,1,0,0,1,0,0,1,0,0,0,0},
        {0,0,0,0,0,6,0,0,0,0,0,1,0,0},
        {5,0,0,0,0,0,0,1,0,0,1,0,0,0},
        {4,0,1,0,0,1,0,0,0,0,6,0,0,0},
        {0,0,2,0,0,0,6,0,0,0,0,1,0,0},
        {4,0,1,0,0,1,0,0,1,0,0,4,0,0},
        {0,0,1,0,0,1,0,0,1,0,0,0,0,0},
        {2,0,3,0,0,1,0,0,2,0,1,0,0,0},
        {2,0,0,0,0,1,0,0,1,0,0,4,0,0},
        {0,0,0,0,0,1,0,0,1,0,0,0,0,0}
    };

    /**
     * Chosen when speedLevel % 4 is 0, so level 0 and every fourth level use it.
     */
    private byte[][] patternD = new byte[][] {
        {1,0,0,1,0,0,2,0,2,0,3,0,0,0},
        {2,0,4,0,1,0,0,1,0,0,0,0,0,0},
        {2,0,0,0,2,0,2,0,1,0,0,4,0,0},
        {3,0,0,1,0,0,1,0,0,2,0,0,0,0},
        {0,0,0,1,0,0,2,0,2,0,3,0,0,0},
        {3,0,0,2,0,2,0,1,0,0,0,0,0,0},
        {0,0,0,1,0,0,2,0,0,0,6,0,0,0},
        {0,6,0,0,0,1,0,0,1,0,0,1,0,0},
        {0,0,2,0,2,0,4,0,1,0,0,1,0,0},
        {0,0,0,1,0,0,0,0,2,0,2,0,0,0},
        {0,0,0,1,0,0,1,0,0,2,0,4,0,0},
        {0,0,0,1,0,0,2,0,1,0,0,0,0,0},
        {0,0,7,0,0,0,0,0,0,7,0,0,0,0},
        {2,0,2,0,2,0,2,0,4,0,1,0,0,0},
        {0,0,0,4,0,1,0,0,0,0,2,0,0,0},
        {0,0,0,0,0,2,0,2,0,0,0,0,0,0},
        {1,0,0,1,0,0,2,0,2,0,3,0,0,0},
        {0,0,0,0,1,0,0,1,0,0,0,0,0,0},
        {2,0,1,0,0,2,0,2,0,4,0,1,0,0},
        {0,6,0,0,0,0,1,0,0,0,0,2,0,0},
        {6,0,0,0,0,1,0,0,2,0,2,0,0,0},
        {1,0,0,1,0,0,2,0,0,0,0,0,1,0}
    };

    public Stage(Game game, int turtle)
    {
        this.game = game;
        this.turtle = turtle;
        this.sprites = Game.sprites;
        // Resetting the shared time stamp makes the first tick's frameDelta cover only the time
        // since construction.
        lastTickMs = System.currentTimeMillis();

        // buildTiles must come first: the three create methods size their arrays by tiles.length
        // and read tile bounds.
        buildTiles();
        createPickups();
        createEnemies();
        createHazards();

        // Starts at mid-screen, converted to sixteenths of a pixel; a 176-pixel screen gives 88 <<
        // 4 = 1408.
        Game.playerState[0] = (LibGame.screenWidth >> 1) << 4;
        Game.playerState[1] = 0;

        // Each turtle raises one stat: reach 35 instead of 25, damage 2, jumpSpeed 6, or barMax 70
        // instead of 60.
        switch (turtle)
        {
            case 0: reach = 35; break;
            case 1: damage = 2; break;
            case 2: jumpSpeed = 6; break;
            case 3: barMax = 70; break;
        }
        // Set after the switch so turtle 3 starts with 70 instead of 60.
        Game.playerState[5] = barMax;

        // Texts are fetched once by id into static fields that render and renderHud read every
        // frame.
        centerMessage = Game.getText(27);
        levelLabel    = Game.getText(25);
        hintRight     = Game.getText(30);
        hintLeft      = Game.getText(31);
        winMessage    = Game.getText(33);
        loseMessage   = Game.getText(24);
    }

    // ---- Main update ----

    public final void tick()
    {
        // The cap means a 3-second stall moves and scrolls everything as if only 200 ms had
        // passed.
        frameDelta = (int)(System.currentTimeMillis() - lastTickMs);
        if (frameDelta > 200) frameDelta = 200;
        lastTickMs = System.currentTimeMillis();

        // The intro lasts 4000 ms; scrolling waits for it, and the HUD banner shows only during
        // its first 2500 ms.
        if (!introDone)
        {
            introTimer += frameDelta;
            if (introTimer > 4000)
                introDone = true;
        }

        // Win state
        if (state == 7)
        {
            // Holds the win message for 2000 ms, then resets the camera and puts the player at x =
            // screenWidth << 2, a quarter of the screen width in pixels, before passing control to
            // LibGame state 33.
            stateTimer += frameDelta;
            if (stateTimer > 2000)
            {
                Stage.cameraX = 0;
                Stage.cameraY = 0;
                Game.playerState[0] = LibGame.screenWidth << 2;
                Game.playerState[1] = 0;
                Stage.attackQueued = false;
                Game.nextWave();
                stateTimer = 0;
                LibGame.setState(33);
            }
            return;
        }

        // Die state
        if (state == 8)
        {
            // Holds the lose message for 2000 ms before switching to LibGame state 24.
            stateTimer += frameDelta;
            if (stateTimer > 2000)
            {
                stateTimer = 0;
                LibGame.setState(24);
            }
            return;
        }

        // The player moves and lands first, tiles and actors advance next, overlaps are tested on
        // the new positions, and the camera runs last so its death and win checks see this frame's
        // player.
        elapsedTime += frameDelta;

        updatePlayer();
        updateEntities();
        checkCollisions();
        updateCamera();
    }

    // ---- Rendering ----

    public final void render(Graphics g)
    {
        // In the win and lose states only the centred message is drawn and the playfield is
        // skipped.
        if (state == 7)
            LibGame.drawStyledText(winMessage, 1, LibGame.screenHeight >> 1, 2);
        if (state == 8)
            LibGame.drawStyledText(loseMessage, 1, LibGame.screenHeight >> 1, 2);
        if (state == 7 || state == 8) return;

        // Call order sets layering: each later call paints over the earlier ones.
        renderTiles(g);
        renderEntities(g);
        renderPlayer(g);
        renderHud(g);
    }

    // ---- Tile building ----

    private void buildTiles()
    {
        // speedLevel % 4 maps 1, 2, 3 and 0 to patterns A, B, C and D.
        byte[][] pattern = null;
        if (speedLevel % 4 == 1) pattern = patternA;
        if (speedLevel % 4 == 2) pattern = patternB;
        if (speedLevel % 4 == 3) pattern = patternC;
        if (speedLevel % 4 == 0) pattern = patternD;

        // Rows 0 and 1 and every odd row stay empty.
        grid = new byte[COLS][ROWS];
        int pRow = 0;
        for (int y = 0; y < ROWS; y++)
        {
            // Rows 2, 4 … 118 take 59 pattern rows in turn, wrapping at 22: grid row 46 gets
            // pattern row 22 % 22 = 0 again.
            if (y % 2 == 0 && y >= 2)
            {
                for (int x = 0; x < COLS; x++)
                    grid[x][y] = pattern[pRow][x];
                pRow++;
                pRow %= pattern.length;
            }
        }

        // The first pass counts filled cells so tiles can be allocated at its exact size.
        int count = 0;
        for (int y = 0; y < ROWS; y++)
            for (int x = 0; x < COLS; x++)
                if (grid[x][y] > 0) count++;

        tiles = new Sprite[count];
        int idx = 0;
        // Creating tiles row by row, left to right, gives the sorted order the rest of the class
        // relies on.
        for (int y = 0; y < ROWS; y++)
        {
            for (int x = 0; x < COLS; x++)
            {
                if (grid[x][y] != 0)
                {
                    // Pixel position is column × 32, row × 43; row 4, column 3 lands at (96, 172).
                    tiles[idx] = new Sprite(TILE_W * x, TILE_H * y,
                                            grid[x][y], game);
                    try
                    {
                        // Sets the dead flag when the platform row above (two grid rows up) has a
                        // tile in the same or the next column; in the last column the next-column
                        // index is out of range and the swallowed exception leaves the flag
                        // unchanged, unless the same-column test already matched.
                        if (y == 0 || grid[x][y - 2] != 0 || grid[x + 1][y - 2] != 0)
                            tiles[idx].dead = true;
                    }
                    catch (Exception ex) { }
                    idx++;
                }
            }
        }
    }

    // ---- Tile rendering ----

    private void renderTiles(Graphics g)
    {
        // Parallax background scroll
        int bgRange = sprites[0].width - LibGame.screenWidth;
        int camRange = TILE_W * COLS - LibGame.screenWidth;
        // The background shifts in proportion to the camera: with a 176-pixel screen and a
        // 240-pixel background, camRange is 272 and bgRange 64, so cameraX 136 gives bgX -32.
        int bgX = -(cameraX * bgRange / camRange);
        sprites[0].draw(g, 0, bgX, 0);

        // Walks the sorted list from the bottom up; once a tile's bottom is above the view, every
        // earlier tile is higher still, so the method returns, while tiles below the view are only
        // skipped.
        for (int i = tiles.length - 1; i >= 0; i--)
        {
            // Cull off-screen above
            if (tiles[i].posY + tiles[i].height < cameraY >> 4)
                return;
            // Cull off-screen below
            if (tiles[i].posY <= (cameraY >> 4) + LibGame.screenHeight)
                tiles[i].paint(g);
        }
    }

    // ---- HUD rendering ----

    private void renderHud(Graphics g)
    {
        // Scales energy to the 60-pixel bar: 35 of barMax 70 gives 30.
        int hpWidth = Game.playerState[5] * 60 / barMax;
        // barTick wraps to 0 after passing 90 ms, and barFill drops one pixel only on that frame,
        // so the trail shrinks about a pixel per 90-odd ms.
        barTick += frameDelta;
        if (barTick > 90) barTick = 0;

        // HP bar with trailing animation
        g.setColor(255, 255, 255);
        g.drawRect(2, 2, 64, 11);
        g.setColor(0);
        g.fillRect(3, 3, 63, 10);
        g.setColor(Game.colorGold);
        g.drawRect(4, 4, hpWidth, 7);

        // After energy drops, barFill still holds the old width and is filled gold behind the new
        // bar until it shrinks down to it; when energy rises the trail snaps to the new width.
        if (barFill > hpWidth)
        {
            if (barTick == 0) barFill--;
            g.fillRect(4, 4, barFill, 8);
        }
        else barFill = hpWidth;

        // Once the trail is 10 pixels or less, the bar turns yellow only while LibGame.blinkOn is
        // set and otherwise keeps the gold colour, so a low bar blinks.
        if (barFill > 10 || LibGame.blinkOn)
            g.setColor(Game.colorYellow);
        g.fillRect(5, 5, hpWidth, 6);

        LibGame.drawImageAt(0, 10, 4);

        // Timer
        int timeLeft = 60 - elapsedTime / 1000;
        // Counts down from 60 s: elapsedTime 45300 leaves 15, shown as 0:15.
        int min = timeLeft / 60;
        int sec = timeLeft % 60;
        String minStr = min + "";
        String secStr = (sec < 10 ? "0" : "") + sec;
        LibGame.drawDigits(Game.score + "", 3, 1, 1);
        LibGame.drawStyledText(minStr + ":" + secStr, 1, 1, 2);

        // Intro message
        if (!introDone && !Game.gamePaused && introTimer < 2500)
        {
            // Shows the level label with speedLevel, the centre message, and a hint picked by
            // parity: hintLeft on even levels, hintRight on odd.
            LibGame.drawStyledText(levelLabel + " " + speedLevel, 0,
                                   (LibGame.screenHeight >> 1) - 20, 2);
            LibGame.drawStyledText(centerMessage, 0, LibGame.screenHeight >> 1, 2);
            LibGame.drawStyledText(speedLevel % 2 == 0 ? hintLeft : hintRight, 0,
                                   (LibGame.screenHeight >> 1) + 20, 2);
        }
    }

    // ---- Entity rendering ----

    private void renderEntities(Graphics g)
    {
        // Pickups are drawn first and hazards last, so hazards cover the others where they
        // overlap.
        for (int i = 0; i < pickups.length; i++)
            if (pickups[i] != null)
                pickups[i].paint(g);

        for (int i = 0; i < enemies.length; i++)
            if (enemies[i] != null)
                enemies[i].paint(g);

        for (int i = 0; i < hazards.length; i++)
            if (hazards[i] != null)
                hazards[i].paint(g);
    }

    // ---- Collision detection ----

    private void checkCollisions()
    {
        // One box serves all three groups; it holds the position updatePlayer reached this frame.
        int[] playerBox = playerBounds();

        // Pickups
        for (int i = 0; i < pickups.length; i++)
        {
            // Skips actors above the view and breaks at the first one below it, relying on the
            // actor arrays sharing the tiles' top-to-bottom order.
            if (pickups[i] != null
                && pickups[i].posY >= (cameraY >> 4) - pickups[i].height)
            {
                if (pickups[i].posY > (cameraY >> 4) + LibGame.screenHeight)
                    break;
                if (intersects(playerBox, pickups[i].getBounds()))
                {
                    // Type 1 adds 50 points and a quarter of barMax in energy, capped at barMax:
                    // with barMax 60, 55 becomes 60 rather than 70.
                    if (pickups[i].type == 1)
                    {
                        Game.score += 50;
                        Game.playerState[5] += barMax >> 2;
                        if (Game.playerState[5] > barMax)
                            Game.playerState[5] = barMax;
                    }
                    if (pickups[i].type == 2)
                    {
                        // Type 2 gives a 1.5× horizontal step for 3000 ms; picking up another
                        // restarts the count.
                        speedBoosted = true;
                        speedBoostTimer = 0;
                        Game.score += 50;
                    }
                    if (pickups[i].type == 3)
                    {
                        // Type 3 gives a shield for 5000 ms; Game.facing[1] mirrors it, and it
                        // lengthens the lunge and the attack box.
                        shielded = true;
                        Game.facing[1] = true;
                        shieldTimer = 0;
                        Game.score += 50;
                    }
                    // Cleared on contact, so each pickup can be collected once.
                    pickups[i] = null;
                }
            }
        }

        // Enemies
        for (int i = 0; i < enemies.length; i++)
        {
            // Enemies react only in state 0 and only while the player is on the ground.
            if (enemies[i] != null
                && enemies[i].state == 0 && !airborne
                && enemies[i].posY >= (cameraY >> 4) - enemies[i].height)
            {
                if (enemies[i].posY > (cameraY >> 4) + LibGame.screenHeight)
                    break;
                if (intersects(playerBox, enemies[i].getBounds()))
                {
                    // On level 0 a touched enemy goes to state 5; on later levels it is launched,
                    // at most once per enemy.
                    if (speedLevel > 0)
                    {
                        if (!enemies[i].launched)
                            enemies[i].launch();
                    }
                    else
                        enemies[i].state = 5;
                }
            }
        }

        // Hazards
        for (int i = 0; i < hazards.length; i++)
        {
            // Hazards in states 6 and 7 are ignored; any other hazard is triggered on every frame
            // of overlap.
            if (hazards[i] != null
                && hazards[i].state != 6 && hazards[i].state != 7
                && hazards[i].posY >= (cameraY >> 4) - hazards[i].height)
            {
                if (hazards[i].posY > (cameraY >> 4) + LibGame.screenHeight)
                    break;
                if (intersects(playerBox, hazards[i].getBounds()))
                    hazards[i].trigger();
            }
        }
    }

    // ---- Entity updates ----

    private void updateEntities()
    {
        // Tile physics
        for (int i = tiles.length - 1; i >= 0; i--)
        {
            // Only tiles in the view advance; the bottom-up scan breaks at the first tile wholly
            // above it, as in renderTiles.
            if (tiles[i].posY + tiles[i].height >= cameraY >> 4)
            {
                if (tiles[i].posY <= (cameraY >> 4) + LibGame.screenHeight)
                    tiles[i].advance(frameDelta);
            }
            else break;
        }

        // Pickups
        for (int i = 0; i < pickups.length; i++)
            if (pickups[i] != null) pickups[i].update();

        // Enemies
        for (int i = 0; i < enemies.length; i++)
        {
            if (enemies[i] != null)
            {
                // State 7 frees the slot; later scans skip the null and nothing refills it.
                if (enemies[i].state == 7)
                    enemies[i] = null;
                else
                    enemies[i].update();
            }
        }

        // Hazards
        for (int i = 0; i < hazards.length; i++)
        {
            if (hazards[i] != null)
            {
                if (hazards[i].state == 7)
                    hazards[i] = null;
                else
                    hazards[i].update();
            }
        }
    }

    // ---- Camera ----

    private void updateCamera()
    {
        // Horizontal follow
        cameraX = (Game.playerState[0] >> 4) - (LibGame.screenWidth >> 1);
        // Centres the view on the player in pixels, then clamps it inside the 448-pixel field.
        if (cameraX < 0) cameraX = 0;
        if (cameraX > TILE_W * COLS - LibGame.screenWidth)
            cameraX = TILE_W * COLS - LibGame.screenWidth;
        // cameraY is the auto-scroll amount in sixteenths and is not tied to the player except by
        // the push further down.
        if (cameraY >> 4 < 0) cameraY = 0;

        // Auto-scroll speed (increases with time and speed level)
        int scrollSpeed = (frameDelta >> 2)
                        + (elapsedTime * frameDelta >> 18)
                        + (frameDelta * speedLevel >> 5)
                        + (frameDelta * (speedLevel / 4) >> 4);
        // Scroll in sixteenths is frameDelta / 4 plus terms that grow with play time and level:
        // frameDelta 40, elapsedTime 30000 and speedLevel 4 give 10 + 4 + 5 + 2 = 21, about 1.3
        // pixels.
        if (introDone)
            cameraY += scrollSpeed;

        // Death: player fell off top
        int playerY = (Game.playerState[1] >> 4) + 20;
        // playerY is the bottom of the player box (top + 20); once it is above the view's top edge
        // the level is lost and speedLevel goes back to 0.
        if (playerY < cameraY >> 4)
        {
            state = 8;
            stateTimer = 0;
            speedLevel = 0;
        }

        // Win: survived for time
        if (elapsedTime > 60200 && !airborne)
        {
            // Winning needs the clock past 60200 ms and a grounded player, so a fall in progress
            // keeps the round going until landing.
            state = 7;
            stateTimer = 0;
        }

        // Scroll so the player stays above the bottom edge
        if (playerY + 20 > (cameraY >> 4) + LibGame.screenHeight)
            cameraY = playerY + 20 - LibGame.screenHeight << 4;

        // Score for distance milestones
        if ((Game.playerState[1] >> 4) - milestones > 86)
        {
            // The gate compares depth with the count, but the award is worked out from milestones
            // × 86 and can be 0: at depth 200 with none paid, 2 steps add 100 points; at depth 210
            // next frame, 210 - 2 > 86 passes but dist 38 pays nothing.
            int dist = (Game.playerState[1] >> 4) - milestones * 86;
            int mult = dist / 86;
            milestones += mult;
            Game.score += mult * 50;
        }
    }

    // ---- Player update ----

    private void updatePlayer()
    {
        // With no energy the key is cleared every frame so the player cannot walk, and after 1000
        // ms the level is lost; this count runs on the shared stateTimer.
        if (Game.playerState[5] <= 0)
        {
            stateTimer += frameDelta;
            if (stateTimer > 1000)
            {
                state = 8;
                stateTimer = 0;
                speedLevel = 0;
                return;
            }
            LibGame.lastKey = 0;
        }

        // Timed poses (state 6: hard landing); they cost energy and end power-ups
        if (state == 2 || state == 6)
        {
            // Both poses end after just over 200 ms; leaving state 2 costs 6 energy, or 8 above
            // level 4, and state 6 passes to the state 5 stagger: 1600 ms in the air gives
            // landingDelay 400 and a cost of 13.
            stateTimer += frameDelta;
            if (stateTimer > 200)
            {
                // After state 2 becomes 1 the state 6 test fails, so at most one transition
                // happens per frame.
                if (state == 2)
                {
                    state = 1;
                    stateTimer = 0;
                    int staminaCost = speedLevel <= 4 ? 6 : 8;
                    Game.playerState[5] -= staminaCost;
                    speedBoosted = false;
                    shielded = false;
                    Game.facing[1] = false;
                }
                if (state == 6)
                {
                    state = 5;
                    stateTimer = 0;
                    Game.playerState[5] -= landingDelay / 30;
                    speedBoosted = false;
                    shielded = false;
                    Game.facing[1] = false;
                }
            }
            // The pose freezes the player: no movement, gravity or combat runs until it ends.
            return;
        }

        // Landing stagger
        if (state == 5)
        {
            // The stagger lasts landingDelay ms: 600 ms in the air gives 150 ms.
            stateTimer += frameDelta;
            if (stateTimer > landingDelay)
            {
                state = 1;
                stateTimer = 0;
            }
            return;
        }

        // Walk animation
        if (!airborne && (state == 4 || state == 3))
        {
            // Steps the 6-frame walk cycle about every 50 ms; renderPlayer reads animFrame and
            // animFrame / 2.
            stateTimer += frameDelta;
            if (stateTimer > 50)
            {
                animFrame++;
                animFrame %= 6;
                stateTimer = 0;
            }
        }

        // Speed boost timer
        if (speedBoosted)
        {
            speedBoostTimer += frameDelta;
            if (speedBoostTimer >= 3000)
            {
                speedBoosted = false;
                speedBoostTimer = 0;
            }
        }

        // Shield timer
        if (shielded)
        {
            shieldTimer += frameDelta;
            if (shieldTimer >= 5000)
            {
                shielded = false;
                shieldTimer = 0;
                Game.facing[1] = false;
            }
        }

        // Horizontal movement
        int prevX = Game.playerState[0];

        // Right is key code -103 or the 6 key; the step is in sixteenths: frameDelta 40 and
        // jumpSpeed 5 give 5 × 13 = 65, about 4 pixels, or 97 when boosted, and a frameDelta under
        // 3 moves nothing.
        if (LibGame.lastKey == -103
            || LibGame.lastKey == Canvas.KEY_NUM6)
        {
            int move = jumpSpeed * (frameDelta / 3);
            if (speedBoosted) move += move >> 1;
            Game.playerState[0] += move;
            Game.facing[0] = true;
            // The animation resets only when the state changes, so holding the key keeps the cycle
            // running.
            if (state != 3)
            {
                state = 3;
                animFrame = 0;
                stateTimer = 0;
            }
        }
        else if (LibGame.lastKey == -102
                 || LibGame.lastKey == Canvas.KEY_NUM4)
        {
            int move = jumpSpeed * (frameDelta / 3);
            if (speedBoosted) move += move >> 1;
            Game.playerState[0] -= move;
            Game.facing[0] = false;
            if (state != 4)
            {
                state = 4;
                animFrame = 0;
                stateTimer = 0;
            }
        }
        else
        {
            // With no direction key the player drops back to idle, which also stops the walk
            // cycle.
            state = 1;
        }

        // Collision: undo move if blocked, clamp to the level edges
        if (isSupported(playerBounds()))
            Game.playerState[0] = prevX;
        else
        {
            // The box is 30 wide and centred on x, so pixel x from 15 to 433 keeps it inside
            // 0..448; 240 and 6928 are 15 and 433 in sixteenths.
            if (Game.playerState[0] >> 4 > 433)
                Game.playerState[0] = 6928;
            if (Game.playerState[0] >> 4 < 15)
                Game.playerState[0] = 240;
        }

        // Vertical: gravity and ground collision
        int gravity = (frameDelta / 6) << 4;
        // Falls frameDelta / 6 pixels, 6 for a 40 ms frame, and at least one pixel (16 sixteenths)
        // when frameDelta is under 6.
        if (gravity == 0) gravity = 16;
        Game.playerState[1] += gravity;

        int[] groundBox = playerBounds();
        // Tested after the fall step, so an overlap means the player has reached a tile this
        // frame.
        if (isSupported(groundBox))
        {
            // findGround must run before airborne is cleared below, because it starts a tile
            // bounce only while airborne is still true, that is on the landing frame.
            int groundY = findGround(groundBox);
            groundY--;
            // Puts the player's bottom one pixel above the tile top; intersects counts touching
            // edges, so this gap keeps a standing player from blocking its own sideways move, and
            // gravity pushes it back in every frame.
            groundY -= 20;
            Game.playerState[1] = groundY << 4;

            if (airborne)
            {
                // More than 1000 ms in the air gives the hard landing (6); otherwise it goes
                // straight to the stagger (5).
                state = airTime > 1000 ? 6 : 5;
                stateTimer = 0;
                landingDelay = airTime >> 2;
            }
            airborne = false;
            airTime = 0;
        }
        else
        {
            airTime += frameDelta;
            airborne = true;
            // Leaving the ground drops the link to a springing tile.
            standingTile = null;
        }

        // Combat (only while grounded)
        if (!airborne && Game.playerState[5] > 0)
        {
            // Stomp
            if (Stage.stompQueued)
            {
                // Every hazard whose box meets the attack box is stomped in one pass, then the
                // request is cleared.
                int[] stompBox = attackBounds();
                for (int i = 0; i < hazards.length; i++)
                {
                    if (hazards[i] != null && intersects(hazards[i].getBounds(), stompBox))
                        hazards[i].stomp();
                }
                Stage.stompQueued = false;
            }

            // Attack
            if (Stage.attackQueued)
            {
                // The lunge of 10 pixels, 15 when shielded, is applied before the hit box is
                // built, so the box starts from the moved position.
                int lunge = shielded ? 15 : 10;
                if (Game.facing[0])
                    Game.playerState[0] += lunge << 4;
                else
                    Game.playerState[0] -= lunge << 4;

                int[] hitBox = attackBounds();
                for (int i = 0; i < enemies.length; i++)
                {
                    // Enemies in state 6 cannot be hit; a survivor goes to state 8 with its timer
                    // reset, one at 0 or less is destroyed for 100 points, and damage 2 against
                    // health 3 leaves 1.
                    if (enemies[i] != null && enemies[i].state != 6
                        && intersects(enemies[i].getBounds(), hitBox))
                    {
                        enemies[i].health -= damage;
                        if (enemies[i].health > 0)
                        {
                            enemies[i].timer = 0;
                            enemies[i].state = 8;
                        }
                        else
                        {
                            enemies[i].destroy();
                            Game.score += 100;
                        }
                    }
                }
                // Cleared whether or not anything was hit, so one request gives one swing.
                Stage.attackQueued = false;
            }
        }
    }

    // ---- Collision helpers ----

    static public int[] playerBounds()
    {
        // The box is [left, top, right, bottom] in pixels, 30 wide and centred on x, 20 tall below
        // y: x 1600 and y 800 give [85, 50, 115, 70].
        int[] box = new int[4];
        box[0] = (Game.playerState[0] >> 4) - 15;
        box[1] = Game.playerState[1] >> 4;
        box[2] = box[0] + 30;
        box[3] = box[1] + 20;
        return box;
    }

    private int[] attackBounds()
    {
        int[] box = new int[4];
        box[0] = (Game.playerState[0] >> 4) - 15;
        box[1] = Game.playerState[1] >> 4;
        box[2] = box[0] + 30;
        box[3] = box[1] + 20;

        // Moves the near edge reach / 2 and the far edge the full reach toward the facing side:
        // facing right with reach 25 at x 100 pixels turns [85, 115] into [97, 140], or [97, 146]
        // when shielded.
        if (Game.facing[0])
        {
            box[0] += reach >> 1;
            box[2] += reach;
            if (shielded) box[2] += reach >> 2;
        }
        else
        {
            box[2] -= reach >> 1;
            box[0] -= reach;
            if (shielded) box[0] -= reach >> 2;
        }
        return box;
    }

    private void createHazards()
    {
        hazards = new Actor[tiles.length];
        int hw = Game.sprites[19].width;
        int hh = Game.sprites[19].height;
        Sprite t = null;

        for (int i = 0; i < tiles.length; i++)
        {
            // Every eighth tile from index 6 is a candidate, kept only with the dead flag and kind
            // 1 or 2; the hazard rests one pixel above the tile top, shifted right from the tile's
            // left edge by half of sprite 19's width.
            if (i % 8 == 6)
            {
                t = tiles[i];
                if (t.dead && (t.kind == 2 || t.kind == 1))
                {
                    int[] box = t.getBounds();
                    int tileTop = box[1] - 1;
                    int ty = tileTop - hh;
                    int cx = box[0] + (hw >> 1);
                    hazards[i] = new Actor(game, this, cx, ty, 10);
                }
            }
        }
    }

    private void createPickups()
    {
        pickups = new Actor[tiles.length];
        Sprite t = null;

        for (int i = 0; i < tiles.length; i++)
        {
            // Every eighth tile from index 2 of kind 1 or 2 gets a pickup, with no dead-flag test,
            // 23 pixels above the top and 11 in from the left; its type is LibGame.randomInt(3) +
            // 1, matched against 1, 2 and 3 in checkCollisions.
            if (i % 8 == 2)
            {
                t = tiles[i];
                if (t.kind == 2 || t.kind == 1)
                {
                    int[] box = t.getBounds();
                    int tileTop = box[1] - 1;
                    int ty = tileTop - 23;
                    int cx = box[0] + 11;
                    int type = LibGame.randomInt(3) + 1;
                    pickups[i] = new Actor(game, this, cx, ty, type);
                }
            }
        }
    }

    private void createEnemies()
    {
        enemies = new Actor[tiles.length];
        int eh = Game.sprites[12].height;
        Sprite t = null;

        for (int i = 0; i < tiles.length; i++)
        {
            // Every fourth tile from index 0 with the dead flag and kind 1 or 2 gets an enemy 40
            // pixels in from its left edge; pickup and hazard indexes (2 and 6 mod 8) are both 2
            // mod 4, so no tile gets two actors.
            if (i % 4 == 0)
            {
                t = tiles[i];
                if (t.dead && (t.kind == 2 || t.kind == 1))
                {
                    int[] box = t.getBounds();
                    int tileTop = box[1] - 1;
                    int ty = tileTop - eh;
                    int cx = box[0] + 40;
                    enemies[i] = new Actor(game, this, cx, ty, 20);
                }
            }
        }
    }

    // ---- AABB intersection ----

    static private boolean intersects(int[] a, int[] b)
    {
        // All four edges are inclusive, so boxes that only touch count: a box ending at 70 meets
        // one starting at 70.
        if (a[0] <= b[2] && a[1] <= b[3])
            if (a[2] >= b[0] && a[3] >= b[1])
                return true;
        return false;
    }

    // ---- Support/ground detection ----

    private boolean isSupported(int[] box)
    {
        // Scans top to bottom, ignoring tiles above the view, and reports no support at the first
        // tile past the lower limit; it is true at the first overlap.
        for (int i = 0; i < tiles.length; i++)
        {
            int[] tb = tiles[i].getBounds();
            if (tb[3] >= cameraY >> 4)
            {
                if (tb[1] > cameraY + LibGame.screenHeight)
                    return false;
                if (intersects(box, tb))
                    return true;
            }
        }
        return false;
    }

    private int findGround(int[] box)
    {
        // Takes the first overlapping tile in list order, which is the topmost one.
        for (int i = 0; i < tiles.length; i++)
        {
            int[] tb = tiles[i].getBounds();
            if (intersects(box, tb))
            {
                // Links a springing tile only if none is held yet, and drops the link on landing
                // on a tile that is not springing.
                if (tiles[i].springing && standingTile == null)
                    standingTile = tiles[i];
                else if (!tiles[i].springing && standingTile != null)
                    standingTile = null;

                // An idle tile that is not yet falling starts to fall when stood on.
                if (tiles[i].idle && !tiles[i].falling)
                    tiles[i].startFalling();
                // A non-idle tile bounces on the landing frame with half the air time as strength.
                if (airborne && !tiles[i].idle)
                    tiles[i].startBounce(airTime >> 1);

                // Returns the tile's top edge in pixels; the trailing 0 means no tile overlapped.
                return tb[1];
            }
        }
        return 0;
    }

    // ---- Player rendering ----

    private void renderPlayer(Graphics g)
    {
        // Airborne pose
        if (airborne)
        {
            // Screen position is pixel x minus 64 and cameraX, pixel y minus 71 and cameraY >> 4;
            // every pose below uses the same formula.
            int sx = (Game.playerState[0] >> 4) - 64 - cameraX;
            int sy = (Game.playerState[1] >> 4) - 71 - (cameraY >> 4);
            // Turtles 0 and 2 use frame 3 of sprites[8], the others frame 5.
            int weaponFrame = turtle == 0 || turtle == 2 ? 3 : 5;

            // After 200 ms in the air a third layer, frame 3 of sprites[2], is drawn over the
            // first two.
            if (airTime < 200)
            {
                sprites[4].draw(g, 3, sx, sy);
                sprites[6].draw(g, 2, sx, sy);
            }
            else
            {
                sprites[4].draw(g, 3, sx, sy);
                sprites[6].draw(g, 2, sx, sy);
                sprites[2].draw(g, 3, sx, sy);
            }

            sprites[8].draw(g, weaponFrame, sx, sy);
            return;
        }

        int offX = 0;
        int offY = 0;

        // A state with no case draws nothing; 7 and 8 never reach here because render returns
        // first.
        switch (state)
        {
            case 1: // standing idle
                // Idle drawing is handed to Game.drawFighter.
                Game.drawFighter();
                return;

            case 2: // timed pose, frame 13
                offX = (Game.playerState[0] >> 4) - 64 - cameraX;
                offY = (Game.playerState[1] >> 4) - 71 - (cameraY >> 4);
                Game.sprites[Game.facing[0] ? 9 : 8].draw(g, 13, offX, offY);
                return;

            // Walking right uses sprites 5, 7, 3 and 9; walking left uses 4, 6, 2 and 8 with the
            // sprites[2] layer moved 8 pixels the other way.
            case 3: // walking right
                offX = (Game.playerState[0] >> 4) - 64 - cameraX;
                offY = (Game.playerState[1] >> 4) - 71 - (cameraY >> 4);
                sprites[5].draw(g, 6, offX, offY + 3);
                sprites[7].draw(g, 9 + animFrame, offX, offY + 3);
                sprites[3].draw(g, animFrame / 2, offX + 8, offY + 6);
                sprites[9].draw(g, 15, offX, offY + 3);
                return;

            case 4: // walking left
                offX = (Game.playerState[0] >> 4) - 64 - cameraX;
                offY = (Game.playerState[1] >> 4) - 71 - (cameraY >> 4);
                sprites[4].draw(g, 6, offX, offY + 3);
                sprites[6].draw(g, 9 + animFrame, offX, offY + 3);
                sprites[2].draw(g, animFrame / 2, offX - 8, offY + 6);
                sprites[8].draw(g, 15, offX, offY + 3);
                return;

            case 5: // landing recovery
                int lx = (Game.playerState[0] >> 4) - 64 - cameraX;
                int ly = (Game.playerState[1] >> 4) - 71 - (cameraY >> 4);
                // The landing pose picks the right-hand or left-hand sprite set from
                // Game.facing[0].
                if (Game.facing[0])
                {
                    sprites[5].draw(g, 2, lx, ly);
                    sprites[7].draw(g, 1, lx - 4, ly);
                    sprites[9].draw(g, 2, lx, ly);
                }
                else
                {
                    sprites[4].draw(g, 2, lx, ly);
                    sprites[6].draw(g, 1, lx + 4, ly);
                    sprites[8].draw(g, 2, lx, ly);
                }
                return;

            case 6: // hard landing
                offX = (Game.playerState[0] >> 4) - 64 - cameraX;
                offY = (Game.playerState[1] >> 4) - 71 - (cameraY >> 4);
                Game.sprites[Game.facing[0] ? 9 : 8].draw(g, 14, offX, offY);
                return;
        }
    }

    // ---- Tile removal / trigger activation ----

    // Takes the tile out of the list and puts it back, in sorted order, two rows further down
    public final void removeTile(Sprite tile)
    {
        // The new order is built in a copy and swapped in only at the end, so if an index runs
        // past the array, as when the tile is last in the list or no later tile qualifies as its
        // slot, the exception is swallowed and the list stays unchanged.
        try
        {
            Sprite[] newTiles = new Sprite[tiles.length];
            boolean skipped = false;
            boolean inserted = false;
            // si reads the old list and i fills the new one; taking the tile out puts si one ahead
            // and putting it back holds si one step, so they realign: [A, B, C, D] with B going
            // before D copies A, replaces B by C, inserts B, then copies D, giving [A, C, B, D].
            int si = 0;

            for (int i = 0; i < tiles.length; i++)
            {
                if (!skipped || inserted)
                {
                    newTiles[i] = tiles[si];
                }
                else if ((tile.anchorY + TILE_H * 2 == tiles[si].posY
                          && tile.posX < tiles[si].posX)
                         || tile.anchorY + TILE_H * 2 < tiles[si].posY)
                {
                    // The slot is before the first later tile that is on the target row (anchorY +
                    // 86) to the tile's right, or on any lower row.
                    newTiles[i] = tile;
                    inserted = true;
                    continue;
                }
                else
                {
                    newTiles[i] = tiles[si];
                }

                // Until the tile is skipped, i equals si, so tiles[i] is the tile just copied.
                if ((!skipped || inserted) && tile.equals(tiles[i]))
                {
                    skipped = true;
                    newTiles[i] = tiles[++si];
                }
                si++;
            }
            tiles = newTiles;
        }
        catch (Exception ex) { }
    }

    public final void activateTilesAt(Sprite tile)
    {
        // Sets every kind 7 or 8 tile with the given tile's anchorY springing with velocity 0, and
        // returns at the first tile with a greater anchorY, which relies on the list being ordered
        // by anchorY.
        for (int i = 0; i < tiles.length; i++)
        {
            if ((tiles[i].kind == 7 || tiles[i].kind == 8) && tiles[i].anchorY == tile.anchorY)
            {
                tiles[i].springing = true;
                tiles[i].velocity = 0;
            }
            if (tiles[i].anchorY > tile.anchorY)
                return;
        }
    }
}
