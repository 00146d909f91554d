package game;

/**
 * Clamps a value into a range and gives its place there as a 10-bit fraction, the form
 * GameEngine.lerpInt takes: with the range 0 to 2000, 1000 gives 512.
 */
public final class MathUtil
{
    public static int clampedFraction(int value, int min, int max)
    {
        // Clamping keeps value - min between 0 and max - min, so the fraction stays between 0 and
        // 1024.
        if(value < min)
        {
            value = min;
        }
        else if(value > max)
        {
            value = max;
        }
        return GameEngine.divideFixed10(value - min, max - min);
    }
}
