/*
 * Holds an owned Layout plus integer size and coordinate fields. The constructor zeroes every
 * integer and starts with resetClip set.
 */
package game2;

public final class Controller {
    Layout animator;
    int width;
    int height;
    int fracX;
    int fracY;
    boolean resetClip;
    int x;
    int y;
    
    public Controller() {
        this.fracX = 0;
        this.fracY = 0;
        this.width = 0;
        this.height = 0;
        this.resetClip = true;
        this.x = 0;
        this.y = 0;
        this.animator = new Layout((byte) 0);
    }
}
