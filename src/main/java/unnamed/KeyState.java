/*
 * Each slot keeps an interval, a remaining time and an active flag. start arms a one-shot timer,
 * startRepeating also sets the interval, and tick subtracts the elapsed time and reports expiry.
 */
package unnamed;

/**
 * Countdown timers in five slots, each optionally repeating.
 */

//5 timers
public final class KeyState {
	private static int[] interval = new int[5];
	private static int[] remaining = new int[5];
	private static boolean[] active = new boolean[5];

	/**
	 * @return whether the first timer is running.
	 */
	public static boolean isActive(){
		return active[0];
	}

	public static void start(int timer, int time){
		interval[timer] = 0;
		remaining[timer] = time;
		active[timer] = true;
	}
	
	public static void startRepeating(int timer, int time){
		start(timer, time);
		interval[timer] = time;
	}

	public static boolean tick(int timer, int elapsed){
		boolean expired = false;
		if(active[timer]){
			remaining[timer] -= elapsed;
			if(remaining[timer] <= 0){
				if(interval[timer]>0){
					// Adding the interval keeps the overshoot: interval 100, remaining 30 and
					// elapsed 50 give -20, then 80.
					remaining[timer] += interval[timer];
				}else{
					active[timer] = false;
				}
				expired = true;
			}
		}
		return expired;
	}

}
