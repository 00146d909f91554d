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

	public static void start(int key, int time){
		interval[key] = 0;
		remaining[key] = time;
		active[key] = true;
	}
	
	public static void startRepeating(int key, int time){
		start(key, time);
		interval[key] = time;
	}

	public static boolean tick(int key, int time){
		boolean expired = false;
		if(active[key]){
			remaining[key] -= time;
			// Overshoot carries over: interval 100 with remaining 30 and a tick of 50 leaves 80.
			if(remaining[key] <= 0){
				if(interval[key]>0){
					remaining[key] += interval[key];
				}else{
					active[key] = false;
				}
				expired = true;
			}
		}
		return expired;
	}

}
