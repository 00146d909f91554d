package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import unnamed.Launcher;

public final class GameEngine {

    private Image[] sprites;
    private int[] colorABuf;
    public static byte sndEnabled = 0;
    public static GameCanvas parent;
    private static int fps = 0;
    public static Thread[] imgThread = new Thread[13];
    public static int canvasHeight;
    public static int canvasWidth;
    private static int canvasY;
    private static int canvasX;
    private static Image imgNull = null;
    private static Graphics gNull = null;
    private static Graphics gbk = null;
    private static String DATA_KEY;
    private static String token = null;
    private static long lastFPS;
    private static long nextFPS;
    public static int currentFPS = 0;
    public static Thread mainThread;
    private static String infoText;
    private static String titleText;
    public static String mapName;
    private static boolean started = false;
    public static boolean cheatEnabled;
    public static boolean active = true;
    private static int counter;
    private static boolean midRing = false;
    private static boolean altMode = false;
    private static boolean extraMode = false;
    private static boolean pendingRedraw;
    private static boolean pendingReset;
    private static Player bgm;
    private static boolean pendingExit;
    private static int[] colorBuffer;
    private static int[] alphaBuffer;
    private static Sprite2 viewport;
    private static byte mapIndex;
    private static byte port;
    private static byte requestType;
    public static int gameState;
    private static byte[] responseBytes;
    private static Random random;
    private static boolean[] timerActive;
    private static int[] timerValues;
    private static int[] timerReset;
    private static int[] clipsp;
    private static int clipspIndex;
    private static int keysTriggered;
    private static int keysHeld;
    private static int keysPressed;
    private static int leftSoftKeyCode;
    private static int rightSoftKeyCode;
    private static int cancelKeyCode;
    private static boolean softKeysSwapped;
    private static Command leftCommand;
    private static Command rightCommand;
    private static char[] leftLabel;
    private static char[] rightLabel;
    public static char[] okLabel;
    public static char[] backLabel;
    public static char[] selectLabel;
    private static GameEngine instance;
    private static int leftCommandType;
    private static int rightCommandType;
    private static int confirmPriority;
    private static int cancelPriority;
    private static boolean keyRemapEnabled;
    private static int[] keyRemap;
    private static final char[] emptyLabel;
    private static int softKeyBarHeight;
    private static int frameX;
    private static int softKeyX;
    private static int softKeyBottom;
    private static boolean clearKeysOnRelease;
    private static int primaryFrame;
    private static int secondaryFrame;
    private static int tertiaryFrame;
    private static int anchorFrame;
    private static int boundsYIndex;
    private static int boundsWidthIndex;
    private static int boundsHeightIndex;
    private static int boundsLength;
    private static Layout currentLayout;
    private static int layoutState;
    private static int layoutStep;
    private static int layoutLevel;
    private static Hashtable layoutCache;
    private static int[] preloadLayoutIds;
    private static int currentScreen;
    private static String userName;
    private static int userId;
    private static int[] resourceLinks;
    public static Stat[] stats;
    private static int screenTicks;

    public static boolean saveGame() {
        gameState = 2;
        requestType = 'S';

        int i;
        
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteOut);
        ByteArrayInputStream byteIn = null;
        DataInputStream in = null;

