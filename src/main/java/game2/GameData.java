/*
 * Loads fixed-size game tables from one resource stream into static arrays and answers lookups on
 * them by index. load must run before any getter, since the static block only sizes the arrays and
 * leaves every element null. Records are read strictly in stream order: players, labels,
 * formations, bonuses, units with their frames, items, then cues. Player choice keeps state across
 * calls: findAvailablePlayer sets each chosen player's taken flag, and buildLineup and pickPlayers
 * rely on it to avoid repeats. Only releasePlayers clears that flag, so it must be called before
 * drawing a fresh set.
 */
package game2;

import java.io.DataInputStream;
import java.io.IOException;

public final class GameData {
	private static ConfigEntry[] players;
	private static Info[] labels;
	private static Matrix[] formations;
	private static Counter[] bonuses;
	private static ChunkData[] units;
	private static Slot[] items;
	private static Defaults[] cues;
	public static int lastIndex;
	public static int phase;
	public static int timer;
	public static int totalBonus;

	/**
	 * Any phase change, even to the current phase, restarts timer at zero.
	 */
	public static void setPhase(int phase) {
		GameData.phase = phase;
		timer = 0;
	}

	static {
		// These sizes must match the loop counts in load, which fills exactly 30, 5, 4, 2, 18, 15
		// and 5 entries.
		players = new ConfigEntry[30];
		labels = new Info[5];
		formations = new Matrix[4];
		bonuses = new Counter[2];
		units = new ChunkData[18];
		items = new Slot[15];
		cues = new Defaults[5];
	}

	/**
	 * Each string is stored as an int offset that is added to a fixed base before
	 * Engine.readString resolves it. Skipped bytes and strings that are not kept are still read,
	 * because every read advances the stream and dropping one would shift every later record.
	 */
	public static void load() throws IOException {
		DataInputStream stream = Engine.openStream(50332344);

		int i;
		int j;
		for (i = 0; i < 30; ++i) {
			GameData.players[i] = new ConfigEntry();
			GameData.players[i].label = Engine.readString(570360297 + stream.readInt());
			GameData.players[i].code = stream.readShort();
			GameData.players[i].level = stream.readByte();
			GameData.players[i].visible = stream.readBoolean();
			GameData.players[i].locked = stream.readBoolean();
		}

		for (i = 0; i < 5; ++i) {
			GameData.labels[i] = new Info();
			GameData.labels[i].title = Engine.readString(570360297 + stream.readInt());
			GameData.labels[i].subtitle = Engine.readString(570360297 + stream.readInt());
			GameData.labels[i].caption = Engine.readString(570360297 + stream.readInt());
			GameData.labels[i].kindCode = stream.readByte();
			GameData.labels[i].flagCode = stream.readByte();
		}

		for (i = 0; i < 4; ++i) {
			GameData.formations[i] = new Matrix();
			GameData.formations[i].total = stream.readInt();
			// The point count is a signed byte, so a formation holds at most 127 points, each
			// three ints wide.
			byte pointCount = stream.readByte();
			GameData.formations[i].tileMatrix = new int[pointCount][];

			for (j = 0; j < pointCount; ++j) {
				GameData.formations[i].tileMatrix[j] = new int[3];
				GameData.formations[i].tileMatrix[j][0] = stream.readInt();
				GameData.formations[i].tileMatrix[j][1] = stream.readInt();
				GameData.formations[i].tileMatrix[j][2] = stream.readInt();
			}
		}

		for (i = 0; i < 2; ++i) {
			GameData.bonuses[i] = new Counter();
			// two strings per bonus are read but not kept
			Engine.readString(570360297 + stream.readInt());
			Engine.readString(570360297 + stream.readInt());
			GameData.bonuses[i].count = stream.readInt();
			// totalBonus is only added to and never reset here, so it holds the sum over every
			// call of load.
			GameData.totalBonus += GameData.bonuses[i].count;
		}

		for (i = 0; i < 18; ++i) {
			GameData.units[i] = new ChunkData();
			GameData.units[i].name = Engine.readString(570360297 + stream.readInt());
			Engine.readString(570360297 + stream.readInt());
			GameData.units[i].type = stream.readByte();
			GameData.units[i].flags = stream.readByte();
			stream.readByte();
			GameData.units[i].count = stream.readInt();
			stream.readByte();
			GameData.units[i].mode = stream.readByte();
			byte n = stream.readByte();
			// ids holds the per-index costs that getUnitCost reads; an index past its end counts
			// as cost 0.
			GameData.units[i].ids = new int[n];

			byte k;
			for (k = 0; k < n; ++k) {
				GameData.units[i].ids[k] = stream.readInt();
			}

			// k is reused as the tag count; when it is zero or negative, bytes stays null, which
			// getUnitTag and hasUnitTag both check for.
			if ((k = stream.readByte()) > 0) {
				GameData.units[i].bytes = new byte[k];

				for (j = 0; j < k; ++j) {
					GameData.units[i].bytes[j] = stream.readByte();
				}
			}

			ChunkData unit;
			// The flags byte doubles as the unit's frame count, and getFrameCount returns this same
			// field.
			byte frameCount = (unit = GameData.units[i]).flags;
			unit.frames = new CellData[frameCount];

			for (n = 0; n < frameCount; ++n) {
				GameData.units[i].frames[n] = new CellData();
				GameData.units[i].frames[n].redRows = stream.readByte();
				GameData.units[i].frames[n].greenCols = stream.readByte();
				GameData.units[i].frames[n].layer = stream.readByte();
				// Each frame always has three per-level counts, which buildLineup uses to draw
				// that many players of levels 0, 1 and 2.
				GameData.units[i].frames[n].levelCounts = new byte[3];

				for (k = 0; k < 3; ++k) {
					GameData.units[i].frames[n].levelCounts[k] = stream.readByte();
				}

				byte fixedCount = stream.readByte();
				// fixedPlayers lists player indices that buildLineup places before any random
				// draw.
				GameData.units[i].frames[n].fixedPlayers = new byte[fixedCount];

				for (j = 0; j < fixedCount; ++j) {
					GameData.units[i].frames[n].fixedPlayers[j] = stream.readByte();
				}
			}
		}

		for (i = 0; i < 15; ++i) {
			GameData.items[i] = new Slot();
			GameData.items[i].label = Engine.readString(570360297 + stream.readInt());
			GameData.items[i].index = stream.readInt();
			GameData.items[i].originX = stream.readInt();
			GameData.items[i].originY = stream.readInt();
			GameData.items[i].extent = stream.readInt();
			stream.readByte();
		}

		for (i = 0; i < 5; ++i) {
			GameData.cues[i] = new Defaults();
			// Cue objects carry no loaded data, but each still consumes one byte of the stream.
			stream.readByte();
		}

	}

