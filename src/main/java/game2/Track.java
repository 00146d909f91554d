package game2;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

class Track // Base class for keyframed animation tracks
{
	protected static int segStart;
	protected static int segEnd;
	protected Timeline owner;

	public Track(Timeline owner, DataInputStream d) throws IOException
	{
		this.owner = owner;
		d.readByte(); // skipped
	}

	public void update(int time)
	{}

	public void render(Graphics g)
	{}

	public int getSegmentCount() { return 0; }

	public int valueAt(int index) { return 0; }

	// Finds the keyframes around time; segStart stays -1 before the first key, both are the last key past the end
	protected static void findSegment(int time, int keyTimes[])
	{
		Track.segStart = -1;
		Track.segEnd = -1;

		for (int i = 0; i < keyTimes.length; i++)
		{
			if (keyTimes[i] > time)
			{
				if (i > 0)
					Track.segStart = i - 1;

				Track.segEnd = i;

				return;
			}
		}

		Track.segStart = Track.segEnd = keyTimes.length - 1;

	}

	protected static int interpolate(int time, int keyStart, int keyEnd)
	{
		// Clamp [keyStart, keyEnd]

		if (time < keyStart)
			time = keyStart;
		else if (time > keyEnd)
			time = keyEnd;

		int curveTime = Engine.curveValue(time);
		int curveStart = Engine.curveValue(keyStart);
		int curveRange = Engine.curveValue(keyEnd) - curveStart;

		// Equal curve values, such as a segment with start equal to end, yield 0 instead of
		// dividing by zero.
		if (curveRange == 0)
			return 0;

		return Engine.fixedRatio(curveTime - curveStart, curveRange);
	}
}
