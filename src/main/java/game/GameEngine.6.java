package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
	private static final int NOTE0_R = 0x01C701;
	private static final int NOTE1_R = 0xF00605;
	private static final int NOTE2_R = 0xF2D307;

	private static final int NOTE0_G = 0x00FF00;
	private static final int NOTE1_G = 0xFF0000;
	private static final int NOTE2_G = 0xFFFF00;

	private static final int NOTE0F_R = 0x006300;
	private static final int NOTE1F_R = 0x840202;
	private static final int NOTE2F_R = 0x837101;

	private static final int NOTE0F_G = 0x00FF00;
	private static final int NOTE1F_G = 0xFF0000;
	private static final int NOTE2F_G = 0xFFFF00;

	private static final int NOTEB_R = 0x444444;
	private static final int NOTEBF_R = 0x999999;

	private static final int NOTES_R = 0x0C85FF;
	private static final int NOTES_G = 0x00FFFF;

	private static final int NOTESF_R = 0x08377D;
	private static final int NOTESF_G = 0x00FFFF;

	private int state;
	public static boolean useEmbeddedChart = false;
	private static int instrumentId = 0;
	public static int height;
	public static int width;
	private static int overlayY;
	private static int overlayX;
	private static int gameState = 0;
	private static int[] table;

	private static Image noteImage = null;
	private static Graphics auxGfx = null;

	private static String pauseStatus;

	public static String gameLevel;

	private static boolean limitHard = false;
	private static boolean paused = false;
	private static boolean gameOver = false;
	private static boolean ready = false;
	private static int real_bpm;
	private static int bpm;
	private static int hudWidth;
	private static int hudHeight;

	private static boolean has_bonus;
	private static boolean auto_play_time;
	private static int score;
	private static int bonus_pts;
	private static int multiplier;
	private static int counter;

	private static int consecutive;
	private static int divCount;
	private static int totalPts;

	private static Element[] spanMarkers;

	private static int bestConsecutive;
	private static int particleSpeed;
	private static boolean starPower;
	private static int markerCount;
	private static Placement[] handlers;
	private static int phraseStreak;

	private static int[][] rows;
	private static int[] frameIds;
	private static int tempoCount;
	private static int[] eventTypes;
	private static int[] eventTimes;
	private static int timeBase;
	private static int mm;
	private static int cellCount;
	private static int expressiveness;
	private static int scrollFraction;
	private static boolean quantizeBpm;
	private static boolean dif_h;
	private static int auto_play_flush;
	private static boolean auto_play_hold;
	private static int headerSize;
	private static int chartOffset;
	private static boolean is_TP;

	private static Sprite2[] buttonSprites;
	private static Sprite2[] sprites;
	private static Sprite2[] flameSprites;
	private static Sprite2 trackSprite;
	private static Effect[] particles;
	private static int[] xIso;
	private static int[] x;
	private static int[] z;
	private static int[] yIso;
	private static int[] zIso;
	private static int xOri;
	private static int zOri;
	private static int xFix;
	private static int zFix;
	private static int gameWidth;
	private static int overlayBaseX;
	private static int overlayBaseY;
	private static int frameBaseX;
	private static int frameBaseY;
	private static int baseX;
	private static int baseY;
	private static int[] buttonX;
	private static int[] buttonY;
	private static int backOffsetY;
	private static int xInfo;
	private static int yInfo;
	private static int pauseMargin;
	private static int solid1Y2;
	private static int trackTopLeft;
	private static int trackTop;
	private static int trackTopRight;
	private static int trackBottomLeft;
	private static int trackBottom;
	private static int trackBottomRight;
	private static int button0X;
	private static int button0Y;
	private static int button1X;
	private static int button1Y;
	private static int button2X;
	private static int button2Y;
	private static int backHeight;
	private static byte[] buttonStates;
	private static int horizonRow;
	private static boolean hasFourthButton;
	private static int bLangMargin;
	private static Sprite2 statusSprite;
	private static int statusX;
	private static int statusY;
	private static int infoX;
	private static int infoY;
	private static int barX;
	private static int barY;
	private static int posAchieYMargin2;
	private static int progressX;
	private static int progressY;
	private static int statusYMargin;
	private static int statusYT;
	private static int statusXMargin;
	private static int barHeight;
	private static int barWidth;
	private static int posAchieYMargin;
	private static int posAchieXMargin;
	private static int statusXFix;
	public static byte[][] embeddedData;
	private static Sprite2 overlaySprite;
	private static byte difficulty;
	private static byte game_id;
	private static int track_index;
	private static boolean use_saved_progress;

	private static void drawBeatGlow(Graphics g, byte channel, int limY, int proportionalY, int expY, boolean highlighted, boolean enabled) {
		int fillColor1 = 0;
		int fillColor2 = 0;
		// Converts the screen row to a cell index in the chart, counting from the scroll position;
		// the loop below walks it back toward the scroll origin.
		int limY1 = expressiveness - horizonRow + (159 - limY);

		if (GameEngine.starPower) {
			if (highlighted) {
				fillColor1 = GameEngine.NOTESF_G;
				fillColor2 = GameEngine.NOTES_G;
			} else {
				fillColor1 = GameEngine.NOTESF_R;
				fillColor2 = GameEngine.NOTES_R;
			}
		} else if (enabled) {
			fillColor1 = GameEngine.NOTEBF_R;
			fillColor2 = GameEngine.NOTEB_R;
		} else {
			switch (channel) {
				case 0 :
					if (highlighted) {
						fillColor1 = GameEngine.NOTE0F_G;
						fillColor2 = GameEngine.NOTE0_G;
					} else {
						fillColor1 = GameEngine.NOTE0F_R;
						fillColor2 = GameEngine.NOTE0_R;
					}
					break;
				case 1 :
					if (highlighted) {
						fillColor1 = GameEngine.NOTE1F_G;
						fillColor2 = GameEngine.NOTE1_G;
					} else {
						fillColor1 = GameEngine.NOTE1F_R;
						fillColor2 = GameEngine.NOTE1_R;
					}
					break;

				default :
					if (highlighted) {
						fillColor1 = GameEngine.NOTE2F_G;
						fillColor2 = GameEngine.NOTE2_G;
					} else {
						fillColor1 = GameEngine.NOTE2F_R;
						fillColor2 = GameEngine.NOTE2_R;
					}
					break;
			}
		}

		// count the sustain cells that follow the note towards the horizon
		int y1 = 0;
		// Stops at the next note head (bit 1) or at the first cell without the sustain bit 4, so
		// the tail covers only this note.
		while ((limY1 > expressiveness) && (4 == (rows[channel][limY1] & 4)) && (1 != (rows[channel][limY1] & 1))) {
			y1++;
			limY1--;
		}
		if (y1 > 0) {
			// Rows are interpolated by scrollFraction in 16.16 fixed point between the precomputed
			// perspective steps; the result is shifted back to pixels.
			int x1 = xIso[limY + y1];
			x1 = mul(scrollFraction, x1) + x[limY + y1];
			x1 >>= 16;
			int z1 = z[limY + y1];
			z1 = mul(scrollFraction, z1) + yIso[limY + y1];
			z1 = (z1 >> 16) + (GameEngine.xFix >> 1);

			int startX;
			int endX;
			switch (channel) {
				case 0 :
					startX = GameEngine.xOri - proportionalY;
					endX = GameEngine.xOri - z1;
					break;
				case 2 :
					startX = GameEngine.xOri + proportionalY;
					endX = GameEngine.xOri + z1;
					break;
				default :
					startX = GameEngine.xOri;
					endX = GameEngine.xOri;
					break;
			}
			int y2 = GameEngine.zOri + expY;
			int endY = GameEngine.zOri + x1;
			int xNote = z[limY];
			xNote = mul(scrollFraction, xNote);
			// Maps the depth to a width scale from 0.25 to 1.0: 0x4000 is 0.25 and 0xc000 adds up
			// to 0.75 in 16.16 fixed point.
			xNote = mul(div(yIso[limY] + xNote, (GameEngine.zFix - GameEngine.xFix >> 1) << 16), 0xc000) + 0x4000;

			int xNote2 = z[limY + y1];
			xNote2 = mul(scrollFraction, xNote2);
			xNote2 = mul(div(yIso[limY + y1] + xNote2, (GameEngine.zFix - GameEngine.xFix >> 1) << 16), 0xc000) + 0x4000;

			if (highlighted) {
				g.setColor(fillColor1);
				// Only a highlighted tail gets the outer band at offsets 11..14; the middle band
				// uses the dark color and the core uses the bright one.
				for (int i = 11; i < 15; i++) {
					int x_offset = mul(i << 16, xNote) >> 16;
					int x_offset2 = mul(i << 16, xNote2) >> 16;

					g.drawLine(startX + x_offset, y2, endX + x_offset2, endY);
					g.drawLine(startX - x_offset, y2, endX - x_offset2, endY);
				}
			}

			for (int i = 10; i > 4; i--) {
				g.setColor(fillColor1);
				int x_offset = mul(i << 16, xNote) >> 16;
				int x_offset2 = mul(i << 16, xNote2) >> 16;

				g.drawLine(startX + x_offset, y2, endX + x_offset2, endY);
				g.drawLine(startX - x_offset, y2, endX - x_offset2, endY);
			}

			for (int i = 4; i >= 0; i--) {
				g.setColor(fillColor2);
				int x_offset = mul(i << 16, xNote) >> 16;
				int x_offset2 = mul(i << 16, xNote2) >> 16;

				g.drawLine(startX + x_offset, y2, endX + x_offset2, endY);
				g.drawLine(startX - x_offset, y2, endX - x_offset2, endY);
			}
		}
	}

	private static void drawButtons(Graphics g) {
		// Slot 3 reuses the middle button position; it is drawn first when present so that buttons
		// 0..2 paint over it.
		for (int i = GameEngine.hasFourthButton ? 3 : 2; i >= 0; i--) {
			if (3 == i) {
				GameEngine.buttonSprites[3].draw(g, GameEngine.buttonX[1], GameEngine.buttonY[1]);
			} else {
				GameEngine.buttonSprites[i].draw(g, GameEngine.buttonX[i], GameEngine.buttonY[i]);
			}
		}
	}

	private static void drawButtonStates(Graphics g) {
		for (int i = GameEngine.hasFourthButton ? 3 : 2; i >= 0; i--) {
			if (3 == i) {
				// Any press bit (1 or 2) on the fourth button lights all three lane positions.
				if (0 != (GameEngine.buttonStates[i] & 3)) {
					GameEngine.sprites[i].draw(g, GameEngine.buttonX[0], GameEngine.buttonY[0]);
					GameEngine.sprites[i].draw(g, GameEngine.buttonX[1], GameEngine.buttonY[1]);
					GameEngine.sprites[i].draw(g, GameEngine.buttonX[2], GameEngine.buttonY[2]);
				}
				if (0 != (GameEngine.buttonStates[i] & 4)) {
					GameEngine.flameSprites[i].draw(g, GameEngine.buttonX[i], GameEngine.buttonY[i]);
				}
			} else {
				if (0 != (GameEngine.buttonStates[i] & 3)) {
					GameEngine.sprites[i].draw(g, GameEngine.buttonX[i], GameEngine.buttonY[i]);
				}
				if (0 != (GameEngine.buttonStates[i] & 4)) {
					GameEngine.flameSprites[i].draw(g, GameEngine.buttonX[i], GameEngine.buttonY[i]);
				}
			}
		}
	}

	private static void setSpan(int i, int start, int length) {
		spanMarkers[i].length = length;
		spanMarkers[i].start = start;
	}

	private static boolean isInSpan(int i, int row) {
		boolean inSpan = false;
		if ((GameEngine.spanMarkers[i].start != -1) && (GameEngine.spanMarkers[i].start <= row) && (row < GameEngine.spanMarkers[i].start + GameEngine.spanMarkers[i].length)) {
			inSpan = true;
		}
		return inSpan;
	}

	private static void clearSpan(byte lane, int row, boolean checkBonus) {
		// A hit before the span's start is treated as at its start, so the bonus math never sees a
		// negative offset.
		if ((GameEngine.spanMarkers[lane].start != -1) && (GameEngine.spanMarkers[lane].start > row)) {
			row = GameEngine.spanMarkers[lane].start;
		}

		// Forward scanning is bounded to the stored measures, leaving out the five padding
		// measures.
		int limit = (GameEngine.mm - 5) * 40;

		int span;
		boolean keepSpan = false;
		int n1 = 0;
		int n2 = row;
		if (checkBonus) {
			if ((GameEngine.spanMarkers[lane].start != -1) && (8 == (GameEngine.rows[lane][row] & 8))) {
				int length = GameEngine.spanMarkers[lane].length;
				// Cells remaining after this row; the span is kept when no more than half its
				// length, capped at 20, remains. For a length of 30 hit at offset 18, 11 remain
				// and the span is kept.
				span = length - ((row - GameEngine.spanMarkers[lane].start) + 1);

				if (span <= Math.min(length >> 1, 20)) {
					keepSpan = true;
				}
			}
		}
		if (!keepSpan && (8 == (GameEngine.rows[lane][row] & 8))) {
			queueEvent(7, -1);
		}
		row++;
		while ((row <= limit) && (4 == (GameEngine.rows[lane][row] & 4)) && (1 != (GameEngine.rows[lane][row] & 1))) {
			if (keepSpan && (8 == (GameEngine.rows[lane][row] & 8))) {
				n1++;
			}
			GameEngine.rows[lane][row] &= ~8;
			row++;
		}

		// Walks backward over this sustain's cells, clearing the bonus bit 8 and counting it when
		// the span is kept.
		while ((n2 >= 0) && (4 == (GameEngine.rows[lane][n2] & 4))) {
			if (keepSpan && (8 == (GameEngine.rows[lane][n2] & 8))) {
				n1++;
			}
			GameEngine.rows[lane][n2] &= ~8;
			n2--;
		}

		if (0 != n1) {
			// Each bonus cell adds 50 times the multiplier, doubled in star power, and the total
			// is divided by 80; 8 cells at x2 give 10.
			span = ((GameEngine.bonus_pts + n1 * 50 * GameEngine.multiplier * (GameEngine.starPower ? 2 : 1)) / 80);
			GameEngine.bonus_pts = 0;
			GameEngine.score += span;
		}

		if (!keepSpan) {
			GameEngine.spanMarkers[lane].length = 0;
			GameEngine.spanMarkers[lane].start = -1;
		}
	}

	private static void closeRow(int row) {
		int limit = (GameEngine.mm - 5) * 40;

		// Converts the cell row back to ticks to compare against phrase ranges, which are stored
		// in ticks.
		int cur_div = (row * GameEngine.timeBase / 40);
		boolean inPhrase = false;
		for (int i = 0; (!inPhrase) && (i < GameEngine.markerCount); i++) {
			if ((GameEngine.handlers[i].visible) && (GameEngine.handlers[i].offsetX <= cur_div) && (cur_div < GameEngine.handlers[i].offsetX + GameEngine.handlers[i].offsetY)) {
				inPhrase = true;
			}
		}
		if (inPhrase) {
			boolean done = false;
			boolean found = false;
			// Clears the phrase bit 0x40 forward until one row past the end marker, continuing
			// while the next row still carries phrase note bits.
			for (int a3 = row; (a3 < limit) && (!done); a3++) {
				if (found) {
					done = true;
				}
				for (int i = 0; i < 4; i++) {
					if (16 == (GameEngine.rows[i][a3] & 0x30)) {
						found = true;
					}

					if ((a3 + 1 < limit) && found && (32 == (GameEngine.rows[i][a3 + 1] & 0x20))) {
						done = false;
					}

					GameEngine.rows[i][a3] &= ~0x40;
				}
			}

			boolean reachedStart = false;
			// Clears backward until the row holding the start marker 0x30 is reached.
			for (int a3 = row; (a3 >= 0) && (!reachedStart); a3--) {
				for (int i = 0; i < 4; i++) {
					if (48 == (GameEngine.rows[i][a3] & 0x30)) {
						reachedStart = true;
					}
					GameEngine.rows[i][a3] &= ~0x40;
				}
			}

			GameEngine.bestConsecutive++;
			GameEngine.phraseStreak = 0;

		}
	}

	private static void spawnParticles(int lane) {
		GameEngine.flameSprites[lane].setIndex(0);
		GameEngine.buttonStates[lane] |= 4;
		// The *100/100 leaves the speed unchanged but would cut off overflow for very large
		// values.
		int speed = GameEngine.particleSpeed * 100 / 100;
		for (int burst = 0; burst < 10; burst++) {
			int px = GameEngine.buttonX[lane];
			int py = GameEngine.buttonY[lane];
			int spawnX = px;

			// Each burst takes the first free slot among the 40 particles; when all are busy the
			// burst is dropped.
			for (int n = 0; n < 40; n++) {
				if (!GameEngine.particles[n].active) {
					GameEngine.particles[n].spawn(spawnX, py, speed);
					break;
				}
			}
		}
	}

	private static void resetGame() {
		GameEngine.consecutive = 0;
		// Breaking the combo resets the multiplier only while no bonus is active.
		if (!GameEngine.has_bonus) {
			GameEngine.counter = 0;
			GameEngine.multiplier = 1;
			updateCounter(false);
		}
	}

	private static void computeTimes() {
		int frameMS = 0;

		int N = 0;
		GameEngine.eventTimes = new int[GameEngine.mm];
		for (int i = 0; i < GameEngine.mm; i++) {
			// Each measure's start time in ms is the running sum of tempo entries divided by 1000.
			// It is recomputed from the full sum, so rounding error does not pile up.
			GameEngine.eventTimes[i] = frameMS;
			int tempo = eventTypes[i];
			N += GameEngine.frameIds[tempo];
			frameMS = N / 1000;
		}
	}

	private static void loadChart() {
		DataInputStream dis35 = null;
		ByteArrayInputStream bais35 = null;
		DataInputStream dis = null;
		DataInputStream des3 = null;

		try {
			if (GameEngine.useEmbeddedChart) {
				if (GameEngine.use_saved_progress && (GameEngine.track_index >= 0)) {

					int resID = ColorPalette.indices[GameEngine.track_index];

					readHeader(GameEngine.game_id, GameEngine.limitHard && (GameEngine.difficulty == 2) ? (byte) 1 : GameEngine.difficulty, openDataInputStream(resID));
					dis35 = openDataInputStream(resID);
					dis35.skipBytes(GameEngine.headerSize);
				} else {
					bais35 = new ByteArrayInputStream(GameEngine.embeddedData[0]);
					dis = new DataInputStream(bais35);
					readHeader(GameEngine.game_id, GameEngine.limitHard && (GameEngine.difficulty == 2) ? (byte) 1 : GameEngine.difficulty, dis);

					bais35 = new ByteArrayInputStream(GameEngine.embeddedData[0]);
					dis35 = new DataInputStream(bais35);
					dis35.skipBytes(GameEngine.headerSize);
				}
			} else {
				int resID = ColorPalette.indices[GameEngine.track_index];

				readHeader(GameEngine.game_id, GameEngine.limitHard && (GameEngine.difficulty == 2) ? (byte) 1 : GameEngine.difficulty, openDataInputStream(resID));

				dis35 = openDataInputStream(resID);
				dis35.skipBytes(GameEngine.headerSize);
			}

			// Chart fields are 16-bit little-endian; the low byte is masked to 0..255 and the high
			// byte shifted into bits 8..15, so a stored pair 0x34,0x12 gives 0x1234.
			GameEngine.timeBase = (dis35.readByte() & 0xff) | ((dis35.readByte() << 8) & 0xffff);
			// Five extra measures are appended past the stored count so the scrolling view and the
			// look-ahead loops can read beyond the last real measure without leaving the arrays.
			GameEngine.mm = ((dis35.readByte() & 0xff) | ((dis35.readByte() << 8) & 0xffff)) + 5;
			// Each measure is split into 40 cells per lane; a chart of 10 stored measures becomes
			// 15 measures and 600 cells.
			GameEngine.cellCount = GameEngine.mm * 40;
			GameEngine.tempoCount = (dis35.readByte() & 0xff) | ((dis35.readByte() << 8) & 0xffff);
			GameEngine.frameIds = new int[GameEngine.tempoCount + 1];
			int t_s = 0;

			// Tempo entries are 24-bit little-endian values; they are summed per measure and
			// divided by 1000 to give event times.
			for (int i = 0; i < GameEngine.tempoCount; i++) {
				t_s = dis35.readByte() & 0xff;
				t_s |= (dis35.readByte() << 8) & 0xffff;
				t_s |= (dis35.readByte() << 16) & 0xffffff;

				GameEngine.frameIds[i] = t_s;

				if (GameEngine.quantizeBpm && GameEngine.is_TP) {
					GameEngine.real_bpm = GameEngine.frameIds[i];

					// The stored value is treated as microseconds per beat: 500000 gives 120 BPM.
					// It is scaled by 1000 so rounding can work at thousandths of a BPM, and a
					// stored value of zero would throw here.
					GameEngine.bpm = 60000000 / GameEngine.real_bpm;
					GameEngine.bpm *= 1000;
					GameEngine.bpm /= 60;
					GameEngine.bpm *= 60;

					// On this setting the scaled tempo is rounded down to a multiple of 500, i.e.
					// half a BPM; 120400 becomes 120000.
					if (GameEngine.dif_h) GameEngine.bpm -= GameEngine.bpm % 500;

					// Converts the quantized tempo back to microseconds per beat, kept times 1000
					// to match the scaling above; a long is needed because 60000000000 does not
					// fit in an int.
					long bpm_l = 60000000000L / GameEngine.bpm;
					GameEngine.frameIds[i] = (int) bpm_l;
				}

				if (GameEngine.auto_play_flush > 0) {
					// Rounds each tempo entry down to a multiple of the flush step so that the
					// sums made in computeTimes land on that step.
					GameEngine.frameIds[i] -= GameEngine.frameIds[i] % GameEngine.auto_play_flush;
				}
			}

			GameEngine.eventTypes = new int[GameEngine.mm];
			for (int i = 0; i < GameEngine.mm; i++) {
				// Only the stored measures are read; the five appended measures keep tempo index
				// 0.
				if (i < GameEngine.mm - 5) {
					GameEngine.eventTypes[i] |= dis35.readByte() & 0xff;
					GameEngine.eventTypes[i] |= (dis35.readByte() << 8) & 0xffff;
				} else {
					GameEngine.eventTypes[i] = 0;
				}
			}

			if (dis35 != null) {
				try {
					dis35.close();
				} catch (IOException a56) {
				}
				dis35 = null;
			}
			if (bais35 != null) {
				try {
					bais35.close();
				} catch (IOException a56) {
				}
				bais35 = null;
			}

			if (dis != null) {
				try {
					dis.close();
				} catch (IOException a56) {
				}
				dis = null;
			}

			if ((GameEngine.useEmbeddedChart) && (GameEngine.use_saved_progress) && (GameEngine.track_index >= 0)) {
				int resID = ColorPalette.indices[GameEngine.track_index];

				des3 = openDataInputStream(resID);
				des3.skipBytes(GameEngine.headerSize + GameEngine.chartOffset);
			} else if (GameEngine.useEmbeddedChart) {
				bais35 = new ByteArrayInputStream(GameEngine.embeddedData[0]);
				des3 = new DataInputStream(bais35);
				des3.skipBytes(GameEngine.headerSize + GameEngine.chartOffset);
			} else {
				int resID = ColorPalette.indices[GameEngine.track_index];

				des3 = openDataInputStream(resID);
				des3.skipBytes(GameEngine.headerSize + GameEngine.chartOffset);
			}

			GameEngine.rows = new int[4][];
			for (int col = 0; col < 4; col++) {
				GameEngine.rows[col] = new int[GameEngine.cellCount];
				for (int row = 0; row < GameEngine.cellCount; row++) {
					GameEngine.rows[col][row] = 0;
				}
			}

			GameEngine.handlers = new Placement[16];
			GameEngine.markerCount = 0;

			boolean finished = false;
			while (!finished) {
				int t_code = 0;
				// Each note record holds a 24-bit tick, a signed lane byte, then a 16-bit length
				// in ticks.
				t_code = des3.readByte() & 0xff;
				t_code |= (des3.readByte() << 8) & 0xffff;
				t_code |= (des3.readByte() << 16) & 0xffffff;

				// 0xffffff terminates the note list
				if (0xffffff == t_code) {
					finished = true;
					continue;
				}

				int targetColumn = des3.readByte();
				// Lanes above 3 are folded into lane 3, except 7, which marks a phrase. A negative
				// byte is kept and would index outside rows, and the outer catch then ends loading
				// early.
				if (targetColumn >= 4 && targetColumn != 7) {
					targetColumn = 3;
				}

				int blockLength = 0;
				blockLength = des3.readByte() & 0xff;
				blockLength |= (des3.readByte() << 8) & 0xffff;

				// column 7 marks a phrase instead of a note
				if (targetColumn == 7) {
					// At most 16 phrases fit; a 17th overflows handlers, and the exception stops
					// the rest of the note list from being read.
					if (GameEngine.handlers[GameEngine.markerCount] == null) {
						GameEngine.handlers[GameEngine.markerCount] = new Placement();
					}
					GameEngine.handlers[GameEngine.markerCount].offsetX = t_code;
					GameEngine.handlers[GameEngine.markerCount].offsetY = blockLength;
					GameEngine.handlers[GameEngine.markerCount].visible = true;
					GameEngine.markerCount++;
				} else {
					// Converts ticks to cells: with a timeBase of 480, tick 960 lands on cell 80,
					// which is measure 2.
					int start = (t_code * 40 / GameEngine.timeBase);

					int longFlag = 0;
					// Notes of at least 240 ticks are sustains. They earn extra points of 50 per
					// two timeBase ticks of length; with a timeBase of 480, a 960-tick note adds
					// 50.
					if (blockLength >= 240) {
						longFlag = 4;
						GameEngine.totalPts += (blockLength * 50 / (2 * GameEngine.timeBase));
					}
					// Bit 1 marks a note head and bit 2 its tail cells; bit 4 is added to every
					// cell of a sustain.
					GameEngine.rows[targetColumn][start] = 1 | longFlag;
					GameEngine.totalPts += 50;
					int length = (blockLength * 40 / GameEngine.timeBase);
					for (int n = 1; n < length; n++) {
						GameEngine.rows[targetColumn][start + n] = 2 | longFlag;
					}
				}
			}

			// For each phrase, 0x20 tags every note cell in its range. The first head also gets
			// 0x30 as the start marker, and the last head is changed to 0x10 as the end marker.
			for (int n = 0; n < GameEngine.markerCount; n++) {
				int start = GameEngine.handlers[n].offsetX * 40 / GameEngine.timeBase;
				int length = GameEngine.handlers[n].offsetY * 40 / GameEngine.timeBase;

				int lastStart = -1;
				int lastLane = 0;
				boolean marked = false;
				for (int i = 0; i < length; i++) {
					for (int a3 = 0; a3 < 4; a3++) {
						int cell = GameEngine.rows[a3][start + i];
						if (0 != (cell & 3)) {
							// Tracks the latest head row so the end marker lands on the last note
							// of the phrase.
							if ((1 == (cell & 3)) && (lastStart < start + i)) {
								lastStart = start + i;
								lastLane = a3;
								if (!marked) {
									GameEngine.rows[a3][start + i] |= 0x30;
									marked = true;
								}

							}
							GameEngine.rows[a3][start + i] |= 0x20;
						}
					}
				}
				if (lastStart >= 0) {
					GameEngine.rows[lastLane][lastStart] &= ~0x20;
					GameEngine.rows[lastLane][lastStart] |= 0x10;
				}
			}

			GameEngine.divCount = 0;
			for (int a4a = 0; a4a < GameEngine.cellCount; a4a++) {
				// divCount counts rows that hold at least one note head in any lane, so chords
				// count once.
				if ((1 == (GameEngine.rows[0][a4a] & 1)) || (1 == (GameEngine.rows[1][a4a] & 1)) || (1 == (GameEngine.rows[2][a4a] & 1)) || (1 == (GameEngine.rows[3][a4a] & 1))) {
					GameEngine.divCount++;
				}
				// Bit 0x100 marks cells that auto play should handle when lanes coincide. Each
				// rule below tests only the current row.
				if (GameEngine.auto_play_hold || GameEngine.auto_play_time) {
					if (1 == (GameEngine.rows[3][a4a] & 1)) {
						if (1 == (GameEngine.rows[0][a4a] & 1)) {
							GameEngine.rows[0][a4a] |= 0x100;
						} else if (1 == (GameEngine.rows[0][a4a] & 1)) {
							GameEngine.rows[1][a4a] |= 0x100;
						} else if (1 == (GameEngine.rows[0][a4a] & 1)) {
							GameEngine.rows[2][a4a] |= 0x100;
						}

					}

					if ((4 == (GameEngine.rows[0][a4a] & 4)) && (4 == (GameEngine.rows[1][a4a] & 4))) {
						GameEngine.rows[1][a4a] |= 0x100;
					}
					if ((4 == (GameEngine.rows[0][a4a] & 4)) && (4 == (GameEngine.rows[2][a4a] & 4))) {
						GameEngine.rows[0][a4a] |= 0x100;
					}

					if ((4 == (GameEngine.rows[1][a4a] & 4)) && (4 == (GameEngine.rows[2][a4a] & 4))) {
						GameEngine.rows[2][a4a] |= 0x100;
					}

					if ((1 == (GameEngine.rows[0][a4a] & 1)) && (1 == (GameEngine.rows[1][a4a] & 1))) {
						GameEngine.rows[1][a4a] |= 0x100;
					}

					if ((1 == (GameEngine.rows[0][a4a] & 1)) && (1 == (GameEngine.rows[2][a4a] & 1))) {
						GameEngine.rows[0][a4a] |= 0x100;
					}

					if ((1 == (GameEngine.rows[1][a4a] & 1)) && (1 == (GameEngine.rows[2][a4a] & 1))) {
						GameEngine.rows[2][a4a] |= 0x100;
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (dis35 != null) {
				try {
					dis35.close();
				} catch (IOException a56) {
				}
			}
			if (bais35 != null) {
				try {
					bais35.close();
				} catch (IOException a56) {
				}
			}

			if (des3 != null) {
				try {
					des3.close();
				} catch (IOException a56) {
				}
			}
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException a56) {
				}
			}
		}
		GameEngine.computeTimes();
	}

	private static boolean readHeader(byte gameId, byte level, DataInputStream is) {
		try {
			byte tableWidth = is.readByte();
			// The header holds a width byte and a row-count byte, then width*rows+1 four-byte
			// sizes; with 3 and 2 that is 7 entries and a header size of 30 bytes.
			int count = (is.readByte() * tableWidth) + 1;

			GameEngine.headerSize = 2 + (4 * count);
			GameEngine.chartOffset = 0;
			// Entry 0 is skipped, and each game has three difficulty entries: game 1, level 2
			// selects entry 6.
			int needed = 1 + (gameId * 3 + level);
			boolean found = false;

			int record;
			for (int n = 0; !found && n < count; n++) {
				record = is.readInt();
				if (n == needed) {
					found = true;
				} else {
					// The sizes of all entries before the selected one are summed to give the
					// offset of its note list after the header.
					GameEngine.chartOffset += record;
				}
			}
			// true is returned both on success and on a read error. A failed header leaves
			// headerSize and chartOffset partly set.
			return true;
		} catch (Exception e) {
		}
		return true;
	}

	private static void layout() {
		int oriWidth = GameEngine.width;
		int oriHeight = GameEngine.height;
		int originalihalfWidth;

		GameEngine.baseX = originalihalfWidth = oriWidth >> 1;
		GameEngine.baseY = oriHeight;
		GameEngine.trackSprite.reset();
		GameEngine.overlayBaseX = originalihalfWidth;
		GameEngine.overlayBaseY = oriHeight;
		GameEngine.trackSprite.reset();
		GameEngine.frameBaseX = originalihalfWidth;
		GameEngine.frameBaseY = oriHeight;

		GameEngine.gameWidth = GameEngine.trackBottom - GameEngine.trackTop;
		int originalZLine = GameEngine.baseY - (GameEngine.trackBottom - GameEngine.trackTop);
		GameEngine.xFix = GameEngine.trackTopRight - GameEngine.trackTopLeft;
		GameEngine.zFix = GameEngine.trackBottomRight - GameEngine.trackBottomLeft;
		GameEngine.xOri = originalihalfWidth;
		GameEngine.zOri = originalZLine;

		Sprite2 s = new Sprite2(GameEngine.hudWidth, GameEngine.hudHeight);
		s.setFlag(0, true);
		s.update();

		GameEngine.backHeight = Math.max(0, Sprite2.sizes[5] - (GameEngine.backOffsetY + GameEngine.baseY));

		// fixed-point perspective curve for the 160 visible track rows
		int[] _x = new int[160];
		// Perspective table in 16.16 fixed point: row i is scaled by 200/(359-i), so rows near 159
		// grow most, and the result is normalized by the track height.
		int factor = div(GameEngine.gameWidth << 16, 159 << 16);
		for (int i = 0; i < 160; i++) {
			_x[i] = div(mul(mul(factor, i << 16), div(200 << 16, 359 - i << 16)), GameEngine.gameWidth << 16);
		}

		GameEngine.z = new int[160];
		GameEngine.yIso = new int[160];
		GameEngine.zIso = new int[160];

		int trackHeightFP = GameEngine.gameWidth << 16;
		int halfSpread = GameEngine.zFix - GameEngine.xFix >> 1 << 16;
		int sizeRange = 2 * (GameEngine.solid1Y2 - GameEngine.pauseMargin + 1) << 16;
		int minSize = GameEngine.pauseMargin << 1;
		for (int n = 0; n < 160; n++) {
			GameEngine.x[n] = mul(trackHeightFP, _x[n]);
			// xIso and z store per-row differences, used with scrollFraction to interpolate
			// between rows.
			GameEngine.xIso[n] = (n == 0) ? 0 : GameEngine.x[n] - GameEngine.x[n - 1];

			GameEngine.yIso[n] = mul(halfSpread, _x[n]);
			GameEngine.z[n] = (n == 0) ? 0 : GameEngine.yIso[n] - GameEngine.yIso[n - 1];

			GameEngine.zIso[n] = mul(sizeRange, _x[n]);
			GameEngine.zIso[n] += minSize << 16;
		}

		GameEngine.buttonX[0] = GameEngine.button0X + GameEngine.baseX;
		GameEngine.buttonY[0] = GameEngine.button0Y + GameEngine.baseY;
		GameEngine.buttonX[1] = GameEngine.button1X + GameEngine.baseX;
		GameEngine.buttonY[1] = GameEngine.button1Y + GameEngine.baseY;
		GameEngine.buttonX[2] = GameEngine.button2X + GameEngine.baseX;
		GameEngine.buttonY[2] = GameEngine.button2Y + GameEngine.baseY;
		GameEngine.buttonX[3] = GameEngine.buttonX[1];
		GameEngine.buttonY[3] = GameEngine.buttonY[1];
		int buttonLine = GameEngine.buttonY[1];
		int row;
		// Finds the last row whose on-screen y lies above the button line; horizonRow counts the
		// rows from there to the far end.
		for (row = 159; ((GameEngine.x[row] >> 16) + originalZLine >= buttonLine) && row > 0; row--) {
		}

		GameEngine.horizonRow = 160 - row;

		GameEngine.bLangMargin = GameEngine.height + 5;

		GameEngine.statusSprite.reset();

		int buttonHeight = Sprite2.sizes[5];

		GameEngine.statusX = GameEngine.width * (100 - GameEngine.statusXMargin) / 100 - (Sprite2.sizes[4] >> 1);
		// progressY is read here before it is assigned two lines below, so statusY uses the value
		// left from the previous layout or 0.
		GameEngine.statusY = GameEngine.progressY + (buttonHeight >> 1);
		GameEngine.progressX = GameEngine.width * GameEngine.statusYMargin / 100 + GameEngine.statusXFix;
		GameEngine.progressY = GameEngine.height * GameEngine.statusYT / 100;
		GameEngine.barX = GameEngine.statusX;
		GameEngine.barY = GameEngine.statusY + (buttonHeight >> 1) + 4 + (GameEngine.barHeight >> 1);
		GameEngine.posAchieXMargin = GameEngine.barX + (GameEngine.barWidth >> 1);
		GameEngine.posAchieYMargin = GameEngine.barY - (GameEngine.barHeight >> 1) - (GameEngine.barHeight % 2 == 0 ? 0 : 1);
		GameEngine.posAchieYMargin2 = GameEngine.barY;
		GameEngine.infoX = GameEngine.xInfo + GameEngine.baseX;
		GameEngine.infoY = GameEngine.yInfo + GameEngine.baseY;

		layoutSprites();

		if (GameEngine.overlaySprite != null) {
			GameEngine.overlaySprite.setPosition(GameEngine.overlayX, GameEngine.overlayY);
		}
	}

}
