package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// GameEngine: gameplay HUD state, HUD rendering and server requests.
public final class GameEngine {
    private int[] values;
    public static byte gameMode = 0;
    public static GameCanvas canvas;
    private static boolean fullScreen = false;
    public static Thread[] threads = new Thread[13];
    public static int state;
    public static Display display;
    public static int screenHeight;
    public static int screenWidth;
    private static int messageY;
    private static int messageX;
    private static int[] table;
    private static int counter = 0;
    private static String title;
    private static String subtitle;
    private static String serverUrl;
    private static boolean started = false;
    private static boolean loaded = false;
    private static boolean stopped;
    private static byte bonusState;
    private static boolean showDebug;
    private static int twoStarScore;
    private static int threeStarScore;
    private static int fourStarScore;
    private static int fiveStarScore;
    private static byte failState;
    private static int score;
    private static int multiplier;
    private static int multiplierProgress;
    private static int streak;
    private static int hitNotes;
    private static int missedNotes;
    private static int baseScore;
    private static byte starRating;
    private static int starPower;
    private static boolean starPowerActive;
    private static Sprite2 meterSprite;
    private static Sprite2 needleSprite;
    private static Sprite2 glowSprite;
    private static Sprite2 panelSprite;
    private static Sprite2 streakSprite;
    private static Sprite2 powerBarSprite;
    private static Sprite2 powerFillSprite;
    private static Sprite2 powerTipSprite;
    private static Sprite2 powerFrameSprite;
    private static Sprite2 multiplierSprite;
    private static int meterRange;
    private static int meterZone;
    private static int meterLevel;
    private static int needleOffset;
    private static int meterGain;
    private static int meterLoss;
    private static int meterX;
    private static int meterY;
    private static int multiplierX;
    private static int multiplierY;
    private static int powerBarX;
    private static int powerBarY;
    private static int powerTipX;
    private static int powerTipY;
    private static int panelX;
    private static int panelY;
    private static int messageOffset;
    private static int powerBarHeight;
    private static int powerBarWidth;
    private static int powerBarTop;
    private static int powerBarRight;
    private static int powerFillWidth;
    private static String[] messages;
    private static String messageLine1;
    private static String messageLine2;
    private static int messageTimer;
    private static int messageDuration;
    private static int milestone;
    private static boolean showMeter;
    private static boolean showPowerBar;
    private static boolean showPanel;
    private static boolean showStreak;
    private static byte errorCode;
    private static byte handsetId;
    private static byte productId;
    private static byte commandId;
    public static int netStatus;
    private static short packetVersion;
    private static byte[] packetBody;
    private static byte[] packetHeader;
    private static byte headerFlags;
    public static byte[][] downloadBuffers;
    private static int[] downloadOffsets;
    private static int downloadIndex;
    private static HttpConnection connection;
    private static OutputStream outputStream;
    private static DataInputStream inputStream;
    private static byte[] responseData;
    private static byte noFail;
    private static SaveSlot saveSlot;
    private static Frame messageFrame;
    private static String playerName;
    private static int sessionKey;
    private static int fpsTenths;

