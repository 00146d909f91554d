package game2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.Launcher;
import unnamed.Utils;

/**
 * Central static class of game y: the lifecycle, the jobs MainMidlet.run dispatches on state, the
 * resources, 10-bit fixed point, the animation banks Layout draws and the table's state. An
 * instance is an image.
 *
 * Resources are plain files under /y/ named by the low 15 bits of the id in hex, or entries of a
 * bank (bit 29; bits 16-23 the bank, 255 the current locale's). The ids this class reads:
 * 50332345 (0x030002B9) the index, 50332346 (0x030002BA) the module table, 50332347 + n
 * (0x030002BB + n) animation bank n, 50332352/50332353 and 50332354/50332355 (0x2C0 to 0x2C3) the
 * two fonts' sheets and metrics, 570360297 + n the locale's strings below.
 */
public final class Engine {
	/**
	 * The locale's strings 0 to 23: menu title, play, options, credits, save slots, more games,
	 * exit, speed, credits text, empty slot, the save slots' hint, the player's seat, fold, call,
	 * raise, all in, pot, wins, chips, score, continue, table won, table lost, demo over.
	 */
	private static String[] strings;
	/**
	 * Maps the player's choice index to act's action: fold 3, call 4, raise 6, all in 7. The order
	 * matches the choices runLevel shows.
	 */
	private static final byte[] ACTIONS = { 3, 4, 6, 7 };
	public static MainMidlet host;
	public static Display display;
	public static int state;
	/**
	 * One slot per job number, 0 to 9.
	 */
	public static Thread[] pending = new Thread[10];
	public static int depth;
	public static boolean ignoreNotify;
	public static int screenWidth;
	public static int screenHeight;
	public static String url;
	private static GameCanvas canvas;
	private static int variance;
	/**
	 * Starts true so the first resume starts the frame loop.
	 */
	private static boolean paused = true;
	private static Thread loopThread;
	private static int frameDelay;
	// Keys pressed since the last take: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 and 64 the soft
	// keys.
	private static int keys;
	private static int leftKey;
	private static int rightKey;
	private static Random random = new Random(System.currentTimeMillis());
	private static boolean demo;
	private static String demoUrl;
	private static String upsellUrl;
	private static int playLimit;
	private static int timeLimit;
	private static int gameLimit;
	private static int plays;
	private static int games;
	private static int playTime;
	private static int[] indexIds;
	private static String[] localeNames;
	private static String[] localeTitles;
	private static int[] localeBanks;
	private static int locale;
	private static int currentBank = -1;
	private static int bankPos;
	private static int[] entryIds;
	private static int[] entryOffsets;
	private static DataInputStream bankStream;
	private static byte[] lastBytes;
	private static BitmapFont font;
	private static BitmapFont titleFont;
	private static Timeline[] timelines;
	private static Timeline timeline;
	private static Layout pointer;
	private static String title;
	private static String[] lines;
	private static String[] items;
	private static int cursor;
	private static boolean scrolling;
	private static boolean inTable;
	private static int scrollTime;
	private static int speed = 2;
	public static int score;
	public static int allIns;
	public static int localClientId;
	public static byte currentPlayer;
	public static boolean unlocked;
	private static Vector units = new Vector();
	private static byte[] buffer;
	private static int level;
	private static int stage;
	private static int rounds;
	private static int dealer;
	private static int turn;
	private static int aggressor;
	private static int currentBet;
	private static int bet;
	private static Unit lastWinner;
	private static int lastPot;
	public static short[][][] animationFrames;
	public static int[][][] animationFrameSpans;
	public static int[][] framePartCounts;
	public static short[][][] framePartIds;
	public static int[][][] framePartOffsets;
	public static int[][] partModuleCounts;
	public static short[][][] partModuleIds;
	public static int[][][] partModuleOffsets;
	public static byte[][] moduleMapIndices;
	public static short[][] moduleMapKeys;
	public static short[][] moduleMapIds;
	public static short[][] moduleMapOffsetX;
	public static short[][] moduleMapOffsetY;
	public static int[] moduleColors;
	private static int[] imageIds;
	private static byte[] imageFlags;
	private static byte[] imageTypes;
	private static Engine[] images;
	private static int[] colorSizes;
	private static byte[] colorTypes;
	// AnimationTables' sources: their data is in no file.
	public static byte[][] frameSetAPrimary, frameSetASecondary, frameSetATertiary;
	public static byte[][] frameSetBPrimary, frameSetBSecondary, frameSetBTertiary;
	public static byte[][] frameSetCPrimary, frameSetCSecondary, frameSetCTertiary;
	public static byte[][] frameSetDPrimary, frameSetDSecondary, frameSetDTertiary;
	public static byte[][] frameSetEPrimary, frameSetESecondary, frameSetETertiary;
	public static byte[][] frameSetFPrimary, frameSetFSecondary, frameSetFTertiary;
	public static byte[][] frameSetGPrimary, frameSetGSecondary, frameSetGTertiary;
	public static byte[][] frameSetHPrimary, frameSetHSecondary, frameSetHTertiary;
	public static byte[][] frameSetIPrimary, frameSetISecondary, frameSetITertiary;
	public static byte[][] frameSetJPrimary, frameSetJSecondary, frameSetJTertiary;
	public static byte[][] frameSetKPrimary, frameSetKSecondary, frameSetKTertiary;
	public static byte[][] frameSetLPrimary, frameSetLSecondary, frameSetLTertiary;
	public static byte[][] frameSetMPrimary, frameSetMSecondary, frameSetMTertiary;
	public static byte[][] frameSetNPrimary, frameSetNSecondary, frameSetNTertiary;
	public static byte[][] frameSetOPrimary, frameSetOSecondary, frameSetOTertiary;
	public static byte[][] frameSetPPrimary, frameSetPSecondary, frameSetPTertiary;
	public static byte[][] frameSetQPrimary, frameSetQSecondary, frameSetQTertiary;
	public static byte[][] frameSetRPrimary, frameSetRSecondary, frameSetRTertiary;
	public static byte[][] frameSetSPrimary, frameSetSSecondary, frameSetSTertiary;
	public static byte[][] frameSetTPrimary, frameSetTSecondary, frameSetTTertiary;
	public static byte[][] frameSetUPrimary, frameSetUSecondary, frameSetUTertiary;
	public static byte[][] frameSetVPrimary, frameSetVSecondary, frameSetVTertiary;
	public static byte[][] frameSetWPrimary, frameSetWSecondary, frameSetWTertiary;
	public static byte[][] frameSetXPrimary, frameSetXSecondary, frameSetXTertiary;
	public static byte[][] frameSetYPrimary, frameSetYSecondary, frameSetYTertiary;
	public static byte[][] frameSetZPrimary, frameSetZSecondary, frameSetZTertiary;
	public static byte[][] frameSetAaPrimary, frameSetAaSecondary, frameSetAaTertiary;
	public static byte[][] frameSetAbPrimary, frameSetAbSecondary, frameSetAbTertiary;
	public static byte[][] frameSetAcPrimary, frameSetAcSecondary, frameSetAcTertiary;
	public static byte[][] frameSetAdPrimary, frameSetAdSecondary, frameSetAdTertiary;
	public static byte[][] frameSetAePrimary, frameSetAeSecondary, frameSetAeTertiary;
	public static byte[][] frameSetAfPrimary, frameSetAfSecondary, frameSetAfTertiary;
	public static byte[][] frameSetAgPrimary, frameSetAgSecondary, frameSetAgTertiary;
	public static byte[][] frameSetAhPrimary, frameSetAhSecondary, frameSetAhTertiary;
	public static byte[][] frameSetAiPrimary, frameSetAiSecondary, frameSetAiTertiary;
	public static byte[][] frameSetAjPrimary, frameSetAjSecondary, frameSetAjTertiary;