	public static String getName(int index, int kind) {
		// Kind 2 selects the item table and every other kind the unit table, so index must be
		// valid for the table chosen.
		return kind == 2 ? items[index].label : units[index].name;
	}

	public static int getValue(int index, int kind) {
		return kind == 2 ? items[index].extent : units[index].count;
	}

	public static byte getFrameCount(int unit) {
		return units[unit].flags;
	}

	public static int getPartX(int unit, int frame) {
		return units[unit].frames[frame].redRows;
	}

	public static int getPartY(int unit, int frame) {
		return units[unit].frames[frame].greenCols;
	}

	public static int getPointX(int formation, int point) {
		return formations[formation].tileMatrix[point][0];
	}

	public static int getPointY(int formation, int point) {
		return formations[formation].tileMatrix[point][1];
	}

	public static int getPointZ(int formation, int point) {
		return formations[formation].tileMatrix[point][2];
	}

	public static int getItemSpeed(int index) {
		return items[index].originY;
	}

	public static int getItemPrice(int index) {
		return items[index].index;
	}

	public static int getItemRange(int index) {
		return items[index].originX;
	}

	public static int getFormationSpacing(int formation) {
		return formations[formation].total;
	}

	/**
	 * The frame's redRows value is used as a formation index, so it must stay below 4.
	 */
	public static int getPartFormationSpacing(int unit, int frame) {
		return formations[units[unit].frames[frame].redRows].total;
	}

	public static int getPartFlag(int unit, int frame) {
		return units[unit].frames[frame].layer;
	}

	public static int getPointCount(int formation) {
		return formations[formation].tileMatrix.length;
	}

	/**
	 * With useRate the unit is ignored and only the global rate counts; otherwise kind indexes the
	 * unit's cost and tag tables. Example: a unit with two ids and no tags, asked for kind 3, gets
	 * cost 0 and tag -1, so it cannot advance.
	 */
	public static boolean canAdvance(int unit, int kind, int divisor, boolean useRate) {
		if (useRate) {
			if (getRate(kind, divisor) > 0) {
				return true;
			}
		} else if (getUnitCost(unit, kind) > 0 || getUnitTag(unit, kind) >= 0) {
			return true;
		}

		return false;
	}

	public static boolean isBasicUnit(int unit) {
		return unit < 2;
	}

	/**
	 * Only the upper bound is checked: an index at or past the end yields 0, while a negative
	 * index still reaches the array access.
	 */
	public static int getUnitCost(int unit, int index) {
		int cost = 0;
		if (index < units[unit].ids.length) {
			cost = units[unit].ids[index];
		}

		return cost;
	}

	public static int getUnitTier(int unit) {
		return units[unit].type;
	}

	public static int getUnitTag(int unit, int index) {
		byte tag = -1;
		if (units[unit].bytes != null && index < units[unit].bytes.length) {
			tag = units[unit].bytes[index];
		}

		return tag;
	}

