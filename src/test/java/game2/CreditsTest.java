package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;

/** The credits (job 7) show the locale's credits text, wrapped and scrolling; a key goes back to the menu. */
public class CreditsTest {

    /** The highest row below the title holding a white (text) pixel, 320 if none. */
    private static int topTextRow() throws Exception {
        int[] rgb = screen(240, 320);
        // Starts at pixel 240 * 24, past the 24 title rows; i / 240 is the pixel's row.
        for (int i = 240 * 24; i < rgb.length; ++i) {
            // Only fully opaque white counts, so blended edge pixels of the text are ignored.
            if (rgb[i] == 0xFFFFFFFF) {
                return i / 240;
            }
        }
        return 320;
    }

    @Test
    public void creditsTextScrolls() throws Exception {
        Y.toMenu();
        Y.select(3);
        await("credits", () -> Y.job() == 7 && Y.get("lines") != null);
        String[] lines = (String[]) Y.get("lines");
        assertTrue(lines.length > 1);
        // Whitespace is dropped on both sides since wrapping splits lines at spaces.
        assertEquals(Y.string(8).replaceAll("\\s+", ""), String.join("", lines).replaceAll("\\s+", ""));
        int top = topTextRow();
        // The top text row must rise by more than 5 pixels.
        await("scrolled up", () -> topTextRow() < top - 5);
        key(FIRE);
        Y.awaitMenu();
    }
}