    private static void updateMeter(boolean hit) {
        if (hit) {
            if (meterLevel < 100) {
                if (meterLevel < 33 && meterLevel + meterGain >= 33) {
                    meterSprite.setValue(1);
                    meterZone = 2;
                } else if (meterLevel < 66 && meterLevel + meterGain >= 66) {
                    meterSprite.setValue(2);
                }

                meterLevel += meterGain;

                if (meterLevel >= 100) {
                    meterLevel = 100;
                }

                needleOffset = (50 - meterLevel) * meterRange / 100;
                needleSprite.x = meterX + 1 + needleOffset;
            }
            if (streakSprite != null && streak == 25 && !(streakSprite.isActive())) {
                streakSprite.toggle();
            }
            if (streak != 0 && streak % 50 == 0 ) {
                milestone = streak;
                setMessage(0, -1);
                bonusState = (byte)2;
                return;
            }
        } else {
            setMessage(8, -1);
            if (meterLevel > 0) {
                if (meterLevel >= 33 && meterLevel - meterLoss < 33) {
                    meterSprite.setValue(0);
                    meterZone = 1;
                }
                if (meterLevel >= 66 && meterLevel - meterLoss < 66) {
                    meterSprite.setValue(1);
                }
                meterLevel -= meterLoss;
                if (meterLevel < 0) {
                    meterLevel = 0;
                }
                needleOffset = (50 - meterLevel) * meterRange / 100;
                needleSprite.x = meterX + needleOffset;
            } else if (meterLevel == 0 && noFail == 0) {
                failState = (byte)2;
            }
            if (streakSprite != null && streakSprite.isActive()) {
                streakSprite.toggle();
            }
        }
    }

    private static void updateMultiplier(boolean hit) {
        if (hit) {
            int value = multiplierProgress == 0 ? multiplierSprite.getMaxValue() : multiplierProgress * (multiplierSprite.getMaxValue() / 10);
            multiplierSprite.setValue(value);
            if (multiplierProgress == 0) {
                updateMultiplierAnimation();
            }
        } else {
            multiplierSprite.setValue(0);
            updateMultiplierAnimation();
        }
    }

    private static void setStarPower(int level) {
        powerFillWidth = level * powerBarWidth / 100;

        if (level >= 50 || starPowerActive) {
            powerTipX = powerBarRight - powerFillWidth;
            powerTipSprite.setPosition(powerTipX, powerTipY);
        }
    }

    private static void setMessage(int message, int secondLine) {
        if (message == 0) {
            messageLine1 = replaceToken(messages[message], "%0", "" + milestone);
        } else {
            messageLine1 = messages[message];
        }
        if (secondLine != -1) {
            messageLine2 = messages[secondLine];
        } else {
            messageLine2 = null;
        }
        messageTimer = messageDuration;
    }

    private static void paintHud(Graphics g, boolean showMessage) {
        if (showMeter) {
            meterSprite.paint(g);
            needleSprite.paint(g);
            glowSprite.setPosition(meterSprite.x, meterSprite.y);
            glowSprite.paint(g);
        }
        if (showStreak) {
            streakSprite.paint(g);
        }
        if (showPanel) {
            panelSprite.paint(g);
        }
        if (showPowerBar) {
            powerBarSprite.paint(g);
            g.setClip(powerBarRight - powerFillWidth, powerBarTop, powerFillWidth, powerBarHeight);
            powerFillSprite.paint(g);
            g.setClip(0, 0, screenWidth, screenHeight);
            powerFrameSprite.paint(g);
            glowSprite.setPosition(powerBarSprite.x, powerBarSprite.y);
            glowSprite.paint(g);
            if (starPower >= 50 || starPowerActive) {
                powerTipSprite.paint(g);
            }
        }
        if (messageTimer > 0 && showMessage) {
            messageFrame.drawText(g, messageLine1, messageX, messageY - messageOffset, 3);
            if (messageLine2 != null) {
                messageFrame.drawText(g, messageLine2, messageX, messageY - messageOffset + messageFrame.getLineHeight(), 3);
            }
        }


        //show debug info
        if (showDebug) {	    
	    	g.setColor(0xFF00);
	    	g.drawString("BaseScore: " + baseScore, 10, 60, 0);
	    	g.drawString("Hit notes: " + hitNotes, 10, 75, 0);
	    	g.drawString("Missed notes: " + missedNotes, 10, 90, 0);

	    	if (score > fiveStarScore)
	    	    starRating = 5;
	    	else if (score > fourStarScore)
	    	    starRating = 4;
	    	else if (score > threeStarScore)
	    	    starRating = 3;
	    	else if (score > twoStarScore)
	    	    starRating = 2;
	    	else
	    	    starRating = 1;

	    	g.drawString("Current Star rating: " + starRating, 10, 105, 0);

	    	g.drawString("FPS: " + fpsTenths / 10 + "." + fpsTenths % 10, 10, screenHeight - 20, 0);
		}
            }

