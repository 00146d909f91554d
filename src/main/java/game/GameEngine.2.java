package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Launcher;

public final class GameEngine {
	public static final boolean[] flags = new boolean[3];
	public static byte difficulty = 0;
	public static boolean connected = false;
	public static boolean cheatsEnabled = false;
	public static GameCanvas canvas;
	public static InputState input;
	private static int tickCount = 0;
	private static int frameCounter2 = 0;
	private static boolean paused = false;
	private static boolean isFirstRun = true;
	private static boolean firstRun = true;
	private static boolean finished2 = false;
	public static Display display;
	public static int screenHeight;
	public static int screenWidth;
	private static int baseY3;
	private static int centerX4;
	private static boolean buffered;
	private static Image bufferImage = null;
	private static Graphics bufferGraphics = null;
	private static int bufferMode = 0;
	private static int[] rgbBuffer;
	private static int[] data;
	private static Image noteImage = null;
	private static Graphics canvas2 = null;
	private static String orientation;
	private static int elapsedTicks = 0;
	private static int savedWidth = 0;
	private static String[] controlTable = new String[11];
	private static String lastName = null;
	private static long startTime;
	private static long frameDelta;
	private static long lastTime;
	public static int difficulty2 = 0;
	public static Thread gameThread;
	private static Thread loaderThread;
	private static String languageCode;
	private static String statusText;
	private static boolean debugMode = false;
	private static boolean noVibrationFlag = false;
	private static boolean forceReload = false;
	public static boolean cheatsEnabled2;
	private static boolean locked2 = false;
	public static boolean ignoreNotify = true;
	private static int canvasVariance;
	private static String version;
	private static String levelName2;
	private static boolean hasHeader = false;
	private static String bgAppsNotify = null;
	private static boolean autoPlay3 = false;
	private static boolean prefetchMidi = false;
	private static boolean prefetchHq = false;
	private static boolean realizeMidi = false;
	private static boolean realizeHq = false;
	private static boolean cpetMidi = false;
	private static boolean cpetHq = false;
	private static boolean inTransition = false;
	private static boolean progressLoaded = false;
	private static int menuIndex = 0;
	private static String demoUrl;
	private static int demoPlayLimit;
	private static int collected;
	private static int demoTimeLimit;
	private static int demoSongLimit;
	private static int demoSongTimeLimit;
	private static boolean canvasReady;
	private static boolean autoPlay;
	private static boolean modeTwoOn;
	private static boolean aborted;
	private static int frameCounter;
	private static Item[] items;
	private static int[][] valueTable;
	private static int midiOffset;
	private static int hqOffset;
	private static boolean ppmFlag;
	private static boolean pphFlag;
	private static boolean bpmRounding;
	private static boolean bpmRoundingHalf;
	private static int msqnError;
	private static boolean autoHold;
	private static boolean timeSync;
	private static boolean stateSync;
	private static int nokiaGOffset;
	private static byte clientLevel;
	private static byte clientType;
	private static short cursorIndex;
	private static int comboTimer;
	private static int actionFlags;
	private static int leftKeyCode;
	private static int rightKeyCode;
	private static int backKeyCode;
	private static boolean flipped;
	private static Command leftCommand;
	private static Command rightCommand;
	private static int padding;
	public static char[] alternateLabels;
	private static GameEngine instance;
	private static int leftKeyOffset;
	private static int rightKeyOffset;
	private static int leftCommandType;
	private static int rightCommandType;
	private static int[] keyRemap;
	private static boolean isKeysCleared;
	private static int bodyRow;
	private static int areaYIndex;
	private static int areaWidthIndex;
	private static int areaHeightIndex;
	private static int areaFieldCount;
	private static Layout camera;
	private static int boxStackId;
	private static boolean localeTest;
	private static boolean active;
	private static String labelX;
	private static boolean gridVisible;
	private static boolean detailsVisible;
	private static String[] cellLabels;
	private static int cellIndex;
	private static boolean detailVisible;
	private static char[][] listItems;
	private static boolean hasTextInput;
	private static char[] inputBuffer;
	private static int inputCursor;
	private static boolean hasScrollList;
	private static Font2 mediumFont;
	private static String labelP;
	private static boolean listActive;
	private static int[][] columnWidths;
	private static Font2 rowFont;
	private static String headerText;
	private static boolean boxActive;
	private static String boxTitle;
	private static String boxMessage;
	private static Font2 secondaryBox;
	private static int boxX2;
	private static int boxY2;
	private static int boxWidth;
	private static int boxHeight;
	private static int frameCount2;
	private static int frameTimeSum;
	private static int fpsValue;
	private static int fpsWindow;
	private static int screenState;
	public static Font2 fontRenderer;
	private static int anchorX;
	private static int anchorY;
	private static int centerX3;
	private static int boardX;
	private static int barCount;
	private static int boardY;
	private static int boardMinX;
	public static GameEngine activeScreen;

