package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class SoftKeys {
    public static int keyState = 0;
    public static int keyPressed = 0;
    public static int keysDown = 0;
    private static final char[] emptyChars = new char[0];
    private static Command leftCommand;
    private static Command rightCommand;
    private static char[] currentLeftLabel;
    private static char[] currentRightLabel;
    private static int leftPriority;
    private static int rightPriority;
    private static boolean swapped = false;
    public static char[] okLabel;
    public static char[] leftLabel;
    public static char[] rightLabel;
    public static int leftKeyCode;
    public static int rightKeyCode;
    public static int backKeyCode;
    private static SpriteImage labelStrip;
    private static int labelHeight = 0;
    public static boolean hidden = false;
    private static int leftLabelIndex;
    private static int rightLabelIndex;

    /**
     * Commands are told apart only by priority in handleCommand, so leftPriority and rightPriority
     * must differ. Passing swapped exchanges them. The touch buttons start with empty bounds, and
     * paint sets their real bounds.
     */
    public static void initSoftKeys(final boolean swapped) {
        SoftKeys.swapped = swapped;
        if (swapped) {
            SoftKeys.leftPriority = 2;
            SoftKeys.rightPriority = 1;
        } else {
            SoftKeys.leftPriority = 1;
            SoftKeys.rightPriority = 2;
        }
        labelStrip = new SpriteImage(ResourceCache.loadBytes(33554751));
        okLabel = "OK".toCharArray();
        leftCommand = new Command("+", 1, leftPriority);
        rightCommand = new Command("-", 1, rightPriority);
        GameCanvas.leftSoftKey = GameCanvas.instance.addButton(0, 0, 0);
        GameCanvas.rightSoftKey = GameCanvas.instance.addButton(0, 0, 0);
    }

    public static void handleKey(int keyCode, boolean pressed) {
        // No key input is taken while a scene transition runs.
        if (SceneManager.transitioning) {
            return;
        }
        int mappedFlag = mapKeyToMask(keyCode);
        if (pressed) {
            int labelIndex = 1;
            int otherIndex = -1;
            if (swapped) {
                labelIndex = -1;
                otherIndex = 1;
            }
            boolean handled = false;
            // Soft keys match with either sign of the configured code. The right key flips the
            // index, and when swapped the left key lands on the right command.
            if (keyCode == leftKeyCode || keyCode == -leftKeyCode || keyCode == rightKeyCode || keyCode == -rightKeyCode) {
                if (keyCode != leftKeyCode && keyCode != -leftKeyCode) {
                    labelIndex = otherIndex;
                }
                Command command = leftCommand;
                char[] label = currentLeftLabel;
                if (labelIndex == -1) {
                    command = rightCommand;
                    label = currentRightLabel;
                }
                // A soft key whose label is the shared emptyChars array does nothing but is still
                // consumed. The test is by reference, so a null label still fires the command.
                if (label != emptyChars) {
                    handleCommand(command);
                }
                handled = true;
            } else if (keyCode == Integer.MIN_VALUE) {
                SoundPlayer.adjustVolume(true);
                handled = true;
            } else if (keyCode == Integer.MIN_VALUE) {
                SoundPlayer.adjustVolume(false);
                handled = true;
            }
            if (!handled) {
                if (keyCode == backKeyCode) {
                    // The back key adds the same bits as the right soft key's command.
                    addKeys(0xA00000);
                } else {
                    // Masks 0x400000 and 0x200000 go only into keyPressed, never into keysDown.
                    if (mappedFlag != 4194304 && mappedFlag != 2097152) {
                        keysDown |= mappedFlag;
                    }
                    addKeys(mappedFlag);
                }
            }
        } else {
            // Any release clears the whole keysDown mask, not just the released key's bits.
            keysDown = 0;
        }
    }

    /**
     * Digit keys map straight to masks. Some digit masks include a direction bit, so KEY_NUM4
     * gives 65600 = 65536|64, where 64 is what game action LEFT (2) gives. KEY_NUM5 gives 16810000
     * = 16777232|32768, a superset of the FIRE (8) mask.
     */
    private static int mapKeyToMask(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_STAR: return 512;
            case Canvas.KEY_NUM1: return 524288;
            case Canvas.KEY_NUM2: return 262400;
            case Canvas.KEY_NUM3: return 131072;
            case Canvas.KEY_NUM4: return 65600;
            case Canvas.KEY_NUM5: return 16810000;
            case Canvas.KEY_NUM6: return 16416;
            case Canvas.KEY_NUM7: return 8192;
            case Canvas.KEY_NUM8: return 4224;
            case Canvas.KEY_NUM9: return 2048;
            case Canvas.KEY_NUM0: return 0x100000;
            case Canvas.KEY_POUND: return 1024;
            default: {
                int keyAction = 0;
                try {
                    // A key code with no game action may throw. It is then treated as action 0 and
                    // gets the default mask.
                    keyAction = GameLoop.canvas.getGameAction(keyCode);
                } catch (Exception ex) {}
                switch (keyAction) {
                    case Canvas.LEFT: return 64;
                    case Canvas.RIGHT: return 32;
                    case Canvas.DOWN: return 128;
                    case Canvas.GAME_A: return 8;
                    case Canvas.GAME_B: return 4;
                    case Canvas.GAME_C: return 2;
                    case Canvas.GAME_D: return 1;
                    case Canvas.UP: return 256;
                    case Canvas.FIRE: return 16777232;
                    default: return 33554432;
                }
            }
        }
    }

    public static boolean isKeyHeld(int mask) {
        // All bits of the mask must be held, so a mask of 0 is always true.
        if ((keyState & mask) == mask) {
            return true;
        }
        return false;
    }

    private static void addKeys(int flags) {
        keyPressed |= flags;
    }

    public static void clearKeysDown() {
        keysDown = 0;
    }

    /**
     * Commands are dispatched by priority only. Null or unknown priorities add nothing.
     */
    public static void handleCommand(Command command) {
        if (command == null) {
            return;
        }
        int priority = command.getPriority();
        if (priority == leftPriority) {
            addKeys(0x01400000);
        } else if (priority == rightPriority) {
            addKeys(0xA00000);
        }
    }

    /**
     * Bits 0, 1 and 3 pick the left label and bits 2 and 4 pick the right. The index is the
     * segment of the three-part label strip. For example, mode 5 gives "OK" on the left and segment
     * 1 on the right. Combinations not listed, such as 3, give an empty label.
     */
    public static void setSoftKeyMode(int mode) {
        switch (mode & 0xB) {
            case 1:
                currentLeftLabel = okLabel;
                leftLabelIndex = 0;
                break;
            case 2:
                currentLeftLabel = null;
                leftLabelIndex = -1;
                break;
            case 8:
                currentLeftLabel = leftLabel;
                leftLabelIndex = 0;
                break;
            default:
                currentLeftLabel = emptyChars;
                leftLabelIndex = -1;
                break;
        }
        switch (mode & 0x14) {
            case 4:
                currentRightLabel = rightLabel;
                rightLabelIndex = 1;
                break;
            case 16:
                currentRightLabel = rightLabel;
                rightLabelIndex = 2;
                break;
            default:
                currentRightLabel = emptyChars;
                rightLabelIndex = -1;
                break;
        }
        // labelHeight holds the strip height and is used as the drawn label height. It stays 0 until
        // this first call, so paint draws nothing before then.
        labelHeight = labelStrip.getHeight();
    }

    public static void paint(Graphics g) {
        if (hidden) {
            return;
        }
        if (labelHeight > 0) {
            ClipStack.resetClip(g);
            // The label strip is split into three equal segments, and a label index of 0..2 picks
            // one.
            int segmentWidth = labelStrip.getWidth() / 3;
            int labelIndex = swapped ? rightLabelIndex : leftLabelIndex;
            if (labelIndex != -1) {
                labelStrip.drawRegion(g, segmentWidth * labelIndex, segmentWidth, labelHeight, 0, GameLoop.screenHeight - labelHeight);
                if (GameCanvas.leftSoftKey != null) {
                    GameCanvas.instance.setBounds(GameCanvas.leftSoftKey, 0, GameLoop.screenHeight - labelHeight - labelStrip.getHeight(), segmentWidth << 1, labelHeight + labelStrip.getHeight());
                }
            }
            labelIndex = swapped ? leftLabelIndex : rightLabelIndex;
            if (labelIndex != -1) {
                int x = GameLoop.screenWidth - segmentWidth;
                // The right label is inset 2 px from the screen edge.
                labelStrip.drawRegion(g, segmentWidth * labelIndex, segmentWidth, labelHeight, (x -= 2), GameLoop.screenHeight - labelHeight);
                if (GameCanvas.rightSoftKey != null) {
                    GameCanvas.instance.setBounds(GameCanvas.rightSoftKey, x - segmentWidth, GameLoop.screenHeight - labelHeight - labelStrip.getHeight(), segmentWidth << 1, labelHeight + (labelStrip.getHeight() << 1));
                }
            }
        }
    }
}
