package game;

/**
 * Holds an animated sprite plus the rectangle and the tile pivots of an AnimatedTileLayer.
 */
public final class Cursor {
    public AnimatedSprite sprite = new AnimatedSprite();
    int pivotX = 0;
    int pivotY = 0;
    boolean enabled = true;
    int x = 0;
    int y = 0;
    int width = 0;
    int height = 0;

    public final void setBank(int bank) {
        sprite.bank = bank;
    }

    public final void resetVariant() {
        sprite.variant = 0;
    }

    /**
     * Starts the animation looped from time 0.
     */
    public final void play(int animation) {
        sprite.start(animation, true, 0);
    }
}
