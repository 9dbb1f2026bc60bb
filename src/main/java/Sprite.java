import javax.microedition.lcdui.Graphics;

/**
 * Platform sprite: horizontal motion, bobbing, falling and drawing.
 */
public final class Sprite {
	/** Sprite type. */
	public int kind;

	/** Anchor coordinates. */
	public int anchorX;
	public int anchorY;

	/** Motion/state flags. */
	public boolean dead = false;
	public boolean springing = false;

	/** Sprite size. */
	public int width;
	public int height;

	/** Physics data. */
	public int elapsed;
	public int duration;
	public int swing;
	public int velocity;

	/** Sprite's position. */
	public int posX;
	public int posY;

	/** Reference to parent scene. */
	private Game game;

	private static int lastVariant = 0;

	private int variant = 0;

	/**
	 * Kinds 3 and 4 start idle, and kinds 5 and 6 start moving at once. Kinds 7 and 8 only get a
	 * direction; they begin moving on startBounce. Odd kinds are 128 high, the others 96.
	 */
	public Sprite(int x, int y, int spriteKind, Game owner) {
		width = 43;
		posX = x;
		posY = y;
		kind = spriteKind;
		bobbing = false;
		falling = false;
		springing = false;
		idle = false;
		game = owner;

		anchorY = y;

		// Set up the motion.
		switch (kind) {
		case 3:
		case 4:
			anchorY = y;
			idle = true;
			break;
		case 5:
		case 6:
			springing = true;
			anchorX = x;
			direction = RIGHT;
			break;
		case 7:
		case 8:
			anchorY = y;
			anchorX = x;
			direction = LEFT;
			break;
		}

		// Pick a variant different from the previous sprite's.
		while (variant == lastVariant || variant == 0) {
			variant = LibGame.randomInt(3) + 1;
		}

		lastVariant = variant;

		if (kind == 1 || kind == 3 || kind == 5 || kind == 7)
		{
			height = 96 + 32;
		} else {
			height = 96;
		}
	}

	/**
	 * Updates a tile during its active state.
	 *
	 * @param delta Change being added to tile animation (positive time ticks)
	 */
	public final void advance(int delta) {
		int dx;

		if (springing == true) {
			if (kind == 8 || kind == 7) {
				velocity += delta;

				// Kinds 7 and 8 drift left by velocity/32 px from anchorX. The player standing on
				// the sprite is shifted by the same dx.
				dx = swing;
				swing = velocity >> 1;
				posX = anchorX - (swing >> 4);

				dx = swing - dx;

				if (this == game.stage.standingTile) {
					Game.playerState[0] -= dx;
				}
			} else {
				if (direction == RIGHT) {
					velocity = velocity + delta;
				} else {
					velocity = velocity - delta;
				}

				dx = swing;

				swing = velocity >> 1;

				// Other kinds start at anchorX-32 and swing right past anchorX+32. They then turn
				// back until below anchorX-32, where velocity resets.
				posX = anchorX + ((swing >> 4) - 32);

				if (direction == RIGHT && posX > (anchorX + 32)) {
					direction = LEFT;
				}

				if (direction == LEFT && posX < (anchorX - 32)) {
					direction = RIGHT;
					velocity = 0;
				}

				dx = swing - dx;
				if (this == game.stage.standingTile) {
					Game.playerState[0] += dx;
				}
			}
		}

		// Bobbing.
		if (bobbing == true) {
			elapsed += delta;

			// Descends elapsed/16 px in the first half, then rises on (duration-elapsed)/32,
			// ending exactly at anchorY.
			if (elapsed < (duration >> 1)) {
				posY = anchorY + (elapsed >> 4);
			} else {
				posY = anchorY + ((duration - elapsed) >> 5);
			}

			if (elapsed > duration) {
				bobbing = false;
				posY = anchorY;
			}
		}

		// Falling.
		if (falling == true) {
			velocity += delta;
			// landed is reported once, 43 px down. The fall stops at 86 px, and anchorY is rebased
			// there.
			posY = anchorY + (velocity >> 2);

			if (posY >= (anchorY + 43) && landedReported == false) {
				game.stage.removeTile(this);
				landedReported = true;
			}
			if (posY >= (anchorY + 86)) {
				posY = anchorY + 86;
				falling = false;
				anchorY = posY;
			}
		}
	}

	public final void paint(Graphics g){
		
		// Stage.cameraY is in 1/16 px units and Stage.cameraX in pixels. The horizontal step
		// between parts is read from Game.sprites[22].
		int targetY = posY - (Stage.cameraY >> 4);
		int targetX = posX - Stage.cameraX;
		int spriteIndex = 0;
		int spriteWidth = Game.sprites[22].width;
		switch (variant) {
		case 1:
			spriteIndex = 23;
			break;
		case 2:
			spriteIndex = 22;
			break;
		case 3:
			spriteIndex = 24;
			break;
		default:
			spriteIndex = 0;
		}
		if(height == 128){
			
			Game.sprites[spriteIndex].draw(g, 0, targetX, targetY);
			Game.sprites[spriteIndex].draw(g, 1, targetX+spriteWidth , targetY );
			Game.sprites[spriteIndex].draw(g, 2, targetX + spriteWidth*2, targetY);
			Game.sprites[spriteIndex].draw(g, 3, targetX + spriteWidth*3, targetY);
			if(variant !=2) return;
			spriteIndex=25;
			Game.sprites[spriteIndex].draw(g, 0,targetX,targetY);
			Game.sprites[spriteIndex].draw(g, 1, targetX,targetY);
			Game.sprites[spriteIndex].draw(g, 2,targetX,targetY);
		}
		else
		if(height == 96){
			Game.sprites[spriteIndex].draw(g, 0, targetX, targetY);
			Game.sprites[spriteIndex].draw(g, 1, targetX+spriteWidth , targetY );
			Game.sprites[spriteIndex].draw(g, 4, targetX + spriteWidth*2, targetY);
		}
	}

	/** Physical behavior flags. */
	public boolean idle;
	public boolean falling;
	private int direction;
	public boolean landedReported = false;
	public boolean bobbing;

	/** Tile directions. */
	private static final int LEFT = 1;
	private static final int RIGHT = 2;

	/** Starts falling. */
	public final void startFalling() {
		velocity = 0;
		falling = true;
		idle = false;
	}

	/**
	 * Starts bobbing; a moving tile also starts its horizontal motion.
	 */
	public final void startBounce(int length) {
		duration = length;
		bobbing = true;

		// Only sprites with a direction (kinds 5-8) start horizontal motion, and
		// game.stage.activateTilesAt(this) is called only the first time.
		if (direction == LEFT || direction == RIGHT) {
			if (springing == false) {
				springing = true;
				velocity = 0;
				game.stage.activateTilesAt(this);
			}
		}
		
	}

	/**
	 * Gets collision data.
	 *
	 * @return Array containing collision tracking points
	 */
	public final int[] getBounds() {
		int[] bds = new int[4];

		// The result is {left, top, right, bottom}. With width 43, top is posY+10 and bottom
		// posY+33, and right is 116 for odd kinds, else 84.
		if (kind == 1 || kind == 3 || kind == 5 || kind == 7) {
			bds[0] = posX + 8 + 4;
			bds[1] = posY + width / 4;
			bds[2] = posX + 116;
			bds[3] = posY + (width - width / 4);
		} else {
			bds[0] = posX + 8 + 4;
			bds[1] = posY + width / 4;
			bds[2] = posX + 84;
			bds[3] = posY + (width - width / 4);
		}
		return bds;
	}

}
