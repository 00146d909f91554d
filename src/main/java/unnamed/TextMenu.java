package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextMenu {
    public static TextFont renderer;
    private static Object[] items;
    static int[] originalIndices;
    private static int mode;
    public static int progressPercent;
    private static int elapsedTime;
    private static char[] titleChars;
    private static char[] subtitleChars;
    private static int originX;
    private static int originY;
    private static int width;
    private static int height;
    private static int alignFlags;
    public static boolean ready;
    public static boolean skipBackground;
    private static int[] layoutResult = new int[2];
    public static int selectedIndex;
    private static char[][] wrappedLines;
    private static int visibleLines;
    private static int maxScroll;
    private static int scrollOffset;
    public static boolean needsRedraw = true;
    private static boolean textClipSet;
    private static int textClipX;
    private static int textClipY;
    private static int textClipWidth;
    private static int textClipHeight;
    public static boolean canScrollUp;
    public static boolean canScrollDown;
    public static boolean upKeyHeld;
    public static boolean downKeyHeld;

    public static void setMode(int newMode) {
        mode = newMode;
        ready = false;
        originX = 0;
        originY = 0;
        width = GameLoop.screenWidth;
        height = GameLoop.screenHeight;
        alignFlags = 0;
        items = null;
        wrappedLines = null;
        setTitles(null, null);
        textClipSet = false;
    }

    public static void setItems(String[] strings, int flags, String title, String subtitle) {
        setMode(1);
        int count = Math.min(strings.length, 32);
        int size = 0;
        for(int i = 0; i < count; ++i) {
            int maskBit = Bits.powerOfTwo(i);
            if((flags & maskBit) == maskBit) {
                ++size;
            }
        }
        Object[] out = new Object[size];
        int[] indices = new int[size];
        int position = 0;
        for(int i = 0; i < count; ++i) {
            int maskBit = Bits.powerOfTwo(i);
            if((flags & maskBit) == maskBit) {
                out[position] = strings[i];
                indices[position++] = i;
            }
        }
        items = out;
        originalIndices = indices;
        selectedIndex = 0;
        setTitles(title, subtitle);
        prepareContent();
    }

    private static void setTitles(String title, String subtitle) {
        titleChars = null;
        subtitleChars = null;
        if (title != null) {
            titleChars = title.toCharArray();
        }

        if (subtitle != null) {
            subtitleChars = subtitle.toCharArray();
        }

    }

    public static void showMessage(String message) {
        setMode(2);
        items = new String[]{message};
        setTitles(null, null);
        prepareContent();
    }

    private static void prepareContent() {
        String text = null;
        switch(mode) {
            case 1:
                StringBuffer buffer = new StringBuffer(500);

                for(int i = 0; i < items.length; ++i) {
                    buffer.append('\u000b').append(items[i]).append('\n');
                }

                text = buffer.toString();
                break;
            case 2:
                text = (String)items[0];
                break;
            case 3:
                alignLayout(width, height);
                break;
            case 4:
                alignLayout(((SpriteImage)null).getWidth(), ((SpriteImage)null).getHeight());
                break;
            case 5:
                text = buildNumberedList();
        }

        if (text != null) {
            layoutText(text);
        }

        ready = true;
    }

    private static String buildNumberedList() {
        int spaceWidth = renderer.charWidth(' ');
        StringBuffer buffer = new StringBuffer(500);
        String[] numbers = new String[((Object[])null).length];
        int maxNumberWidth = 0;

        int i;
        for(i = 0; i < ((Object[])null).length; ++i) {
            numbers[i] = String.valueOf(i + 1);
            maxNumberWidth = Math.max(maxNumberWidth, renderer.stringWidth(numbers[i]));
        }

        int prefixWidth = maxNumberWidth + renderer.stringWidth(". ");

        for(i = 0; i < ((Object[])null).length; ++i) {
            String index = String.valueOf(((int[])null)[i]);
            int pad = width - 4 - 4 - 1 - prefixWidth - renderer.stringWidth((String)items[i]) - renderer.stringWidth(index);

            for(int numberPad = maxNumberWidth - renderer.stringWidth(numbers[i]); --numberPad >= 0; buffer.append('\u0002')) {
            }

            buffer.append(numbers[i]).append(". ").append(items[i]);
            int spaces = pad / spaceWidth;

            int rest;
            for(rest = pad - spaces * spaceWidth; --spaces >= 0; buffer.append(' ')) {
            }

            while(--rest >= 0) {
                buffer.append('\u0002');
            }

            buffer.append(index).append('\n');
        }

        return buffer.toString();
    }

    private static void layoutText(String text) {
        if (text != null) {
            int length;
            int lineTotal = length = (wrappedLines = renderer.wrap(text, width - 4 - 4))[1].length;
            int available = height - 4;
            int titleHeight = renderer.lineHeight() + 2;
            if (titleChars != null) {
                available -= titleHeight;
            }

            if (subtitleChars != null) {
                available -= titleHeight;
            }

            visibleLines = Math.min(lineTotal, available / renderer.lineHeight());
            maxScroll = length - visibleLines + 1;
            scrollOffset = 0;
            int maxWidth = 0;
            if ((alignFlags & 64) != 0) {
                for(int k = 0; k < wrappedLines[3].length; ++k) {
                    maxWidth = Math.max(wrappedLines[3][k], maxWidth);
                }
            } else {
                maxWidth = width;
            }

            alignLayout(maxWidth + 4 + 4, visibleLines * renderer.lineHeight() + 4);
        }
    }

    public static void selectIndex(int index) {
        if (mode == 1) {
            selectedIndex = (index + items.length) % items.length;
            if (selectedIndex < scrollOffset) {
                scrollOffset = selectedIndex;
            } else if (selectedIndex >= scrollOffset + visibleLines) {
                scrollOffset = selectedIndex - visibleLines + 1;
            }

        }
    }

    public static void update(int delta) {
        if (!ready) {
            canScrollUp = false;
            canScrollDown = false;
        } else {
            boolean anyKey = SoftKeys.keyState != 0;
            boolean upPressed = SoftKeys.isKeyHeld(256);
            boolean downPressed = SoftKeys.isKeyHeld(128);
            elapsedTime += delta;
            switch(mode) {
                case 1:
                    if (upPressed) {
                        selectIndex(selectedIndex - 1);
                    } else if (downPressed) {
                        selectIndex(selectedIndex + 1);
                    }
                    break;
                case 2:
                case 5:
                    if (upPressed) {
                        scrollOffset = Math.max(0, scrollOffset - 1);
                    } else if (downPressed) {
                        scrollOffset = Math.min(scrollOffset + 1, maxScroll - 1);
                    }

                    canScrollUp = true;
                    canScrollDown = true;
                    upKeyHeld = upPressed;
                    downKeyHeld = downPressed;
                    if (scrollOffset == 0) {
                        canScrollUp = false;
                    }

                    if (scrollOffset >= maxScroll - 1) {
                        canScrollDown = false;
                    }
                    break;
                case 4:
                    if (!KeyState.isActive()) {
                        KeyState.start(0, 0);
                    } else if (KeyState.tick(0, delta) || anyKey) {
                        mode = 6;
                    }
            }

        }
    }

    public static void paint(Graphics graphics) {
        if (!ready) {
            return;
        }
        if (!needsRedraw) {
            Utils.sleep(85L);
            return;
        }
        int ox = originX;
        int oy = originY;
        int w = width;
        int h = height;
        int titleY = oy;
        int subtitleY = oy;
        int lineH = renderer.lineHeight() + 2;
        int textW = w;
        int extraH = 0;

        if (subtitleChars != null) {
            subtitleY = titleY - lineH;
            textW = Math.max(w, renderer.stringWidth(subtitleChars));
            extraH = lineH;
        }

        if (titleChars != null) {
            titleY = subtitleY - lineH;
            textW = Math.max(textW, renderer.stringWidth(titleChars));
            extraH += lineH;
        }

        int extraW = textW - w;
        graphics.setClip(ox - extraW / 2, titleY, w + extraW, h + extraH);

        if (mode != 3 && !skipBackground) {
            ClipStack.fillBackground(graphics);
        }

        if (titleChars != null) {
            renderer.drawChars(graphics, titleChars, GameLoop.halfScreenWidth, titleY);
        }

        if (subtitleChars != null) {
            renderer.drawChars(graphics, subtitleChars, GameLoop.halfScreenWidth, subtitleY);
        }

        switch(mode) {
            case 1: {
                int cursorX = ox;
                graphics.setColor(8355711);
                if (maxScroll <= 1) {
                    cursorX += 2;
                }

                cursorX -= 2;
                int rectWidth = w - 4 - 4 + 2 + 2;
                int rectY = oy + 2 + (selectedIndex - scrollOffset) * renderer.lineHeight();
                graphics.drawRoundRect(cursorX + 2, rectY, rectWidth, renderer.lineHeight(), 10, 10);
                break;
            }
            case 2:
            case 5:
                break;
            case 3:
                graphics.setColor(15906560);
                graphics.drawRect(ox, oy, w - 1, h - 1);
                graphics.fillRect(ox + 2, oy + 2, (w - 4) * progressPercent / 100, h - 4);
                needsRedraw = true;
                return;
            case 4:
                ((SpriteImage)null).draw(graphics, ox, oy);
            default:
                return;
        }

        int rowWidth = w;
        int top = oy;
        int left = ox;
        if (wrappedLines != null) {
            if (maxScroll <= 1) {
                left += 2;
            }

            int rowY = top + 2;

            for(int line = scrollOffset; line < scrollOffset + visibleLines; ++line) {
                int visible = 1;
                int anchor = 20;
                int pos = 0;
                int x = left + 2;
                char[] codes = wrappedLines[0];
                char[] starts = wrappedLines[1];
                char[] ends = wrappedLines[2];

                // Leading control characters: 3 blinks the line, 11 centres it, 12 right-aligns it
                while(true) {
                    int done = 0;
                    switch(codes[starts[line] + pos]) {
                        case '\u0003':
                            visible = elapsedTime % 500 < 250 ? 1 : 0;
                            break;
                        case '\u000b':
                            anchor = 17;
                            x = left + rowWidth / 2 - (rowWidth % 2) * 2;
                            break;
                        case '\f':
                            anchor = 24;
                            x += w - 4 - 4;
                            break;
                        default:
                            done = 1;
                    }

                    if (done != 0) {
                        if (visible != 0) {
                            if (textClipSet) {
                                renderer.drawSpan(graphics, codes, starts[line] + pos, ends[line] - pos, x, rowY, textClipX, textClipY, textClipWidth, textClipHeight, anchor);
                            } else {
                                renderer.drawSpan(graphics, codes, starts[line] + pos, ends[line] - pos, x, rowY, left, top, rowWidth, h, anchor);
                                if (StateController.state == 5) {
                                    graphics.setColor(15906561);
                                    int halfW = GameLoop.screenWidth >> 1;
                                    int tri;
                                    int triHalf = (tri = renderer.lineHeight()) >> 1;
                                    int triW = tri;
                                    int triH = tri;
                                    graphics.setClip(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                                    if (line == 0) {
                                        graphics.fillTriangle(halfW - triW, rowY - triHalf, halfW, rowY - triH - triHalf, halfW + triW, rowY - triHalf);
                                    }

                                    if (line == scrollOffset + visibleLines - 1) {
                                        graphics.fillTriangle(halfW - triW, rowY + triHalf + tri, halfW, rowY + triH + triHalf + tri, halfW + triW, rowY + triHalf + tri);
                                    }
                                }
                            }
                        }

                        rowY += renderer.lineHeight();
                        break;
                    }

                    ++pos;
                }
            }
        }
    }

    public static void setBoundsAndAlign(int x, int y, int w, int h, int flags) {
        originX = x;
        originY = y;
        width = w;
        height = h;
        alignFlags = flags;
        computeAxis(originX, width, GameLoop.screenWidth, (alignFlags & 16) != 0, (alignFlags & 2) != 0, (alignFlags & 256) != 0, (alignFlags & 64) != 0);
        originX = layoutResult[0];
        width = layoutResult[1];
        computeAxis(originY, height, GameLoop.screenHeight, (alignFlags & 32) != 0, (alignFlags & 8) != 0, (alignFlags & 512) != 0, (alignFlags & 128) != 0);
        originY = layoutResult[0];
        height = layoutResult[1];
        prepareContent();
    }

    private static void alignLayout(int newWidth, int newHeight) {
        computeAxisNoClamp(originX, width, newWidth, (alignFlags & 16) != 0, (alignFlags & 2) != 0, (alignFlags & 64) != 0);
        originX = layoutResult[0];
        width = layoutResult[1];
        computeAxisNoClamp(originY, height, newHeight, (alignFlags & 32) != 0, (alignFlags & 8) != 0, (alignFlags & 128) != 0);
        originY = layoutResult[0];
        height = layoutResult[1];
        alignFlags = 0;
    }

    private static void computeAxis(int position, int size, int screenSize, boolean center, boolean end, boolean fitToScreen, boolean stretch) {
        if (fitToScreen || stretch) {
            if (center) {
                size = screenSize;
            } else if (end) {
                size = position;
            } else {
                size = screenSize - position;
            }
        }

        if (center) {
            position -= size / 2;
        } else if (end) {
            position -= size;
        }

        layoutResult[0] = position;
        layoutResult[1] = size;
    }

    private static void computeAxisNoClamp(int position, int size, int newSize, boolean center, boolean end, boolean fitToScreen) {
        if (fitToScreen) {
            if (center) {
                position += (size - newSize) / 2;
            } else if (end) {
                position = size - newSize;
            }

            size = newSize;
        }

        layoutResult[0] = position;
        layoutResult[1] = size;
    }

    public static void setTextClip(int x, int y, int w, int h) {
        textClipSet = true;
        textClipX = x;
        textClipY = y;
        textClipWidth = w;
        textClipHeight = h;
    }
}