	private void loadImage(final byte[] data, final int flag) {
		// The image is decoded only once; later calls keep the first image and only update the
		// flag.
		if (this.image == null) {
			this.image = Image.createImage(data, 0, data.length);
			this.setSize(this.image.getWidth(), this.image.getHeight());
		}
		this.setFlag(flag);
	}

	private Image image;
	private Image[] images;
	private int[] pixelBuffer;

	public final void drawSprite(final Graphics graphics, final int x, final int y) {
		this.drawSpriteAligned(graphics, x, y, 0x14, 0);
	}

	public final void drawSpriteAnchored(final Graphics graphics, final int x, final int y, final int anchor) {
		this.drawSpriteAligned(graphics, x, y, 0x14, anchor);
	}

	private void drawSpriteCentered(final Graphics graphics, final int x, final int y) {
		this.drawSpriteAligned(graphics, x, y, 0x11, 0);
	}

	private void drawSpriteAligned(final Graphics graphics, int x, int y, final int anchor, final int transform) {
		// Anchor bits follow the Graphics constants: 0x20 bottom, 0x2 vertical centre, 0x8 right,
		// 0x1 horizontal centre. The position is moved to the top-left corner before drawing, so
		// the final draw always uses 0x14 (top-left).
		if ((anchor & 0x20) != 0x0) {
			y -= this.getHeight2();
		} else if ((anchor & 0x2) != 0x0) {
			y -= this.getHeight2() >> 1;
		}
		if ((anchor & 0x8) != 0x0) {
			x -= this.getWidth2();
		} else if ((anchor & 0x1) != 0x0) {
			x -= this.getWidth2() >> 1;
		}
		// A non-zero transform draws the whole image through drawRegion. The offsets above use the
		// untransformed width and height, so a 90 degree rotation of a non-square image is placed
		// by the wrong size.
		if (transform != 0) {
			graphics.drawRegion(this.image, 0, 0, this.getWidth2(), this.getHeight2(), transform, x, y, 0x14);
			return;
		}
		graphics.drawImage(this.image, x, y, 0x14);
	}

	private void drawSpriteClip(final Graphics graphics, final int srcX, final int width, final int height, final int x, final int y) {
		graphics.drawRegion(this.image, srcX, 0, width, height, 0, x, y, 20);
	}

	private static boolean isBitSet(final byte[] array, final int bit) {
		// Bit 0 of the set is the lowest bit of array[4]; bits 8 to 15 fall in array[5]. Bits
		// beyond the array length throw ArrayIndexOutOfBoundsException.
		return (array[4 + bit / 8] & 1 << bit % 8) != 0;
	}

	private static int readUnsignedShort2(final byte[] array) {
		// Reads bytes 2 and 3 as a big-endian unsigned value: bytes 0x01, 0xF4 give 500. The outer
		// mask undoes the sign extension of the short cast.
		return (65535 & (short) ((array[2] << 8 & 65280) | (array[3] & 255)));
	}

	public static GameCanvas initCanvas() {
		canvas = new GameCanvas();
		display = Launcher.getDisplay$365a8de4();
		canvasVariance = Integer.parseInt(getProperty("Glu-Canvas-Variance", "0"));
		orientation = getProperty("Glu-Force-Orientation", null);
		layoutScreen(((Displayable)canvas).getWidth(), ((Displayable)canvas).getHeight());
		autoPlay = false;
		return canvas;
	}