	private Image image;
	private int width;
	private int height;

	/**
	 * Throws if the bytes are not an image. The size is taken once here.
	 */
	public Engine(byte[] data) {
		image = Image.createImage(data, 0, data.length);
		width = image.getWidth();
		height = image.getHeight();
	}

	public final void draw(Graphics g, int x, int y) {
		// 20 is TOP | LEFT, so x and y are the top-left corner.
		g.drawImage(image, x, y, 20);
	}

	/**
	 * Flags 1 flip Y, 2 flip X and 4 swap the axes after the flips. Each sum is the MIDP transform
	 * of the same value: 1 TRANS_MIRROR_ROT180, 2 TRANS_MIRROR, 4 TRANS_MIRROR_ROT270, 6
	 * TRANS_ROT270 and so on.
	 */
	public final void paint(Graphics g, int x, int y, int flags) {
		g.drawRegion(image, 0, 0, width, height, flags, x, y, 20);
	}

	public static GameCanvas createCanvas() {
		canvas = new GameCanvas();
		display = Launcher.getDisplay();
		// Values come from the application descriptor. A value that is not a number makes parseInt
		// throw, and no canvas is made.
		variance = Integer.parseInt(getProperty("Glu-Canvas-Variance", "0"));
		ignoreNotify = parseBoolean(getProperty("Glu-Ignore-Notify", null));
		leftKey = Integer.parseInt(getProperty("Glu-Left-Key-Code", "-6"));
		rightKey = Integer.parseInt(getProperty("Glu-Right-Key-Code", "-7"));
		frameDelay = Integer.parseInt(getProperty("Glu-Minimum-Delay", "60"));
		// The assignment keeps the flag in demo. The demo limits are read only when it is set.
		if (demo = parseBoolean(getProperty("Glu-Demo-Enabled", null))) {
			demoUrl = getProperty("Glu-Demo-URL", null);
			playLimit = Integer.parseInt(getProperty("Glu-Demo-Play-Limit", "0"));
			// The time limit counts the milliseconds spent at the table.
			timeLimit = Integer.parseInt(getProperty("Glu-Demo-Time-Limit", "0"));
			gameLimit = Integer.parseInt(getProperty("Glu-Demo-Game-Limit", "3"));
		}
		if (parseBoolean(getProperty("Glu-Upsell-Enabled", null))) {
			upsellUrl = getProperty("Glu-Upsell-URL", null);
		}
		// The screen size is set before job 0 starts, since its loading and drawing use it.
		onSizeChanged(canvas.getWidth(), canvas.getHeight());
		startJob(0);
		return canvas;
	}

	private static String getProperty(String key, String def) {
		String value = Launcher.getAppProperty(key);
		return value == null ? def : value.trim();
	}

	private static boolean parseBoolean(String value) {
		// Only "true" in any case, or "1", counts; a missing property is false.
		return value != null && ("true".equals(value.toLowerCase()) || "1".equals(value));
	}

	/**
	 * Only stop really pauses: it ends the frame loop. Keys pressed before are dropped either way.
	 */
	public static void setPaused(boolean stop) {
		if (!paused) {
			if (stop) {
				// Clearing loopThread ends runLoop at its next check. The loop is not waited for,
				// so one more frame may run.
				loopThread = null;
				paused = true;
			}
			takeKeys();
		}
	}

	public static void resume() {
		if (paused) {
			// A new thread starts on every resume. An older loop still running ends at its next
			// check, because loopThread no longer names it.
			paused = false;
			(loopThread = new Thread(canvas)).start();
		}
	}

	/**
	 * Runs until another loop replaces this one or a pause ends it. A gap over one second counts as
	 * one second.
	 */
	public static void runLoop() {
		Thread current = Thread.currentThread();
		long last = System.currentTimeMillis();
		while (loopThread == current) {
			long now = System.currentTimeMillis();
			// A long gap counts as at most one second, so animations do not jump.
			int delta = (int) Math.min(now - last, 1000L);
			last = now;
			// Read once per frame, since a job on another thread can swap timeline meanwhile.
			Timeline shown = timeline;
			if (shown != null) {
				shown.advance(delta);
			}
			if (pointer != null) {
				pointer.advance(delta);
			}
			scrollTime += delta;
			if (inTable) {
				playTime += delta;
			}
			canvas.repaint();
			// serviceRepaints waits for paint to finish before the loop sleeps.
			canvas.serviceRepaints();
			Utils.sleep(frameDelay);
		}
	}

