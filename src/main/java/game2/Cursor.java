package game2;

final class Cursor
{

	public Cursor()
	{
		reset();
	}

	public final void reset()
	{
		typeA = typeB = -1;
		offsetX = offsetY = -1;
		caption = "<none>";
	}

	public byte typeA, typeB;
	public int offsetX, offsetY;
	public String caption;
}
