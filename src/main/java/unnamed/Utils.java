package unnamed;

import java.util.Random;

public final class Utils{
	
	static{
		new Random(System.currentTimeMillis());
	}
	
	/**
	 * Searches a sorted array; a negative high searches the whole array.
	 * @return index of target, or -1.
	 */
public static int binarySearch(final int[] values, final int target, int high) {

	      if(high < 0) {
	         high = values.length - 1;
	      }

	      int low = 0;

	      while(low <= high) {
	         int mid;
	         int value;
	         // Shift binds below addition, so mid is (low+high)/2: low 0, high 9 gives 4.
	         if((value = values[mid = low + high >> 1]) == target) {
	            return mid;
	         }

	         if(target < value) {
	        	 high = mid - 1;
	         } else if(target > value) {
	        	 low = mid + 1;
	         }
	      }

	      return -1;
	   }
	
	  /**
	   * @param time - duration of sleep in milliseconds.
	   */
	   public static void sleep(long time) {
	      // An interrupt ends the sleep early and stays set on the thread for the caller to see.
	      try {
	    	  Thread.sleep(time);
	      } catch (InterruptedException e) {
	    	  Thread.currentThread().interrupt();
	      }
	   }
		
}
