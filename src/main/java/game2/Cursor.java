package game2;

final class Cursor
{

	public Cursor()
	{
		reset();
	}

	public final void reset()
	{
		type = avatar = -1;
		clientId = bankroll = -1;
		name = "<none>";
	}

	public byte type, avatar;
	public int clientId, bankroll;
	public String name;
}
