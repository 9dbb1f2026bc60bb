/*
 * A platform in the combat scene: the constructor picks height, motion flags and a tile variant
 * from the type, and update advances sway, slide and drop motion each frame by dt. Types 5 and 6
 * swing back and forth around anchorX, while airborne types 7 and 8 drift steadily left. When the
 * platform is combatScreen.playerPlatform, each sway change is applied to Game.fightState[0]. drop
 * and startSlide only set state that update then plays out, calling back into combatScreen on
 * landing or on becoming airborne.
 */
import javax.microedition.lcdui.Graphics;

public final class Platform
{

	// Type
	public int type;

	// Coordinates
	public int x;
	public int y;
	public int baseY;
	private int phase;
	public int anchorX;

	// Flags
	public boolean alive;
	public boolean airborne;
	public boolean dropping;
	public boolean falling;
	public boolean sliding;
	public boolean landed;

	// Sizes
	public int width;
	public int height;

	// Speed and effects
	public int speed;
	public int slideTime;
	public int slideLength;
	public int swayPos;

	// Tile variant, never the same twice in a row
	private int variant;
	private static int lastVariant;

	// References
	private Game game;


	public Platform(int x, int y, int type, Game game)
	{
		this.alive = false;
		this.width = 43;
		this.airborne = false;
		this.variant = 0;
		this.swayPos = 0;
		this.speed = 0;
		this.slideTime = 0;
		this.slideLength = 0;
		this.sliding = false;
		this.falling = false;
		this.dropping = false;
		this.landed = false;
		this.phase = 0;
		this.x = x;
		this.y = y;
		this.type = type;
		this.game = game;
		this.baseY = y;

		switch (type)
		{
		case 3:
		case 4:
			this.baseY = y;
			this.falling = true;
			break;

		case 5:
		case 6:
			this.airborne = true;
			this.anchorX = x;
			this.phase = 2;
			break;

		case 7:
		case 8:
			this.baseY = y;
			this.anchorX = x;
			this.phase = 1;
			break;
		}

		// variant starts at 0, so this runs at least once and repeats until the pick is nonzero
		// and differs from the static lastVariant, so consecutive platforms never share a variant.
		while (this.variant == lastVariant || this.variant == 0)
			this.variant = LibGame.randomInt(3) + 1;
		lastVariant = this.variant;

		// Odd types are tall (128) and even types short (96); draw and getBounds both branch on
		// this split.
		this.height = (type == 1 || type == 3 || type == 5 || type == 7) ? 128 : 96;
	}

	public void update(int dt)
	{
		if (this.airborne)
		{
			if (this.type == 8 || this.type == 7)
			{
				this.speed = this.speed + dt;
				int prevSway = this.swayPos;
				// x moves one pixel per 16 swayPos, so speed 64 gives swayPos 32 and x = anchorX -
				// 2.
				this.swayPos = this.speed >> 1;
				this.x = this.anchorX - (this.swayPos >> 4);

				if (this == this.game.combatScreen.playerPlatform)
					Game.fightState[0] -= (this.swayPos - prevSway);
			}
			else
			{
				if (this.phase == 2)
					this.speed = this.speed + dt;
				else
					this.speed = this.speed - dt;

				int prevSway = this.swayPos;
				this.swayPos = this.speed >> 1;
				// At speed 0, x sits 32 left of anchorX. Phase 2 climbs until x passes anchorX +
				// 32 (speed above 2048), then phase 1 descends. Resetting speed at the left turn
				// snaps x back to anchorX - 32.
				this.x = this.anchorX + ((this.swayPos >> 4) - 32);

				if (this.phase == 2 && this.x > this.anchorX + 32)
					this.phase = 1;
				if (this.phase == 1 && this.x < this.anchorX - 32)
				{
					this.phase = 2;
					this.speed = 0;
				}

				if (this == this.game.combatScreen.playerPlatform)
					Game.fightState[0] += (this.swayPos - prevSway);
			}
		}

		// Handle sliding
		if (this.sliding)
		{
			this.slideTime = this.slideTime + dt;
			int half = this.slideLength >> 1;
			int v;

			// With slideLength 320, the offset grows by time/16 until t = 160, then shrinks by
			// (320 - t)/32. At t = 200 the offset is 3.
			if (this.slideTime < half)
				v = this.slideTime >> 4;
			else
				v = (this.slideLength - this.slideTime) >> 5;

			this.y = this.baseY + v;

			if (this.slideTime > this.slideLength)
			{
				this.sliding = false;
				this.y = this.baseY;
			}
		}

		// Handle dropping
		if (this.dropping)
		{
			this.speed = this.speed + dt;
			int v = this.speed >> 2;
			this.y = this.baseY + v;

			// The landed flag makes the callback fire once, at 43 pixels of fall.
			if (this.y >= this.baseY + 43 && !this.landed)
			{
				this.game.combatScreen.onPlatformLanded(this);
				this.landed = true;
			}
			if (this.y >= this.baseY + 86)
			{
				this.y = this.baseY + 86;
				this.dropping = false;
				// Rebasing keeps later slides relative to the new resting height.
				this.baseY = this.y;
			}
		}
	}

