/*
 * Reads a short count and that many ints after the Track header, and returns them by index through
 * valueAt.
 */
package game2;

import java.io.DataInputStream;
import java.io.IOException;

public final class IntTable extends Track
{
   private int[] values;

   public IntTable(Timeline owner, DataInputStream in) throws IOException
   {
      super(owner, in);
      final int length = in.readShort();
      values = new int[length];
      for (int i = 0; i < length; i++) values[i] = in.readInt();
   }

   public final int getSegmentCount()
   {
      return values.length + 1;
   }

   public final int valueAt(final int index)
   {
      // Any index outside the table, such as the one past the last value, yields the owner's total
      // length as the closing boundary.
      if (index < 0 || index >= values.length) return owner.totalLength;
      return values[index];
   }
}