    private static void layoutSprites() {
        meterSprite.setPosition(meterX, meterY);
        needleSprite.setPosition(meterX + needleOffset, meterY);
        glowSprite.setPosition(meterX, meterY);
        panelSprite.setPosition(panelX, panelY);
        if (streakSprite != null) {
            streakSprite.setPosition(panelX, panelY);
        }
        powerFillSprite.setPosition(powerBarX, powerBarY);
        powerBarSprite.setPosition(powerBarX, powerBarY);
        powerTipSprite.setPosition(powerTipX, powerTipY);
        powerFrameSprite.setPosition(powerBarX, powerBarY);
        multiplierSprite.setPosition(multiplierX, multiplierY);
    }

    private static void updateMultiplierAnimation() {
        if (starPowerActive) {
            if (multiplier == 1) multiplierSprite.setAnimation(5);
            else if (multiplier == 2) multiplierSprite.setAnimation(8);
            else if (multiplier == 3) multiplierSprite.setAnimation(9);
            else if (multiplier == 4) multiplierSprite.setAnimation(10);
        } else {
            if (multiplier == 1) multiplierSprite.setAnimation(0);
            else if (multiplier == 2) multiplierSprite.setAnimation(4);
            else if (multiplier == 3) multiplierSprite.setAnimation(6);
            else if (multiplier == 4) multiplierSprite.setAnimation(7);
        }
    }

    private static byte[] buildPacket(byte[] body) {
        packetBody = body;
        int bodyLength = body.length;
        packetHeader[0] = 1;
        packetHeader[1] = 9;
        packetHeader[2] = ((byte) (bodyLength >> 8));
        packetHeader[3] = ((byte) bodyLength);
        packetHeader[4] = 0;
        packetHeader[5] = 0;
        packetHeader[6] = 0;
        packetHeader[7] = 0;
        packetHeader[8] = ((byte) (packetVersion >> 8));
        packetHeader[9] = ((byte) packetVersion);
        packetHeader[10] = 0;
        packetHeader[11] = 0;
        packetHeader[12] = 0;
        packetHeader[13] = 0;
        packetHeader[14] = 0;
        packetHeader[15] = 0;
        packetHeader[16] = commandId;
        packetHeader[17] = ((byte) (headerFlags | 0x20));

        // The checksum key is derived from a salt and the packet version
        String salt = "YOUR_SALT_HERE";
        String seed = packetVersion + "_" + 0 + "_" + 0 + "_" + 0 + "_" + 0 + "_" + 0;
        int keyHash = hashChecksum(hashChecksum(0, null, salt.getBytes(), 4), null, seed.getBytes(), 4);

        byte[] key = new byte[8];
        writeLong(keyHash, 4, key, 0);
        writeLong(keyHash, 4, key, 4);

        byte[] header = packetHeader;
        byte[] payload = packetBody;
        int checksum = 0;

        if (header != null) {
            checksum = hashChecksum(0, key, header, 2);
        }
        if (payload != null) {
            checksum = hashChecksum(checksum, key, payload, 2);
        }

        writeLong(checksum, 2, packetHeader, 14);

        int headerLength = packetHeader.length;
        int dataLength = packetBody.length;
        byte[] result = new byte[headerLength + dataLength];
        System.arraycopy(packetHeader, 0, result, 0, headerLength);
        System.arraycopy(packetBody, 0, result, headerLength, dataLength);

        return result;
    }