	public void draw(Graphics g)
	{
		int dx = this.x - CombatScreen.cameraX;
		// cameraY is kept in sixteenths of a pixel and cameraX in whole pixels.
		int dy = this.y - (CombatScreen.cameraY >> 4);
		int ts = Game.sprites[22].frameWidth;
		int tileType = 0;

		switch (this.variant)
		{
		case 1:
			tileType = 23;
			break;
		case 2:
			tileType = 22;
			break;
		case 3:
			tileType = 24;
			break;
		}

		// Tall platforms draw frames 0 to 3 in a row. Short ones draw three tiles, using frame 4
		// as the end.
		if (this.height == 128)
		{
			Game.sprites[tileType].drawFrame(g, 0, dx, dy);
			Game.sprites[tileType].drawFrame(g, 1, dx + ts, dy);
			Game.sprites[tileType].drawFrame(g, 2, dx + ts * 2, dy);
			Game.sprites[tileType].drawFrame(g, 3, dx + ts * 3, dy);

			if (this.variant == 2)
			{
				Game.sprites[25].drawFrame(g, 0, dx, dy);
				Game.sprites[25].drawFrame(g, 1, dx, dy);
				Game.sprites[25].drawFrame(g, 2, dx, dy);
			}
		}
		else if (this.height == 96)
		{
			Game.sprites[tileType].drawFrame(g, 0, dx, dy);
			Game.sprites[tileType].drawFrame(g, 1, dx + ts, dy);
			Game.sprites[tileType].drawFrame(g, 4, dx + ts * 2, dy);
		}
	}

	public void drop()
	{
		this.speed = 0;
		this.dropping = true;
		this.falling = false;
	}

	public void startSlide(int len)
	{
		this.slideLength = len;
		this.sliding = true;
		// Only types 5 to 8 get phase 1 or 2. Types 7 and 8 begin swaying only once a slide makes
		// them airborne, starting from speed 0.
		if (this.phase == 2 || this.phase == 1)
		{
			if (!this.airborne)
			{
				this.airborne = true;
				this.speed = 0;
				this.game.combatScreen.onPlatformAirborne(this);
			}
		}
	}

	public int[] getBounds()
	{
		int[] bb = new int[4];
		// width 43 gives the vertical span: the top is y + 10 and the bottom is y + 33.
		if (this.type == 1 || this.type == 3 || this.type == 5 || this.type == 7)
		{
			bb[0] = this.x + 12;
			bb[1] = this.y + this.width / 4;
			bb[2] = this.x + 116;
			bb[3] = this.y + (this.width - this.width / 4);
		}
		else
		{
			bb[0] = this.x + 12;
			bb[1] = this.y + this.width / 4;
			bb[2] = this.x + 84;
			bb[3] = this.y + (this.width - this.width / 4);
		}
		return bb;
	}
}
