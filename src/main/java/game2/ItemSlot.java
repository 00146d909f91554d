package game2;

public final class ItemSlot
{

	public int index;
	public int offset;
	public int length;
	public String label;

	public ItemSlot()
	{
		index = -1;
		offset = -1;
		length = -1;
		label = "<none>";
	}
}