	/**
	 * Kinds other than 0 and 1 give 0. Division truncates, so a score of 250 with divisor 100
	 * gives 2, and a divisor of 0 throws ArithmeticException.
	 */
	public static int getRate(int kind, int divisor) {
		int score = 0;
		if (kind == 0) {
			score = Engine.score;
		} else if (kind == 1) {
			score = Engine.allIns;
		}

		return score /= divisor;
	}

	public static byte getUnitGroup(int unit) {
		return units[unit].mode;
	}

	public static String getLabelTitle(int label) {
		return labels[label].title;
	}

	public static String getLabelBody(int label) {
		return labels[label].subtitle;
	}

	public static String getLabelHint(int label) {
		return labels[label].caption;
	}

	public static int getLabelIndex(int label, int kind) {
		return kind == 2 ? labels[label].flagCode : labels[label].kindCode;
	}

	/**
	 * Sums the counts of every label before the given one, which gives the first unit index of
	 * that label's group. Example: kindCodes 3, 4, 2 make sumLabelCounts(2, 1) return 7.
	 */
	public static int sumLabelCounts(int label, int kind) {
		int sum = 0;

		for (int i = 0; i < label; ++i) {
			if (kind == 2) {
				sum += labels[i].flagCode;
			} else {
				sum += labels[i].kindCode;
			}
		}

		return sum;
	}

	/**
	 * The unit argument is used as a label index: with kindCodes 3, 4, 2, label 2 scans units 7
	 * and 8 and returns true if any of their tag bytes equals tag.
	 */
	public static boolean hasUnitTag(int unit, int tag) {
		int first = sumLabelCounts(unit, 1);
		int end = first + getLabelIndex(unit, 1);

		for (int u = first; u < end; ++u) {
			for (byte t = 0; units[u].bytes != null && t < units[u].bytes.length; ++t) {
				if (units[u].bytes[t] == tag) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Each entry is a random untaken, unlocked player of any level, or -1 once none remain; every
	 * player returned is marked taken.
	 */
	public static int[] pickPlayers() {
		int[] picked = new int[5];

		for (int i = 0; i < 5; ++i) {
			picked[i] = findAvailablePlayer(-1);
		}

		return picked;
	}

	public static int[] buildLineup(int unit, int frame) {
		// Frame 0 gives five slots and any other frame four. The fixed players plus the three
		// level counts must not exceed that, or the fill loop writes past the end.
		int[] lineup = new int[6 - (frame == 0 ? 1 : 2)];
		byte[] mask = units[unit].frames[frame].fixedPlayers;
		byte[] perLevel = units[unit].frames[frame].levelCounts;
		int filled = 0;
		if (mask != null) {
			for (filled = 0; filled < mask.length; ++filled) {
				lineup[filled] = mask[filled];
				// Fixed players are marked taken so the random draws below cannot pick them again.
				players[mask[filled]].taken = true;
			}
		}

		// fill the remaining slots with free players of each personality level
		for (int level = 0; level < perLevel.length; ++level) {
			for (int n = 0; n < perLevel[level]; ++n) {
				lineup[filled++] = findAvailablePlayer(level);
			}
		}

		// Shuffling runs after all slots are filled, so fixed players do not stay at the front;
		// slots that found no player hold -1.
		Engine.shuffle(lineup);
		return lineup;
	}

	/**
	 * Starts at a random index and walks forward with wrap-around until it comes back to the
	 * start, so every player is tried once. Example with 30 players starting at 28: it tries 28
	 * and 29, resets 30 to 0, continues through 27, then stops when the counter reaches 28 again.
	 * Level -1 accepts any level.
	 */
	private static byte findAvailablePlayer(int level) {
		if (players != null && players.length != 0) {
			byte first;
			byte cur = first = (byte)Engine.randomInt(0, players.length - 1);

			do {
				if (cur > players.length - 1) {
					cur = 0;
				}

				// A match must be free, not locked and of the wanted level; it is claimed here
				// before being returned.
				if (!players[cur].taken && (level == -1 || players[cur].level == level) && !players[cur].locked) {
					players[cur].taken = true;
					return cur;
				}
			} while (++cur % players.length != first);

			new StringBuffer()
					.append("Failed to find an available player of personality type ")
					.append(level)
					.append(".")
					.toString();
			// -1 means no player fit, and callers store it as is.
			return -1;
		} else {
			return -1;
		}
	}

	public static String getPlayerName(int player) {
		return players[player].label;
	}

	public static short getPlayerPower(int player) {
		return players[player].code;
	}

	public static byte getPlayerStyle(int player) {
		return players[player].level;
	}

	public static boolean isPlayerStarter(int player) {
		return players[player].visible;
	}

	public static boolean isPlayerInjured(int player) {
		return players[player].locked;
	}

	/**
	 * Only this clears the taken flags, so draws made without calling it first keep excluding
	 * earlier picks.
	 */
	public static void releasePlayers() {
		for (int i = 0; i < players.length; ++i) {
			players[i].taken = false;
		}
	}
}
