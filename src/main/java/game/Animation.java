package game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * One spark of the pool GameEngine keeps for star power: spawn throws it up from a lane's marker
 * with a speed, it falls back and is free again once it leaves the screen.
 */
public final class Animation
{
    private static Random random;
    boolean active;
    boolean visible;
    // Position and velocity in 10-bit fixed point, velocity per millisecond.
    private int x;
    private int y;
    private int speedX;
    private int speedY;

    /**
     * Starts a new round of sparks.
     */
    public static void reset()
    {
        // spawn draws from this, so reset must run before the first spawn.
        random = new Random();
    }

    /**
     * starPower is the star power in percent; a full bar throws the sparks twice as far as an empty
     * one.
     */
    public final void spawn(int x, int y, int starPower)
    {
        int power = 100 + starPower;
        this.x = x << 10;
        this.y = y << 10;
        // The remainder keeps the sign, so the sideways speed lies between -99 and 99 and the
        // upward speed between 200 and 455, both scaled by power.
        this.speedX = (random.nextInt() % 100) * power / 100;
        this.speedY = -((random.nextInt() & 0xff) + 200) * power / 100;
        this.active = true;
        this.visible = true;
    }

    public final void update(int elapsed)
    {
        this.x += this.speedX * elapsed;
        this.y += this.speedY * elapsed;
        // Gravity adds 2/1024 pixel per millisecond to the fall speed each millisecond.
        this.speedY += 2 * elapsed;
        // Only the bottom and the two sides end a spark; one that flies above the top stays active
        // until it falls back.
        if(this.y >> 10 > GameEngine.screenHeight || this.x < 0 || this.x >> 10 > GameEngine.screenWidth)
        {
            this.active = false;
            this.visible = false;
        }
    }

    public final void draw(Graphics g)
    {
        g.setColor(0xFFFFA0);
        g.fillRect((this.x >> 10) - 1, (this.y >> 10) - 1, 3, 3);
    }
}
