package game2;

public final class Unit
{

	String name;
	byte type;
	int stats[];
	int chips, staked = 0, inPot = 0;
	byte phase = 0, state;
	int potWon;
	byte acted;
	int winnings;
	byte ranks[] = new byte[2];
	short avatar;
	int tick = 0;
	byte buffer[];
	int bufferSize;
	public byte speed = 2;
	public boolean sittingOut = false;
	public int hp, maxHp;
	public byte mode;
	public int targets[], weights[] = new int[3], steps[], costs[] = new int[3], limits[], bonuses[] = new int[3];
	public int values[] = new int[4], counts[] = new int[4];
	public boolean enabled[] = new boolean[4];
	public byte kinds[] = new byte[4];
	public byte priority, cooldown;
	int cap;

	public Unit(String name)
	{
		setup(name, (byte)3);
		buffer = new byte[50];
		avatar = 0;
		targets = Engine.newIntArray();
		steps = Engine.newIntArray();
		limits = Engine.newIntArray();
	}

	public final void setup(String name, byte type)
	{
		this.name = name;
		this.type = type;

		if (stats == null)
			stats = Engine.newIntArray();

		winnings = 0;
		// Type 3 uses a much larger cap than other types.
		cap = this.type == 3 ? 30000 : 750;
		setRanks((byte)0, (byte)0);
	}

	public final boolean isActive()
	{
		if (state == -3 || state == 2 || isBusted())
			return false;

		return true;
	}

	final void appendByte(byte b)
	{
		if (bufferSize == buffer.length)
		{
			byte grown[];
			// The buffer grows by 10 bytes each time it is full, and the new array is registered
			// with Engine before the copy.
			Engine.setBuffer(grown = new byte[buffer.length + 10]);
			System.arraycopy(buffer, 0, grown, 0, buffer.length);
			buffer = grown;
		}

		buffer[bufferSize] = b;
		bufferSize++;
	}

	public final void accumulate()
	{
		if (state == 9)
			chips += potWon;
	}

	public final void setRanks(byte rank1, byte rank2)
	{
		ranks[0] = rank1;
		ranks[1] = rank2;
	}

	public final boolean hasHighRanks()
	{
		if ((ranks[0] >= 8 && ranks[1] >= 8) || Engine.unlocked)
			return true;

		return false;
	}

	public final void ensureMinimum()
	{
		if (ranks[0] == 0)
			ranks[0] = 1;
		else if (ranks[1] == 0)
			ranks[1] = 1;
	}

	final int consume(int toMatch)
	{
		// At most the remaining chips are consumed, so chips never go below zero here.
		int used = Math.min(toMatch - staked, chips);

		staked += used;
		chips -= used;

		if (chips <= 0)
		{
			// When the chips run out the byte 7 (all in) is logged and state is set to 7.
			Engine.onAllIn();

			appendByte((byte)7);

			state = 7;
		}

		inPot += used;

		return used;
	}

	/**
	 * Never negative, even when the bet to match is more than the chips left.
	 */
	public final int remaining() { return Math.max(chips - (Engine.getCurrentBet() - staked), 0); }

	public final void setType(byte type)
	{
		this.type = type;

		if (this.type == 5 && state == -1)
			state = 11;
	}

	public final int getFirstStat() { return Engine.statAt(stats, 1); }

	public final int getSecondStat() { return Engine.statAt(stats, 2); }

	public final boolean hasChips()
	{
		if (chips > 0)
			return true;

		return false;
	}

	public final boolean isBusted()
	{
		if (chips == -1)
			return true;

		return false;
	}

	public final void addWinnings(int amount)
	{
		// Winnings are clamped at zero, and the listener receives the change actually applied.
		int total = Math.max(winnings + amount, 0);
		Engine.onWinningsChanged(total - winnings);
		winnings = total;
	}

	public final boolean isTypeThree()
	{
		if (type == 3)
			return true;

		return false;
	}

	public final boolean isSpecial()
	{
		if (type == 5 || type == 1)
			return true;
		else
			return false;
	}

	public final byte chooseAction()
	{
		int left = remaining();
		byte action = 6;
		int phase = Engine.currentPhase();

		// Returns -1 when matching the bet leaves no chips, or in phase 1 when another unit is
		// current and this one can act, or when only one unit is left alive.
		if (left == 0 ||
				(phase == 1 && Engine.canAct(this) && Engine.unitAt(Engine.currentIndex()) != this) ||
				(phase == 1 && (Engine.liveCount() - Engine.deadCount()) == 1))
			action = -1;
		else if (left < Engine.lowThreshold())
			action = 7;
		else if (Engine.pendingCount() == 0)
			action = 5;

		return action;
	}

	public final byte chooseAltAction()
	{
		byte action = 4;

		if (remaining() == 0)
			action = 7;
		else if (Engine.ratingOf(this) == 0)
			action = 3;

		return action;
	}
}
