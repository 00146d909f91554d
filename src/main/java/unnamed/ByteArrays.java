package unnamed;

public final class ByteArrays{
/**
 * Copies base and overwrites it, starting at offset 41, with insert.
 */
public static byte[] merge(final byte[] base, final byte[] insert) {
byte[] result = new byte[base.length];
System.arraycopy(base, 0, result, 0, base.length);
System.arraycopy(insert, 0, result, 41, insert.length);
return result;
}
}