	public static void loadSettings(final boolean preload) {
		if (preload) {
			flags[2] = parseBoolean(getProperty("Glu-Demo-Enabled", null));
			GameEngine.hasHeader = parseBoolean(getProperty("Glu-Network-Notification", "false"));
		} else {
			version = getProperty("MIDlet-Version", "1.0.0");
			setResourceGroup(getProperty("Glu-Locale", null));
			leftKeyCode = Integer.parseInt(getProperty("Glu-Left-Key-Code", String.valueOf(-6)));
			rightKeyCode = Integer.parseInt(getProperty("Glu-Right-Key-Code", String.valueOf(-7)));
			backKeyCode = Integer.parseInt(getProperty("Glu-Back-Key-Code", String.valueOf(-11)));
			leftKeyOffset = Integer.parseInt(getProperty("Glu-Left-Key-Offset", "0"));
			rightKeyOffset = Integer.parseInt(getProperty("Glu-Right-Key-Offset", "0"));
			GameEngine.isKeysCleared = parseBoolean(getProperty("Glu-Release-All-Keys", null));
			// Setting this property swaps the two command type values, which moves the softkey
			// commands to the other sides.
			if (flipped = parseBoolean(getProperty("Glu-Softkey-Reverse", null))) {
				leftCommandType = 2;
				rightCommandType = 1;
			} else {
				leftCommandType = 1;
				rightCommandType = 2;
			}
			// The height of the image loaded here becomes the padding that is later taken off the
			// list area height.
			padding = (instance = new GameEngine(loadResourceBytes(33554815))).getHeight2();
			alternateLabels = "OK".toCharArray();
			leftCommand = new Command("+", 1, leftCommandType);
			rightCommand = new Command("-", 1, rightCommandType);
			final String property;
			if ((property = getProperty("Glu-Key-Trans", null)) != null && !property.equals("")) {
				try {
					final String[] split;
					// key translations come in pairs
					if (((split = split(property, 32)).length & 0x1) == 0x0) {
						final int[] keyRemap = new int[split.length];
						for (int i = 0; i < keyRemap.length; ++i) {
							keyRemap[i] = Integer.parseInt(split[i]);
						}
						GameEngine.keyRemap = keyRemap;
					}
				} catch (Exception ex) {
				}
			}
			String controlSpec;
			if ((controlSpec = getProperty("Glu-Control-Table", null)) != null && !controlSpec.equals("")) {
				try {
					final String[] split2 = split(controlSpec, 126);
					// The loop runs until both the split and the table are exhausted. If their
					// lengths differ, the shorter one throws, the exception is swallowed, and the
					// entries filled before that stay in place.
					for (int i = 0; i < split2.length || i < GameEngine.controlTable.length; ++i) {
						GameEngine.controlTable[i] = split2[i];
					}
				} catch (Exception ex) {
				}
			} else {
				// Slots 0 to 2 and 3 to 5 get the same three texts.
				GameEngine.controlTable[0] = getText(570360380);
				GameEngine.controlTable[1] = getText(570360327);
				GameEngine.controlTable[2] = getText(570360390);
				GameEngine.controlTable[3] = getText(570360380);
				GameEngine.controlTable[4] = getText(570360327);
				GameEngine.controlTable[5] = getText(570360390);
				GameEngine.controlTable[6] = getText(570360333);
				GameEngine.controlTable[7] = getText(570360332);
				GameEngine.controlTable[8] = getText(570360330);
				GameEngine.controlTable[9] = getText(570360225);
				GameEngine.controlTable[10] = getText(570360296);
			}
			languageCode = getProperty("Glu-Wap-Type", "0");
			if (flags[2]) {
				demoUrl = getProperty("Glu-Demo-URL", null);
				demoPlayLimit = Integer.parseInt(getProperty("Glu-Demo-Play-Limit", "0"));
				// The time limit is given in seconds and kept in milliseconds; "30" becomes 30000.
				// The song time limit below is given in minutes: "2" becomes 120000.
				demoTimeLimit = Integer.parseInt(getProperty("Glu-Demo-Time-Limit", "0")) * 1000;
				// This value is parsed but not kept, so a value that is not a number still throws
				// here.
				Integer.parseInt(getProperty("Glu-Demo-Game-Limit", "3"));
				demoSongLimit = Integer.parseInt(getProperty("Glu-Demo-Song-Limit", "3"));
				demoSongTimeLimit = Integer.parseInt(getProperty("Glu-Demo-Songtime-Limit", "2")) * 60000;
			}
			ignoreNotify = parseBoolean(getProperty("Glu-Ignore-Notify", null));
			flags[0] = parseBoolean(getProperty("Glu-Upsell-Enabled", null));
			if (flags[0]) {
				statusText = getProperty("Glu-Upsell-URL", null);
			}
			if (buffered = parseBoolean(getProperty("Glu-Use-Double-Buffer", null))) {
				bufferMode = Integer.parseInt(getProperty("Glu-Double-Pixel-Mode", "0"));
			}
			menuIndex = Integer.parseInt(getProperty("Glu-Screen-Mode", "0"));
			cheatsEnabled2 = parseBoolean(getProperty("Glu-Cheats-Enable", null));
			localeTest = parseBoolean(getProperty("Glu-Test-Localisation", null));
			tickCount = Integer.parseInt(getProperty("Glu-Idle-Threshold", "0"));
			frameCounter2 = Integer.parseInt(getProperty("Glu-Minimum-Delay", "60"));
			paused = parseBoolean(getProperty("Glu-Toggle-Fullscreen", "false"));
			nokiaGOffset = Integer.parseInt(getProperty("Glu-Nokia-G-Offset", "0"));
			GameEngine.bgAppsNotify = getProperty("Glu-BG-Apps-Notify", null);
			GameEngine.inTransition = parseBoolean(getProperty("Glu-No-SFX", "false"));
			connected = !parseBoolean(getProperty("Glu-No-Network", "false"));
			// cheatsEnabled always follows connected after settings are loaded.
			cheatsEnabled = connected;
			if (connected) {
				if ((levelName2 = getProperty("Glu-NetworkDownload-URL", null)) == null) {
					levelName2 = "http://content.example/app/fe";
				}
				try {
					difficulty = Byte.parseByte(getProperty("Glu-NetworkDownload-Format", "0"));
				} catch (Exception ex) {
					difficulty = 0;
				}
				try {
					GameEngine.clientLevel = Byte.parseByte(getProperty("Glu-SongList-ID", "2"));
				} catch (Exception ex) {
					GameEngine.clientLevel = 2;
				}
				// A song list ID of 0 is treated the same as a missing one.
				if (GameEngine.clientLevel == 0) {
					GameEngine.clientLevel = 2;
				}
				try {
					GameEngine.clientType = Byte.parseByte(getProperty("Glu-Leaderboard-Carrier", "0"));
				} catch (Exception ex) {
					GameEngine.clientType = 0;
				}
			} else {
				Options.networkEnabled = false;
			}
			String audioControl;
			if ((audioControl = getProperty("Glu-Audio-Control", null)) != null && !audioControl.equals("")) {
				try {
					// Tokens are compared after lowercasing. Exact matches are tested before the
					// prefixes, so "ppm" never reaches the "om" or "oh" prefix tests. A bad number
					// after om, oh or mq stops the parse, and later tokens are ignored.
					final String[] split3 = split(audioControl.toLowerCase(), 32);
					for (int i = 0; i < split3.length; ++i) {
						if (split3[i].equals("pm")) {
							GameEngine.prefetchMidi = true;
						} else if (split3[i].equals("ph")) {
							GameEngine.prefetchHq = true;
						} else if (split3[i].equals("rm")) {
							GameEngine.realizeMidi = true;
						} else if (split3[i].equals("rh")) {
							GameEngine.realizeHq = true;
						} else if (split3[i].equals("cm")) {
							GameEngine.cpetMidi = true;
						} else if (split3[i].equals("ch")) {
							GameEngine.cpetHq = true;
						} else if (split3[i].equals("ss")) {
							GameEngine.stateSync = true;
						} else if (split3[i].equals("ts")) {
							GameEngine.timeSync = true;
						} else if (split3[i].equals("ppm")) {
							GameEngine.ppmFlag = true;
						} else if (split3[i].equals("pph")) {
							GameEngine.pphFlag = true;
						} else if (split3[i].equals("br")) {
							GameEngine.bpmRounding = true;
						} else if (split3[i].equals("bh")) {
							GameEngine.bpmRoundingHalf = true;
						} else if (split3[i].startsWith("om")) {
							GameEngine.midiOffset = Integer.parseInt(split3[i].substring(2));
						} else if (split3[i].startsWith("oh")) {
							GameEngine.hqOffset = Integer.parseInt(split3[i].substring(2));
						} else if (split3[i].startsWith("mq")) {
							GameEngine.msqnError = Integer.parseInt(split3[i].substring(2));
						}
					}
				} catch (Exception ex) {
				}
			}
			autoHold = parseBoolean(getProperty("Glu-Disable-Multi-Key", "false"));
			GameEngine.debugMode = parseBoolean(getProperty("Glu-no-sound", null));
			// Both fields get the same parsed value.
			GameEngine.noVibrationFlag = GameEngine.locked2 = parseBoolean(getProperty("Glu-no-Vibration", null));
			GameEngine.forceReload = parseBoolean(getProperty("Glu-Sound-CPET", null));
			Integer.parseInt(getProperty("Glu-Sound-Volume-Initial", "0"));
		}
		// This runs on both the preload pass and the full pass.
		GameEngine.autoPlay3 = parseBoolean(getProperty("Glu-Only-Two-Difficulties", null));
	}