    private static byte[] postRequest(byte[] data) {
        connection = null;
        outputStream = null;
        inputStream = null;
        responseData = null;

        try {
            connection = (HttpConnection) Connector.open(serverUrl, 3, true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Content-Length", String.valueOf(data.length));
            connection.setRequestProperty("Connection", "close");
            outputStream = connection.openOutputStream();
            outputStream.write(data);
            outputStream.flush();

            closeOutputStream(outputStream);

            connection.getResponseCode();

            inputStream = connection.openDataInputStream();

            int length = (int) connection.getLength();

            if (length > 0) {
                int read = 0;
                int offset = 0;
                responseData = new byte[length];

                // Read until the whole body is in or the stream ends
                while (offset != length && read != -1) {
                    read = inputStream.read(responseData, offset, length - offset);
                    offset += read;
                }
            }
        } catch (Exception e) {
            netStatus = 0;
        } finally {
            closeConnection();
            if (fullScreen) {
                canvas.setFullScreenMode(false);
                canvas.setFullScreenMode(true);
            }
        }

        return responseData;
    }

    private static void closeConnection() {
        closeOutputStream(outputStream);
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
        closeInputStream(inputStream);
        outputStream = null;
        connection = null;
        inputStream = null;
    }

    private static SaveSlot[] requestRanking() {
        netStatus = 2;
        commandId = 82;
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(bytesOut);
        ByteArrayInputStream bytesIn = null;
        DataInputStream dataIn = null;
        try {
            dataOut.writeInt(sessionKey);
            dataOut.writeByte(0);
            dataOut.writeByte(productId);
            dataOut.writeByte(gameMode);
            dataOut.writeByte(handsetId);
            byte[] packet = buildPacket(bytesOut.toByteArray());
            closeOutputStream(dataOut);
            closeOutputStream(bytesOut);
            byte[] response = postRequest(packet);
            responseData = null;

            if (response == null) {
                netStatus = 0;
                return null;
            }
            bytesIn = new ByteArrayInputStream(response);
            dataIn = new DataInputStream(bytesIn);
            byte header[] = new byte[6];
            try {
                dataIn.readFully(header);
                // Skip the rest of the response header
                int headerLength = (header[1] & 0xff) << 1;
                if (headerLength > 6) {
                    dataIn.readFully(new byte[headerLength - 6]);
                }
            } catch (Exception e) {
                netStatus = 0;
                return null;
            }

            if (header[4] != 82) {
                System.out.println("Unexpected response!");
                netStatus = 0;
                return null;
            }

            SaveSlot[] entries = readRanking(dataIn, true);
            if (entries == null) {
                return null;
            }

            netStatus = 4;
            return entries;
        } catch (Exception e) {
            netStatus = 0;
            return null;
        } finally {
            closeOutputStream(dataOut);
            closeOutputStream(bytesOut);
            closeInputStream(dataIn);
            closeInputStream(bytesIn);
        }
    }

    private static boolean submitScore() {
        netStatus = 2;
        commandId = 81;
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(bytesOut);
        ByteArrayInputStream bytesIn = null;
        DataInputStream dataIn = null;
        boolean result;
        try {
            dataOut.writeInt(sessionKey);
            dataOut.writeByte(0);
            dataOut.writeByte(productId);
            dataOut.writeInt(saveSlot.id);
            dataOut.writeShort(16);
            dataOut.writeByte(gameMode);
            dataOut.writeByte(downloadIndex);
            dataOut.writeInt(downloadOffsets[downloadIndex]);
            dataOut.writeByte(handsetId);
            dataOut.writeByte(0);
            byte[] packet = buildPacket(bytesOut.toByteArray());
            closeOutputStream(dataOut);
            closeOutputStream(bytesOut);
            byte[] response = postRequest(packet);
            responseData = null;

            if (response == null) {
                netStatus = 0;
                return false;
            }
            bytesIn = new ByteArrayInputStream(response);
            dataIn = new DataInputStream(bytesIn);
            byte header[] = new byte[6];
            try {
                dataIn.readFully(header);
                // Skip the rest of the response header
                int headerLength = (header[1] & 0xff) << 1;

                if (headerLength > 6) {
                    dataIn.readFully(new byte[headerLength - 6]);
                }
            } catch (Exception e) {
                netStatus = 0;
                return false;
            }

            if (header[4] != 81) {
                System.out.println("Unexpected response!");
                netStatus = 0;
                return false;
            }

            dataIn.readInt();
            dataIn.readShort();
            dataIn.readByte();
            dataIn.readByte();
            int totalSize = dataIn.readInt();
            int chunkSize = dataIn.readInt();
            int chunkOffset = downloadOffsets[downloadIndex];

            if (totalSize < 0 || chunkSize < 0 || chunkSize > dataIn.available()
                    || chunkOffset < 0 || chunkOffset > totalSize || chunkSize > totalSize - chunkOffset
                    || (chunkOffset != 0 && downloadBuffers[downloadIndex] != null
                        && downloadBuffers[downloadIndex].length != totalSize)) {
                netStatus = 0;
                return false;
            }

            if (downloadOffsets[downloadIndex] == 0 || downloadBuffers[downloadIndex] == null)
                downloadBuffers[downloadIndex] = new byte[totalSize];

            byte[] chunk = new byte[chunkSize];
            dataIn.readFully(chunk);
            System.arraycopy(chunk, 0, downloadBuffers[downloadIndex], downloadOffsets[downloadIndex], chunkSize);
            downloadOffsets[downloadIndex] += chunkSize;

            // True only once the last buffer is complete
            if (downloadOffsets[downloadIndex] != totalSize) {
                result = false;
            } else if (downloadIndex == 0 ) {
                downloadIndex = 1;
                result = false;
            } else if (downloadIndex == 1 ) {
                result = true;
            } else {
                result = false;
            }

            netStatus = 4;
            return result;
        } catch (Exception e) {
            netStatus = 0;
            return false;
        } finally {
            closeOutputStream(dataOut);
            closeOutputStream(bytesOut);
            closeInputStream(dataIn);
            closeInputStream(bytesIn);
        }
    }

    public static void initChunkBuffers() {
        downloadBuffers = new byte[2][];
        downloadOffsets = new int[2];
        for (int i = 0; i < downloadOffsets.length; i++)
            downloadOffsets[i] = 0;
    }

    public static boolean handshake() {
        netStatus = 2;
        commandId = 84;
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(bytesOut);
        ByteArrayInputStream bytesIn = null;
        DataInputStream dataIn = null;
        try {
            int size = (playerName == null ? 0 : playerName.length() + 2) + 2;
            dataOut.writeShort(size);
            dataOut.writeByte(size);
            dataOut.writeByte(1);
            dataOut.writeUTF(playerName);
            byte[] packet = buildPacket(bytesOut.toByteArray());
            closeOutputStream(dataOut);
            closeOutputStream(bytesOut);
            byte[] response = postRequest(packet);
            responseData = null;

            if (response == null) {
                netStatus = 0;
                return false;
            }

            bytesIn = new ByteArrayInputStream(response);
            dataIn = new DataInputStream(bytesIn);
            byte header[] = new byte[6];
            try {
                dataIn.readFully(header);
                // Skip the rest of the response header
                int headerLength = (header[1] & 0xff) << 1;
                if (headerLength > 6) {
                    dataIn.readFully(new byte[headerLength - 6]);
                }
            } catch (Exception e) {
                netStatus = 0;
                return false;
            }

            if (header[4] == errorCode ) {
				netStatus = errorCode;
                return false;

            } else if (header[4] != 84) {
				System.out.println("Unexpected response!");
                netStatus = 0;
                return false;
            }

            sessionKey = dataIn.readInt();
        } catch (Exception e) {
            netStatus = 0;
            return false;
        } finally {
            closeOutputStream(dataOut);
            closeOutputStream(bytesOut);
            closeInputStream(dataIn);
            closeInputStream(bytesIn);
        }

        netStatus = 4;
        return true;
    }
}
