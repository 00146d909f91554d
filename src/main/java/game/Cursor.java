package game;

/**
 * Holds an animated sprite state plus counters and bounds for a selection cursor.
 */
public final class Cursor {
    public Sprite2 state = new Sprite2();
    int count = 0;
    int index = 0;
    boolean enabled = true;
    int minValue = 0;
    int maxValue = 0;
    int step = 0;
    int limit = 0;

    public final void setLevel(int level) {
        state.level = level;
    }

    public final void resetTimer() {
        state.timer = 0;
    }

    /**
     * Starts the animation looped from time 0.
     */
    public final void play(int animation) {
        state.start(animation, true, 0);
    }
}