        try {
            out.writeInt(userId);
            out.writeByte((byte)0);
            out.writeByte(port);
            out.writeUTF(userName);
            // The count is one more than the stat entries because the map entry written after the
            // loop is sent as an extra id/points pair.
            out.writeByte((byte)(stats.length + 1));
            out.writeByte(sndEnabled);

            int totalPoints = 0;

            for(i = 0; i < stats.length; ++i) {
                // In midRing mode every stat id is offset by 20000 so the receiver can tell the
                // two modes apart; id 7 is sent as 20007.
                out.writeInt(midRing ? stats[i].id + 20000 : stats[i].id);
                int points = stats[i].getPoints();
                out.writeInt(points);
                totalPoints += points;
            }

            // The map entry is encoded as 10000 plus the map index, plus 20000 in midRing mode;
            // map 3 in midRing is sent as 30003.
            out.writeInt(10000 + mapIndex + (midRing ? 20000 : 0));
            out.writeInt(totalPoints);
            // The payload is wrapped only after every field is written, since the packet is built
            // from a snapshot of the byte buffer at this point.
            byte[] packet = buildPacket(byteOut.toByteArray());
            
            closeOutputStream(out);
            closeOutputStream(byteOut);
            byte[] response = postRequest(packet);
            responseBytes = null;
            
            if(response == null) {
            	gameState = 0;
                return false;
            }
            
            byteIn = new ByteArrayInputStream(response);
            in = new DataInputStream(byteIn);
            
            byte[] header = new byte[6];

            try {
                var5ReadHeader: {
                    in.readFully(header);
                    // header[1] holds the header length in 16-bit words
                    int size = (header[1] & 0xff) << 1;
                    if (size > 6) {
                        in.readFully(new byte[size - 6]);
                    }
                }
                
                // The fifth header byte echoes the request type; any reply other than 'S' counts
                // as a failed save and leaves gameState at 0.
                if(header[4] != 'S') {
                	System.out.println("Unexpected response: " + header[4]);
                    gameState = 0;
                    return false;
                }
                
            } catch (Exception ex) {
                gameState = 0;
                return false;
            }
            closeInputStream(in);

        } catch (Exception ex) {
            gameState = 0;
        } finally {
            closeOutputStream(out);
            closeOutputStream(byteOut);
            closeInputStream(in);
            closeInputStream(byteIn);
        }
        
        gameState = 4;
        
