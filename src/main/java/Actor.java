import javax.microedition.lcdui.Graphics;

/**
 * A pickup (types 1, 2 and 3), a mine (type 10) or an enemy (type 20) of agility training. x is
 * its centre and posY its top, in level pixels. States: 0 active, 5 an enemy about to strike, 6
 * going, 7 gone, 8 an enemy hurt by a blow it survived.
 */
public final class Actor
{
    private Stage   stage;
    private int     x;
    private int     width;

    public  int     posY;
    public  int     height;
    public  int     type;
    public  int     state    = 0;
    public  int     timer    = 0;
    public  int     health   = 0;
    public  boolean launched = false;
    private boolean exploded = false;

    public Actor(Game game, Stage stage, int x, int y, int type)
    {
        this.stage = stage;
        this.x = x;
        this.posY = y;
        this.type = type;
        if (type == 10)
        {
            width = Game.sprites[19].width;
            height = Game.sprites[19].height;
        }
        else if (type == 20)
        {
            width = Game.sprites[12].width;
            height = Game.sprites[12].height;
            // Two blows of damage 1, or one of damage 2, fell an enemy.
            health = 2;
        }
        else
        {
            // A pickup is one 23 px bonus icon.
            width = 23;
            height = 23;
        }
    }

    public final int[] getBounds()
    {
        int[] box = new int[4];
        box[0] = x - (width >> 1);
        box[1] = posY;
        box[2] = box[0] + width;
        box[3] = posY + height;
        return box;
    }

    public final void update()
    {
        timer += stage.frameDelta;
        // A hurt enemy recovers after 300 ms; a going actor is gone after 400 ms.
        if (state == 8 && timer > 300)
        {
            state = 0;
        }
        if (state == 6 && timer > 400)
        {
            state = 7;
        }
        if (state == 5)
        {
            strike();
            state = 0;
            timer = 0;
        }
    }

    // Puts the stage into its hit pose; leaving it costs the player energy.
    private void strike()
    {
        stage.state = 2;
        stage.stateTimer = 0;
    }

    public final void launch()
    {
        launched = true;
        timer = 0;
        strike();
    }

    public final void trigger()
    {
        exploded = true;
        go();
        strike();
    }

    public final void stomp()
    {
        go();
    }

    public final void destroy()
    {
        go();
    }

    private void go()
    {
        state = 6;
        timer = 0;
    }

    public final void paint(Graphics g)
    {
        int sx = x - (width >> 1) - Stage.cameraX;
        int sy = posY - (Stage.cameraY >> 4);

        if (type == 20)
        {
            // Faces the player, with the frames loaded for agility training.
            int frame = 0;
            if (state == 5 || (launched && state == 0 && timer < 300))
                frame = 7;
            else if (state == 8)
                frame = 12;
            else if (state == 6)
                frame = 11;
            Game.sprites[(Game.playerState[0] >> 4) > x ? 12 : 13].draw(g, frame, sx, sy);
        }
        else if (type == 10)
        {
            if (state == 0)
            {
                Game.sprites[19].draw(g, 0, sx, sy);
                return;
            }
            // A smashed mine shows the m sheet, an exploding one the blast, centred on the mine's
            // foot, one frame each 100 ms.
            Sprite2 sheet = Game.sprites[exploded ? 21 : 20];
            sheet.draw(g, timer / 100, x - (sheet.width >> 1) - Stage.cameraX,
                       sy + height - sheet.height);
        }
        else
        {
            Game.drawUiSprite(type == 1 ? 22 : (type == 2 ? 21 : 8 + Game.turtleIndex), sx, sy);
        }
    }
}
