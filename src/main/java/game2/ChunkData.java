/*
 * Plain holder for a named chunk's type, flags, count, mode, ids, bytes and frames.
 */
package game2;

final class ChunkData
{

	public String name;
	public byte type, flags;
	public int count;
	public byte mode;
	public int ids[];
	public byte bytes[];
	public CellData frames[];
}