	public static void loadProgress() {
		progressLoaded = false;
		// Record layout: a boolean, then a UTF string. A record that cannot be read is deleted, so
		// the next start begins with defaults.
		if (hasRecordStore(0)) {
			ByteArrayInputStream byteArrayInputStream = null;
			DataInputStream dataInputStream = null;
			try {
				byteArrayInputStream = new ByteArrayInputStream(readRecord(0, 1));
				dataInputStream = new DataInputStream(byteArrayInputStream);
				GameEngine.modeTwoOn = dataInputStream.readBoolean();
				Options.playerName = dataInputStream.readUTF();
				GameEngine.progressLoaded = true;
			} catch (IOException ex) {
				deleteRecordStore(0);
			} finally {
				try {
					if (byteArrayInputStream != null) {
						byteArrayInputStream.close();
					}
					if (dataInputStream != null) {
						dataInputStream.close();
					}
				} catch (IOException ex) {
				}
			}
		}
		if (!progressLoaded) {
			modeTwoOn = false;
		}
		if (flags[2]) {
			if (hasRecordStore(4)) {
				// The remaining demo play count is stored as one signed byte. It is decremented
				// each time progress is loaded, so the counter drops once per launch. With a limit
				// of 3 the stored values are 2, 1, 0, -1 on successive launches.
				collected = readRecord(4, 1)[0];
			} else {
				collected = demoPlayLimit;
			}
			writeRecord(4, 1, new byte[]{(byte)(collected - 1)});
		}
	}

