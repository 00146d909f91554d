package game;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine
{
    private int flags3;
    private Image image;
    private Image[] images;
    private int[] pixelBuffer;
    private static boolean paused = false;
    private static int frameCounter2 = 0;
    private static Sprite2[] hitLayers;
    private static Sprite2[] overlays;
    private static Sprite2[][] spriteGrid;
    private static boolean locked = false;
    public static int screenHeight;
    public static int screenWidth;
    private static int baseY3;
    private static int centerX4;
    private static byte[] buffer;
    static int[] rowKeys;
    private static byte[] itemAttrs;
    private static String footer;
    private static String labelX;
    private static String pageTitle;
    private static byte pendingState;
    public static Font2 fontRenderer;
    public static Font2 labelFont;
    private static Font2 textDrawer;
    private static Sprite2 barFront;
    private static Sprite2 barBack;
    private static int cursorStyle;
    private static int lineY;
    private static int lineBlockHeight;
    private static int animOffset2;
    private static int animElapsed;
    private static boolean active;
    private static short[] itemCodes;
    private static byte[] itemFlags;
    private static GameEngine[] itemSlots;
    private static short[] itemIds;
    private static byte[] itemLayers;
    private static short[] rowX;
    private static short[] rowY;
    private static byte[] rowFlags;
    private static boolean[] loadedMask;
    private static boolean forceReload = false;
    private static Font2 fontSmall;
    private static Font2 fontLarge;
    private static Hero[] heroes;
    private static boolean locked2 = false;
    private static int bufferMode = 0;
    private static int score;
    private static int comboCount;
    private static HttpConnection connection;
    private static MenuItem[] entries;
    private static int[][] cellFlags;
    private static int extraX;
    private static int marginTop;
    private static String orientation;
    private static Thread loaderThread;
    private static boolean autoPlay3 = false;
    private static boolean stopped = false;
    private static int offsetX;
    private static int offsetY;
    static short[][] groupIds;
    static short[][] groupLinks;
    static byte[][] groupKinds;
    static short[][] groupTargets;
    static short[][] groupWeights;
    static short[][][] groupPairs;
    static int[][][] groupValues;
    static byte[][] blockFlags;
    private static Sprite2 cursor2;
    private static int barX;
    private static int barY;
    private static boolean cacheDisabled;
    private static int localPlayerId;
    static byte[][] bindingKinds;
    static short[][][] bindingPairs;
    static int[][][] bindingMasks;
    private static short[] sizeA;
    static byte[][] bindingKindsB;
    static short[][][] bindingPairsB;
    static int[][][] bindingMasksB;
    private static short[] sizeB;
    private static short[][] groupCodes;
    private static byte[] blockCounts;
    private static boolean[][] blockActive;
    private static byte[][][] blockData;
    private static int[][][] blockBindings;
    private static byte clientLevel;
    private static Hashtable cache;
    private static short[] levelOffsets;
    private static byte[][] textBlocks;
    private static Effect[] effects;
    private static boolean aborted;
    private static boolean ready;
    private static Layout camera;
    private static short[] groupCounts;
    private static int cursorX2;
    private static short cursorIndex;
    private static short[] sizeC;
    private static int animFrame;
    private static int animTimer;
    private static int boxX;
    private static int boxY;
    private static int leftPad;
    private static int scrollY;
    private static int leftY;
    private static int leftEdge;
    private static int bottomEdge;
    private static int bottomX;
    private static int centerX;
    private static int centerY;
    private static int lane1X;
    private static int lane1Y;
    private static String[] lines;
    private static int cursorY2;
    
    /**
     * Returns a cached object, removing it if caching is disabled.
     * @param id resource id
     *  
     */
    private static Object cacheGet(int id) {
	// Keys keep only the low 15 bits, so ids that differ only above bit 14 share a slot.
	Integer key = new Integer(id & 0x7FFF);
	Object o = (Object) cache.get(key);
	// When caching is disabled, a hit is handed out once and then removed.
	if (o != null && cacheDisabled) {
	    cache.remove(key);
	}
	return o;
    }

    /**
     * Stores an object in the cache if caching is enabled.
     *  
     */
    private static void cachePut(int id, Object o) {
	if (cacheDisabled || o == null) {
	    return;
	}
	Integer key = new Integer(id & 0x7FFF);
	cache.put(key, o);
    }

    /**
     * Loads global tables from the resource stream.
     *  
     */
    public static void loadTables() {
	// The tables are loaded only once. loadedMask being non-null marks a finished load, since it
	// is assigned last, just before close.
	if (loadedMask != null)
	    return;
	try {
	    // The stream is read in a fixed order: text blocks, level offsets, item codes, item
	    // records, row records, then groups. The counts 14, 17, 754, 935 and 31 must match the
	    // resource.
	    DataInputStream dis = openResourceStream(0x0300025A);
	    removeCached(0x0300025A);

	    textBlocks = new byte[14][];
	    for (int i = 0; i < 14; i++) {
		textBlocks[i] = new byte[dis.readShort()];
		dis.read(textBlocks[i]);
	    }
	    levelOffsets = new short[17];

	    for (int i = 0; i < 17; i++)
		levelOffsets[i] = dis.readShort();
	    itemCodes = new short[754];
	    itemFlags = new byte[754];
	    itemSlots = new GameEngine[754];

	    for (int i = 0; i < 754; i++) {
		itemCodes[i] = dis.readShort();
		itemFlags[i] = dis.readByte();
	    }
	    itemIds = new short[935];
	    itemLayers = new byte[935];
	    itemAttrs = new byte[935];
	    for (int i = 0; i < 935; i++) {
		itemIds[i] = dis.readShort();
		itemLayers[i] = dis.readByte();
		itemAttrs[i] = dis.readByte();
	    }
	    rowKeys = new int[31];
	    rowX = new short[31];
	    rowY = new short[31];
	    rowFlags = new byte[31];

	    for (int i = 0; i < 31; i++) {
		rowKeys[i] = dis.readInt();
		rowX[i] = dis.readShort();
		rowY[i] = dis.readShort();
		rowFlags[i] = dis.readByte();
	    }
	    groupCounts = new short[17];
	    groupIds = new short[17][];
	    groupLinks = new short[17][];
	    groupKinds = new byte[17][];
	    groupTargets = new short[17][];
	    groupWeights = new short[17][];

	    for (short i = 0; i < 17; i++) {
		short cnt = dis.readShort();
		groupCounts[i] = cnt;
		groupIds[i] = new short[cnt];
		groupLinks[i] = new short[cnt];
		groupKinds[i] = new byte[cnt];
		groupTargets[i] = new short[cnt];
		groupWeights[i] = new short[cnt];
		for (int j = 0; j < cnt; j++) {
		    groupIds[i][j] = dis.readShort();
		    groupLinks[i][j] = dis.readShort();
		    groupKinds[i][j] = dis.readByte();
		    groupTargets[i][j] = dis.readShort();
		    groupWeights[i][j] = dis.readShort();
		}
	    }
	    loadedMask = new boolean[18];
	    blockBindings = new int[18][][];
	    sizeA = new short[18];
	    bindingKinds = new byte[18][];
	    bindingPairs = new short[18][][];
	    bindingMasks = new int[18][][];
	    sizeB = new short[18];
	    bindingKindsB = new byte[18][];
	    bindingPairsB = new short[18][][];
	    bindingMasksB = new int[18][][];
	    sizeC = new short[18];

	    groupCodes = new short[18][];
	    groupPairs = new short[18][][];
	    groupValues = new int[18][][];
	    blockCounts = new byte[18];
	    blockActive = new boolean[18][];
	    blockData = new byte[18][][];
	    blockFlags = new byte[18][];
	    dis.close();
	} catch (Exception e) {
	    return;
	}
    }

    /**
     * Loads a level's block data if needed, then activates one block
     * and loads the images it uses.
     *  
     */
    public static void ensureBlock(int lid, int group) {
	try {
	    if (!loadedMask[lid]) {
		loadedMask[lid] = true;
		DataInputStream dis = openResourceStream(lid
			+ 0x0300025B);
		removeCached(0x0300025B + lid);
		short size_a = dis.readShort();
		sizeA[lid] = size_a;
		bindingKinds[lid] = new byte[size_a];
		bindingPairs[lid] = new short[size_a][];

		bindingMasks[lid] = new int[size_a][];
		for (int i = 0; i < size_a; i++) {
		    byte size_i = dis.readByte();
		    bindingKinds[lid][i] = size_i;
		    bindingPairs[lid][i] = new short[size_i];
		    bindingMasks[lid][i] = new int[size_i];
		    for (int j = 0; j < size_i; j++) {
			bindingPairs[lid][i][j] = dis.readShort();

			// Two shorts form one int: the first is the high half, shifted up by 16. The second is
			// masked with 0xFFFF so its sign bit does not spill into the high half. For example,
			// 0x0001 and 0xFFFF give 0x0001FFFF.
			int pack = dis.readShort() << 16;
			bindingMasks[lid][i][j] = pack | 0xFFFF & dis.readShort();
		    }
		}
		short size_b = dis.readShort();
		sizeB[lid] = size_b;
		bindingKindsB[lid] = new byte[size_b];
		bindingPairsB[lid] = new short[size_b][];

		bindingMasksB[lid] = new int[size_b][];
		for (int i = 0; i < size_b; i++) {
		    byte size_i = dis.readByte();
		    bindingKindsB[lid][i] = size_i;
		    bindingPairsB[lid][i] = new short[size_i];
		    bindingMasksB[lid][i] = new int[size_i];
		    for (int j = 0; j < size_i; j++) {
			bindingPairsB[lid][i][j] = dis.readShort();

			int pack = dis.readShort() << 16;
			bindingMasksB[lid][i][j] = pack | 0xFFFF & dis.readShort();
		    }
		}
		short size_c = dis.readShort();
		sizeC[lid] = size_c;
		groupCodes[lid] = new short[size_c];
		groupPairs[lid] = new short[size_c][];

		groupValues[lid] = new int[size_c][];
		for (int i = 0; i < size_c; i++) {
		    byte size_i = dis.readByte();
		    groupCodes[lid][i] = size_i;
		    groupPairs[lid][i] = new short[size_i];
		    groupValues[lid][i] = new int[size_i];
		    for (int j = 0; j < size_i; j++) {
			groupPairs[lid][i][j] = dis.readShort();

			// Values are stored in the stream divided by 10, so a stored 25 becomes 250.
			groupValues[lid][i][j] = 10 * dis.readShort();
		    }
		}
		byte blockCnt = dis.readByte();
		blockBindings[lid] = new int[blockCnt][];
		blockCounts[lid] = blockCnt;
		blockActive[lid] = new boolean[blockCnt];
		blockData[lid] = new byte[blockCnt][];
		blockFlags[lid] = new byte[blockCnt];

		for (int i = 0; i < blockCnt; i++) {

		    int cnt = dis.readUnsignedShort();

		    // Each block record holds a 2-byte bit count, a 2-byte set-bit count and the bit field
		    // itself, so the array is (cnt + 7) / 8 + 4 bytes. For example, cnt = 10 gives 2 + 4 =
		    // 6 bytes.
		    byte[] mask = new byte[(cnt + 7) / 8 + 4];
		    writeShort(mask, 0, (short) cnt);
		    // The count is written into bytes 0 and 1 first, so the stream supplies only the
		    // set-bit count and the bit field, which is (cnt + 7) / 8 + 2 bytes starting at offset
		    // 2.
		    dis.readFully(mask, 2, (cnt + 7) / 8 + 2);
		    blockData[lid][i] = mask;

		    blockFlags[lid][i] = dis.readByte();
		}
		dis.close();
	    }
	} catch (Exception e) {
	}
	if (blockActive[lid][group]) {
	    return;
	}
	blockActive[lid][group] = true;

	// This scratch record uses the same layout as a block record, with one bit per resource code
	// from 0 to 586. That is 74 bitmap bytes plus the 4-byte header.
	byte[] activeMask = new byte[4 + (587 + 7) / 8];
	writeShort(activeMask, 0, (short) 587);

	int[] toRemove = null;

	// Pass 0 collects the resource codes that still have no image and loads them together in one
	// batch. Pass 1 decodes each item from the loaded bytes. Then it drops from the cache every
	// loaded id that does not have bit 0x40000000 set.
	for (int pass = 0; pass < 2; pass++) {
	    for (int i = 0; i < 935; i++) {
		if (!isBitSet(blockData[lid][group], i)) {
		    continue;
		}
		short code = itemCodes[itemIds[i]];
		GameEngine g = getSprite(i, true);
		byte layer = itemLayers[i];
		// Bit 24 + layer of flags3 marks a layer as already present, so those items are skipped in
		// both passes.
		boolean inStock = (g.flags3 & 0x1 << layer + 24) != 0;
		if (inStock) {
		    continue;
		}
		if (pass == 0) {
		    if (g.image == null) {
			if (!isBitSet(activeMask, code)) {
			    // Each code is counted only once, even when several items share it, so the number
			    // at offset 2 matches the number of set bits.
			    activeMask[4 + code / 8] = (byte) (activeMask[4 + code
				    / 8]
				    | 0x1 << code % 8);
			    writeShort(activeMask, 2,
				    (short) (readUnsignedShort2(activeMask) + 1));
			}
			continue;
		    }
		    g.loadImage((byte[]) null, layer);
		    continue;
		}
		int id = itemKey(code);
		byte[] imgData = loadResourceBytes(id);
		// Flag -1 means the data is stored plain. Any other value selects a text block, and
		// swapBytes is applied once before loadImage and once after it. This assumes the call
		// undoes itself, so the buffer is back in its stored form afterwards.
		if (itemFlags[itemIds[i]] != -1) {
		    swapBytes(imgData,
			    textBlocks[itemFlags[itemIds[i]]]);
		}
		g.loadImage(imgData, layer);
		if (itemFlags[itemIds[i]] != -1) {
		    swapBytes(imgData,
			    textBlocks[itemFlags[itemIds[i]]]);
		}
	    }
	    if (pass == 0) {
		int limit = readUnsignedShort2(activeMask);
		// The array length comes from the set-bit count in the header. It must equal the number of
		// set bits found below, or the fill loop will overrun or leave zero entries.
		toRemove = new int[limit];
		int a = 0;
		for (int i = 0; i < 587; i++) {
		    if (isBitSet(activeMask, i)) {
			toRemove[a++] = itemKey(i);
		    }
		}
		loadResources(toRemove);
	    } else {
		for (int i = 0; i < toRemove.length; i++) {
		    if ((toRemove[i] & 0x40000000) == 0) {
			removeCached(toRemove[i]);
		    }
		}
	    }
	}
    }

    /**
     * Unloads a block from memory and releases its resources.
     */
    private static void unloadBlock(int level, int group) {
	if (!loadedMask[level]) {
	    return;
	}
	boolean anyActive = false;
	if (blockActive[level][group]) {
	    blockActive[level][group] = false;

	    for (int i = 0; i < 935; i++) {
		GameEngine g = getSprite(i, false);
		if (g == null) {
		    continue;
		}

		boolean used = false;
		// A sprite is shared between blocks, so it keeps its images while any other active block
		// of any loaded level still sets its bit.
		for (int block = 0; block < 18 && !used; block++) {
		    if (!loadedMask[block])
			continue;
		    for (int j = 0; j < blockCounts[block]; j++) {
			if (blockActive[block][j]
				&& isBitSet(blockData[block][j], i)) {
			    used = true;
			    break;
			}
		    }
		}
		if (used)
		    continue;
		byte layer = itemLayers[i];
		// This clears the layer's present bit. The image is released only once no other flags
		// remain.
		g.flags3 &= ~(0x1 << layer + 24);
		if (!g.hasFlags()) {
		    g.image = null;
		}

		if (blockBindings[level][group] == null) {
		} else if (g.pixelBuffer != null) {
		    int[] ids = blockBindings[level][group];
		    int removed = 0;

		    for (int j = 0; j < ids.length; j++) {
			int id = ids[j];
			int pos = -1;

			if (g.pixelBuffer != null) {
			    for (int k = 0; k < g.pixelBuffer.length; k++) {
				if (g.pixelBuffer[k] == id) {
				    pos = k;
				    break;
				}
			    }
			}
			if (pos != -1) {
			    removed++;
			    // The found entry is removed by shifting later entries left in both parallel
			    // arrays, which keeps pixelBuffer[k] and images[k] paired. The arrays are trimmed
			    // after all ids have been handled.
			    for (int k = pos; k < g.pixelBuffer.length - 1; k++) {
				g.pixelBuffer[k] = g.pixelBuffer[k + 1];
				g.images[k] = g.images[k + 1];
			    }
			}
		    }
		    if (g.pixelBuffer.length == removed) {
			g.pixelBuffer = null;
			g.images = null;
		    } else {
			int[] buffer = new int[g.pixelBuffer.length
				- removed];
			Image[] layers = new Image[g.images.length
				- removed];
			System.arraycopy(g.pixelBuffer, 0, buffer, 0,
				buffer.length);
			System.arraycopy(g.images, 0, layers, 0,
				layers.length);
			g.pixelBuffer = buffer;
			g.images = layers;
		    }
		}
		if (g.hasFlags()) {
		    continue;
		}
		setItemSlot(i, (GameEngine) null);
	    }
	    blockBindings[level][group] = null;
	    anyActive = true;
	}
	if (!anyActive) {
	    return;
	}
	// Level tables are freed only when this was the last active block of the level. Otherwise they
	// stay loaded for the other blocks.
	for (int i = 0; i < blockCounts[level]; i++) {
	    if (blockActive[level][i]) {
		return;
	    }
	}

	if (!loadedMask[level])
	    return;
	loadedMask[level] = false;
	blockBindings[level] = null;
	bindingKinds[level] = null;
	bindingPairs[level] = null;
	bindingMasks[level] = null;
	bindingKindsB[level] = null;
	bindingPairsB[level] = null;
	bindingMasksB[level] = null;
	groupCodes[level] = null;
	groupPairs[level] = null;
	groupValues[level] = null;
	blockActive[level] = null;
	blockData[level] = null;
	blockFlags[level] = null;
    }

    /**
     * Returns the attribute type for an id.
     */
    private static int getAttr(int id) {
	if (isItem(id)) {
	    return itemAttrs[id];
	}
	// Ids from 935 upward index the row tables, at id - 935.
	return rowFlags[id - 935];
    }

    /**
     * Packs width and height of an item into a single int.
     */
    static int packedPosition(int id) {
	int width;
	int height;
	if (isItem(id)) {
	    GameEngine s = getSprite(id, false);
	    // Bit 0x4 of the layer marks a rotated item, so width and height are swapped.
	    if ((itemLayers[id] & 0x4) == 0) {
		width = s.getWidth2();
		height = s.getHeight2();
	    } else {
		width = s.getHeight2();
		height = s.getWidth2();
	    }

	} else {
	    int i = id - 935;
	    width = rowX[i];
	    height = rowY[i];
	}
	// Width goes in the high 16 bits and height in the low 16 bits. The height is not masked, so a
	// negative value would overwrite the width.
	return width << 16 | height;
    }

    /**
     * Returns true if the id refers to an item rather than a row entry.
     * @param id item id
     *  
     */
    static boolean isItem(int id) {
	return id < 935;
    }

    /**
     * Sets the sprite for an item id.
     * @param id item id
     * @param g sprite to set
     *  
     */
    private static void setItemSlot(int id, GameEngine g) {
	itemSlots[itemIds[id]] = g;
    }

    /**
     * Returns the sprite for an item id, creating it if needed.
     * @param id item id
     * @param create create missing sprite
     *  
     */
    static GameEngine getSprite(int id, boolean create) {
	GameEngine g = itemSlots[itemIds[id]];
	if (create && g == null) {
	    g = new GameEngine();
	    setItemSlot(id, g);
	}
	return g;
    }

    /**
     * Returns the layer index for an item id.
     * @param id item id
     *  
     */
    static byte getItemLayer(int id) {
	return itemLayers[id];
    }

    /**
     * Returns the global resource id for an item id.
     * @param id item id
     *  
     */
    private static int itemKey(int id) {
	int block = 0;
	int idx = id;
	// levelOffsets holds the size of each bank. The id is reduced bank by bank until it fits, and
	// that sets the bank number that goes into bits 16 and up. For example, with a first size of
	// 100, id 130 lands in bank 1. Note that the full id, not the remainder, is added to the base.
	while (idx >= levelOffsets[block]) {
	    idx -= levelOffsets[block];
	    block++;
	}

	return 0x2207026D + (block << 16) + id;
    }

    /**
     * Handles a layout callback: command 0 draws the counters at the given
     * position, command 2 stores the given coordinates.
     *  
     */
    public static boolean dispatchCommand(int command, int id, int value,
	    int source) {

	if (command == 0) {
	    switch (getAttr(id)) {
	    case 1:
		int x = value;
		int y = source;
		Graphics g = Sprite2.screen;

		// The combo counter is drawn only from 25 upward. The call still returns true, so the
		// callback counts as handled.
		if (comboCount >= 25) {
		    fontSmall.drawString(g, comboCount + "", x, y, 10);

		}
		return true;
	    case 2:
		fontLarge.drawString(Sprite2.screen, score + "", value, source,
			10);
		return true;
	    case 3:
	    case 4:
	    case 5:
	    case 6:
	    case 7:
	    case 8:
	    case 9:
	    case 10:
	    case 11:
	    case 12:
	    case 13:
	    case 14:
	    case 15:
	    case 16:
	    case 17:
	    case 48:
		return true;
	    default:
		break;
	    }

	}

	// Command 2 only records layout coordinates. Attribute 48 is accepted, but nothing is stored
	// for it.
	if (command == 2) {
	    switch (getAttr(id)) {
	    case 3:
		leftPad = value;
		return true;
	    case 4:
		scrollY = source;
		return true;
	    case 5:
		leftEdge = value;
		return true;
	    case 6:
		bottomEdge = value;
		return true;
	    case 7:
		leftY = source;
		return true;
	    case 8:
		bottomX = value;
		return true;
	    case 9:
		boxX = value;
		boxY = source;
		return true;
	    case 10:
		centerX = value;
		centerY = source;
		return true;
	    case 11:
		lane1X = value;
		lane1Y = source;
		return true;
	    case 12:
		extraX = value;
		marginTop = source;
		return true;
	    case 13:
		offsetX = value;
		offsetY = source;
		return true;
	    case 16:
		barX = value;
		return true;
	    case 17:
		barY = value;
		return true;
	    case 48:
		return true;
	    default:
		break;
	    }

	}

	return false;
    }

    /**
     * Reads all menu entries from the stream.
     * @param f input stream
     *  
     */
    private static boolean readEntries(DataInputStream f) {
	if (f == null)
	    return false;
	try {
	    int c = (cursorX2 = f.readShort());
	    if (c <= 0)
		return true;
	    Vector menuItems = new Vector();
	    for (int i = 0; i < c; i++) {
		MenuItem item = new MenuItem();
		item.id = f.readInt();
		if (autoPlay3) {
		    // In auto-play mode, only ids above 20000 are kept, shifted down by 20000. Every other
		    // id becomes 0.
		    if (item.id > 20000) {
			item.id -= 20000;
		    } else {
			item.id = 0;
		    }
		}
		if (item.id == 10000 + clientLevel) {
		    item.icon = readString(0x21FF021D);
		} else {
		    Song r = findRecord(item.id);
		    if (r != null) {
			item.icon = r.parts[0];
		    } else {
			item.icon = null;
		    }
		}
		short k = f.readShort();
		Vector v = new Vector();
		Vector m = new Vector();
		for (int j = 0; j < k; j++) {
		    int a = f.readInt();
		    int l = f.readInt();
		    String n = f.readUTF();
		    int s = f.readInt();
		    if (a == localPlayerId) {
			item.level = l;
			item.points = s;
		    }
		    // Every record is read so the stream stays aligned, and the local player's entry is
		    // found even past the tenth. Only the first 10 records with a non-zero score are
		    // listed.
		    if (j >= 10) {
			continue;
		    }
		    if (s != 0) {
			m.addElement(n);
			v.addElement(new Integer(s));
		    }
		}
		item.topScores = new int[Math.min(Math.min(k, v.size()), 10)];
		item.topNames = new String[item.topScores.length];
		for (int j = 0; j < m.size(); j++) {
		    item.topNames[j] = m.elementAt(j).toString();
		    item.topScores[j] = Integer.parseInt(v.elementAt(j)
			    .toString());
		}
		if (item.id == 10000 + clientLevel) {
		    menuItems.addElement(item);
		} else {
		    if (item.icon != null) {
			menuItems.addElement(item);
		    }
		}
	    }
	    // Entries without an icon are dropped, unless they are the local level entry. If none
	    // remain, entries becomes null and the method returns false.
	    if ((cursorX2 = menuItems.size()) == 0) {
		entries = null;
		return false;
	    }
	    entries = new MenuItem[cursorX2];
	    for (int i = 0; i < cursorX2; i++) {
		entries[i] = (MenuItem) menuItems.elementAt(i);
		if (entries[i].id == 10000 + clientLevel) {
		    cursorY2 = i;
		}
	    }
	} catch (Exception e) {
	    entries = null;
	    e.printStackTrace();
	    System.out.print(e.toString());
	    return false;
	}
	return true;
    }

    /**
     * Initializes the text page view with a title and body.
     * @param title page title
     * @param text page body
     *  
     */
    private static void openPage(String title, String text) {
	resetPage();
	active = true;
	pageTitle = title;

	textDrawer = fontRenderer;
	animFrame = 0;
	animTimer = 0;
	labelFont.setText(pageTitle);

	// Block 0 of level 5 must be active before the bar sprites are built from it.
	ensureBlock(5, 0);

	barFront = new Sprite2(5, 0);
	barFront.setFrame(0);
	barBack = new Sprite2(5, 0);
	barBack.setFrame(1);

	selectLayer(0x0300010B);
	resetScroll();
	setPageText(title, text, (String) null);
    }

    /**
     * Paints the menu layers and UI elements.
     * @param g graphics
     *  
     */
    private static void paintMenu(Graphics g) {
	if (!active)
	    return;

	paintLayer(g);
	Bounds bounds;
	paintTitle(g, pageTitle);

	if (cursorStyle == 1) {
	    bounds = camera.getBounds(6);
	    lineY = bounds.getTop() + bounds.gap;
	    bounds = camera.getBounds(5);
	    // This places the text block centred in the gap between the two bounds. lineBlockHeight is
	    // half the block height, so the block's midpoint lands on the middle of the gap.
	    lineY = lineY + (bounds.getTop() - lineY >> 1) - lineBlockHeight;
	} else {
	    lineY = -1000;
	}
	bounds = camera.getBounds(5);
	if (barFront != null && barBack != null && bounds.enabled) {
	    barFront.setPosition(screenWidth, bounds.getTop()
		    + bounds.getHeight() / 2);
	    barFront.draw(g);
	    pushClip(g);
	    // The clip width reveals animOffset2 percent of the screen width. For example, 50 on a
	    // 240-pixel screen gives 120.
	    g.setClip(0, bounds.getTop(), animOffset2 * screenWidth / 100,
		    bounds.getHeight());
	    barBack.setPosition(screenWidth, bounds.getTop()
		    + bounds.getHeight() / 2);
	    barBack.draw(g);
	    popClip(g);
	}
	if (lines != null) {
	    for (int i = 0; i < lines.length; i++) {
		textDrawer.drawString(g, lines[i], centerX4, lineY + i
			* textDrawer.getLineHeight(), 17);
	    }
	}
	if (footer != null) {
	    textDrawer.drawString(g, footer, centerX4, screenHeight - (textDrawer
		    .getLineHeight() << 1), 17);
	}
    }

    /**
     * Updates page text and optional footer, then relayouts lines.
     * @param title optional title
     * @param text optional body
     * @param notes footer text
     *  
     */
    private static void setPageText(String title, String text, String notes) {
	if (title != null) {
	    pageTitle = title;
	    labelFont.setText(pageTitle);
	}

	if (text != null) {
	    labelX = text;
	    char[][] d = fontRenderer.wrapText(text, screenWidth);

	    // wrapText returns the characters in d[0], and the start offsets and lengths of each line
	    // in d[1] and d[2].
	    String[] s = new String[d[1].length];
	    char[] a1 = d[0];
	    char x1[] = d[1];
	    char y1[] = d[2];
	    for (int i = 0; i < d[1].length; i++) {
		s[i] = String.valueOf(a1, x1[i], y1[i]);
	    }
	    lines = s;
	    lineBlockHeight = textDrawer.getLineHeight() * (lines.length >> 1);
	}

	// The footer is always replaced, so passing null clears it.
	footer = notes;
    }

    /**
     * Resets the scroll bar animation state.
     *  
     */
    private static void resetScroll() {
	animElapsed = 0;
	animOffset2 = 0;
    }
}
