/*
 * Returns 2 to the power n by doubling 1 n times; n <= 0 gives 1.
 */
package unnamed;

public final class Bits{
public static int powerOfTwo(int n){
	 int result = 1;
	 for (int i = 0; i < n; i++){
		 result = result << 1;
	 }
	 return result;
}
}