	/**
	 * Draws the screen a job has set up: its timeline, the title, the lines (scrolled upward when
	 * scrolling, one pixel per 40 ms) and the items, the one under the cursor marked.
	 */
	public static void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		Timeline shown = timeline;
		if (shown != null) {
			shown.draw(g);
		}
		BitmapFont f = font;
		if (f == null) {
			return;
		}
		// The clip is set again since the timeline may have changed it.
		g.setClip(0, 0, screenWidth, screenHeight);
		int h = f.getHeight();
		int y = 4;
		if (title != null) {
			titleFont.drawStringAligned(g, title, screenWidth >> 1, y, Graphics.HCENTER);
			y += titleFont.getHeight() + 4;
		}
		String[] text = lines;
		if (text != null) {
			if (scrolling) {
				// The text starts below the screen and moves up one pixel per 40 ms. It repeats
				// every screen height plus text height. With a 320-pixel screen and ten 12-pixel
				// lines, the period is 440 pixels or 17.6 s, and at 4 s y is 220.
				y = screenHeight - scrollTime / 40 % (screenHeight + text.length * h);
			}
			for (int i = 0; i < text.length; ++i, y += h) {
				f.drawString(g, text[i], 4, y);
			}
		}
		String[] entries = items;
		if (entries != null) {
			for (int i = 0; i < entries.length; ++i, y += h) {
				if (i == cursor) {
					g.setColor(0x303070);
					g.fillRect(0, y, screenWidth, h);
					if (pointer != null) {
						pointer.paintAt(g, 8, y + (h >> 1));
					}
				}
				f.drawStringAligned(g, entries[i], screenWidth >> 1, y, Graphics.HCENTER);
			}
		}
	}

	/**
	 * Only presses count. It is synchronized with takeKeys so a press is not lost between reading
	 * and clearing the mask.
	 */
	public static synchronized void keyEvent(int code, boolean down) {
		if (!down) {
			return;
		}
		// The soft keys are matched by their configured codes before any game action.
		if (code == leftKey) {
			keys |= 32;
		} else if (code == rightKey) {
			keys |= 64;
		} else {
			// getGameAction throws IllegalArgumentException for a code that is not a valid key;
			// such keys are ignored.
			try {
				switch (canvas.getGameAction(code)) {
					case Canvas.UP:
						keys |= 1;
						break;
					case Canvas.DOWN:
						keys |= 2;
						break;
					case Canvas.LEFT:
						keys |= 4;
						break;
					case Canvas.RIGHT:
						keys |= 8;
						break;
					case Canvas.FIRE:
						keys |= 16;
				}
			} catch (Exception e) {
			}
		}
	}

	public static void commandEvent(Command cmd) {
		// A BACK command acts as the right soft key, so choose returns -1; any other command acts
		// as the left one.
		keyEvent(cmd.getCommandType() == Command.BACK ? rightKey : leftKey, true);
	}

	public static void onSizeChanged(int width, int height) {
		screenWidth = width;
		// variance is added to the reported height.
		screenHeight = height + variance;
	}

	/**
	 * MainMidlet.run reads state once and clears its own slot when the job ends.
	 */
	public static void startJob(int job) {
		// state is set before the thread starts, so the new job reads its own number.
		state = job;
		(pending[job] = new Thread(host)).start();
	}

	private static synchronized int takeKeys() {
		int pressed = keys;
		keys = 0;
		return pressed;
	}

	private static int waitKeys() {
		int pressed;
		// Polls every 50 ms until a key has been pressed.
		while ((pressed = takeKeys()) == 0) {
			Utils.sleep(50L);
		}
		return pressed;
	}

	private static void show(String head, String[] text, String[] entries, int at) {
		title = head;
		lines = text;
		items = entries;
		cursor = at;
	}

	/**
	 * Shows a list and waits: up/left and down/right move, fire returns the entry, the left soft key
	 * returns it plus 256, the right soft key returns -1.
	 */
	private static int choose(String head, String[] text, String[] entries, int at) {
		show(head, text, entries, at);
		while (true) {
			int pressed = waitKeys();
			// 5 is up or left, and 10 is down or right. One action is taken per batch of keys, in
			// this order, so up wins over fire pressed with it.
			if ((pressed & 5) != 0) {
				// Adding length - 1 keeps the remainder positive when the cursor wraps from 0 to
				// the last entry.
				cursor = (cursor + entries.length - 1) % entries.length;
			} else if ((pressed & 10) != 0) {
				cursor = (cursor + 1) % entries.length;
			} else if ((pressed & 16) != 0) {
				return cursor;
			} else if ((pressed & 32) != 0) {
				// Callers strip the flag with & 255, so lists longer than 256 entries cannot be
				// told apart.
				return cursor | 256;
			} else if ((pressed & 64) != 0) {
				return -1;
			}
		}
	}

	private static String[] wrapLines(String text) {
		char[][] wrapped = font.wrap(text, screenWidth - 8);
		// wrap gives the characters, then each line's start, then each line's length.
		String[] result = new String[wrapped[1].length];
		for (int i = 0; i < result.length; ++i) {
			result[i] = new String(wrapped[0], wrapped[1][i], wrapped[2][i]);
		}
		return result;
	}

	/**
	 * Job 0: the index and locale (chosen from the index's languages when "multi"), the modules and
	 * animation banks, the fonts, the timelines, the strings, GameData, the options and the demo's
	 * play count; then the menu.
	 */
	public static void initGame() throws IOException {
		loadIndex();
		selectLocale(getProperty("Glu-Locale", null));
		loadModules();
		// Each font id packs its sheet resource in the high 32 bits and its metrics in the low 32.
		font = new BitmapFont(50332352L << 32 | 50332353L);
		titleFont = new BitmapFont(50332354L << 32 | 50332355L);
		// Variant 0 comes first, and that call also loads the bank's data; the other variants only
		// add images.
		for (int b = 0; b < animationFrames.length; ++b) {
			loadBank(b, 0);
			for (int v = 1; v < moduleMapIndices[b].length; ++v) {
				loadBank(b, v);
			}
		}
		timelines = new Timeline[] { new Timeline(0), new Timeline(1) };
		timeline = timelines[0];
		(pointer = new Layout((byte) 0)).setSequence(0, true, 0);
		if (locale < 0) {
			int c;
			// The right soft key cannot skip this choice; the prompt repeats.
			while ((c = choose(null, null, localeTitles, 0)) < 0) {
			}
			// & 255 drops the left soft key's flag.
			locale = c & 255;
		}
		// Read only after the locale is known, since these ids name the locale's bank.
		strings = new String[24];
		for (int i = 0; i < strings.length; ++i) {
			strings[i] = readString(570360297 + i);
		}
		GameData.load();
		byte[] record = readRecord("options");
		if (record != null) {
			// The first byte of "options" is the speed.
			speed = record[0];
		}
		if (demo) {
			// The store keeps the plays left; each start counts one.
			plays = (record = readRecord("demo")) != null ? record[0] : playLimit;
			// The stored count is lowered at each start. With a limit of 3, the first start sees 3
			// and stores 2. Once a start sees 0, demoOver ends the demo.
			writeRecord("demo", new byte[] { (byte) (plays - 1) });
		}
		startJob(4);
	}

	public static void runMenu() {
		inTable = false;
		timeline = timelines[0];
		// Six slots fit every entry. The more games entry shows only when an upsell address is
		// set.
		String[] labels = new String[6];
		int[] jobs = new int[6];
		int n = 0;
		labels[n] = strings[1];
		jobs[n++] = 5;
		labels[n] = strings[2];
		jobs[n++] = 6;
		labels[n] = strings[3];
		jobs[n++] = 7;
		labels[n] = strings[4];
		jobs[n++] = 8;
		if (upsellUrl != null) {
			labels[n] = strings[5];
			jobs[n++] = 2;
		}
		labels[n] = strings[6];
		jobs[n++] = 3;
		String[] entries = new String[n];
		System.arraycopy(labels, 0, entries, 0, n);
		int c;
		// The right soft key does nothing here.
		while ((c = choose(strings[0], null, entries, 0)) < 0) {
		}
		c &= 255;
		if (jobs[c] == 2) {
			// Job 2 is given the address through url.
			url = upsellUrl;
		}
		startJob(jobs[c]);
	}

	/**
	 * Job 5: one round at the table, seated first when no table is in play. Seats act in turn from
	 * the dealer's left (the player's by keys, the others by Unit's rules) until one is left or none
	 * can act; the best hand left wins. Then the results.
	 */
	public static void runLevel() {
		// A table is seated only when none is in play. Loading a slot fills units first.
		boolean fresh = unitCount() == 0;
		if (demoOver(fresh)) {
			expire();
			return;
		}
		if (fresh) {
			seatTable();
		}
		inTable = true;
		timeline = timelines[1];
		int n = unitCount();
		// The base bet is a twentieth of the table's chips, at least 1: 1000 chips give 50.
		bet = Math.max(1, GameData.getValue(level, 1) / 20);
		currentBet = bet;
		aggressor = -1;
		// The dealer moves one seat each round.
		dealer = (dealer + 1) % n;
		Unit me = unitAt(currentPlayer);
		int chips = me.chips;
		for (int i = 0; i < n; ++i) {
			Unit u = unitAt(i);
			u.staked = u.inPot = 0;
			u.acted = 0;
			// State -3 keeps the seat out of this round; -1 marks a seat dealt in.
			if (u.isBusted() || u.sittingOut) {
				u.state = -3;
			} else {
				u.state = -1;
				// The two ranks, 1 to 13, are drawn independently, so pairs occur.
				u.setRanks((byte) randomInt(1, 13), (byte) randomInt(1, 13));
			}
		}
		turn = dealer;
		// turn advances before anyone acts, so the first to act sits left of the dealer. The round
		// ends when at most one dealt seat has not folded, or when nobody is left to act.
		while (liveCount() - deadCount() > 1 && (pendingCount() > 0 || canAct(unitAt(turn)))) {
			turn = (turn + 1) % n;
			Unit u = unitAt(turn);
			if (!canAct(u)) {
				continue;
			}
			byte action;
			if (turn == currentPlayer) {
				int c;
				// The call entry shows what the player must add to match. The cursor starts on
				// call.
				String[] choices = { strings[12], strings[13] + " " + (currentBet - u.staked), strings[14], strings[15] };
				while ((c = choose(GameData.getName(level, 1), tableLines(), choices, 1)) < 0) {
				}
				action = ACTIONS[c & 255];
			} else {
				show(GameData.getName(level, 1), tableLines(), null, 0);
				// Speed 1 waits 750 ms before each other seat acts, and speed 3 waits 250 ms.
				Utils.sleep((4 - u.speed) * 250L);
				// -1 means chooseAction gave no action.
				if ((action = u.chooseAction()) == -1) {
					action = u.chooseAltAction();
				}
			}
			act(u, action);
			// The demo is checked after every action, so the time limit can end a round part way.
			if (demoOver(false)) {
				expire();
				return;
			}
		}
		Unit winner = null;
		for (int i = 0; i < n; ++i) {
			Unit u = unitAt(i);
			// Ties keep the earlier seat, since only a higher value replaces the winner.
			if (u.isActive() && (winner == null || handValue(u) > handValue(winner))) {
				winner = u;
			}
		}
		// The winner takes from each seat at most what it put in itself; the rest goes back.
		int pot = 0;
		// If the winner put in 100 and another seat put in 300, the winner takes 100 from that
		// seat and 200 goes back to it.
		for (int i = 0; i < n; ++i) {
			Unit u = unitAt(i);
			int part = Math.min(u.inPot, winner.inPot);
			pot += part;
			u.chips += u.inPot - part;
		}
		winner.state = 9;
		winner.potWon = pot;
		winner.accumulate();
		// The player's score moves by the change in their chips over the round.
		me.addWinnings(me.chips - chips);
		for (int i = 0; i < n; ++i) {
			if (unitAt(i).chips == 0) {
				// A seat left with no chips is marked with -1 chips.
				unitAt(i).chips = -1;
			}
		}
		lastWinner = winner;
		lastPot = pot;
		++rounds;
		startJob(9);
	}

	/**
	 * Actions: 3 fold (a check when nothing is to match), 4 call, 5 bet, 6 raise by two bets (at
	 * most the seat's cap), 7 all in.
	 */
	private static void act(Unit u, byte action) {
		// Fold applies only when there is something to match. Action 3 with nothing to match takes
		// the last branch and ends as state 4.
		if (action == 3 && currentBet > u.staked) {
			u.state = 2;
		} else if (action == 7) {
			// All in stakes the whole stack and raises the bet only when the stack exceeds it.
			int all = u.staked + u.chips;
			if (all > currentBet) {
				currentBet = all;
				aggressor = turn;
			}
			u.consume(all);
		} else {
			if (action == 5 || action == 6) {
				// A bet adds one base bet and a raise adds two, either capped at the seat's cap.
				currentBet += Math.min(action == 5 ? bet : bet << 1, u.cap);
				aggressor = turn;
			}
			u.consume(currentBet);
			// A state 7 already set is kept.
			if (u.state != 7) {
				u.state = action == 3 ? 4 : action;
			}
		}
		// acted stops canAct from giving the seat another turn until the bet rises past its stake.
		u.acted = 1;
	}

	private static String[] tableLines() {
		int n = unitCount();
		String[] text = new String[n + 1];
		int pot = 0;
		for (int i = 0; i < n; ++i) {
			Unit u = unitAt(i);
			pot += u.inPot;
			// "> " marks the seat to act. The last line holds the pot.
			StringBuffer line = new StringBuffer(i == turn ? "> " : "  ").append(u.name).append(' ');
			if (u.isBusted()) {
				line.append('-');
			} else {
				line.append(u.chips).append(u.state == 2 ? " " + strings[12] : u.state == 7 ? " " + strings[15] : "");
			}
			text[i] = line.toString();
		}
		text[n] = strings[16] + " " + pot;
		return text;
	}

	/**
	 * A table stage that GameData lays out seats its line-up, any other five players at random;
	 * every seat starts with the table's chips.
	 */
	private static void seatTable() {
		GameData.releasePlayers();
		int chips = GameData.getValue(level, 1);
		// Stages that GameData lays out use their line-up, where a negative entry is an empty
		// seat. Later stages pick players at random.
		int[] lineup = stage < GameData.getFrameCount(level) ? GameData.buildLineup(level, stage) : GameData.pickPlayers();
		currentPlayer = 0;
		// The player always takes seat 0, as type 3; the others are type 5.
		addUnit(strings[11], (byte) 3, (byte) -1, (short) 0, false);
		unitAt(0).chips = chips;
		for (int i = 0; i < lineup.length; ++i) {
			if (lineup[i] >= 0) {
				addUnit(GameData.getPlayerName(lineup[i]), (byte) 5, (byte) -1, (short) lineup[i], false);
				unitAt(unitCount() - 1).chips = chips;
			}
		}
		// Counts tables for the demo's game limit.
		++games;
	}

	private static int handValue(Unit u) {
		// The best non-pair, 13 and 12, scores 194, below the lowest pair, 1 and 1, at 211. A pair
		// of 13 scores 391.
		int high = Math.max(u.ranks[0], u.ranks[1]);
		int low = Math.min(u.ranks[0], u.ranks[1]);
		// A pair beats two different ranks; then the higher rank counts, then the lower.
		return (high == low ? 196 : 0) + high * 14 + low;
	}

	/**
	 * Job 9: the round's winner and pot, the player's chips and score. A busted player goes back to
	 * the menu; a player left alone has won the table, and GameData.canAdvance decides whether its
	 * next stage or the next table follows.
	 */
	public static void runResults() {
		inTable = false;
		Unit me = unitAt(currentPlayer);
		String outcome = "";
		int next = 5;
		// A busted player returns to the menu, and the table is dropped below.
		if (me.isBusted()) {
			outcome = strings[22];
			next = 4;
		} else if (liveCount() == 1) {
			outcome = strings[21];
			if (GameData.canAdvance(level, stage + 1, 1, false)) {
				++stage;
			} else {
				// After the eighteenth table, the level wraps to 0.
				level = (level + 1) % 18;
				stage = 0;
			}
		}
		if (outcome.length() > 0) {
			// A won or lost table is cleared, so the next round seats a new one.
			units.removeAllElements();
		}
		String[] text = { lastWinner.name + " " + strings[17] + " " + lastPot, strings[18] + " " + Math.max(me.chips, 0), strings[19] + " " + score + " (" + GameData.getRate(0, rounds) + ")", outcome };
		// The right soft key goes to the menu instead of the next round.
		if (choose(null, text, new String[] { strings[20] }, 0) < 0) {
			next = 4;
		}
		startJob(next);
	}

	/**
	 * Job 6: the speed of the other seats, 1 to 3, kept in the "options" store.
	 */
	public static void runOptions() {
		while (choose(strings[2], null, new String[] { strings[7] + " " + speed }, 0) >= 0) {
			// Speed cycles 1, 2, 3, 1, and each change is stored at once.
			speed = speed % 3 + 1;
			writeRecord("options", new byte[] { (byte) speed });
		}
		startJob(4);
	}

	/**
	 * Job 7: the credits text scrolls until a key is pressed.
	 */
	public static void runCredits() {
		// Resetting the time starts the text below the screen.
		scrollTime = 0;
		scrolling = true;
		show(strings[3], wrapLines(strings[8]), null, 0);
		waitKeys();
		scrolling = false;
		startJob(4);
	}

	/**
	 * Job 8: three slots, stores "slot0" to "slot2", each the table's level and stage and then the
	 * seat list PlayerList.read reads. The left soft key keeps the table in play; fire seats a kept
	 * one and plays it.
	 */
	public static void runSaveSlots() throws IOException {
		int c = 0;
		while (true) {
			String[] slots = new String[3];
			for (int i = 0; i < 3; ++i) {
				byte[] record = readRecord("slot" + i);
				slots[i] = (i + 1) + ": " + (record == null ? strings[9] : GameData.getName(record[0], 1));
			}
			// & 255 keeps the cursor on the slot last chosen.
			if ((c = choose(strings[4], new String[] { strings[10] }, slots, c & 255)) < 0) {
				break;
			}
			String name = "slot" + (c & 255);
			byte[] record = readRecord(name);
			if ((c & 256) != 0) {
				// Only a table in play whose player is not busted is saved; otherwise the left
				// soft key does nothing.
				if (unitCount() > 0 && !unitAt(currentPlayer).isBusted()) {
					writeRecord(name, saveTable());
				}
			} else if (record != null) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
				// The order is saveTable's: level, stage, then the seats.
				level = in.readByte();
				stage = in.readByte();
				// The old table is cleared before the saved seats are applied.
				units.removeAllElements();
				PlayerList seats = new PlayerList();
				seats.read(in);
				seats.applyPlayers();
				startJob(5);
				return;
			}
		}
		startJob(4);
	}

	/**
	 * Busted seats are left out. Only seats of type 3 keep their chips in this form.
	 */
	private static byte[] saveTable() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(level);
		out.writeByte(stage);
		// The seats are counted first because the count comes before them.
		int n = 0;
		for (int i = 0; i < unitCount(); ++i) {
			if (!unitAt(i).isBusted()) {
				++n;
			}
		}
		out.writeByte(n);
		out.writeByte(1);
		for (int i = 0; i < unitCount(); ++i) {
			Unit u = unitAt(i);
			if (u.isBusted()) {
				continue;
			}
			out.writeByte(u.type);
			if (u.type == 3) {
				out.writeByte(u.avatar);
				out.writeInt(localClientId);
				out.writeInt(u.chips);
			}
			out.writeUTF(u.name);
		}
		return bytes.toByteArray();
	}

	/**
	 * The demo ends once the plays are used up, the time at the table is over, or, for a new table,
	 * the tables are used up.
	 */
	private static boolean demoOver(boolean newGame) {
		// A limit of 0 turns its check off. The table limit counts only when a new table would be
		// seated.
		return demo && (playLimit > 0 && plays <= 0 || timeLimit > 0 && playTime >= timeLimit || newGame && gameLimit > 0 && games >= gameLimit);
	}

	private static void expire() {
		inTable = false;
		show(null, wrapLines(strings[23]), null, 0);
		waitKeys();
		url = demoUrl;
		startJob(2);
	}

	private static byte[] readRecord(String name) {
		try {
			RecordStore store = Launcher.openRecordStore(name, false);
			// Only record 1 is used. A missing store or any failure gives null.
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	private static void writeRecord(String name, byte[] data) {
		try {
			RecordStore store = Launcher.openRecordStore(name, true);
			// The first write adds record 1, and later writes replace it. Failures are dropped.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Layout: an int count and that many ints (where type 6 ids lead), an unsigned byte count of
	 * locales, then each locale's UTF name, UTF title and int bank id.
	 */
	private static void loadIndex() throws IOException {
		DataInputStream in = openStream(50332345);
		indexIds = new int[in.readInt()];
		for (int i = 0; i < indexIds.length; ++i) {
			indexIds[i] = in.readInt();
		}
		int n = in.readUnsignedByte();
		localeNames = new String[n];
		localeTitles = new String[n];
		localeBanks = new int[n];
		for (int i = 0; i < n; ++i) {
			localeNames[i] = in.readUTF();
			localeTitles[i] = in.readUTF();
			localeBanks[i] = in.readInt();
		}
		in.close();
	}

	/**
	 * "multi" selects none (-1); an unknown name falls back to the first entry.
	 */
	private static void selectLocale(String name) {
		if ("multi".equals(name)) {
			locale = -1;
		} else {
			// The search counts down and never compares entry 0, so a missing or unknown name
			// selects 0. With names {"en", "fr"}, "fr" gives 1 and "xx" gives 0.
			for (locale = localeNames.length; --locale > 0 && !localeNames[locale].equals(name);) {
			}
		}
	}

	public static DataInputStream openStream(int id) throws IOException {
		// Ids with 6 in bits 24 to 28 point into the index; their low 15 bits pick the real id.
		if ((id & 0x1f000000) == 100663296) {
			id = indexIds[id & 0x7fff];
		}
		// Cleared so readResource can tell a bank entry, read into lastBytes, from a plain file.
		lastBytes = null;
		if ((id & 0x20000000) != 0) {
			int bank = id >>> 16 & 0xff;
			if (bank == 255) {
				bank = localeBanks[locale] & 0x7fff;
			}
			// The bank's header is read again only when another bank is asked for.
			if (bank != currentBank) {
				seekBank(bank);
			}
			int entry = entryIds.length;
			// Entries match on the low 15 bits of the id.
			while (--entry >= 0 && (entryIds[entry] & 0x7fff) != (id & 0x7fff)) {
			}
			int start = entryOffsets[entry];
			// The bank stream only moves forward; an earlier entry reopens it.
			if (start < bankPos) {
				seekBank(bank);
			}
			// skip may move fewer bytes than asked, so it repeats until the entry's start is
			// reached.
			for (int skip = start - bankPos; skip > 0; skip -= (int) bankStream.skip(skip)) {
			}
			bankStream.readFully(lastBytes = new byte[entryOffsets[entry + 1] - start]);
			// bankPos follows the bank stream, so the next entry skips only the gap.
			bankPos = entryOffsets[entry + 1];
			return new DataInputStream(new ByteArrayInputStream(lastBytes));
		}
		// A plain file is named by the hex of the id's low 15 bits; the result is null when the
		// file is missing.
		InputStream in = Launcher.getResourceAsStream("/" + Integer.toHexString(id & 0x7fff));
		return in == null ? null : new DataInputStream(in);
	}

	/**
	 * Header: u16 flags (0x8000 sequential ids, 0x4000 int offsets), u16 count, the first id when
	 * sequential, per entry its u16 id unless sequential and its offset from the bank's start, then
	 * an int end offset.
	 */
	private static void seekBank(int bank) throws IOException {
		if (bankStream != null) {
			bankStream.close();
		}
		// currentBank is set first. The bank itself opens as the plain file named by its number,
		// since that number has no bank bit.
		bankStream = openStream(currentBank = bank);
		int flags = bankStream.readUnsignedShort();
		int n = bankStream.readUnsignedShort();
		entryIds = new int[n];
		entryOffsets = new int[n + 1];
		// bankPos counts the header bytes: 2 for flags, 2 for the count, 2 per u16 offset and 4
		// for the end offset. Int offsets add 2 more each, and ids add 2 each below. With 3
		// entries and no flags, 8 + 6 + 6 = 20.
		bankPos = 8 + (n << 1);
		if ((flags & 0x4000) != 0) {
			bankPos += n << 1;
		}
		int first = 0;
		if ((flags & 0x8000) != 0) {
			first = bankStream.readUnsignedShort();
			bankPos += 2;
		}
		for (int i = 0; i < n; ++i) {
			if ((flags & 0x8000) != 0) {
				entryIds[i] = first + i;
			} else {
				entryIds[i] = bankStream.readUnsignedShort();
				bankPos += 2;
			}
			entryOffsets[i] = (flags & 0x4000) != 0 ? bankStream.readInt() : bankStream.readUnsignedShort();
		}
		entryOffsets[n] = bankStream.readInt();
	}

	/**
	 * Null when the resource is missing or unreadable.
	 */
	public static byte[] readResource(int id) {
		try {
			DataInputStream in = openStream(id);
			if (lastBytes != null) {
				// A bank entry's bytes are already in memory and are returned as they are, not
				// copied.
				return lastBytes;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[128];
			for (int n; (n = in.read(chunk)) != -1;) {
				out.write(chunk, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	public static String readString(int id) {
		try {
			// A missing resource gives null here too, since null bytes make the constructor throw.
			return new String(readResource(id), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * t is a fraction out of 1024: lerp(0, 100, 512) is 50.
	 */
	public static int lerp(int from, int to, int t) {
		// The long keeps (to - from) * t from overflowing, since positions carry 10 fraction bits
		// and t goes to 1024.
		return from + (int) ((long) (to - from) * t >> 10);
	}

	/**
	 * Milliseconds in 1/1024 s: 1000 gives 1024.
	 */
	public static int curveValue(int time) {
		return (int) ((long) time * 1024L / 1000L);
	}

	public static int fixedRatio(int part, int whole) {
		// 1 of 4 gives 256. whole must not be 0.
		return (int) (((long) part << 10) / whole);
	}

	public static int toFixed(int value) {
		return value << 10;
	}

	public static int roundFixed(int value) {
		return value >> 10;
	}

	public static int randomInt(int low, int high) {
		// Both ends are included: randomInt(1, 13) gives 1 to 13.
		return low + Math.abs(random.nextInt() % (high - low + 1));
	}

	public static void shuffle(int[] values) {
		// Working from the end down, each value swaps with one at or below its own index.
		for (int i = values.length - 1; i > 0; --i) {
			int j = randomInt(0, i);
			int swap = values[i];
			values[i] = values[j];
			values[j] = swap;
		}
	}

	/**
	 * The module table: u16 count of image modules (ids from 0), each an int image resource id, a
	 * flags byte and a type byte; u16 count of colour modules (ids from 657), each an int colour (-1
	 * none), short width, short height and a type byte; an unsigned byte count of module maps, each
	 * a u16 count of (short module, short replacement, short x, short y) sorted by module; an
	 * unsigned byte count of animation banks.
	 */
	private static void loadModules() throws IOException {
		DataInputStream in = openStream(50332346);
		int n = in.readUnsignedShort();
		imageIds = new int[n];
		imageFlags = new byte[n];
		imageTypes = new byte[n];
		images = new Engine[n];
		for (int i = 0; i < n; ++i) {
			imageIds[i] = in.readInt();
			imageFlags[i] = in.readByte();
			imageTypes[i] = in.readByte();
		}
		n = in.readUnsignedShort();
		moduleColors = new int[n];
		colorSizes = new int[n];
		colorTypes = new byte[n];
		for (int i = 0; i < n; ++i) {
			moduleColors[i] = in.readInt();
			// Width goes in the high 16 bits. The mask keeps a negative height from spilling into
			// them.
			colorSizes[i] = in.readShort() << 16 | in.readShort() & 0xffff;
			colorTypes[i] = in.readByte();
		}
		n = in.readUnsignedByte();
		moduleMapKeys = new short[n][];
		moduleMapIds = new short[n][];
		moduleMapOffsetX = new short[n][];
		moduleMapOffsetY = new short[n][];
		for (int i = 0; i < n; ++i) {
			int m = in.readUnsignedShort();
			moduleMapKeys[i] = new short[m];
			moduleMapIds[i] = new short[m];
			moduleMapOffsetX[i] = new short[m];
			moduleMapOffsetY[i] = new short[m];
			for (int j = 0; j < m; ++j) {
				moduleMapKeys[i][j] = in.readShort();
				moduleMapIds[i][j] = in.readShort();
				moduleMapOffsetX[i][j] = in.readShort();
				moduleMapOffsetY[i][j] = in.readShort();
			}
		}
		n = in.readUnsignedByte();
		animationFrames = new short[n][][];
		animationFrameSpans = new int[n][][];
		framePartCounts = new int[n][];
		framePartIds = new short[n][][];
		framePartOffsets = new int[n][][];
		partModuleCounts = new int[n][];
		partModuleIds = new short[n][][];
		partModuleOffsets = new int[n][][];
		moduleMapIndices = new byte[n][];
		// Per-bank arrays stay null until loadBank fills them.
		in.close();
	}

	/**
	 * Loads animation bank 'bank' once and the images its modules draw under map 'variant'. A bank:
	 * an unsigned byte count of variants, each a module map index byte (-1 none); the parts, a u16
	 * count of (unsigned byte count of (short module, int x << 16 | y)); the frames in the same form
	 * of (short part, int offset); the animations, a u16 count of (unsigned byte count of (short
	 * frame, u16 span)).
	 */
	public static void loadBank(int bank, int variant) {
		try {
			// A bank's data loads once; later calls for other variants only load images.
			if (animationFrames[bank] == null) {
				DataInputStream in = openStream(50332347 + bank);
				in.readFully(moduleMapIndices[bank] = new byte[in.readUnsignedByte()]);
				readGroups(in, bank, partModuleCounts, partModuleIds, partModuleOffsets);
				readGroups(in, bank, framePartCounts, framePartIds, framePartOffsets);
				int n = in.readUnsignedShort();
				short[][] frames = new short[n][];
				animationFrameSpans[bank] = new int[n][];
				for (int i = 0; i < n; ++i) {
					int m = in.readUnsignedByte();
					frames[i] = new short[m];
					animationFrameSpans[bank][i] = new int[m];
					for (int j = 0; j < m; ++j) {
						frames[i][j] = in.readShort();
						animationFrameSpans[bank][i][j] = in.readUnsignedShort();
					}
				}
				animationFrames[bank] = frames;
				in.close();
			}
			// A module map index of -1 leaves the modules as they are.
			int map = moduleMapIndices[bank][variant];
			for (int i = 0; i < partModuleIds[bank].length; ++i) {
				for (int j = 0; j < partModuleIds[bank][i].length; ++j) {
					int id = partModuleIds[bank][i][j];
					if (map != -1) {
						// The map is searched from the end, and the first match replaces the
						// module id.
						for (int k = moduleMapKeys[map].length; --k >= 0;) {
							if (moduleMapKeys[map][k] == id) {
								id = moduleMapIds[map][k];
								break;
							}
						}
					}
					// Colour modules have no image to load.
					if (isImageModule(id)) {
						getModuleImage(id, true);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	private static void readGroups(DataInputStream in, int bank, int[][] counts, short[][][] ids, int[][][] offsets) throws IOException {
		int n = in.readUnsignedShort();
		counts[bank] = new int[n];
		ids[bank] = new short[n][];
		offsets[bank] = new int[n][];
		for (int i = 0; i < n; ++i) {
			int m = counts[bank][i] = in.readUnsignedByte();
			ids[bank][i] = new short[m];
			offsets[bank][i] = new int[m];
			for (int j = 0; j < m; ++j) {
				ids[bank][i][j] = in.readShort();
				offsets[bank][i][j] = in.readInt();
			}
		}
	}

	public static boolean isImageModule(int id) {
		return id < 657;
	}

	/**
	 * Layout asks without load: loadBank has loaded the image by then.
	 */
	public static Engine getModuleImage(int id, boolean load) {
		if (load && images[id] == null) {
			images[id] = new Engine(readResource(imageIds[id]));
		}
		return images[id];
	}

	/**
	 * Width in the high 16 bits and height in the low 16, as the module is drawn (swapped by its
	 * own flag 4).
	 */
	public static int getModuleSize(int id) {
		if (!isImageModule(id)) {
			// Colour module ids start at 657, so id 657 is colour entry 0.
			return colorSizes[id - 657];
		}
		Engine module = images[id];
		return (imageFlags[id] & 4) == 0 ? module.width << 16 | module.height : module.height << 16 | module.width;
	}

	public static int getModuleFlags(int id) {
		return isImageModule(id) ? imageFlags[id] : 0;
	}

	public static int getModuleType(int id) {
		return isImageModule(id) ? imageTypes[id] : colorTypes[id - 657];
	}

	/**
	 * The module's own flags apply first: under its axis swap, the frame's X and Y flips trade
	 * places.
	 */
	public static int combineFlags(int flags, int own) {
		// With the module's own swap 4 and the frame's Y flip 1, the flip becomes an X flip 2 and
		// the swap stays, giving 6. Two swaps cancel.
		return ((own & 4) != 0 ? (flags & 1) << 1 | (flags & 2) >> 1 : flags & 3) ^ own & 3 | (flags ^ own) & 4;
	}

	/**
	 * Only drawing skips, a module wholly off the screen.
	 */
	public static boolean shouldSkipModule(int mode, int id, int x, int y) {
		int size = getModuleSize(id);
		// Only mode 0 skips. Sizes are taken as drawn.
		return mode == 0 && (x >= screenWidth || y >= screenHeight || x + (size >>> 16) <= 0 || y + (size & 0xffff) <= 0);
	}

	public static int unitCount() {
		return units.size();
	}

	public static Unit unitAt(int index) {
		return (Unit) units.elementAt(index);
	}

	public static void addUnit(String name, byte type, byte state, short avatar, boolean out) {
		Unit u = new Unit(name);
		u.setup(name, type);
		u.state = state;
		u.avatar = avatar;
		u.sittingOut = out;
		u.speed = (byte) speed;
		units.addElement(u);
	}

	/**
	 * The seat whose bet is to be matched, or before any raise the seat to act.
	 */
	public static int currentIndex() {
		return aggressor >= 0 ? aggressor : turn;
	}

	/**
	 * 1 once a seat has raised in this round.
	 */
	public static int currentPhase() {
		return aggressor >= 0 ? 1 : 0;
	}

	public static boolean canAct(Unit u) {
		// A seat acts if it is still in, has chips, and either has not acted or is behind the bet.
		return u.isActive() && u.hasChips() && (u.acted == 0 || u.staked < currentBet);
	}

	/**
	 * Seats dealt in this round.
	 */
	public static int liveCount() {
		int n = 0;
		for (int i = 0; i < unitCount(); ++i) {
			if (!unitAt(i).isBusted() && unitAt(i).state != -3) {
				++n;
			}
		}
		return n;
	}

	/**
	 * Seats that folded in this round.
	 */
	public static int deadCount() {
		int n = 0;
		for (int i = 0; i < unitCount(); ++i) {
			if (unitAt(i).state == 2) {
				++n;
			}
		}
		return n;
	}

	/**
	 * A stack below this goes all in.
	 */
	public static int lowThreshold() {
		return bet * 3;
	}

	/**
	 * The other seats that still have to act.
	 */
	public static int pendingCount() {
		int n = 0;
		for (int i = 0; i < unitCount(); ++i) {
			if (i != turn && canAct(unitAt(i))) {
				++n;
			}
		}
		return n;
	}

	/**
	 * 0 for a hand that folds to a bet: neither two high ranks nor a pair.
	 */
	public static int ratingOf(Unit u) {
		// The result is 0 to 2.
		return (u.hasHighRanks() ? 1 : 0) + (u.ranks[0] == u.ranks[1] ? 1 : 0);
	}

	public static int getCurrentBet() {
		return currentBet;
	}

	public static void onAllIn() {
		++allIns;
	}

	/**
	 * The player's chips won or lost in a round.
	 */
	public static void onWinningsChanged(int delta) {
		score += delta;
	}

	public static int[] newIntArray() {
		return new int[3];
	}

	public static int statAt(int[] stats, int index) {
		return stats[index];
	}

	public static void setBuffer(byte[] log) {
		buffer = log;
	}
}
