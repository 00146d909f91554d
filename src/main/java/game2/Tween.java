/*
 * Moves a fixed-point value toward a target at a set speed per time unit, holds it there, then
 * hands over to the next link in a chain. advance drives only the first unfinished link, and
 * currentValue reads the chain back in whole units. The static helpers wire tween arrays into
 * overshoot-and-settle or backswing chains, with an optional leading hold.
 */
package game2;

public final class Tween {
    private int current;
    private int start;
    public int target;
    private int speed;
    private int holdTime;
    private int elapsed;
    public Tween next;
    private boolean finished;
    
    public Tween() {
        this.reset();
    }
    
    public final void reset() {
        this.current = 0;
        this.start = 0;
        this.target = 0;
        this.speed = 0;
        this.elapsed = 0;
        this.holdTime = 0;
        this.next = null;
        this.finished = false;
    }
    
    /**
     * A non-positive speed swaps the endpoints and uses its magnitude, so the run goes from target
     * to start.
     */
    public final void configure(final int start, final int target, int speed, final int holdTime) {
        this.finished = false;
        this.holdTime = holdTime;
        this.elapsed = 0;
        if (speed > 0) {
            this.start = start << 10;
            this.target = target << 10;
        }
        else {
            this.start = target << 10;
            this.target = start << 10;
            speed = -speed;
        }
        this.speed = speed;
        this.current = this.start;
    }
    
    public final void configureDuration(final int from, final int to, final int duration) {
        // Speed is the fixed-point distance divided by the duration: 0 to 100 over 200 units gives
        // 102400 / 200 = 512 per unit. Truncation can add a step for other durations.
        this.configure(from, to, (Math.abs(from - to) << 10) / duration, 0);
    }
    
    public final int currentValue() {
        Tween tween;
        // Links at their target are skipped even while holding, so the value comes from the first
        // link still moving or from the last one.
        for (tween = this; tween.next != null && tween.current == tween.target; tween = tween.next) {}
        return tween.current >> 10;
    }
    
    public final boolean isComplete(final boolean waitForHold) {
        Tween tween;
        for (tween = this; tween.finished || (waitForHold && tween.current == tween.target && tween.elapsed >= tween.holdTime); tween = tween.next) {
            if (tween.next == null) {
                return true;
            }
        }
        return false;
    }
    
    public final void finish() {
        this.current = this.target;
        this.elapsed = this.holdTime;
        if (this.next != null) {
            this.next.finish();
        }
        this.finished = true;
    }
    
    public final void advance(final int delta) {
        // finished is set on the first call after the hold has run out, not on the call that
        // reaches the target. A finished link hands the same delta to its successor, and each call
        // moves at most one link. From 0 toward 1024 at speed 512, one-unit steps give 512, then
        // 1024.
        Tween tween = this;
        while (true) {
            if (tween.current == tween.target) {
                tween.elapsed += delta;
                if (tween.elapsed < tween.holdTime) {
                    return;
                }
            }
            final int target = tween.target;
            if (tween.current == target) {
                tween.finished = true;
            }
            if (tween.finished && tween.next != null) {
                tween = tween.next;
            }
            else {
                final int speed = delta * tween.speed;
                if (tween.current < target) {
                    tween.current = ((tween.current + speed > target) ? target : (tween.current + speed));
                }
                else if (tween.current > target) {
                    tween.current = ((tween.current - speed < target) ? target : (tween.current - speed));
                }
                return;
            }
        }
    }
    
    public static void linkThreeSegments(final Tween[] array, final int from, final int to, final int speed, final int holdTime, final int finalHold) {
        int overshoot;
        // Overshoot is a fiftieth of the distance, halved above magnitude 10. From 0 to 1000 it is
        // 10, so the chain goes to 1010, back to 990 at a third of the speed, then to 1000 at a
        // quarter.
        if ((overshoot = (to - from) / 50) > 10 || overshoot < -10) {
            overshoot /= 2;
        }
        final int past = to + overshoot;
        final int back = to - overshoot;
        int first = 0;
        // A nonzero holdTime shifts the chain to start at index 1 and turns index 0 into a
        // stationary link that waits that long, so four entries are needed.
        if (holdTime != 0) {
            first = 1;
        }
        array[first].configure(from, past, speed, 0);
        array[first + 1].configure(past, back, speed / 3, 0);
        array[first + 2].configure(back, to, speed / 4, finalHold);
        array[first].next = array[first + 1];
        array[first + 1].next = array[first + 2];
        array[first + 2].next = null;
        if (holdTime != 0) {
            array[0].configure(array[1].start, array[1].start, 0, 0);
            array[0].holdTime = holdTime;
            array[0].next = array[1];
        }
    }
    
    public static void linkTwoSegments(final Tween[] array, final int from, final int to, final int speed, final int holdTime) {
        int offset;
        // The backswing is a twentieth of the distance, halved above magnitude 10. From 0 to 1000
        // it is 25, so the value dips to -25 at a quarter of the speed before running to 1000.
        if ((offset = (to - from) / 20) > 10 || offset < -10) {
            offset /= 2;
        }
        final int backswing = from - offset;
        int first = 0;
        if (holdTime != 0) {
            first = 1;
        }
        array[first].configure(from, backswing, speed / 4, 0);
        array[first + 1].configure(backswing, to, speed, 0);
        array[first].next = array[first + 1];
        array[first + 1].next = null;
        if (holdTime != 0) {
            array[0].configure(array[1].start, array[1].start, 0, 0);
            array[0].holdTime = holdTime;
            array[0].next = array[1];
        }
    }
}