        return true;
    }
    
    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    private static short writeShort(byte[] buffer, int offset, short value) {
        buffer[offset] = (byte) (value >> 8);
        buffer[offset + 1] = (byte) value;
        return value;
    }
    
    public static byte[] loadData(int id) {
        byte[] data;
        
        // Only ids whose bits 24..28 equal 6 are candidates for patching; the low 15 bits index
        // resourceLinks.
        if((id & 520093696) == 100663296) {
            int index = id & 32767;

            // Patching applies only when bits 16..23 are zero; other ids in this range load
            // directly.
            if((id & 16711680) == 0) {
                int baseId = resourceLinks[index];
                // The patch id sits two slots after the base id in resourceLinks, so the table
                // must hold at least index + 3 entries.
                int patchId = resourceLinks[index + 2];

                // The base id is resolved through loadData, so a base that is itself a linked id
                // is patched first.
                data = loadData(baseId);
                byte[] patch = loadResourceBytes(patchId);

                if(patch == null) {
                    // With no patch the base data is returned as is, without a copy.
                    return data;
                }

                byte[] merged = new byte[data.length];

                System.arraycopy(data, 0, merged, 0, data.length);
                // The patch overwrites the base data starting at byte 41 and the merged array
                // keeps the base length, so a patch longer than data.length - 41 throws.
                System.arraycopy(patch, 0, merged, 41, patch.length);

                return merged;
            }
        }

        data = loadResourceBytes(id);
        return data;
    }
    
    // One-at-a-time hash over both arrays, folded to 16 bits (mode 2) or 8 bits (mode 8)
    private static int hashChecksum(int hash, byte[] first, byte[] second, int mode) {
        int type = mode;

        if(type == 2 || type == 4 || type == 8) {

            if (first != null) {
                for (int i = 0; i < first.length; i++) {
                    // Bytes are added as signed values, so 0xFF adds -1; a hash built with
                    // unsigned bytes would differ.
                    hash += first[i];
                    hash += (hash << 10);
                    hash ^= (hash >> 6);
                }
            }

            if (second != null) {
                for (int i = 0; i < second.length; i++) {
                    hash += second[i];
                    hash += (hash << 10);
                    hash ^= (hash >> 6);
                }
            }

            hash += (hash << 3);
            hash ^= (hash >> 11);
            hash += (hash << 15);
            // Mode 4 keeps the full 32-bit hash; mode 2 XORs the high and low halves into 16 bits,
            // and mode 8 folds that again into 8 bits. Any other mode returns the seed unchanged.
            if (type != 4) {
                hash = hash >> 16 & 0xffff ^ hash & 0xffff;
                if (type != 2) {
                    hash = hash >> 8 & 255 ^ hash & 255;
                }
            }
        }
        return hash;
    }

    public static int randomInt(int i) {
        int i2 = 0;
        // The result is in 0..i-1 by dividing the non-negative random value into i buckets.
        // Math.abs(Integer.MIN_VALUE) stays negative, so on that draw the result is negative.
        return (i == 0) ? 0 : i2 + (Math.abs(random.nextInt()) / ((Integer.MAX_VALUE / i) + 1));
    }
    
    public static int binarySearch(int[] values, int key, int high) {
        // A negative high means search the whole array; otherwise only indexes 0..high are
        // searched. The values must be sorted ascending.
        if(high < 0) {
            high = values.length - 1;
        }

        int low = 0;

        while(low <= high) {
            int mid = (low + high) >> 1;
            int value = values[mid];

            if(key < value) {
                high = mid - 1;
            } else if(key <= value) {
                return mid;
            } else {
                low = mid + 1;
            }
        }

        return -1;
    }
    
    public static void pause() {
        try {
            Thread.sleep(100L);
        } catch (Exception ex) {
        }
    }
    
    private static String recordStoreName(int titleRS) {
        return (new StringBuffer("ghero5")).append("_").append(String.valueOf(titleRS)).toString();
    }

    private static void deleteRecordStore(int i) {
        try {
            Launcher.deleteRecordStore(recordStoreName(i));
        } catch (Exception ex) {
        }
    }

    private static boolean hasRecordStore(int i) {
        RecordStore recordstore = null;
        int f = 0;
        try {
            recordstore = Launcher.openRecordStore(recordStoreName(i), false);
            f = recordstore.getNumRecords();
        } catch (Exception ex) {
        }
        closeStore(recordstore);
        return f != 0;
    }

    private static byte[] readRecord(int i, int recordId) {
        RecordStore recordstore = null;
        byte[] data = null;
        try {
            recordstore = Launcher.openRecordStore(recordStoreName(i), false);
            data = recordstore.getRecord(recordId);
        } catch (Exception ex) {
        }
        closeStore(recordstore);
        return data;
    }

    private static boolean writeRecord(int i, int recordId, byte[] data) {
        RecordStore recordstore = null;
        boolean flag = false;
        String s = recordStoreName(i);
        try {
            try {
                try {
                    recordstore = Launcher.openRecordStore(s, false);
                } catch (Exception ex) {
                    closeStore(null);
                    recordstore = Launcher.openRecordStore(s, true);
                }
                recordstore.setRecord(recordId, data, 0, data.length);
                flag = true;
            } catch (InvalidRecordIDException ex) {
                recordstore.addRecord(data, 0, data.length);
                flag = true;
            }
        } catch (Exception ex) {
        }
        closeStore(recordstore);
        return flag;
    }

    private static void closeStore(RecordStore recordstore) {
        if (recordstore != null) {
            try {
                recordstore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    private static String formatString(String mask, String[] repaces) {
        for (int i = 0; i < repaces.length; i++) {
            mask = replaceAll(mask, "%" + i + "s", repaces[i]);
        }
        // Runs after the numbered placeholders, so any remaining "%s" becomes a literal "s"; "%0s
        // items" with "3" gives "3 items".
        return replaceAll(mask, "%s", "s");
    }
    
    private static String replaceAll(String mask, String target, String repace) {
        // A null replacement removes the target instead of inserting "null".
        if (repace == null) {
            repace = "";
        }
        int i;
        // Rescans from the start after each replacement, so a replacement containing the target
        // loops forever.
        while ((i = mask.indexOf(target)) != -1) {
            mask = mask.substring(0, i) + repace + mask.substring(i + target.length());
        }
        return mask;
    }

    public static String[] toStringArray(Vector v) {
        String[] s = new String[v.size()];
        v.copyInto(s);
        return s;
    }

    public static boolean parseBoolean(String str) {
        return (str != null) && ("true".equals(str.toLowerCase()) || "1".equals(str));
    }
    
    private static String[] split(String str, int division) {
        Vector v = new Vector();
        int index1 = 0;
        int index2;
        // Empty fields are kept: "a,,b" split on ',' gives three strings, and an empty input gives
        // one empty string.
        for (; (index2 = str.indexOf(division, index1)) != -1; index1 = index2 + 1) {
            v.addElement(str.substring(index1, index2));
        }
        v.addElement(str.substring(index1));
        return toStringArray(v);
    }

    private static boolean isActive(int id) {
        return timerActive[id];
    }

    private static void setTimer(int id, int time) {
        timerReset[id] = 0;
        timerValues[id] = time;
        timerActive[id] = true;
    }

    private static void startDefaultTimer() {
        setTimer(1, 250);
        // Setting the reset after setTimer makes timer 1 repeat every 250 units instead of firing
        // once.
        timerReset[1] = 250;
    }

    private static boolean updateTimer(int id, int ex) {
        boolean flag = false;
        if (timerActive[id]) {
            timerValues[id] -= ex;
            // An overshoot carries into the next period: 250 units with 40 left and a step of 60
            // leaves 230. A timer with no reset deactivates after firing once.
            if (timerValues[id] <= 0) {
                if (timerReset[id] > 0) {
                    timerValues[id] += timerReset[id];
                } else {
                    timerActive[id] = false;
                }
                flag = true;
            }
        }
        return flag;
    }

    private static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
    }

    public static void pushClip(Graphics g) {
        // Each push takes four slots, so clipsp must hold four ints per nesting level, and every
        // push needs a matching popClip.
        clipsp[clipspIndex] = g.getClipX();
        clipsp[clipspIndex + 1] = g.getClipY();
        clipsp[clipspIndex + 2] = g.getClipWidth();
        clipsp[clipspIndex + 3] = g.getClipHeight();
        clipspIndex += 4;
    }

    public static void popClip(Graphics g) {
        clipspIndex -= 4;
        int clipX = clipsp[clipspIndex];
        int clipY = clipsp[clipspIndex + 1];
        int clipW = clipsp[clipspIndex + 2];
        int clipH = clipsp[clipspIndex + 3];
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private static void resetClip(Graphics g) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    private static void writeLong(long value, int length, byte[] buffer, int offset) {
        long remaining = value;

        for(int i = 0; i < length; ++i) {
            // Writes big-endian into exactly length bytes, dropping higher bits; 0x1234 with
            // length 1 stores only 0x34.
            buffer[offset + length - i - 1] = (byte)((int)(remaining & 255L));
            remaining >>= 8;
        }

    }

    private static void closeInputStream(InputStream inputstream) {
        try {
            if (inputstream != null) {
                inputstream.close();
            }
        } catch (IOException ex) {
        }
    }

    private static void closeOutputStream(OutputStream outputstream) {
        try {
            if (outputstream != null) {
                outputstream.close();
            }
        } catch (IOException ex) {
        }
    }
    
    public static void sendKey(int itemId, boolean pressed) {
        // Key input is ignored while the screen orientation does not match the one named by
        // DATA_KEY.
        if ((DATA_KEY != null) && ((DATA_KEY.equals("landscape")) && (((Displayable) parent).getHeight() >= ((Displayable) parent).getWidth()) || (DATA_KEY.equals("portrait")) && (((Displayable) parent).getHeight() <= ((Displayable) parent).getWidth()))) {
            return;
        }
        if ((keyRemapEnabled) && (keyRemap != null)) {
            // All pairs are scanned without breaking, so a later pair can remap a key produced by
            // an earlier one.
            for (int i = 0; i < keyRemap.length; i += 2) {
                if (keyRemap[i] == itemId) {
                    itemId = keyRemap[i + 1];
                }
            }
        }
        int code = keyToCode(itemId);
        if (pressed) {
            int leftDirection = 1;
            int rightDirection = -1;
            if (softKeysSwapped) {
                leftDirection = -1;
                rightDirection = 1;
            }
            boolean onOption = false;
            int direction = 0;
            // Soft keys are matched by either sign because devices report them as positive or
            // negative codes.
            if ((itemId == leftSoftKeyCode) || (itemId == -leftSoftKeyCode)) {
                direction = leftDirection;
                onOption = true;
            } else if ((itemId == rightSoftKeyCode) || (itemId == -rightSoftKeyCode)) {
                direction = rightDirection;
                onOption = true;
            }
            if (onOption) {
                Command command = leftCommand;
                char[] label = leftLabel;
                if (direction == -1) {
                    command = rightCommand;
                    label = rightLabel;
                }
                // A soft key with no label is swallowed rather than passed on as a game key.
                if (label != emptyLabel) {
                    handleCommand(command);
                }
                return;
            }
            if (itemId == cancelKeyCode) {
                cmdRight(10485760);
                return;
            }
            // These two codes are sent as presses only and are never recorded as held.
            if (code != 4194304 && code != 2097152) {
                keysHeld |= code;
            }
            cmdRight(code);
        } else {
            cmdLeft(code);
        }
    }
    
    private static int keyToCode(int keyCode) {
        if (48 == keyCode) {
            return 1048576;
        }
        if (49 == keyCode) {
            return 524288;
        }
        if (50 == keyCode) {
            return 262400;
        }
        if (51 == keyCode) {
            return 131072;
        }
        if (52 == keyCode) {
            return 65600;
        }
        // Some codes set two bits, so one key acts as both a digit and a direction or fire action;
        // 5 sets 16777216 and 16.
        if (53 == keyCode) {
            return 16810000;
        }
        if (54 == keyCode) {
            return 16416;
        }
        if (55 == keyCode) {
            return 8192;
        }
        if (56 == keyCode) {
            return 4224;
        }
        if (57 == keyCode) {
            return 2048;
        }
        if (35 == keyCode) {
            return 1024;
        }
        if (42 == keyCode) {
            return 512;
        }
        int j = 0;
        try {
            j = ((Canvas) parent).getGameAction(keyCode);
        } catch (Exception ex) {
        }
        switch (j) {
            case 1:
                // After 100 ticks on screen 101 with cheats enabled, directions and fire map to
                // separate high bits instead of their normal codes.
                if ((currentScreen == 101) && (screenTicks >= 100) && (cheatEnabled)) {
                    return 536870912;
                }
                return 256;
            case 2:
                if ((currentScreen == 101) && (screenTicks >= 100) && (cheatEnabled)) {
                    return 268435456;
                }
                return 64;
            case 5:
                if ((currentScreen == 101) && (screenTicks >= 100) && (cheatEnabled)) {
                    return 33554432;
                }
                return 32;
            case 6:
                if ((currentScreen == 101) && (screenTicks >= 100) && (cheatEnabled)) {
                    return 67108864;
                }
                return 128;
            case 8:
                if ((currentScreen == 101) && (screenTicks >= 100) && (cheatEnabled)) {
                    return 134217728;
                }
                return 16777232;
            case 9:
                return 8;
            case 10:
                return 4;
            case 11:
                return 2;
            case 12:
                return 1;
            // Any unmapped key yields bit 30, so it never matches the digit or direction masks.
            default:
                return 1073741824;
        }
    }

    private static boolean isKeyHeld(int mask) {
        return (keysHeld & mask) != 0;
    }

    private static boolean isKeyTriggered(int mask) {
        return (keysTriggered & mask) != 0;
    }
    
    private static void cmdRight(int itemId) {
        keysPressed |= itemId;
    }

    private static void cmdLeft(int itemId) {
        // When clearKeysOnRelease is set, releasing any key clears every held key.
        if (!clearKeysOnRelease) {
            keysHeld &= ~itemId;
        } else {
            keysHeld = 0;
        }
    }

    public static void handleCommand(Command command) {
        if (command != null) {
            int priority;
            // Commands are told apart only by priority; one whose priority matches neither value
            // is ignored.
            if ((priority = command.getPriority()) == confirmPriority) {
                cmdRight(20971520);
                return;
            }
            if (priority == cancelPriority) {
                cmdRight(10485760);
            }
        }
    }
    
    private static void setSoftKeys(int mode) {
        // Bits 0 and 2 choose the left label; setting both leaves it empty. Bits 1 and 3 choose
        // the right one the same way.
        if ((mode & 0x5) == 0x1) {
            leftLabel = selectLabel;
            leftCommandType = 0;
        } else if ((mode & 0x5) == 0x4) {
            leftLabel = okLabel;
            leftCommandType = 0;
        } else {
            leftLabel = emptyLabel;
            leftCommandType = -1;
        }
        if ((mode & 0xA) == 0x2) {
            rightLabel = backLabel;
            rightCommandType = 1;
        } else if ((mode & 0xA) == 0x8) {
            rightLabel = backLabel;
            rightCommandType = 2;
            softKeyBottom = 0;
            softKeyX = 0;
        } else {
            rightLabel = emptyLabel;
            rightCommandType = -1;
        }
        softKeyBarHeight = instance.getHeight2();
    }
    
    public static int fixedToInt(int i) {
        return i >> 16;
    }

    public static int intToFixed(int i) {
        return i << 16;
    }

    public static int fixedMultiply(int a, int b) {
        // Both values are 16.16 fixed point; the product is widened to long before the shift so it
        // cannot overflow. 0x18000 times 0x20000 gives 0x30000 (1.5 * 2 = 3).
        return (int) ((long) a * (long) b >> 16);
    }

    public static final int fixedDivide(int a, int b) {
        // Throws ArithmeticException when b is 0.
        return (int) (((long) a << 16) / b);
    }

    public static final int msToFixed(int ms) {
        // Converts milliseconds to 1/1024 units, so 1000 ms becomes 1024.
        return (int) ((long) ms * 1024L / 1000L);
    }

    public static final int lerpInt(int start, int end, int t1) {
        // t1 is a 10-bit fraction where 1024 means the end; start 0, end 100 and t1 512 give 50.
        return start + (int) ((long) (end - start) * (long) t1 >> 10);
    }

    public static final int fixed10ToInt(int scaled) {
        return scaled >> 10;
    }

    public static final int divideFixed10(int num, int den) {
        return (int) (((long) num << 10) / den);
    }
    
    public static void fillGradientRect(Graphics g, int x, int y, int w, int h, int color1, int color2, int color3, int color4, int color5, int color6) {
        int i = color4 - color1;
        int j = color5 - color2;
        int k = color6 - color3;
        // One row or equal colors need no gradient, which also avoids dividing by zero when last
        // is 0.
        if ((h <= 1) || ((i == 0) && (j == 0) && (k == 0))) {
            g.setColor(color1 << 16 | color2 << 8 | color3);
            g.fillRect(x, y, w, h);
            return;
        }
        int last = h - 1;
        for (int l = 0; l < h; l++) {
            // Channels are interpolated row by row so the first row has colors 1..3 and the last
            // has 4..6; the channels must already be 0..255.
            int k2 = (color1 + i * l / last) << 16 | (color2 + j * l / last) << 8 | (color3 + k * l / last);
            g.setColor(k2);
            g.fillRect(x, y + l, w, 1);
        }
    }
    
    private static void selectLayer(int id) {
        if (layoutCache == null) {
            layoutCache = new Hashtable();
            // The preload layouts are built once, centred on the canvas; one that fails to build
            // is skipped.
            for (int i = 0; i < preloadLayoutIds.length; i++) {
                try {
                    Layout layout;
                    (layout = new Layout(preloadLayoutIds[i])).x = canvasWidth >> 1;
                    layout.y = canvasHeight >> 1;
                    layoutCache.put(new Integer(preloadLayoutIds[i]), layout);
                } catch (Exception ex) {
                }
            }
        }

        if ((currentLayout = (Layout) layoutCache.get(new Integer(id))) == null) {
            try {
                (currentLayout = new Layout(id)).x = canvasX;
                currentLayout.y = canvasY;
                layoutCache.put(new Integer(id), currentLayout);
            } catch (Exception ex) {
            }
        } else if (currentLayout.x != canvasX || currentLayout.y != canvasY) {
            relayout();
        }

        layoutStep = 1;
        layoutLevel = 2;
        layoutState = 0;
        currentLayout.setAnimation(0);
        // Each known layout id picks which frames act as anchors; ids not listed keep the frames
        // set before.
        if(id == 50331912) {
            secondaryFrame = 5;
            primaryFrame = 6;
            anchorFrame = 7;
        } else if(id == 50331913) {
            primaryFrame = 8;
            secondaryFrame = 9;
            tertiaryFrame = 10;
            anchorFrame = 11;
        } else if(id == 50331916) {
            primaryFrame = 3;
            secondaryFrame = 8;
            anchorFrame = 15;
        } else if(id == 50331911) {
            secondaryFrame = 11;
            anchorFrame = 12;
            layoutLevel = 5;
        } else if(id == 50331917) {
            primaryFrame = 5;
            anchorFrame = 20;
            layoutLevel = 6;
        } else if(id == 50331918) {
            primaryFrame = 8;
            tertiaryFrame = 11;
            anchorFrame = 19;
        } else if(id == 50331915) {
            primaryFrame = 6;
            secondaryFrame = 9;
            anchorFrame = 10;
        } else if(id == 50331919) {
            primaryFrame = 6;
            anchorFrame = 7;
            layoutLevel = 6;
        }

    }
    
    private static void updateLayer(int delta) {
        if(currentLayout != null) {
            Bounds bounds;
            if((bounds = currentLayout.getFrame(anchorFrame)).visible) {
                frameX = bounds.getX();
            } else {
                // 1000 places the soft keys off screen when the anchor frame is hidden.
                frameX = 1000;
            }

            softKeyX = frameX;
            softKeyBottom = canvasHeight - (bounds.getY() + bounds.getHeight());
            if(!bounds.visible) {
                softKeyBottom = 1000;
            }

            if(layoutState == 0) {
                // State 0 moves to 1 once the intro animation ends; state 2 moves to 4 once the
                // outro ends.
                if(currentLayout.update(delta)) {
                    changeLayoutState(1);
                }
            } else if(layoutState == 1) {
                currentLayout.update(delta);
            } else if(layoutState == 2) {
                if(currentLayout.update(delta)) {
                    layoutState = 4;
                }
            }

        }
    }
    
    private static void paintLayer(Graphics g) {
        if(currentLayout != null) {
            if(layoutState != -1) {
                currentLayout.paint(g);
            }

        }
    }
    
    private static void advanceState() {
        // Only a layout resting in state 1 can begin its exit.
        if(layoutState == 1) {
            changeLayoutState(2);
        }
    }
    
    private static boolean readFrameBounds(int frame, int[] values) {
        // The array must hold at least boundsLength entries; x always goes to slot 0 and the other
        // slots come from the index fields.
        if(values != null && values.length >= boundsLength) {
            Bounds bounds;
            if((bounds = currentLayout.getFrame(frame)) != null && bounds.visible) {
                values[0] = bounds.getX();
                values[boundsYIndex] = bounds.getY();
                values[boundsWidthIndex] = bounds.getWidth();
                values[boundsHeightIndex] = bounds.getHeight();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