	public static void saveProgress() {
		ByteArrayOutputStream byteArrayOutputStream = null;
		DataOutputStream dataOutputStream = null;
		try {
			byteArrayOutputStream = new ByteArrayOutputStream(512);
			(dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeBoolean(GameEngine.modeTwoOn);
			dataOutputStream.writeUTF(Options.playerName);
			// pad the record to a fixed 512 bytes
			for (int i = 512 - byteArrayOutputStream.size(); i > 0; --i) {
				byteArrayOutputStream.write(0);
			}
			byteArrayOutputStream.close();
			writeRecord(0, 1, byteArrayOutputStream.toByteArray());
		} catch (IOException ex) {
		} finally {
			try {
				if (byteArrayOutputStream != null) {
					byteArrayOutputStream.close();
				}
				if (dataOutputStream != null) {
					dataOutputStream.close();
				}
			} catch (IOException ex) {
			}
		}
	}

	public static void layoutScreen(int width, int height) {
		height += GameEngine.canvasVariance;
		// In double-pixel mode the logical screen is half the device size in each axis; 240x320
		// becomes 120x160. Mode 1 keeps a source array and an array four times its size. Mode 2
		// keeps an image twice as wide.
		if (GameEngine.bufferMode != 0) {
			width /= 2;
			height /= 2;
			if (GameEngine.bufferImage == null || height != GameEngine.screenHeight || width != GameEngine.screenWidth) {
				if (1 == GameEngine.bufferMode) {
					GameEngine.rgbBuffer = null;
					GameEngine.data = null;
					GameEngine.rgbBuffer = new int[width * height];
					GameEngine.data = new int[(width << 1) * (height << 1)];
				} else if (2 == GameEngine.bufferMode) {
					GameEngine.noteImage = null;
					GameEngine.canvas2 = (GameEngine.noteImage = Image.createImage(width << 1, height)).getGraphics();
				}
			}
		}
		// This must be taken before screenWidth and screenHeight are overwritten below.
		boolean resized = width != GameEngine.screenWidth || height != GameEngine.screenHeight;
		if (GameEngine.orientation != null) {
			if (!((GameEngine.orientation.equals("landscape") && height < width) || (GameEngine.orientation.equals("portrait") && height > width))) {
				// the device reports the other orientation: use the saved size, or swap the axes
				if (GameEngine.elapsedTicks == 0) {
					final int swap = height;
					height = width;
					width = swap;
				} else {
					height = GameEngine.elapsedTicks;
					width = GameEngine.savedWidth;
				}
			} else {
				GameEngine.elapsedTicks = height;
				GameEngine.savedWidth = width;
				resized = true;
			}
			if (GameEngine.buffered) {
				GameEngine.bufferImage = null;
				// With a forced orientation the back buffer is rebuilt on every call, using the
				// raw canvas size rather than the adjusted one.
				GameEngine.bufferGraphics = (GameEngine.bufferImage = Image.createImage(((Displayable)canvas).getWidth(), ((Displayable)canvas).getHeight())).getGraphics();
			}
		} else if (GameEngine.buffered && (GameEngine.bufferImage == null || height > GameEngine.screenHeight || width > GameEngine.screenWidth)) {
			GameEngine.bufferImage = null;
			GameEngine.bufferGraphics = (GameEngine.bufferImage = Image.createImage(width, height)).getGraphics();
		}
		GameEngine.centerX4 = (GameEngine.screenWidth = width) >>> 1;
		GameEngine.baseY3 = (GameEngine.screenHeight = height) >>> 1;
		if (resized) {
			checkScreenMode();
			resetLayout();
			if (GameEngine.hasTextInput) {
				closeDialogs();
				// closeDialogs may clear the input, so the typed text is saved first and put back
				// after the box is reopened.
				final char[] savedInput = GameEngine.inputBuffer;
				openTextInput(GameEngine.boxTitle, GameEngine.boxMessage, GameEngine.boxX2, GameEngine.boxY2, GameEngine.boxWidth, GameEngine.boxHeight, GameEngine.inputCursor, GameEngine.secondaryBox);
				GameEngine.inputBuffer = savedInput;
			}
			if (!GameEngine.hasTextInput && GameEngine.boxActive) {
				final int[] area;
				(area = new int[GameEngine.areaFieldCount])[0] = GameEngine.screenWidth / 8;
				area[GameEngine.areaYIndex] = GameEngine.baseY3 >> 1;
				area[GameEngine.areaWidthIndex] = (GameEngine.screenWidth << 2) / 5;
				area[GameEngine.areaHeightIndex] = GameEngine.screenHeight * 5 / 8;
				closeDialogs();
				// The area above is exactly 4/5 of the width and 5/8 of the height, so these
				// clamps cannot trigger for the values set here.
				if (area[GameEngine.areaWidthIndex] > (GameEngine.screenWidth << 2) / 5) {
					area[0] += area[GameEngine.areaWidthIndex] - (GameEngine.screenWidth << 2) / 5 >> 1;
					area[GameEngine.areaWidthIndex] = (GameEngine.screenWidth << 2) / 5;
				}
				if (area[GameEngine.areaHeightIndex] > GameEngine.screenHeight * 3 / 4) {
					area[GameEngine.areaYIndex] += area[GameEngine.areaHeightIndex] - GameEngine.screenHeight * 3 / 4 >> 1;
					area[GameEngine.areaHeightIndex] = GameEngine.screenHeight * 3 / 4;
				}
				initBox(GameEngine.boxTitle, GameEngine.boxMessage, GameEngine.secondaryBox, area[0], area[GameEngine.areaYIndex], area[GameEngine.areaWidthIndex], area[GameEngine.areaHeightIndex]);
			}
			if (GameEngine.hasScrollList) {
				closeDialogs();
				GameEngine.camera.select(GameEngine.boxStackId);
				final Bounds bounds = GameEngine.camera.boundsAt(10);
				startScrollable(GameEngine.labelP, GameEngine.mediumFont, bounds.getX() - 10, bounds.getWidth() + 20, bounds.getHeight());
			}
			if (GameEngine.active) {
				closeDialogs();
				setPageText(null, GameEngine.labelX, null);
			}
			if (GameEngine.detailsVisible) {
				closeDialogs();
				GameEngine.listItems = GameEngine.fontRenderer.wrapText(GameEngine.cellLabels[GameEngine.cellIndex], GameEngine.screenWidth);
			}
			if (GameEngine.gridVisible) {
				closeDialogs();
			}
			if (GameEngine.detailVisible) {
				closeDialogs();
			}
			if (GameEngine.listActive) {
				final int[] area;
				(area = new int[GameEngine.areaFieldCount])[0] = 0;
				area[GameEngine.areaYIndex] = GameEngine.screenHeight / 5;
				area[GameEngine.areaWidthIndex] = GameEngine.screenWidth - 10;
				// The values assigned here are overwritten from the layout bounds below.
				area[GameEngine.areaHeightIndex] = (GameEngine.screenHeight << 2) / 5 - GameEngine.padding;
				closeDialogs();
				GameEngine.camera.select(GameEngine.boxStackId);
				final Bounds bounds2 = GameEngine.camera.boundsAt(GameEngine.bodyRow);
				area[0] = bounds2.getX();
				area[GameEngine.areaYIndex] = bounds2.getY();
				area[GameEngine.areaWidthIndex] = bounds2.getWidth();
				area[GameEngine.areaHeightIndex] = bounds2.getHeight();
				showList(GameEngine.columnWidths, GameEngine.headerText, GameEngine.rowFont, area[0], area[GameEngine.areaWidthIndex], area[GameEngine.areaHeightIndex]);
			}
			if (GameEngine.screenState > 100) {
				layout();
			}
			// States 9 to 13 centre the board on the new screen. State 9 recomputes the moving
			// anchor from barCount. phase runs from -250 to 249, so phase squared divided by 62500
			// scales boardX by 0 to 1, following a parabola.
			if (GameEngine.screenState <= 13 && GameEngine.screenState >= 9) {
				GameEngine.centerX3 = GameEngine.screenWidth + GameEngine.activeScreen.getWidth2() >> 1;
				GameEngine.boardX = (GameEngine.screenHeight - GameEngine.activeScreen.getHeight2()) / 2;
				GameEngine.boardY = (GameEngine.screenWidth - GameEngine.activeScreen.getWidth2()) / 2;
				GameEngine.boardMinX = GameEngine.boardX;
				if (GameEngine.screenState == 9) {
					final int phase = GameEngine.barCount % 500 - 250;
					GameEngine.anchorY = GameEngine.boardX * (phase * phase) / 62500;
					// The anchor slides from screenWidth at barCount 0 to screenWidth - centerX3
					// at barCount 1500.
					GameEngine.anchorX = GameEngine.screenWidth - GameEngine.centerX3 + GameEngine.centerX3 * (1500 - GameEngine.barCount) / 1500;
				} else {
					GameEngine.anchorX = GameEngine.boardY;
					GameEngine.anchorY = GameEngine.boardMinX;
				}
			}
		}
	}

	public static void runLoop() {
		final Thread currentThread = Thread.currentThread();
		// Only one thread runs the loop. A newer thread waits while the old one exits. A caller
		// that is no longer gameThread returns without running.
		synchronized (GameEngine.canvas) {
			while (GameEngine.loaderThread != null) {
				if (GameEngine.gameThread != currentThread) {
					return;
				}
				try {
					Thread.sleep(50L);
				} catch (Exception ex) {}
			}
			GameEngine.loaderThread = currentThread;
		}
		while (true) {
			GameEngine.finished2 = false;
			long now;
			long frameDelta;
			// wait until at least 10 ms have passed since the previous frame
			while ((frameDelta = (now = System.currentTimeMillis()) - GameEngine.startTime) < 10L) {}
			GameEngine.startTime = now;
			// A gap longer than the idle threshold, for example after the device was suspended,
			// triggers suspend. A threshold of 0 disables this check.
			if (GameEngine.tickCount > 0 && frameDelta > GameEngine.tickCount) {
				suspend(false);
			}
			// A gap over one second is replaced with the previous frame's delta, so game logic
			// never jumps by a long stall.
			if (frameDelta > 1000L) {
				frameDelta = GameEngine.frameDelta;
			}
			GameEngine.frameDelta = frameDelta;
			if (GameEngine.orientation != null && (
					(GameEngine.orientation.equals("landscape") && ((Displayable)canvas).getHeight() >= ((Displayable)canvas).getWidth())
							|| (GameEngine.orientation.equals("portrait") && ((Displayable)canvas).getHeight() <= ((Displayable)canvas).getWidth()))) {
				suspend(false);
			}
			if (GameEngine.aborted) {
				++GameEngine.frameCount2;
				GameEngine.frameTimeSum += frameDelta;
				if (GameEngine.frameCount2 > GameEngine.fpsWindow) {
					// The frame rate is scaled by 10000, so 20 frames in 1000 ms gives 199. The +1
					// avoids division by zero.
					GameEngine.fpsValue = GameEngine.frameCount2 * 10000 / (GameEngine.frameTimeSum + 1);
					GameEngine.frameTimeSum = 0;
					GameEngine.frameCount2 = 0;
				}
			}
			if (GameEngine.firstRun) {
				try {
					Thread.sleep(50L);
				} catch (Exception ex) {}
			} else if (needsOrientationSwitch()) {
				suspend(true);
				start2();
				GameEngine.actionFlags = 0;
			} else {
				// Input flags are taken and cleared under the input lock, so key events that
				// arrive during the update go into the next frame.
				synchronized (GameEngine.input) {
					GameEngine.comboTimer = GameEngine.actionFlags;
					GameEngine.actionFlags = 0;
					updateState((int)frameDelta);
				}
				// State 39 ends the program. Any pending platform request is issued before the
				// MIDlet is destroyed, and a failure in that request does not prevent the destroy
				// call.
				if (GameEngine.screenState == 39) {
					GameEngine.gameThread = null;
					if (GameEngine.lastName != null) {
						final String s = GameEngine.lastName;
						try {
							try {
								Launcher.doPlatformRequest$75ba1f9f(s);
							} catch (Exception ex) {}
							Launcher.doNotifyDestroyed$5d527811();
						} catch (Exception ex) {}
						GameEngine.lastName = null;
					} else {
						Launcher.doNotifyDestroyed$5d527811();
					}
				}
			}
			if (!GameEngine.firstRun) {
				GameEngine.isFirstRun = true;
				// The back buffer is painted before repaint is requested, so paint can copy a
				// finished frame.
				if (GameEngine.buffered && GameEngine.bufferGraphics != null) {
					paint(GameEngine.bufferGraphics);
				}
				((Canvas)GameEngine.canvas).repaint();
				((Canvas)GameEngine.canvas).serviceRepaints();
			}
			long max = 100L;
			if (GameEngine.difficulty2 == 0) {
				// 0 - frameDelta is never positive, so the sleep is always the configured minimum
				// delay. The default is 60 ms. When difficulty2 is not 0, the sleep is a fixed 100
				// ms.
				max = Math.max(0L - frameDelta, GameEngine.frameCounter2);
			}
			GameEngine.lastTime += frameDelta;
			if (max > 0L) {
				try {
					Thread.sleep(max);
				} catch (Exception ex) {}
			}
			// The loop keeps running only while this thread is still the current gameThread.
			// Clearing or replacing gameThread ends the loop and releases the slot.
			if (GameEngine.gameThread != GameEngine.loaderThread) {
				continue;
			}
			break;
		}
		GameEngine.loaderThread = null;
	}

}
